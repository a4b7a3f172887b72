/*
 * Loads a remote image into an ImageView through a local cache file, retrying on the main looper
 * until the file decodes or the retry limit is hit. DownloadImage normalizes the URL, tags the
 * view with it and asks ValidateImage whether the cached file decodes; if it does not, DownloadIt
 * submits a DownloadThread to a shared fixed pool, which writes the body to a ".downloading" file
 * and renames it into place. After a download, validation is posted to the main thread; failures
 * schedule runnableRecheck, which re-enters DownloadImage and spends one of session_max_retries.
 * The static downloading_url list lets one instance wait while another is fetching the same URL,
 * and threadStopped, set by Stop or StopAllDownloads, makes every later step return and delete the
 * cache files.
 */
package com.galneno.controls.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

/**
 * An instance keeps its file, URL, sizes and callbacks between calls, so repeated DownloadImage
 * calls and rechecks on one instance share all of that state.
 */
public class ImageDownloader {
    private static final String TAG = "ImageDownloader";
    /**
     * Used only as the pool size by setMaxThreads and StopAllDownloads; assigning it directly
     * leaves the current pool as is, and a value of 0 makes the next DownloadImage call run
     * InitializeStatics.
     */
    public static int MAX_THREADS = 7;
    public static final int DEFAULT_MAX_THREADS = 7;
    /**
     * Copied into session_max_retries of each new instance; LogThreadStop also prints this static
     * value.
     */
    public static int MAX_RETRIES = 5;
    /**
     * Delay in milliseconds before each recheck; CheckAgainLater also falls back to it when given
     * a delay of zero or less.
     */
    public static long WAIT_FOR_RETRY = 1000;
    /**
     * Connect timeout in milliseconds; DownloadProcess doubles it for the read timeout, 24000 ms
     * with the default.
     */
    public static int CONNECTION_TIMEOUT = 12000;
    public static int INITIAL_CONNECTION_TIMEOUT = 3500;
    /**
     * Shared by all instances and replaced by setMaxThreads and StopAllDownloads, so a submit
     * always goes to whichever pool is current at that moment.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(DEFAULT_MAX_THREADS);
    /**
     * Instances that have submitted a download and not yet been removed by RemoveFromDownloaders;
     * StopAllDownloads and finalize read it.
     */
    private static final ArrayList<ImageDownloader> downloaders = new ArrayList<ImageDownloader>();
    // Synchronized, as a download ends on a pool thread by removing its URL
    private static final List<String> downloading_url = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Default divisors used by ValidateImage when no preferred size is set; each instance copies
     * them when it is constructed.
     */
    public static int IMAGE_VIEW_SIZE_DENOMINATOR = 2;
    public static int IMAGE_SCREEN_SIZE_DENOMINATOR = 3;
    /**
     * Counts finalize calls since the last System.gc request.
     */
    private static int GARBAGE_COLLECTOR_COUNTER = 0;
    /**
     * When both flags are set, FORCE_HTTPS is checked first and wins.
     */
    public static boolean FORCE_HTTP = false;
    public static boolean FORCE_HTTPS = false;
    private static final boolean DEFAULT_MANAGE_NON_UTF_URLS = false;
    /**
     * Handed back as arg1 of the Message passed to onFinishCallback.
     */
    public int intTag;
    public static boolean DEBUG = false;

    private ImageView viewTarget = null;
    /**
     * Cache path; its sibling with a ".downloading" suffix marks a write in progress for
     * ValidateImage.
     */
    private File localFile;
    private String imageUrl = "";
    private boolean compressImageSize = true;
    private int preferredWidth = 0;
    private int preferredHeight = 0;
    private boolean fadeInEffect = false;
    /**
     * Per-instance divisors changed by setSessionDenominators; the statics only supply their
     * starting values.
     */
    private int view_denominator = IMAGE_VIEW_SIZE_DENOMINATOR;
    private int screen_denominator = IMAGE_SCREEN_SIZE_DENOMINATOR;
    private Runnable runnableRecheck;
    /**
     * Receives a Message whose obj is the decoded bitmap and whose arg1 is intTag, called directly
     * rather than through a Handler.
     */
    public Handler.Callback onFinishCallback = null;
    public Runnable onFinishRunnable = null;
    public int imageWidth = 0;
    public int imageHeight = 0;
    /**
     * Shown while loading; DownloadImage sets it even when it is 0, DownloadIt only when it is
     * not.
     */
    public int downloadingDrawableResourceId = 0;
    /**
     * When true, DownloadProcess passes the URL through Strings.encodeFullUrl before building the
     * request.
     */
    public boolean manageNonUTFUrls = false;
    /**
     * Set by every decode attempt, so a failed decode leaves it null.
     */
    public Bitmap downloadedBitmap = null;
    public int session_max_retries = MAX_RETRIES;

