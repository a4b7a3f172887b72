package com.galneno.controls.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

/**
 * Plays an android.graphics.Movie centred in the view. The movie is scaled down to fit the measure
 * limits but never enlarged. While it plays and is visible, each draw schedules the next frame.
 */
public class nvkImageGifView extends View implements CommonViewInterface {


	public static interface Events {
		public void OneLoopCompleted();
		public void MovieStarted();
	}


	private Movie mMovie;

	private long mMovieStart;

	private boolean single_shot;

	private boolean one_loop_completed;
	
	private int mCurrentAnimationTime = 0;

	private float mLeft;

	private float mTop;

	private float mScale;

	private int mMeasuredMovieWidth;

	private int mMeasuredMovieHeight;

	private volatile boolean mPaused = false;

	private boolean mVisible = true;

	@SuppressLint("NewApi")
	public nvkImageGifView(final Context context) {
		this(context, null);
	}

	public nvkImageGifView(final Context context, final AttributeSet attrs) {
		this(context, attrs, R.styleable.CustomTheme_ImageGifViewStyle);
	}

	public nvkImageGifView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setViewAttributes(context, attrs, defStyle);
	}

	/**
	 * Starts playing the GIF
	 */
	public void Play()
	{
		setPaused(false);
	}

	@Override
	public void ForceDestroy() {
	}

	private nvkImageGifView.Events events;

	public void SetEvents(nvkImageGifView.Events event)
	{
		events = event;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setViewAttributes(final Context context,
			final AttributeSet attrs, final int defStyle) {

		// Movie drawing requires software rendering
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		final TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.nvkImageGifView, defStyle, R.style.Widget_ImageGifView);

		mMovieResourceId = array.getResourceId(R.styleable.nvkImageGifView_gif, -1);
		mPaused = array.getBoolean(R.styleable.nvkImageGifView_paused, false);
		single_shot = array.getBoolean(R.styleable.nvkImageGifView_single_shot, false);

		// A single-shot movie always starts paused and only begins once Play() or setPaused(false)
		// is called.
		if (single_shot)
		{
			mPaused = true;
		}

		array.recycle();

		if (mMovieResourceId != -1) {
			mMovie = Movie.decodeStream(getResources().openRawResource(
					mMovieResourceId));
		}
	}

	/** The id of the movie resource that should be displayed. */
	private int mMovieResourceId;

	/**
	 * Sets the resource id of the {@link Movie} to be displayed.
	 * 
	 * @param movieResId
	 *            id of the {@link Movie} resource to be displayed.
	 */
	@SuppressWarnings("deprecation")
	public void setMovieResource(final int movieResId) {
		this.mMovieResourceId = movieResId;
		mMovie = Movie.decodeStream(getResources().openRawResource(
				mMovieResourceId));
		requestLayout();
	}

	/**
	 * Sets the movie that sould be displayed.
	 * 
	 * @param movie
	 *            instance of the {@link android.graphics.Movie} to be displayed.
	 */
	public void setMovie(final Movie movie) {
		this.mMovie = movie;
		requestLayout();
	}

	/** @return Instance of the {@link android.graphics.Movie} which is displayed. */
	public Movie getMovie() {
		return mMovie;
	}

	/**
	 * Sets the time that is taken for the animation shown (if the content is a
	 * gif).
	 * 
	 * @param time
	 *            the animation's time to display.
	 */
	public void setMovieTime(final int time) {
		mCurrentAnimationTime = time;
		invalidate();
	}

	/**
	 * @param paused
	 *            pause or resume movie
	 */
	public void setPaused(final boolean paused) {
		this.mPaused = paused;
		if (!paused) {
			// The start time is moved back by the current position so that resuming continues from
			// the same frame. Paused at 400 ms and resumed at uptime 10000, the start becomes 9600
			// and the next frame is at 400 ms.
			mMovieStart = android.os.SystemClock.uptimeMillis()
					- mCurrentAnimationTime;
		}
		invalidate();
	}

	/** @return true if paused */
	public boolean isPaused() {
		return this.mPaused;
	}


	@SuppressLint("NewApi")
	public void SetSoftwareAccelaration(boolean Value)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			if (Value)
			{
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}else
			{
				// Enable Hardware Acceleration
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
	}


	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		if (mMovie != null) {
			final int movieWidth = mMovie.width();
			final int movieHeight = mMovie.height();

			/*
			 * Calculate horizontal Scale
			 */
			float scaleH  = 1f;

			final int measureModeWidth = MeasureSpec
					.getMode(widthMeasureSpec);

			if (measureModeWidth != MeasureSpec.UNSPECIFIED) {
				final int maximumWidth = MeasureSpec
						.getSize(widthMeasureSpec);
				if (movieWidth > maximumWidth) {
					// A factor above 1 means the movie must shrink. A movie 400 wide with a limit
					// of 200 gives 2. Without a limit (UNSPECIFIED) the factor stays at 1.
					scaleH = (float) movieWidth
							/ (float) maximumWidth;
				}
			}

			/*
			 * calculate vertical scale
			 */
			float scaleW  = 1f;
			final int measureModeHeight = MeasureSpec
					.getMode(heightMeasureSpec);

			if (measureModeHeight != MeasureSpec.UNSPECIFIED) {
				final int maximumHeight = MeasureSpec
						.getSize(heightMeasureSpec);
				if (movieHeight > maximumHeight) {
					scaleW = (float) movieHeight
							/ (float) maximumHeight;
				}
			}

			/*
			 * Calculate overall scale
			 */
			mScale = 1f / Math.max(scaleH, scaleW);

			mMeasuredMovieWidth = (int) (movieWidth * mScale);
			mMeasuredMovieHeight = (int) (movieHeight * mScale);

			setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
		} else {
			/*
			 * No movie set, just set minimum available size.
			 */
			setMeasuredDimension(getSuggestedMinimumWidth(),
					getSuggestedMinimumHeight());
		}

	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t,
			final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		// Calculate Left and Top for drawing
		mLeft = (getWidth() - mMeasuredMovieWidth) / 2.0f;
		mTop = (getHeight() - mMeasuredMovieHeight) / 2.0f;
		mVisible = getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (mMovie != null) {
			if (!mPaused) {
				updateAnimationTime();
				drawMovieFrame(canvas);
				// This keeps the animation loop running. It stops once mVisible is false, and the
				// visibility callbacks restart it.
				invalidateView();
			} else {
				drawMovieFrame(canvas);
			}
		}
	}

	@SuppressLint("NewApi")
	private void invalidateView()
	{
		if (mVisible) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postInvalidateOnAnimation();
			} else {
				invalidate();
			}
		}
	}

	public void ForceRedraw() {

		// A start time of 0 makes updateAnimationTime take the current uptime as the new start, so
		// playback restarts at frame 0.
		mMovieStart = 0;
		mCurrentAnimationTime = 0;

		setVisibility(View.VISIBLE);
		mVisible = true;

		// Re-attach the view to its parent to force a reset
		if (getParent() != null)
		{
			try
			{
				// The parent is kept first, because getParent() is null once the view is removed.
				final ViewGroup parent = (ViewGroup) getParent();
				final int index = parent.indexOfChild(this);
				parent.removeView(this);
				parent.addView(this, index);
			}
			catch(Exception ee)
			{
				ErrorHandler.PrintError(ee);
			}
		}

		// With no movie set there is no time to update, as in onDraw.
		if (mMovie != null) updateAnimationTime();
		forceLayout();

		invalidateView();
		postInvalidate();


	}

	@SuppressLint("NewApi")
	private void updateAnimationTime() {
		final long now = SystemClock.uptimeMillis();

		// A start time of 0 means no frame has been timed yet.
		if (mMovieStart == 0)
		{ // first time
			mMovieStart = now;
		}

		int dur = mMovie.duration();
		if (dur == 0) {
			// A duration of 0 would make the modulo below throw ArithmeticException, so 1000 ms is
			// used instead.
			dur = DEFAULT_MOVIEW_DURATION;
		}

		mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);

		// A loop counts as complete in the last 2% of the duration: with 1000 ms, from 980 ms on.
		// Every frame drawn in that window fires the event again.
		if (mCurrentAnimationTime > 0 && ( (int)(dur*.98) )  <= mCurrentAnimationTime)
		{
			one_loop_completed = true;
			if (events != null)
			{
				events.OneLoopCompleted();
			}

		}

		// The start is the first 1% of the duration, frame 0 included: with 1000 ms, below 10 ms.
		if (mCurrentAnimationTime < dur * 0.01)
		{
			if (events != null)
			{
				events.MovieStarted();
			}
		}

	}


	/**
	 * return true if this movie view has completed one loop
	 */
	public boolean HasCompleteOneLoop()
	{
		return one_loop_completed;
	}

	/**
	 * Draw current GIF frame
	 * */
	private void drawMovieFrame(final Canvas canvas) {
		mMovie.setTime(mCurrentAnimationTime);

		canvas.save();
		canvas.scale(mScale, mScale);
		// The offsets are divided by mScale because the canvas is already scaled. An mLeft of 10
		// with mScale 0.5 is drawn at 20, which lands on 10 screen pixels.
		mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
		canvas.restore();

	}

	@Override
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// With the screen off the frame loop stops until the state changes again.
			mVisible = screenState == SCREEN_STATE_ON;
		} else {
			mVisible = true;
		}
		invalidateView();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		mVisible = visibility == View.VISIBLE;
		invalidateView();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		mVisible = visibility == View.VISIBLE;
		invalidateView();
	}

	private static final int DEFAULT_MOVIEW_DURATION = 1000;

}
