/*
 * Builds server URLs and sends HTTP requests through the Remote library, then validates the
 * replies. A caller gets the raw text from GetRemoteData and passes it to CheckServerResponse.
 * CheckServerResponse either returns the parsed JSON or throws an exception whose message is ready
 * to show to the user. A static counter, empty_response_retries, is shared across all calls. It
 * counts consecutive empty replies and is reset only when a response passes the checks.
 */
package gr.zenneria.epilysis.volleymontage.helpers;

import com.galneno.controls.objects.Json;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Toasts;
import com.eclipsesource.json.JsonObject;

import gr.zenneria.epilysis.volleymontage.BuildConfig;
import gr.zenneria.epilysis.volleymontage.R;

import java.util.HashMap;
import java.util.Map;

public class RemoteFiles {
    public static final boolean debug_requests = BuildConfig.DEBUG;



    /*
     * Remote servers and paths.
     */
    public static final boolean use_test_server = false;
    public static final String PROTOCOL = "https://";

    /** SERVER: Host of the live server. */
    public static final String SERVER = "www.service.example/";
    /** TEST_SERVER: Host of the test server. */
    public static final String TEST_SERVER = "test.service.example/";
    /** LIVE_SERVER: Host of the live server. */
    public static final String LIVE_SERVER = "www.service.example/";

    public static final String API = PROTOCOL + (use_test_server ? TEST_SERVER : SERVER) + "api/";
    public static final String SCANNER_URL_PREFIX = PROTOCOL + SERVER + "b/";
    public static final String BUTTON_LINK = "http://portal.example/info.html";

    public static final int MAX_EMPTY_RESPONSE_RETRIES = 5;


    /**
     * Starts from the library's default parameters and drops device_model, so callers that begin
     * from this map never send that field.
     */
    public static Map<String, String> GetDefaultNameValuePairs() {
        Map<String, String> nv = Remote.GetDefaultNameValuePairs();
        nv.remove("device_model");
        return nv;
    }

    /**
     * Reassigned with a fresh exception each time an empty response arrives, so it always holds
     * the most recently thrown instance.
     */
    public static Exception SERVER_EMPTY_RESPONSE = new Exception("Server busy. Connecting&#8230;");
    public static int empty_response_retries = 0;
    public static final String EXCEPTION_NO_MESSAGE = Strings.getString(R.string.error_generic_error);

    public static JsonObject CheckServerResponse(String response) throws Exception {
        if (debug_requests)
            Log.e("RESPONSE", Strings.NullToEmpty(response));
        JsonObject json = null;
        // The two "#!DOWNLOADER_...!#" strings are sentinel values, not server content, so only
        // other non-empty text is parsed as JSON.
        if (!Strings.isEmptyOrNull(response) && !response.equals("#!DOWNLOADER_ERROR!#") && !response.equals("#!DOWNLOADER_STOPPED!#")) {
            try {
                json = Json.ParseAsObject(response);
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
                throw new Exception("Invalid json response\n" + response);
            }
            String message = Json.asForceString(json, "message");
            // A missing or false "status" counts as failure. The server's message is thrown with
            // literal \n sequences turned into <br>, or a generic message is used when there is
            // none.
            if (!Json.asBoolean(json, "status"))
                throw new Exception(!Strings.isEmptyOrNull(message) ? message.replace("\\n", "<br>") : EXCEPTION_NO_MESSAGE);
        } else {
            if (Strings.isEmptyOrNull(response)) {
                // The counter is pre-incremented, so the toast appears for the first four
                // consecutive empty replies. From the fifth on it stays silent, but the exception
                // is still thrown.
                if (++empty_response_retries < MAX_EMPTY_RESPONSE_RETRIES)
                    Toasts.Show(R.string.error_server_empty_response_toast);
                throw SERVER_EMPTY_RESPONSE = new Exception(Strings.getString(R.string.error_server_empty_response_message));
            } else if (response.equals("#!DOWNLOADER_ERROR!#"))
                throw new Exception(Strings.getString(R.string.error_network));
            else if (response.equals("#!DOWNLOADER_STOPPED!#")) {
                // Nothing to handle.
            }
        }

        // Reached only by a valid JSON response or a stopped download, and either one ends a run
        // of empty replies.
        empty_response_retries = 0;
        return json;
    }


    /**
     * These overloads fill in defaults step by step: no parameters, no access token, no encoding
     * exceptions, POST rather than GET, and session cookies enabled.
     */
    public static String GetRemoteData(String url) { return GetRemoteData(url, null); }
    public static String GetRemoteData(String url, Map<String, String> name_value_pairs) { return GetRemoteData(url, name_value_pairs, null); }
    public static String GetRemoteData(String url, Map<String, String> name_value_pairs, String X_ACCESS_TOKEN) { return GetRemoteData(url, name_value_pairs, X_ACCESS_TOKEN, null); }
    public static String GetRemoteData(String url, Map<String, String> name_value_pairs, String X_ACCESS_TOKEN, String[] name_value_pairs_encode_exceptions) {
        return GetRemoteData(url, name_value_pairs, X_ACCESS_TOKEN, name_value_pairs_encode_exceptions, false);
    }
    public static String GetRemoteData(String url, Map<String, String> name_value_pairs, String X_ACCESS_TOKEN, String[] name_value_pairs_encode_exceptions, boolean method_GET) {
        return GetRemoteData(url, name_value_pairs, X_ACCESS_TOKEN, name_value_pairs_encode_exceptions, method_GET, true);
    }
    public static String GetRemoteData(String url, Map<String, String> name_value_pairs, String X_ACCESS_TOKEN, String[] name_value_pairs_encode_exceptions, boolean method_GET, boolean use_session_cookies) {
        // Hides the on-screen keyboard before every request.
        Keyboard.HideKeyboard();

        Map<String, String> map_tmp;
        // The map is copied, or replaced by an empty one when null, so the debug log below can
        // iterate without a null check.
        if (name_value_pairs == null)
            map_tmp = new HashMap<>();
        else
            map_tmp = new HashMap<>(name_value_pairs);

        if (debug_requests) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : map_tmp.entrySet())
                sb.append("\t").append(entry.getKey()).append("=").append(Strings.NullToEmpty(entry.getValue())).append("\n");
            Log.e("REQUEST", "Url: " + url + "\nParams: \n" + sb.toString());
        }

        return Remote.GetRemoteData(url, name_value_pairs, X_ACCESS_TOKEN, name_value_pairs_encode_exceptions, method_GET, use_session_cookies);
    }
}