    /**
     * Outcome of ValidateImage, which DownloadImage and the post-download step use to choose
     * between stopping, waiting and downloading again.
     */
    public enum ValidateResult {TARGET_LOST, IS_OK, DOES_NOT_EXIST, IS_CORRUPTED, IS_DOWLOADING}

    /**
     * The view's tag as this instance last set it; a later mismatch means the view was claimed for
     * another URL.
     */
    private String initialTag = null;
    private int retryCounter = 0;
    private DownloadThread thread = null;
    /**
     * Once true, CheckThreadStop deletes the files on every call and each step returns; only
     * ResetCounters clears it.
     */
    private boolean threadStopped = false;
    /**
     * Bound to the main looper, so rechecks and post-download validation run on the UI thread even
     * when posted from a pool thread; every post first clears pending ones, keeping at most one
     * recheck queued.
     */
    private final Handler thread_handler = new Handler(Application.context.getMainLooper());
    /**
     * Set when a small cached file turns out to be a 503 page, and kept for the rest of the
     * instance's life.
     */
    private boolean use_anonymizer = false;

    public ImageDownloader()
    {
    }

    /**
     * Restores the timing defaults and this instance's retry limit; a non-positive screen divisor
     * becomes 4 and a non-positive view divisor becomes 2. The pool itself is left unchanged.
     */
    private void InitializeStatics()
    {
        MAX_THREADS = DEFAULT_MAX_THREADS;
        session_max_retries = 5;
        WAIT_FOR_RETRY = 1000;
        CONNECTION_TIMEOUT = 12000;
        INITIAL_CONNECTION_TIMEOUT = 3500;
        if (IMAGE_VIEW_SIZE_DENOMINATOR <= 0)
        {
            IMAGE_VIEW_SIZE_DENOMINATOR = 2;
        }
        if (IMAGE_SCREEN_SIZE_DENOMINATOR <= 0)
        {
            IMAGE_SCREEN_SIZE_DENOMINATOR = 4;
        }

    }

    /**
     * Tasks already submitted keep running on the previous pool, which is only replaced.
     */
    public static void setMaxThreads(int max)
    {
        MAX_THREADS = max;
        executorService = Executors.newFixedThreadPool(max);
    }

    /**
     * The given file replaces the URL-derived cache path, and it persists for later calls on this
     * instance.
     */
    public ImageDownloader DownloadImage(ImageView target, String url, File file)
    {
        this.localFile = file;
        return DownloadImage(target, url);
    }

    public ImageDownloader DownloadImage(ImageView target, String url, File file, Runnable onFinishRunnable)
    {
        this.onFinishRunnable = onFinishRunnable;
        return DownloadImage(target, url, file);
    }

    public ImageDownloader DownloadImage(ImageView target, String url)
    {
        return DownloadImage(target, url, false);
    }

    public ImageDownloader DownloadImage(ImageView target, String url, Runnable onFinishRunnable)
    {
        this.onFinishRunnable = onFinishRunnable;
        return DownloadImage(target, url, false);
    }

    public ImageDownloader DownloadImage(ImageView target, String url, Handler.Callback onFinishCallback)
    {
        this.onFinishCallback = onFinishCallback;
        return DownloadImage(target, url, false);
    }

    /**
     * Overloads without an explicit option take it from the instance's current fields, so setters
     * called beforehand take effect here.
     */
    public ImageDownloader DownloadImage(ImageView target, String url, boolean forceDownload)
    {
        return DownloadImage(target, url, forceDownload, compressImageSize);
    }

