/*
 * Turns exceptions into readable text, logs it, and can send a report to a configured server.
 * ErrorString formats class, cause, message and toString. getMethodStack collects stack frames,
 * preferring the app's own classes, and PrintError combines both and logs them under TAG. The
 * PostError overloads all funnel into one method that logs first, fills a name-value map and hands
 * it to Remote. PostApplicationUnhandledError does the same for any Throwable, with its own frame
 * format. Nothing is posted while ERROR_URL is empty.
 */
package com.galneno.controls.statics;

import android.os.Build;

import com.galneno.controls.objects.Remote;

import java.util.Map;

public class ErrorHandler {

    public static final String TAG = "ERROR_HANDLER";

    /**
     * Each part but the last ends with a newline. An IllegalStateException with message "x" and no
     * cause gives the lines "Class: java.lang.IllegalStateException", "Cause: ", "Message: x" and
     * "toString: java.lang.IllegalStateException: x". A null argument gives an empty string.
     */
    public static String ErrorString(Exception e) {
        if (e == null) return "";

        String classname = "";
        String cause = "";
        String message = "";
        String toString = "";

        if (e.getClass() != null && e.getClass().getName() != null) classname += e.getClass().getName() + "\n";
        cause += (e.getCause() == null ? "" : e.getCause().toString())  + "\n";
        message += (e.getMessage() != null ? e.getMessage() : "")  + "\n";
        toString += e.toString();

        String result = "";
        result += "Class: " + classname;
        result += "Cause: " + cause;
        result += "Message: " + message;
        result += "toString: " + toString;

        return result;
    }

    /**
     * Same output as the Exception overload; an argument whose static type is Exception selects
     * that overload at compile time.
     */
    public static String ErrorString(Throwable t) {
        if (t == null) return "";

        String classname = "";
        String cause = "";
        String message = "";
        String toString = "";

        if (t.getClass() != null && t.getClass().getName() != null) classname += t.getClass().getName() + "\n";
        cause += (t.getCause() == null ? "" : t.getCause().toString())  + "\n";
        message += (t.getMessage() != null ? t.getMessage() : "")  + "\n";
        toString += t.toString();

        String result = "";
        result += "Class: " + classname;
        result += "Cause: " + cause;
        result += "Message: " + message;
        result += "toString: " + toString;

        return result;
    }

    public static String[] getMethodStack(Exception e) {
        return getMethodStack(e, false);
    }

    public static String[] getMethodStack(Exception e, boolean allow_generic_method_stack) {
        String method_stack = "";
        String last_method = "";

        String package_name = Application.context.getPackageName();

        StringBuilder sb_method_stack = new StringBuilder();
        // Walks from the last element back to the first, so the text lists the outermost caller
        // first and ends at the frame that raised the exception. last_method ends up as the
        // innermost matching frame.
        for (int i = e.getStackTrace().length - 1; i >= 0; i--) {
            StackTraceElement ste = e.getStackTrace()[i];
            try {
                // Normally keeps only frames whose class name contains the app's package name. A
                // frame that throws while being read stops the walk and keeps what was gathered.
                if (allow_generic_method_stack || ste.getClassName().contains(package_name)) {
                    sb_method_stack.append("\n -> " + ste.getClassName() + "." + ste.getMethodName() + " (" + Strings.NullToEmpty(ste.getFileName()) + ":" + String.valueOf(ste.getLineNumber()) + ")");
                    last_method = ste.getClassName() + "." + ste.getMethodName() + " (" + Strings.NullToEmpty(ste.getFileName()) + ":" + String.valueOf(ste.getLineNumber()) + ")";
                }
            } catch (Exception ee) {
                break;
            }
        }
        // When no frame belongs to the app, the walk is repeated with every frame allowed. It
        // cannot recurse a second time because the flag is then true.
        if (allow_generic_method_stack == false && sb_method_stack.toString().equals("")) {
            return getMethodStack(e, true);
        }

        // The exception's toString always follows the frames, so even an empty trace yields text.
        sb_method_stack.append("\n" + e.toString());

        method_stack = sb_method_stack.toString();

        return new String[] { method_stack, last_method };
    }

    public static String PrintError(Exception e) {
        String message;
        try {
            String[] ret = getMethodStack(e);
            String method_stack = ret[0];

            message = "##### ERROR HANDLER - START #####" + method_stack +
                    "\n" + ErrorString(e) +
                    "\n##### ERROR HANDLER - END #####";
        } catch (Exception ee) {
            // Reached when stack walking fails, for example without Application.context, so the
            // log still carries the ErrorString text.
            message = "Unable to find method\n" + ErrorString(e);
        }

        Log.e(TAG, message);
        return message;
    }


