/*
 * Caches device measurements in public static fields: pixel values for fixed dp steps,
 * touch-target sizes from dimension resources, a ladder of text sizes with their drawn heights,
 * and screen, status bar and navigation bar sizes. Initialize fills them in a fixed order: dp
 * steps and click sizes first, then text sizes derived from the theme, then screen figures through
 * getDisplayMetrics. Nearly every read goes through Application.context, so it must be set before
 * Initialize runs, and the fields stay at zero until then. The remaining helpers convert between
 * dp, sp and pixels and parse dimension strings.
 */
package com.galneno.controls.statics;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galneno.controls.R;

public class Metrics {

    /**
     * Read from the R.bool.isTablet resource by run_get_display_metrics; stays false if that read
     * fails.
     */
    public static boolean isTablet = false;
    /**
     * True only when width dp is strictly less than height dp, so a square configuration counts as
     * landscape.
     */
    public static boolean isPortrait = false;

    /**
     * Pixel sizes are rebuilt from the configuration's dp size and truncated, so they can differ
     * slightly from the display's own pixel count; GetFullScreenSize measures the display
     * directly.
     */
    public static int screenWidth = 0, screenHeight = 0, screenMinDimension = 0, screenMaxDimension = 0;
    public static int screenWidthDp = 0, screenHeightDp = 0;

    /**
     * screenDensity holds dots per inch and screenDensityPrc that value over 160, e.g. 420 dpi
     * gives 2.625.
     */
    public static float screenDensity = 0, screenDensityPrc = 0;

    /**
     * Filled by GetStatusBarDimension and getStatusBarHeight; the _dp copies use the system
     * density through ConvertPixelsToDp.
     */
    public static int status_bar_width = 0, status_bar_height = 0, status_bar_width_dp = 0, status_bar_height_dp = 0;
    public static int navigation_bar_width = 0, navigation_bar_height = 0, navigation_bar_width_dp = 0, navigation_bar_height_dp = 0;

    /**
     * Pixel sizes read from R.dimen resources in Initialize, truncated to int.
     */
    public static int CLICK_SIZE;
    public static int CLICK_SIZE_QUARTER;
    public static int CLICK_SIZE_HALF;
    public static int CLICK_SIZE_TWO_THIRDS;
    public static int CLICK_SIZE_ONE_HALF;
    public static int CLICK_SIZE_DOUBLE;
    public static int CLICK_SIZE_TRIPLE;
    public static int CLICK_SIZE_x4;

    /**
     * Copies of the uppercase click sizes, assigned once in Initialize; changing one set does not
     * update the other.
     */
    public static int click_size_x0_25;
    public static int click_size_x0_5;
    public static int click_size_x0_66;
    public static int click_size;
    public static int click_size_x1_5;
    public static int click_size_x2;
    public static int click_size_x3;
    public static int click_size_x4;

    /**
     * Text sizes in pixels; zero until Initialize, and TEXT_SIZE_LARGE being zero is what lets
     * Initialize compute them.
     */
    public static float TEXT_SIZE_ENORMOUS = 0;
    public static float TEXT_SIZE_BIG = 0;
    public static float TEXT_SIZE_LARGE = 0;
    public static float TEXT_SIZE_MEDIUM = 0;
    public static float TEXT_SIZE_SMALL = 0;
    public static float TEXT_SIZE_TINY = 0;
    public static float TEXT_SIZE_PICO = 0;

    public static float TEXT_SIZE_ENORMOUS_GIGA = 0;
    public static float TEXT_SIZE_BIG_ENORMOUS = 0;
    public static float TEXT_SIZE_LARGE_BIG = 0;
    public static float TEXT_SIZE_MEDIUM_LARGE = 0;
    public static float TEXT_SIZE_SMALL_MEDIUM = 0;
    public static float TEXT_SIZE_TINY_SMALL = 0;
    public static float TEXT_SIZE_PICO_TINY = 0;