    public ImageDownloader DownloadImage(ImageView target, String url, boolean forceDownload, boolean compressImageSize)
    {
        return DownloadImage(target, url, forceDownload, compressImageSize, preferredWidth, preferredHeight);
    }

    public ImageDownloader DownloadImage(ImageView target, String url, boolean forceDownload, boolean compressImageSize, int width, int height)
    {
        return DownloadImage(target, url, forceDownload, compressImageSize, width, height, fadeInEffect);
    }

    public ImageDownloader DownloadImage(ImageView target, String url, boolean forceDownload, boolean compressImageSize, int width, int height, boolean fadeEffect) {

        Threads.PrepareLooper();

        // A new call supersedes any recheck still queued from an earlier one.
        thread_handler.removeCallbacksAndMessages(null);

        if (Strings.isEmptyOrNull(url)) {
            if (DEBUG)  Log.e(TAG, "Empty image url");
            return this;
        }

        // The prefix check is case-sensitive, so only lowercase http:, https: or a
        // protocol-relative "//" pass; anything else returns without touching the view.
        if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("//")) {
            if (DEBUG)  Log.e(TAG, "IMAGE " + url + ": Invalid image url");
            return this;
        }

        if (CheckThreadStop())  {
            return this;
        }
        if (target == null) {
            if (DEBUG)  Log.e(TAG, "IMAGE " + url + ": Target view is null");
            return this;
        }

        if (MAX_THREADS == 0) InitializeStatics();

        if (!LocalFiles.isInitialized()) {
            LocalFiles.Initialize();
        }

        if (url.startsWith("//")) {
            if (FORCE_HTTPS) {
                url = "https:" + url;
            } else if (FORCE_HTTP) {
                url = "http:" + url;
            } else {
                url = "https:" + url;
            }
        }

        if (FORCE_HTTPS && url.toLowerCase().startsWith("http://")) {
            url = "https://" + url.substring("http://".length());
        } else if (FORCE_HTTP && url.toLowerCase().startsWith("https://")) {
            url = "http://" + url.substring("https://".length());
        }


        if (DEBUG)  Log.e(TAG, "IMAGE " + url + ": Final image url= " + url);

