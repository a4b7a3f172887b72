/*
 * Static helpers for short click feedback on views, for sound playback and for a few media
 * utilities. Click feedback swaps a view's background or colour filter and restores it from a
 * posted runnable; a static flag or a static list of views blocks overlapping calls while an
 * effect is still showing. Sound playback creates or reuses a MediaPlayer, can fade its volume
 * with a ValueAnimator, and passes non-looping players to StopAudio when they finish. The other
 * methods wrap muting and volume queries in AudioManager, lookup of a path from a content URI,
 * video thumbnails and player reset, and most of them report caught exceptions to ErrorHandler.
 */
package com.galneno.controls.statics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;

public class Media 
{
	/**
	 * Shared by all views, so only one visualizeClickEvent runs at a time. The flag is set before
	 * the work starts and is cleared only inside the posted restore runnable.
	 */
	public static boolean visualizeClickEventRunning = false;	
	/**
	 * Animate Click event manually (instead of using android:clickable="true").
	 */
	public static void visualizeClickEvent(final View view)
	{
		// A sound resource id of 0 means no sound is played.
		visualizeClickEvent(view, 0);
	}
	
	/**
	 * Animate Click event manually (instead of using android:clickable="true").
	 */
	public static void visualizeClickEvent(final View view, int SoundResourceId)
	{
		if (visualizeClickEventRunning) return;
		visualizeClickEventRunning = true;		
	    try
	    {
	        // Setting a new background can replace the padding that came from the old drawable, so
	        // the background and all four padding values are saved first and put back later.
	        final Drawable previousBackground = view.getBackground();
	        final int previousPaddingTop = view.getPaddingTop();
	        final int previousPaddingBottom = view.getPaddingBottom();
	        final int previousPaddingLeft = view.getPaddingLeft();
	        final int previousPaddingRight = view.getPaddingRight();
	        view.setBackgroundResource(0);
	        // The highlight is semi-transparent (alpha 0x55). One colour is used up to API level
	        // GINGERBREAD_MR1 and a different one on later versions.
	        view.setBackgroundColor(Color.parseColor((Compatibility.AndroidAPIVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) ? "#55FEAA0C" : "#550092f4"));
	        view.invalidate();
	        
			if (SoundResourceId != 0) PlaySoundResource(SoundResourceId);
			
			// Restore the previous background and padding on the next UI pass
			{
			    // The restore is posted to the view's message queue, so the highlight stays
			    // visible only until that queued pass runs.
			    view.post(new Runnable() 
	            {
	                @Override
	                public void run()
	                {
	                    try
	                    {
	                        view.invalidate();
	                        // When there was no background drawable, transparent colour 0 is set
	                        // instead.
	                        if (previousBackground == null) view.setBackgroundColor(0);
	                        else Views.setBackground(view, previousBackground);
	                        view.setPadding(previousPaddingLeft, previousPaddingTop, previousPaddingRight, previousPaddingBottom);
	                        view.invalidate();
	                    }
	                    catch (Exception e) { ErrorHandler.PrintError(e); }
	                    // This sits outside the inner try, so a failed restore still clears the
	                    // flag and the next click can animate.
	                    visualizeClickEventRunning = false;
	                }
	            });
			}
	    }
	    catch (Exception e) { ErrorHandler.PrintError(e); }
	}
	
	/**
	 * Views whose ClickEffect is still active. The guard applies to each view, unlike
	 * visualizeClickEventRunning: a second tap on the same view within 100 ms is ignored, so it
	 * can't capture the grey background as the one to restore.
	 */
	public final static ArrayList<View> click_effect_views = new ArrayList<View>();
	
	public static void ClickEffect(final View view)
	{
		if (view == null) return;
		if (click_effect_views.contains(view)) return;
		click_effect_views.add(view);
		try
        {
			// ImageViews are darkened with a multiply colour filter. Any other view has its
			// background replaced with translucent grey. In both cases the change is undone after
			// 100 ms.
			if (view instanceof ImageView)
			{
				((ImageView)view).setColorFilter(0x77333333, PorterDuff.Mode.MULTIPLY);
				view.postDelayed(new Runnable() { @Override public void run() {
					try
			        {
						((ImageView)view).setColorFilter(null);
			        }
					catch (Exception e) { }
					try
					{
						((ImageView)view).clearColorFilter();
			        }
					catch (Exception e) { }
					// The view is removed even when clearing the filter failed, so later taps on
					// it still work.
					click_effect_views.remove(view);
				}} , 100);				
			}
			else
			{
		        // Only the background is saved here, not the padding.
		        final Drawable background = view.getBackground();		        
		        view.setBackgroundResource(0);
		        view.setBackgroundColor(0x77CCCCCC);
		        view.invalidate();
		        view.postDelayed(new Runnable() { @Override public void run() {
		        	try
		            {
		        		Views.setBackground(view, background);
		            }
		        	catch (Exception e) { }
		        	click_effect_views.remove(view);
				}} , 100);
			}
        }
		catch (Exception e) { ErrorHandler.PrintError(e); }
	}
	
