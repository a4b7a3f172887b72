/*
 * Builds the pre-match settings screen for one volleyball game, where the user edits team names,
 * set counts, scores, setter position, serve, court side, display options and match rules, then
 * starts or resumes play. The constructor picks the Game to edit and publishes it as
 * MainActivity.current_game. Show reads its widgets from view_screen, which CreateView inflates.
 * It wires every control to a Game setter and redraws all widgets from the Game through one shared
 * refresh routine after each change. Two flag arrays stop spinner callbacks caused by code-driven
 * selection or adapter swaps from writing back into the Game. The start button records an initial
 * snapshot and start markers when needed, then shows an existing GameScreen from the stack or
 * opens a new one.
 */
package gr.zenneria.epilysis.volleymontage.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.Colors;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Resources;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;
import gr.zenneria.epilysis.volleymontage.dialogs.InputDialog;
import gr.zenneria.epilysis.volleymontage.helpers.Parameters;
import gr.zenneria.epilysis.volleymontage.structures.ActionBar;
import gr.zenneria.epilysis.volleymontage.structures.Game;
import gr.zenneria.epilysis.volleymontage.structures.GameState;
import gr.zenneria.epilysis.volleymontage.structures.Screen;

import java.util.Collections;

/**
 * Holds one Game and exposes it through Show. All widget state lives in locals and lambdas created
 * inside Show, so each call looks up the views again and installs fresh listeners and adapters.
 */
public class SettingsScreen extends Screen
{
    /**
     * Fixed serialVersionUID used by Java serialization for this class.
     */
    public static final long serialVersionUID = -1073122233176165949L;
    public static final String TAG = "SETTINGS";

    /**
     * The game edited by this screen, set once in the constructor; the same object is published as
     * MainActivity.current_game.
     */
    private Game game;

    /**
     * A null argument means a fresh match: a new Game is built, appended to MainActivity.games and
     * saved through Save right away, before any setting is changed. In both branches the chosen
     * game becomes MainActivity.current_game.
     */
    public SettingsScreen(Game game) {
        if (game == null) {
            this.game = new Game();
            MainActivity.games.add(this.game);
            this.game.Save();
        } else {
            this.game = game;
        }
        MainActivity.current_game = this.game;
    }

    /**
     * Inflates the settings layout without attaching it to a parent. Show later looks up every
     * control inside view_screen, so this must have run before those lookups.
     */
    public void CreateView() {
        view_screen = LayoutInflater.from(MainActivity.instance).inflate(R.layout.screen_settings, null, false);
    }

