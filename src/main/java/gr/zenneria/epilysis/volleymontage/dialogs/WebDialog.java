/*
 * Shows a full-screen modal dialog with a WebView that loads url when the network is available, or
 * the bundled error.html asset when it is not. Links the page follows are handed to
 * Intents.OpenUrl instead of loading inside the dialog. The dialog cannot be cancelled; its close
 * view dismisses it and then posts run to the UI thread. Caching is cleared and disabled, so every
 * opening fetches the page again.
 */
package gr.zenneria.epilysis.volleymontage.dialogs;

import android.app.Dialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Intents;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Network;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkWebView;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;

public class WebDialog {

    public WebDialog(final String url, final Runnable run) {
        try {
            final Dialog dialog_this =
                    new Dialog(MainActivity.instance, android.R.style.Theme_Translucent_NoTitleBar);
            dialog_this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            final View dialog_view = LayoutInflater.from(MainActivity.instance)
                    .inflate(
                            R.layout.dialog_web,
                            null,
                            false);

            final nvkWebView view_web = dialog_view.findViewById(R.id.dialog_web);

            // JavaScript and web storage are on, console output goes to the log, the wide viewport
            // is used, and the cache is cleared before loading.
            view_web.EnableJavascript()
                    .ConsoleToLog()
                    .EnableWebStorage()
                    .UseWidePort()
                    .ClearCache();
            view_web.getSettings().setSupportZoom(true);
            view_web.getSettings().setBuiltInZoomControls(true);
            view_web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
            view_web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Starts from the smallest allowed scale, and with zoom enabled the user can zoom in
            // from there.
            view_web.setInitialScale(1);

            view_web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(
                        final WebView view,
                        final String url) {
                    // An empty URL returns false and is left to the WebView; any other URL opens
                    // externally, and returning true stops the load inside the dialog.
                    if (Strings.isEmptyOrNull(url)) return false;

                    Intents.OpenUrl(MainActivity.instance, url);

                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(
                        final WebView view,
                        final WebResourceRequest request) {
                    // The request-based overload: a null request, or a null URL on Lollipop and
                    // later, falls back to normal WebView handling.
                    if (request == null ||
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                    request.getUrl() == null) return false;

                    Intents.OpenUrl(MainActivity.instance, request.getUrl().toString());

                    return true;
                }
            });

            // The offline page has a null base URL, so it is shown without an origin.
            if (Network.isNetworkAvailable()) view_web.loadUrl(url);
            else view_web.loadDataWithBaseURL(
                    null,
                    LocalFiles.ReadAssetFile("error.html"),
                    "text/html",
                    "utf-8",
                    null);

            dialog_view.findViewById(R.id.dialog_close).setOnClickListener(view -> {
                dialog_this.dismiss();

                // run is optional and is posted to the UI thread after the dismiss.
                if (run != null) Threads.RunOnUI(run);
            });

            dialog_this.setContentView(dialog_view);
            // Not cancelable, so the close view is the only way out.
            dialog_this.setCancelable(false);

            dialog_this.show();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }
}
