/*
 * Exercises nvkImageView, nvkImageFader2 and nvkImageGifView under Robolectric's native graphics,
 * where bitmaps are really encoded and decoded. Images are told apart by width: png builds blank
 * PNGs of a chosen width, and shownWidth reads the width back from the displayed BitmapDrawable.
 * Downloads come from a local HttpServer whose request path picks the width, and the main looper
 * is idled until each completion callback runs. The fader and GIF checks read what the views
 * expose: bullet fill colors, child visibility, event callbacks and the view's place in its
 * parent.
 */
package com.galneno.controls.views;

import static com.galneno.controls.UiTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galneno.controls.R;
import com.galneno.controls.activities.AppCompatActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** L28: nvkImageView (resource, file, URL, recycling, XML attributes), nvkImageFader2, nvkImageGifView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageControlsTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards; the file check writes
     * its PNG into it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The width varies and the height stays 10, so a decoded image's width names its source: 40
     * for the file, 30 for /a.png and 20 for any other path.
     */
    private static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Throws ClassCastException if the view holds any drawable other than a BitmapDrawable, which
     * fails the test as well.
     */
    private static int shownWidth(nvkImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void imageViewShowsResourceFileAndUrls() throws Exception {
        AppCompatActivity activity = activity();
        // Both attributes are needed for the measure check further down, which derives the height
        // from the image's aspect ratio.
        nvkImageView view = new nvkImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.allow_change_bounds_on_measure, "true").addAttribute(R.attr.change_height_by_aspect, "true").build());

        // A resource bitmap is shared through the resources' cache, so replacing it must not recycle it.
        view.setImageResource(R.drawable.icon_share);
        // Kept so that its recycled flag can still be checked after the view moves on to another
        // image.
        Bitmap resource = ((BitmapDrawable) view.getDrawable()).getBitmap();
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        assertFalse(resource.isRecycled());
        // Nor an android:src image, nor a resource drawable set from code: the view did not make them.
        nvkImageView inflated = new nvkImageView(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/icon_states").build());
        Bitmap src = ((BitmapDrawable) inflated.getDrawable()).getBitmap();
        // Handing the view a resource drawable from code must leave the earlier android:src bitmap
        // alive.
        inflated.setImageDrawable(activity.getDrawable(R.drawable.is_serving));
        assertFalse(src.isRecycled());
        Bitmap handed = ((BitmapDrawable) inflated.getDrawable()).getBitmap();
        // Clearing the view with null must not recycle the drawable handed in from code either.
        inflated.setImageBitmap(null);
        assertFalse(handed.isRecycled());
        // A draw that fails on a resource image (a recycled bitmap) restores it from the stored copy.
        nvkImageView restored = new nvkImageView(activity);
        restored.setImageResource(R.drawable.icon_share);
        Drawable before = restored.getDrawable();
        // This canvas throws from drawBitmap, as a draw of a recycled bitmap would; the view is
        // expected to catch the failure and set a new drawable.
        restored.draw(new Canvas() {
            @Override public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) { throw new IllegalStateException("recycled"); }
        });
        assertNotSame(before, restored.getDrawable());
        // A shape set with recycling on holds no bitmap to recycle: the next image just replaces it.
        nvkImageView shape = new nvkImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.can_recycle, "true").addAttribute(android.R.attr.src, "@drawable/box_white_rounded").build());
        shape.setImageResource(R.drawable.icon_share);
        assertTrue(shape.getDrawable() instanceof BitmapDrawable);
        // The XML attributes size the height from the width: 300 wide at 2:1 is 150 high.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(999, View.MeasureSpec.AT_MOST));
        // The last image set was the 200 by 100 bitmap, a 2:1 ratio, so an exact width of 300
        // gives 300 / 2 = 150 and the AT_MOST bound of 999 does not cut it.
        assertEquals(150, view.getMeasuredHeight());

        File file = folder.newFile("image.png");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(png(40)); }
        // Decoding the 40 px wide PNG from disk replaces the 200 px bitmap, so a width of 40 shows
        // that the file was read.
        view.setImageFromFile(file);
        assertEquals(40, shownWidth(view));

        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /a.png gets a 30 px image and every other path gets 20 px, so each SetImage can
            // be checked by width.
            byte[] body = png(exchange.getRequestURI().getPath().equals("/a.png") ? 30 : 20);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            List<String> finished = new ArrayList<>();
            view.SetImage(base + "/a.png", true, () -> finished.add("a"));
            // The bitmap arrives asynchronously and the callback marks its arrival, so the looper
            // runs until the callback has fired.
            idleUntil(() -> finished.size() == 1);
            assertEquals(30, shownWidth(view));
            view.SetImage(base + "/b.png", true, () -> finished.add("b"));
            idleUntil(() -> finished.size() == 2);
            assertEquals(20, shownWidth(view));
            // An image set while a download's result is on its way stays.
            view.SetImage(base + "/a.png", true);
            // The resource is set just after the download starts, so the download's result lands
            // after it; the view must keep showing a bitmap afterwards.
            view.setImageResource(R.drawable.icon_share);
            idle(100);
            assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        } finally {
            // Stopping the server in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void faderCyclesWithBullets() {
        AppCompatActivity activity = activity();
        // A fade of 100 finishes inside each idle(500), and toggleDelay is far above every idle in
        // the test, so only the steps the test triggers move the fader.
        nvkImageFader2 fader = new nvkImageFader2(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fadeDuration, "100").addAttribute(R.attr.toggleDelay, "100000").build());
        activity.setContentView(fader);
        fader.SetImageResourceSet(new int[]{R.drawable.icon_share, R.drawable.icon_states, R.drawable.is_serving});
        // The test relies on the fader's child order: the bullets are its third child with one
        // bullet per image, and child 1 is checked for visibility after a step.
        ViewGroup bullets = (ViewGroup) fader.getChildAt(2);
        assertEquals(3, bullets.getChildCount());
        fader.FadeToNext();
        idle(500);
        assertEquals(View.VISIBLE, fader.getChildAt(1).getVisibility());
        // One step from image 0 lands on image 1, so bullet 1 holds the 0xFFFFFFFF fill and the
        // other two hold 0x80808080.
        for (int i = 0; i < 3; i++)
            assertEquals(i == 1 ? 0xFFFFFFFF : 0x80808080, ((GradientDrawable) bullets.getChildAt(i).getBackground()).getColor().getDefaultColor());
        // A second schedule replaces the first: one step in all.
        fader.ScheduleFade(200);
        fader.ScheduleFade(200);
        idle(1000);
        // From bullet 1 a single step lands on bullet 2; had both schedules run, the second step
        // would wrap round to bullet 0 of the three.
        assertEquals(0xFFFFFFFF, ((GradientDrawable) bullets.getChildAt(2).getBackground()).getColor().getDefaultColor());
        // A new set starts from its first image, so the next step shows its second.
        fader.SetImageResourceSet(new int[]{R.drawable.icon_share, R.drawable.icon_states});
        fader.FadeToNext();
        idle(500);
        // Bullet 1 lit shows that the new two-image set restarted at 0 and took exactly one step.
        assertEquals(0xFFFFFFFF, ((GradientDrawable) bullets.getChildAt(1).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void gifViewReportsStartAndLoopAndRedrawsInPlace() throws Exception {
        AppCompatActivity activity = activity();
        // A redraw with no movie set draws nothing.
        new nvkImageGifView(activity).ForceRedraw();
        // Robolectric cannot decode a GIF, so the view plays an empty Movie (duration 0, taken as 1000 ms).
        java.lang.reflect.Constructor<Movie> constructor = Movie.class.getDeclaredConstructor(long.class);
        // Movie has no public constructor taking a long, so reflection opens this one to build the
        // Movie the view plays below.
        constructor.setAccessible(true);
        nvkImageGifView gif = new nvkImageGifView(activity);
        gif.setMovie(constructor.newInstance(1L));
        List<String> events = new ArrayList<>();
        // Events are recorded in the order the view reports them, so the first entry can be
        // checked to be the start.
        gif.SetEvents(new nvkImageGifView.Events() {
            public void OneLoopCompleted() { events.add("loop"); }
            public void MovieStarted() { events.add("start"); }
        });
        // Siblings on both sides put the GIF view at index 1, so the last check can tell whether
        // ForceRedraw keeps its place.
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(new View(activity));
        parent.addView(gif);
        parent.addView(new View(activity));
        activity.setContentView(parent);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // The first draw starts the movie and reports MovieStarted; the second draw, about 990 ms
        // later against the 1000 ms length, is expected to have reported a completed loop.
        gif.draw(canvas);
        idle(990);
        gif.draw(canvas);
        assertEquals("start", events.get(0));
        assertTrue(events.contains("loop"));

        gif.ForceRedraw();
        assertSame(parent, gif.getParent());
        // Same parent and same index show that the redraw happens in place.
        assertEquals(1, parent.indexOfChild(gif));
    }
}