        try {
            // If this instance already tagged the view and the tag now holds something else,
            // another load took over the view, so this stale call must not draw into it.
            if (initialTag != null && target.getTag(R.string.tag_file_downloader) != null) if (!initialTag.equals(target.getTag(R.string.tag_file_downloader).toString())) {
                Log.d(TAG, "Target lost for " + url);
                return this;
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        // Every call counts, the first one included. With session_max_retries at 5, calls one to
        // five proceed and the sixth returns. Only ResetCounters sets the count back to zero; a
        // call that waits for a download of this URL still running here gives its count back.
        this.retryCounter++;

        if (this.retryCounter > this.session_max_retries) {
            if (DEBUG)  Log.e(TAG, "IMAGE " + url + ": Maximum retries limit " + this.session_max_retries + " reached. Quiting downloading");
            return this;
        }
        if (this.retryCounter > 1) Log.e(TAG, "IMAGE " + url + ": Rechecking number " + String.valueOf(this.retryCounter));
        try {
            // Tagging the view and reading the tag back into initialTag gives ValidateImage the
            // value to compare against later.
            target.setTag(R.string.tag_file_downloader, url);
            this.viewTarget = target;
            this.imageUrl = url;
            this.compressImageSize = compressImageSize;
            this.preferredWidth = width;
            this.preferredHeight = height;
            this.fadeInEffect = fadeEffect;
            this.initialTag = target.getTag(R.string.tag_file_downloader).toString();
            // url was reassigned above, so the lambda needs this unchanging copy.
            String thisUrl = url;

            // Rechecks repeat this call's arguments through the six-argument overload, which takes
            // the fade flag from the fadeInEffect field stored above.
            this.runnableRecheck = () -> {
                // Runs on the main thread; a Stop issued while the recheck was queued ends it
                // here.
                thread_handler.removeCallbacksAndMessages(null);
                if (CheckThreadStop())  {
                    return;
                }
                Threads.PrepareLooper();
                try {
                    DownloadImage(target, thisUrl, forceDownload, compressImageSize, width, height);
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            };
            try {
                // Errors from the placeholder are ignored so they cannot block the load.
                viewTarget.setImageResource(downloadingDrawableResourceId);
            } catch (Exception e) {
            }


            // The path is derived only once; later calls on this instance with a different URL
            // keep the first file.
            if (localFile == null) {
                localFile = LocalFiles.GetTempFileByUrl(url);
            }

            // Without force, a valid cache ends the load, an ongoing download is waited for, and a
            // missing or corrupted file is downloaded.
            if (!forceDownload) {

                if (DEBUG)  Log.e(TAG, "IMAGE " + url + ": No force download is set");

                switch (ValidateImage(fadeEffect))
                {
                    case TARGET_LOST:
                    case IS_OK:
                        break;
                    case IS_DOWLOADING:
                        // A leftover ".downloading" file with no in-memory entry still spends a
                        // retry while waiting.
                        if (downloading_url.contains(url)) this.retryCounter--;
                        CheckAgainLater(WAIT_FOR_RETRY);
                        break;
                    default:
                        DownloadIt();
                        break;
                }
            } else {
                if (DEBUG)  Log.e(TAG, "IMAGE " + url + ": Force download is set");

                // ValidateImage still draws a valid cached file and runs the finish callbacks
                // before the forced download replaces it; a lost target also leads to a download
                // here.
                if (ValidateImage() == ValidateResult.IS_DOWLOADING) {
                    if (downloading_url.contains(url)) this.retryCounter--;
                    CheckAgainLater(WAIT_FOR_RETRY);
                } else {
                    DownloadIt();
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        return this;
    }

    /**
     * Returns the stop flag; while it is set, each call also unregisters the instance and deletes
     * both the cache file and its ".downloading" sibling, ignoring errors such as a null file.
     */
    private boolean CheckThreadStop() {
        if (this.threadStopped) {
            RemoveFromDownloaders();
            try {
                this.localFile.delete();
            } catch (Exception e) {

            }
            try {
                new File(localFile.toString() + ".downloading").delete();
            } catch (Exception e) {

            }
        }
        return this.threadStopped;
    }

    /**
     * Dropping the URL lets other instances waiting on it stop treating it as in progress.
     */
    private void RemoveFromDownloaders() {
        try {
            downloaders.remove(this);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        try {
            if (downloading_url.contains(this.imageUrl)) {
                downloading_url.remove(this.imageUrl);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Integer division in the log makes 1000 ms read "1 secs" and 500 ms read "0 secs". The post
     * replaces any recheck already queued.
     */
    private void CheckAgainLater(long delay) {
        if (CheckThreadStop())  {
            return;
        }
        if (delay <= 0) delay = WAIT_FOR_RETRY;
        Log.e(TAG, "IMAGE " + imageUrl + ": Will check again in " + String.valueOf((int) (delay / 1000)) + " secs");
        thread_handler.removeCallbacksAndMessages(null);
        try {
            thread_handler.postDelayed(this.runnableRecheck, delay);
        } catch (Exception e) {

        }
    }

    private ValidateResult ValidateImage() {
        return ValidateImage(false);
    }

    /**
     * Besides classifying the cache file, on IS_OK this draws the bitmap, fades it and runs both
     * finish callbacks, so callers must not repeat those steps.
     */
    private ValidateResult ValidateImage(boolean fadeEffect) {
        FileInputStream fIn = null;
        ValidateResult result = ValidateResult.IS_OK;
        Bitmap theBitmap;
        ImageView target=viewTarget;
        // A null initialTag means DownloadImage never got far enough to claim a view.
        if (initialTag == null) {
            if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Target view is lost");
            return ValidateResult.TARGET_LOST;
        }

        // && binds tighter than ||, so the target is lost when it is null or when its tag is set
        // and differs; a cleared tag counts as not lost.
        if (target == null || target.getTag(R.string.tag_file_downloader) != null && !(this.initialTag.equals(viewTarget.getTag(R.string.tag_file_downloader).toString()))) {
            if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Target view is lost");
            return ValidateResult.TARGET_LOST;
        }
        try {
            if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Local file=" + localFile);
            if (localFile.exists()) {
                // Files under 400 bytes are read as text; a 503 page turns on the anonymizer and
                // throws into the catch below, which marks the file corrupted and deletes it so
                // the next download goes through Remote.AnonymizeUrl. Other small files go on to
                // decoding.
                if (localFile.length() < 400) {
                    if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Local file size is too small " + localFile.length());
                    String content = LocalFiles.ReadFileContents(localFile);
                    if (content.toLowerCase().contains("<title>503 service temporarily unavailable</title>")) {
                        Log.e(TAG, "IMAGE " + imageUrl + ": Service unavailable");
                        use_anonymizer = true;
                        throw new Exception("Service unavailable");
                    }
                }
            } else {
                if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Local file does not exist");
                // With no cache file, either the on-disk marker or the in-memory list means
                // another download is under way.
                File f = new File(localFile.toString() + ".downloading");
                if (f.exists())
                {
                    if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Local file is currently downloading (File check)");
                    return ValidateResult.IS_DOWLOADING;
                }
                if (downloading_url.contains(imageUrl))
                {
                    if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Local file is currently downloading (Memory check)");
                    return ValidateResult.IS_DOWLOADING;
                }
                if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Local file is not downloading");
                return ValidateResult.DOES_NOT_EXIST;
            }

            if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Local file not exist");

            BitmapFactory.Options options;

            options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and drops alpha, halving memory against ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            int width = preferredWidth;
            int height = preferredHeight;
            boolean metrics = true;

            // With no preferred width, an 800 px view on a 1080 px screen and divisors 2 and 3
            // gives min(400, 360) = 360; a view not yet laid out uses the screen alone.
            if (preferredWidth <= 0) {
                if (viewTarget.getWidth() > 0) {
                    width = Math.min(viewTarget.getWidth() / view_denominator, Metrics.screenWidth / screen_denominator);
                } else {
                    width = Metrics.screenWidth / screen_denominator;
                }
            }
            if (preferredHeight <= 0) {
                if (viewTarget.getHeight() > 0)
                {
                    height = Math.min(viewTarget.getHeight() / view_denominator, Metrics.screenHeight / screen_denominator);
                }
                else
                {
                    height = Metrics.screenHeight / screen_denominator;
                }
            }

            // If either size is still zero or less, for example with screen metrics of 0, the file
            // is decoded at full size instead.
            if (width <= 0 || height <= 0) {
                metrics = false;
            }

            if (compressImageSize && metrics) {
                if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Compress image instruction passed");
                theBitmap = Bitmaps.decodeSampledBitmap(options, localFile, width, height);
                if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap after compression is " + ( theBitmap == null ? "" : "not" ) + " null");
            } else {
                if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": No compress image instruction passed. Reading file...");
                fIn = new FileInputStream(localFile);
                theBitmap = BitmapFactory.decodeStream(fIn, null, options);
                if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap after reading is " + ( theBitmap == null ? "" : "not" ) + " null");
            }
            downloadedBitmap = theBitmap;

            if (fIn != null) {
                try {
                    fIn.close();
                } catch (Exception e) {

                }
            }

            // A null decode counts as corrupted, and the else branch below deletes the file so the
            // next attempt downloads it again.
            if (theBitmap == null) {
                result = ValidateResult.IS_CORRUPTED;
            }

            if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap validation is " + (result == ValidateResult.IS_OK ? "OK" : "IS_CORRUPTED"));

            if (result == ValidateResult.IS_OK) {

                if (!theBitmap.isRecycled()) {
                    if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap check for recycle is NOT RECYCLED. Setting bitmap to target view.");
                    Bitmaps.SetImageBitmap(viewTarget, theBitmap);
                } else {
                    if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap check for recycle is RECYCLED. Setting downloading placeholder to target view.");
                    viewTarget.setImageResource(downloadingDrawableResourceId);
                }
                try {
                    imageWidth = theBitmap.getWidth();
                    imageHeight = theBitmap.getHeight();
                } catch (Exception e) {
                }

                if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Fade effect is " + (fadeEffect ? "ON" : "OFF"));

                // The fade runs on the UI thread after the bitmap is already set.
                if (fadeEffect) {
                    Threads.RunOnUI(() -> Animations.FadeIn(viewTarget, 300, true));
                }

                if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Finish runnable " + (onFinishRunnable == null ? "is not set" : "is set. Running now..."));

                // Callbacks run on the thread that called ValidateImage: the caller's thread on a
                // first call, the main thread for rechecks and post-download checks.
                if (onFinishRunnable != null) {
                    try {
                        onFinishRunnable.run();
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                }

                if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Finish callback " + (onFinishCallback != null ? "is set. Calling now..." : "is not set"));

                if (onFinishCallback != null) {
                    try {
                        Message msg = new Message();
                        msg.obj = theBitmap;
                        msg.arg1 = this.intTag;
                        onFinishCallback.handleMessage(msg);
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                }
                // Unregistering on success keeps StopAllDownloads and finalize from counting this
                // instance as active.
                RemoveFromDownloaders();
            } else {
                try {
                    localFile.delete();
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            }
        } catch (Exception e) {
            if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Bitmap validation is IS_CORRUPTED after error " + e.getMessage());
            // Any exception, including the 503 marker thrown above, marks the file corrupted and
            // deletes it.
            result = ValidateResult.IS_CORRUPTED;
            if (fIn != null) {
                try {
                    fIn.close(); // cleanup

                } catch (Exception ex) {
                }
            }
            try {
                localFile.delete();
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }


        return result;
    }

    /**
     * The URL is marked before the task is submitted, so another instance checking it at once sees
     * IS_DOWLOADING even before the ".downloading" file exists.
     */
    private void DownloadIt() {
        if (CheckThreadStop())  {
            return;
        }

        if (downloadingDrawableResourceId != 0) {
            try {
                viewTarget.setImageResource(downloadingDrawableResourceId);
            } catch (Exception e) {

            }
        }
        // Interrupt is called on the previous DownloadThread object before a new one replaces it.
        if (this.thread != null) {
            try {
                this.thread.interrupt();
            } catch (Exception e) {

            }
        }
        if (!downloading_url.contains(this.imageUrl)) {
            downloading_url.add(this.imageUrl);
        }
        downloaders.add(this);
        this.thread = new DownloadThread();
        ImageDownloader.executorService.submit(this.thread);
    }

    /**
     * Runs on a pool thread and returns true only when no exception occurred. Writing into the
     * ".downloading" file and renaming only after the full body means ValidateImage never decodes
     * a partial file, and the temp file tells other instances the URL is in progress.
     */
    private boolean DownloadProcess() {
        if (CheckThreadStop())  {
            return false;
        }
        Request request;
        File tempFile = null;
        boolean error = false;
        Call call;
        Response response = null;
        BufferedSink sink = null;
        try {
            if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Download process started");

            // Old cache and any stale temp file are removed first, so a failure leaves neither
            // behind.
            localFile.delete();
            tempFile = new File(localFile.getPath() + ".downloading");
            tempFile.delete();

            String url = imageUrl;
            if (use_anonymizer) {
                url = Remote.AnonymizeUrl(imageUrl);
            }
            if (use_anonymizer) Log.d(TAG, "Using anonymizer -> " + url);

            if (manageNonUTFUrls) {
                url = Strings.encodeFullUrl(url);
            }

            if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Downloading " + url);

            // Closing the connection and asking for identity encoding makes the saved bytes
            // exactly the response body.
            request = new Request.Builder().addHeader("connection", "close").addHeader("Accept-Encoding", "identity").url(url).build();

            // Connection failures are not retried by the client because this class retries through
            // CheckAgainLater instead.
            OkHttpClient clientCopy = Remote.GetClient().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build();

            call = clientCopy.newCall(request);
            response = call.execute();

            sink = Okio.buffer(Okio.sink(tempFile));
            // The body is saved whatever the status code, which is how a 503 error page ends up in
            // the cache for ValidateImage to detect.
            sink.writeAll(response.body().source());
            sink.close();
            // A stop issued during the transfer throws before the rename, so a stopped download
            // never publishes a cache file.
            if (CheckThreadStop())  {
                throw Remote.EXCEPTION_THREAD_STOPPED;
            }
            tempFile.renameTo(localFile);

        } catch (Exception e) {
            // Thread-stop and interrupted I/O set threadStopped, so the CheckAgainLater that
            // follows only cleans up; timeouts and other errors leave a normal retry.
            if (e instanceof SocketTimeoutException) {
                Log.e(TAG, "IMAGE " + imageUrl + ": Socket Timeout. Retrying...");
            } else if (e.equals(Remote.EXCEPTION_THREAD_STOPPED) || e instanceof InterruptedIOException) {
                Log.e(TAG, "IMAGE " + imageUrl + ": Download thread stopped");
                LogThreadStop(e);
                this.threadStopped = true;
            } else {
                Log.e(TAG, "IMAGE " + imageUrl + ": Error downloading. " + (Strings.NullToEmpty(e.getMessage())));
                ErrorHandler.PrintError(e);
            }
            error = true;
        }

        // Closes the sink when an exception skipped the earlier close; errors are ignored.
        if (sink != null) {
            try {
                sink.close();
            } catch (Exception e) {

            }
        }

        if (response != null) {
            try {

                response.body().close();
            } catch (Exception e) {

            }
        }
        // After a rename this path no longer exists; after a failure it removes the partial file.
        if (tempFile != null) {
            tempFile.delete(); // cleanup

        }
        // The URL leaves the in-memory marker too, so a recheck after a failed or corrupted
        // download downloads it again.
        downloading_url.remove(imageUrl);

        if (DEBUG)  Log.e(TAG, "IMAGE " + imageUrl + ": Download process finished" + (error ? " with error" : ""));

        return !error;
    }

    /**
     * Submitted to the executor as a Runnable. On failure it schedules a recheck from the pool
     * thread; on success it posts validation to the main thread because ValidateImage touches the
     * view.
     */
    private class DownloadThread extends Thread {

        public void run() {
            try {
                if (!DownloadProcess()) {
                    ImageDownloader.this.CheckAgainLater(WAIT_FOR_RETRY);
                } else {
                    if (ImageDownloader.this.viewTarget == null) {
                        return;
                    }
                    ImageDownloader.this.thread_handler.removeCallbacksAndMessages(null);
                    ImageDownloader.this.thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageDownloader.this.thread_handler.removeCallbacksAndMessages(null);
                            try {
                                // Corrupted, missing or still-downloading results all recheck,
                                // which re-enters DownloadImage and spends a retry, so a URL that
                                // keeps failing ends after session_max_retries calls.
                                ValidateResult result = ImageDownloader.this.ValidateImage(fadeInEffect);
                                switch (result) {
                                    case TARGET_LOST:
                                        Log.d(TAG, "Target lost for " + ImageDownloader.this.imageUrl);
                                        ImageDownloader.this.RemoveFromDownloaders();
                                        break;
                                    case IS_OK:
                                        ImageDownloader.this.RemoveFromDownloaders();
                                        break;
                                    case IS_DOWLOADING:
                                        ImageDownloader.this.CheckAgainLater(WAIT_FOR_RETRY);
                                        break;
                                    case IS_CORRUPTED:
                                        Log.d(TAG, "Image is corrupted " + ImageDownloader.this.imageUrl);
                                        ImageDownloader.this.CheckAgainLater(WAIT_FOR_RETRY);
                                        break;
                                    case DOES_NOT_EXIST:
                                        Log.d(TAG, "Image does not exists " + ImageDownloader.this.imageUrl);
                                        ImageDownloader.this.CheckAgainLater(WAIT_FOR_RETRY);
                                        break;
                                }
                            } catch (Exception e) {
                                ErrorHandler.PrintError(e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Interrupts are recognized by the message text alone; any other exception is
                // reported.
                if (e.getMessage() != null && e.getMessage().contains("Thread interrupt command send"))
                {
                    Log.d(TAG, "Thread interrupted");
                } else {
                    ErrorHandler.PrintError(e);
                }
            }
        }
    }

    /**
     * The fade flag is read by the overloads that take no fade argument and by the post-download
     * validation.
     */
    public ImageDownloader setFadeEffect(boolean fadeEffect)
    {
        fadeInEffect = fadeEffect;
        return this;
    }

    /**
     * After Stop, each DownloadImage call on this instance returns at once until ResetCounters is
     * called.
     */
    public void Stop()
    {
        try
        {
            if (this.thread != null)
            {
                this.thread.interrupt();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot interrupt thread");
        }
        this.threadStopped = true;
        CheckThreadStop();
    }

    public static void StopAllDownloads() {
        try {
            // Stop() removes the downloader from the list, so iterate over a copy
            ArrayList<ImageDownloader> active = new ArrayList<ImageDownloader>(downloaders);
            for (int i = 0; i < active.size(); i++) {
                try {
                    active.get(i).Stop();
                } catch (Exception e) {

                }
            }
            // Clearing the marker keeps instances from waiting on URLs whose downloads were just
            // stopped.
            downloading_url.clear();
            // The old pool is shut down in every build; debug mode also logs it
            int dropped = executorService.shutdownNow().size();
            if (Application.isDebugMode()) {
                try {
                    Log.e(TAG, "Running threads: " + dropped + " - Downloaders: " + downloaders.size());
                } catch (Exception e) {

                }
            }

            executorService = Executors.newFixedThreadPool(MAX_THREADS);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * The file may not exist if the download failed, was stopped or was found corrupted.
     */
    public File downloadedFile() {
        return this.localFile;
    }

    /**
     * The only way to re-enable an instance after Stop or to restore its retry budget.
     */
    public void ResetCounters() {
        this.retryCounter = 0;
        this.threadStopped = false;
    }

    /**
     * Used only when the matching preferred dimension is zero or less.
     */
    public ImageDownloader setSessionDenominators(int view_denominator, int screen_denominator) {
        this.view_denominator = view_denominator;
        this.screen_denominator = screen_denominator;
        return this;
    }

    /**
     * Positive values replace the view and screen based size; the overloads without explicit sizes
     * read these fields.
     */
    public ImageDownloader setPreferredDimensions(int width, int height) {
        this.preferredWidth = width;
        this.preferredHeight = height;
        return this;
    }

    /**
     * With 1, only the first call proceeds and every recheck returns at once.
     */
    public ImageDownloader setSessionMaxRetries(int retries) {
        this.session_max_retries = retries;
        return this;
    }


    /**
     * Runs on the finalizer thread; cleanup happens only if the instance was already stopped. With
     * 10 registered downloaders gc is requested every fifth finalize; with none, 0 / 2 = 0, so
     * every finalize requests gc and evicts idle pooled connections.
     */
    @Override
    protected void finalize() throws Throwable {
        CheckThreadStop();
        GARBAGE_COLLECTOR_COUNTER++;
        if (GARBAGE_COLLECTOR_COUNTER >= downloaders.size() / 2) {
            GARBAGE_COLLECTOR_COUNTER = 0;
            System.gc();
        }

        if (downloaders.size() <= 0)
        {
            Remote.GetConnectionPool().evictAll();
        }
        super.finalize();

    }

    /**
     * The retry figure is shown against the static MAX_RETRIES, not this instance's session limit.
     */
    private void LogThreadStop(Exception e) {
        Log.d(TAG, "Image thread stopped.\nurl: " + Strings.NullToEmpty(imageUrl) + "\nretry: " + this.retryCounter + "/" + MAX_RETRIES + "\nerror: " + (e != null ? e.toString() : "none"));
    }

    /**
     * A value of 0 keeps DownloadIt from setting a placeholder, though DownloadImage still applies
     * it.
     */
    public ImageDownloader setPlaceholder(int drawable)
    {
        this.downloadingDrawableResourceId = drawable;
        return this;
    }

}
