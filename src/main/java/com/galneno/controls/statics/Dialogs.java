/*
 * Static helpers that build, show and return Android dialogs and popups: alert message boxes,
 * layout-based boxes whose views are found by tag, web-content dialogs, progress and date/time
 * pickers, item lists, a text-input prompt and a file browser. Most builders wrap their work in
 * try/catch, report failures through ErrorHandler.PrintError and return null instead of throwing.
 * The many overloads fill in defaults and forward to one full version per dialog kind. Results
 * reach callers through Runnables, or through a Handler.Callback that receives a Message whose
 * arg1 and obj carry the choice. The message-box path shares the static dlgMessageBox with
 * dismissRunnable.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.galneno.controls.R;
import com.galneno.controls.views.nvkDatePicker;
import com.galneno.controls.views.nvkWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class Dialogs {

    public static String DEFAULT_PROGRESS_TEXT = "";

    /**
     * Holds the box most recently built by the MessageBox overloads. Every overload assigns its
     * result to this field, so a construction failure entered through a shorter overload leaves it
     * null. dismissRunnable reads it at click time to decide which box to close.
     */
    public static AlertDialog dlgMessageBox = null;

    /**
     * Resolves the string resource IDs through the activity and forwards. The default single OK
     * button closes the box through dismissRunnable.
     */
    public static AlertDialog MessageBox(final Activity activity, final int title, final int message) {
        return dlgMessageBox = MessageBox(activity, activity.getString(title), activity.getString(message));
    }

    public static AlertDialog MessageBox(final Activity activity, final String title, final String message) {
        return dlgMessageBox = MessageBox(activity, title, message, "OK", null, dismissRunnable, null);
    }

    /**
     * The icon variants differ from the plain ones only by passing drawable_icon through to the
     * full version.
     */
    public static AlertDialog MessageBox(final Activity activity, final int title, final int message, Drawable drawable_icon) {
        return dlgMessageBox = MessageBox(activity, activity.getString(title), activity.getString(message), drawable_icon);
    }

    public static AlertDialog MessageBox(final Activity activity, final String title, final String message, Drawable drawable_icon) {
        return dlgMessageBox = MessageBox(activity, title, message, "OK", null, dismissRunnable, null, drawable_icon);
    }

    /**
     * The positive runnable is taken as given. With no negative text, only one button is added.
     */
    public static AlertDialog MessageBox(final Activity activity, final int title, final int message,
                                         final int positive_button_text, Runnable positive_button_runnable) {
        return dlgMessageBox = MessageBox(activity, activity.getString(title), activity.getString(message),
                activity.getString(positive_button_text), positive_button_runnable);
    }

    public static AlertDialog MessageBox(final Activity activity, final String title, final String message,
                                         final String positive_button_text, Runnable positive_button_runnable) {
        return dlgMessageBox = MessageBox(activity, title, message, positive_button_text, null, positive_button_runnable, null);
    }

    public static AlertDialog MessageBox(final Activity activity, final String title, final String message,
                                         final String positive_button_text, final String negative_button_text,
                                         Runnable positive_button_runnable, Runnable negative_button_runnable) {
        return dlgMessageBox = MessageBox(activity, title, message, positive_button_text, negative_button_text,
                positive_button_runnable, negative_button_runnable, (Drawable) null);
    }

    public static AlertDialog MessageBox(final Activity activity, final String title, final String message,
                                         final String positive_button_text, final String negative_button_text,
                                         Runnable positive_button_runnable, Runnable negative_button_runnable,
                                         Drawable drawable_icon) {
        return dlgMessageBox = MessageBox(activity, title, message, positive_button_text, negative_button_text,
                positive_button_runnable, negative_button_runnable, drawable_icon, (View) null);
    }

    /**
     * Full version, where every other MessageBox overload ends. Each piece is optional: a null
     * icon, or an empty or null title, message or button text, leaves that part out. Passing null
     * for both button texts therefore yields a box with no buttons.
     */
    public static AlertDialog MessageBox(final Activity activity, final String title, final String message,
                                         final String positive_button_text, final String negative_button_text,
                                         Runnable positive_button_runnable, Runnable negative_button_runnable,
                                         Drawable drawable_icon,
                                         View dialog_custom_view) {
        try {
            // create() on the builder gives a bare dialog, which is then configured piece by piece
            // before show().
            dlgMessageBox = new AlertDialog.Builder(activity).create();
            if (drawable_icon != null) dlgMessageBox.setIcon(drawable_icon);
            // Strings.NullToEmpty makes null and the empty string both mean that the part is left
            // out.
            if (!Strings.NullToEmpty(title).equals(""))
                dlgMessageBox.setTitle(title);
            if (!Strings.NullToEmpty(message).equals(""))
                dlgMessageBox.setMessage(Strings.Html(message));
            if (!Strings.NullToEmpty(positive_button_text).equals(""))
                dlgMessageBox.setButton(AlertDialog.BUTTON_POSITIVE, positive_button_text, (dialog, which) -> {
                    try {
                        positive_button_runnable.run();
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                });
            if (!Strings.NullToEmpty(negative_button_text).equals(""))
                dlgMessageBox.setButton(AlertDialog.BUTTON_NEGATIVE, negative_button_text, (dialog, which) -> {
                    try {
                        negative_button_runnable.run();
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }
                });
            // The custom view goes in the alert's custom panel, below the message.
            if (dialog_custom_view != null)
                dlgMessageBox.setView(dialog_custom_view);
            // show() runs inside the try, so a failure here also returns null. Callers entering
            // through any shorter overload then see dlgMessageBox set to null.
            dlgMessageBox.show();
            return dlgMessageBox;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    public static Dialog DressedMessageBox(final Activity activity, final int target_layout_id, final int title, final int message) {
        return DressedMessageBox(activity, target_layout_id, activity.getString(title), activity.getString(message), null);
    }

    public static Dialog DressedMessageBox(final Activity activity, final int target_layout_id, final String title, final String message) {
        // Passes no action, so every button in the layout only closes the box.
        return DressedMessageBox(activity, target_layout_id, title, message, null);
    }

    /* If run_button is null, dialog will be dismissed */
    public static Dialog DressedMessageBox(final Activity activity, final int target_layout_id, final int title, final int message, Runnable run_button) {
        return DressedMessageBox(activity, target_layout_id, activity.getString(title), activity.getString(message), run_button);
    }

    /**
     * Inflates a caller-supplied layout and wires the views it finds by tag. "title" and "message"
     * receive text, "button" and "button_positive" run the OK action, "button_negative" only
     * closes, and "box" is resized. Any tag missing from the layout is skipped, so one method
     * serves layouts with one or two buttons.
     */
    public static Dialog DressedMessageBox(final Activity activity, final int target_layout_id, final String title, final String message, Runnable run_button) {
        Dialog dialogDressed;
        try {
            /* Create dialog */
            dialogDressed = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            final View dialogView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(target_layout_id, null, false);
            // Empty or null text leaves the layout's own text in place. Text that Strings.isHtml
            // detects is rendered through Strings.Html; any other text is set as plain.
            if (!Strings.isEmptyOrNull(title)) if (dialogView.findViewWithTag("title") != null)
                ((TextView) dialogView.findViewWithTag("title")).setText(Strings.isHtml(title) ? Strings.Html(title) : title);
            if (!Strings.isEmptyOrNull(message)) if (dialogView.findViewWithTag("message") != null)
                ((TextView) dialogView.findViewWithTag("message")).setText(Strings.isHtml(message) ? Strings.Html(message) : message);
            // With no run_button, the default action dismisses the dialog. Both OK-style buttons
            // share this one action.
            Runnable runnable_ok = (run_button != null) ? run_button : new Runnable() {
                @Override
                public void run() {
                    dialogDressed.dismiss();
                }
            };
            if (dialogView.findViewWithTag("button") != null)
                dialogView.findViewWithTag("button").setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dismiss after the action is guarded by isShowing. An action that
                        // already closed the dialog, such as the default one, is therefore not
                        // dismissed a second time, and a custom action need not close the dialog
                        // itself.
                        runnable_ok.run();
                        if (dialogDressed.isShowing()) dialogDressed.dismiss();
                    }
                });
            if (dialogView.findViewWithTag("button_positive") != null)
                dialogView.findViewWithTag("button_positive").setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runnable_ok.run();
                        if (dialogDressed.isShowing()) dialogDressed.dismiss();
                    }
                });
            if (dialogView.findViewWithTag("button_negative") != null)
                dialogView.findViewWithTag("button_negative").setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The negative button never runs the action; it only closes the dialog.
                        if (dialogDressed.isShowing()) dialogDressed.dismiss();
                    }
                });
            dialogDressed.setContentView(dialogView);
            dialogDressed.setCancelable(true);
            dialogDressed.show();
            // The box width is set only after show() and is fixed at 70% of the smaller screen
            // side. For example, a smaller side of 1080 gives 0.7 × 1080 = 756.
            if (dialogView.findViewWithTag("box") != null)
                Views.SetWidth(dialogView.findViewWithTag("box"), Metrics.screenMinDimension * 0.7f);
            return dialogDressed;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    public static Dialog WebDialog(final Activity activity, final String url) {
        // Uses the library's cmn_web_dialog layout with no title, button action or clients.
        return WebDialog(activity, R.layout.cmn_web_dialog, null, url, null, null, (Runnable) null, (WebViewClient) null);
    }

    public static Dialog WebDialog(final Activity activity, final String title, final String url) {
        return WebDialog(activity, R.layout.cmn_web_dialog, title, url, null, null, (Runnable) null, (WebViewClient) null);
    }

    public static Dialog WebDialog(final Activity activity, final int target_layout_id, final String title, final String url) {
        return WebDialog(activity, target_layout_id, title, url, null, null, (Runnable) null, (WebViewClient) null);
    }

    public static Dialog WebDialog(final Activity activity, final int target_layout_id, final String title, final String url, final String html) {
        return WebDialog(activity, target_layout_id, title, url, html, null, (Runnable) null, (WebViewClient) null);
    }

    public static Dialog WebDialog(final Activity activity, final int target_layout_id, final String title, final String url, final String html, final String run_button_text) {
        // The two null Runnable casts select the overload that takes run_button and run_close,
        // which leaves both clients null.
        return WebDialog(activity, target_layout_id, title, url, html, run_button_text, (Runnable) null, (Runnable) null);
    }

    public static Dialog WebDialog(final Activity activity, final int target_layout_id, final String title, final String url, final String html, WebViewClient webView_client) {
        return WebDialog(activity, target_layout_id, title, url, html, null, null, null, webView_client);
    }

    public static Dialog WebDialog(final Activity activity, final int target_layout_id, final String title, final String url, final String html, final String run_button_text, Runnable run_button) {
        return WebDialog(activity, target_layout_id, title, url, html, run_button_text, run_button, (Runnable) null, (WebViewClient) null);
    }

    public static Dialog WebDialog(final Activity activity, final int target_layout_id, final String title, final String url, final String html, final String run_button_text, WebViewClient webView_client) {
        return WebDialog(activity, target_layout_id, title, url, html, run_button_text, null, null, webView_client);
    }

    public static Dialog WebDialog(final Activity activity, final int target_layout_id, final String title, final String url, final String html, final String run_button_text, Runnable run_button, Runnable run_close) {
        return WebDialog(activity, target_layout_id, title, url, html, run_button_text, run_button, run_close, (WebViewClient) null);
    }

    public static Dialog WebDialog(final Activity activity, final int target_layout_id, final String title, final String url, final String html, final String run_button_text, Runnable run_button, WebViewClient webView_client) {
        return WebDialog(activity, target_layout_id, title, url, html, run_button_text, run_button, null, webView_client);
    }

    public static Dialog WebDialog(final Activity activity, final int target_layout_id, final String title, final String url, final String html, final String run_button_text, Runnable run_button, Runnable run_close, WebViewClient webView_client) {
        return WebDialog(activity, target_layout_id, title, url, html, run_button_text, run_button, run_close, webView_client, null);
    }

    /**
     * Passes the chrome client with a null view client. The null casts in other overloads exist to
     * choose between this variant and the WebViewClient one, whose parameter lists differ only in
     * that last type.
     */
    public static Dialog WebDialog(final Activity activity, final int target_layout_id, final String title, final String url, final String html, final String run_button_text, Runnable run_button, Runnable run_close, WebChromeClient webChrome_client) {
        return WebDialog(activity, target_layout_id, title, url, html, run_button_text, run_button, run_close, null, webChrome_client);
    }

    /* If run_button is null, dialog will be dismissed */
    public static Dialog WebDialog(final Activity activity, final int target_layout_id, final String title, final String url, final String html, final String run_button_text, Runnable run_button, Runnable run_close, WebViewClient webView_client, WebChromeClient webChrome_client) {
        Dialog dialogDressed;
        try {
            /* Create dialog */
            dialogDressed = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

            final View dialogView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(target_layout_id, null, false);
            {
                View view_target = null;
                if ((view_target = dialogView.findViewWithTag("title")) != null) {
                    ((TextView) view_target).setText(Strings.isHtml(title) ? Strings.Html(Strings.NullToEmpty(title)) : title);
                    // Visibility follows the text: an empty or null title gives GONE, so the
                    // header takes no space.
                    view_target.setVisibility(Strings.isEmptyOrNull(title) ? android.view.View.GONE : android.view.View.VISIBLE);
                }
            }
            {
                View view_target = null;
                if ((view_target = dialogView.findViewWithTag("button")) != null) {
                    ((TextView) view_target).setText(Strings.isHtml(run_button_text) ? Strings.Html(Strings.NullToEmpty(run_button_text)) : run_button_text);
                    view_target.setVisibility(Strings.isEmptyOrNull(run_button_text) ? android.view.View.GONE : android.view.View.VISIBLE);
                    // Unlike in DressedMessageBox, the default dismiss action is created here only
                    // when the layout has a "button" view.
                    final Runnable runnable_ok = (run_button != null) ? run_button : () -> dialogDressed.dismiss();
                    view_target.setOnClickListener(view -> {
                        runnable_ok.run();
                        if (dialogDressed.isShowing())
                            dialogDressed.dismiss();
                    });
                }
            }
            {
                View view_target = null;
                if ((view_target = dialogView.findViewWithTag("close")) != null) {
                    // A null run_close falls back to plain dismissal. A supplied action is
                    // followed by the guarded dismiss, so it need not close the dialog itself.
                    final Runnable runnable_close = (run_close != null) ? run_close : () -> dialogDressed.dismiss();
                    view_target.setOnClickListener(view -> {
                        runnable_close.run();
                        if (dialogDressed.isShowing())
                            dialogDressed.dismiss();
                    });
                }
            }
            {
                View view_target = null;
                if ((view_target = dialogView.findViewWithTag("message")) != null) {
                    ((nvkWebView) view_target).getSettings().setJavaScriptEnabled(true);
                    ((nvkWebView) view_target).getSettings().setSupportZoom(true);
                    ((nvkWebView) view_target).getSettings().setUseWideViewPort(false);
                    ((nvkWebView) view_target).getSettings().setBuiltInZoomControls(true);
                    ((nvkWebView) view_target).getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                    ((nvkWebView) view_target).setInitialScale(0);
                    // Clients are set only when given, so a null keeps whatever client the
                    // nvkWebView already has.
                    if (webView_client != null) {
                        ((nvkWebView) view_target).setWebViewClient(webView_client);
                    }
                    if (webChrome_client != null) {
                        ((nvkWebView) view_target).setWebChromeClient(webChrome_client);
                    }
                    // An empty or null url switches to inline content: html is loaded as UTF-8
                    // text/html with no base URL.
                    if (Strings.isEmptyOrNull(url))
                        ((nvkWebView) view_target).loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                    else ((nvkWebView) view_target).loadUrl(url);
                }
            }
            dialogDressed.setContentView(dialogView);
            dialogDressed.setCancelable(true);
            dialogDressed.show();
            return dialogDressed;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    public static Dialog ProgressDialog(final Activity activity, final int LayoutId) {
        // The shorter overloads pass null for the message and the animation, so the layout's own
        // text and the default window animation are kept.
        return ProgressDialog(activity, LayoutId, null);
    }

    public static Dialog ProgressDialog(final Activity activity, final int LayoutId, final String customMessage) {
        return ProgressDialog(activity, LayoutId, customMessage, null);
    }

    /**
     * A LayoutId of 0 returns null before any dialog is created. Unlike the other builders, this
     * method returns the dialog even when a later step throws, so the caller may get a dialog that
     * was created but never shown.
     */
    public static Dialog ProgressDialog(final Activity activity, final int LayoutId, final String customMessage, final Integer animationResourceId) {
        if (LayoutId == 0)
            return null;
        Dialog dialogProgress = null;
        try {
            dialogProgress = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            dialogProgress.setContentView(LayoutId);

            if (customMessage != null) {
                // The message view is looked up by the resource name progress_dialog_message in
                // the calling app's package. When a message is given, the layout must define a
                // view with that ID; otherwise the lookup yields null, setText throws, and the
                // dialog is not shown.
                TextView progress_dialog_message = ((TextView) dialogProgress.findViewById(activity.getResources().getIdentifier("progress_dialog_message", "id", activity.getPackageName())));
                progress_dialog_message.setText(Strings.isHtml(customMessage) ? Strings.Html(customMessage) : customMessage);
            }
            if (animationResourceId != null)
                dialogProgress.getWindow().getAttributes().windowAnimations = animationResourceId;
            dialogProgress.show();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return dialogProgress;
    }

    /**
     * Uses the platform ProgressDialog and puts the text in its title, not its message area.
     * Failures are printed, and whatever was created is returned.
     */
    public static Dialog ProgressDialog(Context context, String message) {
        Dialog dialogProgress = null;
        try {
            dialogProgress = new ProgressDialog(context);
            dialogProgress.setTitle(message);
            dialogProgress.show();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return dialogProgress;
    }

    /**
     * Each item's menu ID is its index in itemList, because the menu's size before each add equals
     * the number of items already added. For example, {"Open","Delete"} gets IDs 0 and 1. A null
     * or empty list returns null without showing anything.
     */
    public static PopupMenu PopupMenu(Context context, String[] itemList, View viewTarget, Handler.Callback run) {
        try {
            if ((itemList == null) || itemList.length == 0) return null;
            /* Initialize popup menu */
            final PopupMenu popup_menu = new PopupMenu(context, viewTarget);

            /* Add button entries */
            for (final String item : itemList) {
                // A null item becomes an empty entry instead of failing. Item text then passes
                // through Strings.HtmlSafe and Strings.Html before display.
                popup_menu.getMenu().add(Menu.NONE, popup_menu.getMenu().size(), Menu.NONE, Strings.Html(Strings.HtmlSafe(Strings.NullToEmpty(item))));
            }

            /* Button callbacks */
            popup_menu.setOnMenuItemClickListener(item -> {
                try {
                    Message msg = new Message();
                    // The callback receives the index in arg1 and the MenuItem itself in obj. The
                    // listener returns true to mark the click as handled, even if the callback
                    // threw.
                    msg.arg1 = item.getItemId();
                    msg.obj = item;

                    if (run != null) run.handleMessage(msg);
                    popup_menu.dismiss();
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
                return true;
            });

            /* Show popup menu */
            popup_menu.show();

            return popup_menu;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    /**
     * Shows date and time pickers preset from valueDateTime, which must be in "yyyy-MM-dd
     * HH:mm:ss" form. The boolean flags only hide a picker; both values are still reported. On OK,
     * the callback receives a String[] holding the date as "yyyy-MM-dd" and the time as "HH:mm",
     * with seconds dropped.
     */
    public static Dialog DateTimeDialog(final Activity activity, final boolean showDate, final boolean showTime, String valueDateTime, final Handler.Callback run, final Integer animationResourceId) {
        try {
            Calendar c = Calendar.getInstance();
            // Calendar months start at 0, hence the +1 when formatting: a month field of 2 becomes
            // "03".
            String dateToday = String.format("%04d", c.get(Calendar.YEAR)) + "-" + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
            String dateCurrent = dateToday + " " + String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c.get(Calendar.MINUTE)) + ":" + String.format("%02d", c.get(Calendar.SECOND));
            String datePrev = dateToday + " 00:00:00";
            String dateNext = dateToday + " 23:59:59";
            // A null value defaults to the current date and time when the time picker is shown,
            // and to midnight of today otherwise.
            if (valueDateTime == null)
                valueDateTime = showTime ? dateCurrent : datePrev;
            final Dialog dialogDatePicker = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            LinearLayout viewDialog = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.datetime_dialog, null, false);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Compatibility.GetLocale());
            // A value that does not match the pattern makes parse throw, so no dialog appears and
            // null is returned.
            c.setTime(formatter.parse(valueDateTime));
            final DatePicker viewDate = viewDialog.findViewById(R.id.dialog_datepicker);
            // updateDate takes the zero-based month straight from the Calendar, so no conversion
            // is needed here.
            viewDate.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            viewDate.setVisibility(showDate ? View.VISIBLE : View.GONE);
            final TimePicker viewTime = viewDialog.findViewById(R.id.dialog_timepicker);
            // The hour comes from HOUR_OF_DAY, so the picker is preset with a 0 to 23 value.
            viewTime.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            viewTime.setCurrentMinute(c.get(Calendar.MINUTE));
            viewTime.setVisibility(showTime ? View.VISIBLE : View.GONE);
            viewDialog.findViewById(R.id.dialog_button_cancel).setOnClickListener(v -> {
                Media.visualizeClickEvent(v);
                dialogDatePicker.dismiss();
            });
            viewDialog.findViewById(R.id.dialog_button_ok).setOnClickListener(v -> {
                Media.visualizeClickEvent(v);
                // The dialog is dismissed before the callback runs. The picker's zero-based month
                // is shifted by +1 into the reported date string.
                dialogDatePicker.dismiss();
                if (run != null) {
                    Message msg = new Message();
                    msg.obj = new String[]{
                            String.format("%04d", viewDate.getYear()) + "-" + String.format("%02d", viewDate.getMonth() + 1) + "-" + String.format("%02d", viewDate.getDayOfMonth()),
                            String.format("%02d", viewTime.getCurrentHour()) + ":" + String.format("%02d", viewTime.getCurrentMinute())
                    };
                    run.handleMessage(msg);
                }
            });
            dialogDatePicker.setContentView(viewDialog);
            if (animationResourceId != null) dialogDatePicker.getWindow().getAttributes().windowAnimations = animationResourceId;
            dialogDatePicker.show();
            return dialogDatePicker;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    /**
     * Date-only picker built on nvkDatePicker. A null valueDate defaults to today as "yyyy-MM-dd",
     * and OK hands the callback, in msg.obj, the last string the picker's listener reported. The
     * locale, when given, is only passed on to the picker.
     */
    public static Dialog DateDialog(final Activity activity, String valueDate, final Handler.Callback run, Locale locale) {
        try {
            Calendar c = Calendar.getInstance();
            String dateToday = String.format("%04d", c.get(Calendar.YEAR)) + "-" + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
            String dateCurrent = dateToday + " " + String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c.get(Calendar.MINUTE)) + ":" + String.format("%02d", c.get(Calendar.SECOND));
            String datePrev = dateToday + " 00:00:00";
            String dateNext = dateToday + " 23:59:59";
            if (valueDate == null)
                valueDate = dateToday;
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            LinearLayout viewDialog = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.date_dialog, null, false);
            // A one-element array lets the listener and the OK handler share and change the
            // selection. It starts empty, so pressing OK before the listener ever fires delivers
            // an empty string.
            final String[] selectedDate = {""};

            final nvkDatePicker viewDate = viewDialog.findViewById(R.id.dialog_datepicker);
            if (locale != null) viewDate.SetLocale(locale);
            viewDate.dateSelectedListener = new nvkDatePicker.DateSelectedListener() {
                @Override
                public void DateSelected(long numericDate, String strDate, int day, int month, int year) {
                    selectedDate[0] = strDate;
                }
            };
            /* Accepts both yyyy-MM-dd / dd-MM-yyyy and slash-separated dates */
            String[] selDate = valueDate.split("-");
            // A value without '-' is split again on '/'. Only a three-part result presets the
            // picker; otherwise the picker keeps its own starting day.
            if (selDate.length <= 1) selDate = valueDate.split("/");
            if (selDate.length == 3) {
                // A four-character first part marks year-first order. For "yyyy-MM-dd", the day is
                // the third part and the year the first; for "dd/MM/yyyy", the day is the first
                // part and the year the third. The month is the middle part minus 1, so "07"
                // becomes 6. Non-numeric parts make Integer.valueOf throw, and the method returns
                // null.
                viewDate.selectedDay = Integer.valueOf(selDate[0].length() == 4 ? selDate[2] : selDate[0]);
                viewDate.selectedMonth = Integer.valueOf(selDate[1]) - 1;
                viewDate.selectedYear = Integer.valueOf(selDate[2].length() == 4 ? selDate[2] : selDate[0]);
                viewDate.DisplayDays();
            }

            viewDialog.findViewById(R.id.dialog_button_cancel).setOnClickListener(v -> {
                Media.visualizeClickEvent(v);
                dialog.dismiss();
            });
            viewDialog.findViewById(R.id.dialog_button_ok).setOnClickListener(v -> {
                Media.visualizeClickEvent(v);
                dialog.dismiss();
                if (run != null) {
                    Message msg = new Message();
                    msg.obj = selectedDate[0];
                    run.handleMessage(msg);
                }
            });
            dialog.setContentView(viewDialog);

            dialog.show();
            return dialog;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    /**
     * Captures the activity's screen, blurs it with radius 10 and installs the result as the given
     * view's background. Errors are printed.
     */
    public static void BlurBackground(final Activity activity, final View dialogBackground) {
        try {
            int radius = 10;
            Drawable d = new BitmapDrawable(activity.getResources(), Bitmaps.BlurImage(Bitmaps.takeScreenShot(activity), radius));
            Views.setBackground(dialogBackground, d);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public static AlertDialog DropDownList(Context context, final String[] entries) {
        return DropDownList(context, entries, null);
    }

    public static AlertDialog DropDownList(Context context, final String[] entries, Handler.Callback run) {
        return DropDownList(context, entries, run, null);
    }

    public static AlertDialog DropDownList(Context context, final String[] entries, final Handler.Callback run, final String title) {
        // The shorter overloads pass dont_dismiss as true, so the item handler does not call
        // dismiss itself.
        return DropDownList(context, entries, run, title, true);
    }

    /**
     * Standard alert list: a tap reports its position in arg1 and the entry string in obj.
     */
    public static AlertDialog DropDownList(Context context, final String[] entries, final Handler.Callback run, final String title, final boolean dont_dismiss) {
        AlertDialog ad = null;
        try {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);

            if (!Strings.isEmptyOrNull(title))
                adb.setTitle(title);

            adb.setItems(entries, (dialog, pos) -> {
                // When dont_dismiss is false, the dialog is dismissed before the callback runs.
                if (!dont_dismiss)
                    dialog.dismiss();
                if (run != null) {
                    Message msg = new Message();
                    msg.arg1 = pos;
                    msg.obj = entries[pos];
                    run.handleMessage(msg);
                }
            });

            ad = adb.create();
            ad.show();
            return ad;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    public static Dialog DropDownScrollList(Context context, final String[] entries) {
        return DropDownScrollList(context, entries, null);
    }

    public static Dialog DropDownScrollList(Context context, final String[] entries, Handler.Callback run) {
        return DropDownScrollList(context, entries, run, null);
    }

    public static Dialog DropDownScrollList(Context context, final String[] entries, Handler.Callback run, final String title) {
        return DropDownScrollList(context, entries, run, title, true);
    }

    /**
     * Custom list dialog. A full-window, dimmed LinearLayout holds an optional title and a
     * rounded, scrollable column of entries separated by thin rules. Tapping the dimmed base
     * outside the list closes the dialog. Tapping an entry reports its index in arg1 and its
     * string in obj, dismissing first unless dont_dismiss is set.
     */
    public static Dialog DropDownScrollList(Context context, final String[] entries, Handler.Callback run, final String title, final boolean dont_dismiss) {
        Dialog dlgLinks;
        LinearLayout viewLinksBase;
        ScrollView viewLinksScroll = null;
        try {
            /* Create base object */
            dlgLinks = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            viewLinksBase = new LinearLayout(context);
            viewLinksBase.setOrientation(LinearLayout.VERTICAL);
            viewLinksBase.setGravity(Gravity.CENTER);
            // The color is ARGB, so the 0x33 alpha gives a light black tint over the activity.
            viewLinksBase.setBackgroundColor(Color.parseColor("#33000000"));
            // The base fills the window, so a tap that misses the list lands here and closes the
            // dialog. Taps on entries go to their own click listeners instead.
            viewLinksBase.setOnClickListener(view -> {
                if ((dlgLinks != null) && dlgLinks.isShowing()) dlgLinks.dismiss();
            });

            /* Dialog title */
            if (!Strings.isEmptyOrNull(title)) {
                TextView view_title = new TextView(context);
                view_title.setText(Strings.Html(title));
                view_title.setTextColor(Color.WHITE);
                view_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Metrics.TEXT_SIZE_MEDIUM_LARGE);
                view_title.setShadowLayer(1.5f, -1, 1, Color.BLACK);
                viewLinksBase.addView(view_title, Views.newLayoutParams_Wrap_Wrap());
            }

            /* Create layout */
            viewLinksScroll = new ScrollView(context);
            viewLinksScroll.setBackgroundResource(R.drawable.box_white_rounded);
            viewLinksScroll.setPadding(Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_08, Metrics.DIPS_15);
            viewLinksBase.addView(viewLinksScroll, Views.newLayoutParams_Wrap_Wrap());
            LinearLayout viewLinksListContents = new LinearLayout(context);
            viewLinksListContents.setOrientation(LinearLayout.VERTICAL);
            viewLinksListContents.setGravity(Gravity.CENTER);
            viewLinksScroll.addView(viewLinksListContents, Views.newLayoutParams_Wrap_Wrap());

            /* Link click listener */
            View.OnClickListener ocl_link = view -> {
                try {
                    Media.visualizeClickEvent(view);
                    if (!dont_dismiss)
                        dlgLinks.dismiss();
                    if (run != null) {
                        Message msg = new Message();
                        // The index and the entry are read back from the tags set on each row
                        // below. The tag keys are the library's string resource IDs, which serve
                        // as unique keys.
                        msg.arg1 = (Integer) view.getTag(R.string.tag_collection);
                        msg.obj = view.getTag(R.string.tag_structure);
                        run.handleMessage(msg);
                    }
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            };

            /* Link options */
            for (int i = 0; i < entries.length; i++) {
                TextView viewLink = new TextView(context);
                // A null entry is shown as empty text but is still delivered as null in obj.
                viewLink.setTag(R.string.tag_structure, entries[i]);
                viewLink.setTag(R.string.tag_collection, i);
                viewLink.setText(Strings.Html(Strings.NullToEmpty(entries[i])));
                viewLink.setTextColor(Color.BLACK);
                viewLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, Metrics.TEXT_SIZE_MEDIUM);
                viewLink.setMinHeight(Metrics.CLICK_SIZE_TWO_THIRDS);
                viewLink.setGravity(Gravity.CENTER);
                viewLink.setPadding(Metrics.DIPS_15, Metrics.DIPS_05, Metrics.DIPS_15, Metrics.DIPS_05);
                viewLink.setOnClickListener(ocl_link);
                viewLinksListContents.addView(viewLink, Views.newLayoutParams_Wrap_Wrap());
                // A separator follows every entry but the last, so n entries get n − 1 rules, each
                // full width and one pixel tall.
                if (i < entries.length - 1) {
                    View viewDelimiter = new View(context);
                    viewDelimiter.setBackgroundColor(Color.LTGRAY);
                    viewLinksListContents.addView(viewDelimiter, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
                }
            }

            /* Limit the list height */
            Views.measureView(viewLinksScroll);
            // The list is measured before it is attached to the window. If its natural height
            // exceeds 75% of the smaller screen side, it is capped there and the ScrollView
            // scrolls the rest; for example, a smaller side of 1080 caps it at 0.75 × 1080 = 810.
            if (viewLinksScroll.getMeasuredHeight() > Metrics.screenMinDimension * 0.75) {
                Views.SetHeight(viewLinksScroll, Metrics.screenMinDimension * 0.75f);
            }

            dlgLinks.setContentView(viewLinksBase, Views.newLayoutParams_Match_Match());
            dlgLinks.setCancelable(true);
            // show() is handed to Threads.RunOnUI instead of being called directly.
            Threads.RunOnUI(() -> {
                dlgLinks.show();
            });
            return dlgLinks;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    /**
     * Copies the window's current attributes, replaces width and height with the screen size
     * stored in Metrics, and applies the copy. Copying first keeps the window's other attributes,
     * such as gravity and flags.
     */
    public static void MakeFullscreen(final Dialog dialog) {
        try {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = Metrics.screenWidth;
            lp.height = Metrics.screenHeight;
            dialog.getWindow().setAttributes(lp);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Default OK action for the MessageBox overloads. It closes whatever dialog dlgMessageBox
     * holds when the button is pressed, then clears the field. A failed dismiss, including one on
     * a null field, is ignored, so the field is still cleared.
     */
    private static final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                dlgMessageBox.dismiss();
            } catch (Exception e) { }
            dlgMessageBox = null;
        }
    };

    public static Dialog InputDialog(Context context, String title, String message, String initial_value, final Handler.Callback run) {
        // Defaults the input type to TYPE_TEXT_FLAG_AUTO_COMPLETE.
        return InputDialog(context, title, message, InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, initial_value, run);
    }

    /**
     * Text prompt. While the field is empty, OK keeps the dialog open and shows a toast. A
     * non-empty entry dismisses it and posts the callback with the text in msg.obj. Cancel only
     * dismisses, without calling back.
     */
    public static Dialog InputDialog(Context context, String title, String message, int input_type, String initial_value, final Handler.Callback run) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            if (!Strings.isEmptyOrNull(title))
                builder.setTitle(title);

            if (!Strings.isEmptyOrNull(message))
                builder.setMessage(message);

            final EditText view_edit = new EditText(context);
            view_edit.setInputType(input_type);
            // These three calls together restrict the field to a single line.
            view_edit.setLines(1);
            view_edit.setMaxLines(1);
            view_edit.setSingleLine();
            if (!Strings.isEmptyOrNull(initial_value))
                view_edit.setText(initial_value);
            builder.setView(view_edit);

            // A null listener still creates the button; the real handler is attached after show().
            builder.setPositiveButton(R.string.answer_ok, null);

            builder.setNegativeButton(R.string.answer_cancel, (dialog, whichButton) -> dialog.dismiss());

            // The OK listener is set on the shown button, since a builder button always dismisses
            // the dialog after its listener, and an empty entry must keep it open.
            final AlertDialog dialog = builder.show();
            // getButton returns the button only once the dialog has been shown, which is why this
            // follows builder.show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if ((Strings.isEmptyOrNull(view_edit.getText().toString()))) {
                    view_edit.requestFocus();
                    Toasts.Show(R.string.file_chooser_new_file_empty);
                } else {
                    dialog.dismiss();
                    if (run != null) {
                        final Message msg = new Message();
                        msg.obj = view_edit.getText().toString();
                        // The callback is posted through Threads.RunOnUI after the dialog is
                        // dismissed.
                        Threads.RunOnUI((new Runnable() {
                            @Override
                            public void run() { run.handleMessage(msg); }
                        }));
                    }
                }
            });
            return dialog;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    public static Dialog FileChooser(Context context, Handler.Callback run) {
        // Shortest form: starts in LocalFiles.SDCARD_ROOT with no mask, no new-file button, no
        // title and no prompt.
        return FileChooser(context, null, null, false, run, null, null);
    }

    public static Dialog FileChooser(Context context, boolean allow_new_file, Handler.Callback run) {
        return FileChooser(context, null, null, allow_new_file, run, null, null);
    }

    public static Dialog FileChooser(Context context, boolean allow_new_file, int dialog_title, int dialog_prompt, Handler.Callback run) {
        // The title and prompt resource IDs are resolved through Strings.getString before
        // forwarding.
        return FileChooser(context, null, null, allow_new_file, run, Strings.getString(dialog_title), Strings.getString(dialog_prompt));
    }

    public static Dialog FileChooser(Context context, boolean allow_new_file, String dialog_title, String dialog_prompt, Handler.Callback run) {
        return FileChooser(context, null, null, allow_new_file, run, dialog_title, dialog_prompt);
    }

    /**
     * File browser. The current folder lives in working_directory, which all the listeners share.
     * Each rescan runs the three stages in run_scan: UI setup, background listing, then UI swap.
     * Tapping a folder or the ".." row changes the folder and rescans; tapping a file posts the
     * File to the callback in msg.obj and closes the dialog. The dialog cannot be cancelled with
     * Back because setCancelable is false.
     */
    public static Dialog FileChooser(Context context, String initial_directory, String file_mask, boolean allow_new_file, Handler.Callback run, String dialog_title, String dialog_prompt) {
        try {
            Keyboard.HideKeyboard();
            final Dialog this_dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

            View dialog_view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_file_chooser, null, false);

            TextView view_title = dialog_view.findViewById(R.id.dialog_title);
            TextView view_prompt = dialog_view.findViewById(R.id.dialog_prompt);
            TextView view_path = dialog_view.findViewById(R.id.dialog_path);
            final View view_progress = dialog_view.findViewById(R.id.dialog_progress);
            final ScrollView view_scroll = dialog_view.findViewById(R.id.dialog_scroll);
            Button view_new = dialog_view.findViewById(R.id.dialog_new);
            View view_new_empty = dialog_view.findViewById(R.id.dialog_new_empty);
            Button button_ok = dialog_view.findViewById(R.id.dialog_ok);
            Button button_cancel = dialog_view.findViewById(R.id.dialog_cancel);
            if (Strings.isEmptyOrNull(dialog_title)) view_title.setVisibility(View.GONE);
            else {
                view_title.setText(dialog_title);
                view_title.setVisibility(View.VISIBLE);
            }
            if (Strings.isEmptyOrNull(dialog_prompt)) view_prompt.setVisibility(View.GONE);
            else {
                view_prompt.setText(dialog_prompt);
                view_prompt.setVisibility(View.VISIBLE);
            }
            // The new-file button and its spacer view always share visibility.
            view_new.setVisibility(allow_new_file ? View.VISIBLE : View.GONE);
            view_new_empty.setVisibility(view_new.getVisibility());

            // A null filter lists everything. Otherwise the file name is lowercased before the
            // suffix test, so a lowercase mask such as ".txt" also matches "A.TXT". The filter
            // applies to folders as well, so with a mask only folders whose names end in it are
            // listed.
            final FilenameFilter files_filter = (Strings.isEmptyOrNull(file_mask)) ? null : new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) { return filename.toLowerCase().endsWith(file_mask); }
            };
            // One-element arrays let the lambdas below read and replace the current folder, and
            // refer to scan stages that are assigned after them.
            final File[] working_directory = new File[1];
            final Runnable[] run_scan = new Runnable[3];

            // An existing initial path is used as is if it is a folder, or through its parent if
            // it is a file. A missing or empty path falls back to LocalFiles.SDCARD_ROOT.
            if (!Strings.isEmptyOrNull(initial_directory) && new File(initial_directory).exists()) {
                File file_id = new File(initial_directory);
                working_directory[0] = file_id.isDirectory() ? file_id : file_id.getParentFile();
            } else working_directory[0] = new File(LocalFiles.SDCARD_ROOT);

            final LinearLayout[] view_list = new LinearLayout[1];
            final View.OnClickListener ocl_file = view -> {
                Media.visualizeClickEvent(view);
                final File file_id;
                // Rows carry their File in the tag; an untagged view is ignored.
                if ((file_id = (File) view.getTag(R.string.tag_structure)) == null) return;
                // A file named ".." moves up one folder and rescans; any other file ends the
                // dialog.
                if (file_id.getName().equals("..")) {
                    working_directory[0] = working_directory[0].getParentFile();
                    Threads.RunOnUI(run_scan[0]);
                } else {
                    final Message msg = new Message();
                    msg.obj = view.getTag(R.string.tag_structure);
                    if (run != null) Threads.RunOnUI((new Runnable() {
                        @Override
                        public void run() { run.handleMessage(msg); }
                    }));
                    this_dialog.dismiss();
                }
            };

            // Folder rows, including the parent row, replace the current folder with the tapped
            // File and queue a new scan.
            final View.OnClickListener ocl_folder = view -> {
                working_directory[0] = (File) view.getTag(R.string.tag_structure);
                Threads.RunOnUI(run_scan[0]);
            };

            // Stage one, on the UI thread: shows the new path, fades the old list to 20% opacity
            // and shows the progress view before the listing starts in the background.
            run_scan[0] = () -> {
                try {
                    view_path.setText(working_directory[0].toString());
                    view_scroll.setAlpha(0.2f);
                    view_progress.setVisibility(View.VISIBLE);

                    Threads.RunOnBackground(run_scan[1]);
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                    this_dialog.dismiss();
                }
            };

            // Stage two, in the background: builds a fresh LinearLayout of rows off screen, so the
            // visible list stays untouched until stage three swaps it in.
            run_scan[1] = () -> {
                try {
                    view_list[0] = new LinearLayout(context);
                    view_list[0].setOrientation(LinearLayout.VERTICAL);

                    // The parent row comes first, and only when a parent exists. Its tag is the
                    // parent File itself, so a tap on it goes through ocl_folder.
                    final File file_up = working_directory[0].getParentFile();
                    if ((file_up != null) && file_up.exists()) {
                        final TextView view_file = new TextView(context);
                        view_list[0].addView(view_file, Views.newLayoutParams_Match_Wrap());
                        view_file.setTag(R.string.tag_structure, file_up);
                        view_file.setText("..");
                        view_file.setMinHeight(Metrics.click_size);
                        view_file.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        view_file.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_up, 0, 0, 0);
                        view_file.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        view_file.setSingleLine(true);
                        view_file.setMaxLines(1);
                        view_file.setSelected(true);
                        view_file.requestFocus();
                        view_file.setOnClickListener(ocl_folder);
                    }

                    // listFiles returns null when the folder cannot be listed, which leaves only
                    // the parent row.
                    final File[] files = working_directory[0].listFiles(files_filter);
                    if (files != null) {
                        Arrays.sort(files, LocalFiles.FILE_COMPARATOR);

                        for (final File file_id : files) {
                            if (file_id.getName().equals(".")) continue;
                            final TextView view_file = new TextView(context);
                            view_list[0].addView(view_file, Views.newLayoutParams_Match_Wrap());
                            view_file.setTag(R.string.tag_structure, file_id);
                            view_file.setText(file_id.getName());
                            view_file.setMinHeight(Metrics.click_size);
                            view_file.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            view_file.setCompoundDrawablesWithIntrinsicBounds((file_id.getName().equals("..")) ? R.drawable.folder_up : file_id.isDirectory() ? R.drawable.folder : R.drawable.file, 0, 0, 0);
                            view_file.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            view_file.setSingleLine(true);
                            view_file.setMaxLines(1);
                            view_file.setSelected(true);
                            view_file.requestFocus();
                            // Folders get ocl_folder and everything else gets ocl_file, so only
                            // files end the dialog.
                            view_file.setOnClickListener(file_id.isDirectory() ? ocl_folder : ocl_file);
                        }
                    }

                    // Stage three is posted back to the UI thread to swap the list in.
                    Threads.RunOnUI(run_scan[2]);
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                    this_dialog.dismiss();
                }
            };

            // Stage three: replaces the scroll view's content with the new list, restores full
            // opacity and hides the progress view.
            run_scan[2] = () -> {
                try {
                    view_scroll.removeAllViews();
                    view_scroll.setAlpha(1);
                    view_scroll.addView(view_list[0], Views.newLayoutParams_Match_Wrap());
                    view_progress.setVisibility(View.GONE);
                } catch (Exception e) {
                    ErrorHandler.PrintError(e);
                    this_dialog.dismiss();
                }
            };

            button_cancel.setOnClickListener(view -> this_dialog.dismiss());

            // Prompts for a name and creates an empty file of that name in the current folder if
            // none exists, ignoring any failure. It then rescans so the new file appears.
            view_new.setOnClickListener(view -> InputDialog(context, context.getString(R.string.file_chooser_new_file), null, null, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    File file_new = new File(working_directory[0], (String) message.obj);
                    if (!file_new.exists()) try { new FileOutputStream(file_new).close(); } catch (Exception e) { }
                    Threads.RunOnUI(run_scan[0]);
                    return true;
                }
            }));

            // OK only closes the dialog; a choice reaches the callback only through a tap on a
            // file row.
            button_ok.setOnClickListener(view -> {
                this_dialog.dismiss();
            });

            this_dialog.setContentView(dialog_view);
            this_dialog.setCancelable(false);
            this_dialog.show();

            /* Initial scanning */
            Threads.RunOnUI(run_scan[0]);

            return this_dialog;
        } catch (Exception e) { ErrorHandler.PrintError(e); }

        return null;
    }

    /**
     * setGravity
     */
    public static Dialog setGravity(Dialog dialog, int gravity) { return SetGravity(dialog, gravity); }

    /**
     * Sets the gravity on the window's attribute object and applies it back with setAttributes. It
     * returns the dialog passed in, even when setting fails. setGravity is a lowercase alias that
     * forwards here.
     */
    public static Dialog SetGravity(Dialog dialog, int gravity) {
        try {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = gravity;
            window.setAttributes(wlp);
        } catch (Exception e) { ErrorHandler.PrintError(e); }

        return dialog;
    }
}
