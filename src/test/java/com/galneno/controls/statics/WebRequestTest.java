package com.galneno.controls.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eclipsesource.json.Json;
import com.galneno.controls.objects.LoopbackServer;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.Result;
import com.galneno.controls.views.nvkWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * L24: WebRequest and nvkWebView. Robolectric's WebView neither loads pages nor runs JavaScript,
 * so the test plays the browser's part: it fetches the loaded URL from the server on 127.0.0.1
 * through Remote, fires the page callbacks of the view's client, and hands the evaluateJavascript
 * callback the page as Chromium returns it (a JSON string, with '<' as \u003C).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebRequestTest.LastWebViewShadow.class)
public class WebRequestTest {
    /** Keeps the WebView that loaded last, since WebRequest does not hand out its view. */
    @Implements(WebView.class)
    public static class LastWebViewShadow extends ShadowWebView {
        static WebView last;
        static String posted;
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            last = real;
            super.loadUrl(url);
        }

        @Implementation
        protected void postUrl(String url, byte[] data) {
            last = real;
            posted = url + " " + new String(data);
        }
    }

    private static final String PAGE = "<html><head></head><body class=\"a\">line 1\nC:\\dir \u00e9</body></html>";
    private LoopbackServer server;
    private Result done;
    private final Result result = new Result(r -> done = r);

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer((seen, exchange) -> {
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            LoopbackServer.send(exchange, PAGE);
        });
        Remote.Initialize_OK_HTTP();
    }

    @After
    public void tearDown() {
        server.close();
        Remote.ClearCookies();
    }

    private ShadowWebView load(String url) {
        WebRequest.WebRequest(url, pairs(), result);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(LastWebViewShadow.last);
    }

    private static Map<String, String> pairs() {
        Map<String, String> pairs = new HashMap<>();
        pairs.put("q", "a b");
        return pairs;
    }

    @Test
    public void webRequestReturnsThePageSource() {
        ShadowWebView shadow = load(server.url("/page"));
        nvkWebView view = (nvkWebView) LastWebViewShadow.last;
        assertEquals(server.url("/page") + "?q=a+b", shadow.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertTrue(view.getSettings().getBlockNetworkImage());
        assertFalse(view.getSettings().getLoadsImagesAutomatically());

        String page = Remote.GetRemoteData(shadow.getLastLoadedUrl(), new HashMap<>(), null, null, true);
        assertEquals(PAGE, page);
        shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
        assertEquals(nvkWebView.GET_SOURCE_JAVASCRIPT_HTML, shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(Json.value(page).toString().replace("<", "\\u003C"));
        assertTrue(done.GetSuccess());
        assertEquals(PAGE, done.GetMessage());
        // a later load, such as the blank page of onPause, leaves the result as it is
        shadow.getWebViewClient().onPageFinished(view, "about:blank");
        assertTrue(result.GetSuccess());

        // the session cookie Remote received goes to the WebView's cookie store
        view.SetCookiesFromRemote();
        assertEquals("sid=abc", view.GetCookies(server.url("/")));
    }

    @Test
    public void webRequestPostPostsThePairs() {
        String url = server.url("/post.php");
        WebRequest.WebRequestPost(url, pairs(), result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url + " q=a+b", LastWebViewShadow.posted);
        ShadowWebView shadow = shadowOf(LastWebViewShadow.last);
        // the page the post redirects to finishes under its own URL, and its source is returned
        shadow.getWebViewClient().onPageFinished(LastWebViewShadow.last, server.url("/other"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(Json.value(PAGE).toString());
        assertEquals(PAGE, done.GetMessage());
    }

    @Test
    public void missingIconLeavesTheResultToThePage() {
        // a 404 or a refused connection for the page's icon, in a GET and in a POST request, completes nothing
        WebResourceRequest icon = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(server.url("/favicon.ico")) : false);
        WebResourceResponse missing = new WebResourceResponse("image/x-icon", "UTF-8", 404, "Not Found", null, null);
        WebResourceError refused = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        load(server.url("/page")).getWebViewClient().onReceivedHttpError(LastWebViewShadow.last, icon, missing);
        shadowOf(LastWebViewShadow.last).getWebViewClient().onReceivedError(LastWebViewShadow.last, icon, refused);
        assertNull(done);
        WebRequest.WebRequestPost(server.url("/post.php"), pairs(), result);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(LastWebViewShadow.last).getWebViewClient().onReceivedHttpError(LastWebViewShadow.last, icon, missing);
        shadowOf(LastWebViewShadow.last).getWebViewClient().onReceivedError(LastWebViewShadow.last, icon, refused);
        assertNull(done);
    }

    @Test
    public void unreachablePageReportsTheError() throws Exception {
        String dead = LoopbackServer.unreachableUrl("/page");
        ShadowWebView shadow = load(dead);
        shadow.getWebViewClient().onReceivedError(LastWebViewShadow.last, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", dead);
        assertFalse(done.GetSuccess());
        assertEquals("net::ERR_CONNECTION_REFUSED", done.GetMessage());
        // the error page finishing after it asks for no source, in a GET and in a POST request
        shadow.getWebViewClient().onPageFinished(LastWebViewShadow.last, dead);
        assertNull(shadow.getLastEvaluatedJavascript());
        WebRequest.WebRequestPost(dead, pairs(), result);
        shadowOf(Looper.getMainLooper()).idle();
        shadow = shadowOf(LastWebViewShadow.last);
        shadow.getWebViewClient().onReceivedError(LastWebViewShadow.last, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", dead);
        shadow.getWebViewClient().onPageFinished(LastWebViewShadow.last, dead);
        assertNull(shadow.getLastEvaluatedJavascript());
    }
}
