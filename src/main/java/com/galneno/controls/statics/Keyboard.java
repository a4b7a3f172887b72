/*
 * Shows or hides the soft keyboard, repeating each request through Threads.RunOnUIDelayed with an
 * argument of i * 250 for attempt i. Errors from the input method service are printed and
 * otherwise ignored.
 */
package com.galneno.controls.statics;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

    public static void ShowKeyboard() {
        ShowKeyboard(0);
    }

    /**
     * With retries of 3, run_show runs once now and is then scheduled with arguments 0, 250 and
     * 500.
     */
    public static void ShowKeyboard(int retries) {
        // Execute now
        run_show.run();

        // Retry with increasing delays
        for (int i = 0; i < retries; i++) {
            Threads.RunOnUIDelayed(run_show, (i * 250));
        }
    }

    public final static Runnable run_show = new Runnable() {
        @Override
        public void run() {
            try {
                ((InputMethodManager) Application.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }
    };

    public final static Runnable run_hide = new Runnable() {
        @Override
        public void run() {
            try {
                // Takes the window token from the current activity's decor view and skips the
                // request when no activity is current.
                if (Application.current_activity != null && Application.current_activity.getWindow().getDecorView() != null) {
                    HideKeyboard(Application.current_activity.getWindow().getDecorView());
                }
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }
    };

    public static void HideKeyboard(final View view) {
        // Four attempts are scheduled with arguments 0, 250, 500 and 750, each using the given
        // view's window token.
        final int retries = 4;
        for (int i = 0; i < retries; i++) {
            Threads.RunOnUIDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((InputMethodManager) Application.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                }
            }, (i * 250));
        }
    }

    public static void HideKeyboard() {
        final int retries = 4;
        for (int i = 0; i < retries; i++) {
            // Each run_hide calls HideKeyboard(View), which schedules four more attempts, so this
            // method leads to up to sixteen hide requests.
            Threads.RunOnUIDelayed(run_hide, i * 250);
        }
    }

}
