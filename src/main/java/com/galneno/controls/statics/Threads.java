/*
 * Static helpers for Android threading: posting to the UI, delayed background work, alarm
 * scheduling, stack-trace text and an ANR watchdog. Background work takes two hops. A
 * HandlerThread started at class load holds the delayed posts, and each post, when it fires, hands
 * the real task to the executor, which can be swapped. Tasks given an id can be kept in two
 * id-keyed maps, so a later call can cancel both a pending post and a running task. UI work goes
 * to the current activity's decor view when there is one; otherwise it goes to a main-looper
 * handler or runs inline.
 */
package com.galneno.controls.statics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.galneno.controls.objects.ANRWatchDog;
import com.galneno.controls.objects.Scheduler;
import com.galneno.controls.objects.ThreadAsync;
import com.eclipsesource.json.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * All members are static and share the fields below, so one caller's SetExecutor or cancellation
 * affects every other caller in the process.
 */
@SuppressWarnings("unused")
public class Threads {
    public static final String TAG = "THREADS";
    /**
     * AsyncTask's own executors, exposed so callers can pass one to SetExecutor.
     */
    public static final Executor SERIAL_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;
    public static final Executor PARALLEL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * Milliseconds handed to ANRWatchDog; AddANRListener overwrites it with each timeout it
     * receives, so the two-argument form also changes the default for later one-argument calls.
     */
    public static int anr_watch_dog_timeout = 5000;
    private static ANRWatchDog anr_watch_dog;
    /**
     * Maps an id to Object[]{ThreadAsync, Runnable}: the task and the run_exec post that will
     * start it. Only RunOnBackground with remove_previous fills it, and CancelBackgroundThread
     * reads the pair back by position.
     */
    private static final Map<String, Object> cancelable_threads = new HashMap<>();

    public static final Handler handler_background;
    public static Handler handler_ui;
    /**
     * Read when each queued task actually starts, not when it is queued, so a SetExecutor call
     * also redirects work already waiting on handler_background.
     */
    public static Executor executor;

    static {
        // Started once at class load; its single looper runs the delayed posts one at a time, but
        // each post only hands work to the executor, so the work itself does not hold this thread.
        HandlerThread handler_thread = new HandlerThread("HandlerThread");
        handler_thread.start();
        handler_background = new Handler(handler_thread.getLooper());
        // Parallel pool by default; passing SERIAL_EXECUTOR to SetExecutor runs background tasks
        // one at a time.
        Threads.executor = PARALLEL_EXECUTOR;
    }

    public static void PrepareLooper() {
        // Looper.prepare throws if the thread already has a looper; the exception is swallowed, so
        // this can be called on any thread any number of times.
        try {
            Looper.prepare();
        } catch (Exception ignored) {
        }
    }

    public static void SetExecutor(Executor executor) {
        Threads.executor = executor;
    }

    /**
     * Id-to-ThreadAsync registry filled by StartThread and emptied by StopThread, RemoveThread and
     * CancelBackgroundThread.
     */
    private static final Map<String, ThreadAsync> threads = new HashMap<>();

