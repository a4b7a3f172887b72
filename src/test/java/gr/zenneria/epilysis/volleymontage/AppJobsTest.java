/*
 * Runs the app's jobs end to end under Robolectric. Each test starts MainActivity through
 * AppDriver, drives it by view id names, and then checks the static game list, the current screen,
 * toasts, dialogs and started intents. startGame follows the common path from home through a new
 * game to the game screen and returns that screen's game. AppDriver.start clears MainActivity's
 * static games, screen stack and current game but keeps saved preferences. Tests therefore share
 * no in-memory state, while a11 can still check that games last across a restart.
 */
package gr.zenneria.epilysis.volleymontage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import gr.zenneria.epilysis.volleymontage.activities.MainActivity;
import gr.zenneria.epilysis.volleymontage.dialogs.MessageDialog;
import gr.zenneria.epilysis.volleymontage.screens.GameScreen;
import gr.zenneria.epilysis.volleymontage.screens.GamesScreen;
import gr.zenneria.epilysis.volleymontage.screens.HomeScreen;
import gr.zenneria.epilysis.volleymontage.screens.SettingsScreen;
import gr.zenneria.epilysis.volleymontage.structures.ApplicationClass;
import gr.zenneria.epilysis.volleymontage.structures.Game;
import gr.zenneria.epilysis.volleymontage.structures.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The app's jobs A1-A12, each started from MainActivity and driven by taps. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own driver and controller.
     */
    private final AppDriver app = new AppDriver();

    private String text(String id) {
        // find throws if the id is unknown or its view is not shown, and the cast throws if the
        // view is not a TextView.
        return ((TextView) app.find(id)).getText().toString();
    }

    /** Home, new game, start: the game screen of a new game. */
    private Game startGame() {
        app.start();
        app.tap("home_new_game", "settings_start_game");
        // This is the game held by the current GameScreen, so assertions see the same object the
        // screen changes.
        return ((GameScreen) MainActivity.instance.GetCurrentScreen()).game;
    }

    @Test
    public void a01_launchReachesHome() {
        MainActivity activity = app.start();
        // Launch leaves the status bar colour set and the action bar hidden. It asks first for
        // storage permission, hides the splash after its DURATION, and shows the version label.
        assertEquals(activity.getColor(R.color.status_bar), activity.getWindow().getStatusBarColor());
        assertEquals(View.GONE, activity.findViewById(R.id.action_bar).getVisibility());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.screen_splash).getVisibility());
        assertTrue(app.texts().contains("v" + ApplicationClass.FULL_VERSION));
    }

    @Test
    public void a02_newGameOpensSettingsAndIsSaved() {
        app.start();
        app.tap("home_new_game");
        assertTrue(MainActivity.instance.GetCurrentScreen() instanceof SettingsScreen);
        assertEquals(1, MainActivity.games.size());
        // Reference equality: the current game is the very object stored in the list.
        assertTrue(MainActivity.current_game == MainActivity.games.get(0));
        // The new game is written under the "games" key of the "GAMES" preferences as soon as it
        // is made.
        assertNotNull(ApplicationClass.context.getSharedPreferences("GAMES", Context.MODE_PRIVATE).getString("games", null));
    }

    @Test
    public void a03_settings() {
        app.start();
        app.tap("home_new_game");
        Game game = MainActivity.games.get(0);

        // Each tap on a name opens the name dialog, types into dialog_edit, then confirms or
        // cancels; a cancel keeps the earlier name.
        app.tap("settings_home_team_name", "dialog_edit=Eagles", "dialog_ok");
        assertEquals("Eagles", text("settings_home_team_name"));
        app.tap("settings_home_team_name", "dialog_edit=Other", "dialog_cancel");
        assertEquals("Eagles", game.team_home.name);
        // An empty name falls back to the settings_team_name string.
        app.tap("settings_away_team_name", "dialog_edit=", "dialog_ok");
        assertEquals(ApplicationClass.context.getString(R.string.settings_team_name), game.team_away.name);

        // One tap on the home setter control gives the home team setter position 6.
        app.tap("settings_home_settler");
        assertEquals(6, game.team_home.setter_position);
        // Taps on the home team's serving and court controls move both the serve and the upper
        // court to the away team.
        app.tap("settings_home_is_serving", "settings_home_court");
        assertTrue(game.team_away.is_serving);
        assertTrue(game.team_away.court_up);
        // Plus, plus, minus leaves the home score at 1.
        app.tap("settings_home_score_plus", "settings_home_score_plus", "settings_home_score_minus");
        assertEquals(1, game.team_home.score);
        // Minus on a zero away score does not go negative.
        app.tap("settings_away_score_minus");
        assertEquals("wraps to 40, which ends the set", 1, game.team_away.set);
        app.tap("settings_show_court", "settings_lock_buttons");
        assertFalse(game.show_court);
        assertTrue(game.lock_buttons);

        ((Spinner) app.find("settings_number_of_playable_sets")).setSelection(1);
        // setSelection posts its callback, so the looper runs before the game is read; list
        // position 1 gives 3 playable sets.
        AppDriver.idle(1000);
        assertEquals(3, game.number_of_playable_sets);

        // When settings are reopened from a running game, the rules container is hidden and the
        // lock checkbox stays ticked.
        app.tap("settings_start_game", "game_settings");
        assertEquals(View.GONE, MainActivity.instance.findViewById(R.id.settings_rules_container).getVisibility());
        assertTrue(((android.widget.CheckBox) app.find("settings_lock_buttons")).isChecked());
    }

    @Test
    public void a04_startThenContinue() {
        Game game = startGame();
        GameScreen screen = (GameScreen) MainActivity.instance.GetCurrentScreen();
        assertNotNull(game.initial_state);
        // The first state of a new game is GAME_START.
        assertEquals(GameState.STATES.GAME_START, game.states.get(0).state);
        // After a point is scored, settings show the continue label, and continuing returns to the
        // same GameScreen instance, not a new one.
        app.tap("game_whistle4", "game_settings");
        assertEquals(ApplicationClass.context.getString(R.string.settings_continue_game), text("settings_start_game"));
        app.tap("settings_start_game");
        assertTrue(MainActivity.instance.GetCurrentScreen() == screen);
    }

    @Test
    public void a05_scoringToGameOver() {
        Game game = startGame();
        // game_whistle0 gives the away team a point and the serve.
        app.tap("game_whistle0");
        assertEquals(1, game.team_away.score);
        assertTrue(game.team_away.is_serving);
        app.tap("game_whistle2", "game_court_up_position3", "game_point");
        assertEquals(2, game.team_away.score);
        // substring(5, 7) takes two characters from the data_string of the state three places
        // before the newest.
        assertEquals("away serves, home attacks", "10", game.states.get(game.states.size() - 3).data_string.substring(5, 7));
        assertEquals(View.VISIBLE, app.find("game_last_click").getVisibility());

        // Playable sets are cut to 1 on the running game. The clicks go through performClick
        // directly, with no looper idle between them, unlike tap.
        game.number_of_playable_sets = 1;
        for (int i = 0; i < 13; i++) app.find("game_whistle4").performClick();
        assertEquals(1, game.team_away.set);
        assertTrue(game.is_ended);
        app.tap("game_game_over");
        assertTrue(MainActivity.instance.GetCurrentScreen() instanceof HomeScreen);
    }

    @Test
    public void a05_lockModeEnablesStepByStep() {
        app.start();
        app.tap("home_new_game", "settings_lock_buttons", "settings_start_game");
        // In lock mode the point button starts disabled and at half alpha until a whistle is
        // pressed.
        assertFalse(app.find("game_point").isEnabled());
        assertEquals(.5f, app.find("game_point").getAlpha(), 0);
        app.tap("game_whistle2");
        assertFalse(app.find("game_whistle_buttons").isEnabled());
        assertTrue(app.find("game_point").isEnabled());
        assertFalse("the serving team does not attack", app.find("game_court_up_position_row1").isEnabled());
        assertTrue(app.find("game_court_down_position_row1").isEnabled());
    }

    @Test
    public void a06_undoRemovesPointWithItsServe() {
        Game game = startGame();
        int states = game.states.size();
        app.tap("game_whistle4");
        // One whistle adds two states, the point and its serve, and one undo removes both
        // together.
        assertEquals(states + 2, game.states.size());
        app.tap("game_undo");
        assertEquals(states, game.states.size());
        assertEquals(0, game.team_home.score);
        assertEquals("Undone: Point", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void a06_undoOverSetEndKeepsNextSetServer() {
        Game game = startGame();
        while (game.team_home.set == 0) app.find("game_whistle4").performClick();
        boolean home_serves = game.team_home.is_serving;
        // Three undos step back over the set end, then the same whistle replays it; the server for
        // the next set must be the same as before.
        app.tap("game_undo", "game_undo", "game_undo", "game_whistle4");
        assertEquals(1, game.team_home.set);
        assertEquals(home_serves, game.team_home.is_serving);
    }

    @Test
    public void a07_statesNewestFirstDeleteAndShare() {
        Game game = startGame();
        // The action bar icon opens the states list, which is stored newest first, so index 0 is
        // the point just scored.
        app.tap("game_whistle4", "action_bar_icon");
        assertEquals("Point", game.states.get(0).explanation);
        assertTrue(text("game_state_date").contains("Score 01-00"));
        app.tap("game_state_delete");
        assertEquals(0, game.team_home.score);
        // On the states screen, the same icon shares the game.
        app.tap("action_bar_icon");
        Intent share = shadowOf(MainActivity.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    @Test
    public void a08_gamesListSaveShareDelete() {
        Game game = startGame();
        // This ends the game, starts another new game, backs out of its settings and opens the
        // games list, leaving one game in the list.
        app.tap("game_whistle4", "game_end_game", "home_new_game", "back", "home_games_list");
        assertEquals(1, MainActivity.games.size());

        app.tap("game_save");
        // The save message names the plain file's path, while the file checked on disk is the
        // encrypted one.
        assertTrue(text("messagedialog_message").contains(game.GetFile().toString()));
        assertTrue(game.GetFileEncrypted().exists());
        app.tap("messagedialog_confirm", "game_share");
        Intent share = shadowOf(MainActivity.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is a content URI under the app's own provider authority.
        assertEquals(ApplicationClass.PACKAGE_NAME + ".provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        app.tap("game_delete", "messagedialog_confirm");
        assertTrue(MainActivity.games.isEmpty());
        assertNull(MainActivity.current_game);
        // Deleting the only game empties the list, clears current_game and shows the no-records
        // view.
        assertEquals(View.VISIBLE, app.find("screen_games_no_records").getVisibility());
    }

    @Test
    public void a09_infoPage() {
        app.start();
        app.tap("home_info");
        WebView web = (WebView) app.find("dialog_web");
        // With a network, the info dialog loads its page by URL.
        assertEquals("http://app-info.example/info.html", shadowOf(web).getLastLoadedUrl());
        app.tap("dialog_close");
        assertNull(AppDriver.topDialog());

        // With no active network, the dialog loads an inline page through loadDataWithBaseURL
        // instead.
        shadowOf((ConnectivityManager) ApplicationClass.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.tap("home_info");
        web = (WebView) app.find("dialog_web");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("No connection"));
        // A link followed inside the dialog's page starts an ACTION_VIEW intent rather than
        // loading in the WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://link.example/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(MainActivity.instance).getNextStartedActivity().getAction());
    }

    @Test
    public void a10_backNavigation() {
        MainActivity activity = app.start();
        app.tap("home_games_list");
        // While loading is shown, back stays on the games screen; once loading is hidden, back
        // returns home.
        MainActivity.ShowLoading();
        AppDriver.idle(500);
        app.tap("back");
        assertTrue(activity.GetCurrentScreen() instanceof GamesScreen);
        MainActivity.HideLoading();
        AppDriver.idle(500);
        app.tap("back");
        assertTrue(activity.GetCurrentScreen() instanceof HomeScreen);
        // At home, the first back only shows a toast, and the second finishes the activity.
        app.tap("back");
        assertEquals(activity.getString(R.string.back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        app.tap("back");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void a11_gamesSurviveRestart() {
        startGame();
        app.tap("game_whistle4");
        // Tearing the controller down and starting again stands in for a new process; the saved
        // game comes back with its score.
        app.controller.pause().stop().destroy();
        app.start();
        assertNotNull(MainActivity.current_game);
        assertEquals(1, MainActivity.current_game.team_home.score);
        app.tap("home_games_list");
        assertEquals(1, MainActivity.games.size());
        // Back from the games list, then a new game, gives two games in all.
        app.tap("back", "home_new_game");
        assertEquals(2, MainActivity.games.size());
    }

    @Test
    public void a12_messageDialogButtons() {
        app.start();
        boolean[] ran = new boolean[2];
        // The dialog shows itself when constructed. The message is read as HTML, so the tags are
        // stripped and the line break kept.
        new MessageDialog("Title", "Line one\n<b>bold</b>", "Yes", () -> ran[0] = true, "No", () -> ran[1] = true);
        AppDriver.idle(100);
        assertEquals("Title", text("dialog_title"));
        assertEquals("Line one\nbold", text("dialog_message"));
        app.tap("dialog_button_negative");
        assertTrue(ran[1]);
        assertFalse(ran[0]);
        // A null negative action is accepted; the positive button runs its action and closes the
        // dialog.
        new MessageDialog("Title", "Message", "Yes", () -> ran[0] = true, "No", null);
        app.tap("dialog_button_positive");
        assertTrue(ran[0]);
        assertNull(AppDriver.topDialog());
    }
}
