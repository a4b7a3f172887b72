package com.galneno.controls.statics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

/**
 * Process-wide state of the library. The app sets context on start, before any library class that
 * needs it is used. The base activities in com.galneno.controls.activities report themselves
 * through ActivityLoaded and ActivityClosed, which keep current_activity up to date.
 */
public class Application {
    private static final String PREFERENCES = "COMMON_LIBRARY";
    private static final String PREFERENCE_UUID = "UUID";

    public static Context context;

    /**
     * The activity in the foreground, or null between its onPause and the next onResume. Set on
     * the UI thread and read from any thread.
     */
    public static volatile Activity current_activity;

    public static boolean DEBUG_SHOW_THREADS = false;
    public static boolean USE_VOLLEY = false;

    /**
     * Random id of this install: 32 hex characters, kept in the shared preferences so it stays the
     * same until the app data is cleared. Filled by the first ActivityLoaded, so it is null before
     * that unless the app sets it.
     */
    public static String UUID;

    /**
     * Version code of the app. When the app leaves it at 0, the first ActivityLoaded fills it from
     * the package manager.
     */
    public static int VERSION_INT = 0;

    /**
     * Asset path of the font that library text views use when none is given to them. Null or
     * empty keeps the system font.
     */
    public static String global_font_asset_file = null;

    /**
     * True when the app is built debuggable. False while context is not set.
     */
    public static boolean isDebugMode() {
        if (context == null) return false;
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Called from onCreate and onResume of the base activities.
     */
    public static void ActivityLoaded(Activity activity) {
        current_activity = activity;

        if (UUID == null) UUID = LoadUUID(activity);
        if (VERSION_INT == 0) VERSION_INT = LoadVersion(activity);
    }

    /**
     * Called from onPause of the base activities. When another activity has already been loaded in
     * the meantime, current_activity is left pointing at that one.
     */
    public static void ActivityClosed(Activity activity) {
        if (current_activity == activity) current_activity = null;
    }

    private static String LoadUUID(Context ctx) {
        try {
            SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String uuid = preferences.getString(PREFERENCE_UUID, null);
            if (Strings.isEmptyOrNull(uuid)) {
                uuid = java.util.UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString(PREFERENCE_UUID, uuid).commit();
            }
            return uuid;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static int LoadVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return 0;
        }
    }
}
