/*
 * Runs the library's Remote HTTP helpers against a LoopbackServer whose login paths set an sid
 * cookie and whose every answer echoes back the Cookie header it received. A response body
 * therefore shows which cookies the client sent. Remote's cookies are shared state, so setUp
 * rebuilds the client and tearDown clears the cookies to keep tests apart. The other tests use
 * CookieJarPlus directly while another thread saves into it, and check that
 * ResponseCookiesInterceptor logs Set-Cookie values under the REMOTE tag.
 */
package com.galneno.controls.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** L2: session cookies through Initialize_OK_HTTP and CookieJarPlus, and ResponseCookiesInterceptor. */
@RunWith(RobolectricTestRunner.class)
public class CookiesTest {
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        // /login and /relogin set sid; every answer echoes the Cookie header the client sent
        server = new LoopbackServer((seen, exchange) -> {
            // endsWith matches both /login and /relogin; the exact path picks the value, abc for
            // /login and xyz otherwise.
            if (seen.path.endsWith("login"))
                exchange.getResponseHeaders().add("Set-Cookie", "sid=" + (seen.path.equals("/login") ? "abc" : "xyz") + "; Path=/");
            String cookie = seen.headers.getFirst("Cookie");
            LoopbackServer.send(exchange, cookie == null ? "none" : cookie);
        });
        // The client is set up again for each test, after the server exists.
        Remote.Initialize_OK_HTTP();
    }

    @After
    public void tearDown() {
        server.close();
        // Clearing here stops one test's cookies from reaching the next.
        Remote.ClearCookies();
    }

    /**
     * The short form with an empty parameter map; the assertions below show it sends session
     * cookies.
     */
    private String get(String path) {return Remote.GetRemoteData(server.url(path), new HashMap<>());}

    @Test
    public void sessionCookiesAreSavedSentBackAndCleared() {
        get("/login");
        assertEquals("sid=abc", get("/next"));
        // Only one cookie is stored for the host root after login.
        List<Cookie> cookies = Remote.GetCookies(HttpUrl.get(server.url("/")));
        assertEquals(1, cookies.size());
        assertEquals("abc", cookies.get(0).value());

        // same name, domain and path replace the stored cookie
        get("/relogin");
        // After /relogin the echo shows only the new value, not both.
        assertEquals("sid=xyz", get("/next"));
        // a call without session cookies sends none
        assertEquals("none", Remote.GetRemoteData(server.url("/next"), new HashMap<>(), null, null, false, false));

        Remote.ClearCookies();
        assertTrue(Remote.GetCookies(HttpUrl.get(server.url("/"))).isEmpty());
        // After clearing, the next request carries no Cookie header at all.
        assertEquals("none", get("/next"));
    }

    @Test
    public void cookiesSavedOnOneThreadAreLoadedOnAnother() throws Exception {
        // A fresh jar, used without Remote, so only this test's cookies are in it.
        CookieJarPlus jar = new CookieJarPlus();
        HttpUrl url = HttpUrl.get(server.url("/"));
        jar.saveFromResponse(url, List.of(Cookie.parse(url, "sid=abc")));
        Thread saver = new Thread(() -> {
            // Saves 2000 more cookies with distinct names, c0 to c1999, while the main thread
            // keeps loading.
            for (int i = 0; i < 2000; i++) jar.saveFromResponse(url, List.of(Cookie.parse(url, "c" + i + "=v")));
        });
        saver.start();
        // Each load taken while the saver runs must still contain sid.
        while (saver.isAlive())
            assertTrue(jar.loadForRequest(url).stream().anyMatch(cookie -> cookie.name().equals("sid")));
        // 1 + 2000 distinct names gives 2001; none of them replaced another.
        assertEquals(2001, jar.loadForRequest(url).size());
    }

    @Test
    public void interceptorLogsResponseCookies() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ResponseCookiesInterceptor()).build();
        try (Response response = client.newCall(new Request.Builder().url(server.url("/login")).build()).execute()) {
            // This client has the interceptor but no cookie jar, so the echo is none even though
            // the server set a cookie.
            assertEquals("none", response.body().string());
        }
        assertTrue(ShadowLog.getLogsForTag("REMOTE").stream().anyMatch(log -> log.msg.contains("sid=abc; Path=/")));
    }
}
