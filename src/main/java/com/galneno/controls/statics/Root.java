package com.galneno.controls.statics;

/**
 * Shell commands run through "su", for rooted devices. Without root the commands fail and only
 * the error is printed.
 */
public class Root {

    /**
     * Marks the system's full-screen hints as already seen by the user, so a pinned kiosk screen
     * in immersive mode is not covered by the "swipe to exit" confirmation.
     */
    public static void DisableScreenPinningMessages() {
        NoRoot.Run("su", new String[] { "settings put secure immersive_mode_confirmations confirmed" }, false);
    }
}
