/*
 * Lists the saved games, and each row lets the user open, save to a file, share or delete that
 * game. Show first drops games with an empty start date from the shared MainActivity.games list
 * and sorts the rest by date, newest first. The ArrayAdapter is backed by that same list, so a
 * delete shows once notifyDataSetChanged runs. The row and button listeners sit in a four-slot
 * array that is filled after the adapter is built; this works because getView only runs once the
 * list has the adapter. Each row and its buttons carry their Game as a tag, which is how one
 * shared listener finds the game it acts on.
 */
package gr.zenneria.epilysis.volleymontage.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galneno.controls.dialogs.MessageBox;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;
import gr.zenneria.epilysis.volleymontage.helpers.Parameters;
import gr.zenneria.epilysis.volleymontage.structures.ActionBar;
import gr.zenneria.epilysis.volleymontage.structures.Game;
import gr.zenneria.epilysis.volleymontage.structures.Screen;

import java.util.Collections;

@SuppressWarnings("unused")
public class GamesScreen extends Screen {

	private static final long serialVersionUID = 846328756072968903L;

	public static final String TAG = "GAMES";

	@Override
	public void CreateView() {
		view_screen = LayoutInflater.from(MainActivity.instance).inflate(R.layout.screen_games, null, false);
	}

	@Override
	public void Show() {
		super.Show();
		try {
			MainActivity.instance.AddToScreenStack(this);

			ActionBar.ShowBack();
			ActionBar.SetTitle(Strings.getString(R.string.games_title));
			ActionBar.HideIcon();
			ActionBar.Show();

			// Walks backwards so a removal never shifts an entry still to be checked; with four
			// games, removing index 2 only moves index 3, which was already checked.
			for (int i = MainActivity.games.size() - 1; i >= 0; i--) {
				if (Strings.isEmptyOrNull(MainActivity.games.get(i).date_started)) {
					MainActivity.games.remove(i);
				}
			}

			final ListView view_list = view_screen.findViewById(R.id.screen_games_list);

			// Shows the no-records view only when the list is empty; it runs again after each
			// delete.
			final Runnable run_no_data = () -> view_screen.findViewById(R.id.screen_games_no_records).
					setVisibility(MainActivity.games.size() > 0 ? View.GONE : View.VISIBLE);

			// Row and button listeners, assigned once the adapter exists
			final View.OnClickListener[] ocl = new View.OnClickListener[4];

			// Sorts in place, so the adapter's positions match the MainActivity.games indexes read
			// in getView.
			Collections.sort(MainActivity.games, Game.COMPARATOR_BY_DATE_DESC);

			final ArrayAdapter<Game> adapter = new ArrayAdapter<Game>(MainActivity.instance, R.layout.listitem_game, MainActivity.games) {
				@Override
				public View getView(int position, View convertview, ViewGroup parent) {
					try {
						Game game = MainActivity.games.get(position);
						Game.ViewHolder holder;
						// A recycled row already holds its ViewHolder under tag_viewholder, so the
						// lookups and listener wiring below happen only for newly inflated rows.
						if (convertview == null) {
							holder = new Game.ViewHolder();
						} else {
							holder = (Game.ViewHolder)convertview.getTag(R.string.tag_viewholder);
						}
						if (convertview == null) {
							convertview = LayoutInflater.from(MainActivity.instance).inflate(R.layout.listitem_game, parent, false);

							holder.date = convertview.findViewById(R.id.game_date);
							holder.team_home = convertview.findViewById(R.id.game_team_home);
							holder.set_home = convertview.findViewById(R.id.game_set_home);
							holder.team_away = convertview.findViewById(R.id.game_team_away);
							holder.set_away = convertview.findViewById(R.id.game_set_away);
							holder.save = convertview.findViewById(R.id.game_save);
							holder.share = convertview.findViewById(R.id.game_share);
							holder.delete = convertview.findViewById(R.id.game_delete);
							convertview.setTag(R.string.tag_viewholder, holder);

							// ocl is already filled at this point, because rows are only built
							// after setAdapter, which follows the assignments.
							convertview.setOnClickListener(ocl[0]);

							holder.save.setOnClickListener(ocl[1]);

							holder.share.setOnClickListener(ocl[2]);

							holder.delete.setOnClickListener(ocl[3]);
						}

						// Tags are set on every bind because a recycled row may have shown another
						// game before.
						convertview.setTag(R.string.tag_structure, game);
						holder.save.setTag(R.string.tag_structure, game);
						holder.share.setTag(R.string.tag_structure, game);
						holder.delete.setTag(R.string.tag_structure, game);

						holder.date.setText(game.date_started_fixed);
						holder.team_home.setText(game.team_home.name);
						holder.set_home.setText(String.valueOf(game.team_home.set));
						holder.set_away.setText(String.valueOf(game.team_away.set));
						holder.team_away.setText(game.team_away.name);
					} catch (Exception ex) {
						ErrorHandler.PrintError(ex);
					}
					// If inflation failed, an empty View is returned so the ListView is never
					// handed null.
					return convertview != null ? convertview : new View(MainActivity.instance);
				}
			};

			ocl[0] = (v)-> {
				try {
					Game game = (Game)v.getTag(R.string.tag_structure);
					if (game == null) {
						return;
					}
					new GameScreen(game).Show();
				} catch (Exception ex) {
					ErrorHandler.PrintError(ex);
				}
			};

			ocl[1] = (v)-> {
				try {
					Game game = (Game)v.getTag(R.string.tag_structure);
					if (game == null) {
						return;
					}

					boolean saved = game.SaveToFile();

					// The message fills #FILE# with the game's file path whether saving succeeded
					// or not; only the wording differs.
					new MessageBox(MainActivity.instance, "",
							Strings.get(saved ? R.string.games_game_saved_to : R.string.games_game_save_error).replace("#FILE#", game.GetFile().toString()),
							null).HideNegativeButton().Show();
				} catch (Exception ex) {
					ErrorHandler.PrintError(ex);
				}
			};

			ocl[2] = (v)-> {
				try {
					Game game = (Game)v.getTag(R.string.tag_structure);
					if (game == null) {
						return;
					}

					game.Share();
				} catch (Exception ex) {
					ErrorHandler.PrintError(ex);
				}
			};

			ocl[3] = (v)-> {
				try {
					Game game = (Game)v.getTag(R.string.tag_structure);
					if (game == null) {
						return;
					}

					// The removal runs as the dialog's callback, and the negative button only
					// closes it.
					MessageBox msgbox = new MessageBox(MainActivity.instance,
							Strings.get(R.string.games_game_delete_title),
							Strings.get(R.string.games_game_delete_message).replace("#TITLE#", game.id),
					() -> {
						MainActivity.games.remove(game);
						// The current game is cleared when the list becomes empty or when the
						// deleted game has the same id as it.
						if (MainActivity.games.size() == 0 || (MainActivity.current_game != null && MainActivity.current_game.id.equals(game.id))) {
							MainActivity.ClearCurrentGame();
						}

						// Saves the shortened list before the view refreshes.
						Parameters.SaveGames();

						adapter.notifyDataSetChanged();
						run_no_data.run();
					});
					msgbox.SetNegativeButton(Strings.getString(R.string.answer_cancel), null).Show();
				} catch (Exception ex) {
					ErrorHandler.PrintError(ex);
				}
			};

			view_list.setAdapter(adapter);

			// Sets the empty-state view once for the first display.
			run_no_data.run();
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}
}
