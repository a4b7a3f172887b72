/*
 * Checks Threads' scheduling and threading helpers under Robolectric. Scheduled static methods and
 * intents go through the shadow AlarmManager: the test fires each alarm itself, then reads what
 * the Scheduler receiver or the started activity received. The static fields received and
 * received_other carry values from the methods that Scheduler calls by reflection to the
 * assertions, and each test clears them first so a stale value cannot pass. Work posted to the UI
 * runs only when the test idles the main looper, while background work runs on another thread, so
 * those checks poll with time limits.
 */
package com.galneno.controls.statics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galneno.controls.objects.Scheduler;
import com.galneno.controls.objects.ThreadAsync;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** L10 scheduling through the alarm manager and the Scheduler receiver, L11 Threads and the ANR watchdog. */
@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {

    /**
     * This field is volatile because the reflective call may write it on a different thread from
     * the test that reads it.
     */
    static volatile String[] received;

    /** Called by the Scheduler through reflection. */
    public static void target(String a, String b) { received = new String[]{a, b}; }
    /**
     * A second target, so the test can show that two schedules deliver to two different methods.
     */
    static volatile String received_other;
    public static void other(String a) { received_other = a; }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Application.context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scheduleStaticMethodRunsItThroughTheManifestReceiver() {
        received = null;
        Threads.ScheduleStaticMethod(ThreadsTest.class, "target", new String[]{"abc", "d e"}, 1000);
        Threads.ScheduleStaticMethod(ThreadsTest.class, "other", new String[]{"f"}, 2000);     // a second alarm, not a replacement
        // The loop iterates over a copy, so firing an alarm, which may change the shadow's own
        // list, cannot disturb the iteration.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new java.util.ArrayList<>(alarms().getScheduledAlarms()))
            alarms().fireAlarm(alarm);
        // Idling runs any work the broadcasts left on the main looper, so it finishes before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"abc", "d e"}, received);   // parameters without their JSON quotes
        assertEquals("f", received_other);

        // A broadcast for another package is refused
        received = null;
        Intent other = new Intent().putExtra("package", "other.app").putExtra("class", ThreadsTest.class.getName())
                .putExtra("method", "target").putExtra("params", "[\"x\",\"y\"]");
        // The package extra names a different app, so the receiver is expected not to make the
        // reflective call at all.
        new Scheduler().onReceive(Application.context, other);
        assertNull(received);
    }

    @Test
    public void scheduleIntentStartsTheActivityWhenTheAlarmFires() {
        // The URL becomes the started intent's data, and the delay is 500 ms.
        Threads.ScheduleIntent(com.galneno.controls.activities.Activity.class, 500, "https://page.example/x");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms().fireAlarm(alarm);
        Intent started = shadowOf((android.app.Application) Application.context).getNextStartedActivity();
        assertEquals(com.galneno.controls.activities.Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://page.example/x", started.getDataString());

        // two intents for one activity that differ only in extras: two alarms, each with its own extras
        Threads.ScheduleIntent(new Intent(Application.context, com.galneno.controls.activities.Activity.class).putExtra("n", 1), 500);
        Threads.ScheduleIntent(new Intent(Application.context, com.galneno.controls.activities.Activity.class).putExtra("n", 2), 600);
        java.util.Set<Integer> extras = new java.util.HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm next : new java.util.ArrayList<>(alarms().getScheduledAlarms())) {
            alarms().fireAlarm(next);
            extras.add(shadowOf((android.app.Application) Application.context).getNextStartedActivity().getIntExtra("n", 0));
        }
        // A set is compared, so the order in which the alarms fire does not matter.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(1, 2)), extras);
    }

    @Test
    public void runOnUiBackgroundAndThreadAsync() throws Exception {
        AtomicInteger ui = new AtomicInteger();
        Threads.RunOnUI(ui::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ui.get());
        Threads.RunOnUIDelayed(ui::incrementAndGet, 300);
        // 200 ms is less than the 300 ms delay, so nothing runs yet; after a further 200 ms, 400
        // ms in total has passed and the runnable has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, ui.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, ui.get());

        // Background work off the main thread, then the UI part on the main thread
        CountDownLatch background = new CountDownLatch(1);
        Thread[] ran_on = new Thread[2];
        // The first runnable runs on a background thread, and the second is posted to the UI
        // thread when the first one finishes.
        Threads.RunOnBackground(() -> { ran_on[0] = Thread.currentThread(); background.countDown(); },
                () -> ran_on[1] = Thread.currentThread());
        assertTrue(background.await(5, TimeUnit.SECONDS));
        // The UI part is posted from the background thread at an unknown moment, so the main
        // looper is idled every 20 ms for up to 5 s until it has run.
        for (long end = System.currentTimeMillis() + 5000; ran_on[1] == null && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(Looper.getMainLooper().getThread(), ran_on[0]);
        assertEquals(Looper.getMainLooper().getThread(), ran_on[1]);

        // A background runnable that throws skips the UI runnable
        boolean[] ui_ran = {false};
        ThreadAsync failing = Threads.RunOnBackground(() -> { throw new IllegalStateException("boom"); }, () -> ui_ran[0] = true);
        for (long end = System.currentTimeMillis() + 5000; failing.getStatus() != android.os.AsyncTask.Status.FINISHED && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.os.AsyncTask.Status.FINISHED, failing.getStatus());
        assertFalse(ui_ran[0]);
    }

    @Test
    public void anrListenerFiresWhileTheMainThreadIsBlockedAndStops() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Main looper served: no call
        Threads.AddANRListener(calls::incrementAndGet, 400);
        for (long end = System.currentTimeMillis() + 1200; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls.get());

        // Main looper not served (the test thread holds it): the listener is called
        for (long end = System.currentTimeMillis() + 3000; calls.get() == 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals(1, calls.get());

        // Stopped: the pending tick is dropped and no new round starts, so no more calls
        Threads.StopANRListener();
        // Idling runs any tick already queued; after StopANRListener it is expected to do nothing.
        // The 1 s sleep is longer than the 400 ms threshold, so a still-running watchdog would
        // have had time to call the listener again.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        assertEquals(1, calls.get());
    }
}
