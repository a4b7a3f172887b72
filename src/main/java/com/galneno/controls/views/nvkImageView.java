package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * ImageView that records whether its image came from a resource, a URI or a URL. It uses this to
 * recycle bitmaps and to restore or clear the image when drawing hits a recycled bitmap. It can
 * also size itself from the drawable's aspect ratio.
 */
public class nvkImageView extends AppCompatImageView implements CommonViewInterface {

    public boolean AlowChangeBoundsOnMeasure = false;
    /**
     * The once flag is cleared by the first measure pass that uses it.
     */
    public boolean AlowChangeBoundsOnMeasureOnce = false;

    public boolean StretchInBoundsWithAspect = false;

    public boolean ChangeWidthByAspect = false;

    public boolean ChangeHeightByAspect = false;

    public float ScaleFactor = 1f;


    public boolean can_recycle = true;

    private int imageResourceId = 0;
    private String imageUrl = null;
    private Uri imageUri = null;
    private boolean isDownloading = false;
    private File fileResource = null;


    /**
     * constructor
     */
    public nvkImageView(Context context) {
        super(context);
        Initialize();
    }

    /**
     * constructor
     */
    public nvkImageView(Context context, AttributeSet attrs) {
        // Inflation calls this one, so it goes through the constructor that reads the attributes.
        this(context, attrs, 0);
    }

