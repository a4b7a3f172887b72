/*
 * Drives ImageDownloader, ImageDownloaderSimple and ImageGetter against a LoopbackServer that
 * serves a 4x3 red PNG built in setUp. The request path picks what the server does: /slow paths
 * block on the release latch until the test counts it down, and a /flaky path gets bytes that are
 * not an image on its first request. WAIT_FOR_RETRY is lowered to 10 for the tests and set back to
 * 1000 afterwards. Native graphics mode makes bitmaps really encode and decode. Two idleUntil
 * helpers are used: LoopbackServer's drains the looper, while UiTestSupport's advances its clock.
 */
package com.galneno.controls.objects;

import static com.galneno.controls.objects.LoopbackServer.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;

import com.galneno.controls.UiTestSupport;
import com.galneno.controls.statics.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * L4: ImageDownloader, ImageDownloaderSimple and ImageGetter against a server on 127.0.0.1 that
 * serves a 4x3 PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderTest {
    /**
     * A platform drawable, compared with what the view shows by resource id through its shadow.
     */
    private static final int PLACEHOLDER = android.R.drawable.ic_menu_gallery;
    /**
     * Every /slow handler thread waits on this latch, so one countDown releases all of them.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private LoopbackServer server;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        // The PNG is encoded at run time, and downloaded files are compared byte for byte with it.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        server = new LoopbackServer((seen, exchange) -> {
            // The wait is capped at 5 s, so a handler is not held forever when a test never
            // releases it.
            if (seen.path.startsWith("/slow")) release.await(5, TimeUnit.SECONDS);
            // the first answer for /flaky is not an image
            boolean first = server.seen.stream().filter(s -> s.path.equals(seen.path)).count() == 1;
            LoopbackServer.send(exchange, 200, "image/png", seen.path.startsWith("/flaky") && first ? "not an image".getBytes() : png);
        });
        // A static setting, so it changes retry timing for every downloader in the run until
        // tearDown restores it.
        ImageDownloader.WAIT_FOR_RETRY = 10;
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on the latch before the server stops.
        release.countDown();
        server.close();
        ImageDownloader.WAIT_FOR_RETRY = 1000;
    }

    @Test
    public void imageDownloaderShowsPlaceholderThenFadesInTheImage() throws Exception {
        ImageView view = new ImageView(Application.context);
        Bitmap[] got = {null};
        float[] alpha = {-1};
        // The callback takes the bitmap from msg.obj and records the view's alpha at that moment.
        new ImageDownloader().setPlaceholder(PLACEHOLDER).setFadeEffect(true)
                .DownloadImage(view, server.url("/a.png"), msg -> {got[0] = (Bitmap) msg.obj; alpha[0] = view.getAlpha(); return true;});
        // The placeholder is set right away, before any download finishes.
        assertEquals(PLACEHOLDER, shadowOf(view.getDrawable()).getCreatedFromResId());
        idleUntil(() -> got[0] != null);
        assertEquals(4, got[0].getWidth());
        assertEquals(got[0], ((BitmapDrawable) view.getDrawable()).getBitmap());
        // the image fades in: transparent when the callback runs, opaque once the fade is over
        assertEquals(0f, alpha[0], 0f);
        // One second of looper time lets the fade animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, view.getAlpha(), 0f);
        // the fade asked for by argument also runs on a fresh download: the view starts transparent
        float[] lowest = {1};
        // Remembers the lowest alpha ever set, because the fade may already be over when the test
        // looks at the view.
        ImageView by_argument = new ImageView(Application.context) {
            @Override public void setAlpha(float alpha) { lowest[0] = Math.min(lowest[0], alpha); super.setAlpha(alpha); }
        };
        new ImageDownloader().DownloadImage(by_argument, server.url("/e.png"), true, false, 0, 0, true);
        idleUntil(() -> by_argument.getDrawable() instanceof BitmapDrawable);
        assertEquals(0f, lowest[0], 0f);

        // no server there: the downloader retries and gives up, leaving the placeholder
        ImageView dead = new ImageView(Application.context);
        // Two retries with a 10 ms wait end well within the one second loop below.
        ImageDownloader failing = new ImageDownloader().setPlaceholder(PLACEHOLDER).setSessionMaxRetries(2);
        // got[0] still holds the first bitmap and this callback would set it to null, so a
        // non-null value afterwards shows the callback did not run for the failed download.
        failing.DownloadImage(dead, LoopbackServer.unreachableUrl("/b.png"), msg -> {got[0] = null; return true;});
        // Ten rounds of 100 ms real sleep plus 100 ms of looper time give the background retries
        // and their posted results time to run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(got[0]);
        assertEquals(PLACEHOLDER, shadowOf(dead.getDrawable()).getCreatedFromResId());
        // A failed download leaves no file behind.
        assertFalse(failing.downloadedFile().exists());
    }

    @Test
    public void imageDownloaderFetchesACorruptImageAgainAndWaitsForTheSameImage() throws Exception {
        // the first download is not an image: the recheck downloads it again and shows it
        ImageView flaky = new ImageView(Application.context);
        new ImageDownloader().DownloadImage(flaky, server.url("/flaky.png"));
        UiTestSupport.idleUntil(() -> flaky.getDrawable() instanceof BitmapDrawable);
        assertTrue(flaky.getDrawable() instanceof BitmapDrawable);
        // Two requests: the first answer was not an image and the second is the fresh download.
        assertEquals(2, server.seen.size());

        // a second view waits for the first one's slow download of the same image and shows it too
        ImageView first = new ImageView(Application.context), second = new ImageView(Application.context);
        // Both downloaders ask for the same URL, and the server holds the first request on the
        // latch.
        new ImageDownloader().DownloadImage(first, server.url("/slow.png"));
        new ImageDownloader().DownloadImage(second, server.url("/slow.png"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));     // many rechecks while the first still downloads
        // Lets the held download finish so both views can show the image.
        release.countDown();
        UiTestSupport.idleUntil(() -> second.getDrawable() instanceof BitmapDrawable);
        assertTrue(first.getDrawable() instanceof BitmapDrawable);
        assertTrue(second.getDrawable() instanceof BitmapDrawable);

        // stopping all downloads shuts the old pool down
        Field pool = ImageDownloader.class.getDeclaredField("executorService");
        pool.setAccessible(true);
        ExecutorService old = (ExecutorService) pool.get(null);
        ImageDownloader.StopAllDownloads();
        assertTrue(old.isShutdown());
    }

    @Test
    public void imageDownloaderSimpleDownloadsAndStopsAll() throws Exception {
        boolean[] done = {false};
        ImageDownloaderSimple async = new ImageDownloaderSimple();
        async.DownloadImage(server.url("/async.png"), true, () -> done[0] = true);
        idleUntil(() -> done[0]);
        // The asynchronous download's file matches the served PNG byte for byte.
        assertArrayEquals(png, Files.readAllBytes(async.downloadedFile().toPath()));

        File local = new File(Application.context.getCacheDir(), "sync.png");
        // The synchronous call writes the image to the path it is given.
        new ImageDownloaderSimple().DownloadImage_Sync(server.url("/sync.png"), true, local.getPath());
        assertArrayEquals(png, Files.readAllBytes(local.toPath()));
        File missing = new File(Application.context.getCacheDir(), "missing.png");
        new ImageDownloaderSimple().DownloadImage_Sync(LoopbackServer.unreachableUrl("/x.png"), true, missing.getPath());
        // An unreachable server leaves no file at the target path.
        assertFalse(missing.exists());
        // another download is writing the file: the synchronous call waits for it and returns with the image
        File shared = new File(Application.context.getCacheDir(), "shared.png"), writing = new File(shared + ".downloading");
        Files.write(writing.toPath(), new byte[]{1});
        // After 300 ms this thread writes the finished image and then removes the marker.
        new Thread(() -> {
            try { Thread.sleep(300); Files.write(shared.toPath(), png); } catch (Exception ignored) { }
            writing.delete();
        }).start();
        new ImageDownloaderSimple().DownloadImage_Sync(server.url("/shared.png"), false, shared.getPath());
        // The file exists as soon as the synchronous call returns.
        assertTrue(shared.exists());
        ImageDownloaderSimple cached = new ImageDownloaderSimple();
        cached.DownloadImage(server.url("/async.png"), false, null);    // served from the file downloaded above

        // every running download stops, none is finished
        boolean[] finished = {false, false};
        ImageDownloaderSimple first = new ImageDownloaderSimple(), second = new ImageDownloaderSimple();
        first.DownloadImage(server.url("/slow1.png"), true, () -> finished[0] = true);
        second.DownloadImage(server.url("/slow2.png"), true, () -> finished[1] = true);
        // Polls at 10 ms, for at most 5 s, until the server has recorded four requests, then stops
        // all downloads.
        for (int i = 0; i < 500 && server.seen.size() < 4; i++) Thread.sleep(10);
        ImageDownloaderSimple.StopAllDownloads();
        // The latch is counted down only after the stop, so the slow answers arrive for downloads
        // that are already stopped.
        release.countDown();
        // Half a second of real time, then a full drain of the looper, so any finish callback
        // would already have run.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new boolean[]{false, false}, finished);
        assertFalse(first.downloadedFile().exists() || second.downloadedFile().exists());
        // nothing part-downloaded is left, so the stopped image downloads again
        assertFalse(new File(first.downloadedFile() + ".downloading").exists());
        boolean[] again = {false};
        // The latch is already released, so this repeat of /slow1 downloads without blocking.
        new ImageDownloaderSimple().DownloadImage(server.url("/slow1.png"), true, () -> again[0] = true);
        idleUntil(() -> again[0]);
        assertTrue(again[0]);
        // finished downloaders are no longer listed, so stopping all left them usable
        int[] reused = {0};
        // Both earlier downloaders start new downloads after StopAllDownloads.
        async.DownloadImage(server.url("/async.png"), false, () -> reused[0]++);
        cached.DownloadImage(server.url("/async.png"), false, () -> reused[0]++);
        idleUntil(() -> reused[0] == 2);
        assertEquals(2, reused[0]);
    }

    @Test
    public void imageGetterFeedsHtmlImages() throws Exception {
        // Html.fromHtml asks the ImageGetter for the img source, and the span's drawable bounds
        // take the PNG's 4x3 size.
        Spanned html = Html.fromHtml("<img src=\"" + server.url("/c.png") + "\">", new ImageGetter(), null);
        ImageSpan[] spans = html.getSpans(0, html.length(), ImageSpan.class);
        assertEquals(4, spans[0].getDrawable().getBounds().width());
        assertEquals(3, spans[0].getDrawable().getBounds().height());
        // With nothing listening, the getter returns null instead of a drawable.
        assertNull(new ImageGetter().getDrawable(LoopbackServer.unreachableUrl("/d.png")));
    }
}
