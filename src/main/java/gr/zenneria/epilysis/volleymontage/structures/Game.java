/*
 * Tracks one volleyball match: two teams, their set and point counts, who serves, setter rotation,
 * and set lengths that can be changed. The scoring actions (SetServiceGrand, Point and Sideout)
 * change the teams and append a GameState snapshot taken with GetClone. Each snapshot also calls
 * Save. CheckScore closes a set through SetEnded, which calls CheckGameEnd and starts the next set
 * unless the match is over. Undo removes snapshots and copies an earlier one back with GoToState.
 * SaveToFile writes each state's data_string to a text file and to a digit-encoded copy, and Share
 * sends that copy through a FileProvider URI.
 */
package gr.zenneria.epilysis.volleymontage.structures;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galneno.controls.statics.Dates;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Toasts;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;
import gr.zenneria.epilysis.volleymontage.helpers.Parameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Objects;

/**
 * Save passes the whole object, history included, to Serializer.ObjectToString. Cloneable supports
 * the field-by-field copy that GetClone builds on.
 */
public class Game implements Serializable, Cloneable
{
    public static final long serialVersionUID = 438305260000723497L;

    /**
     * Rebuilt by SetId on every Save. GetFile, GetFileEncrypted and the MediaStore export use it
     * as the file name.
     */
    public String  id                  ;
    public String  date_started        ;
    /**
     * Short form of the start day: day and month padded to two digits, then the last two year
     * digits. For example, day 7 of month 3 gives "07/03/" followed by those two digits.
     */
    public String  date_started_fixed  ;
    public String  date_ended          ;
    public String  date_ended_fixed    ;
    public String  state_data          ;
    /**
     * One-based number of the set in play. It is recomputed as the sets won by both teams plus
     * one, so 2-1 in sets gives 4.
     */
    public int     set_index           = 1;
    /**
     * number_of_playable_sets sets the majority needed in CheckGameEnd, the tie-break threshold in
     * IsTieBreak and the choices in GetSetValuesList. Normal sets close at normal_sets_end_at and
     * the tie-break at last_set_ends_at, each only with a two-point lead.
     */
    public int     number_of_playable_sets  = 5
            , normal_sets_end_at      = 25
            , last_set_ends_at = 15;
    /**
     * service_done becomes true in SetServiceGrand and is cleared by every serve change or point.
     */
    public boolean show_court          = true
            , lock_buttons = false
            , is_ended
            , service_done;
    public int     last_click          = 0;
    /**
     * Serve grade from SetServiceGrand. A grade of 0 triggers a sideout and 4 a point; any other
     * value only records a state.
     */
    public int service_grand = 0;
    /**
     * Flipped at the start of each SetStarted before it is applied, so the first server alternates
     * from set to set.
     */
    public boolean first_service_home;
    public Team    team_home           ;
    public Team    team_away           ;
    /**
     * Baseline that Undo returns to when the history runs out. It must be non-null before Undo can
     * empty states, because Undo reads its game field.
     */
    public GameState initial_state;
    /**
     * Snapshots in order, oldest first. GetClone copies fields without copying this list, so every
     * snapshot's game refers to this same list instance.
     */
    public final ArrayList<GameState>         states          = new ArrayList<>();

    public static final String TAG = "GAME";

    /**
     * Creates both teams with localized default names, then builds a first id. Save rebuilds the
     * id later, so it picks up the start date and any renames.
     */
    public Game()
    {
        set_index = 1;

        team_home = new Team(Strings.getString(R.string.settings_home_team_name), true, true);
        team_away = new Team(Strings.getString(R.string.settings_away_team_name), false, false);

        SetId();
    }

