/*
 * Launches Android share and email intents. The ShareContent overloads funnel into the
 * Bundle-based one. The flat-argument versions pack their strings under the SHARE_* keys; the
 * Bundle version reads each key back, fills defaults for missing ones, builds an ACTION_SEND
 * intent and starts a chooser on the given activity. ShareEmail builds an ACTION_SENDTO mailto
 * intent and starts it only when some activity can handle it. Exceptions go to ErrorHandler, so
 * callers get no signal of failure.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class Share {
    /**
     * The SHARE_* strings serve as the Bundle keys that the Bundle-based ShareContent reads.
     */
    public static final String SHARE_EMAIL = "email";
    public static final String SHARE_FILE = "file";
    public static final String SHARE_FILE_RENAME = "file_rename";
    public static final String SHARE_HTML_TEXT = "html_text";
    public static final String SHARE_PHONE = "phone";
    public static final String SHARE_SHORTCUT_NAME = "shortcut_name";
    public static final String SHARE_SUBJECT = "subject";
    public static final String SHARE_TEXT = "text";
    public static final String SHARE_TITLE = "title";
    public static final String SHARE_TYPE = "type";
    public static final String SHARE_VIA = "via";
    /**
     * Type, shortcut name and chooser title keys are never put by the flat-argument overloads, so
     * those values always take their defaults.
     */
    public static void ShareContent(Activity current_context, String title, String subject, String text, String html_text, String email, String phone){
        ShareContent(current_context, title, subject, text, html_text, email, phone, null);
    }
    /**
     * uri_path travels beside the Bundle and becomes EXTRA_STREAM only when non-null.
     */
    public static void ShareContent(Activity current_context, String title, String subject, String text, String html_text, String email, String phone, Uri uri_path){
        try {
            Bundle parameters = new Bundle();
            parameters.putString(Share.SHARE_TITLE, title);
            parameters.putString(Share.SHARE_SUBJECT, subject);
            parameters.putString(Share.SHARE_TEXT, text);
            parameters.putString(Share.SHARE_HTML_TEXT, html_text);
            parameters.putString(Share.SHARE_EMAIL, email);
            parameters.putString(Share.SHARE_PHONE, phone);
            ShareContent(current_context, parameters, uri_path);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }
    public static void ShareContent(Activity current_context, Bundle parameters, Uri uri_path){
        try {
            // A null Bundle is treated as empty, so every value below falls back to its default.
            if (parameters == null){
                parameters = new Bundle();
            }
            // Defaults: type is "text/plain"; subject, text and shortcut name fall back to the
            // name field of the activity's ApplicationInfo; the rest fall back to "". Example: a
            // Bundle holding only SHARE_TEXT "Hi" sends text "Hi", with the subject set to that
            // ApplicationInfo name.
            String type = parameters.getString(SHARE_TYPE) != null ? parameters.getString(SHARE_TYPE) : "text/plain";
            String subject = parameters.getString(SHARE_SUBJECT) != null ? parameters.getString(SHARE_SUBJECT) : current_context.getApplicationInfo().name;
            String text = parameters.getString(SHARE_TEXT) != null ? parameters.getString(SHARE_TEXT) : current_context.getApplicationInfo().name;
            String email = parameters.getString(SHARE_EMAIL) != null ? parameters.getString(SHARE_EMAIL) : "";
            String html_text = parameters.getString(SHARE_HTML_TEXT) != null ? parameters.getString(SHARE_HTML_TEXT) : "";
            String shortcut_name = parameters.getString(SHARE_SHORTCUT_NAME) != null ? parameters.getString(SHARE_SHORTCUT_NAME) : current_context.getApplicationInfo().name;
            String title = parameters.getString(SHARE_TITLE) != null ? parameters.getString(SHARE_TITLE) : "";
            String via = parameters.getString(SHARE_VIA) != null ? parameters.getString(SHARE_VIA) : "";
            String phone = parameters.getString(SHARE_PHONE) != null ? parameters.getString(SHARE_PHONE) : "";
            Intent sharing_intent = new Intent(Intent.ACTION_SEND);
            sharing_intent.setType(type);
            sharing_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sharing_intent.putExtra(Intent.EXTRA_TEXT, text);
            // EXTRA_EMAIL takes a String array, so the single address is wrapped; with no address
            // given, the array holds one empty string.
            sharing_intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
            // EXTRA_HTML_TEXT exists only from API 16 (JELLY_BEAN), so older devices get the plain
            // text only.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                sharing_intent.putExtra(Intent.EXTRA_HTML_TEXT, html_text);
            }
            sharing_intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut_name);
            sharing_intent.putExtra(Intent.EXTRA_TITLE, title);
            sharing_intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phone);
            if(uri_path != null){
                sharing_intent.putExtra(Intent.EXTRA_STREAM, uri_path);
            }
            // via becomes the chooser's title; the empty default still shows the chooser.
            current_context.startActivity(Intent.createChooser(sharing_intent, via));
        }catch (Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }
    public static void ShareEmail(String email, String subject, String text){
        // A null email becomes a one-element array holding null, which is itself non-null and so
        // is still put as EXTRA_EMAIL.
        ShareEmail(new String[] { email }, subject, text);
    }
    public static void ShareEmail(String[] emails, String subject, String text){
        try {
            Intent email_intent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with mailto: data limits matching activities to those that handle
            // mailto links.
            email_intent.setData(Uri.parse("mailto:"));
            if (emails != null) {
                email_intent.putExtra(Intent.EXTRA_EMAIL, emails);
            }
            // Subject and text for which Strings.isEmptyOrNull is true are left out rather than
            // sent as extras.
            if (!Strings.isEmptyOrNull(subject)) {
                email_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (!Strings.isEmptyOrNull(text)) {
                email_intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            // Resolves against Application.context's package manager but starts from
            // Application.current_activity; with no matching app, nothing starts and no error is
            // reported.
            if (email_intent.resolveActivity(Application.context.getPackageManager()) != null) {
                Application.current_activity.startActivity(email_intent);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }
}
