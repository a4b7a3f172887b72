/*
 * Shows the live scoring screen for one Game and wires its buttons to the game's scoring calls.
 * Show looks up every widget once, then builds two runnables. run_refresh copies team names,
 * scores, sets, serve marks and attack positions into the views and works out which controls are
 * enabled. run_last_click moves a highlight frame over the view whose id is stored in
 * game.last_click. Each click handler stores its own id in game.last_click, calls one Game method
 * and then runs run_refresh, which ends by running run_last_click. The screen keeps no score of
 * its own; all state lives in the Game object it was given.
 */
package gr.zenneria.epilysis.volleymontage.screens;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;
import gr.zenneria.epilysis.volleymontage.structures.ActionBar;
import gr.zenneria.epilysis.volleymontage.structures.Game;
import gr.zenneria.epilysis.volleymontage.structures.GameState;
import gr.zenneria.epilysis.volleymontage.structures.Screen;
import gr.zenneria.epilysis.volleymontage.structures.Team;

import java.util.Collections;

public class GameScreen extends Screen
{
	private static final long serialVersionUID = 5721420441354732275L;
	public static final String TAG = "GAME";

	/**
	 * The game shown and changed by this screen; Show does nothing while it is null.
	 */
	public Game game;

	/**
	 * Creates a game screen for the provided game.
	 */
	public GameScreen(Game game)
	{
		super();
		this.game = game;
	}//GameScreen()

	@Override
	public void CreateView()
	{
		view_screen = LayoutInflater.from(MainActivity.instance).inflate(R.layout.screen_game, null, false);
	}//CreateView()

