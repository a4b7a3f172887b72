/*
 * Shows the start screen: it resets the screen stack to hold only itself, hides the action bar and
 * loads the current game from shared preferences. The new-game and games-list buttons dim every
 * other view to half alpha, then open the settings or games screen 400 ms later. A one-slot array
 * records the clicked view, and while it is set, clicks on either button do nothing. The info
 * button opens a web dialog and changes nothing else.
 */
package gr.zenneria.epilysis.volleymontage.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Serializer;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;
import gr.zenneria.epilysis.volleymontage.dialogs.WebDialog;
import gr.zenneria.epilysis.volleymontage.structures.ActionBar;
import gr.zenneria.epilysis.volleymontage.structures.ApplicationClass;
import gr.zenneria.epilysis.volleymontage.structures.Game;
import gr.zenneria.epilysis.volleymontage.structures.Screen;

@SuppressWarnings("unused")
public class HomeScreen extends Screen {

	private static final long serialVersionUID = 6771911553817775892L;

	public static final String TAG = "HOME";

	@Override
	public void CreateView() {
		view_screen = LayoutInflater.from(MainActivity.instance).inflate(R.layout.screen_home, null, false);
	}

	@Override
	public void Show() {
		super.Show();
		try {
			// Clearing before adding leaves home as the only entry on the stack.
			MainActivity.instance.ClearStack();
			MainActivity.instance.AddToScreenStack(this);

			ActionBar.Hide();

			try {
				// The preferences file and the key are both named GAME; any failure is only
				// logged, so the rest of the screen still sets up.
				SharedPreferences pref = ApplicationClass.context.getSharedPreferences("GAME", Context.MODE_PRIVATE);
				MainActivity.current_game = (Game) Serializer.StringToObject(pref.getString("GAME", null));
			} catch (Exception ex) {
				ErrorHandler.PrintError(ex);
			}

			Button view_new_game = view_screen.findViewById(R.id.home_new_game),
					view_games_list = view_screen.findViewById(R.id.home_games_list),
					view_info = view_screen.findViewById(R.id.home_info);
			View view_logo_small = view_screen.findViewById(R.id.home_logo_small),
					view_logo = view_screen.findViewById(R.id.home_logo);
			TextView view_version = view_screen.findViewById(R.id.home_version);

			// A one-element array so the lambdas can change it; non-null means a move to another
			// screen is already under way.
			final View[] view_clicked = { null };

			// Sets full alpha each time Show runs, undoing any dimming left from an earlier click.
			view_logo_small.setAlpha(1.0f);
			view_logo.setAlpha(1.0f);
			view_new_game.setAlpha(1.0f);
			view_games_list.setAlpha(1.0f);
			view_info.setAlpha(1.0f);
			view_version.setText("v" + ApplicationClass.FULL_VERSION);

			// Dims every view except the clicked one
			final Runnable run_fade_out = () -> {
				if (view_clicked[0] == null) return;

				if (view_clicked[0] != view_logo_small) view_logo_small.animate().alpha(0.5f).start();
				if (view_clicked[0] != view_logo) view_logo.animate().alpha(0.5f).start();
				if (view_clicked[0] != view_new_game) view_new_game.animate().alpha(0.5f).start();
				if (view_clicked[0] != view_games_list) view_games_list.animate().alpha(0.5f).start();
				if (view_clicked[0] != view_info) view_info.animate().alpha(0.5f).start();

				// Keeps the clicked view at full alpha so it stands out from the dimmed ones.
				view_clicked[0].setAlpha(1.0f);
			};

			view_new_game.setOnClickListener((v)-> {
				if (view_clicked[0] != null) return; // Avoid double clicking too fast

				view_clicked[0] = v;
				run_fade_out.run();

				// The 400 ms delay lets the fade animation play before the next screen replaces
				// this one.
				v.postDelayed(()-> new SettingsScreen(null).Show(), 400);
			});

			view_games_list.setOnClickListener((v)-> {
				if (view_clicked[0] != null) return; // Avoid double clicking too fast

				view_clicked[0] = v;
				run_fade_out.run();

				v.postDelayed(()-> new GamesScreen().Show(), 400);
			});

			// Does not set view_clicked, so it neither dims the other views nor blocks later
			// clicks.
			view_info.setOnClickListener((v)-> new WebDialog("http://app-info.example/info.html", null));
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}

}