    public static void StopThread(String thread_id) {
        if (Strings.isEmptyOrNull(thread_id))
            return;
        // For an unknown id, get returns null and the resulting exception is caught, so the remove
        // below still runs.
        try {
            threads.get(thread_id).cancel(true);
        } catch (Exception ignored) {
        }
        try {
            threads.remove(thread_id);
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops the id from both maps without cancelling anything; a null task or an empty id is
     * ignored.
     */
    public static void RemoveThread(ThreadAsync thread) {
        if (thread != null) {
            if (!Strings.isEmptyOrNull(thread.id)) {
                threads.remove(thread.id);
                cancelable_threads.remove(thread.id);
            }
        }
    }

    /**
     * Only registers the task: any task already held under the same id is cancelled and dropped
     * first, then this one takes its slot. Nothing here executes it, and a null or empty id leaves
     * it unregistered.
     */
    public static void StartThread(ThreadAsync thread) {
        try {
            if (thread != null) {
                if (!Strings.isEmptyOrNull(thread.id)) {
                    StopThread(thread.id);
                    threads.put(thread.id, thread);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static String GetStack() {
        StringBuilder sb = new StringBuilder();

        sb.append(Thread.currentThread().toString()).append(" stack start ###############################");

        // Needs Application.context to be set; only frames whose class name contains the app's
        // package name are kept.
        String package_name = Application.context.getPackageName();
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Index 0 is the innermost frame, so walking from the end prints the outermost caller
        // first and the current call last.
        for (int i = stack.length - 1; i >= 0; i--) {
            StackTraceElement ste = stack[i];
            try {
                if (ste.getClassName().contains(package_name)) {
                    String last_method = ste.getClassName() + "." + ste.getMethodName() + " line: " + ste.getLineNumber();
                    sb.append("\n -> ").append(last_method);
                }
            } catch (Exception e) {
                break;
            }
        }

        sb.append("\n").append(Thread.currentThread().toString()).append(" stack end   ###############################");

        return sb.toString();
    }

    public static void RunOnUI(Runnable r) {
        RunOnUI(r, 0);
    }
    public static void RunOnUI(String id, Runnable r) {
        RunOnUI(id, r, 0);
    }

    public static void RunOnUIDelayed(Runnable r, long delay) {
        RunOnUI(r, delay);
    }

    public static void RunOnUIDelayed(String id, Runnable r, long delay) {
        RunOnUI(id, r, delay);
    }

    /**
     * An empty id only changes the debug log text, which then leaves out the id part.
     */
    public static void RunOnUI(Runnable r, long delay) {
        RunOnUI("", r, delay);
    }

    public static void RunOnUI(String thread_id, Runnable runnable, long delay) {
        if (runnable == null)
            return;

        // Post directly on the current activity's decor view when available
        try {
            if (Application.current_activity != null && Application.current_activity.getWindow() != null && Application.current_activity.getWindow().getDecorView() != null) {
                if (delay <= 0)
                    Application.current_activity.getWindow().getDecorView().post(runnable);
                else
                    Application.current_activity.getWindow().getDecorView().postDelayed(runnable, delay);
                // Returning here skips run_run, so this path has no debug timing log, no index
                // increment and no use of thread_id.
                return;
            }
        } catch (Exception ignored) {
        }

        PrepareLooper();

        Runnable run_run = () -> {
            // Counter shared with ThreadAsync, incremented on the UI thread so each logged start
            // and end pair carries the same index.
            ThreadAsync.thread_unique_indexes += 1;
            long thread_unique_index = ThreadAsync.thread_unique_indexes;
            if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS)
                Log.e(TAG, "Thread UI" + (Strings.isEmptyOrNull(thread_id) ? "" : " with id " + thread_id) + " started - Index " + thread_unique_index + " - Caller " + Threads.GetCallerMethod());
            long start_time = System.currentTimeMillis();
            runnable.run();
            long duration = System.currentTimeMillis() - start_time;
            // Duration tags: over 3000 ms prints ANR, over 2000 WARNING, over 1000 SLOW. A 2500 ms
            // run gets WARNING; exactly 1000 ms gets no tag.
            if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS)
                Log.e(TAG, "Thread UI" + (Strings.isEmptyOrNull(thread_id) ? "" : " with id " + thread_id) + " ended - Index " + thread_unique_index + " - Duration: " + duration + "ms " + (duration > 3000 ? "!!!ANR!!!" : (duration > 2000 ? "!!!WARNING!!!" : (duration > 1000 ? "!!!SLOW!!!" : ""))));
        };

        // With no delay on the main looper the runnable runs inline before this call returns; in
        // every other case it is queued and runs after the caller continues.
        if (delay <= 0 && Threads.isMainLooper()) {
            run_run.run();
        } else {
            // Created lazily from the application context's main looper, so it works before any
            // activity exists.
            if (handler_ui == null)
                handler_ui = new Handler(Application.context.getMainLooper());

            if (delay <= 0) {
                // Only reached off the main looper when delay is zero, so both branches queue
                // run_run rather than run it inline.
                if (Application.current_activity != null) {
                    Application.current_activity.runOnUiThread(run_run);
                } else {
                    handler_ui.post(run_run);
                }
            }
            else
                handler_ui.postDelayed(run_run, delay);
        }
    }

    @SuppressWarnings("all")
    public static ThreadAsync RunOnBackground(Runnable runnable_background) {
        // The cast selects the (String, Runnable) overload, giving a task with no id, no delay and
        // no UI step.
        return RunOnBackground((String) null, runnable_background);
    }

    @SuppressWarnings("all")
    public static ThreadAsync RunOnBackground(String id, Runnable runnable_background) {
        return RunOnBackground(runnable_background, 0, null, id);
    }

    public static ThreadAsync RunOnBackground(Runnable runnable_background, long delay) {
        return RunOnBackground(runnable_background, delay, null);
    }

    public static ThreadAsync RunOnBackground(String id, Runnable runnable_background, long delay) {
        return RunOnBackground(runnable_background, delay, null, id);
    }

    public static ThreadAsync RunOnBackground(Runnable runnable_background, Runnable runnable_ui) {
        return RunOnBackground(runnable_background, 0, runnable_ui);
    }

    public static ThreadAsync RunOnBackground(Runnable runnable_background, long delay, Runnable runnable_ui) {
        return RunOnBackground(runnable_background, delay, runnable_ui, null);
    }

    public static ThreadAsync RunOnBackground(Runnable runnable_background, long delay, Runnable runnable_ui, String id) {
        return RunOnBackground(runnable_background, delay, runnable_ui, id, false);
    }

    /**
     * Builds the ThreadAsync now but executes it only when run_exec fires on handler_background
     * after delay ms, so the returned task may not have started yet. With a non-empty id and
     * remove_previous, an earlier task and its still-pending post under that id are cancelled
     * first, and the new pair is recorded so it can be cancelled later.
     */
    @SuppressWarnings("all")
    public static ThreadAsync RunOnBackground(Runnable runnable_background, long delay, Runnable runnable_ui, String id, boolean remove_previous) {
        Threads.PrepareLooper();

        ThreadAsync thread_async = new ThreadAsync(runnable_background, runnable_ui, id);

        try {
            Runnable run_exec = () -> {
                try {
                    // The single empty string is the parameter array passed to the task; executor
                    // is read at this moment, not when the task was built.
                    thread_async.executeOnExecutor(executor, new String[]{""});
                } catch (Exception e) {
                    if (!(e instanceof IllegalStateException)) // IllegalStateException: Cannot execute task: the task is already running.
                        ErrorHandler.PrintError(e);
                }
            };

            // Without remove_previous the id is only passed to ThreadAsync and nothing is
            // recorded, so CancelBackgroundThread cannot reach this task.
            if (!Strings.isEmptyOrNull(id) && remove_previous) {
                CancelBackgroundThread(id);
                cancelable_threads.put(id, new Object[]{thread_async, run_exec});
            }

            // A zero delay still goes through the handler thread's queue rather than straight to
            // the executor.
            handler_background.postDelayed(run_exec, delay);
        } catch (Exception e) {
            if (!(e instanceof IllegalStateException)) // IllegalStateException: Cannot execute task: the task is already running.
                ErrorHandler.PrintError(e);
        }

        return thread_async;
    }

    public static void Async(Runnable runnable_background) {
        Async(runnable_background, 0);
    }

    public static void Async(Runnable runnable_background, long delay) {
        Async(runnable_background, delay, null);
    }

    public static void Async(Runnable runnable_background, long delay, Runnable runnable_ui) {
        // With no delay this wrapper is itself submitted to the executor and then submits the real
        // work again, taking two executor runs in turn; with a delay, the handler thread does the
        // first hop. Nothing is returned or recorded, so these tasks cannot be cancelled.
        Runnable run_execute = () -> {
            try {
                executor.execute(() -> {
                    Threads.PrepareLooper();
                    try {
                        // runnable_ui is posted to the UI only after runnable_background returns
                        // normally; an exception from runnable_background skips it.
                        if (runnable_background != null) {
                            runnable_background.run();
                        }
                        if (runnable_ui != null) {
                            // Posted with no delay from an executor thread, which is not the main
                            // looper, so the UI step is queued rather than run here.
                            RunOnUI(runnable_ui);
                        }
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                });
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        };
        try {
            if (delay <= 0) {
                executor.execute(run_execute);
            } else {
                handler_background.postDelayed(run_execute, delay);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public static void CancelBackgroundThread(String id) {
        try {
            // Entries hold the task first and run_exec second. Removing run_exec stops a post
            // whose delay has not yet passed, while cancel(true) covers a task already handed to
            // the executor.
            Object[] data = (Object[])cancelable_threads.get(id);
            if (data == null)
                return;

            try {
                ((ThreadAsync)data[0]).cancel(true);
            } catch (Exception ignored) {}
            handler_background.removeCallbacks((Runnable) data[1]);
            if (handler_ui != null)
                handler_ui.removeCallbacks((Runnable) data[1]);
            // Clears the id from both maps, so a second call for the same id returns at the null
            // check.
            RemoveThread((ThreadAsync) data[0]);
        } catch (Exception ignored) {}
    }

    /**
     * Default delay of 500 ms and no data URI.
     */
    public static void ScheduleIntent(Class c) {
        ScheduleIntent(c, 500);
    }
    public static void ScheduleIntent(Class c, long delay) {
        ScheduleIntent(c, delay, null);
    }
    public static void ScheduleIntent(Class c, long delay, String data) {
        // The request code is always 0, so PendingIntents for one class differ only by data URI.
        // With no data, calls for the same class share a PendingIntent, and AlarmManager.set
        // replaces the earlier alarm.
        Intent intentMain = new Intent(Application.context, c);
        if (!Strings.isEmptyOrNull(data))
            intentMain.setData(Uri.parse(data));
        PendingIntent pending_intent = PendingIntent.getActivity(Application.context, 0, intentMain, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager mgr = (AlarmManager) Application.context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; an alarm that falls due during sleep is delivered when the
        // device next wakes. The delay is added to the current wall-clock time.
        if (mgr != null)
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pending_intent);
    }
    public static void ScheduleIntent(Intent intent) {
        ScheduleIntent(intent, 500);
    }
    public static void ScheduleIntent(Intent intent, long delay) {
        // Extras do not tell intents apart, so the request code does: one alarm per intent with its extras.
        PendingIntent pending_intent = PendingIntent.getActivity(Application.context, intent.toUri(0).hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

        // Same RTC alarm type as the class form; repeating the call with an equal intent and equal
        // extras gives the same PendingIntent, so set replaces the pending alarm.
        AlarmManager mgr = (AlarmManager) Application.context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null)
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pending_intent);
    }

    /**
     * Packs the class name, method name and JSON-encoded extras into a COMMON_SCHEDULER broadcast
     * to Scheduler, fired by an RTC_WAKEUP alarm delay ms from now. A null class or an empty
     * method returns without scheduling; null or empty extras become an empty JSON array.
     */
    @SuppressWarnings("all")
    public static void ScheduleStaticMethod(Class c, String method, String[] extras, long delay) {
        if (c == null)
            return;

        String class_name = c.getName();
        if (Strings.isEmptyOrNull(method))
            return;

        JsonArray ja = new JsonArray();
        if (extras != null && extras.length > 0) {
            for (String extra : extras) {
                ja.add(extra);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("package", Application.context.getPackageName());
        bundle.putString("class", class_name);
        bundle.putString("method", method);
        bundle.putString("params", ja.toString());

        // Example: extras {"a","b"} give params ["a","b"]. Scheduling the same class, method and
        // extras again gives the same request code and an equal intent, so FLAG_UPDATE_CURRENT
        // reuses the PendingIntent and set replaces the earlier alarm instead of adding one.
        Intent intent_schedule = new Intent(Application.context, Scheduler.class);
        intent_schedule.setAction("COMMON_SCHEDULER");
        intent_schedule.putExtra("package", Application.context.getPackageName());
        intent_schedule.putExtra("class", class_name);
        intent_schedule.putExtra("method", method);
        intent_schedule.putExtra("params", ja.toString());
        // Extras do not tell intents apart, so the request code does: one alarm per class, method and params.
        PendingIntent pending_intent = PendingIntent.getBroadcast(Application.context, (class_name + method + ja).hashCode(), intent_schedule, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager mgr = (AlarmManager) Application.context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null)
            mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pending_intent);
    }

    public static boolean isMainThread() {
        // Compares threads, where isMainLooper compares loopers; both are true only on the main
        // thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static boolean isMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void StartAsyncTask(Object task, Object[] params) {
        try {
            ((AsyncTask)task).executeOnExecutor(Threads.executor, params);
        } catch (Exception ignored) {
        }
    }

    private static String GetCurrentClass() {
        return GetCurrentClass(false);
    }
    private static String GetCurrentClass(boolean with_line) {
        try {
            // Reads frame 3 of a fresh stack trace; which caller that is depends on how many
            // frames the runtime places above this call, and any failure yields an empty string.
            return Thread.currentThread().getStackTrace()[3].getClassName() + (with_line ? ":" + Thread.currentThread().getStackTrace()[3].getLineNumber() : "");
        } catch (Exception ex) {
            return "";
        }
    }

    private static String GetCurrentMethod() {
        return GetCurrentMethod(false);
    }
    private static String GetCurrentMethod(boolean with_line) {
        try {
            return Thread.currentThread().getStackTrace()[3].getMethodName() + (with_line ? ":" + Thread.currentThread().getStackTrace()[3].getLineNumber() : "");
        } catch (Exception ex) {
            return "";
        }
    }

    private static String GetCaller() {
        try {
            return Thread.currentThread().getStackTrace()[3].getClassName() + "." + Thread.currentThread().getStackTrace()[3].getMethodName() + ":" + Thread.currentThread().getStackTrace()[3].getLineNumber();
        } catch (Exception ex) {
            return "";
        }
    }

    public static void Wait(long time) {
        Wait(time, 500);
    }

    public static void Wait(long time, long check_every) {
        try {
            // Sleeps in whole check_every steps until time has passed, so it can overshoot by up
            // to one step. Time 1200 with the default 500 sleeps three times, about 1500 ms, and
            // time 0 does not sleep. An interrupt is printed and ends the wait early.
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < time) {
                Thread.sleep(check_every);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public static String GetCallerMethod() {
        return GetCallerMethod(0);
    }
    // Returns the first frame outside the library's own classes, skipping the given number of frames
    public static String GetCallerMethod(int skip) {
        try {
            // Frames are walked from the innermost outward. Frames before the first
            // com.galneno.controls frame are ignored, and after that only frames outside the
            // library count toward skip. With skip 1 and outside frames A then B, B is returned.
            int skip_counter = 0;
            boolean started = false;
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            for (StackTraceElement s : ste) {
                if (s == null)
                    continue;

                if (Strings.NullToEmpty(s.getClassName()).startsWith("com.galneno.controls")) {
                    started = true;
                } else if (started) {
                    if (skip_counter >= skip)
                        return Strings.NullToEmpty(s.getClassName()) + "." + Strings.NullToEmpty(s.getMethodName()) + ":" + s.getLineNumber();
                    else
                        skip_counter += 1;
                }
            }
        } catch (Exception ignored) {}

        return "Unknown";
    }

    public static String GetMethodStack() {
        return GetMethodStack(0, null, (String[])null);
    }
    public static String GetMethodStack(int depth) {
        return GetMethodStack(depth, null, (String[])null);
    }
    public static String GetMethodStack(String exclusion_end) {
        return GetMethodStack(0, exclusion_end, (String[]) null);
    }
    public static String GetMethodStack(String exclusion_end, String exclusions) {
        return GetMethodStack(0, exclusion_end, exclusions);
    }
    public static String GetMethodStack(String exclusion_end, String[] exclusions) {
        return GetMethodStack(0, exclusion_end, exclusions);
    }
    public static String GetMethodStack(int depth, String exclusion_end, String exclusion) {
        return GetMethodStack(depth, exclusion_end, new String[]{exclusion});
    }
    public static String GetMethodStack(int depth, String exclusion_end, String[] exclusions) {
        StringBuilder sb = new StringBuilder();
        // Zero or negative means 100. Frames are read from index 2 up to index depth, so depth 5
        // covers at most indexes 2 through 5, four frames before exclusions.
        depth = depth <= 0 ? 100 : depth;

        ArrayList<String> final_exclusions = new ArrayList<>();
        final_exclusions.add("GetMethodStack");
        final_exclusions.add("getStackTrace");
        final_exclusions.addAll(Arrays.asList(exclusions == null ? new String[0] : exclusions));

        sb.append("Method Stack:");
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            for (int i = 2; i < ste.length && i < depth + 1; i++) {
                // Exclusions match method names only, in any class. An excluded frame is skipped
                // before the exclusion_end check, so an end method that is also excluded does not
                // stop the walk.
                if (final_exclusions.contains(ste[i].getMethodName()))
                    continue;

                if (!ste[i].getMethodName().equals("GetMethodStack") && !ste[i].getMethodName().equals("getStackTrace"))
                    sb.append(" --> ").append(ste[i].getClassName()).append(".").append(ste[i].getMethodName()).append(" (").append(Strings.NullToEmpty(ste[i].getFileName())).append(":").append(String.valueOf(ste[i].getLineNumber())).append(")");
                // The end frame is printed first and then stops the walk; a null exclusion_end
                // becomes an empty name, which no Java method has, so the walk runs to depth.
                if (ste[i].getMethodName().equals(Strings.NullToEmpty(exclusion_end)))
                    break;
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            // On failure the text built so far is kept, and Unknown is added on a new line.
            sb.append("\n\tUnknown");
        }
        return sb.toString();
    }

    /**
     * Runs the process and waits for it to finish. On the main thread the process runs in the
     * background while the caller polls until it is done or the timeout passes.
     */
    public static boolean WaitProcess(Runnable process) {
        return WaitProcess(process, 10000);
    }

    public static boolean WaitProcess(Runnable process, long timeout) {
        return WaitProcess(process, timeout, 100);
    }

    public static boolean WaitProcess(Runnable process, long timeout, long sleep) {
        if (process == null)
            return false;

        // One-element arrays let the lambda set flags that the polling loop below reads.
        boolean[] ready = new boolean[1];
        boolean[] result = {true};
        Runnable run_sub = () -> {
            try {
                process.run();
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
            // Set even when process throws, so a failing process ends the wait early instead of
            // running to the timeout.
            ready[0] = true;
        };

        // On the main thread the process goes through RunOnBackground, so it also waits behind the
        // handler-thread hop and the executor queue.
        if (Threads.isMainThread()) {
            Threads.RunOnBackground(run_sub);

            long start = System.currentTimeMillis();
            // The loop ends when ready is set or timeout ms pass. Reaching the timeout leaves
            // result true; only an interrupted sleep makes it false. With the defaults, 10000 and
            // 100, it checks about a hundred times.
            while (!ready[0] && (System.currentTimeMillis() - start) <= timeout) {
                try {
                    Thread.sleep(sleep);
                } catch (Exception ex) {
                    result[0] = false;
                    Log.e(Threads.TAG, "Thread " + Thread.currentThread().getId() + " cancelled.");
                    break;
                }
            }
        } else {
            // Off the main thread the process runs inline on the caller, and the method returns
            // true.
            run_sub.run();
        }

        return result[0];
    }

    public static void StopANRListener() {
        if (anr_watch_dog != null) {
            try {
                anr_watch_dog.stop();
            } catch (Exception ignored) {

            }
        }
        // Cleared even if stop threw, so a later AddANRListener starts with no watchdog.
        Threads.anr_watch_dog = null;
    }

    public static void AddANRListener(ANRWatchDog.ANRListener listener) {
        AddANRListener(listener, Threads.anr_watch_dog_timeout);
    }

    public static void AddANRListener(ANRWatchDog.ANRListener listener, int timeout) {
        Threads.anr_watch_dog_timeout = timeout;
        // Only one watchdog is kept: the previous one is stopped before a replacement is built
        // with the new timeout.
        if (anr_watch_dog != null) {
            try {
                anr_watch_dog.stop();
            } catch (Exception ignored) {

            }
        }

        try {
            Threads.anr_watch_dog = new ANRWatchDog(Threads.anr_watch_dog_timeout);
        } catch (Exception ignored) {

        }

        try {
            // Failures in setting the listener or starting are swallowed, so the caller is not
            // told whether the watchdog is running.
            Threads.anr_watch_dog.setANRListener(listener).start();
        } catch (Exception ignored) {

        }
    }
}