    public static float TEXT_SIZE_GIGA = 0;
    public static float TEXT_SIZE_DEFAULT = 0;
    /**
     * Heights in pixels of a sample string drawn at the matching text size, measured in
     * Initialize.
     */
    public static float TEXT_HEIGHT_ENORMOUS_GIGA = 0;
    public static float TEXT_HEIGHT_BIG_ENORMOUS = 0;
    public static float TEXT_HEIGHT_LARGE_BIG = 0;
    public static float TEXT_HEIGHT_MEDIUM_LARGE = 0;
    public static float TEXT_HEIGHT_SMALL_MEDIUM = 0;
    public static float TEXT_HEIGHT_TINY_SMALL = 0;
    public static float TEXT_HEIGHT_PICO_TINY = 0;

    public static float TEXT_HEIGHT_GIGA = 0;
    public static float TEXT_HEIGHT_ENORMOUS = 0;
    public static float TEXT_HEIGHT_BIG = 0;
    public static float TEXT_HEIGHT_LARGE = 0;
    public static float TEXT_HEIGHT_MEDIUM = 0;
    public static float TEXT_HEIGHT_SMALL = 0;
    public static float TEXT_HEIGHT_TINY = 0;
    public static float TEXT_HEIGHT_PICO = 0;
    public static float TEXT_HEIGHT_DEFAULT = 0;

    /**
     * Each DIPS_n holds n dp in pixels, truncated; at density 2.75, DIPS_03 is 8 because 8.25 is
     * cut down.
     */
    public static int DIPS_01, DIPS_02, DIPS_03, DIPS_04, DIPS_05, DIPS_06, DIPS_07, DIPS_08, DIPS_09, DIPS_10;
    public static int DIPS_15, DIPS_20, DIPS_24, DIPS_25, DIPS_30, DIPS_32, DIPS_35, DIPS_40, DIPS_48, DIPS_50;
    public static int DIPS_60, DIPS_64, DIPS_70, DIPS_80, DIPS_90, DIPS_96, DIPS_100, DIPS_128;
    public static int DIPS_200, DIPS_250, DIPS_300, DIPS_480, DIPS_800;

    /**
     * Only checks that the dp table reached DIPS_100; click sizes, text sizes and display figures
     * are not checked.
     */
    public static boolean isInitialized(){
        return DIPS_100 > 0;
    }

