/*
 * Keeps OkHttp cookies in memory, one per name, domain and path, and returns the unexpired ones
 * that match each request URL. Responses and SaveCookie calls write into one concurrent map keyed
 * by an MD5 of "name|domain|path", so a newer cookie with the same triple replaces the older one.
 * Expired cookies are skipped on read but never removed.
 */
package com.galneno.controls.objects;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookieJarPlus implements CookieJar {
	public static final String TAG = "COOKIE_JAR";

	/*
	 * Properties: concurrent, as calls on other threads save and load cookies at the same time
	 */
	private final Map<String, Cookie> cookie_store = new ConcurrentHashMap<>();

	/**
	 * Get cookie store.
	 */
	public Map<String, Cookie> GetCookieStore() { return cookie_store; }

	/**
	 * Save cookie to cookie store.
	 */
	public boolean SaveCookie(
		String name,
		String value,
		long expiration,
		String domain,
		String path,
		boolean secured,
		boolean http_only
	) {
		try {
			// Cookie.Builder throws when the name, value or domain is missing or the path does not
			// start with "/"; the exception is logged and the method returns false.
			Cookie.Builder cookie_buider = new Cookie.Builder()
				.name(name)
				.value(value)
				.expiresAt(expiration)
				.domain(domain)
				.path(path);
			if (secured) { cookie_buider.secure(); }
			if (http_only) { cookie_buider.httpOnly(); }
			return SaveCookie(cookie_buider.build());
		} catch (Exception e) { ErrorHandler.PrintError(e); }
		return false;
	}

	/**
	 * Save cookie to cookie store.
	 */
	public boolean SaveCookie(Cookie cookie) {
		try {
			// Uses the same key as saveFromResponse, so a manually saved cookie and a response
			// cookie with equal name, domain and path overwrite each other.
			String key = Strings.MD5(Strings.NullToEmpty(cookie.name() + "|" + cookie.domain() + "|" + cookie.path()));
			cookie_store.put(key, cookie);
			return true;
		} catch (Exception e) { ErrorHandler.PrintError(e); }
		return false;
	}

	/**
	 * Save cookies from response.
	 */
	@Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		try {
			StringBuilder sp = new StringBuilder();

			// log original cookies
			sp.append(" \nResponse cookies original:\n");
			// The original cookies are listed only in debug mode; the text is always built but
			// printed under the same check.
			if (cookies != null && Application.isDebugMode()) {
				for (Cookie cookie : cookies) {
					sp.append("  --> ").append(cookie.toString()).append("\n");
				}
			}

			// add new cookies
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					String key = Strings.MD5(Strings.NullToEmpty(cookie.name() + "|" + cookie.domain() + "|" + cookie.path()));
					cookie_store.put(key, cookie);
				}
			}

			// finish logging
			sp.append(" \n");

			// show log
			if (Application.isDebugMode()) { Log.e(TAG, sp.toString()); }
		} catch (Exception e) { ErrorHandler.PrintError(e); }
	}

	/**
	 * Load cookies for request.
	 */
	@Override public List<Cookie> loadForRequest(HttpUrl url) {
		try {
			StringBuilder sp = new StringBuilder();

			// create cookies list
			sp.append(" \nRequest cookies:\n");
			List<Cookie> cookies = new ArrayList<>();
			long now = System.currentTimeMillis();
			for (String key : cookie_store.keySet()) {
				Cookie cookie = cookie_store.get(key);
				// The null check covers an entry removed between iteration and get, and
				// matches(url) applies OkHttp's domain, path and secure rules.
				if (cookie == null || cookie.expiresAt() < now || !cookie.matches(url)) { continue; }
				cookies.add(cookie);
				sp.append("  --> ").append(cookie.toString()).append("\n");
			}

			// finish logging
			sp.append(" \n");

			// show log
			if (Application.isDebugMode()) { Log.e(TAG, sp.toString()); }

			// return cookies
			return cookies;
		} catch (Exception e) { ErrorHandler.PrintError(e); }
		// On any failure, the request is sent with no cookies instead of failing.
		return new ArrayList<>();
	}
}
