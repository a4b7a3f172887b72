/*
 * Captures one game event as a snapshot of a Game. The constructor copies the set and score text
 * and stamps the time. It then turns the teams' serving and attacking fields into per-state codes
 * and packs everything into data_string through SetGameStateData. GetEventIndex supplies the event
 * digit inside that string. The two comparators order snapshots by capture time, and ViewHolder
 * holds the row views used to list them.
 */
package gr.zenneria.epilysis.volleymontage.structures;

import android.widget.ImageView;
import android.widget.TextView;

import com.galneno.controls.statics.Dates;
import com.galneno.controls.statics.Strings;

import java.io.Serializable;
import java.util.Comparator;

public class GameState implements Serializable{

    public static final String TAG = "GAME_STATE";

    /**
     * Capture time in epoch milliseconds; both comparators sort on this value.
     */
    public long date;
    public Game game;
    /**
     * Compact positional record of the event, built by SetGameStateData at the end of the
     * constructor.
     */
    public String data_string;

    public enum STATES{GAME_START,
                       GAME_END,
                       SET_START,
                       SET_END,
                       POINT,
                       SIDEOUT,
                       SERVICING,
                       ATTACKING,
                       OTHER,
                    }

    public String score;
    public String set;
    public STATES state;
    public String date_str;
    public String explanation;


    public GameState(Game game, STATES state,  String explanation){

        this.game = game;
        this.state = state;

        this.explanation = explanation;


        // Sets won, not points, e.g. home 2 and away 1 give "2-1".
        this.set = game.team_home.set +"-"+ game.team_away.set;
        this.score = Strings.formatNumberWithLeadingZeros(game.team_home.score, 2) +"-"+ Strings.formatNumberWithLeadingZeros(game.team_away.score, 2);


        this.date = System.currentTimeMillis();
        // Reads the clock a second time, so this text can differ slightly from date; data_string
        // embeds this text, not date.
        this.date_str = Dates.MillisecondsToString(System.currentTimeMillis(), "HH:mm:ss");

        // For the different States

        int service_home_away = 9;              // (9 - null, 0 - home, 1 - away)
        // Every code starts at 9, meaning "none", and keeps that value in states that don't set
        // it.
        int attacking_home_away_null = 9;       // It is used when attacking to save which team is attacking
        int action_serve_attack_null = 9;       // S for Serve, A for Attack
        int service_grand = 9;
        int attack_position = 9;                // 1-6 player position.

        if(this.state == STATES.GAME_START){

        }else if(this.state == STATES.GAME_END){

        }else if(this.state == STATES.SET_START){

        }else if(this.state == STATES.SET_END){

        }else if(this.state == STATES.SERVICING){

            service_home_away = game.team_home.is_serving ? 0 : 1;
            // While serving, the receiving team is recorded as attacking, e.g. home serving gives
            // service 0 and attacking 1.
            attacking_home_away_null = game.team_home.is_serving ? 1 : 0; // swap

            action_serve_attack_null = 0;
            service_grand = game.service_grand;

        }else if(this.state == STATES.SIDEOUT){

            service_home_away = game.team_home.is_serving ? 0 : 1;

        }else if(this.state == STATES.POINT){

            service_home_away = game.team_home.is_serving ? 0 : 1;

        }else if(this.state == STATES.ATTACKING){

            service_home_away = game.team_home.is_serving ? 0 : 1;

            // Home counts as attacking only if its attack_from_position is positive; otherwise
            // away is assumed and its position is used.
            attacking_home_away_null = game.team_home.attack_from_position > 0 ? 0 : 1;
            action_serve_attack_null = 1;
            attack_position = game.team_home.attack_from_position > 0 ? game.team_home.attack_from_position : game.team_away.attack_from_position;

        }

        data_string = SetGameStateData(service_home_away, attacking_home_away_null, action_serve_attack_null, service_grand, attack_position);
    }

    /**
     * Only six states have their own digit; SERVICING, ATTACKING and OTHER all map to 9.
     */
    public int GetEventIndex(){
        if(this.state == STATES.GAME_START){
            return 0;
        }else if(this.state == STATES.GAME_END){
            return 1;
        }else if(this.state == STATES.SET_START){
            return 2;
        }else if(this.state == STATES.SET_END){
            return 3;
        }else if(this.state == STATES.POINT){
            return 4;
        }else if(this.state == STATES.SIDEOUT){
            return 5;
        }else return 9;
    }


    /**
     * Reads the game's current set, scores and setter positions, so calling it later reflects
     * later game values but keeps the constructor's date_str.
     */
    public String SetGameStateData(int service_home_away, int attacking_home_away_null, int action_serve_attack_null, int service_grand, int attack_position){
        /*
        HOW TO INTERPRET DATA (in order):
            set index
            home score (2 digits)
            away score (2 digits)
            service home/away
            attacking home/away
            event index
            home setter position
            away setter position
            action serve or attack (S / A / 9)
            service grand
            attack position (1-6)
            time
*/
        this.data_string = ""+game.set_index+Strings.formatNumberWithLeadingZeros(game.team_home.score, 2)+Strings.formatNumberWithLeadingZeros(game.team_away.score, 2) + service_home_away + attacking_home_away_null + GetEventIndex() + game.team_home.setter_position + game.team_away.setter_position + (action_serve_attack_null == 0 ? "S" : (action_serve_attack_null == 1 ? "A" : "9")) + service_grand + attack_position + date_str;
        // For example, SERVICING with set_index 1, scores 5 and 3, home serving, service_grand 2
        // and both setters at 1 yields "1050301911S29" followed by date_str.
        return this.data_string;
    }

    /**
     * Snapshots taken in the same millisecond compare as equal, so their relative order depends on
     * the sort used.
     */
    public static final Comparator<GameState> COMPARATOR_BY_DATE_ASC = (GameState gs1, GameState gs2) -> {
        return Long.compare(gs1.date, gs2.date);
    };

    public static final Comparator<GameState> COMPARATOR_BY_DATE_DESC = (GameState gs1, GameState gs2) -> {
        return Long.compare(gs2.date, gs1.date);
    };


    private static final long serialVersionUID = -6440132096450638830L;


    /**
     * Caches a list row's views so they are looked up once per row.
     */
    public static class ViewHolder{
        public TextView date;
        public TextView explanation;
        public ImageView delete;
    }


}
