/*
 * Holds the app's saved games and the numeric options behind its set settings. LoadGames and
 * SaveGames both use the "GAMES" preferences file under the key "games", so the two must stay in
 * step. LoadGames refills the shared MainActivity.games list and SaveGames writes that same list
 * back. The lookup helpers convert in both directions between a position in a string-array
 * resource and the integer stored there. All of these methods catch exceptions, print them through
 * ErrorHandler and report failure as false or -1 instead of throwing.
 */
package gr.zenneria.epilysis.volleymontage.helpers;

import android.content.Context;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Resources;
import com.galneno.controls.statics.Serializer;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;
import gr.zenneria.epilysis.volleymontage.structures.ApplicationClass;
import gr.zenneria.epilysis.volleymontage.structures.Game;

import java.util.ArrayList;
import java.util.HashMap;

public class Parameters {
    /* Titles and contents of the static pages. */
    public static final HashMap<String, String> static_pages = new HashMap<>();


    /**
     * Load games from local storage.
     *
     * @return true if successful, false otherwise.
     */
    @SuppressWarnings("unchecked")
    public static boolean LoadGames() {
        try {
            // The list is cleared before reading, so a failed read leaves it empty rather than
            // holding stale games.
            MainActivity.games.clear();
            ArrayList<Game> stored_games = (ArrayList<Game>)Serializer.StringToObject(ApplicationClass.context.getSharedPreferences("GAMES", Context.MODE_PRIVATE).getString("games", null));
            // When deserializing yields null, the list stays empty and the method still returns
            // true.
            if (stored_games != null)
                MainActivity.games.addAll(stored_games);
            return true;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    /**
     * Save games to local storage.
     *
     * @return true if successful, false otherwise.
     */
    public static boolean SaveGames() {
        try {
            // commit writes synchronously before the method returns; the boolean returned here
            // reflects only whether an exception was thrown.
            ApplicationClass.context.getSharedPreferences("GAMES", Context.MODE_PRIVATE).edit().putString("games", Serializer.ObjectToString(MainActivity.games)).commit();
            return true;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }


    public static int GetNumberOfPlayableSetsByIndex(int index) {
        try {
            // An index outside the array or a non-numeric entry ends up in the catch and yields
            // -1.
            return Integer.parseInt(Resources.getArrayResource(R.array.playable_sets)[index]);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return -1;
        }
    }

    /**
     * Reverse of GetNumberOfPlayableSetsByIndex: returns the position of the first entry equal to
     * value. For an array {"3","5"} and value 5, index goes 0, then 1 and returns 1. If nothing
     * matches, or an entry fails to parse, the result is -1.
     */
    public static int GetNumberOfPlayableSetsByValue(int value) {
        int index = -1;
        try {
            for (String v : Resources.getArrayResource(R.array.playable_sets)) {
                index++;
                if (Integer.parseInt(v) == value)
                    return index;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return -1;
    }

    /**
     * Same pattern as GetNumberOfPlayableSetsByIndex, applied to the normal_sets_end_at array.
     */
    public static int GetNormalSetsEndAtByIndex(int index) {
        try {
            return Integer.parseInt(Resources.getArrayResource(R.array.normal_sets_end_at)[index]);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return -1;
        }
    }

    /**
     * Same scan as GetNumberOfPlayableSetsByValue over normal_sets_end_at; -1 means no match or a
     * parse error.
     */
    public static int GetNormalSetsEndAtByValue(int value) {
        int index = -1;
        try {
            for (String v : Resources.getArrayResource(R.array.normal_sets_end_at)) {
                index++;
                if (Integer.parseInt(v) == value)
                    return index;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return -1;
    }

    /**
     * Same pattern again, over last_set_ends_at.
     */
    public static int GetLastSetEndsAtByIndex(int index) {
        try {
            return Integer.parseInt(Resources.getArrayResource(R.array.last_set_ends_at)[index]);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return -1;
        }
    }

    /**
     * Reverse lookup in last_set_ends_at; returns the first matching position, or -1.
     */
    public static int GetLastSetEndsAtByValue(int value) {
        int index = -1;
        try {
            for (String v : Resources.getArrayResource(R.array.last_set_ends_at)) {
                index++;
                if (Integer.parseInt(v) == value)
                    return index;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return -1;
    }
}
