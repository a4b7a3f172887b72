package com.galneno.controls.objects;

import android.os.AsyncTask;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

/**
 * Runs a background Runnable and then a UI Runnable, registering with Threads while active. The
 * String result only signals success (non-null) or failure (null).
 */
public class ThreadAsync extends AsyncTask<String, Void, String> {


    public static final String TAG = "THREAD_ASYNC";

    /**
     * Shared by all instances and incremented on each construction, so indexes run 1, 2, 3 in
     * creation order.
     */
    public static long thread_unique_indexes = 0;   // Thread unique indexes

    public long thread_unique_index = 0;   // Current thread unique index

    public String id = null;

    private Runnable background_runnable = null;    // Background thread method
    private Runnable ui_runnable = null;            // UI Thread method


    // Constructor - Set the runnables

    /**
     * Runs background_runnable on a background thread and afterwards ui_runnable on the UI thread,
     * unless the task was cancelled or background_runnable threw an exception.
     * <p/>
     * Create the object and call execute() from the calling thread.
     */
    public ThreadAsync(Runnable background_runnable, Runnable ui_runnable) {

        this.background_runnable = background_runnable;
        this.ui_runnable = ui_runnable;

        thread_unique_indexes++;
        thread_unique_index = thread_unique_indexes;

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Thread created with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index + " - Caller " + Threads.GetCallerMethod());
        }

    }

    // Constructor - Set the runnables
    public ThreadAsync(Runnable background_runnable, Runnable ui_runnable, String id) {

        this.background_runnable = background_runnable;
        this.ui_runnable = ui_runnable;
        // id is assigned before the debug log so it appears there; the two-argument constructor
        // always logs an empty id.
        this.id = id;

        thread_unique_indexes++;
        thread_unique_index = thread_unique_indexes;

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Thread created with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index + " - Caller " + Threads.GetCallerMethod());
        }

    }


    @Override
    protected void onPreExecute() {
        // Runs before execute on background method
    }

    @Override
    protected String doInBackground(String... params) {

        // Add current thread to threads array
        Threads.StartThread(this);

        long start_time = System.currentTimeMillis();


        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Background process started for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index + " - Tid " + Thread.currentThread().getId());
        }

        // Run background method body
        if (background_runnable != null && !isCancelled()) {

            // Run
            try {
                background_runnable.run();
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
                // A null result makes onPostExecute skip ui_runnable.
                return null;
            }
        }


        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Background process ended for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index + " - Duration: " + (System.currentTimeMillis() - start_time) + "ms");
        }

        // Any non-null value works here; onPostExecute only checks for null.
        return "No errors";
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Call method periodically to notify UI during a background process
    }

    /**
     * Ends by unregistering from Threads, whether ui_runnable ran, was skipped or threw.
     */
    @Override
    protected void onPostExecute(final String result) {

        // Run UI thread body
        if (ui_runnable != null && !isCancelled() && result != null) {

            try {

                // Run
                if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
                    Log.e(TAG, "PostExecute process started for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
                }

                ui_runnable.run();

                if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
                    Log.e(TAG, "PostExecute process ended for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
                }

            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }

        // Remove current thread from threads array
        Threads.RemoveThread(this);

    }

    @Override
    protected void onCancelled(String result) {

        // The framework's default onCancelled(result) calls onCancelled(), so this also runs the
        // overload below.
        super.onCancelled(result);

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Thread cancelled with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
        }


        // Remove current thread from threads array
        Threads.RemoveThread(this);


    }

    @Override
    protected void onCancelled() {

        super.onCancelled();

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Thread cancelled with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
        }

        // Remove current thread from threads array
        Threads.RemoveThread(this);

    }

}
