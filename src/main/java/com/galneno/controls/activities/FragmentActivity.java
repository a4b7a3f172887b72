/*
 * Base activity on AndroidX FragmentActivity that reports its visibility to Application and keeps
 * the Metrics display values current. onCreate and onResume both call Application.ActivityLoaded,
 * so a fresh start reports twice, and onPause calls ActivityClosed.
 */
package com.galneno.controls.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Threads;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mark activity has been loaded
        Application.ActivityLoaded(this);

        // While Metrics is not initialized, Initialize runs on a background thread; once it is,
        // run_get_display_metrics is run directly on the calling thread.
        if(!Metrics.isInitialized()) {
            // Get screen display metrics
            Threads.RunOnBackground(new Runnable() {
                @Override
                public void run() {
                    Metrics.Initialize();
                }
            });
        } else {
            // Display Metrics are already available
            Metrics.run_get_display_metrics.run();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change such as rotation alters the screen size, so the metrics are
        // refreshed through Threads.RunOnUI.
        Threads.RunOnUI(Metrics.run_get_display_metrics);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.ActivityClosed(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.ActivityLoaded(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // OnUserScan
    // ---

    public void onUserScan(String scanned_text) {
        // Override this to receive user's scanned text
    }
}
