/*
 * Loads a URL in an off-screen nvkWebView created inside Threads.RunOnUI and reports the page's
 * HTML, or a failure, through a Result whose events receive OnComplete. The GET path builds a
 * query URL and delegates loading and extraction to nvkWebView.GetUrlSource. The POST path
 * installs its own WebViewClient, which filters subresources by extension and completes on the
 * first finished page or the first main-frame error; it then sends form-encoded data with postUrl.
 * Any exception during setup is printed and, when a Result with events is given, turned into a
 * failed Result.
 */
package com.galneno.controls.statics;

import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.objects.Result;
import com.galneno.controls.views.nvkWebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebRequest
{


	//region Fields

	public static final String TAG = "WEB_REQUEST";
	/**
	 * Returned in place of each blocked request, so the WebView receives an empty body for that
	 * URL instead of fetching it.
	 */
	public static final WebResourceResponse EMPTY_WEB_RESOURCE_RESPONSE = new WebResourceResponse("text/css", "UTF-8", Strings.StringToInputStream(""));
	/**
	 * Extensions a caller can pass as allowed_extensions; in WebRequestPost only request URLs
	 * ending in one of them pass the filter.
	 */
	public static final String[] DEFAULT_ALLOWED_EXTENSIONS = { ".php", ".html" };

	//endregion


	//region GET

	public static void WebRequest(String url)
	{
		WebRequest(url, new HashMap<>());
	}

	public static void WebRequest(String url, Result result)
	{
		WebRequest(url, new HashMap<>(), result);
	}

	public static void WebRequest(String url, Map<String, String> name_value_pairs)
	{
		WebRequest(url, name_value_pairs, null);
	}

	public static void WebRequest(String url, Map<String, String> name_value_pairs, Result result)
	{
		WebRequest(url, name_value_pairs, result, null, null);
	}

	/**
	 * Each call creates a new WebView; with result null, a setup failure is only printed.
	 */
	public static void WebRequest(String url, Map<String, String> name_value_pairs, Result result, String[] allowed_extensions, String debug_tag)
	{
		Threads.RunOnUI(() ->
		{
			try
			{
				nvkWebView web_view = new nvkWebView(Application.context);
				web_view.EnableWebStorage().EnableJavascript().ConsoleToLog(debug_tag);
				// Images are neither loaded automatically nor fetched from the network; the HTML
				// source is read without them.
				web_view.getSettings().setLoadsImagesAutomatically(false);
				web_view.getSettings().setBlockNetworkImage(true);

				// Renderer priority policies exist from API 26 (O); on older versions the call is
				// skipped.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					web_view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

				String full_url = Strings.GetUrlWithNameValuePairs(url, name_value_pairs);
				if (!Strings.isEmptyOrNull(debug_tag))
					Log.e(debug_tag, "GetUrlSource: " + full_url);

				// The script rebuilds the document as '<html>' + innerHTML + '</html>', so the
				// doctype and any attributes on the html element are not part of the returned
				// source.
				web_view.GetUrlSource(full_url, result, "(function() { return '<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>'; })()", allowed_extensions, debug_tag);
			}
			catch (Exception e)
			{
				// The string PrintError returns becomes the failure message reported to the
				// caller.
				String message = ErrorHandler.PrintError(e);

				if (result != null && result.events != null)
				{
					result.SetSuccess(false);
					result.SetMessage(message);
					result.events.OnComplete(result);
				}
			}
		});
	}

	//endregion


	//region POST

	public static void WebRequestPost(String url)
	{
		WebRequestPost(url, new HashMap<>());
	}

	public static void WebRequestPost(String url, Result result)
	{
		WebRequestPost(url, new HashMap<>(), result);
	}

	public static void WebRequestPost(String url, Map<String, String> name_value_pairs)
	{
		WebRequestPost(url, name_value_pairs, null);
	}

	public static void WebRequestPost(String url, Map<String, String> name_value_pairs, Result result)
	{
		WebRequestPost(url, name_value_pairs, result, null, null);
	}

	public static void WebRequestPost(String url, Map<String, String> name_value_pairs, Result result, final String[] allowed_extensions, final String debug_tag)
	{
		Threads.RunOnUI(() ->
		{
			try
			{
				final nvkWebView web_view = new nvkWebView(Application.context);
				web_view.EnableWebStorage().EnableJavascript().ConsoleToLog(debug_tag);
				web_view.getSettings().setLoadsImagesAutomatically(false);
				web_view.getSettings().setBlockNetworkImage(true);

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					web_view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

				// Installed before postUrl, so the client sees the whole load, including the first
				// request and its errors.
				web_view.setWebViewClient(new WebViewClient()
				{
					@Override
					public WebResourceResponse shouldInterceptRequest(WebView view, String url)
					{
						// With allowed_extensions null nothing is blocked; otherwise a URL is
						// blocked unless it ends with one of the extensions. With ".php" and
						// ".html", /index.php passes, while /style.css and /index.php?id=1 get the
						// empty response, because the query string is part of the string endsWith
						// checks.
						boolean should_block = allowed_extensions != null;

						if (should_block)
							for (String allowed_extension : allowed_extensions)
								if (Strings.NullToEmpty(url).endsWith(allowed_extension))
								{
									should_block = false;
									break;
								}

						return should_block
							? EMPTY_WEB_RESOURCE_RESPONSE
							: super.shouldInterceptRequest(view, url);
					}

					@Override
					public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
					{
						// Same rule as the String overload above, applied to the request's URL;
						// this is the form newer WebView versions call.
						boolean should_block = allowed_extensions != null;

						if (should_block)
							for (String allowed_extension : allowed_extensions)
								if (Strings.NullToEmpty(request.getUrl().toString()).endsWith(allowed_extension))
								{
									should_block = false;
									break;
								}

						return should_block
							? EMPTY_WEB_RESOURCE_RESPONSE
							: super.shouldInterceptRequest(view, request);
					}

					// The first page to finish, or the first error, completes the request; the
					// error page finishing after an error leaves the result as it is.
					private boolean completed = false;

					@Override
					public void onPageFinished(WebView view, String passed_url)
					{
						if (!Strings.isEmptyOrNull(debug_tag))
							Log.e(debug_tag, "onPageFinished " + Strings.NullToEmpty(passed_url));

						// GetSource runs for the finished page also when a redirect or the
						// WebView changed its URL from the posted url.
						if (!completed)
							web_view.GetSource(result, "(function() { return '<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>'; })()");
						completed = true;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						if (!Strings.isEmptyOrNull(debug_tag))
							Log.e(debug_tag, "onReceivedHttpError " + (Strings.isEmptyOrNull(failingUrl) ? "NULL" : failingUrl));

						// The first error marks failure and calls OnComplete; onPageFinished may
						// still follow and leaves it.
						super.onReceivedError(view, errorCode, description, failingUrl);

						// With result null every error callback returns here, while onPageFinished
						// still calls GetSource with the null result.
						if (result == null || completed)
							return;
						completed = true;

						result.SetSuccess(false);
						result.SetMessage(description);

						if (result.events != null)
							result.events.OnComplete(result);
					}

					@Override
					public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
					{
						if (!Strings.isEmptyOrNull(debug_tag))
							Log.e(debug_tag, "onReceivedHttpError " + ((request != null && request.getUrl() != null) ? request.getUrl().toString() : "NULL"));

						super.onReceivedHttpError(view, request, errorResponse);

						// A failing subresource, such as an icon or a script, leaves the page
						// and the result as they are.
						if (result == null || completed || !request.isForMainFrame())
							return;
						completed = true;

						result.SetSuccess(false);
						result.SetMessage(errorResponse.toString());

						if (result.events != null)
							result.events.OnComplete(result);
					}

					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
					{
						if (!Strings.isEmptyOrNull(debug_tag))
							Log.e(debug_tag, "onReceivedSslError " + error.toString());

						// The base WebViewClient cancels the load on an SSL error, so the page
						// does not load and this failure is what the caller receives.
						super.onReceivedSslError(view, handler, error);

						if (result == null || completed)
							return;
						completed = true;

						result.SetSuccess(false);
						result.SetMessage(error.toString());

						if (result.events != null)
							result.events.OnComplete(result);
					}

					@Override
					public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
					{
						if (!Strings.isEmptyOrNull(debug_tag))
							Log.e(debug_tag, "onReceivedError " + error.toString());

						super.onReceivedError(view, request, error);

						if (result == null || completed || !request.isForMainFrame())
							return;
						completed = true;

						result.SetSuccess(false);
						result.SetMessage(error.toString());

						if (result.events != null)
							result.events.OnComplete(result);
					}
				});

				// Builds an application/x-www-form-urlencoded body in which keys are appended as
				// given and only values are URL-encoded as UTF-8. {"q": "a b", "n": "1"} yields
				// q=a+b&n=1 or n=1&q=a+b, the order following HashMap iteration.
				StringBuilder post_data = new StringBuilder();
				if (name_value_pairs.size() > 0)
				{
					// Iterates a copy, so it.remove() empties only the copy and leaves the
					// caller's map untouched. A null value makes URLEncoder.encode throw, and the
					// catch below reports that as a failed Result.
					Iterator it = new HashMap<>(name_value_pairs).entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry pair = (Map.Entry)it.next();
						post_data.append(post_data.length() > 0 ? "&" : "").append(pair.getKey()).append("=").append(URLEncoder.encode((String)pair.getValue(), "UTF-8"));
						it.remove();
					}
				}

				if (!Strings.isEmptyOrNull(debug_tag))
					Log.e(debug_tag, "postUrl: " + post_data);

				// postUrl sends the bytes as the body of a POST to url; the load it starts drives
				// the client callbacks above.
				web_view.postUrl(url, post_data.toString().getBytes());
			}
			catch (Exception e)
			{
				// Covers setup and encoding failures only; load errors are reported through the
				// client callbacks.
				String message = ErrorHandler.PrintError(e);

				if (result != null && result.events != null)
				{
					result.SetSuccess(false);
					result.SetMessage(message);
					result.events.OnComplete(result);
				}
			}
		});
	}

	//endregion

}
