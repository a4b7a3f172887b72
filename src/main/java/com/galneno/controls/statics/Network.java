package com.galneno.controls.statics;

import android.os.StrictMode;

import com.galneno.controls.objects.Remote;

public class Network {

    /**
     * Replaces the StrictMode policy of the calling thread with one that permits network calls.
     * Called on the UI thread, it stops requests made there from throwing
     * NetworkOnMainThreadException. The rest of the current policy is kept.
     */
    public static void AllowNetworkOnMainThread() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
    }

    public static boolean isNetworkAvailable() {
        return Remote.isNetworkAvailable();
    }
}
