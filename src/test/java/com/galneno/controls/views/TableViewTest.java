/*
 * Exercises nvkTableView under Robolectric with native graphics. One test builds a two-column
 * table from attributes, adds cells, checks their layout params, and checks pull-to-refresh
 * through two touch routes. The other checks that the bottom callback fires only after a scroll.
 * Both record callbacks into the events list through recorder, so assertions can compare the order
 * of calls. pull builds a down, move and up gesture deep enough to pass the table's threshold,
 * then runs the looper so the refresh callbacks land.
 */
package com.galneno.controls.views;

import static com.galneno.controls.UiTestSupport.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galneno.controls.R;
import com.galneno.controls.activities.AppCompatActivity;
import com.galneno.controls.interfaces.CommonViewInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** L27: nvkTableView lays out cells in columns, pages, pulls to refresh and reports to its listeners. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableViewTest {

    /**
     * This is an instance field, so each test method starts with an empty list; the loop in
     * bottomIsReachedOnlyByScrolling clears it between set-ups.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * onScrollChanged records nothing, so a scroll shows up only as "bottom".
     */
    private nvkTableView.Listeners recorder() {
        return new nvkTableView.Listeners() {
            public void onLayoutReady() { events.add("layout"); }
            public void onItemAdded(int position) { events.add("item"); }
            public void onMultiItemsAdded() { events.add("items"); }
            public void onPullToRefresh() { events.add("pull"); }
            public void onBottomReached() { events.add("bottom"); }
            public void onScrollChanged(nvkTableView tableview, int l, int t, int oldl, int oldt) { }
        };
    }

    /** A pull from the top past heightPullToRefresh, then the release, each event handed over by send. */
    private static void pull(nvkTableView table, Predicate<MotionEvent> send) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts at y 10 and moves to 10 + heightPullToRefresh + 20, so it passes the
        // threshold by 20 px whatever that threshold is.
        int y = 10 + table.heightPullToRefresh + 20;
        // send is a Predicate so that both onInterceptTouchEvent and dispatchTouchEvent, which
        // return boolean, fit as method references. Their results are ignored.
        send.test(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        send.test(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        send.test(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, y, 0));
        // A full second of looper time lets any posted refresh work finish before the caller reads
        // events.
        idle(1000);
    }

    @Test
    public void cellsPagingPullToRefreshAndListeners() {
        AppCompatActivity activity = activity();
        nvkTableView table = new nvkTableView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.columns, "2").addAttribute(R.attr.cellHeight, "50px").addAttribute(R.attr.hasPullToRefresh, "true").build());
        assertTrue(table instanceof CommonViewInterface);
        // hasPaging is a plain field, set after construction and before the table is attached.
        table.hasPaging = true;
        table.runnablePullToRefresh = () -> events.add("runnable");
        table.listeners = recorder();
        activity.setContentView(table);
        idle(100);
        // Once the table is attached and laid out, only onLayoutReady has fired; no cell callbacks
        // have come yet.
        assertEquals("[layout]", events.toString());

        View[] cells = {new View(activity), new View(activity), new View(activity)};
        // The flag is true for every cell except the last. Only the first four events are
        // compared: one "item" for each of the first two cells, then "items".
        for (int i = 0; i < cells.length; i++) table.addElement(cells[i], i < cells.length - 1);
        idle(100);
        assertEquals("[layout, item, item, items]", events.subList(0, 4).toString());
        // With two columns, each cell is half the table's width. The third cell wraps to the
        // second row, so its left margin is 0 and its top margin is one 50 px cell height.
        int width = table.getWidth() / 2;
        RelativeLayout.LayoutParams third = (RelativeLayout.LayoutParams) cells[2].getLayoutParams();
        assertEquals(50, third.height);
        assertEquals(width, third.width);
        assertEquals(0, third.leftMargin);
        assertEquals(50, third.topMargin);
        assertEquals(width, ((RelativeLayout.LayoutParams) cells[1].getLayoutParams()).leftMargin);
        ViewGroup container = (ViewGroup) table.getChildAt(0);
        // The container is the table's first child, and it holds five children for the three cells
        // added.
        assertEquals(5, container.getChildCount());

        // A pull refreshes, both where a child holds the gesture and over plain cells that take no taps.
        events.clear();
        pull(table, table::onInterceptTouchEvent);
        assertEquals("[pull, runnable]", events.toString());
        events.clear();
        // The table is re-enabled before each further pull, so that a table left locked by the
        // previous refresh still takes the next gesture.
        table.setEnabled(true);
        pull(table, table::dispatchTouchEvent);
        assertEquals("[pull, runnable]", events.toString());
        // With neither a runnable nor listeners to do the refresh, nothing is to wait for: the view is unlocked.
        table.setEnabled(true);
        table.runnablePullToRefresh = null;
        table.listeners = null;
        pull(table, table::onInterceptTouchEvent);
        assertTrue(table.isEnabled());
    }

    @Test
    public void bottomIsReachedOnlyByScrolling() {
        AppCompatActivity activity = activity();
        // With paging, 12 rows of 50 px; without it, 12 rows of 100 px, and 13 cells of 20% (45 px) in two columns.
        for (String[] setup : new String[][]{{"50px", "1", "12", "true"}, {"100px", "1", "12", "false"}, {"-20", "2", "13", "false"}}) {
            // Each set-up builds a new table and sets it as the content view, replacing the
            // previous one.
            nvkTableView table = new nvkTableView(activity, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.cellHeight, setup[0]).addAttribute(R.attr.columns, setup[1]).build());
            table.hasPaging = Boolean.parseBoolean(setup[3]);
            table.listeners = recorder();
            // A fixed height of 225 px makes each content taller than the view: 12 × 50 = 600 px,
            // 12 × 100 = 1200 px, and 7 rows of 45 px (20% of 225) = 315 px.
            activity.setContentView(table, new ViewGroup.LayoutParams(-1, 225));
            idle(100);
            int cells = Integer.parseInt(setup[2]);
            for (int i = 0; i < cells; i++) table.addElement(new View(activity), i < cells - 1);
            idle(100);
            // Adding cells, even past the visible height, must not report the bottom.
            assertFalse(events.contains("bottom"));
            // y 1000 is beyond the 225 px window in every set-up, so this scroll reaches the
            // bottom.
            table.scrollTo(0, 1000);
            assertTrue(events.contains("bottom"));
            events.clear();
        }
    }
}