	@Override
	public void Show()
	{
		// Returns before super.Show() and before the screen is added to the stack, so nothing is
		// displayed for a null game.
		if (game == null)
			return;

		super.Show();

		try
		{
			MainActivity.instance.AddToScreenStack(this);
			ActionBar.ShowBack();
			ActionBar.SetTitle(Strings.getString(R.string.games_title));
			// The action bar icon opens the state history for this same Game object.
			ActionBar.SetIcon(R.drawable.icon_states, (v) -> {new GameStatesScreen(game).Show();});
			ActionBar.Show();

			// Sorts game.states in place, oldest first. GameStatesScreen sorts the same list
			// newest first, so whichever screen was shown last decides its order.
			Collections.sort(game.states, GameState.COMPARATOR_BY_DATE_ASC);

			//logo + set + score
			ImageView view_home_is_serving = view_screen.findViewById(R.id.game_home_is_serving);
			TextView view_home_setter_position = view_screen.findViewById(R.id.game_home_setter_position);
			TextView view_home_team = view_screen.findViewById(R.id.game_home_team);
			TextView view_home_score = view_screen.findViewById(R.id.game_home_score);
			TextView view_home_set = view_screen.findViewById(R.id.game_home_set);
			ImageView view_away_is_serving = view_screen.findViewById(R.id.game_away_is_serving);
			TextView view_away_setter_position = view_screen.findViewById(R.id.game_away_setter_position);
			TextView view_away_team = view_screen.findViewById(R.id.game_away_team);
			TextView view_away_score = view_screen.findViewById(R.id.game_away_score);
			TextView view_away_set = view_screen.findViewById(R.id.game_away_set);

			//whistle
			View view_whistle_buttons = view_screen.findViewById(R.id.game_whistle_buttons);
			View view_whistle0 = view_screen.findViewById(R.id.game_whistle0);
			View view_whistle1 = view_screen.findViewById(R.id.game_whistle1);
			View view_whistle2 = view_screen.findViewById(R.id.game_whistle2);
			View view_whistle3 = view_screen.findViewById(R.id.game_whistle3);
			View view_whistle4 = view_screen.findViewById(R.id.game_whistle4);

			//court
			View view_court = view_screen.findViewById(R.id.game_court);
			TextView view_court_up_team = view_screen.findViewById(R.id.game_court_up_team);
			View view_court_up_position_row1 = view_screen.findViewById(R.id.game_court_up_position_row1);
			View view_court_up_position_row2 = view_screen.findViewById(R.id.game_court_up_position_row2);
			Button view_court_up_position1 = view_screen.findViewById(R.id.game_court_up_position1);
			Button view_court_up_position2 = view_screen.findViewById(R.id.game_court_up_position2);
			Button view_court_up_position3 = view_screen.findViewById(R.id.game_court_up_position3);
			Button view_court_up_position4 = view_screen.findViewById(R.id.game_court_up_position4);
			Button view_court_up_position6 = view_screen.findViewById(R.id.game_court_up_position6);
			TextView view_court_down_team = view_screen.findViewById(R.id.game_court_down_team);
			View view_court_down_position_row1 = view_screen.findViewById(R.id.game_court_down_position_row1);
			View view_court_down_position_row2 = view_screen.findViewById(R.id.game_court_down_position_row2);
			Button view_court_down_position1 = view_screen.findViewById(R.id.game_court_down_position1);
			Button view_court_down_position2 = view_screen.findViewById(R.id.game_court_down_position2);
			Button view_court_down_position3 = view_screen.findViewById(R.id.game_court_down_position3);
			Button view_court_down_position4 = view_screen.findViewById(R.id.game_court_down_position4);
			Button view_court_down_position6 = view_screen.findViewById(R.id.game_court_down_position6);

			//point + sideout
			LinearLayout view_point_sideout_container = view_screen.findViewById(R.id.game_point_sideout_container);
			Button view_point = view_screen.findViewById(R.id.game_point);
			Button view_sideout = view_screen.findViewById(R.id.game_sideout);

			//actions
			Button view_undo = view_screen.findViewById(R.id.game_undo);
			Button view_settings = view_screen.findViewById(R.id.game_settings);
			Button view_end = view_screen.findViewById(R.id.game_end_game);

			//game over
			View view_game_over = view_screen.findViewById(R.id.game_game_over);

			//animated button
			View view_last_click = view_screen.findViewById(R.id.game_last_click);

			// With the court hidden, the point/sideout container gets height 0 and weight 1 so it
			// fills the freed space. With the court shown, it wraps its content with weight 0.
			view_court.setVisibility(game.show_court ? View.VISIBLE : View.GONE);
			Views.setHeight(view_point_sideout_container, game.show_court ? LinearLayout.LayoutParams.WRAP_CONTENT : 0f);
			Views.setWeight(view_point_sideout_container, game.show_court ? 0f : 1f);

			//--------------------------------------------------------------------------------------
			//function to show / move the animated button
			Runnable run_last_click = () ->
			{
				try
				{
					// A last_click of 0 means no click yet. An id not found in this layout also
					// gives null, and either case hides the frame.
					View view_last_clicked = game.last_click != 0 ? view_screen.findViewById(game.last_click) : null;

					if (view_last_clicked == null)
					{
						view_last_click.setVisibility(View.GONE);
						return;
					}

					int[] location = new int[2];

					view_last_click.setVisibility(View.VISIBLE);
					view_last_clicked.getLocationOnScreen(location);
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)view_last_click.getLayoutParams();
					// getLocationOnScreen gives screen coordinates, so the top margin subtracts
					// the action bar and status bar heights, and the frame is grown by
					// Metrics.DIPS_03 on every side. For a view at (100, 400) sized 200x80, with
					// DIPS_03 = 9, a 150 action bar and a 60 status bar, the margins become left
					// 91 and top 181, and the size becomes 218x98.
					rlp.leftMargin = location[0] - Metrics.DIPS_03;
					rlp.topMargin = location[1] - Metrics.DIPS_03 - ActionBar.GetHeight() - Metrics.getStatusBarHeight();
					rlp.width = view_last_clicked.getMeasuredWidth() + 2 * Metrics.DIPS_03;
					rlp.height = view_last_clicked.getMeasuredHeight() + 2 * Metrics.DIPS_03;
					view_last_click.setLayoutParams(rlp);
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError(e);
				}
			};

			//--------------------------------------------------------------------------------------
			//function to refresh displayed data
			Runnable run_refresh = () ->
			{
				try
				{
					//team home
					view_home_is_serving.setImageResource(game.team_home.is_serving ? R.drawable.circle_orange_vector : 0);
					view_home_setter_position.setText(String.valueOf(game.team_home.setter_position));
					view_home_team.setText(game.team_home.name);
					view_home_score.setText(String.valueOf(game.team_home.score));
					view_home_set.setText(String.valueOf(game.team_home.set));

					//team away
					view_away_is_serving.setImageResource(game.team_away.is_serving ? R.drawable.circle_orange_vector : 0);
					view_away_setter_position.setText(String.valueOf(game.team_away.setter_position));
					view_away_team.setText(game.team_away.name);
					view_away_score.setText(String.valueOf(game.team_away.score));
					view_away_set.setText(String.valueOf(game.team_away.set));

					//court up/down
					view_court_up_team.setText(game.team_home.court_up ? R.string.game_home : R.string.game_away);
					view_court_down_team.setText(game.team_away.court_up ? R.string.game_home : R.string.game_away);

					// Only team_home.court_up decides which team is up; team_down is always the
					// other one.
					Team team_up = game.team_home.court_up ? game.team_home : game.team_away;
					Team team_down = team_up == game.team_home ? game.team_away : game.team_home;

					// The team's chosen attack position turns blue and the rest white. There is no
					// button for position 5, and a value of 0 matches none of them.
					view_court_up_position1.setTextColor(team_up.attack_from_position == 1 ? Color.BLUE : Color.WHITE);
					view_court_up_position2.setTextColor(team_up.attack_from_position == 2 ? Color.BLUE : Color.WHITE);
					view_court_up_position3.setTextColor(team_up.attack_from_position == 3 ? Color.BLUE : Color.WHITE);
					view_court_up_position4.setTextColor(team_up.attack_from_position == 4 ? Color.BLUE : Color.WHITE);
					view_court_up_position6.setTextColor(team_up.attack_from_position == 6 ? Color.BLUE : Color.WHITE);

					view_court_down_position1.setTextColor(team_down.attack_from_position == 1 ? Color.BLUE : Color.WHITE);
					view_court_down_position2.setTextColor(team_down.attack_from_position == 2 ? Color.BLUE : Color.WHITE);
					view_court_down_position3.setTextColor(team_down.attack_from_position == 3 ? Color.BLUE : Color.WHITE);
					view_court_down_position4.setTextColor(team_down.attack_from_position == 4 ? Color.BLUE : Color.WHITE);
					view_court_down_position6.setTextColor(team_down.attack_from_position == 6 ? Color.BLUE : Color.WHITE);

					//ui state
					if (game.lock_buttons)
					{
						//whistle enabled if non-ended and service not done
						view_whistle_buttons.setEnabled(!game.is_ended && !game.service_done);

						//position buttons enabled if non-ended, service done and at least one does not have position
						boolean rows_up_enabled, rows_down_enabled;

						// Once the service is done, the team without an attack position gets the
						// enabled rows; if neither team has one, the side that is not serving
						// does. Example: the up team is serving and both positions are 0, giving
						// rows_up false and rows_down true. If the down team then picks 4, the up
						// team still has 0 and becomes the enabled side.
						if (game.is_ended || !game.service_done)
							rows_up_enabled = rows_down_enabled = false;
						else if (game.team_home.attack_from_position != 0 || game.team_away.attack_from_position != 0)
						{
							rows_up_enabled = team_up.attack_from_position == 0;
							rows_down_enabled = !rows_up_enabled;
						}
						else
						{
							rows_up_enabled = !team_up.is_serving;
							rows_down_enabled = !rows_up_enabled;
						}

						view_court_up_position_row1.setEnabled(rows_up_enabled);
						view_court_up_position_row2.setEnabled(rows_up_enabled);

						view_court_down_position_row1.setEnabled(rows_down_enabled);
						view_court_down_position_row2.setEnabled(rows_down_enabled);

						//point/sideout enabled if non-ended and service done
						view_sideout.setEnabled(!game.is_ended && game.service_done);
						// Point always mirrors sideout's enabled state.
						view_point.setEnabled(view_sideout.isEnabled());
					}
					else
					{
						view_whistle_buttons.setEnabled(true);
						view_court_up_position_row1.setEnabled(true);
						view_court_up_position_row2.setEnabled(true);
						view_court_down_position_row1.setEnabled(true);
						view_court_down_position_row2.setEnabled(true);
						view_sideout.setEnabled(true);
						view_point.setEnabled(true);
					}

					// Disabled controls are drawn at half opacity.
					view_whistle_buttons.setAlpha(view_whistle_buttons.isEnabled() ? 1f : .5f);
					view_court_up_position_row1.setAlpha(view_court_up_position_row1.isEnabled() ? 1f : .5f);
					view_court_up_position_row2.setAlpha(view_court_up_position_row2.isEnabled() ? 1f : .5f);
					view_court_down_position_row1.setAlpha(view_court_down_position_row1.isEnabled() ? 1f : .5f);
					view_court_down_position_row2.setAlpha(view_court_down_position_row2.isEnabled() ? 1f : .5f);
					view_sideout.setAlpha(view_sideout.isEnabled() ? 1f : .5f);
					view_point.setAlpha(view_point.isEnabled() ? 1f : .5f);

					//game over notification
					view_game_over.setVisibility(game.is_ended ? View.VISIBLE : View.GONE);

					//undo enabled
					view_undo.setEnabled(game.states.size() > 0);

					// Runs last so the highlight frame follows the last_click just set by a
					// handler.
					run_last_click.run();
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError(e);
				}
			};

			//--------------------------------------------------------------------------------------
			//button event listener
			//undo/settings/end
			view_undo.setOnClickListener((v) ->
			{
				// The button is disabled before Undo so a repeated tap is ignored. run_refresh
				// then enables it again only if states remain.
				if (!v.isEnabled()) return;
				game.last_click = v.getId();
				v.setEnabled(false);
				game.Undo(true);
				run_refresh.run();
			});
			view_settings.setOnClickListener((v) -> {new SettingsScreen(game).Show();});
			view_end.setOnClickListener((v) -> {new HomeScreen().Show();});

			//whistles
			View.OnClickListener ocl_service_grand = (v) ->
			{
				// Android does not pass setEnabled from a parent view down to its children, so
				// each whistle checks the container flag that run_refresh set. The number shown as
				// the button's text is the value passed to SetServiceGrand.
				if (game.is_ended || !view_whistle_buttons.isEnabled()) return;
				game.last_click = v.getId();
				game.SetServiceGrand(Integer.parseInt(((TextView)v).getText().toString()));
				run_refresh.run();
			};
			view_whistle0.setOnClickListener(ocl_service_grand);
			view_whistle1.setOnClickListener(ocl_service_grand);
			view_whistle2.setOnClickListener(ocl_service_grand);
			view_whistle3.setOnClickListener(ocl_service_grand);
			view_whistle4.setOnClickListener(ocl_service_grand);

			//attack from positions
			View.OnClickListener ocl_attack_from_up = (v) ->
			{
				// Both up rows are always given the same enabled flag, so row1 stands for both.
				// The target team is the one whose court_up flag places it up.
				if (game.is_ended || !view_court_up_position_row1.isEnabled()) return;
				game.last_click = v.getId();
				game.SetAttackFromPosition
					(game.team_home.court_up ? game.team_home : game.team_away,
					Integer.parseInt(((TextView)v).getText().toString()));
				run_refresh.run();
			};

			View.OnClickListener ocl_attack_from_down = (v) ->
			{
				if (game.is_ended || !view_court_down_position_row1.isEnabled()) return;
				game.last_click = v.getId();
				// If the away team is up, home is the down team, and the other way round.
				game.SetAttackFromPosition
					(game.team_away.court_up ? game.team_home : game.team_away,
					Integer.parseInt(((TextView)v).getText().toString()));
				run_refresh.run();
			};

			view_court_up_position1.setOnClickListener(ocl_attack_from_up);
			view_court_up_position2.setOnClickListener(ocl_attack_from_up);
			view_court_up_position3.setOnClickListener(ocl_attack_from_up);
			view_court_up_position4.setOnClickListener(ocl_attack_from_up);
			view_court_up_position6.setOnClickListener(ocl_attack_from_up);

			view_court_down_position1.setOnClickListener(ocl_attack_from_down);
			view_court_down_position2.setOnClickListener(ocl_attack_from_down);
			view_court_down_position3.setOnClickListener(ocl_attack_from_down);
			view_court_down_position4.setOnClickListener(ocl_attack_from_down);
			view_court_down_position6.setOnClickListener(ocl_attack_from_down);

			//point/sideout
			view_point.setOnClickListener((v) ->
			{
				// run_refresh runs even when the click is ignored, bringing the buttons back in
				// line with the game.
				if (!game.is_ended && view_point.isEnabled())
				{
					game.last_click = v.getId();
					game.Point();
				}
				run_refresh.run();
			});
			view_sideout.setOnClickListener((v) ->
			{
				if (!game.is_ended && view_sideout.isEnabled())
				{
					game.last_click = v.getId();
					game.Sideout();
				}
				run_refresh.run();
			});

			// Tapping the game-over overlay leaves for the home screen, as the end button does.
			view_game_over.setOnClickListener((v) -> {new HomeScreen().Show();});

			// First fill of every view from the game's current state.
			run_refresh.run();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}//Show()
}
