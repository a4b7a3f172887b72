/*
 * Cross-fades through a set of images, from URLs or drawable resources, by stacking two full-size
 * ImageViews and fading the front one in or out, with a row of bullet dots marking the current
 * image. Setting a set loads the first image into the back view and the second into the hidden
 * front view. Each toggle moves showingIndex, loads that image into whichever view is about to be
 * seen, then fades viewFront. When a fade ends, runSchedule posts runToggle after toggleDelay,
 * which calls FadeToNext again, so the cycle repeats while allowFade stays true. ScheduleFade
 * starts the cycle; StopFade and ClearPendingRunnables break it.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

public class nvkImageFader2 extends FrameLayout implements CommonViewInterface {

    /**
     * When true, each touch-down asks the parent not to intercept the rest of the gesture (see
     * onInterceptTouchEvent).
     */
    public boolean DisallowParentsTouchEvents = false;
    /**
     * Gate checked by every fade entry point and by both runnables; setting it false lets the
     * running cycle die at its next check.
     */
    public boolean allowFade = true;

    /**
     * Duration handed to Animations.FadeIn and FadeOut on each toggle.
     */
    public int fadeDuration = 1000;

    /**
     * Milliseconds, since it goes to postDelayed; the pause counts from the end of a fade, so one
     * full step takes roughly fadeDuration plus toggleDelay.
     */
    public int toggleDelay = 7000;

    public boolean showBullets = true;

    /**
     * Applied as the bullet container's FrameLayout gravity; the default pins the bullets to the
     * bottom-right corner.
     */
    public int bulletsGravity = Gravity.BOTTOM | Gravity.RIGHT;

    /**
     * Where both sets are non-null, the index and loading code tests the URL set first, so it
     * wins.
     */
    private String[] ImageUrlSet;
    private int[] ImageResourceSet;

    /**
     * With true, detaching from the window leaves the children and references in place; with
     * false, detach calls ForceDestroy.
     */
    public boolean keep_contents = true;

    /**
     * Position in the active set of the image now shown, or now being faded in.
     */
    private int showingIndex;
    /**
     * True while viewFront is the visible layer; each toggle flips it to choose which view
     * receives the next image.
     */
    private boolean showingfront = false;

    private Context context;
    /**
     * viewFront is added after viewBack, so it draws on top; its visibility decides which image
     * the user sees.
     */
    private ImageView viewBack, viewFront;
    private LinearLayout viewBulletContainer;

    /**
     * This constructor reads no attributes, so the field defaults above apply.
     */
    public nvkImageFader2(Context context) {
        super(context);
        this.context = context;
        InitializeLayout();
    }
    public nvkImageFader2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attributes are read before the layout is built so that showBullets and bulletsGravity
        // affect the new bullet container.
        InitializeProperties(context, attrs);
    }
    public nvkImageFader2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        InitializeProperties(context, attrs);
    }
    private void InitializeProperties(Context context, AttributeSet attrs) {
        // Each attribute that is absent falls back to the field's current value.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkImageFader);
        DisallowParentsTouchEvents = a.getBoolean(R.styleable.nvkImageFader_disallowParentsTouchEvents, DisallowParentsTouchEvents);
        allowFade = a.getBoolean(R.styleable.nvkImageFader_allowFade, allowFade);
        showBullets = a.getBoolean(R.styleable.nvkImageFader_showBullets, showBullets);
        fadeDuration = a.getInt(R.styleable.nvkImageFader_fadeDuration, fadeDuration);
        toggleDelay = a.getInt(R.styleable.nvkImageFader_toggleDelay, toggleDelay);
        bulletsGravity = a.getInt(R.styleable.nvkImageFader_bulletsGravity, bulletsGravity);
        a.recycle();
        InitializeLayout();
    }
    /**
     * Destroy nulls both sets before InitializeLayout runs, so nothing is reloaded; the caller
     * must set images again.
     */
    public void Reset() {
        Destroy();
        InitializeLayout();
    }
    public void Destroy() {
        // Drawables are recycled while the views are still attached, before removeAllViews drops
        // them.
        Bitmaps.RecycleViewDrawables(this);
        removeAllViews();
        viewBack = null;
        viewFront = null;
        viewBulletContainer = null;
        ImageUrlSet = null;
        ImageResourceSet = null;
    }
    /**
     * Child order gives the stacking: back view first, front view over it, bullets over both.
     */
    private void InitializeLayout() {
        try {
            viewBack = new ImageView(context);
            addView(viewBack, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            viewBack.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewBack.setDrawingCacheEnabled(false);

            viewFront = new ImageView(context);
            addView(viewFront, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            viewFront.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Starting invisible lets the back view, holding image 0, show first.
            viewFront.setVisibility(INVISIBLE);
            viewFront.setDrawingCacheEnabled(false);

            viewBulletContainer = new LinearLayout(context);
            addView(viewBulletContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            viewBulletContainer.setVisibility(showBullets == false ? GONE : VISIBLE);
            viewBulletContainer.setPadding(Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05);
            ((LayoutParams)viewBulletContainer.getLayoutParams()).gravity = bulletsGravity;
            viewBulletContainer.requestLayout();

            // Reapplies a set kept from before; at construction and after Destroy both are null,
            // so nothing loads.
            if(ImageUrlSet != null)
                SetImageUrlSet(ImageUrlSet);
            else if(ImageResourceSet != null)
                SetImageResourceSet(ImageResourceSet);
        } catch(Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Starts both downloads and returns at once; the callbacks set the bitmaps later. It does not
     * touch pending timers, so ScheduleFade is needed to start cycling.
     */
    public void SetImageUrlSet(final String[] ImageUrlSet) {
        try {
            this.ImageUrlSet = ImageUrlSet;
            // A new set starts again from its first image, on the back view.
            showingIndex = 0;
            showingfront = false;
            if(ImageUrlSet != null) {
                if(ImageUrlSet.length >= 1) {
                    // With one URL only the back view is filled; the front view stays empty.
                    final ImageDownloaderSimple dlBack = new ImageDownloaderSimple();
                    dlBack.DownloadImage(ImageUrlSet[0], false, new Runnable() {
                        @Override
                        public void run() {
                            Bitmaps.setBitmapFromFile(viewBack, dlBack.localFile);
                        }
                    });
                }
                if(ImageUrlSet.length >= 2) {
                    final ImageDownloaderSimple dlFront = new ImageDownloaderSimple();
                    dlFront.DownloadImage(ImageUrlSet[1], false, new Runnable() {
                        @Override
                        public void run() {
                            Bitmaps.setBitmapFromFile(viewFront, dlFront.localFile);
                        }
                    });
                }
                // One bullet per URL, with the first one lit.
                CreateBullets(ImageUrlSet.length);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is acted on, and false is always returned, so this view never takes the
        // gesture from its children.
        if(ev.getActionMasked() == MotionEvent.ACTION_DOWN && (DisallowParentsTouchEvents)) {
            final ViewParent viewParent = getParent();
            if(viewParent != null)
                viewParent.requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    /**
     * Unlike the URL path, images are set right away, with no download.
     */
    public void SetImageResourceSet(int[] resourceIds) {
        try {
            ImageResourceSet = resourceIds;
            showingIndex = 0;
            showingfront = false;
            if(resourceIds != null) {
                if(resourceIds.length >= 1)
                    viewBack.setImageResource(resourceIds[0]);
                if(ImageResourceSet.length >= 2)
                    viewFront.setImageResource(ImageResourceSet[1]);

                // One bullet per resource, with the first one lit.
                CreateBullets(ImageResourceSet.length);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Old bullets are removed first, so calling it again with a new count replaces the row rather
     * than adding to it.
     */
    private void CreateBullets(int howmany) {
        try {
            viewBulletContainer.removeAllViews();
            for(int i = 0; i < howmany; i++) {
                final View viewBullet = new View(this.context);
                viewBulletContainer.addView(viewBullet, new LinearLayout.LayoutParams(Metrics.DIPS_10+Metrics.DIPS_02, Metrics.DIPS_10+Metrics.DIPS_02));
                Views.setBackground(viewBullet, i == 0 ? R.drawable.bullet_on : R.drawable.bullet_off);
                ((LinearLayout.LayoutParams)viewBullet.getLayoutParams()).leftMargin = Metrics.DIPS_03;
                viewBullet.requestLayout();
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Lights only the bullet at showingIndex; an index past the child count leaves all of them
     * off.
     */
    private void HighlightBullet(int showingIndex) {
        try {
            for(int i = 0; i < viewBulletContainer.getChildCount(); i++) {
                Views.setBackground(viewBulletContainer.getChildAt(i), i == showingIndex ? R.drawable.bullet_on : R.drawable.bullet_off);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Moves showingIndex forward with wrap-around and prefetches the image after it. Example: 3
     * URLs at index 2 gives index 0 and pulling 1, so URL 1 is downloaded ahead and ActuallyFade
     * later finds its temp file.
     */
    private void SetNextIndex() {
        try {
            // A set with zero or one item never moves.
            if((ImageUrlSet != null && ImageUrlSet.length <= 1) ||
                    (ImageResourceSet != null && ImageResourceSet.length <= 1)) {
                return;
            }
            showingIndex++;
            if(ImageUrlSet != null && showingIndex > ImageUrlSet.length - 1)
                showingIndex = 0;
            else if (ImageResourceSet != null && showingIndex > ImageResourceSet.length - 1)
                showingIndex = 0;

            int pulling = showingIndex;
            pulling++;
            if(ImageUrlSet != null && pulling > ImageUrlSet.length - 1)
                pulling = 0;
            else if (ImageResourceSet != null && pulling > ImageResourceSet.length - 1)
                pulling = 0;

            // pre-download the image that will be shown after this one
            final String pullingURL = (ImageUrlSet != null && pulling < ImageUrlSet.length) ? ImageUrlSet[pulling] : null;
            // The prefetch passes a null callback; it only warms the temp-file cache that
            // ActuallyFade checks.
            if(pullingURL != null)
                new ImageDownloaderSimple().DownloadImage(pullingURL, false, null);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Mirror of SetNextIndex going backwards. Example: 3 URLs at index 0 gives index 2 and pulling
     * 1, which is the image shown on a further step back.
     */
    private void SetPreviousIndex() {
        try {
            if((ImageUrlSet != null && ImageUrlSet.length <= 1) ||
                    (ImageResourceSet != null && ImageResourceSet.length <= 1)) {
                return;
            }
            showingIndex--;
            if(ImageUrlSet != null) {
                if(showingIndex < 0)
                    showingIndex = ImageUrlSet.length - 1;
            } else if (ImageResourceSet != null) {
                if(showingIndex < 0)
                    showingIndex = ImageResourceSet.length - 1;
            }

            int pulling = showingIndex;
            pulling--;
            if(ImageUrlSet != null) {
                if(pulling < 0)
                    pulling = ImageUrlSet.length - 1;
            } else if (ImageResourceSet != null) {
                if(pulling < 0)
                    pulling = ImageResourceSet.length - 1;
            }

            // pre-download the image that will be shown after this one
            final String pullingURL = (ImageUrlSet != null && pulling < ImageUrlSet.length) ? ImageUrlSet[pulling] : null;
            if(pullingURL != null)
                new ImageDownloaderSimple().DownloadImage(pullingURL, false, null);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Fires after toggleDelay, or after the delay given to ScheduleFade. Rechecking allowFade here
     * lets StopFade end a wait that has already been posted.
     */
    private Runnable runToggle = new Runnable() {
        @Override
        public void run() {
            if(allowFade)
                FadeToNext();
        }
    };

    // runs after each fade animation and queues the next toggle
    private Runnable runSchedule = new Runnable() {
        @Override
        public void run() {
            if(allowFade) {
                try {
                    // Posted on this view, so removeCallbacks in ClearPendingRunnables can cancel
                    // it; any failure to post is ignored.
                    postDelayed(runToggle, toggleDelay);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Removes both runnables from this view and from viewFront, and stops any fade running on
     * viewFront.
     */
    public void ClearPendingRunnables() {
        try {
            removeCallbacks(runToggle);
            removeCallbacks(runSchedule);
            viewFront.removeCallbacks(runToggle);
            viewFront.removeCallbacks(runSchedule);
            viewFront.clearAnimation();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Clearing pending runnables first means a manual call restarts the countdown instead of
     * adding a second timer. The index must move before ActuallyFade reads it.
     */
    public void FadeToNext() {
        if(allowFade) {
            if ((ImageUrlSet != null && ImageUrlSet.length <= 1) ||
                    (ImageResourceSet != null && ImageResourceSet.length <= 1)) {
                return;
            }
            ClearPendingRunnables();
            SetNextIndex();
            ActuallyFade();
        }
    }

    /**
     * Same flow as FadeToNext, stepping back through the set.
     */
    public void FadeToPrevious() {
        if(allowFade) {
            if ((ImageUrlSet != null && ImageUrlSet.length <= 1) ||
                    (ImageResourceSet != null && ImageResourceSet.length <= 1)) {
                return;
            }
            ClearPendingRunnables();
            SetPreviousIndex();
            ActuallyFade();
        }
    }

    /**
     * Flips showingfront and shows showingIndex on the view that will be seen. Example: from index
     * 0 with the back view showing, a step to 1 loads image 1 into viewFront and fades it in; a
     * step to 2 loads image 2 into viewBack underneath, then fades viewFront out.
     */
    private void ActuallyFade() {
        try {
            if(allowFade == false)
                return;
            if((ImageUrlSet != null && ImageUrlSet.length <= 1) ||
                    (ImageResourceSet != null && ImageResourceSet.length <= 1)) {
                return;
            }
            // Bullets change at the start of the fade, not when it ends.
            HighlightBullet(showingIndex);
            showingfront = !showingfront;
            if(showingfront) {
                if(ImageUrlSet != null) {
                    // The temp file for a URL exists once it has been downloaded or prefetched;
                    // otherwise the image is downloaded first and the fade waits for it.
                    if (LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]).exists()) {
                        Bitmaps.setBitmapFromFile(viewFront, LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]));
                        Animations.FadeIn(viewFront, fadeDuration, runSchedule);
                    }
                    else {
                        final ImageDownloaderSimple dl = new ImageDownloaderSimple();
                        dl.DownloadImage(ImageUrlSet[showingIndex], false, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // View.post runs the bitmap load and animation on the UI
                                    // thread whatever thread runs the download callback.
                                    viewFront.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Bitmaps.setBitmapFromFile(viewFront, dl.localFile);
                                                Animations.FadeIn(viewFront, fadeDuration, runSchedule);
                                            } catch (Exception e) {
                                                ErrorHandler.PrintError(e);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    ErrorHandler.PrintError(e);
                                }
                            }
                        });
                    }
                } else if (ImageResourceSet != null) {
                    viewFront.setImageResource(ImageResourceSet[showingIndex]);
                    Animations.FadeIn(viewFront, fadeDuration, runSchedule);
                }
            } else {
                if(ImageUrlSet != null) {
                    if (LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]).exists()) {
                        // The back view is loaded while viewFront still covers it, so the new
                        // image appears as viewFront fades out.
                        Bitmaps.setBitmapFromFile(viewBack, LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]));
                        Animations.FadeOut(viewFront, fadeDuration, runSchedule);
                    }
                    else {
                        final ImageDownloaderSimple dl = new ImageDownloaderSimple();
                        dl.DownloadImage(ImageUrlSet[showingIndex], false, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    viewFront.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Bitmaps.setBitmapFromFile(viewBack, dl.localFile);
                                                Animations.FadeOut(viewFront, fadeDuration, runSchedule);
                                            } catch (Exception e) {
                                                ErrorHandler.PrintError(e);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    ErrorHandler.PrintError(e);
                                }
                            }
                        });
                    }
                } else if (ImageResourceSet != null) {
                    // Same reveal for resources: new image under the front view, then fade the
                    // front out.
                    viewBack.setImageResource(ImageResourceSet[showingIndex]);
                    Animations.FadeOut(viewFront, fadeDuration, runSchedule);
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        // Runs after every toggle, even one that returned early or failed.
        System.gc();
    }

    /**
     * The flag is cleared first, so a runnable that is already running does nothing.
     */
    public void StopFade() {
        allowFade = false;
        ClearPendingRunnables();
    }
    public void ScheduleFade() {
        ScheduleFade(toggleDelay);
    }
    /**
     * Re-enables fading and restarts the wait. A set of zero or one item returns early and leaves
     * allowFade unchanged. With no set loaded, the posted toggle flips showingfront but starts no
     * fade, so runSchedule never runs and the cycle ends.
     */
    public void ScheduleFade(int delay) {
        if((ImageUrlSet != null && ImageUrlSet.length <= 1) ||
                (ImageResourceSet != null && ImageResourceSet.length <= 1)) {
            return;
        }
        allowFade = true;
        ClearPendingRunnables();
        // runToggle, so that ClearPendingRunnables removes this wait too.
        postDelayed(runToggle, delay);
    }

    /**
     * Updates the field as well, so a later Reset keeps the new gravity.
     */
    public void setBulletsGravity(int newGravity) {
        bulletsGravity = newGravity;
        try {
            ((LayoutParams)viewBulletContainer.getLayoutParams()).gravity = bulletsGravity;
            viewBulletContainer.requestLayout();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Stores the choice too, so a rebuilt layout keeps the bullets hidden.
     */
    public void hideBullets() {
        showBullets = false;
        try {
            viewBulletContainer.setVisibility(GONE);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }
    public void showBullets() {
        showBullets = true;
        try {
            viewBulletContainer.setVisibility(VISIBLE);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * With keep_contents true by default, the children stay so the view can be attached again
     * intact.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(keep_contents) return;

        ForceDestroy();
    }

    /**
     * Unlike Destroy, it recycles no drawables and keeps the image sets. Afterwards, calls that
     * touch the child views throw NullPointerException inside their try blocks, where ErrorHandler
     * logs it.
     */
    @Override
    public void ForceDestroy() {
        context = null;
        viewBack = null;
        viewFront = null;
        viewBulletContainer = null;
        try {
            removeAllViews();
        } catch (Exception e) {
        }
    }
}
