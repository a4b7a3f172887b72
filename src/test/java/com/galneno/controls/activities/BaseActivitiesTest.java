/*
 * Checks, under Robolectric, that each of the library's four base activity types puts itself in
 * Application.current_activity while resumed and clears it on pause, and that creating one fills
 * Metrics. It also checks that Fragment and DialogFragment set up their back-stack data and tear
 * down their view trees on OnFinish. The static destroyed counter is shared between every Probe
 * and the test. It is reset before the teardown checks, so each count tells how many
 * CommonViewInterface views the teardown reached.
 */
package com.galneno.controls.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.DialogFragment;
import com.galneno.controls.objects.Fragment;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Metrics;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** L30 Base activities reporting to Application and filling Metrics; Fragment / DialogFragment teardown. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivitiesTest {

    /**
     * Static so every Probe adds to one total the test can read after a fragment is finished; the
     * tests reset it before counting.
     */
    static int destroyed;

    /**
     * Subclasses FrameLayout so a Probe can hold children, and the teardown has to go into it to
     * reach the inner Probe.
     */
    public static class Probe extends FrameLayout implements CommonViewInterface {
        public Probe(Context context) { super(context); }
        @Override public void ForceDestroy() { destroyed++; }
    }

    /** Probe holding a Probe and a plain view. */
    static View tree(Context context) {
        // Each tree holds two Probes and one plain View, so a teardown that reaches every
        // CommonViewInterface adds exactly 2 to destroyed; the plain View adds nothing.
        Probe outer = new Probe(context);
        outer.addView(new Probe(context));
        outer.addView(new View(context));
        return outer;
    }

    public static class ViewFragment extends Fragment {
        /**
         * super.onCreateView still runs, so the library Fragment's own work there happens; its
         * returned view is dropped in favour of the probe tree.
         */
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            super.onCreateView(inflater, container, state);
            return tree(requireContext());
        }
    }

    public static class ViewDialogFragment extends DialogFragment {
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            super.onCreateView(inflater, container, state);
            return tree(requireContext());
        }
    }

    @Test
    public void activitiesReportAndFillMetrics() throws InterruptedException {
        Metrics.DIPS_100 = 0;                 // not initialized yet: the first onCreate fills Metrics in the background
        Metrics.screenWidth = 0;
        // Each type goes through create, pause and resume, and current_activity is checked after
        // each step.
        for (Class<? extends android.app.Activity> type : Arrays.asList(
                Activity.class, AppCompatActivity.class, ActionBarActivity.class, FragmentActivity.class)) {
            ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(type).setup();
            assertSame(type.getSimpleName(), controller.get(), Application.current_activity);
            controller.pause();
            assertNull(type.getSimpleName(), Application.current_activity);
            controller.resume();
            assertSame(controller.get(), Application.current_activity);
            // Polls at most 100 times at 50 ms, about 5 s, until the background fill sets a screen
            // width.
            for (int i = 0; i < 100 && Metrics.screenWidth == 0; i++) Thread.sleep(50);
            assertTrue(type.getSimpleName(), Metrics.isInitialized() && Metrics.screenWidth > 0);
            Metrics.screenWidth = 0;          // initialized: the next onCreate reads the display at once
        }
        assertNotNull(Application.UUID);
        assertEquals(581, Application.VERSION_INT);
    }

    @Test
    public void fragmentsKeepBackStackAndDestroyViews() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout sub = new FrameLayout(activity);
        sub.setId(R.id.subfragment_container);
        // The content view is a container with the id subfragment_container, so a fragment added
        // to it counts as nested.
        activity.setContentView(sub);

        ViewFragment fragment = new ViewFragment();
        // commitNow attaches the fragment and creates its view before SetBackstack runs.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.SetBackstack("tag", "Title", "link", true);
        // UNIQUE_TAG takes the third argument, the link, not the first one passed as tag.
        assertEquals("link", fragment.UNIQUE_TAG);
        assertEquals("Title", fragment.back_stack_item.title);

        ViewFragment nested = new ViewFragment();     // inside subfragment_container: no back-stack record
        activity.getSupportFragmentManager().beginTransaction().add(R.id.subfragment_container, nested).commitNow();
        nested.SetBackstack("tag", "Title", "link", true);
        assertNull(nested.UNIQUE_TAG);

        // Zeroed here so that only the OnFinish calls below are counted.
        destroyed = 0;
        fragment.OnFinish();
        // Only this fragment's own tree is counted, and it holds two Probes; the nested fragment's
        // tree is not part of it.
        assertEquals(2, destroyed);

        ViewDialogFragment dialog = new ViewDialogFragment();
        dialog.showNow(activity.getSupportFragmentManager(), "dialog");
        // The back-stack item keeps the first argument as its tag.
        dialog.SetBackstack("tag", "Title", "link", false);
        assertEquals("tag", dialog.back_stack_item.tag);
        dialog.OnFinish();
        // The dialog fragment's tree adds its two Probes to the earlier two: 2 + 2 = 4.
        assertEquals(4, destroyed);
    }
}