    /**
     * constructor
     */
    @SuppressWarnings("all")
    public nvkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        try {
            if (!isInEditMode()) {
                // Load attributes
                final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkImageView, defStyle, 0);

                can_recycle = (a.getBoolean(R.styleable.nvkImageView_can_recycle, false));

                AlowGetOriginalSize = (a.getBoolean(R.styleable.nvkImageView_allow_get_original_size, false));

                AlowChangeBoundsOnMeasure = (a.getBoolean(R.styleable.nvkImageView_allow_change_bounds_on_measure, false));

                AlowChangeBoundsOnMeasureOnce = (a.getBoolean(R.styleable.nvkImageView_allow_change_bounds_on_measure_once, false));

                StretchInBoundsWithAspect = (a.getBoolean(R.styleable.nvkImageView_stretch_in_bounds_with_aspect, false));

                ChangeWidthByAspect = (a.getBoolean(R.styleable.nvkImageView_change_width_by_aspect, false));

                ChangeHeightByAspect = (a.getBoolean(R.styleable.nvkImageView_change_height_by_aspect, false));

                a.recycle();
            }

        } catch (final Exception ee) {
        }

        Initialize();
    }

    /**
     * Initialize this control
     */
    private void Initialize() {
        setDrawingCacheEnabled(false);
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // Aspect sizing applies only when an allow flag and at least one aspect mode are both set.
        if ((AlowChangeBoundsOnMeasure || AlowChangeBoundsOnMeasureOnce) && (StretchInBoundsWithAspect || ChangeWidthByAspect || ChangeHeightByAspect)) {

            // Cleared before the drawable check, so the one-time pass is used up even when no
            // drawable is set.
            AlowChangeBoundsOnMeasureOnce = false;

            final Drawable d = getDrawable();

            // We can't do our thing if we don't have a drawable.
            if (d == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Side effect: every aspect-sized pass forces FIT_CENTER.
            setScaleType(ImageView.ScaleType.FIT_CENTER);

            float scale = 1;

            int width = 0;
            int height = 0;

            // Compute the aspect ratio of the image.
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = MeasureSpec.getSize(widthMeasureSpec);

            int realHeight = d.getIntrinsicHeight();
            int realWidth = d.getIntrinsicWidth();


            // A zero intrinsic height would divide by zero, so a ratio of 1 is used.
            if (realHeight == 0) {
                scale = 1f;
            } else {
                // The ratio is width over height: 400x200 gives 2.
                scale = (float) realWidth / (float) realHeight;
            }

            // Stretching within bounds is left to the default measuring.
            if (StretchInBoundsWithAspect) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }


            // Calculate the height from the width and the aspect ratio.
            else if (ChangeHeightByAspect) {
                // Example: spec width 300, ScaleFactor 1, ratio 2 gives height 150. The height
                // measure mode is not consulted.
                width = (int) (width * ScaleFactor);
                height = (int) (width / scale);
            }


            // Calculate the width from the height and the aspect ratio.
            else if (ChangeWidthByAspect) {
                height = (int) (height * ScaleFactor);
                // Example: spec height 300, ratio 2 gives width 600, even if that is wider than
                // the parent allows.
                width = (int) (height * scale);
            }

            setMeasuredDimension(width, height);

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }


    /**
     * Draw
     */
    @SuppressWarnings("all")
    @Override
    protected void onDraw(final Canvas canvas) {
        try {

            super.onDraw(canvas);

        } catch (Exception ee) {

            // super.onDraw fails when the drawable's bitmap has been recycled. This branch either
            // restores or clears the image.
            Log.e("nvkImageView", "Bitmap is recycled");

            // Restore
            if (imageResourceId != 0 && fileResource != null) {

                final int last_id = imageResourceId;
                setImageFromFile(fileResource);
                imageResourceId = last_id;

            } else if (imageUrl != null && isDownloading) {
                // A pending download will set the image later, so only the broken bitmap is
                // dropped.
                ClearImage();
            }

        }
    }

    /**
     * If set to true, user can use getOriginal*** and getResized*** for callbacks
     */
    public boolean AlowGetOriginalSize = false;


    /**
     * Marks this object for veiwer to set original bitmap dimenssions on Initialize
     */
    public int initial_width;


    /**
     * Marks this object for veiwer to set original bitmap dimenssions on Initialize
     */
    public int initial_height;


    /**
     * Set original Bitmap dimenssions (Useful when bitmap is resized)
     */
    public nvkImageView setInitialDimensions(int Width, int Height) {

        initial_width = Width;
        initial_height = Height;

        return this;

    }


    /**
     * Safely replace this image with a null image
     */
    private void ClearImage() {
        // Save what will be lost
        final int last_imageResourceId = imageResourceId;
        final String last_imageUrl = imageUrl;
        final Uri last_imageUri = imageUri;
        final boolean last_isDownloading = isDownloading;

        // Reset the bitmap and its variables
        setImageBitmap(null);

        // Restore
        imageResourceId = last_imageResourceId;
        imageUri = last_imageUri;
        imageUrl = last_imageUrl;
        isDownloading = last_isDownloading;

    }


    /**
     * Free image
     */
    @SuppressWarnings({"ConstantConditions", "all"})
    public void RecycleImage() {

        // Resource images are never recycled, nor are images marked not recyclable (URIs, handed-in or null
        // drawables), nor any image while recycling is globally off.
        if (!Bitmaps.allow_recycle || imageResourceId != 0 || !can_recycle) {
            return;
        }

        // Only a BitmapDrawable holds a bitmap to recycle; any other drawable type is left as is.
        final BitmapDrawable bm = getDrawable() instanceof BitmapDrawable ? (BitmapDrawable) getDrawable() : null;

        if (bm != null) {

            final Bitmap b = ((BitmapDrawable) getDrawable()).getBitmap();

            if (b != null) {
                if (!b.isRecycled()) {
                    try {
                        b.recycle();
                    } catch (Exception ignore) {
                    }
                }
            }

        }


    }


    /**
     * Store image for restore after recycling
     */
    private void StoreImageResource() {

        // Without the cache directory the file would land in the working directory.
        if (!LocalFiles.isInitialized())
            LocalFiles.Initialize();

        // The temp file is keyed by resource id. An existing file is reused, so each resource is
        // written only once.
        fileResource = LocalFiles.GetTempFileByUrl(imageResourceId + "");

        if (fileResource.exists()) {
            return;
        }

        FileOutputStream out = null;

        try {

            out = new FileOutputStream(fileResource.toString());
            // PNG is lossless, so the quality value 100 has no effect.
            Bitmaps.getBitmapFromDrawable(imageResourceId).compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception xx) {
            }
        }
    }

    /**
     * Set image bitmap
     */
    public void setImageFromFile(File file) {
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 halves memory compared with ARGB_8888 but drops transparency.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // Decode bounds are the view size capped at half the screen, or half the screen before
            // layout. With width 0 and screen width 1080 the bound is 540.
            Bitmap bitmap = Bitmaps.decodeSampledBitmap(options, file, (getWidth() > 0 ? Math.min(getWidth(), Metrics.screenWidth / 2) : Metrics.screenWidth / 2), (getHeight() > 0 ? Math.min(getHeight(), Metrics.screenHeight / 2) : Metrics.screenHeight / 2));

            Bitmaps.SetImageBitmap(this, bitmap);

        } catch (Exception ee) {
            ErrorHandler.PrintError(ee);
        }
    }


    /**
     * Set image bitmap
     */
    @Override
    public void setImageResource(final int resId) {

        // Free image
        RecycleImage();

        // Initialize. AppCompat passes the drawable through setImageDrawable, which resets the
        // variables, so they are set after it.
        super.setImageResource(resId);

        // Set Variables
        imageResourceId = resId;
        imageUrl = null;
        imageUri = null;
        isDownloading = false;
        // Resource images are never recycled. After a failed draw they are restored from the
        // stored file instead.
        can_recycle = false;

        StoreImageResource();
    }


    /**
     * Set image bitmap
     */
    @Override
    public void setImageURI(final Uri uri) {

        // Free image
        RecycleImage();

        // Set Variables
        imageResourceId = 0;
        imageUrl = null;
        imageUri = uri;
        isDownloading = false;
        can_recycle = false;

        // Initialize
        super.setImageURI(uri);
    }


    /**
     * Set image bitmap
     */
    @Override
    public void setImageDrawable(final Drawable drawable) {

        // Free image
        RecycleImage();

        // Set Variables
        imageResourceId = 0;
        imageUrl = null;
        imageUri = null;
        isDownloading = false;
        // A drawable handed in is not the view's own to recycle; setImageBitmap marks its own.
        can_recycle = false;

        // Initialize
        super.setImageDrawable(drawable);
    }


    /**
     * Set image bitmap
     */
    @Override
    public void setImageBitmap(final Bitmap bm) {

        RecycleImage();
        imageResourceId = 0;
        imageUrl = null;
        imageUri = null;
        isDownloading = false;

        try {
            // A recycled bitmap is replaced by null so the view never holds one.
            super.setImageBitmap((bm == null) ? null : ((bm.isRecycled()) ? null : bm));
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);

            try {
                super.setImageBitmap(null);
            } catch (Exception ignore) {
            }
        }
        // Set after super, which passes through setImageDrawable.
        can_recycle = !(bm == null);

    }


    public void SetImage(String imagePath) {
        SetImage(imagePath, true);
    }

    /**
     * Set the image url
     */
    public void SetImage(String imagePath, boolean clear) {
        SetImage(imagePath, clear, false);
    }

    /**
     * Set the image url
     */
    public void SetImage(String imagePath, boolean clear, boolean forceDownload) {
        SetImage(imagePath, clear, forceDownload, (Runnable) null);
    }


    /**
     * Set the image url
     */
    public void SetImage(String imagePath, boolean clear, Runnable onFinish) {
        SetImage(imagePath, clear, false, onFinish, null);
    }

    /**
     * Set the image url
     */
    public void SetImage(String imagePath, boolean clear, boolean forceDownload, Runnable onFinish) {
        SetImage(imagePath, clear, forceDownload, onFinish, null);
    }


    /**
     * Set the image url
     */
    public void SetImage(String imagePath, boolean clear, Handler.Callback onFinish) {
        SetImage(imagePath, clear, false, null, onFinish);
    }

    /**
     * Set the image url
     */
    public void SetImage(String imagePath, boolean clear, boolean forceDownload, Handler.Callback onFinish) {
        SetImage(imagePath, clear, forceDownload, null, onFinish);
    }


    /**
     * Set the image url
     */
    public void SetImage(final String imagePath, boolean clear, boolean forceDownload, Runnable onFinish, Handler.Callback onFinishHandler) {

        // With clear false the old image stays on screen until the download replaces it.
        if (clear) RecycleImage();

        imageResourceId = 0;
        imageUrl = imagePath;
        imageUri = null;
        isDownloading = true;
        can_recycle = true;

        // A downloader keeps the file of its first URL, so each URL gets a new one. The previous
        // download is stopped first so its result does not compete with this one.
        if (downloader != null) downloader.Stop();
        downloader = new ImageDownloaderSimple();

        downloader.ResetCounters();

        downloader.DownloadImage(imagePath, forceDownload, new Runnable() {

            @SuppressWarnings("ResultOfMethodCallIgnored")
            @Override
            public void run() {

                try {
                    // Ignore any loading if the previews bitmap is not the downloaded one: the image
                    // set since then stays.
                    if (!Strings.NullToEmpty(imagePath).equals(Strings.NullToEmpty(imageUrl))) {
                        return;
                    }

                    isDownloading = false;

                    final Bitmap bmp = Bitmaps.getBitmapFromFile(downloader.localFile);

                    can_recycle = true;

                    Bitmaps.SetImageBitmap(nvkImageView.this, bmp);

                    can_recycle = true;

                    // Set again after the bitmap is applied, in case applying it went through the
                    // setters above, which clear imageUrl.
                    imageUrl = imagePath;

                    if (onFinish != null) {
                        onFinish.run();
                    }

                    if (onFinishHandler != null) {
                        // The callback is invoked directly, not posted to a Handler. msg.obj holds
                        // the decoded bitmap and may be null.
                        final Message msg = new Message();
                        msg.obj = bmp;
                        onFinishHandler.handleMessage(msg);
                    }
                } catch (final Exception ex) {
                    ErrorHandler.PrintError(ex);
                }

            }

        });

    }

    private ImageDownloaderSimple downloader;

    public ImageDownloaderSimple getDownloader() {
        return downloader;
    }

    @Override
    public void ForceDestroy() {
    }


}
