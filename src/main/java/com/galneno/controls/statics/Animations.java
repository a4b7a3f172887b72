package com.galneno.controls.statics;

import android.view.View;

/**
 * Alpha fades on the view's own animator. Call on the UI thread. Starting a fade cancels the one
 * running on the same view, and the cancelled fade does not run its end step.
 */
public class Animations {

    /**
     * Makes the view VISIBLE and fades it to full opacity. With from_start the fade begins at
     * alpha 0; otherwise it goes on from the current alpha, which is taken as 0 for a view that was
     * not visible.
     */
    public static void FadeIn(View view, int ms, boolean from_start) {
        FadeIn(view, ms, from_start, null);
    }

    /**
     * Fades in from alpha 0 and runs on_end once the view is fully opaque.
     */
    public static void FadeIn(View view, int ms, Runnable on_end) {
        FadeIn(view, ms, true, on_end);
    }

    /**
     * Fades the view to alpha 0 and then sets it GONE, restoring its alpha to 1 so that a later
     * plain setVisibility(VISIBLE) shows it again. With from_start the fade begins at full opacity;
     * otherwise it goes on from the current alpha.
     */
    public static void FadeOut(View view, int ms, boolean from_start) {
        FadeOut(view, ms, from_start, null);
    }

    /**
     * Fades out from full opacity and runs on_end after the view is GONE.
     */
    public static void FadeOut(View view, int ms, Runnable on_end) {
        FadeOut(view, ms, true, on_end);
    }

    /**
     * Sets alpha to from and animates it to to over ms. With ms of 0 or less, to is applied at
     * once. Visibility is not changed.
     */
    public static void FadeTo(View view, float from, float to, int ms) {
        try {
            view.animate().cancel();
            view.setAlpha(from);
            if (ms <= 0) {
                view.setAlpha(to);
                return;
            }
            view.animate().alpha(to).setDuration(ms).start();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    private static void FadeIn(final View view, int ms, boolean from_start, final Runnable on_end) {
        try {
            view.animate().cancel();
            if (from_start || view.getVisibility() != View.VISIBLE) view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(Math.max(ms, 0)).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (on_end != null) on_end.run();
                }
            }).start();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    private static void FadeOut(final View view, int ms, boolean from_start, final Runnable on_end) {
        try {
            view.animate().cancel();
            if (from_start) view.setAlpha(1f);
            view.animate().alpha(0f).setDuration(Math.max(ms, 0)).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1f);
                    if (on_end != null) on_end.run();
                }
            }).start();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }
}