    public void Show() {
        // Guard for a missing game, since every handler below dereferences game.
        if (this.game == null) return;
        super.Show();
        try {
            // Registers this screen on MainActivity's screen stack; the start button later removes
            // it again or trims the stack above an existing GameScreen.
            MainActivity.instance.AddToScreenStack(this);
            ActionBar.ShowBack();
            ActionBar.SetTitle(Strings.getString(R.string.settings_title));
            // The action bar icon opens a GameStatesScreen on the same Game instance.
            ActionBar.SetIcon(R.drawable.icon_states, v -> new GameStatesScreen(game).Show());
            ActionBar.Show();

            // Sorts the game's recorded states oldest first, in place; the start button later
            // scans this list for a SET_START state.
            Collections.sort(game.states, GameState.COMPARATOR_BY_DATE_ASC);

            // The home and away blocks mirror each other: a name, a set count and a score each
            // shown as text and as a spinner, plus and minus buttons for the score, six setter
            // cells, a serving icon and a court icon.
            TextView view_home_name = view_screen.findViewById(R.id.settings_home_team_name);
            TextView view_home_set = view_screen.findViewById(R.id.settings_home_set);
            Spinner view_home_set_spinner = view_screen.findViewById(R.id.settings_home_set_spinner);
            TextView view_home_score = view_screen.findViewById(R.id.settings_home_score);
            Spinner view_home_score_spinner = view_screen.findViewById(R.id.settings_home_score_spinner);
            View view_home_score_plus = view_screen.findViewById(R.id.settings_home_score_plus);
            View view_home_score_minus = view_screen.findViewById(R.id.settings_home_score_minus);
            View view_home_setter = view_screen.findViewById(R.id.settings_home_settler);
            TextView view_home_setter_1 = view_screen.findViewById(R.id.settings_home_settler_1);
            TextView view_home_setter_2 = view_screen.findViewById(R.id.settings_home_settler_2);
            TextView view_home_setter_3 = view_screen.findViewById(R.id.settings_home_settler_3);
            TextView view_home_setter_4 = view_screen.findViewById(R.id.settings_home_settler_4);
            TextView view_home_setter_5 = view_screen.findViewById(R.id.settings_home_settler_5);
            TextView view_home_setter_6 = view_screen.findViewById(R.id.settings_home_settler_6);
            ImageView view_home_is_serving = view_screen.findViewById(R.id.settings_home_is_serving);
            ImageView view_home_court = view_screen.findViewById(R.id.settings_home_court);

            TextView view_away_name = view_screen.findViewById(R.id.settings_away_team_name);
            TextView view_away_set = view_screen.findViewById(R.id.settings_away_set);
            Spinner view_away_set_spinner = view_screen.findViewById(R.id.settings_away_set_spinner);
            TextView view_away_score = view_screen.findViewById(R.id.settings_away_score);
            Spinner view_away_score_spinner = view_screen.findViewById(R.id.settings_away_score_spinner);
            View view_away_score_plus = view_screen.findViewById(R.id.settings_away_score_plus);
            View view_away_score_minus = view_screen.findViewById(R.id.settings_away_score_minus);
            View view_away_setter = view_screen.findViewById(R.id.settings_away_settler);
            TextView view_away_setter_1 = view_screen.findViewById(R.id.settings_away_settler_1);
            TextView view_away_setter_2 = view_screen.findViewById(R.id.settings_away_settler_2);
            TextView view_away_setter_3 = view_screen.findViewById(R.id.settings_away_settler_3);
            TextView view_away_setter_4 = view_screen.findViewById(R.id.settings_away_settler_4);
            TextView view_away_setter_5 = view_screen.findViewById(R.id.settings_away_settler_5);
            TextView view_away_setter_6 = view_screen.findViewById(R.id.settings_away_settler_6);
            ImageView view_away_is_serving = view_screen.findViewById(R.id.settings_away_is_serving);
            ImageView view_away_court = view_screen.findViewById(R.id.settings_away_court);

            // Rule controls; run_refresh hides their container once the game has a start date.
            View view_rules_container = view_screen.findViewById(R.id.settings_rules_container);
            CheckBox view_show_court = view_screen.findViewById(R.id.settings_show_court);
            CheckBox view_lock_buttons = view_screen.findViewById(R.id.settings_lock_buttons);
            Spinner view_number_of_playable_sets = view_screen.findViewById(R.id.settings_number_of_playable_sets);
            Spinner view_normal_sets_end_at = view_screen.findViewById(R.id.settings_normal_sets_end_at);
            Spinner view_last_set_ends_at = view_screen.findViewById(R.id.settings_last_set_ends_at);

            Button view_start_game = view_screen.findViewById(R.id.settings_start_game);

            // Flags that keep spinner callbacks from reacting to programmatic updates
            boolean[] refreshing = new boolean[1];
            // Single-element arrays, because lambdas and anonymous classes may only capture
            // effectively final locals, yet these flags must change. refreshing is true while
            // run_refresh or an adapter rebuild runs. spinners_lock stays true until a delayed
            // task clears it after an adapter swap, covering selection callbacks delivered after
            // the rebuild has returned.
            boolean[] spinners_lock = new boolean[1];

            // Redraws every widget from the Game, and each handler calls it after changing the
            // game. Setting refreshing first makes the spinner listeners ignore the setSelection
            // calls below, which would otherwise write the same values back into the game.
            Runnable run_refresh = () -> {
                refreshing[0] = true;
                try {
                      view_home_name.setText(game.team_home.name);
                      view_home_set.setText(String.valueOf(game.team_home.set));
                      view_home_score.setText(String.valueOf(game.team_home.score));
                      // Only the cell whose number equals setter_position gets the highlight
                      // color; a background of 0 clears the others. A position outside 1 to 6
                      // highlights none.
                      view_home_setter_1.setBackgroundColor(game.team_home.setter_position == 1 ? Colors.get(R.color.app_orange_light) : 0);
                      view_home_setter_2.setBackgroundColor(game.team_home.setter_position == 2 ? Colors.get(R.color.app_orange_light) : 0);
                      view_home_setter_3.setBackgroundColor(game.team_home.setter_position == 3 ? Colors.get(R.color.app_orange_light) : 0);
                      view_home_setter_4.setBackgroundColor(game.team_home.setter_position == 4 ? Colors.get(R.color.app_orange_light) : 0);
                      view_home_setter_5.setBackgroundColor(game.team_home.setter_position == 5 ? Colors.get(R.color.app_orange_light) : 0);
                      view_home_setter_6.setBackgroundColor(game.team_home.setter_position == 6 ? Colors.get(R.color.app_orange_light) : 0);
                      view_home_is_serving.setImageResource(game.team_home.is_serving ? R.drawable.is_serving : R.drawable.is_not_serving);
                      view_home_court.setImageResource(game.team_home.court_up ? R.drawable.court_home_up : R.drawable.court_home_down);
                      // The code treats spinner position and value as the same number: a set count
                      // of 2 selects position 2, and the listeners pass the position straight back
                      // as the value.
                      view_home_set_spinner.setSelection(game.team_home.set);
                      view_home_score_spinner.setSelection(game.team_home.score);

                      view_away_name.setText(game.team_away.name);
                      view_away_set.setText(String.valueOf(game.team_away.set));
                      view_away_score.setText(String.valueOf(game.team_away.score));
                      view_away_setter_1.setBackgroundColor(game.team_away.setter_position == 1 ? Colors.get(R.color.app_orange_light) : 0);
                      view_away_setter_2.setBackgroundColor(game.team_away.setter_position == 2 ? Colors.get(R.color.app_orange_light) : 0);
                      view_away_setter_3.setBackgroundColor(game.team_away.setter_position == 3 ? Colors.get(R.color.app_orange_light) : 0);
                      view_away_setter_4.setBackgroundColor(game.team_away.setter_position == 4 ? Colors.get(R.color.app_orange_light) : 0);
                      view_away_setter_5.setBackgroundColor(game.team_away.setter_position == 5 ? Colors.get(R.color.app_orange_light) : 0);
                      view_away_setter_6.setBackgroundColor(game.team_away.setter_position == 6 ? Colors.get(R.color.app_orange_light) : 0);
                      view_away_is_serving.setImageResource(game.team_away.is_serving ? R.drawable.is_serving : R.drawable.is_not_serving);
                      view_away_court.setImageResource(game.team_away.court_up ? R.drawable.court_away_up : R.drawable.court_away_down);
                      view_away_set_spinner.setSelection(game.team_away.set);
                      view_away_score_spinner.setSelection(game.team_away.score);

                      // The rule container is visible only while date_started is null or empty, so
                      // match rules can't be changed here once the game has a start date.
                      view_rules_container.setVisibility(Strings.isEmptyOrNull(game.date_started) ? View.VISIBLE : View.GONE);
                      view_show_court.setChecked(game.show_court);
                      view_lock_buttons.setChecked(game.lock_buttons);
                      // Parameters maps each stored rule value to its position in the matching
                      // spinner list.
                      view_number_of_playable_sets.setSelection(Parameters.GetNumberOfPlayableSetsByValue(game.number_of_playable_sets));
                      view_normal_sets_end_at.setSelection(Parameters.GetNormalSetsEndAtByValue(game.normal_sets_end_at));
                      view_last_set_ends_at.setSelection(Parameters.GetLastSetEndsAtByValue(game.last_set_ends_at));

                    // The label reads continue when set_index is above 1 or either score is
                    // nonzero, and start otherwise. For example, set_index 1 with scores 0 and 0
                    // reads as start, while set_index 0 with a home score of 3 reads as continue.
                    int text_res_id = game.set_index > 1 || game.team_home.score != 0 || game.team_away.score != 0 ? R.string.settings_continue_game : R.string.settings_start_game;
                    view_start_game.setText(text_res_id);
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
                // Cleared outside the try, so an exception while drawing cannot leave the spinner
                // listeners permanently muted.
                refreshing[0] = false;
            };

            // Rebuilds the set spinners from game.GetSetValuesList(), with one adapter instance
            // shared by the home and away spinners. Swapping an adapter can fire selection
            // callbacks, so spinners_lock is raised first.
            Runnable run_fix_set_adapter = () -> {
                refreshing[0] = true;
                try {
                    spinners_lock[0] = true;
                    String[] set_values = game.GetSetValuesList();
                    ArrayAdapter spinner_set_adapter = new ArrayAdapter(MainActivity.instance, R.layout.listitem_spinner, set_values);
                    spinner_set_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    view_home_set_spinner.setAdapter(spinner_set_adapter);
                    view_away_set_spinner.setAdapter(spinner_set_adapter);
                    // The unlock is scheduled 500L later through Threads.RunOnUIDelayed rather
                    // than done here, so callbacks triggered by the adapter swap still find the
                    // lock set.
                    Threads.RunOnUIDelayed(() -> spinners_lock[0] = false, 500L);
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
                refreshing[0] = false;
            };

            // Same steps as run_fix_set_adapter, for scores, using game.GetScoreValuesList(). The
            // rule spinners call it after each change so the score choices are rebuilt from the
            // updated game. This adapter's count also sets the wrap bound for the plus and minus
            // buttons.
            Runnable run_fix_score_adapter = () -> {
                refreshing[0] = true;
                try {
                    spinners_lock[0] = true;
                    String[] score_values = game.GetScoreValuesList();
                    ArrayAdapter spinner_score_adapter = new ArrayAdapter(MainActivity.instance, android.R.layout.simple_spinner_item, score_values);
                    spinner_score_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    view_home_score_spinner.setAdapter(spinner_score_adapter);
                    view_away_score_spinner.setAdapter(spinner_score_adapter);
                    Threads.RunOnUIDelayed(() -> spinners_lock[0] = false, 500L);
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
                refreshing[0] = false;
            };

            // Tapping the name opens an InputDialog prefilled with the current name. Its Result
            // callback stores the entered string through SetTeamName and redraws.
            view_home_name.setOnClickListener(v -> {
                new InputDialog(Strings.getString(R.string.settings_home_team_name), null, game.team_home.name, false, new Result(result -> {
                    game.SetTeamName(game.team_home, result.GetStringValue());
                    run_refresh.run();
                }));
            });
            // Tapping the set number opens the set spinner's list of choices.
            view_home_set.setOnClickListener(v -> view_home_set_spinner.performClick());
            view_home_set_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores selections caused by run_refresh or by a recent adapter rebuild, so
                    // only the user's own picks reach the game.
                    if (refreshing[0] || spinners_lock[0]) return;
                    game.SetTeamSet(game.team_home, position);
                    run_refresh.run();
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            view_home_score.setOnClickListener(v -> view_home_score_spinner.performClick());
            view_home_score_plus.setOnClickListener(v -> {
                try {
                    // Reads the current score from the displayed text, not from the game, so it
                    // depends on run_refresh having run. The score wraps past the last spinner
                    // entry: with 26 entries (values 0 to 25) a score of 25 becomes 0. A parse
                    // failure is caught and printed.
                    int new_value = Integer.parseInt(view_home_score.getText().toString()) + 1;
                    game.SetTeamScore(game.team_home, new_value > view_home_score_spinner.getAdapter().getCount() - 1 ? 0 : new_value);
                    run_refresh.run();
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            });
            view_home_score_minus.setOnClickListener(v -> {
                try {
                    int new_value = Integer.parseInt(view_home_score.getText().toString()) - 1;
                    // Wraps the other way: from 0 the score jumps to the last spinner value, for
                    // example 25 with 26 entries.
                    game.SetTeamScore(game.team_home, new_value < 0 ? view_home_score_spinner.getAdapter().getCount() - 1 : new_value);
                    run_refresh.run();
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            });
            // The spinner position is passed as the new score, as with the set spinner.
            view_home_score_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (refreshing[0] || spinners_lock[0]) return;
                    game.SetTeamScore(game.team_home, position);
                    run_refresh.run();
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            // Each tap passes setter_position minus 1 to SetSetterPosition, so the setter moves
            // one cell lower, for example from 3 to 2.
            view_home_setter.setOnClickListener(v -> {
                game.SetSetterPosition(game.team_home, game.team_home.setter_position - 1);
                run_refresh.run();
            });
            // Flips is_serving for the home team, then redraws the serving icons.
            view_home_is_serving.setOnClickListener(v -> {
                game.SetIsServing(game.team_home, !game.team_home.is_serving);
                run_refresh.run();
            });
            // Flips court_up; run_refresh then shows court_home_up or court_home_down to match.
            view_home_court.setOnClickListener(v -> {
                game.SetCourt(game.team_home, !game.team_home.court_up);
                run_refresh.run();
            });
            // The away controls repeat the home wiring with team_away and the away widgets,
            // including the same wrap rules on the plus and minus buttons.
            view_away_name.setOnClickListener(v -> {
                new InputDialog(Strings.getString(R.string.settings_away_team_name), null, game.team_away.name, false, new Result(result -> {
                    game.SetTeamName(game.team_away, result.GetStringValue());
                    run_refresh.run();
                }));
            });
            view_away_set.setOnClickListener(v -> view_away_set_spinner.performClick());
            view_away_set_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (refreshing[0] || spinners_lock[0]) return;
                    game.SetTeamSet(game.team_away, position);
                    run_refresh.run();
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            view_away_score.setOnClickListener(v -> view_away_score_spinner.performClick());
            view_away_score_plus.setOnClickListener(v -> {
                try {
                    int new_value = Integer.parseInt(view_away_score.getText().toString()) + 1;
                    game.SetTeamScore(game.team_away, new_value > view_away_score_spinner.getAdapter().getCount() - 1 ? 0 : new_value);
                    run_refresh.run();
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            });
            view_away_score_minus.setOnClickListener(v -> {
                try {
                    int new_value = Integer.parseInt(view_away_score.getText().toString()) - 1;
                    game.SetTeamScore(game.team_away, new_value < 0 ? view_away_score_spinner.getAdapter().getCount() - 1 : new_value);
                    run_refresh.run();
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            });
            view_away_score_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (refreshing[0] || spinners_lock[0]) return;
                    game.SetTeamScore(game.team_away, position);
                    run_refresh.run();
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            view_away_setter.setOnClickListener(v -> {
                game.SetSetterPosition(game.team_away, game.team_away.setter_position - 1);
                run_refresh.run();
            });
            view_away_is_serving.setOnClickListener(v -> {
                game.SetIsServing(game.team_away, !game.team_away.is_serving);
                run_refresh.run();
            });
            view_away_court.setOnClickListener(v -> {
                game.SetCourt(game.team_away, !game.team_away.court_up);
                run_refresh.run();
            });
            // Checkbox changes go straight to the game without a redraw, since the box already
            // shows the new state. setChecked in run_refresh fires these only when the state
            // changes, and then writes back the value just read from the game.
            view_show_court.setOnCheckedChangeListener((buttonView, isChecked) -> {
                game.SetShowCourt(isChecked);
            });
            view_lock_buttons.setOnCheckedChangeListener((buttonView, isChecked) -> {
                game.SetLockButtons(isChecked);
            });

            // Rule spinners list values from string-array resources. The listeners parse the
            // selected item's displayed text as an integer, so each entry must be numeric text.
            ArrayAdapter adapter_playable_sets = new ArrayAdapter(MainActivity.instance, android.R.layout.simple_spinner_item, Resources.getArrayResource(R.array.playable_sets));
            adapter_playable_sets.setDropDownViewResource(R.layout.spinner_dropdown_item);
            view_number_of_playable_sets.setAdapter(adapter_playable_sets);
            view_number_of_playable_sets.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // These rule listeners check only refreshing, not spinners_lock. A rule change
                    // rebuilds the score adapter before redrawing, so run_refresh selects scores
                    // in the new list.
                    if (refreshing[0]) return;
                    game.SetNumberOfPlayableSets(Integer.parseInt(((TextView) view).getText().toString()));
                    run_fix_score_adapter.run();
                    run_refresh.run();
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            ArrayAdapter adapter_normal_sets_end_at = new ArrayAdapter(MainActivity.instance, android.R.layout.simple_spinner_item, Resources.getArrayResource(R.array.normal_sets_end_at));
            adapter_normal_sets_end_at.setDropDownViewResource(R.layout.spinner_dropdown_item);
            view_normal_sets_end_at.setAdapter(adapter_normal_sets_end_at);
            view_normal_sets_end_at.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (refreshing[0]) return;
                    game.SetNormalSetsEndAt(Integer.parseInt(((TextView) view).getText().toString()));
                    run_fix_score_adapter.run();
                    run_refresh.run();
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            ArrayAdapter adapter_last_set_ends_at = new ArrayAdapter(MainActivity.instance, android.R.layout.simple_spinner_item, Resources.getArrayResource(R.array.last_set_ends_at));
            adapter_last_set_ends_at.setDropDownViewResource(R.layout.spinner_dropdown_item);
            view_last_set_ends_at.setAdapter(adapter_last_set_ends_at);
            view_last_set_ends_at.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (refreshing[0]) return;
                    game.SetLastSetEndsAt(Integer.parseInt(((TextView) view).getText().toString()));
                    run_fix_score_adapter.run();
                    run_refresh.run();
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            // Prepares the game's start records when they are missing, then switches to the game
            // view.
            view_start_game.setOnClickListener(v -> {
                // The first press snapshots a clone of the game as initial_state, tagged OTHER
                // with an empty note; later presses keep that snapshot.
                if (game.initial_state == null) {
                    game.initial_state = new GameState(game.GetClone(), GameState.STATES.OTHER, "");
                }
                // GameStarted runs only while date_started is null.
                if (game.date_started == null) {
                    game.GameStarted();
                }
                // A set start is recorded only on a blank first set (set_index 0 and both scores
                // 0), and only if no SET_START state exists yet, so repeated presses don't record
                // it twice.
                if (game.set_index == 0 && game.team_home.score == 0 && game.team_away.score == 0) {
                    boolean set_started = false;
                    for(GameState state : game.states) {
                        if (state.state == GameState.STATES.SET_START) {
                            set_started = true;
                            break;
                        }
                    }
                    if (!set_started) game.SetStarted();
                }

                // Return to an existing game screen if one is already on the stack
                for (int i = MainActivity.screens_stack.size() - 1; i >= 0; i--) {
                    // Searching from the top of the stack, the nearest GameScreen is reused: every
                    // screen above it is removed, then it is shown again. For a stack of A,
                    // GameScreen, this screen, B, index 1 is found, indices 3 and 2 are removed,
                    // and the GameScreen is shown.
                    if (MainActivity.screens_stack.get(i) instanceof GameScreen) {
                        for (int b = MainActivity.screens_stack.size() - 1; b > i; b--) {
                            MainActivity.screens_stack.remove(b);
                        }
                        MainActivity.screens_stack.get(i).Show();
                        return;
                    }
                }
                // With no GameScreen on the stack, this screen is removed from the stack before a
                // new GameScreen is shown for the same game.
                MainActivity.screens_stack.remove(this);
                new GameScreen(game).Show();
            });

            // The adapters must exist before run_refresh calls setSelection on the set and score
            // spinners, hence this order.
            run_fix_set_adapter.run();
            run_fix_score_adapter.run();
            run_refresh.run();
        } catch (Exception e) {
            // Any failure while building the screen is printed and not rethrown.
            ErrorHandler.PrintError(e);
        }
    }
}
