/*
 * Hosts the app's single activity and the process-wide state that screens and dialogs reach
 * through the static instance field. On first creation it inflates the layout, then sets up the
 * action bar, the progress overlay, settings and permissions, and finally shows the splash screen.
 * Screens are tracked in a list used as a stack, and back navigation pops it and shows the new
 * top. ShowLoading and HideLoading fade the overlay on the UI thread, and back presses are ignored
 * while the overlay is visible. Leaving from the home screen or an empty stack takes two back
 * presses within two seconds.
 */
package gr.zenneria.epilysis.volleymontage.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galneno.controls.activities.AppCompatActivity;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Colors;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.screens.HomeScreen;
import gr.zenneria.epilysis.volleymontage.screens.SplashScreen;
import gr.zenneria.epilysis.volleymontage.structures.ActionBar;
import gr.zenneria.epilysis.volleymontage.structures.ApplicationClass;
import gr.zenneria.epilysis.volleymontage.structures.Game;
import gr.zenneria.epilysis.volleymontage.structures.Screen;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    public static final String TAG = "MAIN";

    /**
     * Assigned in onCreate; the dialogs build on it, and ShowLoading and HideLoading do nothing
     * while it is null.
     */
    public static MainActivity instance;

    public static final int PERMISSIONS_REQUEST = 189;

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET
    };

    /**
     * Built when the class loads, from the main looper of Application.context, so that context
     * must already be set when MainActivity is first touched.
     */
    private static final Handler handler_permissions = new Handler(Application.context.getMainLooper());

    public static final ArrayList<Game> games = new ArrayList<>();

    public static Game current_game = null;

    /**
     * The last element is the current screen; AddToScreenStack only checks for a duplicate against
     * that top element.
     */
    public static final ArrayList<Screen> screens_stack = new ArrayList<>();

    /**
     * Fades in only from GONE, so repeated ShowLoading calls do not restart the animation;
     * exceptions, such as a view_progress that is not yet set, are dropped.
     */
    private static final Runnable run_show_progress = () -> {
        try {
            if (instance != null &&
                    instance.view_progress.getVisibility() == View.GONE
            ) Animations.FadeIn(instance.view_progress, 300, true);
        } catch (Exception ignored) {
        }
    };

    private static final Runnable run_hide_progress = () -> {
        try {
            if (instance != null &&
                    instance.view_progress.getVisibility() == View.VISIBLE
            ) Animations.FadeOut(instance.view_progress, 300, true);
        } catch (Exception ignored) {
        }
    };

    private View view_progress;

    /**
     * Time of the previous back press in milliseconds; starting at 0 means the first press always
     * falls outside the two-second window.
     */
    private long last_back = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        Colors.ColorStatusBar(this, Colors.get(R.color.status_bar));

        try {
            // Inflates and initialises only when activity_base is not already in the content view.
            if (findViewById(R.id.activity_base) == null) {
                setContentView(R.layout.activity_main);
                InitializeViews();
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    private void InitializeViews() {
        ActionBar.Initialize();
        ActionBar.Hide();

        // Stored here so that the progress runnables can reach the overlay.
        Views.ConsumeClick(view_progress = findViewById(R.id.screen_progress));

        LoadSettings();

        CheckPermissions();

        // Runs last, after the settings load and the permission request have started.
        SplashScreen.Show();
    }

    /**
     * Pushes s unless it equals the current top; for example, [Home] plus Home stays [Home], while
     * [Home] plus X becomes [Home, X].
     */
    public void AddToScreenStack(final Screen s) {
        if (screens_stack.size() > 0 &&
                screens_stack.get(screens_stack.size() - 1).equals(s)
        ) return;
        screens_stack.add(s);
    }

    /**
     * A null argument pops the top unconditionally; a non-null one pops only when it equals the
     * top, and otherwise nothing changes.
     */
    public void RemoveFromScreenStack(final Screen s) {
        if (screens_stack.size() == 0) return;

        if (s == null ||
                screens_stack.get(screens_stack.size() - 1).equals(s)
        ) screens_stack.remove(screens_stack.size() - 1);
    }

    public Screen GetCurrentScreen() {
        return screens_stack.size() > 0 ?
                screens_stack.get(screens_stack.size() - 1) : null;
    }

    public String GetCurrentScreenTag() {
        return screens_stack.size() > 0 ?
                "SCREEN" : null;
    }

    public void ClearStack() {
        screens_stack.clear();
    }

    /**
     * Returns true only when each listed permission is granted, with the battery-optimisation name
     * never triggering a request; otherwise it asks for the whole array under PERMISSIONS_REQUEST
     * and returns false, as it also does on an exception.
     */
    private boolean CheckPermissions() {
        try {
            boolean request_permissions = false;

            for (String perm : PERMISSIONS) {
                if (!Strings.isEmptyOrNull(perm)) {
                    final boolean check = ContextCompat.checkSelfPermission(this, perm) ==
                            PackageManager.PERMISSION_GRANTED;
                    Log.e("PERMISSIONS", perm + ": " + (check ? "" : "NOT ") + "GRANTED");
                    if (!check &&
                            !perm.equals("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    ) request_permissions = true;
                }
            }
            if (request_permissions)
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS,
                        PERMISSIONS_REQUEST
                );
            return !request_permissions;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    public void ClearScreens() {
        try {
            findViewById(R.id.screen_splash).setVisibility(View.GONE);
            findViewById(R.id.screen_home).setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public static void LoadSettings() {
        try {
            ApplicationClass.context
                    .getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public static void SaveSettings() {
        try {
            ApplicationClass.context
                    .getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
                    .edit()
                    .commit();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // While the overlay is visible, back presses are swallowed so a loading operation is
            // not interrupted.
            if (view_progress.getVisibility() == View.VISIBLE) return;

            if (Strings.isEqual(GetCurrentScreenTag(), "SPLASH")) return;

            // Off the home screen with a non-empty stack: pop the top, show the screen beneath it,
            // and consume the press.
            if (!(GetCurrentScreen() instanceof HomeScreen) &&
                    screens_stack.size() != 0
            ) {
                RemoveFromScreenStack(null);
                GetCurrentScreen().Show();
                return;
            }

            // Example: with last_back at 0, the first press stores the time and shows the toast; a
            // second press within 2000 ms skips this block and reaches super.onBackPressed.
            if (System.currentTimeMillis() - last_back > 2000) {
                last_back = System.currentTimeMillis();
                Toast.makeText(
                        this,
                        R.string.back_to_exit,
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        super.onBackPressed();
    }

    /**
     * The work is posted through Threads.RunOnUI because the runnable touches a view.
     */
    public static void ShowLoading() {
        if (instance != null)
            Threads.RunOnUI(run_show_progress);
    }

    public static void HideLoading() {
        if (instance != null)
            Threads.RunOnUI(run_hide_progress);
    }

    /**
     * Clears the in-memory game, then writes null under the "GAME" key, which SharedPreferences
     * treats as removing the saved game.
     */
    public static void ClearCurrentGame() {
        current_game = null;
        ApplicationClass.context.getSharedPreferences("GAME", Context.MODE_PRIVATE)
                .edit()
                .putString("GAME", null)
                .apply();
    }
}
