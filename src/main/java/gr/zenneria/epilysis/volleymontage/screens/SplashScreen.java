/*
 * Makes the splash view visible and calls Parameters.LoadGames, then after DURATION milliseconds
 * clears MainActivity's screens and shows a new HomeScreen.
 */
package gr.zenneria.epilysis.volleymontage.screens;

import com.galneno.controls.statics.Threads;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;
import gr.zenneria.epilysis.volleymontage.helpers.Parameters;

/**
 * Shows the splash while the saved games load, then the home screen.
 */
public class SplashScreen {

    public static final long DURATION = 1500L;

    public static void Show() {
        MainActivity.instance.findViewById(R.id.screen_splash).setVisibility(android.view.View.VISIBLE);

        Parameters.LoadGames();

        // The delay is counted from when LoadGames returns, so its run time adds to how long the
        // splash stays up.
        Threads.RunOnUIDelayed(() -> {
            MainActivity.instance.ClearScreens();
            new HomeScreen().Show();
        }, DURATION);
    }
}
