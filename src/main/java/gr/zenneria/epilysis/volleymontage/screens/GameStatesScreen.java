/*
 * Lists a Game's recorded states newest first, one row per state with its date, set, score and
 * explanation, and offers sharing and deleting. The ArrayAdapter is backed directly by
 * game.states, so the sort and any change Game.Undo makes appear after notifyDataSetChanged. Only
 * the top row offers delete; its handler calls Undo(false), then refreshes the list and the
 * no-records message.
 */
package gr.zenneria.epilysis.volleymontage.screens;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;
import gr.zenneria.epilysis.volleymontage.structures.ActionBar;
import gr.zenneria.epilysis.volleymontage.structures.Game;
import gr.zenneria.epilysis.volleymontage.structures.GameState;
import gr.zenneria.epilysis.volleymontage.structures.Screen;

import java.util.Collections;

public class GameStatesScreen extends Screen
{
	private static final long serialVersionUID = -696164638450090577L;
	public static final String TAG = "GAME_STATES";
	public Game game;

	public GameStatesScreen(Game game)
	{
		super();
		// Substitutes an empty Game, so Show's null check stops nothing unless game is later set
		// to null.
		this.game = game != null ? game : new Game();
	}//GameStatesScreen()

	@Override
	public void CreateView()
	{
		view_screen = LayoutInflater.from(MainActivity.instance).inflate(R.layout.screen_game_states, null, false);
	}//CreateView()

	/**
	 * Displays the game states screen, using the data of the provided game.
	 */
	@Override
	public void Show()
	{
		if (game == null)
			return;

		super.Show();

		try
		{
			MainActivity.instance.AddToScreenStack(this);

			ActionBar.ShowBack();
			ActionBar.SetTitle(Strings.getString(R.string.game_states_title));
			ActionBar.SetIcon(R.drawable.icon_share, (v) -> {game.Share();});
			ActionBar.Show();

			ListView view_list = view_screen.findViewById(R.id.screen_game_states_list);
			// Shows the no-records text only while game.states is empty; it runs again after each
			// delete.
			Runnable run_no_data = () -> {view_screen.findViewById(R.id.screen_game_states_no_records).setVisibility(game.states.size() > 0 ? View.GONE : View.VISIBLE);};

			// A one-element array lets getView refer to the delete listener, which is assigned
			// after the adapter exists. It is filled before setAdapter, so no row is built with a
			// null listener.
			View.OnClickListener[] ocl_delete = new View.OnClickListener[1];

			Collections.sort(game.states, GameState.COMPARATOR_BY_DATE_DESC);

			ArrayAdapter<GameState> adapter = new ArrayAdapter<GameState>(MainActivity.instance, R.layout.listitem_game_state, (game.states))
			{
				@Override
				public View getView(int position, View convert_view, ViewGroup parent)
				{
					try
					{
						GameState gs = game.states.get(position);
						// A recycled row carries its ViewHolder as a tag; a new row gets a fresh
						// one, filled below.
						GameState.ViewHolder holder = convert_view == null ? new GameState.ViewHolder() : (GameState.ViewHolder)convert_view.getTag(R.string.tag_viewholder);

						if (convert_view == null)
						{
							convert_view = LayoutInflater.from(MainActivity.instance).inflate(R.layout.listitem_game_state, parent, false);

							holder.explanation = convert_view.findViewById(R.id.game_state_explanation);
							holder.date = convert_view.findViewById(R.id.game_state_date);
							holder.delete = convert_view.findViewById(R.id.game_state_delete);
							convert_view.setTag(R.string.tag_viewholder, holder);

							holder.delete.setOnClickListener(ocl_delete[0]);
						}

						// Tags are reset on every call because a recycled row may now show another
						// state.
						convert_view.setTag(R.string.tag_structure, gs);
						holder.delete.setTag(R.string.tag_structure, gs);

						// Only position 0, the newest state after the descending sort, shows
						// delete.
						holder.delete.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

						// The template's #DATE#, #SET# and #SCORE# markers are replaced, and the
						// result is rendered as HTML.
						holder.date.setText(Html.fromHtml(Strings.get(R.string.game_states_date_set_score)
							.replace("#DATE#", gs.date_str)
							.replace("#SET#", gs.set)
							.replace("#SCORE#", gs.score)
							));
						holder.explanation.setText(gs.explanation);
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}

					// Falls back to an empty View if inflation failed.
					return convert_view == null ? new View(MainActivity.instance) : convert_view;
				}//getView()
			};//adapter

			//--------------------

			ocl_delete[0] = (v) ->
			{
				try
				{
					GameState gs = (GameState)v.getTag(R.string.tag_structure);

					// The tagged state is only checked for null; which state goes is left to
					// Game.Undo(false).
					if (gs == null) return;

					game.Undo(false);
					adapter.notifyDataSetChanged();
					run_no_data.run();
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError(e);
				}
			};//ocl_delete

			//--------------------

			view_list.setAdapter(adapter);

			run_no_data.run();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}//Show()
}