	/**
	 * Tints the image red with a multiply filter and clears it on the next posted pass. There is
	 * no re-entry guard, and all exceptions are ignored.
	 */
	public static void ImageClickEffect(final ImageView view)
	{
		if (view == null) return;
		try
        {
			{
				view.setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
			}
			view.post(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	try
	            	{
						view.clearColorFilter();
	            	}
	            	catch (Exception e) { }
	            }
	        });
        }
		catch (Exception e) { }
	}
	
	/**
	 * The overloads chain down to the five-argument form. The defaults are a new player, no fade,
	 * a fade duration of 0 and no looping.
	 */
	public static MediaPlayer PlaySoundResource(final int raw_resource_id) {
		return PlaySoundResource(raw_resource_id, null, false, 0);
	}
	
	public static MediaPlayer PlaySoundResource(final int raw_resource_id, MediaPlayer mp) {
		return PlaySoundResource(raw_resource_id, mp, false, 0);
	}
	
	public static MediaPlayer PlaySoundResource(final int raw_resource_id, final MediaPlayer mp_in, boolean fade_in)
	{
		// When a fade is requested without a duration, 1000 ms is used.
		return PlaySoundResource(raw_resource_id, mp_in, fade_in, 1000);
	}
	
	public static MediaPlayer PlaySoundResource(final int raw_resource_id, final MediaPlayer mp_in, final boolean fade_in, final long fade_duration)
	{
		return PlaySoundResource(raw_resource_id, mp_in, fade_in, fade_duration, false);
	}
	
	public static MediaPlayer PlaySoundResource(final int raw_resource_id, final MediaPlayer mp_in, final boolean fade_in, final long fade_duration, final boolean loop)
	{
		MediaPlayer mp = mp_in;
		try
		{
			// MediaPlayer.create returns a player that is already prepared. A supplied player is
			// reset instead, pointed at an android.resource URI built from the package name and
			// resource id, and prepared synchronously.
			if (mp == null) {
				mp = MediaPlayer.create(Application.context, raw_resource_id);
			}
			else {
				mp.reset();
				mp.setDataSource(Application.context, Uri.parse("android.resource://" + Application.context.getPackageName() + "/" + raw_resource_id));
				mp.prepare();
			}
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setLooping(loop);
			mp.start();
			// With a fade, FadeAudio raises the volume: it receives !loop as its release flag.
			if (fade_in) FadeAudio(mp, fade_in, fade_duration, !loop);
			// Non-looping players, faded in or not, are released on completion. A looping
			// player must be stopped by the caller. The returned player may already be
			// released once playback ends.
			if (!loop) {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						StopAudio(mp);
					}
				});
			}
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
        // Returns the player, or null if create failed. If an exception was raised part-way, the
        // player is returned as far as it got.
        return mp;
	}
	
	public static void PlaySoundFile(final File fileSound) {
		PlaySoundFile(fileSound, null, false, 0);
	}
	
	public static void PlaySoundFile(final File fileSound, final MediaPlayer mp_in) {
		PlaySoundFile(fileSound, mp_in, false, 0);
	}
	
	public static void PlaySoundFile(final File fileSound, final MediaPlayer mp_in, boolean fade_in)
	{
		PlaySoundFile(fileSound, mp_in, fade_in, 1000);
	}
	
	public static void PlaySoundFile(final File fileSound, final MediaPlayer mp_in, boolean fade_in, long fade_duration)
	{
		PlaySoundFile(fileSound, mp_in, fade_in, fade_duration, false);
	}
	
	public static void PlaySoundFile(final File fileSound, final MediaPlayer mp_in, final boolean fade_in, final long fade_duration, final boolean loop)
	{
		// Playback always runs on the main thread. When called from another thread, the method
		// returns before playback has started, so there is no player to return.
		Runnable run_play = () -> {
			try
			{
				MediaPlayer mp = mp_in;
				if (mp == null) {
					mp = MediaPlayer.create(Application.context, Uri.fromFile(fileSound));
				}
				// This tests mp_in, not mp. A player created just above is used as it is, while a
				// caller's player is reset and loaded again.
				if (mp_in != null) {
					mp.reset();
					mp.setDataSource(Application.context, Uri.fromFile(fileSound));
					mp.prepare();
				}
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setLooping(loop);
				mp.start();
				if (fade_in) FadeAudio(mp, fade_in, fade_duration, !loop);
				if (!loop) {
					mp.setOnCompletionListener(mp1 -> StopAudio(mp1));
				}
			}
			catch (Exception e) { ErrorHandler.PrintError(e); }
		};
		if (Threads.isMainThread()) run_play.run();
		else Threads.RunOnUI(run_play);
	}
	
	/**
	 * Only STREAM_SYSTEM is muted. Playback here uses STREAM_MUSIC, so it is not affected.
	 */
	public static void MuteSounds() {
		try {
			((AudioManager)Application.context.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
	}
	
	public static void UnmuteSounds() {
		try {
			((AudioManager)Application.context.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
	}
	
	/**
	 * Returns the DATA column of the first row, or null when the query gives no cursor. An empty
	 * cursor makes getString throw, which is caught, so the result is null. The cursor is closed
	 * in its own try so that a failure to close does not change the result.
	 */
	public static String GetFilePathFromURI(Context context, Uri contentUri)
	{
		Cursor cursor = null;
		String ret = null;
		try
		{
			//Get the file path from URI
			final String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			if (cursor == null) return null;
			final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			ret = cursor.getString(column_index);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
		try
		{
			if (cursor != null) cursor.close();
		}
		catch (Exception e)
		{
			
		}
		return ret;
	}
	
	
	public static Bitmap GetVideoThumbnail(File file_video)
	{
		try
		{
			// MICRO_KIND asks for the smallest thumbnail size. Null is returned if an exception is
			// raised.
			return ThumbnailUtils.createVideoThumbnail(file_video.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
		}
		catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        return null;
	}
	
	/**
	 * Resets the media player and reattaches it to the video view's surface.
	 */
	public static void MediaPlayerReset(MediaPlayer mp, VideoView vv)
	{
		try
		{
			// The surface is detached before reset and attached again afterwards, so the player
			// keeps drawing into the VideoView. The caller must still set a data source and
			// prepare.
			mp.setDisplay(null);
			mp.reset();
			mp.setDisplay(vv.getHolder());
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	public static void StopAudio(MediaPlayer mp) {
		try {
			// Stop is called only while the player is playing. Release is tried whenever the
			// player is non-null, in its own try, so it runs even if stop fails. After this the
			// player cannot be reused.
			if (mp != null && mp.isPlaying()) mp.stop();
		}
		catch (Exception e) { }
		if (mp != null) try { mp.release(); }
		catch (Exception e) { }
	}
	
	public static void StopAudio(MediaPlayer mp, long duration) {
		// A positive duration fades the sound out and then releases the player. A duration of zero
		// or less stops and releases it at once.
		if (duration > 0) FadeOutAudio(mp, duration);
		else StopAudio(mp);
	}
	
	public static ValueAnimator FadeOutAudio(MediaPlayer mp, long duration) {
		return FadeAudio(mp, false, duration, true);
	}
	
	public static ValueAnimator FadeInAudio(MediaPlayer mp, long duration) {
		return FadeAudio(mp, true, duration, true);
	}
	
	public static ValueAnimator FadeAudio(final MediaPlayer mp, boolean fade_in, long duration) {
		return FadeAudio(mp, fade_in, duration, true);
	}
	
	public static ValueAnimator FadeAudio(final MediaPlayer mp, boolean fade_in, long duration, boolean release)
	{
		if (mp == null) return null;
		try
        {
			// Animates the player volume from 0 to 1 for fade-in or from 1 to 0 for fade-out,
			// setting both channels on every frame.
			final ValueAnimator va = ValueAnimator.ofFloat((fade_in) ? 0 : 1, (fade_in) ? 1 : 0);
			va.setDuration(duration);
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					try {
						mp.setVolume((float)animation.getAnimatedValue(), (float)animation.getAnimatedValue());
					}
					catch (Exception e) { }
				}
			});
	        // Only a fade-out with release stops the player when the animation ends. A fade-in
	        // never releases the player here, whatever the flag says.
	        if (!fade_in && release) {
	            va.addListener(new AnimatorListenerAdapter() {
	                @Override
	                public void onAnimationEnd(Animator animation) {
	                    StopAudio(mp);
	                }
	            });
	        }
	        va.start();
	        // Callers can cancel the returned animator. A cancelled ValueAnimator still calls
	        // onAnimationEnd, so a cancelled fade-out with release still stops and releases the
	        // player.
	        return va;
        }
		catch (Exception e) { ErrorHandler.PrintError(e); }
		return null;
	}
	
	public static float GetSystemVolumeLevel()
	{
		try
		{
			// Returns the raw volume index of STREAM_MUSIC as a float, from 0 up to the stream's
			// maximum, not a fraction. If the call fails, 1f is returned.
			return ((AudioManager)Application.context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		catch (Exception e) { }
		return 1f;
	}
}