    /**
     * Runs three stages in order; a failure in the first stage returns at once, so text sizes and
     * display metrics are then skipped.
     */
    public static void Initialize(){

        try {
            DIPS_01 = ConvertDipToPixels(1);
            DIPS_02 = ConvertDipToPixels(2);
            DIPS_03 = ConvertDipToPixels(3);
            DIPS_04 = ConvertDipToPixels(4);
            DIPS_05 = ConvertDipToPixels(5);
            DIPS_06 = ConvertDipToPixels(6);
            DIPS_07 = ConvertDipToPixels(7);
            DIPS_08 = ConvertDipToPixels(8);
            DIPS_09 = ConvertDipToPixels(9);
            DIPS_10 = ConvertDipToPixels(10);
            DIPS_15 = ConvertDipToPixels(15);
            DIPS_20 = ConvertDipToPixels(20);
            DIPS_24 = ConvertDipToPixels(24);
            DIPS_25 = ConvertDipToPixels(25);
            DIPS_30 = ConvertDipToPixels(30);
            DIPS_32 = ConvertDipToPixels(32);
            DIPS_35 = ConvertDipToPixels(35);
            DIPS_40 = ConvertDipToPixels(40);
            DIPS_48 = ConvertDipToPixels(48);
            DIPS_50 = ConvertDipToPixels(50);
            DIPS_60 = ConvertDipToPixels(60);
            DIPS_64 = ConvertDipToPixels(64);
            DIPS_70 = ConvertDipToPixels(70);
            DIPS_80 = ConvertDipToPixels(80);
            DIPS_90 = ConvertDipToPixels(90);
            DIPS_96 = ConvertDipToPixels(96);
            DIPS_100 = ConvertDipToPixels(100);
            DIPS_128 = ConvertDipToPixels(128);
            DIPS_200 = ConvertDipToPixels(200);
            DIPS_250 = ConvertDipToPixels(250);
            DIPS_300 = ConvertDipToPixels(300);
            DIPS_480 = ConvertDipToPixels(480);
            DIPS_800 = ConvertDipToPixels(800);

            // getDimension already scales the resource to pixels for the current density; the cast
            // drops any fraction.
            CLICK_SIZE_QUARTER = (int)Application.context.getResources().getDimension(R.dimen.click_size_quarter);
            CLICK_SIZE_HALF = (int)Application.context.getResources().getDimension(R.dimen.click_size_half);
            CLICK_SIZE_TWO_THIRDS = (int)Application.context.getResources().getDimension(R.dimen.click_size_two_thirds);
            CLICK_SIZE = (int)Application.context.getResources().getDimension(R.dimen.click_size);
            // The doubled semicolon is an empty statement and changes nothing.
            CLICK_SIZE_ONE_HALF = (int)Application.context.getResources().getDimension(R.dimen.click_size_one_half);;
            CLICK_SIZE_DOUBLE = (int)Application.context.getResources().getDimension(R.dimen.click_size_double);
            CLICK_SIZE_TRIPLE = (int)Application.context.getResources().getDimension(R.dimen.click_size_triple);
            CLICK_SIZE_x4 = (int)Application.context.getResources().getDimension(R.dimen.click_size_x4);

            click_size_x0_25 = CLICK_SIZE_QUARTER;
            click_size_x0_5 = CLICK_SIZE_HALF;
            click_size_x0_66 = CLICK_SIZE_TWO_THIRDS;
            click_size = CLICK_SIZE;
            click_size_x1_5 = CLICK_SIZE_ONE_HALF;
            click_size_x2 = CLICK_SIZE_DOUBLE;
            click_size_x3 = CLICK_SIZE_TRIPLE;
            click_size_x4 = CLICK_SIZE_x4;

        } catch (Exception ex){
            ErrorHandler.PrintError(ex);
            return;
        }

        try {

            // Text sizes are computed only once; if the first run left TEXT_SIZE_LARGE at zero,
            // e.g. with no context, a later call tries again.
            if (TEXT_SIZE_LARGE == 0) {
                Log.d("Metrics", "Fixing text sizes");

                // Each value is the theme's text appearance size in pixels, 0 without a context,
                // or -1 when that style has no textSize.
                TEXT_SIZE_SMALL = getTextSizes(android.R.attr.textAppearanceSmall);
                TEXT_SIZE_DEFAULT = getTextSizes(android.R.attr.textAppearance);
                TEXT_SIZE_MEDIUM = getTextSizes(android.R.attr.textAppearanceMedium);
                TEXT_SIZE_LARGE = getTextSizes(android.R.attr.textAppearanceLarge);

                // Smaller steps repeat the small-to-medium gap downward: with SMALL 14, MEDIUM 18
                // and LARGE 22, TINY is 10 and PICO is 6; a wide gap can push these to zero or
                // below.
                TEXT_SIZE_TINY = TEXT_SIZE_SMALL - (TEXT_SIZE_MEDIUM - TEXT_SIZE_SMALL);
                TEXT_SIZE_PICO = TEXT_SIZE_TINY - (TEXT_SIZE_SMALL - TEXT_SIZE_TINY);

                // Larger steps repeat the medium-to-large gap upward: with MEDIUM 18 and LARGE 22,
                // BIG is 26, ENORMOUS 30 and GIGA 34.
                TEXT_SIZE_BIG = TEXT_SIZE_LARGE - TEXT_SIZE_MEDIUM + TEXT_SIZE_LARGE;
                TEXT_SIZE_ENORMOUS = TEXT_SIZE_BIG - TEXT_SIZE_LARGE + TEXT_SIZE_BIG;
                TEXT_SIZE_GIGA = TEXT_SIZE_ENORMOUS - TEXT_SIZE_BIG + TEXT_SIZE_ENORMOUS;

                // Each in-between size is the mean of its neighbours, e.g. PICO 6 and TINY 10 give
                // PICO_TINY 8.
                TEXT_SIZE_PICO_TINY = (TEXT_SIZE_PICO + TEXT_SIZE_TINY) / 2;
                TEXT_SIZE_TINY_SMALL = (TEXT_SIZE_TINY + TEXT_SIZE_SMALL) / 2;
                TEXT_SIZE_SMALL_MEDIUM = (TEXT_SIZE_SMALL + TEXT_SIZE_MEDIUM) / 2;
                TEXT_SIZE_MEDIUM_LARGE = (TEXT_SIZE_MEDIUM + TEXT_SIZE_LARGE) / 2;

                TEXT_SIZE_LARGE_BIG = (TEXT_SIZE_LARGE + TEXT_SIZE_BIG) / 2;
                TEXT_SIZE_BIG_ENORMOUS = (TEXT_SIZE_BIG + TEXT_SIZE_ENORMOUS) / 2;
                TEXT_SIZE_ENORMOUS_GIGA = (TEXT_SIZE_ENORMOUS + TEXT_SIZE_GIGA) / 2;

                // Heights need a context for the TextView; like the sizes, they are measured only
                // while TEXT_HEIGHT_LARGE is still zero.
                if (TEXT_HEIGHT_LARGE == 0 && Application.context != null) {
                    // One Paint and one Rect are reused; each measurement overwrites bounds before
                    // its height is read.
                    Paint textPaint = new Paint();
                    Rect bounds = new Rect();
                    try {
                        // The TextView is built only to copy its default typeface, so measured
                        // heights match text drawn in a plain TextView.
                        TextView tv = new TextView(Application.context);
                        textPaint.setTypeface(tv.getTypeface());

                        textPaint.setTextSize(TEXT_SIZE_DEFAULT);
                        // The sample mixes a capital and a descender so the bounds cover both the
                        // top of capitals and the bottom of descending letters.
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_DEFAULT = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_PICO);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_PICO = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_PICO_TINY);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_PICO_TINY = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_TINY);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_TINY = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_TINY_SMALL);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_TINY_SMALL = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_SMALL);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_SMALL = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_SMALL_MEDIUM);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_SMALL_MEDIUM = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_MEDIUM);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_MEDIUM = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_MEDIUM_LARGE);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_MEDIUM_LARGE = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_LARGE);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_LARGE = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_LARGE_BIG);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_LARGE_BIG = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_BIG);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_BIG = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_BIG_ENORMOUS);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_BIG_ENORMOUS = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_ENORMOUS);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_ENORMOUS = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_ENORMOUS_GIGA);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_ENORMOUS_GIGA = bounds.height();

                        textPaint.setTextSize(TEXT_SIZE_GIGA);
                        textPaint.getTextBounds("#yY@", 0, "#yY@".length(), bounds);
                        TEXT_HEIGHT_GIGA = bounds.height();
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
                Log.d("Metrics", "Fixing text sizes ended");
            }

            // Runs on the calling thread after the text sizes; screen fields are not set if the
            // first stage returned early.
            Metrics.getDisplayMetrics();

            // Reading R.string.device_density_group throws if that resource is absent, which lands
            // in the catch below after metrics are already stored.
            Log.d("Metrics", "Device Density Group: " + Application.context.getString(R.string.device_density_group) +
                    "\nDisplay size: " + Metrics.screenWidth + "x" + Metrics.screenHeight + "px - " +
                    Metrics.screenWidthDp + "x" + Metrics.screenHeightDp + "dp" +
                    "\nDisplay density: " + Metrics.screenDensity + " (" + Metrics.screenDensityPrc + ")" +
                    "\nClick size: " + Metrics.CLICK_SIZE +
                    "\nClick size wide: " + Metrics.CLICK_SIZE_TWO_THIRDS
            );
        } catch (Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Resolves a theme attribute to its style resource, then reads that style's textSize as whole
     * pixels; the TypedArray must be recycled after the read.
     */
    private static int getTextSizes(int resource_id) {
        if (Application.context == null) return 0;
        TypedValue tv = new TypedValue();
        Application.context.getTheme().resolveAttribute(resource_id, tv, true);
        TypedArray arr =
                Application.context.obtainStyledAttributes(tv.resourceId,
                        new int[]{android.R.attr.textSize});
        int textSize = arr.getDimensionPixelSize(0, -1);
        arr.recycle();
        return textSize;
    }

    /**
     * Truncates toward zero, e.g. 1 dp at density 1.5 gives 1 px. If both tries throw, such as
     * with no context, dips come back unchanged as if density were 1.
     */
    public static int ConvertDipToPixels(float dips) {
        int ret;
        try {
            ret = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, Application.context.getResources().getDisplayMetrics());
        } catch (Exception ex){
            try { ret = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, Application.context.getResources().getDisplayMetrics()); }
            catch (Exception ex2){ ret = (int) dips; }
        }
        return ret;
    }

    /**
     * Ordered from smallest to largest, the same ladder the TEXT_SIZE_ and TEXT_HEIGHT_ fields
     * follow, so ordinal order matches size order.
     */
    public enum TextSize
    {
        PICO, PICO_TINY, TINY, TINY_SMALL, SMALL, SMALL_MEDIUM, MEDIUM,
        MEDIUM_LARGE, LARGE, LARGE_BIG, BIG, BIG_ENORMOUS, ENORMOUS, ENORMOUS_GIGA, GIGA
    }

    /**
     * getIdentifier returns 0 for an unknown platform dimen, in which case the field keeps its
     * previous value; returns {width, height} in pixels.
     */
    public static int [] GetStatusBarDimension(){
        Resources resources = Application.context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            status_bar_height = Application.context.getResources().getDimensionPixelSize(resourceId);
        }
        resourceId = resources.getIdentifier("status_bar_width", "dimen", "android");
        if (resourceId > 0) {
            status_bar_width = Application.context.getResources().getDimensionPixelSize(resourceId);
        }

        status_bar_width_dp = (int) ConvertPixelsToDp(status_bar_width);
        status_bar_height_dp = (int) ConvertPixelsToDp(status_bar_height);

        return new int[] {status_bar_width, status_bar_height};
    }

    /**
     * Same lookup as the status bar: a missing platform dimen leaves the previous value, and the
     * result is {width, height} in pixels.
     */
    public static int [] GetNavigationBarDimension(){
        Resources resources = Application.context.getResources();

        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigation_bar_height = Application.context.getResources().getDimensionPixelSize(resourceId);
        }
        resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        if (resourceId > 0) {
            navigation_bar_width = Application.context.getResources().getDimensionPixelSize(resourceId);
        }

        navigation_bar_width_dp = (int) ConvertPixelsToDp(navigation_bar_width);
        navigation_bar_height_dp = (int) ConvertPixelsToDp(navigation_bar_height);

        return new int[] {navigation_bar_width, navigation_bar_height};
    }

    /**
     * The platform dimen is looked up only while the cached height is zero; the dp copy is
     * recomputed on every call.
     */
    public static int getStatusBarHeight(){
        if (status_bar_height == 0){
            Resources resources = Application.context.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                status_bar_height = Application.context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        status_bar_height_dp = (int) ConvertPixelsToDp(status_bar_height);
        return status_bar_height;
    }

    /**
     * On the window path the height is the real display height minus the bottom of the visible
     * frame, e.g. 2400 - (0 + 2232) = 168; anything else that shrinks that frame is counted too.
     * Other calls read the platform dimen.
     */
    public static int getNavigationBarHeight(){
        // The activity's window is read only on the UI thread: the first Initialize runs on a
        // background thread while that activity is still being created.
        if (Application.current_activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Threads.isMainThread()) {
            Rect rectangle = new Rect();
            DisplayMetrics metrics = new DisplayMetrics();
            Window window = Application.current_activity.getWindow();
            View decorView = window.getDecorView();
            decorView.getWindowVisibleDisplayFrame(rectangle);
            Application.current_activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            navigation_bar_height = metrics.heightPixels - (rectangle.top + rectangle.height());
        }
        else {
            Resources resources = Application.context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigation_bar_height = Application.context.getResources().getDimensionPixelSize(resourceId);
            }
            navigation_bar_height_dp = (int) ConvertPixelsToDp(navigation_bar_height);
        }
        navigation_bar_height_dp = (int) ConvertPixelsToDp(navigation_bar_height);
        return navigation_bar_height;
    }

    /**
     * Wrapped in a Runnable so it can be handed to other threads as well as run directly by
     * getDisplayMetrics; every exception is swallowed, leaving whatever fields were already set.
     */
    public static final Runnable run_get_display_metrics = new Runnable() {
        @Override
        public void run(){
            try {
                Configuration conf = Application.context.getResources().getConfiguration();

                Metrics.isPortrait = conf.screenWidthDp < conf.screenHeightDp;

                Metrics.screenWidthDp = conf.screenWidthDp;
                Metrics.screenHeightDp = conf.screenHeightDp;

                // Converts the dp size back to pixels, so values carry the truncation of
                // ConvertDipToPixels.
                Metrics.screenWidth = Metrics.ConvertDipToPixels(screenWidthDp);
                Metrics.screenHeight = Metrics.ConvertDipToPixels(screenHeightDp);

                Metrics.screenMinDimension = Math.min(screenWidth, screenHeight);
                Metrics.screenMaxDimension = Math.max(screenWidth, screenHeight);

                // Called for their side effects on the bar fields; the returned heights are not
                // used here.
                Metrics.getStatusBarHeight();
                Metrics.getNavigationBarHeight();

                // Older platforms take density from the system resources times 160; if that
                // throws, run returns before screenDensityPrc and isTablet are set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Metrics.screenDensity = conf.densityDpi;
                } else {
                    try {
                        Metrics.screenDensity = android.content.res.Resources.getSystem().getDisplayMetrics().density * 160f;
                    } catch (Exception ignore) {
                        return;}
                }
                try {
                    Metrics.screenDensityPrc = Metrics.screenDensity / 160f;
                    Metrics.isTablet = Application.context.getResources().getBoolean(R.bool.isTablet);
                } catch (Exception ignore){}
            } catch (Exception ignore){}
        }
    };

    /**
     * Runs the work synchronously on the calling thread.
     */
    public static void getDisplayMetrics(){
        run_get_display_metrics.run();
    }

    /**
     * scaledDensity includes the user's font scale, e.g. 14 sp with scaledDensity 2.3 gives 32.2
     * px; a null sp throws when unboxed.
     */
    public static float ConvertSpToPixels(Float sp) {
        float scaledDensity = Application.context.getResources().getDisplayMetrics().scaledDensity;
        return sp * scaledDensity;
    }

    /**
     * Uses the system resources' density rather than the context's, so it works without
     * Application.context.
     */
    public static float ConvertPixelsToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static float ConvertPixelsToSp(float px) {
        float scaledDensity = Application.context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Matched in order dp, dip, sp, px: dp and dip values are rounded to whole dp before
     * converting, so 1.5dp becomes 2 dp; sp keeps its fraction, px and unitless text are returned
     * as parsed, and non-numeric text throws NumberFormatException.
     */
    public static float ConvertXMLDimension(String dimension){
        dimension = Strings.NullToEmpty(dimension).trim();
        float ret = 0;
        if (dimension.contains("dp")){
            ret = Float.parseFloat(dimension.replace("dp", ""));
            ret = ConvertDipToPixels(Math.round(ret));
        } else if (dimension.contains("dip")){
            ret = Float.parseFloat(dimension.replace("dip", ""));
            ret = ConvertDipToPixels(Math.round(ret));
        } else if (dimension.contains("sp")){
            ret = Float.parseFloat(dimension.replace("sp", ""));
            ret = ConvertSpToPixels(ret);
        } else if (dimension.contains("px")){
            ret = Float.parseFloat(dimension.replace("px", ""));
        } else {
            ret = Float.parseFloat(dimension);
        }
        return ret;
    }

    /**
     * KitKat and later report the real display size including system bars, older versions the
     * smaller usable size. Width and height are then set from the orientation: portrait or
     * undefined puts the shorter side as width, so 1080x2400 in landscape returns {2400, 1080}.
     */
    public static int[] GetFullScreenSize() {
        WindowManager wm = (WindowManager)Application.context.getSystemService(Context.WINDOW_SERVICE);
        final int orientation = Application.context.getResources().getConfiguration().orientation;
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        int width, height;
        if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_UNDEFINED) width = Math.min(size.x, size.y);   //portrait
        else width = Math.max(size.x, size.y);

        if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_UNDEFINED) height = Math.max(size.x, size.y);
        else height = Math.min(size.x, size.y);   //landscape

        return new int[] {width, height};
    }

}
