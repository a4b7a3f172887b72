package com.galneno.controls.statics;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

public class Colors {

    /**
     * Resolves a color resource against Application.context.
     */
    public static int get(int color_resource) {
        return ContextCompat.getColor(Application.context, color_resource);
    }

    /**
     * Paints the status bar of the activity's window. The window is made to draw the system bar
     * backgrounds itself, and a translucent status bar is turned off, or the color would not show.
     */
    public static void ColorStatusBar(Activity activity, int color) {
        try {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }
}