    /**
     * Target address for both posting methods; while null or empty they only log and return.
     */
    public static String ERROR_URL = "";


    public static void PostError(Exception e) {
        PostError(e, (String) null);
    }

    public static void PostError(Exception e, String file_data) {
        PostError(e, false, file_data);
    }

    public static void PostError(Exception e, boolean wait_response) {
        PostError(e, wait_response, (String) null);
    }

    public static void PostError(Exception e, boolean wait_response, String file_data) {
        PostError(e, wait_response, file_data, null);
    }

    public static void PostError(Exception e, boolean wait_response, String file_data, Map<String, String> nvp) {
        if (Strings.isEmptyOrNull(ERROR_URL)) {
            Log.e(TAG, "No ERROR_URL is set.");
            return;
        }
        if (e == null) {
            Log.e(TAG, "No Exception e is set.");
            return;
        }

        // Logged locally before any network work, so the error is recorded even if sending fails.
        PrintError(e);

        try {
            String[] ret = getMethodStack(e);
            String method_stack = ret[0];
            String last_method = ret[1];

            Network.AllowNetworkOnMainThread();

            //noinspection ConstantConditions
            if (nvp == null || nvp.size() == 0) {
                // An empty or missing map is replaced by Remote's defaults. A non-empty map is
                // written into directly, so the caller's map gains the keys below.
                nvp = Remote.GetDefaultNameValuePairs();
            }
            nvp.put("device", android.os.Build.DEVICE + " " + android.os.Build.MODEL + " " + android.os.Build.PRODUCT);
            // error_sub is the innermost app frame from getMethodStack. file_data is added only
            // when non-empty, after tag replacement.
            nvp.put("error_sub", last_method);
            nvp.put("error_message", e.toString());
            nvp.put("stack", method_stack);
            if (!Strings.isEmptyOrNull(file_data)) nvp.put("file_data", Strings.ReplaceTagsWithEntities(file_data));

            // With wait_response the request goes through Remote.GetRemoteData on the calling
            // thread; otherwise it goes to GetServerResponse_Async with no completion Runnable.
            if (wait_response) {
                Remote.GetRemoteData(ERROR_URL, nvp);
            } else {
                new Remote().GetServerResponse_Async(ERROR_URL, nvp, (Runnable) null);
            }
        } catch (Exception ee) {
            PrintError(ee);
        }
    }

    public static void PostApplicationUnhandledError(Throwable e, Map<String,String> data) {
        if (Strings.isEmptyOrNull(ERROR_URL)) {
            Log.e(TAG, "No ERROR_URL is set.");
            return;
        }

        try {
            StringBuilder method_stack = new StringBuilder();

            String last_method = "";
            final String package_name = Application.context.getPackageName();

            StackTraceElement[] stack = e.getStackTrace();
            // Unlike getMethodStack, this walks forward, keeps only app frames with no fallback
            // and omits file names, so last_method here is the outermost app frame.
            for (int i = 0; i < stack.length; i++) {
                if (stack[i] != null && stack[i].getClassName().contains(package_name)) {
                    method_stack.append("\n -> " + stack[i].getClassName() + "." + stack[i].getMethodName() + " line: " + stack[i].getLineNumber());
                    last_method = stack[i].getClassName() + "." + stack[i].getMethodName() + " line: " + stack[i].getLineNumber();
                }
            }

            if (data == null || data.size() == 0) {
                data = Remote.GetDefaultNameValuePairs();
            }
            // os_version appears only in this report; as in PostError, a non-empty map passed in
            // receives these keys.
            data.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            data.put("device", android.os.Build.DEVICE + " " + android.os.Build.MODEL + " " + android.os.Build.PRODUCT);
            data.put("error_sub", last_method);
            data.put("error_message", e.toString());
            data.put("stack", method_stack.toString());

            Network.AllowNetworkOnMainThread();
            // Always sent on the calling thread. A failure, including a null Throwable, is logged
            // through PrintError instead of being thrown.
            Remote.GetRemoteData(ERROR_URL, data);
            Log.e(TAG, "Log sent");
        } catch (Exception ee) {
            PrintError(ee);
        }
    }

}
