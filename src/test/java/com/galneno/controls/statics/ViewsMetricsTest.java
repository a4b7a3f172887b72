package com.galneno.controls.statics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L19 Metrics, Views, Keyboard and Compatibility helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ViewsMetricsTest {

    private final Context context = Application.context;

    /** Adds the view to the parent at (left, top) with a square size; laid out when the activity lays out. */
    private <T extends View> T at(T view, FrameLayout parent, int left, int top, int size) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.leftMargin = left;
        params.topMargin = top;
        parent.addView(view, params);
        return view;
    }

    @Test
    public void metricsSizesAndConversions() {
        Metrics.Initialize();
        assertTrue(Metrics.isInitialized());
        assertEquals(20, Metrics.DIPS_10);                       // xhdpi: 2 px per dp
        assertTrue(Metrics.CLICK_SIZE > 0 && Metrics.TEXT_SIZE_LARGE > Metrics.TEXT_SIZE_MEDIUM);
        assertEquals(Metrics.ConvertDipToPixels(Metrics.screenWidthDp), Metrics.screenWidth);
        assertTrue(Metrics.screenWidth > 0 && Metrics.screenDensityPrc == 2f);
        assertEquals(20f, Metrics.ConvertXMLDimension("10dp"), 0f);
        assertEquals(7f, Metrics.ConvertXMLDimension("7px"), 0f);
    }

    @Test
    public void viewSearchesCoordsAndVisibility() {
        // root > group(10,20) > child(5,7): coordinates add up to the top view
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout group = at(new FrameLayout(activity), root, 10, 20, 300);
        View child = at(new View(activity), group, 5, 7, 50);
        // the tagged view sits under the second child group; the first group has no match
        FrameLayout second = at(new FrameLayout(activity), root, 0, 0, 10);
        View tagged = at(new View(activity), second, 0, 0, 5);
        tagged.setTag("wanted");

        // container of height 100 at y=200 (inside an offset wrapper): a view at 50 is in, at 150 is out
        FrameLayout wrapper = at(new FrameLayout(activity), root, 0, 200, 300);
        FrameLayout container = at(new FrameLayout(activity), wrapper, 0, 0, 100);
        View inside = at(new View(activity), container, 0, 50, 10);
        View below = at(new View(activity), container, 0, 150, 10);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new int[]{15, 27}, Views.GetCoords(child, root));
        assertEquals(27, Views.GetTop(child, root));
        assertSame(tagged, Views.FindChildWithTag(root, "wanted"));
        assertNull(Views.FindParentWithTag(child, "wanted"));              // no ancestor has it, up to the window's root
        assertEquals(1, Views.FindViewsWithTag(root, "wanted").size());
        assertTrue(Views.IsViewVisible(inside, container));
        assertFalse(Views.IsViewVisible(below, container));
    }

    @Test
    public void keyboardShowHideAndShellCommand() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Keyboard.ShowKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        Keyboard.HideKeyboard(new View(context));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(imm).isSoftInputVisible());

        assertEquals("hi\n", Compatibility.ExecuteShellCommand(new String[]{"echo hi"}, true));
    }
}
