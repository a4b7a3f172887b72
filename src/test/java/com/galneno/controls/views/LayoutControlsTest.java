/*
 * Builds the library's layout controls inside a Robolectric activity on a 400 by 800 dp screen and
 * checks them through measured sizes, child structure, layout margins and progress values. Touch
 * input is driven with synthetic MotionEvents, and the main looper is idled after layout and after
 * each fling, so animations settle before values are read. The last test lays out one page of
 * controls, draws the window's decor view into a bitmap and writes it as a PNG under
 * target/screens for a person to look at.
 */
package com.galneno.controls.views;

import static com.galneno.controls.UiTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galneno.controls.R;
import com.galneno.controls.activities.AppCompatActivity;
import com.galneno.controls.objects.cmnScroller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** L29: the layout controls, the seek bar both ways, and a picture of the controls as drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class LayoutControlsTest {

    /**
     * Builds an EXACTLY spec, which gives the view the stated size and leaves it no room to choose
     * another.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void containersMeasureAndScroll() throws Exception {
        AppCompatActivity activity = activity();
        // With change_height_to_width off, the box is expected to take its width from the height:
        // measured at exactly 100 by 50, it comes out 50 wide.
        nvkBoxView box = new nvkBoxView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.change_height_to_width, "false").build());
        box.measure(exactly(100), exactly(50));
        assertEquals(50, box.getMeasuredWidth());

        // max_height 100 caps the scroll view even though its child asks for 500.
        nvkScrollView scroll = new nvkScrollView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.max_height, "100").build());
        View tall = new View(activity);
        tall.setMinimumHeight(500);
        scroll.addView(tall);
        String[] rows = "a b c d e f g h i j k l m n o".split(" ");
        List<String> measured = new ArrayList<>();
        nvkGridView grid = new nvkGridView(activity);
        grid.setNumColumns(2);
        grid.style = nvkGridView.STYLE.FULL_HEIGHT;
        // The events callback logs each report, so the test can check that the grid reported at
        // least once.
        grid.events = () -> measured.add("grid");
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        nvkListView list = new nvkListView(activity);
        list.style = nvkListView.STYLE.FULL_HEIGHT;
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the scroll view wraps its content, so only
        // max_height limits it.
        column.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        // The grid and the list each get a fixed 50 px, which FULL_HEIGHT is expected to override.
        column.addView(grid, new LinearLayout.LayoutParams(-1, 50));
        column.addView(list, new LinearLayout.LayoutParams(-1, 50));
        activity.setContentView(column);
        idle(100);
        assertEquals(100, scroll.getHeight());
        // FULL_HEIGHT grows each past its given 50 px to all its rows.
        assertTrue(grid.getHeight() > 50 && grid.getLayoutParams().height == grid.getHeight());
        // The list shows all 15 rows in one column, while the grid fits its 15 items into 2
        // columns of 8 rows, so the list comes out taller.
        assertTrue(list.getHeight() > grid.getHeight() && list.getLayoutParams().height == list.getHeight());
        assertFalse(measured.isEmpty());
        // A smaller parent (a rotation) shrinks the scroll view: its height is not pinned to the first pass.
        column.measure(exactly(400), exactly(80));
        // With exactly 80 for the column, the cap of 100 no longer binds and the scroll view takes
        // all 80.
        assertEquals(80, scroll.getMeasuredHeight());

        nvkHorizontalScrollView horizontal = new nvkHorizontalScrollView(activity);
        LinearLayout row = new LinearLayout(activity);
        row.addView(new View(activity));
        horizontal.addView(row);
        // The row grows from one child to three, and the middle child is a group holding one view.
        horizontal.CreateOverScrolledDummyViews();
        assertEquals(3, row.getChildCount());
        assertEquals(1, ((ViewGroup) row.getChildAt(1)).getChildCount());
        // A repeat call keeps the row's order, tagged children included.
        View tagged = new View(activity), plain = new View(activity);
        tagged.setTag("cell");
        row.addView(tagged);
        row.addView(plain);
        horizontal.CreateOverScrolledDummyViews();
        ViewGroup real = (ViewGroup) row.getChildAt(1);
        assertSame(tagged, real.getChildAt(1));
        // After the second call the middle group holds the first child, then tagged, then plain,
        // in the order they were added to the row.
        assertSame(plain, real.getChildAt(2));

        nvkViewPager pager = new nvkViewPager(activity);
        pager.SetScrollFactor(2);
        // ViewPager keeps its scroller in a private field; reading it shows that the pager put a
        // cmnScroller there, since otherwise the cast fails.
        java.lang.reflect.Field field = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mScroller");
        field.setAccessible(true);
        cmnScroller scroller = (cmnScroller) field.get(pager);
        scroller.startScroll(0, 0, 100, 0, 250);
        // A scroll factor of 2 doubles the requested duration: 250 becomes 500.
        assertEquals(500, scroller.getDuration());

        // Detached and attached again (a reused row), both still take touches with dispatchTouch on.
        pager.dispatchTouch = horizontal.dispatchTouch = true;
        // Adding, removing and re-adding both views runs their detach and attach paths, the case
        // of a reused row.
        column.addView(pager);
        column.addView(horizontal);
        column.removeView(pager);
        column.removeView(horizontal);
        column.addView(pager);
        column.addView(horizontal);
        long t = SystemClock.uptimeMillis();
        // No assertion follows: the check is that intercepting a down event after re-attaching
        // does not throw.
        pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        horizontal.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /** A fling across the view, left to right when right is true. */
    private static void fling(View view, boolean right) {
        long t = SystemClock.uptimeMillis();
        // Right flings start at x 20 and move +50 per event to 270; left flings mirror that from
        // 280 down to 30, all at y 20.
        float from = right ? 20 : 280, step = right ? 50 : -50;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 20, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + step * i, 20, 0));
        // The up event comes 50 ms after the down, so the gesture is fast as well as long.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, from + step * 5, 20, 0));
        // A second of looper time lets the settle animation finish before the margins are read.
        idle(1000);
    }

    @Test
    public void swipeViewOpensEachSideInTurn() {
        AppCompatActivity activity = activity();
        SwipeView swipe = new SwipeView(activity);
        // Each back view is 100 wide and the front fills the parent, so an open side shows up as a
        // 100 px margin on the front.
        int[] ids = {R.id.back_left, R.id.back_right, R.id.front};
        for (int id : ids) {
            View child = new View(activity);
            child.setId(id);
            swipe.addView(child, new FrameLayout.LayoutParams(id == R.id.front ? -1 : 100, 100));
        }
        // A 300 by 100 window leaves room for either back view beside the front.
        activity.setContentView(swipe, new ViewGroup.LayoutParams(300, 100));
        idle(100);
        FrameLayout.LayoutParams front = (FrameLayout.LayoutParams) swipe.findViewById(R.id.front).getLayoutParams();
        fling(swipe, false);
        // A leftward fling opens the right back view, which pushes the front's right margin to
        // that view's 100 px width.
        assertEquals(100, front.rightMargin);
        fling(swipe, true);
        // A rightward fling first closes the open right side; only the next rightward fling opens
        // the left one.
        assertEquals(0, front.rightMargin);
        fling(swipe, true);
        assertEquals(100, front.leftMargin);
        // And the mirror: a left swipe closes the left back, the next opens the right one.
        fling(swipe, false);
        assertEquals(0, front.leftMargin);
        fling(swipe, false);
        assertEquals(100, front.rightMargin);
    }

    @Test
    public void seekBarFollowsTouchesBothWays() {
        AppCompatActivity activity = activity();
        nvkSeekBar horizontal = new nvkSeekBar(activity);
        nvkSeekBar vertical = new nvkSeekBar(activity);
        vertical.isVertical = true;
        LinearLayout row = new LinearLayout(activity);
        row.addView(horizontal, new LinearLayout.LayoutParams(200, 40));
        row.addView(vertical, new LinearLayout.LayoutParams(40, 200));
        activity.setContentView(row);
        idle(100);
        long t = SystemClock.uptimeMillis();
        horizontal.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        // The touch at x 50 on a 200 px bar is a quarter of the way along, 50 / 200 × 100 = 25 on
        // a 0 to 100 scale.
        assertEquals(25, horizontal.getProgress());
        // Up the vertical bar is up the scale: a quarter from the top is 75.
        vertical.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 50, 0));
        // y 50 of 200 is a quarter of the way down, and counting from the bottom gives 100 − 25 =
        // 75.
        assertEquals(75, vertical.getProgress());
        // Set from code, half is drawn halfway along the 200 px the vertical bar is laid out on.
        vertical.setProgress(50);
        // The thumb of the vertical bar is checked along x, with 10 px of tolerance, so its bounds
        // are measured along the 200 px length on that axis.
        assertEquals(100, vertical.getThumb().getBounds().centerX(), 10);
        // The vertical bar is drawn inside its own bounds.
        Bitmap bitmap = Bitmap.createBitmap(40, 200, Bitmap.Config.ARGB_8888);
        vertical.draw(new Canvas(bitmap));
        int drawn = 0;
        // Counts every non-transparent pixel of the 40 by 200 bitmap; more than 100 of its 8000
        // pixels must be drawn.
        for (int y = 0; y < 200; y++) for (int x = 0; x < 40; x++) if (bitmap.getPixel(x, y) != 0) drawn++;
        assertTrue(drawn > 100);
    }

    @Test
    public void controlsShowAsDrawn() throws Exception {
        AppCompatActivity activity = activity();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        nvkTextView text = new nvkTextView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.stroke_width, "2px")
                .addAttribute(R.attr.stroke_color, "#1E88E5").addAttribute(R.attr.font_size, "-11").addAttribute(android.R.attr.text, "nvkTextView").build());
        page.addView(text);
        nvkButton button = new nvkButton(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.font_size, "-7")
                .addAttribute(R.attr.is_strikethrough, "true").addAttribute(android.R.attr.text, "nvkButton").build());
        page.addView(button);
        nvkDatePicker picker = new nvkDatePicker(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.selectedYear, "2024").addAttribute(R.attr.selectedMonth, "1").addAttribute(R.attr.selectedDay, "14").build());
        page.addView(picker, new LinearLayout.LayoutParams(-1, -2));
        nvkSeekBar seek = new nvkSeekBar(activity);
        seek.setProgress(30);
        page.addView(seek, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout row = new LinearLayout(activity);
        nvkSeekBar upright = new nvkSeekBar(activity);
        upright.isVertical = true;
        upright.setProgress(70);
        row.addView(upright, new LinearLayout.LayoutParams(120, 150));
        nvkImageView image = new nvkImageView(activity);
        image.setImageResource(R.drawable.icon_share);
        row.addView(image, new LinearLayout.LayoutParams(120, 120));
        nvkDiscountRibbonTextView ribbon = new nvkDiscountRibbonTextView(activity);
        ribbon.setText("-20%");
        ribbon.setGravity(android.view.Gravity.CENTER);
        ribbon.setTextColor(Color.WHITE);
        row.addView(ribbon, new LinearLayout.LayoutParams(150, 150));
        page.addView(row);
        activity.setContentView(page);
        // Half a second of looper time lets the activity lay out everything before the snapshot.
        idle(500);

        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the whole window is captured and
        // not just the page.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the test run, and mkdirs
        // creates target/screens if it is missing.
        File file = new File("target/screens/controls.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only a nonempty file is asserted; the picture is for looking at and is not compared with
        // anything.
        assertTrue(file.length() > 0);
    }
}
