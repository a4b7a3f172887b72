/*
 * A WebView subclass that reads transparency and cache options from XML attributes, copies okhttp3
 * cookies into the platform CookieManager, and passes scroll offsets and key releases to an
 * optional Events listener. The settings methods return the view itself, so calls can be chained.
 * GetUrlSource installs a fresh WebViewClient and then queues the load on the UI thread. The first
 * page to finish runs GetSource, which evaluates a script, decodes its JSON result into a Result
 * and fires OnComplete; a main-frame or SSL error fires it instead. onPause remembers the URL and
 * shows a blank page, and onResume reloads that URL.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.R;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.statics.WebRequest;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;

import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public  class nvkWebView extends WebView {
    /**
     * Serializes the whole document node, so the output can include content outside the html
     * element, such as a doctype.
     */
    public static final String GET_SOURCE_JAVASCRIPT_DOCUMENT = "new XMLSerializer().serializeToString(document)";
    /**
     * Only the first html element's innerHTML is wrapped in plain html tags, so that element's own
     * attributes are not part of the output.
     */
    public static final String GET_SOURCE_JAVASCRIPT_HTML = "(function() { return '<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>'; })()";

    /**
     * Both flags are read from XML in initializeProperties, with false as the default.
     */
    public boolean isTransparent = false;
    public boolean alwaysClearCache = false;
    // posted to the view whenever the configuration changes
    public Runnable runOnConfigurationChange = null;

    /**
     * While null, input connections and key dispatch use the stock WebView behaviour; once set, it
     * receives scroll offsets and key-up events.
     */
    private Events events;

    /**
     * Last offsets passed to onScrollChanged, in pixels.
     */
    public int scroll_x, scroll_y;

    /**
     * This constructor skips initializeProperties, so DOM storage is not enabled and no cookie
     * sync manager is created here.
     */
    public nvkWebView(Context context) {
        super(context);
    }
    public nvkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeProperties(context,attrs);
    }
    public nvkWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeProperties(context,attrs);
    }
    private void initializeProperties(Context context, AttributeSet attrs) {
        // The current field values serve as defaults, so a missing attribute leaves the field
        // false.
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.nvkWebView);

        isTransparent = a.getBoolean(R.styleable.nvkWebView_isTransparent, isTransparent);
        alwaysClearCache = a.getBoolean(R.styleable.nvkWebView_alwaysClearCache, alwaysClearCache);

        // The TypedArray must be recycled only after every attribute has been read.
        a.recycle();

        if (isTransparent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            Views.setBackground(this, null);
            // On API 11 and later the background is black with alpha 1 of 255, which is nearly
            // transparent; older versions get fully transparent.
            setBackgroundColor((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 0x01000000 : Color.TRANSPARENT);
        }

        if (alwaysClearCache) {
            // The context argument is ignored by ClearCache.
            ClearCache(context);
        }

        // DOM storage is switched on for every view inflated from XML.
        EnableWebStorage();

        // Failures from the cookie sync manager are swallowed so inflation goes on.
        try {
            CookieSyncManager.createInstance(getContext()).sync();
        } catch (Exception e) {
        }
    }

    public static interface Events {
        void Scrolled(int x, int y);
        void KeyUp(KeyEvent event, int keyCode);
    }

    public void SetEvents(Events events) {
        this.events  = events;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private String beforePauseUrl = null;

    /**
     * Each clear step sits in its own try block, so a failing step does not stop the steps after
     * it.
     */
    public void ClearCache() {
        ClearCache(Application.context);
    }
    public void ClearCache(Context context) {
        try { clearHistory();  } catch(Exception e) {}
        try { clearFormData(); } catch(Exception e) {}
        try { clearCache(true);  } catch(Exception e) {}
    }
    @Override
    public void onPause() {
        // Captured before the blank page replaces the content; if nothing was loaded, getUrl can
        // return null and onResume then reloads nothing.
        beforePauseUrl = getUrl();

        super.onPause();

        // Replaces the page with an empty document; onResume restores the remembered URL.
        loadDataWithBaseURL(null, "<html><body></body></html>","text/html", "utf-8", null);
    }
    @Override
    public void onResume() {
        // Cookies are synced both before and after the reload is requested, and each sync ignores
        // its own failures.
        super.onResume();

        try {
            CookieSyncManager.createInstance(getContext()).sync();
        } catch (Exception ex) {}

        if (beforePauseUrl != null) {
            loadUrl(beforePauseUrl);
        }

        try {
            CookieSyncManager.createInstance(getContext()).sync();
        } catch (Exception e) {
        }
    }
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (runOnConfigurationChange != null) {
            try {
                // With a zero delay the runnable still goes through the view's message queue, so
                // it runs after the current configuration handling has returned.
                postDelayed(runOnConfigurationChange, 0);
            } catch (Exception ex) {}
        }
    }

    public void setTransparent(boolean transparent) {
        // Passing false only updates the field; the layer type and background are left as they
        // are.
        isTransparent = transparent;

        if (isTransparent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            Views.setBackground(this, null);
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (events == null) {
            return super.onCreateInputConnection(outAttrs);
        }


        // With a listener set, the keyboard gets a minimal connection that is not a full editor,
        // rather than the WebView's own.
        return new BaseInputConnection(this, false);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        if (events == null) {
            return super.dispatchKeyEvent(event);
        }

        // The WebView handles the key first, and its return value is passed back unchanged; the
        // listener only observes releases.
        boolean fired_first = super.dispatchKeyEvent(event);

        // key released
        if (event.getAction() == KeyEvent.ACTION_UP) {
            events.KeyUp(event,event.getKeyCode());
        }

        return fired_first;
    }

    public void SetCookiesFromRemote() {
        // Copies whatever Remote.GetAllCookies returns into the WebView cookie store.
        SetCookies(Remote.GetAllCookies());
    }

    public void SetCookies(List<Cookie> cookies_list) {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("Setting cookies:\n");

            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(getContext());
            }
            cookieManager.setAcceptCookie(true);

            for (Cookie cookie : cookies_list) {
                // For example, name sid, value abc, domain example.com and path / give "sid=abc;
                // domain=example.com; path=/". Expiry, secure and httpOnly flags are not carried
                // over, so each cookie is stored as a session cookie.
                String cookie_string = cookie.name() + "=" + cookie.value()
                        + "; domain=" + cookie.domain()
                        + "; path=" + cookie.path();
                // cookie values are not logged
                sb.append(cookie.name() + "=***; domain=" + cookie.domain() + "; path=" + cookie.path()).append("\n");
                // The cookie's domain is used as the URL key. An exception on any cookie, or a
                // null list, ends the loop; ErrorHandler reports it and the remaining cookies are
                // not set.
                cookieManager.setCookie(cookie.domain(), cookie_string);
            }

            // The summary is written at error level, and only in debug mode.
            if (Application.isDebugMode()) {
                Log.e("WEB_VIEW", sb.toString());
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public void SetCookies(Map<String,Cookie> cookie_store) {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("Setting cookies:\n");

            CookieManager cookieManager = CookieManager.getInstance();
            // Before Lollipop a CookieSyncManager instance has to exist before CookieManager is
            // used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(getContext());
            }
            cookieManager.setAcceptCookie(true);

            // Keys are used only for lookup; a null value throws inside the try block and stops
            // the remaining cookies.
            for (String key : cookie_store.keySet()) {
                Cookie cookie = cookie_store.get(key);

                String cookie_string = cookie.name() + "=" + cookie.value()
                        + "; domain=" + cookie.domain()
                        + "; path=" + cookie.path();
                // cookie values are not logged
                sb.append(cookie.name() + "=***; domain=" + cookie.domain() + "; path=" + cookie.path()).append("\n");
                cookieManager.setCookie(cookie.domain(), cookie_string);
            }

            if (Application.isDebugMode()) {
                Log.e("WEB_VIEW", sb.toString());
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public String GetCookies(String url) {
        // Returns the Cookie header string stored for the URL, or null when there are none.
        return CookieManager.getInstance().getCookie(url);
    }

    public void ClearContents() {
        try {
            loadDataWithBaseURL(null,"<html></html>","text/html","utf-8",null);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public nvkWebView DisableCopyPaste() {
        // The long press is consumed, so the text selection menu never opens.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        setLongClickable(false);
        setHapticFeedbackEnabled(false);
        return this;
    }

    public nvkWebView EnableJavascript() {
        getSettings().setJavaScriptEnabled(true);
        return this;
    }

    public nvkWebView DisableJavascript() {
        getSettings().setJavaScriptEnabled(false);
        return this;
    }

    public nvkWebView EnableWebStorage() {
        getSettings().setDomStorageEnabled(true);
        return this;
    }

    public nvkWebView DisableWebStorage() {
        getSettings().setDomStorageEnabled(false);
        return this;
    }

    public nvkWebView DisableZoomControlsDisplay() {
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        return this;
    }

    public nvkWebView DisableZoomControls() {
        // Turns off both pinch zoom and the zoom buttons.
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);
        return this;
    }

    public nvkWebView UseWidePort() {
        // Overview mode zooms out so the page's content width fits the view.
        getSettings().setLoadWithOverviewMode(true);
        // expand to page length
        getSettings().setUseWideViewPort(true);

        return this;
    }

    public nvkWebView ConsoleToLog() {
        return ConsoleToLog("nvkWebView");
    }
    public nvkWebView ConsoleToLog(final String tag) {
        // Replaces any WebChromeClient set earlier. Returning true marks each message as handled,
        // and an empty or null tag falls back to "nvkWebView".
        setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.e(Strings.isEmptyOrNull(tag) ? "nvkWebView" : tag,consoleMessage.message());
                return true;
            }
        });

        return this;
    }

    /**
     * Static because CookieManager is a process-wide singleton: this clears cookies for every
     * WebView in the app.
     */
    public static void ClearCookies()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                // No completion callback is passed; flush writes the empty store to disk.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }
            else
            {
                // Older API path: cookies are removed inside a started sync session, and then the
                // store is synced.
                CookieSyncManager cookie_sync_manager=  CookieSyncManager.createInstance(Application.context);
                cookie_sync_manager.startSync();
                CookieManager cookie_manager = CookieManager.getInstance();
                cookie_manager.removeAllCookie();
                cookie_manager.removeSessionCookie();
                cookie_sync_manager.stopSync();
                cookie_sync_manager.sync();
            }
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The fields are updated before the listener runs, so the listener and later readers see
        // the same offsets.
        scroll_x = l;
        scroll_y = t;

        if (events != null) {
            events.Scrolled(scroll_x, scroll_y);
        }
    }

    public void GetSource(Result result) {
        GetSource(result, GET_SOURCE_JAVASCRIPT_HTML);
    }