    /**
     * Joins the short start date and both team names with underscores, then turns spaces into
     * underscores. Names "Red Lions" and "Blue" end in "_Red_Lions_Blue". Other characters are
     * escaped only later, in GetFile and GetFileEncrypted. Returns this so calls can be chained.
     */
    public Game SetId()
    {
        id = Strings.NullToEmpty(date_started_fixed) + "_" + Strings.NullToEmpty(team_home.name) + "_" + Strings.NullToEmpty(team_away.name);
        id = id.replace(" ", "_");

        return this;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Records the full start timestamp and its short form, then the GAME_START snapshot, which
     * also saves the game.
     */
    public void GameStarted()
    {
        date_started = Dates.GetCurrentDateTime();

        Calendar calendar = Calendar.getInstance();
        // Calendar months count from zero, hence the +1. substring(2) keeps the last two digits of
        // a four-digit year.
        date_started_fixed          = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", (calendar.get(Calendar.MONTH) + 1)) + "/" + String.valueOf(calendar.get(Calendar.YEAR)).substring(2);

        AddGameState(GameState.STATES.GAME_START, "Game started");
    }

    public void GameEnded()
    {
        is_ended = true;
        date_ended = Dates.GetCurrentDateTime();

        Calendar calendar = Calendar.getInstance();
        date_ended_fixed = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", (calendar.get(Calendar.MONTH) + 1)) + "/" + String.valueOf(calendar.get(Calendar.YEAR)).substring(2);

        // The winner is decided by comparing sets; equal set counts report Away.
        AddGameState(GameState.STATES.GAME_END, "Game ended. " + (team_home.set > team_away.set ? "Home" : "Away") + " team won.");
    }

    /**
     * Clears both scores, recomputes the set number from sets already won and hands the first
     * serve to the other team than in the previous set.
     */
    public void SetStarted()
    {
        team_home.score = 0;
        team_away.score = 0;

        set_index = team_home.set + team_away.set + 1;
        first_service_home = !first_service_home;
        SetIsServing(team_home, first_service_home);

        AddGameState(GameState.STATES.SET_START, "Set started");
    }

    public void SetEnded()
    {
        // The teams change sides. Away is derived from home's new value, so the two always end up
        // opposite.
        team_home.court_up = !team_home.court_up;
        team_away.court_up = !team_home.court_up;

        // A tie would credit home, but CheckScore only calls this after a two-point lead.
        Team team_max_score = team_home.score >= team_away.score ? team_home : team_away;
        AddGameState(GameState.STATES.SET_END, "Set ended. " + (team_max_score.equals(team_home) ? "Home" : "Away") + " team won set " + set_index + " with score " + team_home.score + "-" + team_away.score);

        // Must run before SetStarted so that a finished match does not open another set.
        CheckGameEnd();

        if (!is_ended)
            SetStarted();
    }

    /**
     * Ends the match once either team holds a majority of the playable sets. Otherwise it clears
     * the ended flag, so lowering a set count with SetTeamSet reopens a finished game.
     */
    public void CheckGameEnd()
    {
        set_index = team_home.set + team_away.set + 1;

        // Majority of the playable sets: 5 gives floor(2.5)+1 = 3, and 3 gives floor(1.5)+1 = 2.
        int winning_set = (int )Math.floor((float )number_of_playable_sets / 2) + 1;

        if (team_home.set >= winning_set || team_away.set >= winning_set)
            GameEnded();
        else
        {
            is_ended = false        ;
            date_ended = null       ;
        }
    }

    public void SetTeamName(Team team, String new_team_name)
    {
        String old_name = team.name;
        // An empty or null name falls back to a generic localized team name.
        new_team_name = Strings.isEmptyOrNull(new_team_name) ? Strings.getString(R.string.settings_team_name) : new_team_name;
        team.name = new_team_name;
        if (old_name.equals(new_team_name))
            return;

        team.name = new_team_name;
    }

    /**
     * Manual set correction. set_index is refreshed even when nothing changes, but the end-of-game
     * check runs only on a real change.
     */
    public void SetTeamSet(Team team, int new_set)
    {
        int old_set = team.set;
        team.set = new_set;
        set_index = team_home.set + team_away.set + 1;
        if (old_set == team.set)
            return;

        CheckGameEnd();
    }

    /**
     * Manual score correction. CheckScore runs only on a change, so typing in a winning score
     * closes the set through SetEnded.
     */
    public void SetTeamScore(Team team, int new_score)
    {
        int old_score = team.score;
        team.score = new_score;
        if (old_score == team.score)
            return;

        CheckScore();
    }

    /**
     * Scores for the given team by changing the counters directly. It adds no history state and
     * does not use SetEnded, so scores are reset here when a set is won. A set won during the
     * tie-break ends the game at once.
     */
    public void TeamPointScored(Team team, String explanation)
    {
        Team team_opposite = team.equals(team_home) ? team_away : team_home;

        team.score++;

        StringBuilder explanation_builder = new StringBuilder(Strings.NullToEmpty(explanation));
        explanation_builder.append(team.equals(team_home) ? "Home" : "Away").append(" team score increased to ").append(team.score).append(".");
        // Tie-break win: for example 15-13 when last_set_ends_at is 15. A lead of one point
        // (15-14) falls through to the rally branch.
        if (IsTieBreak() && team.score >= last_set_ends_at && Math.abs(team.score - team_opposite.score) >= 2)
        {
            team.set++;
            explanation_builder.append(team.equals(team_home) ? "Home" : "Away").append(" team set increased to ").append(team.set).append(".");
            explanation_builder.append(team.equals(team_home) ? "Home" : "Away").append(" won the set.");

            explanation_builder.append(team.equals(team_home) ? "Home" : "Away").append(" won the game. Game has ended.");
            is_ended = true;
        }
        else if (!IsTieBreak() && team.score >= normal_sets_end_at && Math.abs(team.score - team_opposite.score) >= 2)
        {
            team.set++;
            explanation_builder.append(team.equals(team_home) ? "Home" : "Away").append(" team set increased to ").append(team.set).append(".");
            explanation_builder.append(team.equals(team_home) ? "Home" : "Away").append(" won the set.");

            // Sets needed here are round(n/2): 5 gives round(2.5) = 3 and 3 gives round(1.5) = 2.
            if (team.set >= Math.round((float )number_of_playable_sets / 2))
            {
                explanation_builder.append(team.equals(team_home) ? "Home" : "Away").append(" won the game. Game has ended.");
                is_ended = true;
            }
            else
            {
                team.score = 0;
                team_opposite.score = 0;
            }
        }
        else
        {
            // When the receiving team wins the point, the opponent's setter moves down one
            // position, wrapping from 1 to 6.
            if (team.is_serving == false)
            {
                team_opposite.setter_position--;
                if (team_opposite.setter_position < 1)
                    team_opposite.setter_position = 6;
            }

            team.is_serving = true;
            team_opposite.is_serving = !team.is_serving;

            explanation_builder.append(team.equals(team_opposite) ? "Home" : "Away").append(" team setter position is set to ").append(team_opposite.setter_position).append(".");
            explanation_builder.append(!team.equals(team) ? "Away" : "Home").append(" is serving.");
        }

        team.attack_from_position = 0;
        team_opposite.attack_from_position = 0;

        // Whatever branch ran, the scoring team ends up serving and both attack positions are
        // cleared.
        team.is_serving = true;
        team_opposite.is_serving = !team.is_serving;

        service_done = false;

        // GameEnded records GAME_END and saves, which none of the earlier steps in this method do.
        if (is_ended)
            GameEnded();
    }

    /**
     * The serving team scores and keeps the serve. The POINT snapshot is taken before CheckScore,
     * so a closed set appears as a later SET_END state.
     */
    public void Point()
    {
        Team team_serving = team_home.is_serving ? team_home : team_away;

        team_serving.score++;
        service_done = false;

        AddGameState(GameState.STATES.POINT, "Point");
        // Besides confirming the server, this clears the attack positions and service_done.
        SetIsServing(team_serving, true);
        CheckScore();
    }

    /**
     * The receiving team scores, rotates its setter down one place and takes the serve.
     */
    public void Sideout()
    {
        Team team_serving = team_home.is_serving ? team_home : team_away;
        Team team_not_serving = team_serving.equals(team_home) ? team_away : team_home;

        team_not_serving.score++;
        service_done = false;

        // A setter at 1 is passed as 0, which SetSetterPosition maps to 6.
        SetSetterPosition(team_not_serving, team_not_serving.setter_position - 1);
        SetIsServing(team_not_serving, true);

        AddGameState(GameState.STATES.SIDEOUT, "Sideout");
        CheckScore();
    }

    /**
     * Closes the set once the leader reaches the threshold with a two-point lead. In a normal set
     * 25-23 closes and 25-24 does not. Otherwise it only checks for game end, which covers manual
     * set changes.
     */
    public void CheckScore()
    {
        Team team_max_score = team_home.score >= team_away.score ? team_home : team_away;

        int score_max = Math.max(team_home.score, team_away.score);
        int score_min = Math.min(team_home.score, team_away.score);

        if (IsTieBreak() && score_max >= last_set_ends_at && (score_max - score_min) >= 2)
        {
            team_max_score.set++;
            SetEnded();
        }
        else if (!IsTieBreak() && score_max >= normal_sets_end_at && (score_max - score_min) >= 2)
        {
            team_max_score.set++;
            SetEnded();
        }
        else
            CheckGameEnd();
    }

    public void SetSetterPosition(Team team, int new_setter_position)
    {
        int old_setter_position = team.setter_position;

        // Positions wrap around within 1..6
        new_setter_position = new_setter_position >= 1 ? new_setter_position > 6 ? 1 : new_setter_position : 6;
        if (old_setter_position == new_setter_position)
            return;

        team.setter_position = new_setter_position;
    }

    /**
     * Exactly one team serves after this call. Both attack positions are cleared because a new
     * rally starts.
     */
    public void SetIsServing(Team team, boolean serving)
    {
        Team team_opposite = team.equals(team_home) ? team_away : team_home;

        team.is_serving = serving;
        team_opposite.is_serving = !team.is_serving;

        team.attack_from_position = 0;
        team_opposite.attack_from_position = 0;

        service_done = false;
    }

    /**
     * Keeps the two teams on opposite sides.
     */
    public void SetCourt(Team team, boolean court_up)
    {
        Team team_opposite = team.equals(team_home) ? team_away : team_home;

        team.court_up = court_up;
        team_opposite.court_up = !team.court_up;
    }

    public void SetShowCourt(boolean show)
    {
        show_court = show;
    }

    public void SetLockButtons(boolean lock)
    {
        lock_buttons = lock;
    }

    /**
     * Not validated. The value feeds IsTieBreak, CheckGameEnd and GetSetValuesList.
     */
    public void SetNumberOfPlayableSets(int new_number_of_playable_sets)
    {
        number_of_playable_sets = new_number_of_playable_sets;
    }

    public void SetNormalSetsEndAt(int new_normal_sets_end_at)
    {
        normal_sets_end_at = new_normal_sets_end_at;
    }

    public void SetLastSetEndsAt(int new_last_set_ends_at)
    {
        last_set_ends_at = new_last_set_ends_at;
    }

    /**
     * Only the attacking team keeps a position; the opponent's is cleared before the ATTACKING
     * snapshot.
     */
    public void SetAttackFromPosition(Team team, int attack_from_position)
    {
        Team team_opposite = team.equals(team_home) ? team_away : team_home;

        team.attack_from_position = attack_from_position;
        team_opposite.attack_from_position = 0;

        AddGameState(GameState.STATES.ATTACKING, "Attack: " + team.attack_from_position);
    }

    /**
     * The SERVICING state is recorded first. Grade 0 then adds a SIDEOUT and grade 4 a POINT, so
     * an automatic outcome adds two states, which Undo removes together.
     */
    public void SetServiceGrand(int service_grand)
    {
        this.service_grand = service_grand;
        service_done = true;

        AddGameState(GameState.STATES.SERVICING, "Serve: " + service_grand);

        if (this.service_grand == 0)
            Sideout();
        else if (this.service_grand == 4)
            Point();
    }

    /**
     * Appends a snapshot and persists it. Exceptions are printed and swallowed, so the in-memory
     * change stays even if saving fails.
     */
    private void AddGameState(GameState.STATES state, String explanation)
    {
        try
        {
            states.add(new GameState(GetClone(), state, explanation));

            Save();

            Log.e("GAME", "State added: " + explanation);
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * The tie-break is the last possible set. With 5 playable sets it starts when the set total
     * reaches 4; with 3 sets, at 2.
     */
    public boolean IsTieBreak()
    {
        return team_home.set + team_away.set >= (number_of_playable_sets - 1);
    }

    /**
     * Choices for a team's set count, from 0 to the sets needed to win: 5 sets give 0..3, 3 give
     * 0..2, any other value gives 0..1.
     */
    public String[] GetSetValuesList()
    {
        String[] array_numbers = new String[(number_of_playable_sets != 5 ? number_of_playable_sets == 3 ? 2 : 1 : 3) + 1];
        for (int i = 0; i < array_numbers.length; i++)
        {
            array_numbers[i] = String.valueOf(i);
        }

        return array_numbers;
    }

    /**
     * Score picker values 0 through 40.
     */
    public String[] GetScoreValuesList()
    {
        String[] array_numbers = new String[41];
        for (int i = 0; i < array_numbers.length; i++)
        {
            array_numbers[i] = String.valueOf(i);
        }

        return array_numbers;
    }

    /**
     * Works on a fresh clone, so the restored teams are not shared with the stored snapshot and
     * later play cannot change history. states and initial_state are not copied, so the current
     * history survives.
     */
    public void GoToState(Game game_state_passed)
    {
        Game game_state = game_state_passed.GetClone();

        id = game_state.id;
        date_started = game_state.date_started;
        date_started_fixed = game_state.date_started_fixed;
        date_ended = game_state.date_ended;
        date_ended_fixed = game_state.date_ended_fixed;
        state_data = game_state.state_data;

        set_index = game_state.set_index;
        number_of_playable_sets = game_state.number_of_playable_sets;
        normal_sets_end_at = game_state.normal_sets_end_at;
        last_set_ends_at = game_state.last_set_ends_at;
        last_click = game_state.last_click;
        service_grand = game_state.service_grand;

        show_court = game_state.show_court;
        lock_buttons = game_state.lock_buttons;
        is_ended = game_state.is_ended;
        service_done = game_state.service_done;
        first_service_home = game_state.first_service_home;

        team_home = game_state.team_home;
        team_away = game_state.team_away;
    }

    /**
     * With last true it removes the newest state, otherwise the oldest, then restores the state
     * now at that end. An empty history falls back to initial_state. The toast shows the
     * explanation of the removed state.
     */
    public void Undo(boolean last)
    {
        if (states.size() <= 0)
        {
            GoToState(initial_state.game);
            Toasts.Show(R.string.game_nothing_to_undo);
        }
        else
        {
            Toasts.Show(Strings.get(R.string.game_undo_state).replace("#STATE#", states.get(last ? states.size() - 1 : 0).explanation));

            GameState state_last = states.get(last ? states.size() - 1 : 0);
            states.remove(state_last);

            if (states.size() <= 0)
                GoToState(initial_state.game);
            else
            {
                // state.game holds the serve grade as it was when that snapshot was taken, so
                // grade 0 or 4 marks the serve that produced the removed outcome.
                GameState state = states.get(last ? states.size() - 1 : 0);

                // A point or sideout is preceded by the serve that caused it, undo both
                if ((state_last.state == GameState.STATES.POINT || state_last.state == GameState.STATES.SIDEOUT)
                        && (state.game.service_grand == 0 || state.game.service_grand == 4))
                {
                    states.remove(state);
                }

                // The paired removal may have emptied the list, so this is checked again.
                if (states.size() <= 0)
                    GoToState(initial_state.game);
                else
                    GoToState(states.get(last ? states.size() - 1 : 0).game);
            }
        }
    }

    /**
     * Teams are cloned so a snapshot's scores do not move with later play; the states list and
     * initial_state stay shared. Returns null if cloning fails.
     */
    public Game GetClone()
    {
        try
        {
            Game game_clone = (Game )clone();

            game_clone.team_home = (Team )team_home.clone();
            game_clone.team_away = (Team )team_away.clone();

            return game_clone;
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return null;
    }

    /**
     * Rebuilds id, then stores the whole serialized game under key TAG in private preferences
     * named TAG. commit writes synchronously before Parameters.SaveGames runs.
     */
    public void Save()
    {
        try
        {
            SetId();

            SharedPreferences shared_prefs = ApplicationClass.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = shared_prefs.edit();

            edit.putString(TAG, Serializer.ObjectToString(this));
            edit.commit();

            Parameters.SaveGames();
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Writes each state's data_string, newest first (the reverse of SaveToFile), to id.txt in
     * Downloads. From Android Q it goes through a MediaStore Downloads entry; before that it
     * writes straight to the public Downloads folder. Returns false after printing any exception.
     */
    private boolean SaveFileUsingMediaStore() {
        try {
            StringBuilder sb_share_text = new StringBuilder();

            for (int i = states.size() - 1; i >= 0; i--) {
                sb_share_text.append(states.get(i).data_string).append("\n");
            }

            OutputStream fos;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = ApplicationClass.context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, id + ".txt");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                final Uri file_uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

                fos = resolver.openOutputStream(Objects.requireNonNull(file_uri));
            } else {
                String downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                File file = new File(downloadsDir, id + ".txt");

                fos = new FileOutputStream(file);
            }

            fos.write(sb_share_text.toString().getBytes(StandardCharsets.UTF_8));

            fos.flush();
            Objects.requireNonNull(fos).close();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);

            return false;
        }

        return true;
    }

    /**
     * Target for the plain export: a volley_montage folder in app-specific external storage, with
     * the id escaped for the file system. Returns null if the folder cannot be created or an
     * exception occurs.
     */
    public File GetFile()
    {
        File output_folder;
        File output_file;

        try
        {
            output_folder = new File(ApplicationClass.context.getExternalFilesDir(null) + "/volley_montage");
            if (!(output_folder.exists() || output_folder.mkdirs()))
            {
                Toasts.Show("Cannot create directory " + output_folder);
                return null;
            }

            String id_fixed = Strings.EscapeForFileSystem(id);

            output_file = new File(ApplicationClass.context.getExternalFilesDir(null) + "/volley_montage", id_fixed + ".txt");
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
            return null;
        }

        return output_file;
    }

    /**
     * Same folder and escaped id as GetFile, but with the .enc extension.
     */
    public File GetFileEncrypted()
    {
        File output_folder;
        File output_file;

        try
        {
            output_folder = new File(ApplicationClass.context.getExternalFilesDir(null) + "/volley_montage");
            if (!(output_folder.exists() || output_folder.mkdirs()))
            {
                Toasts.Show("Cannot create directory " + output_folder);
                return null;
            }

            String id_fixed = Strings.EscapeForFileSystem(id);

            output_file = new File(ApplicationClass.context.getExternalFilesDir(null) + "/volley_montage", id_fixed + ".enc");
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
            return null;
        }

        return output_file;
    }

    /**
     * Writes the states oldest first as plain ISO-8859-1 text, then replaces the .enc file with a
     * digit-encoded copy. Returns false if the plain file is missing or could not be written.
     */
    public boolean SaveToFile()
    {
        try
        {
            StringBuilder sb_share_text = new StringBuilder();

            for (GameState state : states)
            {
                sb_share_text.append(state.data_string).append("\n");
            }

            // Sets a VM policy built with no detections enabled.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            File output_file = GetFile();
            if (output_file == null)
                return false;

            if(output_file.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                output_file.delete();
            }

            if (LocalFiles.WriteStringToFile(output_file, sb_share_text.toString(), "ISO-8859-1") == false)
                return false;

            if (!output_file.exists())
            {
                return false;
            }

            String text_bytes_s = sb_share_text.toString();

            // Each character is shifted by the matching key character and written as three digits
            int key_index = -1;
            StringBuilder sb_encrypted_bytes = new StringBuilder();
            for (int i = 0; i < text_bytes_s.length(); i++)
            {
                key_index++;
                // key_index starts at -1, so the first character uses key position 0; the index
                // wraps back to 0 at the key's length.
                if (key_index >= "ENCRYPTION_KEY_PLACEHOLDER".length())
                {
                    key_index = 0;
                }

                int key_byte = "ENCRYPTION_KEY_PLACEHOLDER".charAt(key_index);
                int char_code = text_bytes_s.charAt(i);

                // Sums above 255 are reduced by 255. Codes 200 and 100 give 300, which becomes 45
                // and is written "045"; codes 65 and 32 give "097". Each input character therefore
                // becomes exactly three digits.
                int output_byte = key_byte + char_code > 255 ? ((key_byte + char_code) - 255) : (key_byte + char_code);
                sb_encrypted_bytes.append(Strings.formatNumberWithLeadingZeros(output_byte, 3));
            }

            output_file = GetFileEncrypted();
            if(output_file.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                output_file.delete();
            }
            LocalFiles.WriteStringToFile(output_file, sb_encrypted_bytes.toString(), "windows-1252");

            return true;
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return false;
    }

    /**
     * Fills the share title placeholders with the app name, team names and set counts, regenerates
     * both files and sends the .enc file with ACTION_SEND. It relies on the file existence check
     * rather than on SaveToFile's result, and needs MainActivity.instance to be set.
     */
    public boolean Share()
    {
        try
        {
            String share_title = Strings.get(R.string.game_share_title).replace("#APP#", Strings.get(R.string.app_name)).replace("#HOME#", Strings.nullToEmpty(team_home.name)).replace("#HOME_SET#", String.valueOf(team_home.set)).replace("#AWAY_SET#", String.valueOf(team_away.set)).replace("#AWAY#", Strings.nullToEmpty(team_away.name));

            SaveToFile();

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            File output_file = GetFileEncrypted();
            if (!output_file.exists())
            {
                return false;
            }

            // The authority is the package name plus ".provider"; it must match the FileProvider
            // declared for the app.
            Uri uri = FileProvider.getUriForFile(MainActivity.instance, ApplicationClass.PACKAGE_NAME + ".provider", GetFileEncrypted());

            Intent intent_share = new Intent(Intent.ACTION_SEND);
            intent_share.setType("*/*");
            intent_share.putExtra(Intent.EXTRA_SUBJECT, share_title);
            intent_share.putExtra(Intent.EXTRA_STREAM, uri);

            MainActivity.instance.startActivity(intent_share);

            return true;
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return false;
    }

    /**
     * Holds the views of one saved-game row: the save, share and delete icons, the date, and each
     * team's name and set count.
     */
    public static class ViewHolder
    {
        public ImageView save;
        public ImageView share;
        public ImageView delete;
        public TextView date;
        public TextView set_home;
        public TextView team_home;
        public TextView set_away;
        public TextView team_away;

    }

    /**
     * Newest first by comparing date_started as text. Null dates count as empty and sort last. The
     * order follows time only if the timestamp text sorts that way.
     */
    public static final Comparator<Game> COMPARATOR_BY_DATE_DESC = (s1, s2) -> Strings.NullToEmpty(s2.date_started).compareTo(Strings.NullToEmpty(s1.date_started));
}
