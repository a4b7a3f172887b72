/*
 * Wraps Android calls whose form depends on the platform API level, so callers can use one method
 * on every level. It also holds a few app-level helpers for logcat, shell commands, manifest
 * permissions, intent copying and the current locale. The layout-listener and hardware-layer
 * helpers branch on the static AndroidAPIVersion field, while the system-bar and locale helpers
 * read Build.VERSION.SDK_INT directly. Most helpers catch their own exceptions and either drop
 * them or pass them to ErrorHandler.PrintError, so failures show up as log output and default
 * results rather than thrown errors.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

public class Compatibility {

    /**
     * Filled from the running API level when the class loads. It is public and writable, so
     * assigning it changes which calls RemoveGlobalLayoutListener and UseHardwareAccelaration
     * make.
     */
    public static int AndroidAPIVersion = android.os.Build.VERSION.SDK_INT;

    public static boolean isInitialized() {
        // Zero counts as not set; because the field initializer already reads SDK_INT, this is
        // true as soon as the class has loaded on a device.
        return (AndroidAPIVersion != 0);
    }

    public static void Initialize() {
        // Besides rereading the level, this calls Network.AllowNetworkOnMainThread, which happens
        // only when Initialize is called explicitly.
        AndroidAPIVersion = android.os.Build.VERSION.SDK_INT;
        Network.AllowNetworkOnMainThread();
    }

    public static int GetAPI() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static void RemoveGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        RemoveGlobalLayoutListener(view.getViewTreeObserver(), listener);
    }

    @SuppressWarnings("deprecation")
    public static void RemoveGlobalLayoutListener(ViewTreeObserver obs, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // From level 16 the newer method name is used; below 16 only the older, deprecated name
        // exists on ViewTreeObserver.
        if (AndroidAPIVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            obs.removeOnGlobalLayoutListener(listener);
        }
        else {
            obs.removeGlobalOnLayoutListener(listener);
        }
    }

    public static void UseHardwareAccelaration(View view, boolean use) {
        // Layer types arrived at level 11, so on older levels this does nothing; false forces a
        // software layer rather than restoring the default.
        if (AndroidAPIVersion >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType((use ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE), null);
        }
    }

    public static void HideSystemBars(final Activity activity) {
        View view_decor;
        try {
            view_decor = activity.getWindow().getDecorView();
        } catch (Exception e) {
            return;
        }
        try {
            // Level 19 and up adds the immersive flag to the full set; levels 16 to 18 get the set
            // without it; levels 14 and 15 can only hide navigation; below 14 nothing is set. Any
            // exception here is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view_decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
                if (activity.getActionBar() != null) activity.getActionBar().hide();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view_decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                if (activity.getActionBar() != null) activity.getActionBar().hide();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                view_decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Exception e) { }
    }

    public static String GetLogCat() {
        StringBuilder log = new StringBuilder();
        BufferedReader reader = null;
        try {
            // The -d option makes logcat dump its current buffer and exit, so the read loop below
            // ends at end of stream.
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "threadtime" });
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                log.append(currentLine);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        } finally {
            // Closed in finally so the reader is released even when reading fails; whatever was
            // collected is still returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {}
            }
        }
        return log.toString();
    }

    @Deprecated
    public static String ExecuteShellCommand(String shell) {
        // Every overload ends in NoRoot.Shell; a single string becomes a one-element array and
        // get_output defaults to false.
        return ExecuteShellCommand(new String[] { shell });
    }

    @Deprecated
    public static String ExecuteShellCommand(String shell, boolean get_output) {
        return ExecuteShellCommand(new String[] { shell }, get_output);
    }

    @Deprecated
    public static String ExecuteShellCommand(String[] shell) {
        return ExecuteShellCommand(shell, false);
    }

    @Deprecated
    public static String ExecuteShellCommand(String[] shell, boolean get_output) {
        return NoRoot.Shell(shell, get_output);
    }

    public static boolean HasPermissionInManifest(String permission) {
        String packageName = Application.context.getPackageName();
        PackageInfo packageInfo;
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in; an unknown
            // package gives false.
            packageInfo = Application.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        String[] declaredPermisisons = packageInfo.requestedPermissions;
        if (declaredPermisisons != null && declaredPermisisons.length > 0) {
            for (String p : declaredPermisisons) {
                // Exact, case-sensitive match against each requested name, for example
                // "android.permission.CAMERA".
                if (p.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Intent CopyIntent(Intent in) {
        if (in == null) return null;
        // Only extras, action, data and flags are carried over; component, categories and other
        // fields keep their defaults. If a step throws, the partly filled copy is still returned.
        Intent copy = new Intent();

        try {
            copy.replaceExtras(in);
            copy.setAction(in.getAction());
            copy.setData(in.getData());
            copy.setFlags(in.getFlags());
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        return copy;
    }

    public static void ClearIntent(Intent in) {
        try {
            // The action becomes an empty string rather than null; a null intent causes an
            // exception that is printed, not thrown.
            in.replaceExtras(new Bundle());
            in.setAction("");
            in.setData(null);
            in.setFlags(0);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public static Locale GetLocale() {
        // From level 24 the configuration holds a list of locales, and the first entry is the
        // primary one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Application.context.getResources().getConfiguration().getLocales().get(0);
        }
        else {
            //noinspection deprecation
            return Application.context.getResources().getConfiguration().locale;
        }
    }
}