/** This is for returning the full html/xml of the page, as produced by the given javascript
 */
    public void GetSource(final Result result, final String javascript) {
        // The result starts out as a failure and stays so if the callback never runs.
        if (result != null) result.SetSuccess(false);

        try {
            // evaluateJavascript runs asynchronously, and its callback is posted to the UI thread.
            evaluateJavascript(javascript, value -> {
                if (result == null) {
                    return;
                }

                result.SetSuccess(true);
                // the returned javascript value is JSON, e.g. a string in quotes with its escapes
                final JsonValue json = (value == null) ? null : Json.parse(value);
                result.SetMessage(json == null ? null : (json.isString() ? json.asString() : json.toString()));

                if (result.events != null) result.events.OnComplete(result);
            });
        } catch (Exception ex) {
            // Without a result the error is only logged; with one, success stays false and the
            // message is the text ErrorHandler returns.
            if (result == null) ErrorHandler.PrintError(ex);
            else {
                result.SetMessage(ErrorHandler.PrintError(ex));
                if (result.events != null) result.events.OnComplete(result);
            }
        }
    }

    public void GetUrlSource(String url, final Result result) {
        GetUrlSource(url, result, GET_SOURCE_JAVASCRIPT_HTML);
    }
    public void GetUrlSource(String url, final Result result, String javascript) {
        GetUrlSource(url, result, javascript, null, null);
    }
    public void GetUrlSource(String url, final Result result, final String javascript, final String[] allowed_extensions, final String debug_tag) {
        try {
            if (result != null) result.SetSuccess(false);

            // A new client per call replaces any earlier one, so a previous GetUrlSource that is
            // still pending stops receiving callbacks.
            WebViewClient client = new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    boolean skip = (allowed_extensions!=null);
                    if (skip) {
                        for (String extension : allowed_extensions) {
                            if (Strings.NullToEmpty(url).endsWith(extension)) {
                                skip = false;
                                break;
                            }
                        }
                    }

                    if (skip) {
                        return WebRequest.EMPTY_WEB_RESOURCE_RESPONSE;
                    }
                    return super.shouldInterceptRequest(view, url);
                }
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // The same filter for the request-object callback; the URL is taken from the
                    // request.
                    boolean skip = (allowed_extensions!=null);
                    if (skip) {
                        for (String extension : allowed_extensions) {
                            if (Strings.NullToEmpty(request.getUrl().toString()).endsWith(extension)) {
                                skip = false;
                                break;
                            }
                        }
                    }

                    if (skip) {
                        return WebRequest.EMPTY_WEB_RESOURCE_RESPONSE;
                    }

                    return super.shouldInterceptRequest(view, request);
                }

                // The first page to finish, or the first error, completes the request. The error
                // page finishing after an error, and later loads such as the blank page of
                // onPause, leave the result as it is.
                private boolean completed = false;
                public void onPageFinished(WebView view, String passed_url) {
                    // GetSource handles a null result by returning from its callback, so no null
                    // check is needed here.
                    if (!completed) GetSource(result, javascript);
                    completed = true;
                }

                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag,"onReceivedHttpError " + (Strings.isEmptyOrNull(failingUrl)?"NULL":failingUrl));

                    super.onReceivedError(view, errorCode, description, failingUrl);

                    if (result == null || completed) return;
                    completed = true;
                    result.SetSuccess(false);
                    result.SetMessage(description);

                    if (result.events != null) result.events.OnComplete(result);
                }

                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag,"onReceivedError "+error.toString());

                    super.onReceivedError(view, request, error);

                    // This callback also fires for subresources, and only main-frame failures
                    // complete the result.
                    if (result == null || completed || !request.isForMainFrame()) return;
                    completed = true;
                    result.SetSuccess(false);
                    result.SetMessage(error.toString());

                    if (result.events != null) result.events.OnComplete(result);
                }
                // This also fires for failing subresources such as images, which leave the result
                // as it is.
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    if (!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag,"onReceivedHttpError "+(request==null || request.getUrl()==null?"NULL":request.getUrl().toString()));

                    super.onReceivedHttpError(view, request, errorResponse);

                    if (result == null || completed || !request.isForMainFrame()) return;
                    completed = true;
                    result.SetSuccess(false);
                    result.SetMessage(errorResponse.toString());

                    if (result.events != null) result.events.OnComplete(result);
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    if (!Strings.isEmptyOrNull(debug_tag)) Log.e(debug_tag,"onReceivedSslError "+error.toString());

                    // The default handling cancels the load, so this request ends as a failure.
                    super.onReceivedSslError(view, handler, error);

                    if (result == null || completed) return;
                    completed = true;
                    result.SetSuccess(false);
                    result.SetMessage(error.toString());

                    if (result.events != null) result.events.OnComplete(result);
                }
            };

            setWebViewClient(client);

            // The client is set before the load is queued, so every callback of this load goes to
            // it.
            Threads.RunOnUI(() -> nvkWebView.this.loadUrl(url));
        } catch (Exception ex) {
            // Any exception while setting up ends the request here, with success still false.
            if (result == null) ErrorHandler.PrintError(ex);
            else {
                result.SetMessage(ErrorHandler.PrintError(ex));

                if (result.events != null) {
                    result.events.OnComplete(result);
                }
            }
        }
    }
}
