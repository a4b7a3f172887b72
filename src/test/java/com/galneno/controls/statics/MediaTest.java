/*
 * Tests Media's tap feedback, sound playback with fades on players the caller owns, volume and
 * mute, and video thumbnails, all under Robolectric shadows. Time is driven by idling the main
 * looper, so delayed restores and fade steps run only when idle() moves the clock forward.
 * DevicePlayer adds the ordering checks that the shadow player lacks, so any Media call out of
 * order throws. Each data source the test plays is first registered with a MediaInfo whose
 * duration is 5000 ms, which is the length the shadow player reports.
 */
package com.galneno.controls.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** L23 Media: click effects, play / stop / fade sounds, volume, thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private final Context context = Application.context;

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due within that
     * time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Keeps the device's order, which the shadow does not: data source only when idle, start once prepared. */
    static class DevicePlayer extends MediaPlayer {
        /**
         * idle starts as true, like a fresh player, and prepared starts as false until prepare()
         * succeeds.
         */
        boolean idle = true, prepared;
        @Override public void reset() { super.reset(); idle = true; prepared = false; }
        @Override public void prepare() throws IOException { super.prepare(); prepared = true; }
        /**
         * Calling start before prepare throws, so a Media helper that skips prepare fails the
         * test.
         */
        @Override public void start() { if (!prepared) throw new IllegalStateException("not prepared"); super.start(); }
        @Override public void setDataSource(Context context, Uri uri) throws IOException {
            if (!idle) throw new IllegalStateException("not idle");
            super.setDataSource(context, uri);
            idle = false;
        }
    }

    @Test
    public void clickEffects() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        View view = new View(activity);
        ImageView image = new ImageView(activity);
        layout.addView(view);
        layout.addView(image);
        activity.setContentView(layout);                                   // posted restores need attached views
        view.setBackgroundColor(0xFF112233);
        Media.ClickEffect(view);
        // While the effect is active, the view's background is expected to be this pressed colour.
        assertEquals(0x77CCCCCC, ((ColorDrawable) view.getBackground()).getColor());
        Media.ClickEffect(view);                                           // a second tap within the 100 ms
        // Waiting 150 ms goes past the 100 ms window. The test expects the original colour back,
        // not the pressed colour that the second tap found in place.
        idle(150);
        assertEquals(0xFF112233, ((ColorDrawable) view.getBackground()).getColor());

        Media.ClickEffect(image);
        // For an ImageView the effect is a colour filter instead of a background change.
        assertNotNull(image.getColorFilter());
        idle(150);
        assertNull(image.getColorFilter());

        Media.ImageClickEffect(image);
        assertNotNull(image.getColorFilter());
        // ImageClickEffect is expected to clear its tint within 10 ms, much sooner than
        // ClickEffect's 100 ms.
        idle(10);
        assertNull(image.getColorFilter());                                // the red tint is cleared, the image stays
    }

    @Test
    public void playFadeAndStopWithCallersPlayer() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The music stream is set to level 7, and GetSystemVolumeLevel is expected to return that
        // same level as a float.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertEquals(7f, Media.GetSystemVolumeLevel(), 0f);

        int sound = 0x7f0f0001;
        File file = new File(context.getCacheDir(), "sound.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                Uri.parse("android.resource://" + context.getPackageName() + "/" + sound)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(5000, 0));

        MediaPlayer mp = new DevicePlayer();
        assertSame(mp, Media.PlaySoundResource(sound, mp, true, 1000));
        assertTrue(mp.isPlaying());
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0.01f);         // a fade-in starts silent
        idle(1100);
        // After 1100 ms, which is past the 1000 ms fade, the volume has climbed from 0 to full.
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0.01f);

        Media.PlaySoundFile(file, mp);                                     // the same player, next sound
        assertTrue(mp.isPlaying());
        // The player now reports the file as its data source. Since DevicePlayer refuses a second
        // data source unless reset, this shows Media reset the player first.
        assertEquals(DataSource.toDataSource(context, Uri.fromFile(file)), shadowOf(mp).getDataSource());

        Media.StopAudio(mp, 500);                                          // fade out, then stop and release
        idle(600);
        // END is the state the shadow player takes after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());

        MediaPlayer faded = new DevicePlayer(), faded_file = new DevicePlayer(); // a non-looping fade-in is released at its end
        Media.PlaySoundResource(sound, faded, true, 1000);
        Media.PlaySoundFile(file, faded_file, true);
        // Waiting 5100 ms goes past the 5000 ms duration registered above, so playback completes
        // and both players are expected to be released.
        idle(5100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(faded).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(faded_file).getState());
    }

    @Test
    public void volumeAndThumbnail() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Media.MuteSounds();
        // Muting acts on STREAM_SYSTEM, which is the stream checked here and after unmuting.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        Media.UnmuteSounds();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));

        String video = new File(context.getCacheDir(), "clip.mp4").getAbsolutePath();
        // The metadata is keyed by the absolute path string, so the thumbnail call has to look the
        // clip up by that same path.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The frame is registered at 1,000,000 microseconds, which is 1 s and the middle of the
        // 2000 ms duration set above.
        ShadowMediaMetadataRetriever.addFrame(video, 1_000_000L, frame);
        assertEquals(64, Media.GetVideoThumbnail(new File(video)).getWidth());
        // A file with no registered metadata is expected to give null instead of throwing.
        assertNull(Media.GetVideoThumbnail(new File(context.getCacheDir(), "missing.mp4")));
    }
}
