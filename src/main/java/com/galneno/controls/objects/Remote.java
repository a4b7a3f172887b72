/*
 * Sends HTTP requests for the app through one class. Instances fetch a URL into a string or a
 * local file on a shared fixed thread pool and report back through a Handler. Static helpers block
 * the calling thread for form posts, JSON posts, multipart uploads, file downloads, Volley
 * requests and SOAP calls. An instance request stores its settings in fields, runs
 * FileDownloadProcess or StringDownloadProcess on the pool, then hands a DownloadProcessResult to
 * UIhandler, which calls a reflective callback method, a Runnable and a Handler.Callback in that
 * order. The OkHttp-based static helpers build a request once and try it up to MAX_RETRIES + 1
 * times, checking a shared stop flag and thread interruption before each attempt. Everything
 * shares static state: the OkHttp client and pools, the cookie jar, configuration fields, the list
 * of live instances used by StopAllDownloads, and the last_request_* fields that every request
 * overwrites.
 */
package com.galneno.controls.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Network;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class Remote {
    public static final String TAG = "REMOTE";

    /**
     * Sentinel strings returned in place of a response body. ERROR_TAG means invalid input or all
     * attempts failed. STOPPED_TAG means a stop flag or a thread interrupt ended the request.
     */
    public static final String ERROR_TAG      = "#!DOWNLOADER_ERROR!#";
    public static final String STOPPED_TAG    = "#!DOWNLOADER_STOPPED!#";
    /**
     * A single shared Exception instance that carries STOPPED_TAG as its message.
     */
    public static final Exception EXCEPTION_THREAD_STOPPED = new Exception(STOPPED_TAG);

    /**
     * Opening of a SOAP 1.1 envelope used by GetRemoteDataSoap. The #SOAP_NAMESPACE# placeholder
     * is replaced with the namespace argument and bound to the ns1 prefix that the method and
     * parameter elements use.
     */
    private static final String SOAP_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"  xmlns:ns1=\"#SOAP_NAMESPACE#\">";

    /**
     * A StrictMode policy that permits everything. The static request methods install it on the
     * calling thread, so blocking network calls there are not flagged, including on the main
     * thread.
     */
    private static final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

    /**
     * Timeout defaults in milliseconds. FIRST_CONNECTION_TIMEOUT below starts from
     * DEFAULT_CONNECTION_TIMEOUT (12000), not from the 3500 initial value.
     */
    public static final int
            DEFAULT_INITIAL_CONNECTION_TIMEOUT = 3500,
            DEFAULT_CONNECTION_TIMEOUT = 12000;
    /**
     * Pool size the shared executor gets when the first instance is constructed, unless
     * setMaxThreads has replaced it.
     */
    public static final int
            DEFAULT_MAX_THREADS = 2;
    /**
     * Pause before each file download retry and before each extra retry round of the sync instance
     * methods.
     */
    public static final long
            DEFAULT_WAIT_FOR_RETRY  = 1000;
    /**
     * With the default of 5, the OkHttp static helpers make up to 6 attempts, because their loops
     * run retry = 0 through MAX_RETRIES inclusive.
     */
    public static final int  DEFAULT_MAX_RETRIES   = 5;

    // anonymous proxies used by AnonymizeUrl()
    public static final String[] anonymous_proxies = new String[]{"http://ghost-proxy.top/index.php?hl=1&q=", "http://anonymouse.org/cgi-bin/anon-www.cgi/", "http://proxy-bc.researchport.umd.edu/login?url="};

    /**
     * Holds the pool most recently returned by GetConnectionPool. Each OkHttp client built by the
     * request methods is given a fresh pool from it.
     */
    public static ConnectionPool connection_pool = null;

    // initialize one time, no reason to create new client on each request
    public static OkHttpClient client = null;

    /**
     * Copied into thisContentType of each instance at construction.
     */
    public static String contentType = null;

    /**
     * Describe the latest request made by any instance or static helper on any thread: the URL
     * with '?' and the encoded pairs appended, the pairs map itself, and the time in ms when the
     * response arrived. Every request overwrites them, so with concurrent requests only the last
     * writer's values remain.
     */
    public static String last_request_url = null;
    public static Map<String, String> last_request_name_value_pairs = null;
    public static long last_request_time = 0;

    ////////////////////////////////////////////////// CONFIGURATIONS ///////////////////////////////////////////////////////////

    public static int CONNECTION_TIMEOUT = DEFAULT_CONNECTION_TIMEOUT, FILE_DOWNLOAD_TIMEOUT = 120000; // in milliseconds
    /**
     * CONNECTION_TIMEOUT on the line above is the connect timeout of the static helpers' later
     * attempts and, doubled, their read timeout. It also seeds each new instance's per-request
     * timeout and the dialog cancel window. FIRST_CONNECTION_TIMEOUT applies only to attempt zero
     * of GetRemoteData and GetRemoteData_PostJsonBody.
     */
    public static int FIRST_CONNECTION_TIMEOUT = DEFAULT_CONNECTION_TIMEOUT; // in milliseconds
    /**
     * WAIT_FOR_RETRY and MAX_RETRIES are read at each use, so changing them affects requests
     * already running. Each instance copies MAX_RETRIES into thisSessionMaxRetries at
     * construction, so later changes do not reach an existing instance's recursive retries.
     */
    public static long WAIT_FOR_RETRY  = DEFAULT_WAIT_FOR_RETRY;
    public static int  MAX_RETRIES     = DEFAULT_MAX_RETRIES;
    /**
     * Fallback X-Access-Token for instance string requests, DownloadFile and UploadFile when no
     * token is given. GetRemoteData receives it only through its shorter overloads.
     */
    public static String DEFAULT_X_ACCESS_TOKEN = null;

    // extra headers in "Name:Value" form
    public static boolean UseExtraHeaders = false;
    /**
     * Each entry is split on ':' and only the first two pieces are used, so 'X-A:b:c' sends header
     * X-A with value b. Entries without a colon are skipped. Instance requests send these only
     * when thisUseExtraHeaders is on, while GetRemoteData and GetRemoteData_PostJsonBody send them
     * whenever the array is non-empty.
     */
    public static String[] extraHeaders = null;

    // default for thisUseSessionCookies
    public static boolean UseSessionCookies = false;

    // default post params to be sent to server
    public static final Map<String, String> ExtraPostParams = new HashMap();
    /**
     * ExtraPostParams is merged last into GetDefaultNameValuePairs, so its keys replace built-in
     * defaults of the same name.
     */
    public static final Map<String, String> ExtraGetParams = new HashMap();

    // for okhttp
    public static boolean use_cookie_jar_with_filtering = true;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static int MAX_THREADS = DEFAULT_MAX_THREADS;

    /**
     * Created by the first constructor call with MAX_THREADS threads and shared by all instances;
     * setMaxThreads replaces it.
     */
    private static ExecutorService executorService = null;
    /**
     * Instances StopAllDownloads can reach. An instance leaves the list when its result is built,
     * when it is stopped, or when it is delivered.
     */
    private static final ArrayList<Remote> downloaders = new ArrayList<>();

    /**
     * Starts at -1 so the first AnonymizeUrl call uses index 0.
     */
    private static int proxy_counter = -1; // Anonymous proxies

    /**
     * Set by StopAllDownloads and checked before each attempt of the OkHttp static helpers. Each
     * helper resets it to false on entry, so a stop reaches only calls already inside their retry
     * loop.
     */
    private static boolean stopDownloading_static = false;

    // network dialog
    public static int DIALOG_LAYOUT_ID = 0, DIALOG_CANCEL_RESOURCE_ID = 0;
    /**
     * The one network dialog that may be open; null when none is shown. dialogNetworkCancelClicked
     * stays true for a short window after the user cancels the dialog, and during that window
     * FileDownloadProcess does not retry.
     */
    private static Dialog dialogNetwork = null;
    private static boolean dialogNetworkCancelClicked = false;

    /**
     * Set by Initialize_VOLLEY; GetRemoteData_Volley refuses to run while it is null.
     */
    private static RequestQueue volley_queue = null;

    /**
     * Set to true once the matching initializer has run, even when its setup threw.
     */
    public static boolean initialize_ok_http_done = false;
    public static boolean initialize_volley_done = false;

    /**
     * Cookie store the OkHttp client uses when use_cookie_jar_with_filtering is on at
     * Initialize_OK_HTTP time. GetCookies, GetAllCookies and ClearCookies always read this jar.
     */
    public static final CookieJarPlus cookie_jar = new CookieJarPlus();

    // shows the network dialog if it is not already shown
    private static Handler handlerNetworkDialog = new Handler(Looper.getMainLooper()) {
        // Bound to the main looper, so any message sent here opens the network dialog on the UI
        // thread. The null check stops a second dialog from stacking on one already open.
        @Override
        public void handleMessage(Message msg) {
            if (dialogNetwork == null)
                showNetworkCommunicationDialog();
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean thisUseExtraHeaders = UseExtraHeaders;
    /**
     * The this* fields copy the static defaults when the instance is constructed, so later changes
     * to the statics leave existing instances unchanged. When thisUseDefaultNameValuePairs is
     * true, GetDefaultNameValuePairs is merged beneath the caller's pairs.
     */
    public boolean thisUseDefaultNameValuePairs = true;

    public boolean thisUseSessionCookies = UseSessionCookies;
    public String thisContentType = contentType;

    /**
     * Target of the current request; each request method overwrites it.
     */
    public String Url = "";
    /**
     * When non-null, the reflective callback is looked up with a (String, Object) signature and
     * receives this tag as its second argument.
     */
    public Object tag = null;

    /**
     * Receives a Message after each async request; its obj is Object[]{response string, this
     * Remote}.
     */
    public Handler.Callback callback = null;
    public Runnable runnable = null;

    /**
     * When true, keys and values are sent exactly as given, with no URL encoding, in both GET
     * queries and POST bodies.
     */
    public boolean dontEncodeParams = false;

    /**
     * Sent URL-encoded as the X-Access-Token header by string requests. When empty, it is filled
     * from DEFAULT_X_ACCESS_TOKEN on the first attempt and kept.
     */
    public String ACCESS_TOKEN = null;

    /**
     * Last value UIhandler delivered: the response body, the local file name for a file download,
     * or ERROR_TAG.
     */
    public String response_string = null;

    private String localFilename = null;
    private Object caller = null;
    private String callbackFunction = null;
    private Map<String, String> nameValuePairs = null;
    private String method = "POST";
    /**
     * retries counts the attempts made by this instance and is only ever incremented, so it
     * carries over between requests on the same instance. thisSessionMaxRetries caps the recursive
     * retries inside each process method.
     */
    private int retries = 0, thisSessionMaxRetries = MAX_RETRIES;
    /**
     * Set by StopDownloading and checked before and during each attempt, and by UIhandler.
     */
    private boolean stopDownloading = false;
    /**
     * Connect timeout for this instance's requests; the read timeout is twice it. With defaults
     * that is 12000 ms to connect and 24000 ms to read.
     */
    private int thisRequestConnectionTimeout = CONNECTION_TIMEOUT;

    private String[] namevaluepairs_encode_exceptions = null;

    // delivers the download result to the caller, the runnable and the callback
    private Handler UIhandler = new Handler() {
        // This Handler is created without a Looper argument during construction. It is therefore
        // bound to the looper of the thread that constructed this Remote, and that thread must
        // have one (the main thread does). Results posted from pool threads are handled on that
        // thread.
        @Override
        public void handleMessage(Message msg) {
            // A stopped instance ends here with no notification. It still leaves downloaders,
            // because RemoveDownloader removes every stopped entry whenever any instance runs it.
            try {
                if (stopDownloading)
                    return;

                String returnString;

                // A failed result maps to ERROR_TAG, so a file download caller sees either the
                // local file name or ERROR_TAG.
                if (stopDownloading)
                    returnString = Remote.STOPPED_TAG;
                else if (!((DownloadProcessResult) msg.obj).success)
                    returnString = Remote.ERROR_TAG;
                else
                    returnString = ((DownloadProcessResult) msg.obj).response;

                response_string = returnString;

                // callback
                if (caller != null && callbackFunction != null) {
                    try {
                        // getMethod finds only public methods, so the callback must be public and
                        // take (String) or, when tag is set, (String, Object). A missing or
                        // throwing method is logged, and the Runnable and Handler.Callback still
                        // run.
                        if (tag != null)
                            caller.getClass().getMethod(callbackFunction, String.class, Object.class).invoke(caller, returnString, tag);
                        else
                            caller.getClass().getMethod(callbackFunction, String.class).invoke(caller, returnString);
                    } catch (Exception e1){
                        Log.e(TAG, "Can not execute callbackFunction for caller "+caller.toString()+" on " + Url);
                        ErrorHandler.PrintError(e1);
                    }
                }

                // run
                if (runnable != null) {
                    try {
                        runnable.run();
                    } catch (Exception e1) {
                        ErrorHandler.PrintError(e1);
                    }
                }

                // callback
                if (callback != null) {
                    // Each delivery builds a fresh Message. obj[0] is the response string and
                    // obj[1] is this instance, so the receiver can read its tag or Url.
                    Message retMsg = new Message();
                    retMsg.obj = new Object[]{returnString, Remote.this};
                    callback.handleMessage(retMsg);
                }

            } catch (Exception e) { ErrorHandler.PrintError(e); }

            // Runs after delivery, and also after an exception above, so the finished instance
            // leaves the downloaders list.
            RemoveDownloader();
            System.gc();
        }
    };

    /**
     * Prunes null and stopped entries before registering itself, then creates the shared executor
     * on first use. Must run on a thread with a Looper, because UIhandler is created as part of
     * construction.
     */
    public Remote() {
        RemoveDownloader();

        downloaders.add(this);

        if (executorService == null)
            executorService = Executors.newFixedThreadPool(MAX_THREADS);
    }

    // return lazy loaded client if it is null
    public static OkHttpClient getClient() {
        // Same as GetClient.
        return GetClient();
    }

    // return lazy loaded client if it is null
    public static OkHttpClient GetClient() {
        // Builds a bare client with no cookie jar when neither Initialize_OK_HTTP nor
        // SynchronizeWithWebView has set one. Later calls return whichever client is stored at
        // that moment.
        try {if (client == null) client = new OkHttpClient.Builder().followSslRedirects(true).build();} catch (Exception e) {ErrorHandler.PrintError(e);}
        return client;
    }

    // returns a new connection pool on each call and keeps it in connection_pool
    public static ConnectionPool getConnection_pool() {
        return GetConnectionPool();
    }

    // returns a new connection pool on each call and keeps it in connection_pool
    public static ConnectionPool GetConnectionPool() {
        // The first statement fills connection_pool only when it is null; the return then replaces
        // it with another fresh pool. Each client derived with this pool therefore reuses no
        // connections from earlier requests.
        try {if (connection_pool == null) connection_pool = new ConnectionPool();} catch (Exception e) {ErrorHandler.PrintError(e);}
        return connection_pool = new ConnectionPool();
    }

    /**
     * Must run before GetRemoteData_Volley. Class.forName throws when the Volley library is absent
     * from the classpath; volley_queue then stays null and the dependency line to add is logged.
     * The done flag is set either way.
     */
    public static void Initialize_VOLLEY() {
        try {
            Class.forName("com.android.volley.toolbox.Volley");
            // Needs Application.context to be set; the queue delivers its results on the main
            // thread.
            volley_queue = Volley.newRequestQueue(Application.context);
        } catch (Exception e) {
            Log.e(TAG, "Cannot initialize volley library. Must be implemented in app build.gradle" +
                    "\n\n" +
                    "implementation 'com.android.volley:volley:1.1.0'" +
                    "\n\n");
        }

        initialize_volley_done = true;
    }

    /**
     * Builds the session client that request methods reach through GetClient when they use session
     * cookies. Its cookie jar is either cookie_jar or a jar backed by a new accept-all
     * CookieManager, depending on use_cookie_jar_with_filtering, and it gets a fresh connection
     * pool.
     */
    public static void Initialize_OK_HTTP() {
        try {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            // The default CookieHandler is process-wide, so HttpURLConnection requests also store
            // and send cookies through this manager.
            CookieHandler.setDefault(cookieManager);

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            Remote.client = builder.cookieJar(use_cookie_jar_with_filtering ? cookie_jar : new JavaNetCookieJar(cookieManager)).connectionPool(Remote.GetConnectionPool()).build();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        initialize_ok_http_done = true;
    }

    // use this if you want to synchronize okhttp with webview cookies
    public static void SynchronizeWithWebView(WebView view_web) {
        // Replaces client with one whose jar ignores response cookies. For every request, that jar
        // reads the string stored under COOKIES in the COMMON_LIBRARY preferences.
        try {
            client = new OkHttpClient.Builder().cookieJar(
                    new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            // WebView handles us for now.
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            // Return the stored cookies for this URL, or an empty list.
                            String cookie = Application.context.getSharedPreferences("COMMON_LIBRARY", Context.MODE_PRIVATE).getString("COOKIES", "");

                            // The stored string is parsed against the request URL as one
                            // Set-Cookie value, so it yields a single cookie. An empty or missing
                            // string sends none.
                            return Strings.isEmptyOrNull(cookie) ? Collections.<Cookie>emptyList() : Arrays.asList(okhttp3.Cookie.parse(url, cookie));
                        }
                    }).build();
        } catch (Exception e) {ErrorHandler.PrintError(e);}
    }

    /**
     * Reads from cookie_jar even when the active client was built with a different jar.
     */
    public static List<Cookie> GetCookies(HttpUrl url) {
        return cookie_jar.loadForRequest(url);
    }

    public static Map<String, Cookie> GetAllCookies() {
        return cookie_jar.GetCookieStore();
    }

    /**
     * Any failure while clearing is ignored.
     */
    public static void ClearCookies() {try {cookie_jar.GetCookieStore().clear();} catch(Exception e) {}}

    public Remote AllowNetworkDialog(boolean allow) {Log.e(TAG, "AllowNetworkDialog is deprecated"); return this;}

    /**
     * Only later submissions use the new pool; tasks already queued stay on the previous executor.
     */
    public static void setMaxThreads(int threads) {
        MAX_THREADS = threads;
        executorService = Executors.newFixedThreadPool(threads);
    }

    public Remote setTag(Object tag) {this.tag = tag; return this;}
    public Remote setUrl(String Url) {this.Url = Url; return this;}
    public Remote setCallback(Handler.Callback callback) {this.callback = callback; return this;}
    public Remote setRunnable(final Runnable runnable) {this.runnable = runnable; return this;}

    /**
     * Only sets the flag. An attempt in progress finishes its network call, after which the checks
     * in the process methods discard its result and delete partial files.
     */
    public void StopDownloading() {this.stopDownloading = true;}

    /**
     * Each call installs a new accept-all CookieManager as the process-wide default CookieHandler
     * and builds a client on it. That client starts with an empty cookie store, so no cookies from
     * earlier requests are sent. If building fails, it falls back to the shared client, or to a
     * new default client when none exists.
     */
    public static OkHttpClient GetClientWithoutSession() {
        try {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.followSslRedirects(true);

            return builder.cookieJar(new JavaNetCookieJar(cookieManager)).connectionPool(Remote.GetConnectionPool()).build();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return Remote.client == null ? new OkHttpClient() : Remote.client;
    }

    ///////////////////////////////////////////////////// DOWNLOAD FILE ////////////////////////////////////////////////////////////////////////

    /*
    - file downloader
    - on successful completion, returns the local file name to Caller function.
     */
    public void DownloadFile_Async(final String localFilename, final String Url, final Object caller) {DownloadFile_Async(localFilename, Url, caller, null);}
    public void DownloadFile_Async(final String localFilename, final String Url, final Object caller, final String callbackFunction) {DownloadFile_Async(localFilename, Url, caller, callbackFunction, null);}
    public void DownloadFile_Async(final String localFilename, final String Url, final Object caller, final String callbackFunction, final String method) {DownloadFile_Async(localFilename, Url, caller, callbackFunction, method, null);}
    public void DownloadFile_Async(final String localFilename, final String Url, final Object caller, final String callbackFunction, final String method, final Map<String, String> nameValuePairs) {DownloadFile_Async(localFilename, Url, caller, callbackFunction, method, nameValuePairs, null);}
    /**
     * Stores the request in fields and queues FileDownloadThread. No callback fires when the
     * instance is already stopped (its files are deleted) or when Url is empty. A blank
     * localFilename becomes a random cache file. Any existing file and its .downloading twin are
     * deleted first, so an old copy cannot be mistaken for the new download.
     */
    public void DownloadFile_Async(final String localFilename, final String Url, final Object CallerObject, final String callbackFunction, final String method, final Map<String, String> nameValuePairs, final Object tag) {
        if (stopDownloading) {DeleteFiles(localFilename); return;}

        if (Application.isDebugMode())
            Log.e(TAG, Strings.NullToEmpty(Url) + " ---> " + Strings.NullToEmpty(Url));

        this.localFilename     = localFilename;
        this.Url               = Url;
        this.caller            = CallerObject;
        this.callbackFunction  = callbackFunction;
        // Any method other than POST, including null, becomes GET.
        this.method            = Strings.NullToEmpty(method).equalsIgnoreCase("POST") ? "POST" : "GET";
        this.nameValuePairs    = nameValuePairs;
        this.tag               = tag;

        if (Url == null || Url.trim().equals("")) {Log.e(TAG, "Url is not set"); return;}
        if (localFilename == null || localFilename.trim().equals("")) this.localFilename = GetRandomFile().toString();

        try {(new File(this.localFilename)).delete();} catch (Exception e) {ErrorHandler.PrintError(e);}
        try {(new File(this.localFilename+".downloading")).delete();} catch (Exception e) {ErrorHandler.PrintError(e);}

        // The pool thread runs FileDownloadProcess and posts the result to UIhandler.
        executorService.submit(new Remote.FileDownloadThread());
    }

    // method GET
    public String DownloadFile_Sync(final String localFilename, final String Url) {return DownloadFile_Sync(localFilename, Url, null);}
    public String DownloadFile_Sync(final String localFilename, final String Url, final String method) {return DownloadFile_Sync(localFilename, Url, method, null);}
    public String DownloadFile_Sync(final String localFilename, final String Url, final String method, final Map<String, String> nameValuePairs) {return DownloadFile_Sync(localFilename, Url, method, nameValuePairs, null);}
    /**
     * Blocks the calling thread, even the main thread, which Network.AllowNetworkOnMainThread
     * permits. Returns the local file path on success, STOPPED_TAG if already stopped, and
     * ERROR_TAG otherwise. No callbacks are notified.
     */
    public String DownloadFile_Sync(final String localFilename, final String Url, final String method, final Map<String, String> nameValuePairs, final Object tag) {
        if (stopDownloading) {DeleteFiles(localFilename); return STOPPED_TAG;}

        if (Application.isDebugMode())
            Log.e(TAG, Strings.NullToEmpty(Url) + " ---> " + Threads.GetMethodStack(8, null, "DownloadFile_Sync"));

        this.localFilename     = localFilename;
        this.Url               = Url;
        this.nameValuePairs    = nameValuePairs;
        this.method            = Strings.NullToEmpty(method).equalsIgnoreCase("POST") ? "POST" : "GET";
        this.tag               = tag;

        if (Url == null || Url.trim().equals("")) {Log.e(TAG, "Url is not set"); return ERROR_TAG;}
        if (localFilename == null || localFilename.trim().equals("")) this.localFilename = GetRandomFile().toString();

        Network.AllowNetworkOnMainThread();
        // Looper.prepare throws when the thread already has a looper. The exception is ignored, so
        // the call works on the main thread and on threads used before.
        try {Looper.prepare();} catch (Exception e) {}
        try {
            DownloadProcessResult result = FileDownloadProcess();

            // Outer retry rounds on top of FileDownloadProcess's own recursion. With defaults, the
            // recursion already reaches retries 6, so this loop does not run. With
            // SetMaxRetriesForThisSession(0), each call makes one attempt and this loop repeats
            // until retries is 6: six attempts, with a WAIT_FOR_RETRY pause before each extra one.
            while (!result.success && retries <= MAX_RETRIES) {
                Thread.sleep(WAIT_FOR_RETRY);
                result = FileDownloadProcess();
            }

            DismissDialog_Network();

            // On failure, result.response still holds the file name, so ERROR_TAG is returned in
            // its place.
            return result.success ? result.response : ERROR_TAG;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return ERROR_TAG;
    }

    ///////////////////////////////////////////////////// GET SERVER RESPONSE ////////////////////////////////////////////////////////////////////////

    public void GetServerResponse_Async(String Url, Runnable CallerRunnable) {
        // Uses the method and pairs the instance already holds; method stays POST until a request
        // sets it otherwise.
        this.runnable = CallerRunnable;
        GetServerResponse_Async(Url, null, null, this.method, this.nameValuePairs, this.tag);
    }
    public void GetServerResponse_Async(String Url, Map<String, String> nameValuePairs, Handler.Callback callback) {
        this.callback = callback;
        GetServerResponse_Async(Url, null, null, this.method, nameValuePairs, this.tag);
    }
    public void GetServerResponse_Async(String Url, Map<String, String> nameValuePairs, Runnable CallerRunnable) {
        this.runnable = CallerRunnable;
        GetServerResponse_Async(Url, null, null, this.method, nameValuePairs, this.tag);
    }
    public void GetServerResponse_Async(final String Url, final Object caller, final String callbackFunction) {GetServerResponse_Async(Url, caller, callbackFunction, this.method, this.nameValuePairs, this.tag);}
    public void GetServerResponse_Async(final String Url, final Object caller, final String callbackFunction, final String method, final Map<String, String> nameValuePairs) {GetServerResponse_Async(Url, caller, callbackFunction, method, nameValuePairs, this.tag);}
    /**
     * Stores the request in fields and queues StringDownloadThread. Returns silently when stopped
     * or when Url is empty, so no callback fires in those cases.
     */
    public void GetServerResponse_Async(final String Url, final Object caller, final String callbackFunction, final String method, final Map<String, String> nameValuePairs, final Object tag) {
        if (stopDownloading) return;

        if (Application.isDebugMode())
            Log.e(TAG, Strings.NullToEmpty(Url) + " ---> " + Threads.GetMethodStack(8, null, "GetServerResponse_Async"));

        this.Url               = Url;
        this.caller            = caller;
        this.callbackFunction  = callbackFunction;
        this.method            = Strings.NullToEmpty(method).equalsIgnoreCase("POST") ? "POST" : "GET";
        this.nameValuePairs    = nameValuePairs;
        this.tag               = tag;

        // validations
        if (Url == null || Url.trim().equals("")) {Log.e(TAG, "Url is not set"); return;}

        // thread downloader
        executorService.submit(new Remote.StringDownloadThread());
    }

    public String GetServerResponse_Sync(String Url) {return GetServerResponse_Sync(Url, this.method, this.nameValuePairs, this.tag);}
    public String GetServerResponse_Sync(String Url, String method, Map<String, String> nameValuePairs) {return GetServerResponse_Sync(Url, method, nameValuePairs, this.tag);}
    /**
     * Runs StringDownloadProcess on the calling thread. Returns the body, STOPPED_TAG when already
     * stopped, or ERROR_TAG once all attempts fail. Retry rounds work as in DownloadFile_Sync,
     * with the same WAIT_FOR_RETRY pause between rounds.
     */
    public String GetServerResponse_Sync(final String Url, final String method, final Map<String, String> nameValuePairs, final Object tag) {

        if (stopDownloading) return STOPPED_TAG;

        if (Application.isDebugMode())
            Log.e(TAG, Strings.NullToEmpty(Url) + " ---> " + Threads.GetMethodStack(8, null, "GetServerResponse_Sync"));

        this.Url               = Url;
        this.method            = Strings.NullToEmpty(method).equalsIgnoreCase("POST") ? "POST" : "GET";
        this.nameValuePairs    = nameValuePairs;
        this.tag               = tag;

        // validations
        if (Url == null || Url.trim().equals("")) {Log.e(TAG, "Url is not set"); return ERROR_TAG;}

        // call directly
        Network.AllowNetworkOnMainThread();
        try {Looper.prepare();} catch (Exception e) {}
        try {
            DownloadProcessResult result = StringDownloadProcess();

            while (!result.success && retries <= MAX_RETRIES) {
                Thread.sleep(WAIT_FOR_RETRY);
                result = StringDownloadProcess();
            }

            DismissDialog_Network();

            return result.success ? result.response : ERROR_TAG;
        } catch (Exception e) {ErrorHandler.PrintError(e);}
        // Reached when an exception escapes the loop, such as an interrupted sleep.
        DismissDialog_Network();
        return ERROR_TAG;
    }

    /*
    - Internal function
    - it needs reference of handler UIhandler, for that reason is here
     */
    private void SendStopMessage() {
        // Posts a failed result, so UIhandler delivers ERROR_TAG to the caller; if the instance is
        // stopped, UIhandler drops it instead.
        Threads.PrepareLooper();
        Message msg = new Message();
        msg.obj = new DownloadProcessResult(false, ERROR_TAG);

        try {UIhandler.sendMessage(msg);} catch (Exception e) {ErrorHandler.PrintError(e);}
    }

    ////////////////////////////////////////////////////// PRIVATE FUNCTIONS //////////////////////////////////////////////////////////////////////

    /*
    - considering that name_value_pairs is already created
     */
    public static String[] FieldNamesToArray(final Map<String, String> name_value_pairs) {
        // Returns the non-null keys in HashMap iteration order, which is unspecified. The removals
        // only empty the local copy; the caller's map is left as it was. A null map throws in the
        // HashMap constructor.
        ArrayList<String> name_value_pairs_names = new ArrayList<>();
        Map<String, String> tmpMap = new HashMap<>(name_value_pairs);
        for (final Iterator<Map.Entry<String, String>> it = tmpMap.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<String, String> item = it.next();
            if (item.getKey() != null)
                name_value_pairs_names.add(item.getKey());

            it.remove();
        }
        return name_value_pairs_names.toArray(new String[0]);
    }

    /**
     * Builds the POST form body. Pairs with an empty or null key or value are logged and left out.
     * In debug mode, each sent pair is also logged with its key encoded and its value raw. On an
     * exception, such as an encoding failure, it returns an empty form rather than a partial one.
     */
    private static FormBody BuildFormBody(final Map<String, String> nameValuePairs, final boolean dontEncodeParams, final String[] namevaluepairs_encode_exceptions) {
        try {
            final FormBody.Builder builder = new FormBody.Builder();

            if (nameValuePairs != null) {
                StringBuilder sp = new StringBuilder();
                sp.append(" \nRequest parameters:\n");

                // A null or empty exceptions array means no exceptions.
                List<String> namevaluepairs_encode_exceptions_list = (namevaluepairs_encode_exceptions != null && namevaluepairs_encode_exceptions.length > 0) ? new ArrayList(Arrays.asList(namevaluepairs_encode_exceptions)) : null;

                // Iterates a copy, so the caller's map is not modified here, and pairs go out in
                // HashMap order, not insertion order.
                Map<String, String> tmpMap = new HashMap<>(nameValuePairs);
                for (final Iterator<Map.Entry<String, String>> it = tmpMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String> item = it.next();

                    if (!Strings.isEmptyOrNull(item.getKey()) && !Strings.isEmptyOrNull(item.getValue())) {
                        // dontEncodeParams sends key and value exactly as given. With an
                        // exceptions list, keys stay raw and only values whose key is not listed
                        // are URL-encoded as UTF-8. Otherwise both are URL-encoded.
                        if (dontEncodeParams)
                            builder.addEncoded(item.getKey(), item.getValue());
                        else if (namevaluepairs_encode_exceptions_list != null)
                            builder.addEncoded(item.getKey(), namevaluepairs_encode_exceptions_list.contains(item.getKey()) ? item.getValue() : URLEncoder.encode(item.getValue(), "UTF-8"));
                        else
                            builder.addEncoded(URLEncoder.encode(item.getKey(), "UTF-8"), URLEncoder.encode(item.getValue(), "UTF-8"));

                        if (Application.isDebugMode())
                            sp.append("  --> ").append(URLEncoder.encode(item.getKey(), "UTF-8")).append(" = ").append(item.getValue()).append("\n");

                    } else {
                        Log.e(TAG, "BuildFormBody: --> Name value key or value is null ("+ Strings.NullToEmpty(item.getKey())+" = "+Strings.NullToEmpty(item.getValue())+")");
                    }

                    it.remove();
                }

                if (Application.isDebugMode()) {
                    sp.append(" \n");
                    Log.e(TAG, sp.toString());
                }
            }
            return builder.build();
        } catch (Exception e) {ErrorHandler.PrintError(e);}
        return new FormBody.Builder().build();
    }

    /**
     * Builds a GET query: '?' followed by the pairs joined with '&', or '' when nothing can be
     * sent. Example with default encoding: {q='a b'} gives '?q=a+b'. Empty keys or values are
     * skipped without logging. On an exception, it returns what was built so far.
     */
    private static String BuildGetParams(final Map<String, String> nameValuePairs, final boolean dontEncodeParams, final String[] namevaluepairs_encode_exceptions) {
        StringBuilder ret = new StringBuilder();
        try {
            if (nameValuePairs != null) {
                List<String> namevaluepairs_encode_exceptions_list = (namevaluepairs_encode_exceptions != null && namevaluepairs_encode_exceptions.length > 0) ? new ArrayList(Arrays.asList(namevaluepairs_encode_exceptions)) : null;

                Map<String, String> tmpMap = new HashMap<>(nameValuePairs);
                for (final Iterator<Map.Entry<String, String>> it = tmpMap.entrySet().iterator(); it.hasNext();) {

                    Map.Entry<String, String> item = it.next();

                    if (!Strings.isEmptyOrNull(item.getKey()) && !Strings.isEmptyOrNull(item.getValue())) {
                        if (dontEncodeParams){
                            // An empty builder means this is the first pair, so no '&' is put
                            // before it.
                            ret.append(ret.toString().equals("") ? "" : "&").append(item.getKey()).append("=").append(item.getValue());
                        }else if (namevaluepairs_encode_exceptions_list != null) {
                            ret.append(ret.toString().equals("") ? "" : "&").append(item.getKey()).append("=").append(namevaluepairs_encode_exceptions_list.contains(item.getKey()) ? item.getValue() : URLEncoder.encode(item.getValue(), "UTF-8"));
                        } else {
                            ret.append(ret.toString().equals("") ? "" : "&").append(URLEncoder.encode(item.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(item.getValue(), "UTF-8"));
                        }
                    }

                    it.remove();
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        // No '?' is added when no pair survived, so callers can append the result to any URL.
        return (ret.length() != 0 ? "?" : "") + ret.toString();
    }

    /*
    - parameter file_param is the param of the file, e.g. 'files[]' for drupal
    - parameter progress is the variable to hold progressing value
    - parameter run_progress is the runnable which will be running on progressing
     */
    private static RequestBody BuildFormBodyWithFileUpload(final Map<String, String> nameValuePairs, final String file_param, final File file, final int[] progress, final Runnable run_progress) {
        // Builds a multipart form. The file is attached only when file_param is also a key in
        // nameValuePairs and the file exists. That pair becomes the file part, named after the
        // file and typed by its MIME type, or application/pdf when none is found; its map value is
        // not sent. If the file does not exist, the pair goes out as a plain text field when
        // non-empty. Other pairs with empty keys or values are dropped.
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            if (nameValuePairs != null) {
                Map<String, String> tmpMap = new HashMap<>(nameValuePairs);
                for (final Iterator<Map.Entry<String, String>> it = tmpMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> item = it.next();

                    if (!Strings.isEmptyOrNull(file_param) && file_param.equals(item.getKey()) && file.exists()) {
                        String file_mime = LocalFiles.GetMimeType(file.getAbsolutePath());
                        if (Strings.isEmptyOrNull(file_mime)) file_mime = "application/pdf";

                        // The progress-reporting body is chosen when either argument is set, but
                        // it updates progress only when both are set.
                        if (progress != null || run_progress != null)
                            builder.addFormDataPart(file_param, file.getName(), ProgressedRequestBody(MediaType.parse(file_mime), file, progress, run_progress));
                        else
                            builder.addFormDataPart(file_param, file.getName(), RequestBody.create(MediaType.parse(file_mime), file));
                    } else if (!Strings.isEmptyOrNull(item.getKey()) && !Strings.isEmptyOrNull(item.getValue())) {
                        builder.addFormDataPart(item.getKey(), item.getValue());
                    }

                    it.remove();
                }
            }

            return builder.build();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return new MultipartBody.Builder().build();
    }

    /*
    - builds the parameters string kept in last_request_url
     */
    private static String BuildRequestParameters(final Map<String, String> nameValuePairs, final boolean dontEncodeParams, final String[] namevaluepairs_encode_exceptions) {
        // Builds only the parameters part of last_request_url; nothing here is sent. Returns ''
        // for a null map or on an exception.
        try {
            StringBuilder urlParameters = new StringBuilder();

            if (nameValuePairs != null) {
                List<String> namevaluepairs_encode_exceptions_list = (namevaluepairs_encode_exceptions != null && namevaluepairs_encode_exceptions.length > 0) ? new ArrayList(Arrays.asList(namevaluepairs_encode_exceptions)) : null;

                Map<String, String> tmpMap = new HashMap<>(nameValuePairs);
                for (final Iterator<Map.Entry<String, String>> it = tmpMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> item = it.next();

                    if (!Strings.isEmptyOrNull(item.getKey()) && !Strings.isEmptyOrNull(item.getValue())) {
                        if (dontEncodeParams) {
                            urlParameters.append(urlParameters.length() > 0 ? "&" : "").append(item.getKey()).append("=").append(item.getValue());
                        } else if (namevaluepairs_encode_exceptions_list != null)
                            urlParameters.append(urlParameters.length() > 0 ? "&" : "").append(item.getKey()).append("=").append(namevaluepairs_encode_exceptions_list.contains(item.getKey()) ? item.getValue() : URLEncoder.encode(item.getValue(), "UTF-8"));
                        else
                            urlParameters.append(urlParameters.length() > 0 ? "&" : "").append(URLEncoder.encode(item.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(item.getValue(), "UTF-8"));
                    }
                    it.remove();
                }
            }
            // Same filtering and encoding as BuildFormBody. Used only for last_request_url.
            return urlParameters.toString();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return "";
    }

    /**
     * Makes one download attempt into localFilename + '.downloading'. That file is renamed over
     * localFilename only when the whole body was written and the instance was not stopped, so no
     * partial file ever sits under the final name. A failure retries by recursion until retries
     * exceeds thisSessionMaxRetries, the network dialog is cancelled, or the instance is stopped.
     * The result carries this.localFilename either way; success tells the outcomes apart.
     */
    private DownloadProcessResult FileDownloadProcess() {
        // Once stopped, this returns without making or counting an attempt.
        if (stopDownloading) return new DownloadProcessResult(false, localFilename);
        retries++;

        boolean error_found = false;
        File localFile = null, localFileDownloading = null;
        Response server_response = null;
        BufferedSink sink = null;

        try {
            localFile = new File(localFilename);
            localFile.delete();
            localFileDownloading = new File(localFile.getPath() + ".downloading");
            localFileDownloading.delete();

            final String final_url = GetUrlWithExtraGetParams(this.Url);
            // The default pairs go first when switched on, so the caller's pairs override them.
            final Map<String, String> request_pairs = thisUseDefaultNameValuePairs ? GetDefaultNameValuePairs() : new HashMap<String, String>();
            if (nameValuePairs != null) request_pairs.putAll(nameValuePairs);
            // Connection: close and identity encoding go with every request. Because the
            // Accept-Encoding header is set explicitly, OkHttp does not add its own gzip handling,
            // so the body is written to disk as the server sent it.
            final Request.Builder request_builder = new Request.Builder()
                .url(final_url)
                .addHeader("connection", "close")
                .addHeader("Accept-Encoding", "identity");
            SetMethodAndExtraHeaders(request_builder, final_url, request_pairs);
            final Request request = request_builder.build();

            // In session mode the client derives from the shared client and keeps its cookie jar;
            // otherwise it derives from a client with an empty cookie store. Either way, OkHttp's
            // own silent retry is off, so every attempt is counted in retries.
            final OkHttpClient client_copy = thisUseSessionCookies ? Remote.GetClient().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(thisRequestConnectionTimeout, TimeUnit.MILLISECONDS).readTimeout(thisRequestConnectionTimeout * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build() : Remote.GetClientWithoutSession().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(thisRequestConnectionTimeout, TimeUnit.MILLISECONDS).readTimeout(thisRequestConnectionTimeout * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build();

            // The stop checks between steps only mark the attempt as failed. The remaining steps
            // still run, and the cleanup below deletes both files.
            if (stopDownloading) error_found = true;

            // The logged URL always gets "?" plus the encoded pairs, even when there are none, for
            // example "u?". The pairs travel in the GET query or the POST body.
            last_request_url = final_url +
                    "?" + BuildRequestParameters(request_pairs, dontEncodeParams, namevaluepairs_encode_exceptions);
            last_request_name_value_pairs = request_pairs;
            if (Application.isDebugMode())
                Log.e(TAG, "Request: " + last_request_url);

            // execute returns normally for any HTTP status, so a server error page is saved and
            // reported as success. Only I/O and other exceptions lead to a retry.
            server_response = client_copy.newCall(request).execute();
            last_request_time = System.currentTimeMillis();

            if (stopDownloading) error_found = true;

            sink = Okio.buffer(Okio.sink(localFileDownloading));

            if (stopDownloading) error_found = true;

            // writeAll streams the body straight to disk without holding it in memory.
            sink.writeAll(server_response.body().source());
            sink.close();

            if (stopDownloading) error_found = true;
            else localFileDownloading.renameTo(localFile);

        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            error_found = true;
        }

        // close resources
        if (sink != null) try {sink.close();} catch (Exception e) {}
        // Cleanup runs after success and failure alike. The second close of the sink does nothing.
        // On success, the .downloading file has already been renamed, so deleting it does nothing.
        // On failure, both files are removed.
        if (server_response != null) try {server_response.body().close();} catch (Exception e) {}
        if (localFileDownloading != null) try {(localFileDownloading).delete();} catch (Exception e) {}
        if (error_found && localFile != null) try {(localFile).delete();} catch (Exception e) {}

        // retry on error, unless the network dialog was cancelled or the download was stopped
        if (error_found && !dialogNetworkCancelClicked && retries <= this.thisSessionMaxRetries && !stopDownloading) {
            // After WAIT_FOR_RETRY, the cancel flag is checked again in case the dialog was
            // cancelled during the pause. Each retry adds a stack frame; a fresh instance makes up
            // to thisSessionMaxRetries + 1 attempts.
            try {Thread.sleep(WAIT_FOR_RETRY);} catch (Exception e) {Log.e(TAG, "Cannot sleep");}

            if (!dialogNetworkCancelClicked)
                return FileDownloadProcess();
        }

        // returning result
        return new DownloadProcessResult(!error_found, this.localFilename);
    }

    /**
     * Makes one string request attempt. On failure it calls itself at once, with no pause, until
     * retries exceeds thisSessionMaxRetries, then returns (false, ERROR_TAG). On success, the
     * whole body is read into memory as a string. As on the file path, any HTTP status counts as
     * success.
     */
    private DownloadProcessResult StringDownloadProcess() {
        if (stopDownloading) return new DownloadProcessResult(false, Remote.ERROR_TAG);
        retries++;

        Response server_response = null;
        boolean has_error = false;
        DownloadProcessResult toReturn = null;

        try {
            if (Strings.isEmptyOrNull(this.ACCESS_TOKEN)) this.ACCESS_TOKEN = Remote.DEFAULT_X_ACCESS_TOKEN;

            final String final_url = GetUrlWithExtraGetParams(this.Url);
            final Map<String, String> request_pairs = thisUseDefaultNameValuePairs ? GetDefaultNameValuePairs() : new HashMap<String, String>();
            if (nameValuePairs != null) request_pairs.putAll(nameValuePairs);
            // Unlike the file path, this path always sends the X-Access-Token header, with an
            // empty value when no token is set.
            final Request.Builder request_builder = new Request.Builder()
                .addHeader("connection", "close")
                .addHeader("Accept-Encoding", "identity")
                .addHeader("X-Access-Token", URLEncoder.encode(Strings.NullToEmpty(this.ACCESS_TOKEN), "UTF-8"))
                .url(final_url);
            SetMethodAndExtraHeaders(request_builder, final_url, request_pairs);
            final Request request = request_builder.build();

            final OkHttpClient client_copy = thisUseSessionCookies ? Remote.GetClient().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(thisRequestConnectionTimeout, TimeUnit.MILLISECONDS).readTimeout(thisRequestConnectionTimeout * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build() : Remote.GetClientWithoutSession().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(thisRequestConnectionTimeout, TimeUnit.MILLISECONDS).readTimeout(thisRequestConnectionTimeout * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build();

            last_request_url = final_url +
                    "?" + BuildRequestParameters(request_pairs, dontEncodeParams, namevaluepairs_encode_exceptions);
            last_request_name_value_pairs = request_pairs;
            if (Application.isDebugMode())
                Log.e(TAG, "Request: " + last_request_url);

            server_response = client_copy.newCall(request).execute();
            last_request_time = System.currentTimeMillis();

            String response = server_response.body().string();

            // A stop that arrives while the body is being read discards the response. The
            // recursive call below then returns (false, ERROR_TAG) at once, because
            // stopDownloading is set.
            if (stopDownloading) has_error = true;
            else toReturn = new DownloadProcessResult(true, response);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            has_error = true;
        }

        if (server_response != null)
            try {server_response.body().close();} catch (Exception e) {}

        // Example with thisSessionMaxRetries 5 on a fresh instance: attempts run with retries 1
        // through 6, and the sixth failure returns (false, ERROR_TAG) back up the chain.
        if (has_error && retries <= this.thisSessionMaxRetries)
            toReturn = StringDownloadProcess();
        else
        if (has_error)
            toReturn = new DownloadProcessResult(false, Remote.ERROR_TAG);

        return toReturn;
    }

    /*
    - GET appends the encoded pairs to the URL, POST sends them as a form body; the extra headers
      go along when switched on for this request
     */
    private void SetMethodAndExtraHeaders(final Request.Builder request_builder, final String final_url, final Map<String, String> request_pairs) throws Exception {
        // For GET, a leading '?' from BuildGetParams becomes '&' when final_url already has a
        // query. For example, base 'u?x=1' with pairs {a=1} becomes 'u?x=1&a=1'. This url() call
        // replaces the one set earlier on the builder. Any other method sends the pairs as a
        // form-encoded POST body.
        if (method.equals("GET"))
            request_builder.url(final_url + BuildGetParams(request_pairs, dontEncodeParams, namevaluepairs_encode_exceptions).replaceFirst("^\\?", final_url.contains("?") ? "&" : "?")).get();
        else
            request_builder.post(BuildFormBody(request_pairs, dontEncodeParams, namevaluepairs_encode_exceptions));
        if (thisUseExtraHeaders && extraHeaders != null)
            for (String extraHeader : extraHeaders)
                if (!Strings.isEmptyOrNull(extraHeader) && extraHeader.contains(":"))
                    request_builder.addHeader(extraHeader.split(":")[0], extraHeader.split(":")[1]);
    }

    /**
     * The URL every instance request starts from, built by Strings.
     */
    public static String GetUrlWithExtraGetParams(final String url) {
        return Strings.GetUrlWithExtraGetParams(url);
    }

    public static String GetUrlWithExtraDefaultParams(final String url) {
        return Strings.GetUrlWithExtraDefaultParams(url);
    }

    public static String GetUrlWithNameValuePairs(final String url, final Map<String, String> name_value_pairs) {
        return Strings.GetUrlWithNameValuePairs(url, name_value_pairs);
    }

    /*
    - includes Application.VERSION_INT, Application.UUID, Build.VERSION.SDK_INT
     */
    public static Map<String, String> GetDefaultNameValuePairs() {
        // Builds a fresh map on each call, so callers may change it. Each entry is set in its own
        // try, so a failure loses only that key. A null Application.UUID is stored as null, and
        // the body builders later drop it because they skip null values.
        final Map<String, String> nameValuePairs = new HashMap<>();

        try {nameValuePairs.put("uuid", Application.UUID);} catch (Exception e) {}
        try {nameValuePairs.put("os", "android");} catch (Exception e) {}
        try {nameValuePairs.put("app_version", Application.VERSION_INT + "");} catch (Exception e) {}
        try {nameValuePairs.put("os_version", String.valueOf(Build.VERSION.SDK_INT) );} catch (Exception e) {}
        try {nameValuePairs.put("device_model", Build.DEVICE + " - " + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.MANUFACTURER );} catch (Exception e) {}

        nameValuePairs.putAll(ExtraPostParams);

        return nameValuePairs;
    }

    // returns bundle of GetDefaultNameValuePairs()
    public static Bundle GetDefaultNameValuePairsAsBundle() {
        // Copies only pairs whose key and value are both non-empty, so a missing UUID leaves no
        // uuid entry in the bundle.
        final Map<String, String> name_value_pairs = new HashMap<>(GetDefaultNameValuePairs());
        final Bundle bundle = new Bundle();
        for (final Iterator<Map.Entry<String, String>> it = name_value_pairs.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, String> pair = it.next();
            if (!Strings.isEmptyOrNull(pair.getKey()) && !Strings.isEmptyOrNull(pair.getValue()))
                bundle.putString(pair.getKey(), pair.getValue());
            it.remove();
        }
        return bundle;
    }

    // adds values from the bundle to a namevaluepairs
    public static void AddNameValuePairsFromBundle(final Map<String, String> name_value_pairs, final Bundle bundle) {
        // Does nothing for a null map or bundle. Values are stored through toString; a null value
        // throws, which ends the loop and keeps the keys copied so far.
        try {if (name_value_pairs == null || bundle == null) return;} catch (final Exception e) {}
        try {
            for (final String key : bundle.keySet())
                name_value_pairs.put(key, bundle.get(key).toString());
        } catch (final Exception e) {ErrorHandler.PrintError(e);}
    }

    // adds values from a string param1=value&param2=value&...
    public static void AddNameValuePairsFromString(final Map<String, String> name_value_pairs, final String string) {
        // Splits on '&' and then on '='; values are taken as they are, with no URL decoding.
        // Example: 'a=1&b&c=2=3' adds a='1', b='' and c='2'. Pieces with an empty name, such as
        // '=x' or an empty piece between '&&', are skipped. Existing keys are overwritten.
        try {if (name_value_pairs == null || Strings.isEmptyOrNull(string)) return;} catch (final Exception e) {}
        try {
            String [] params = string.split("&");
            for (String param : params) {
                String [] namevalue = param.split("=");
                if (namevalue.length > 0 && !Strings.isEmptyOrNull(namevalue[0]))
                    name_value_pairs.put(namevalue[0], namevalue.length > 1 ? namevalue[1] : "");
            }
        } catch (final Exception e) {ErrorHandler.PrintError(e);}
    }

    // builds url parameters from name value pairs
    public static String BuildUrlFromNameValuePair(final Map<String, String> nameValuePairs) {
        // Returns the encoded pairs joined with '&' and no leading '?'. Returns '' for a null or
        // empty map or when encoding fails. Example: {a='x y'} gives 'a=x+y'. Order follows
        // HashMap iteration.
        String getParams = "";
        if (nameValuePairs == null || nameValuePairs.size() == 0) return getParams;
        try {
            final Map<String, String> thisNameValuePairs = new HashMap<>(nameValuePairs);
            for (final Iterator<Map.Entry<String, String>> it = thisNameValuePairs.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<String, String> pair = it.next();
                if (!Strings.isEmptyOrNull(pair.getKey()) && !Strings.isEmptyOrNull(pair.getValue())) {
                    getParams += ((getParams.length() == 0 ? "" : "&")
                            + URLEncoder.encode(pair.getKey(), "UTF-8")
                            + "=" + URLEncoder.encode(pair.getValue(), "UTF-8")
                    );
                }
                it.remove();
            }
        } catch (UnsupportedEncodingException e) {
            ErrorHandler.PrintError(e);
            return "";
        }
        return getParams;
    }

    /*
    - converts the local file to InputStream
     */
    public static InputStream ConvertFilenameToInputStream(final String filename) {
        // Returns null when the file cannot be opened; the caller must close the returned stream.
        try {
            return new BufferedInputStream(new FileInputStream(new File(filename)));
        } catch (Exception e) {}
        return null;
    }

    /*
    - converts the response string to InputStream
     */
    public static InputStream ConvertResponseToInputStream(final String response) {
        // Returns null below KitKat, where StandardCharsets is not available, and for a null
        // response.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try { return new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)); } catch (Exception e) {}
        }
        return null;
    }

    public static void LogErrorTag() {Log.e(TAG, "Downloader answered with error tag");}

    /**
     * The default pairs as an encoded query without the leading '?'.
     */
    public static String DefaultGetParams() {return BuildUrlFromNameValuePair(GetDefaultNameValuePairs());}

    ////////////////////////////////////////////////////// PUBLIC FUNCTIONS //////////////////////////////////////////////////////////////////////

    public Remote SetMaxRetriesForThisSession(final int max_retries) {this.thisSessionMaxRetries = max_retries; return this;}
    /**
     * Sets the connect timeout of this instance's requests; the read timeout follows at twice the
     * value.
     */
    public Remote timeoutForThisRequest(final int timeout) {this.thisRequestConnectionTimeout = timeout; return this;}

    ////////////////////////////////////////////////////// NETWORK DIALOG //////////////////////////////////////////////////////////////////////

    /*
    - helper dialog
     */
    private static void DismissDialog_Network() {
        // Called after each sync request and by the pool threads. It also clears the cancel flag,
        // so the next request may retry again.
        if (dialogNetwork != null)
            dialogNetwork.dismiss();
        dialogNetworkCancelClicked = false;
    }

    /**
     * Needs DIALOG_LAYOUT_ID and DIALOG_CANCEL_RESOURCE_ID to be set and
     * Application.current_activity to be a running activity; otherwise the exception is logged.
     * The cancel button and the back key both set dialogNetworkCancelClicked for
     * CONNECTION_TIMEOUT + WAIT_FOR_RETRY + 100 ms, which is 13100 ms with defaults. During that
     * window FileDownloadProcess gives up instead of retrying.
     */
    @SuppressWarnings("SameParameterValue")
    private static void showNetworkCommunicationDialog() {
        try {
            final LayoutInflater inflater = (LayoutInflater)Application.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewGroup viewDialog = (ViewGroup)inflater.inflate(DIALOG_LAYOUT_ID, null);

            dialogNetworkCancelClicked = false;
            dialogNetwork = new Dialog(Application.current_activity, android.R.style.Theme_Translucent_NoTitleBar);
            dialogNetwork.setContentView(viewDialog);
            dialogNetwork.setCancelable(true);
            dialogNetwork.show();
            dialogNetwork.findViewById(DIALOG_CANCEL_RESOURCE_ID).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (dialogNetwork != null && dialogNetwork.isShowing())
                            dialogNetwork.dismiss();

                        // Cleared here as well as in the dismiss listener, so handlerNetworkDialog
                        // can open a new dialog immediately.
                        dialogNetwork = null;

                        dialogNetworkCancelClicked = true;
                        viewDialog.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialogNetworkCancelClicked = false;
                            }
                        }, CONNECTION_TIMEOUT + WAIT_FOR_RETRY + 100);
                    } catch (Exception e) {ErrorHandler.PrintError(e);}
                }
            });
            dialogNetwork.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {dialogNetwork = null;}
            });
            dialogNetwork.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        dialogNetwork = null;
                        dialogNetworkCancelClicked = true;
                        viewDialog.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialogNetworkCancelClicked = false;
                            }
                        }, CONNECTION_TIMEOUT + WAIT_FOR_RETRY + 100);
                    } catch (Exception e) {ErrorHandler.PrintError(e);}
                }
            });

            // Screen metrics are refreshed first, so the width is 75% of the shorter screen side,
            // for example 810 when that side is 1080.
            Metrics.getDisplayMetrics();
            if (dialogNetwork.getWindow() == null) return;
            dialogNetwork.getWindow().setLayout((int)(Metrics.screenMinDimension * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {ErrorHandler.PrintError(e);}
    }

    /*
    - internal downloader function
     */
    private static void DeleteFiles(final String filename) {
        // Removes the file and its .downloading twin; an empty or null name is ignored.
        try {
            if(Strings.isEmptyOrNull(filename)) return;

            File file = new File(filename);
            if (file.exists()) file.delete();

            File file_downloading = new File(filename+".downloading");
            if (file_downloading.exists()) file_downloading.delete();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /*
    - static manager
     */
    public static boolean isNetworkAvailable() {
        // Returns true only when an active network reports connected, and false when the
        // connectivity service is unavailable.
        ConnectivityManager cm = (ConnectivityManager)Application.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /*
    - static manager
     */
    public static void StopAllDownloads(){
        // Stops every registered instance and empties the list, then sets stopDownloading_static
        // so running OkHttp static helpers return at their next check. Instances constructed
        // afterwards are not affected, and each static helper clears the flag when it starts.
        try {
            final int total = downloaders.size();
            // Walks backwards, so removing index i does not shift entries still to be visited.
            for(int i=total-1; i>=0; i--) {
                final Remote downloader = downloaders.get(i);
                if (downloader != null) downloader.StopDownloading();
                downloaders.remove(i);
            }
        } catch (Exception e) {ErrorHandler.PrintError(e);}
        downloaders.clear();
        System.gc();
        stopDownloading_static = true;
    }

    /**
     * Runs only once the instance is unreachable, and by then it is no longer in downloaders, so
     * the call only prunes null and stopped entries.
     */
    @Override
    protected void finalize() throws Throwable {
        RemoveDownloader();
        System.gc();
        super.finalize();
    }

    /*
    - removes this object from list
     */
    private void RemoveDownloader() {
        // Removes this instance together with any null or stopped entries, walking backwards so
        // removals do not skip entries. Remote does not override equals, so the match is by
        // identity.
        try {
            final int total = downloaders.size();
            for (int i=total-1; i >= 0; i--) {
                final Remote downloader = downloaders.get(i);
                if(downloader == null || downloader.stopDownloading || downloader.equals(this))
                    downloaders.remove(i);
            }
        } catch (Exception e) {ErrorHandler.PrintError(e);}
    }

    /**
     * Overrides UseExtraHeaders for this instance only.
     */
    public Remote SetUseHeadersForThisSession(boolean use) {this.thisUseExtraHeaders = use; return this;}

    /**
     * When false, only the caller's pairs are sent, without the uuid, os and other defaults and
     * without ExtraPostParams.
     */
    public Remote SetUseDefaultNameValuePairsForThisSession(boolean use) {this.thisUseDefaultNameValuePairs = use; return this;}

    // pass parameters names that you don't want to encode (e.g. image base64)
    public Remote SetNameValuePairsEncodeExceptions(final String [] keys) {namevaluepairs_encode_exceptions = keys; return this;}

    ////////////////////////////////////////////////////// STATIC FUNCTIONS //////////////////////////////////////////////////////////////////////

    public static String GetRemoteData(String url) {return GetRemoteData(url, null);}
    /**
     * The overload chain defaults the token to DEFAULT_X_ACCESS_TOKEN, then to no encode
     * exceptions, POST, and session cookies on.
     */
    public static String GetRemoteData(String url, final Map<String, String> nameValuePairs) {return GetRemoteData(url, nameValuePairs, DEFAULT_X_ACCESS_TOKEN);}
    public static String GetRemoteData(String url, final Map<String, String> nameValuePairs, String X_ACCESS_TOKEN) {return GetRemoteData(url, nameValuePairs, X_ACCESS_TOKEN, null);}
    public static String GetRemoteData(String url, final Map<String, String> nameValuePairs, String X_ACCESS_TOKEN, final String[] namevaluepairs_encode_exceptions) {return GetRemoteData(url, nameValuePairs, X_ACCESS_TOKEN, namevaluepairs_encode_exceptions, false);}
    public static String GetRemoteData(String url, final Map<String, String> nameValuePairs, String X_ACCESS_TOKEN, final String[] namevaluepairs_encode_exceptions, boolean method_GET) {return GetRemoteData(url, nameValuePairs, X_ACCESS_TOKEN, namevaluepairs_encode_exceptions, method_GET, true);}
    /**
     * Blocking request on the calling thread, with StrictMode relaxed for that thread. A null map
     * sends only the default pairs; a given map is sent as it is, with no defaults merged. Values
     * are encoded except for keys in the exceptions list. Makes up to MAX_RETRIES + 1 attempts
     * with no pause between them. Returns the first body received, STOPPED_TAG on an interrupt or
     * StopAllDownloads, or ERROR_TAG.
     */
    public static String GetRemoteData(String url, final Map<String, String> nameValuePairs_param, String X_ACCESS_TOKEN, final String[] namevaluepairs_encode_exceptions, boolean method_GET, boolean use_session_cookies) {
        if (Application.isDebugMode())
            Log.e(TAG, Strings.NullToEmpty(url) + " ---> " + Threads.GetMethodStack(8, null, "GetRemoteData"));

        // network thread
        StrictMode.setThreadPolicy(policy);

        stopDownloading_static = false;

        try{
            // Thread.interrupted also clears the interrupt flag, so an interrupt ends this call
            // but is not seen by code the thread runs afterwards.
            if (Thread.interrupted())
                return Remote.STOPPED_TAG;
        }catch (final Exception e){}

        final Map<String, String> nameValuePairs = (nameValuePairs_param == null) ? GetDefaultNameValuePairs() : nameValuePairs_param;

        try {
            final Request.Builder builder = new Request.Builder();
            if (Application.isDebugMode())
                Log.e(TAG, "Request: " + url);

            // The request is built once and reused for every attempt; only the client, and with it
            // the timeouts, changes.
            if (method_GET)
                builder.url(url + BuildGetParams(nameValuePairs, false, namevaluepairs_encode_exceptions)).get();
            else
                builder.url(url).post(BuildFormBody(nameValuePairs, false, namevaluepairs_encode_exceptions));

            builder.
                addHeader("connection", "close").
                addHeader("Accept-Encoding", "identity");

            if (!Strings.isEmptyOrNull(X_ACCESS_TOKEN))
                builder.addHeader("X-Access-Token", URLEncoder.encode(X_ACCESS_TOKEN, "UTF-8"));

            if (extraHeaders != null && extraHeaders.length > 0)
                for (String extraHeader : extraHeaders)
                    if (!Strings.isEmptyOrNull(extraHeader) && extraHeader.contains(":"))
                        builder.addHeader(extraHeader.split(":")[0], extraHeader.split(":")[1]);

            final Request request = builder.build();

            for (int retry = 0; retry <= MAX_RETRIES; retry++) {

                // Checked before every attempt, so StopAllDownloads called from another thread
                // ends the loop between attempts.
                if (stopDownloading_static)
                    return Remote.STOPPED_TAG;

                try {
                    if (Thread.interrupted())
                        return Remote.STOPPED_TAG;
                }catch (final Exception e){}

                try {
                    final Response server_response;
                    String response;

                    // Attempt 0 connects with FIRST_CONNECTION_TIMEOUT and later attempts with
                    // CONNECTION_TIMEOUT. The read timeout is always twice CONNECTION_TIMEOUT,
                    // 24000 ms with defaults.
                    final OkHttpClient client_copy = use_session_cookies ? Remote.GetClient().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(retry == 0 ? FIRST_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build() : Remote.GetClientWithoutSession().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(retry == 0 ? FIRST_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build();

                    // Recorded before the call, so it describes the attempt in flight even when
                    // that attempt fails.
                    last_request_url = url +
                            "?" + BuildRequestParameters(nameValuePairs, false, namevaluepairs_encode_exceptions);
                    last_request_name_value_pairs = nameValuePairs;
                    server_response = client_copy.newCall(request).execute();
                    last_request_time = System.currentTimeMillis();

                    // string() reads the whole body and closes the response; an interrupt that
                    // arrives during the read discards the body.
                    response = server_response.body().string();

                    try{
                        if (Thread.interrupted())
                            return Remote.STOPPED_TAG;
                    }catch (final Exception e){}

                    if (Application.isDebugMode()) {
                        Log.e(TAG, "Response JSON: " + response);
                        Log.e(TAG, "Response: " + url + " OK" + "\n\n\n");
                    }
                    return response;
                } catch (Exception ex) {
                    // A failed attempt moves straight on to the next iteration.
                    ErrorHandler.PrintError(ex);
                } // try
            } // for
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return Remote.ERROR_TAG;
    }

    public static String GetRemoteData_Volley(String url) {return GetRemoteData_Volley(url, null);}
    public static String GetRemoteData_Volley(String url, final Map<String, String> nameValuePairs) {return GetRemoteData_Volley(url, nameValuePairs, false);}
    /**
     * Needs Application.USE_VOLLEY and a prior Initialize_VOLLEY. The calling thread waits on the
     * latch until Volley delivers, and the default Volley queue delivers on the main thread. This
     * method must therefore be called from a background thread, or the wait never ends. Makes one
     * attempt only; a VolleyError is logged and becomes ERROR_TAG.
     */
    public static String GetRemoteData_Volley(String url, final Map<String, String> nameValuePairs_param, final boolean method_GET) {
        // check if volley is enabled
        if (!Application.USE_VOLLEY) {
            Log.e(TAG, "Volley is not enabled. Set Application.USE_VOLLEY=true on application start");
            return Remote.ERROR_TAG;
        }

        // check if is initialized
        if (volley_queue == null) {
            Log.e(TAG, "Volley is not initialized.");
            return Remote.ERROR_TAG;
        }

        if (Application.isDebugMode())
            Log.e(TAG, Strings.NullToEmpty(url) + " ---> " + Threads.GetMethodStack(8, null, "GetRemoteData_Volley"));

        // network thread
        StrictMode.setThreadPolicy(policy);

        stopDownloading_static = false;

        try {
            if (Thread.interrupted())
                return Remote.STOPPED_TAG;
        }catch (final Exception e){}

        try {
            // As in GetRemoteData, a null map sends only the defaults. For GET, the pairs go into
            // the URL with no encode exceptions.
            final Map<String, String> name_value_pairs = (nameValuePairs_param == null) ? GetDefaultNameValuePairs() : nameValuePairs_param;

            final CountDownLatch count_down_latch = new CountDownLatch(1);
            final Object [] server_response = new Object[1];

            StringRequest string_request = new StringRequest(method_GET ? com.android.volley.Request.Method.GET : com.android.volley.Request.Method.POST,
                    method_GET ? url + BuildGetParams(name_value_pairs, false, null) : url,
                    response -> {
                        server_response[0] = response;
                        count_down_latch.countDown();
                    },
                    error -> {
                        server_response[0] = error;
                        count_down_latch.countDown();
                    }) {
                // Volley reads getParams() only for requests that carry a body, so GET sends the
                // pairs in the URL above.
                @Override
                protected Map<String, String> getParams() {
                    return name_value_pairs;
                }
            };

            volley_queue.add(string_request);

            try{
                count_down_latch.await();
                last_request_time = System.currentTimeMillis();
            }catch (Exception e){
                ErrorHandler.PrintError(e);
            }

            // Both listeners store their result in the same slot, the body string or the
            // VolleyError, and the type check tells them apart.
            if (server_response[0] instanceof VolleyError) {
                Log.e(Remote.TAG, (server_response[0]).toString());
                server_response[0] = Remote.ERROR_TAG;
            } else if (Application.isDebugMode()) {
                Log.e(TAG, "Response JSON: " + server_response[0].toString());
                Log.e(TAG, "Response: " + url + " OK" + "\n\n\n");
            }

            return (String)server_response[0];
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return Remote.ERROR_TAG;
    }

    // it sends the full body as a json instead of using namevaluepairs
    public static String GetRemoteData_PostJsonBody(String url, String json_body, final Map<String, String> nameValuePairs, String X_ACCESS_TOKEN, final String[] namevaluepairs_encode_exceptions) {return GetRemoteData_PostJsonBody(url, json_body, nameValuePairs, X_ACCESS_TOKEN, namevaluepairs_encode_exceptions, true);}
    /**
     * Sends json_body as the POST body with type application/json; charset=utf-8. The form body
     * built from the pairs first is replaced when post(body) is called again, so the pairs appear
     * only in last_request_url. Retries, timeouts, stop checks and return values match
     * GetRemoteData.
     */
    public static String GetRemoteData_PostJsonBody(String url, String json_body, final Map<String, String> nameValuePairs, String X_ACCESS_TOKEN, final String[] namevaluepairs_encode_exceptions, boolean use_session_cookies) {
        if (Application.isDebugMode())
            Log.e(TAG, Strings.NullToEmpty(url) + " ---> " + Threads.GetMethodStack(8, null, "GetRemoteData_PostJsonBody"));

        // network thread
        StrictMode.setThreadPolicy(policy);

        stopDownloading_static = false;

        try{
            if (Thread.interrupted())
                return Remote.STOPPED_TAG;
        }catch (final Exception e){}
        try {
            final Request.Builder request_builder = new Request.Builder();
            request_builder.url(url).post(BuildFormBody(nameValuePairs, false, namevaluepairs_encode_exceptions));

            request_builder
                .addHeader("connection", "close")
                .addHeader("Accept-Encoding", "identity");

            if (!Strings.isEmptyOrNull(X_ACCESS_TOKEN))
                request_builder.addHeader("X-Access-Token", URLEncoder.encode(X_ACCESS_TOKEN, "UTF-8"));

            if (extraHeaders != null && extraHeaders.length > 0)
                for (String extraHeader : extraHeaders)
                    if (!Strings.isEmptyOrNull(extraHeader) && extraHeader.contains(":"))
                        request_builder.addHeader(extraHeader.split(":")[0], extraHeader.split(":")[1]);

            // A null json_body makes body creation throw, which is caught below and ends in
            // ERROR_TAG.
            final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json_body);
            final Request request = request_builder.url(url).post(body).build();

            for (int retry = 0; retry <= MAX_RETRIES; retry++) {

                if (stopDownloading_static)
                    return Remote.STOPPED_TAG;

                try {
                    if (Thread.interrupted())
                        return Remote.STOPPED_TAG;
                }catch (final Exception e){}

                try {
                    final OkHttpClient client_copy = use_session_cookies ? Remote.GetClient().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(retry == 0 ? FIRST_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build() : Remote.GetClientWithoutSession().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(retry == 0 ? FIRST_CONNECTION_TIMEOUT : CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS).readTimeout(CONNECTION_TIMEOUT * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build();

                    last_request_url = url +
                        "?" + BuildRequestParameters(nameValuePairs, false, namevaluepairs_encode_exceptions);
                    last_request_name_value_pairs = nameValuePairs;
                    final Response server_response = client_copy.newCall(request).execute();
                    last_request_time = System.currentTimeMillis();

                    final String response = server_response.body().string();

                    try{
                        if (Thread.interrupted())
                            return Remote.STOPPED_TAG;
                    }catch (final Exception e){}

                    return response;
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                } // try
            } // for
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return Remote.ERROR_TAG;
    }

    /*
    - download files directly on local storage
     */
    public static boolean DownloadFile(String url, File file_output) {return DownloadFile(url, file_output, (Map<String, String>) null);}
    /**
     * The overload chain defaults to no pairs, no token (which then falls back to
     * DEFAULT_X_ACCESS_TOKEN), FILE_DOWNLOAD_TIMEOUT of 120000 ms, no encode exceptions, and
     * session cookies on.
     */
    public static boolean DownloadFile(String url, File file_output, final String X_ACCESS_TOKEN) {return DownloadFile(url, file_output, X_ACCESS_TOKEN, Remote.FILE_DOWNLOAD_TIMEOUT);}
    public static boolean DownloadFile(String url, File file_output, final String X_ACCESS_TOKEN, final int timeout) {return DownloadFile(url, file_output, (Map<String, String>)null, X_ACCESS_TOKEN, timeout);}
    public static boolean DownloadFile(String url, File file_output, final Map<String, String> nameValuePairs) {return DownloadFile(url, file_output, nameValuePairs, null);}
    public static boolean DownloadFile(String url, File file_output, final Map<String, String> nameValuePairs, final String X_ACCESS_TOKEN) {return DownloadFile(url, file_output, nameValuePairs, X_ACCESS_TOKEN, Remote.FILE_DOWNLOAD_TIMEOUT);}
    public static boolean DownloadFile(String url, File file_output, final Map<String, String> nameValuePairs, final String X_ACCESS_TOKEN, final int timeout) {return DownloadFile(url, file_output, nameValuePairs, X_ACCESS_TOKEN, timeout, null);}
    public static boolean DownloadFile(String url, File file_output, final Map<String, String> nameValuePairs, final String X_ACCESS_TOKEN, final int timeout, final String [] namevaluepairs_encode_exceptions) {return DownloadFile(url, file_output, nameValuePairs, X_ACCESS_TOKEN, timeout, namevaluepairs_encode_exceptions, true);}
    /**
     * Blocking download straight into file_output, always sent as a POST whose form holds only the
     * given pairs; extra headers are not added. timeout is the connect timeout of every attempt,
     * and twice it is the read timeout. Returns true once the body is written. Returns false for a
     * null file, an interrupt or StopAllDownloads, or when all MAX_RETRIES + 1 attempts fail.
     */
    public static boolean DownloadFile(String url, File file_output, final Map<String, String> nameValuePairs, String X_ACCESS_TOKEN, final int timeout, final String [] namevaluepairs_encode_exceptions, final boolean use_session_cookies) {
        if (file_output == null)
            return false;

        if (Application.isDebugMode())
            Log.e(TAG, Strings.NullToEmpty(url) + " ---> " + Threads.GetMethodStack(8, null, "DownloadFile"));

        // network thread
        StrictMode.setThreadPolicy(policy);

        stopDownloading_static = false;

        try{
            if (Thread.interrupted())
                return false;
        }catch (final Exception e){}

        try {
            // A null map sends an empty form, not the default pairs as GetRemoteData does.
            final Map<String, String> nameValuePairs_local = (nameValuePairs == null) ? new HashMap<String, String>() : nameValuePairs;

            final Request.Builder builder = new Request.Builder();

            builder.url(url).post(BuildFormBody(nameValuePairs_local, false, namevaluepairs_encode_exceptions));

            if (Strings.isEmptyOrNull(X_ACCESS_TOKEN))
                X_ACCESS_TOKEN = Remote.DEFAULT_X_ACCESS_TOKEN;
            if(!Strings.isEmptyOrNull(X_ACCESS_TOKEN))
                builder.addHeader("X-Access-Token", URLEncoder.encode(X_ACCESS_TOKEN, "UTF-8"));

            builder.addHeader("Accept-Encoding", "identity");
            builder.addHeader("Connection", "close");

            final Request request = builder.build();

            for (int retry = 0; retry <= MAX_RETRIES; retry++) {
                if (stopDownloading_static) return false;

                try {
                    if (Thread.interrupted())
                        return false;
                } catch (final Exception e) {
                }

                try {
                    final OkHttpClient client_copy = use_session_cookies ? Remote.GetClient().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build() : Remote.GetClientWithoutSession().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build();

                    last_request_url = url +
                            "?" + BuildRequestParameters(nameValuePairs_local, false, namevaluepairs_encode_exceptions);
                    last_request_name_value_pairs = nameValuePairs_local;
                    if (Application.isDebugMode())
                        Log.e(TAG, "Request: " + last_request_url);
                    final Response server_response = client_copy.newCall(request).execute();
                    last_request_time = System.currentTimeMillis();

                    // The old file is deleted only after the server has answered, so a failed
                    // connection leaves any earlier copy in place.
                    file_output.delete();

                    final BufferedSink sink = Okio.buffer(Okio.sink(file_output));
                    // Any HTTP status is written and reported as true; only exceptions cause
                    // another attempt.
                    sink.writeAll(server_response.body().source());
                    sink.close();

                    try {
                        // An interrupt noticed after writing returns false even though the file is
                        // complete on disk.
                        if (Thread.interrupted())
                            return false;
                    } catch (final Exception e) {
                    }

                    return true;
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                } // try
            } // for
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return false;
    }

    /*
    - simple downloader with progress publisher (callback return bytes read)
     */
    public static boolean DownloadFile_Simple(final String file_url, final File file) {return DownloadFile_Simple(file_url, file, (Handler.Callback)null, null);}
    /**
     * The overloads choose a byte-count callback, a JobEvents listener, both, or neither.
     */
    public static boolean DownloadFile_Simple(final String file_url, final File file, final Handler.Callback callback) {return DownloadFile_Simple(file_url, file, callback, null);}
    public static boolean DownloadFile_Simple(final String file_url, final File file, final JobEvents job_events) {return DownloadFile_Simple(file_url, file, null, job_events);}

    /**
     * Downloads with plain HttpURLConnection: 10000 ms connect and read timeouts, one attempt, and
     * no StrictMode change. Data is copied 1024 bytes at a time. After every chunk, the callback
     * gets the same Message object with obj set to the running total as a Long, and JobEvents gets
     * that total and the content length. On failure, the partial file is deleted. JobEnded fires
     * either way, even when the failure came before JobStarted.
     */
    public static boolean DownloadFile_Simple(final String file_url, final File file, final Handler.Callback callback, final JobEvents job_events) {
        if (Application.isDebugMode())
            Log.e(TAG, Strings.NullToEmpty(file_url) + " ---> " + Threads.GetMethodStack(8, null, "DownloadFile_Simple"));

        boolean has_error = false;

        HttpURLConnection url_connection = null;
        InputStream in = null;
        OutputStream file_writer = null;
        final Message msg = new Message();

        try {
            final URL url = new URL(file_url);
            url_connection = (HttpURLConnection)url.openConnection();
            url_connection.setConnectTimeout(10000);
            url_connection.setReadTimeout(10000);
            in = new BufferedInputStream(url_connection.getInputStream());

            // The content length is -1 when the server does not send it or when it exceeds the int
            // range.
            final long content_length = url_connection.getContentLength();
            if (job_events != null)
                job_events.JobStarted(file_url, 1, content_length);

            file_writer = new FileOutputStream(file);

            final byte data[] = new byte[1024];
            int length;
            long filesize = 0;

            last_request_time = System.currentTimeMillis();
            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = in.read(data)) > 0) {
                file_writer.write(data, 0, length);
                filesize += length;

                msg.obj = filesize;
                if (callback != null)
                    callback.handleMessage(msg);

                if (job_events != null)
                    job_events.JobProgress(file_url, filesize, content_length);
            }

            file_writer.flush();
            file_writer.close();
            in.close();
            url_connection.disconnect();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            has_error = true;
        }

        if (file_writer != null)
            try {file_writer.close();} catch (final Exception e) {}
        if (in != null)
            try {in.close();} catch (final Exception e) {}
        if (url_connection != null)
            try {url_connection.disconnect();} catch (final Exception e) {}
        if (has_error)
            try {file.delete();} catch (final Exception e) {}

        if (job_events != null)
            job_events.JobEnded(file_url, 1, !has_error);

        return !has_error;
    }

    /**
     * The overload chain defaults to no token (which then falls back to DEFAULT_X_ACCESS_TOKEN),
     * CONNECTION_TIMEOUT, no progress reporting, and session cookies on.
     */
    public static String UploadFile(String url, final Map<String, String> nameValuePairs_param, final String file_param, final File file) {return UploadFile(url, nameValuePairs_param, file_param, file, null);}
    public static String UploadFile(String url, final Map<String, String> nameValuePairs_param, final String file_param, final File file, String X_ACCESS_TOKEN) {return UploadFile(url, nameValuePairs_param, file_param, file, X_ACCESS_TOKEN, Remote.CONNECTION_TIMEOUT);}
    public static String UploadFile(String url, final Map<String, String> nameValuePairs_param, final String file_param, final File file, String X_ACCESS_TOKEN, final int timeout) {return UploadFile(url, nameValuePairs_param, file_param, file, X_ACCESS_TOKEN, timeout, null, null);}
    public static String UploadFile(String url, final Map<String, String> nameValuePairs_param, final String file_param, final File file, String X_ACCESS_TOKEN, final int timeout, final int [] progress, final Runnable run_progress) {return UploadFile(url, nameValuePairs_param, file_param, file, X_ACCESS_TOKEN, timeout, progress, run_progress, true);}
    /**
     * Blocking multipart upload of file under the form field file_param, together with the other
     * pairs. A null map sends the default pairs, which hold no file field, so the file is attached
     * only when the caller's map has file_param as a key. Extra headers are not added. Returns the
     * server body, STOPPED_TAG, or ERROR_TAG after MAX_RETRIES + 1 failed attempts with no pause
     * between them.
     */
    public static String UploadFile(String url, final Map<String, String> nameValuePairs_param, final String file_param, final File file, String X_ACCESS_TOKEN, final int timeout, final int [] progress, final Runnable run_progress, final boolean use_session_cookies) {
        if (Application.isDebugMode())
            Log.e(TAG, Strings.NullToEmpty(url) + " ---> " + Threads.GetMethodStack(8, null, "UploadFile"));

        // network thread
        StrictMode.setThreadPolicy(policy);

        stopDownloading_static = false;

        try{
            if (Thread.interrupted())
                return Remote.STOPPED_TAG;
        }catch (final Exception e){}

        final Map<String, String> nameValuePairs = (nameValuePairs_param == null) ? GetDefaultNameValuePairs() : nameValuePairs_param;

        try {
            final Request.Builder builder = new Request.Builder();
            // The body is built once. A progress-reporting body reopens the file on every attempt,
            // so progress starts again from 0 on a retry.
            builder.url(url).post(BuildFormBodyWithFileUpload(nameValuePairs, file_param, file, progress, run_progress));

            builder.
                addHeader("connection", "close").
                addHeader("Accept-Encoding", "identity");

            if (Strings.isEmptyOrNull(X_ACCESS_TOKEN))
                X_ACCESS_TOKEN = Remote.DEFAULT_X_ACCESS_TOKEN;
            if(!Strings.isEmptyOrNull(X_ACCESS_TOKEN))
                builder.addHeader("X-Access-Token", URLEncoder.encode(X_ACCESS_TOKEN, "UTF-8"));

            final Request request = builder.build();

            for (int retry = 0; retry <= MAX_RETRIES; retry++) {
                if(stopDownloading_static) return Remote.STOPPED_TAG;

                try {
                    if (Thread.interrupted())
                        return Remote.STOPPED_TAG;
                } catch (final Exception e) {
                }

                try {
                    final OkHttpClient client_copy = use_session_cookies ? Remote.GetClient().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build() : Remote.GetClientWithoutSession().newBuilder().connectionPool(Remote.GetConnectionPool()).connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout * 2, TimeUnit.MILLISECONDS).retryOnConnectionFailure(false).build();

                    // The logged parameters use no encode exceptions, whatever the multipart body
                    // contains.
                    last_request_url = url + "?" + BuildRequestParameters(nameValuePairs, false, null);
                    last_request_name_value_pairs = nameValuePairs;
                    final Response server_response = client_copy.newCall(request).execute();
                    last_request_time = System.currentTimeMillis();

                    final String response = server_response.body().string();

                    try {
                        if (Thread.interrupted())
                            return Remote.STOPPED_TAG;
                    } catch (final Exception e) {
                    }

                    return response;
                } catch (Exception ex) {
                    ErrorHandler.PrintError(ex);
                } // try
            } // for
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return Remote.ERROR_TAG;
    }

    /*
    - returns a request body that reports the upload progress
     */
    private static RequestBody ProgressedRequestBody(final MediaType contentType, final File file, final int[] progress, final Runnable run_progress) {
        // Streams the file in reads of up to 2048 bytes. After each read, progress[0] becomes the
        // whole percentage sent, and run_progress is passed to Threads.RunOnUI. Example: 2048
        // bytes of a 5000-byte file gives 40.96, truncated to 40. A zero-length file divides by 1
        // instead of 0. Errors while writing are passed to ErrorHandler.
        return new RequestBody () {
            @Override public MediaType contentType() {return contentType;}
            @Override public long contentLength() {return file.length();}
            @Override public void writeTo(BufferedSink sink) {
                try {
                    Source source = Okio.source(file);
                    Buffer buf = new Buffer();
                    long remaining = contentLength();
                    long readCount, sent = 0;
                    while ((readCount = source.read(buf, 2048)) != -1) {
                        sink.write(buf, readCount);
                        sent += readCount;
                        if (progress != null && run_progress != null) {
                            progress[0] = (int)(((float)sent/(float)(remaining == 0 ? 1 : remaining))*100f);
                            Threads.RunOnUI(run_progress);
                        }
                    }
                } catch (Exception e) {ErrorHandler.PrintError(e);}
            }
        };
    }

    /*
    - get remote data from SOAP
     */
    public static String GetRemoteDataSoap(final String host, final String namespace, final String url_service, final String method, final Map<String, String> name_values) {
        // Posts a SOAP 1.1 request with HttpURLConnection. The body is the envelope, then an
        // element ns1:method whose default namespace is url_service, holding one ns1:key element
        // per non-null pair. Values are inserted as raw text, so they must already be valid XML
        // content. SOAPAction is namespace + method; for example, namespace 'N/' and method 'M'
        // give 'N/M'. The same pairs are also sent as HTTP request headers.
        if (Application.isDebugMode())
            Log.e(TAG, Strings.NullToEmpty(host) + " -> " + Strings.NullToEmpty(namespace) + " -> " + Strings.NullToEmpty(url_service) + " -> " + Strings.NullToEmpty(method) + " ---> " + Threads.GetMethodStack(8, null, "GetRemoteDataSoap"));

        OutputStream output_stream = null;

        try {
            // get the name value pairs
            String action = namespace + method;
            StringBuilder requestData = new StringBuilder();
            requestData.append(SOAP_HEADER.replace("#SOAP_NAMESPACE#", namespace));
            requestData.append("<soap:Body>" + "<ns1:").append(method).append(" xmlns=\"").append(url_service).append("\">");
            if (name_values != null)
                for (final Iterator<Map.Entry<String, String>> it = new HashMap<String, String>(name_values).entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> item = it.next();
                    if (item.getKey() != null && item.getValue() != null)
                        requestData.append("<ns1:").append(item.getKey()).append(">").append(item.getValue()).append("</ns1:").append(item.getKey()).append(">");
                    it.remove();
                }
            requestData.append("</ns1:").append(method).append("></soap:Body></soap:Envelope>");
            // getBytes uses the platform default charset, which is UTF-8 on Android and matches
            // the encoding the envelope declares. Content-length is this byte count.
            byte [] body = requestData.toString().trim().getBytes();

            HttpURLConnection connection = (HttpURLConnection)((new URL(url_service)).openConnection());
            connection.setRequestProperty("SOAPAction", action);
            connection.setRequestProperty("Host", host);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Content-Type", "text/xml");
            connection.setRequestProperty("SendChunked", "True");
            connection.setRequestProperty("UseCookieContainer", "True");
            connection.setRequestProperty("Content-length", "" + body.length);

            // setFollowRedirects is static, so it changes the default for every HttpURLConnection
            // created afterwards in the process, including the one in DownloadFile_Simple.
            HttpURLConnection.setFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(true);

            // headers
            Map<String, String> tmpMap = new HashMap();
            if (name_values != null)
                tmpMap.putAll(name_values);
            for (final Iterator<Map.Entry<String, String>> it = tmpMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> item = it.next();

                if (!Strings.isEmptyOrNull(item.getKey()) && !Strings.isEmptyOrNull(item.getValue()))
                    connection.setRequestProperty(item.getKey(), item.getValue());

                it.remove();
            }

            // Making HTTP request
            connection.connect();

            // write data
            output_stream = connection.getOutputStream();
            output_stream.write(body);
            output_stream.flush();
            output_stream.close();

            // Read after the body is written. A status of 400 or above makes getInputStream throw,
            // which ends in ERROR_TAG.
            return Strings.ReadStream(connection.getInputStream());
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            if(output_stream != null)
                try {output_stream.close();} catch (Exception e1) {}
        }

        return Remote.ERROR_TAG;
    }

    /*
    - helper method
     */
    public static InputStream StringToInputStream(String string) {
        return Strings.StringToInputStream(string);
    }

    /*
    - returns a random file on default cache directory
     */
    public static File GetRandomFile() {
        // Builds CacheDirectory + FILES_PREFIX + MD5Filename of the current time in ms plus a
        // random 0 to 999, then '.txt'. The file itself is not created here.
        return new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + LocalFiles.MD5Filename(String.valueOf(System.currentTimeMillis() + (long)(Math.random()*1000.0))) + ".txt");
    }

    /**
     * True when the response is either of the two sentinels this class returns in place of a body.
     */
    public static boolean IsErrorResponse(String response) {
        return Strings.isEqual(ERROR_TAG, response, true) || Strings.isEqual(STOPPED_TAG, response, true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private class StringDownloadThread extends Thread {
        /**
         * Runs on a pool thread. If the instance is stopped before the task starts, nothing is
         * posted, so no callback fires.
         */
        @Override
        public void run() {
            Message msg = new Message();
            try {
                if(stopDownloading) return;
                // The first task on a pool thread gives it a looper; reused threads already have
                // one, and the exception is ignored.
                try {Looper.prepare();} catch (Exception e) {}
                msg.obj = StringDownloadProcess();

                DismissDialog_Network();

                // Hands the result to the thread that constructed this instance.
                UIhandler.sendMessage(msg);
            } catch (Exception e) {ErrorHandler.PrintError(e);}
        }
    }

    /**
     * Same flow as StringDownloadThread, but for file downloads; the message carries success and
     * the local file name.
     */
    private class FileDownloadThread extends Thread {
        @Override
        public void run() {
            try {
                if (stopDownloading) return;
                try {Looper.prepare();} catch (Exception e) {}
                final Message msg = new Message();
                msg.obj = FileDownloadProcess();

                DismissDialog_Network();

                UIhandler.sendMessage(msg);
            } catch (Exception e) {ErrorHandler.PrintError(e);}
        }
    }

    /*
    - INTERNAL
     */
    private class DownloadProcessResult {
        /**
         * success decides whether UIhandler passes on response or ERROR_TAG.
         */
        public boolean success;
        public String response;

        /**
         * Building any result, success or failure, removes the owning instance from downloaders,
         * so StopAllDownloads no longer reaches it from then on.
         */
        public DownloadProcessResult(boolean success, String response) {
            this.success    = success;
            this.response   = response;
            RemoveDownloader();
        }
    }

    /*
    - prefixes the url with the next anonymous proxy
     */
    public static String AnonymizeUrl(String url) {
        // Rotates through anonymous_proxies, so calls use indexes 0, 1, 2, 0, 1 and so on, and
        // prefixes the chosen entry to url (a null url becomes ''). The counter is static and
        // shared by all callers.
        proxy_counter++;
        if (proxy_counter >= anonymous_proxies.length)
            proxy_counter = 0;
        if (proxy_counter < anonymous_proxies.length) return anonymous_proxies[proxy_counter] + Strings.NullToEmpty(url);
        return url;
    }

    /**
     * Listener for DownloadFile_Simple: JobStarted once after the connection opens, JobProgress
     * after each chunk, and JobEnded once at the end with the outcome.
     */
    public interface JobEvents {
        /**
         * total_bytes is the content length, -1 when unknown. DownloadFile_Simple always passes 1
         * as client_id.
         */
        void JobStarted(String file_url, int client_id, long total_bytes);
        void JobProgress(String file_url, long bytes_downloaded, long total_bytes);
        void JobEnded(String file_url, int client_id, boolean success);
    }
}
