/*
 * Builds and shows a modal dialog with an optional title, an HTML-rendered message and up to two
 * buttons. The convenience constructors all forward to Show with fixed defaults: the one- and
 * two-argument forms add an OK button and can be cancelled, the forms taking a positive label
 * cannot be cancelled, and only the seven-argument form chooses. Show puts a fresh Dialog in
 * dialog_this, and its cancel and dismiss listeners reset the field to null. The Set*Button
 * builders record an icon, an action and a dismiss flag per button and return this for chaining.
 */
package gr.zenneria.epilysis.volleymontage.dialogs;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkTextView;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;

public class MessageDialog {

    /**
     * Null until Show runs, and again after the dialog is cancelled or dismissed.
     */
    public Dialog dialog_this;

    private Runnable negative_action;
    private Runnable neutral_action;
    private Runnable positive_action;

    private int negative_icon;
    private int neutral_icon;
    private int positive_icon;

    /**
     * Dismiss flags start true; icons start at 0 and actions at null until a setter changes them.
     */
    private boolean negative_dismiss = true;
    private boolean neutral_dismiss = true;
    private boolean positive_dismiss = true;

    /**
     * Shows nothing; the caller must call Show afterwards.
     */
    public MessageDialog() {
    }

    /**
     * Adds a single OK button with no action; the dialog can be cancelled with back or an outside
     * touch.
     */
    public MessageDialog(String message) {
        Show(
                null,
                message,
                null,
                null,
                MainActivity.instance.getString(R.string.message_dialog_ok),
                null,
                true);
    }

    public MessageDialog(String title, String message) {
        Show(
                title,
                message,
                null,
                null,
                MainActivity.instance.getString(R.string.message_dialog_ok),
                null,
                true);
    }

    /**
     * Cannot be cancelled, so the positive button is the only way out; the negative button stays
     * hidden because its text is null.
     */
    public MessageDialog(String title, String message, String positive_text) {
        Show(
                title,
                message,
                null,
                null,
                positive_text,
                null,
                false);
    }

    public MessageDialog(String title, String message, String positive_text, Runnable positive_action) {
        Show(
                title,
                message,
                null,
                null,
                positive_text,
                positive_action,
                false);
    }

    public MessageDialog(String title, String message, String positive_text, Runnable positive_action, String negative_text) {
        Show(
                title,
                message,
                negative_text,
                null,
                positive_text,
                positive_action,
                false);
    }

    public MessageDialog(String title, String message, String positive_text, Runnable positive_action, String negative_text, Runnable negative_action) {
        Show(
                title,
                message,
                negative_text,
                negative_action,
                positive_text,
                positive_action,
                false);
    }

    public MessageDialog(String title, String message, String positive_text, Runnable positive_action, String negative_text, Runnable negative_action, boolean cancelable) {
        Show(
                title,
                message,
                negative_text,
                negative_action,
                positive_text,
                positive_action,
                cancelable);
    }

    public void Show(String title, String message, String negative_text, Runnable negative, String positive_text, Runnable positive, boolean cancelable) {
        try {
            // The Dialog is attached to Application.current_activity, while the layout is inflated
            // with MainActivity.instance.
            dialog_this = new Dialog(Application.current_activity, android.R.style.Theme_Translucent_NoTitleBar);
            dialog_this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            final View dialog_view = LayoutInflater.from(MainActivity.instance)
                    .inflate(R.layout.message_dialog, null, false);

            final TextView view_title = dialog_view.findViewById(R.id.dialog_title);

            final nvkTextView view_message = dialog_view.findViewById(R.id.dialog_message);

            final View view_buttons = dialog_view.findViewById(R.id.dialog_buttons);

            final Button view_button_negative = dialog_view.findViewById(R.id.dialog_button_negative);

            final Button view_button_positive = dialog_view.findViewById(R.id.dialog_button_positive);

            // Reads the field when a button is clicked, which is the Dialog created just above.
            final Runnable run_dismiss = () -> dialog_this.dismiss();

            view_title.setText(title);
            // The message is rendered as HTML, so newlines become break tags; for example "a\nb"
            // becomes "a<br/>b", and a null message becomes empty.
            view_message.SetHtmlText(Strings.NullToEmpty(message).replace("\n", "<br/>"));
            view_button_negative.setText(negative_text);
            view_button_positive.setText(positive_text);

            view_title.setVisibility(Strings.isEmptyOrNull(title) ?
                    View.GONE : View.VISIBLE);
            view_message.setVisibility(Strings.isEmptyOrNull(message) ?
                    View.GONE : View.VISIBLE);
            // The button row is hidden only when both labels are empty; otherwise each button
            // shows or hides by its own label.
            view_buttons.setVisibility(Strings.isEmptyOrNull(negative_text) &&
                    Strings.isEmptyOrNull(positive_text) ? View.GONE : View.VISIBLE);
            view_button_negative.setVisibility(Strings.isEmptyOrNull(negative_text) ?
                    View.GONE : View.VISIBLE);
            view_button_positive.setVisibility(Strings.isEmptyOrNull(positive_text) ?
                    View.GONE : View.VISIBLE);

            // Closes the dialog before running the optional action.
            view_button_negative.setOnClickListener(view -> {
                run_dismiss.run();
                if (negative != null) negative.run();
            });

            view_button_positive.setOnClickListener(view -> {
                run_dismiss.run();
                if (positive != null) positive.run();
            });

            view_message.setAutoHtmlLinks(true);

            // Both listeners clear the field, so SetCancelable after closing finds null, and that
            // failure is caught and logged.
            dialog_this.setOnCancelListener(dialogInterface -> dialog_this = null);
            dialog_this.setOnDismissListener(dialogInterface -> dialog_this = null);
            dialog_this.setContentView(dialog_view);
            dialog_this.setCancelable(cancelable);

            dialog_this.show();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Applies to the dialog Show created, and returns this for chaining.
     */
    public MessageDialog SetCancelable(boolean cancelable) {
        try {
            dialog_this.setCancelable(cancelable);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return this;
    }

    /**
     * Overloads that omit an argument reuse the value already stored for it; for example,
     * SetNegativeButton("No", r) keeps the earlier icon and dismiss flag.
     */
    public MessageDialog SetNegativeButton(final String text) {
        return SetNegativeButton(text, negative_icon, negative_action, negative_dismiss);
    }

    public MessageDialog SetNegativeButton(final String text, final Runnable action) {
        return SetNegativeButton(text, negative_icon, action, negative_dismiss);
    }

    public MessageDialog SetNegativeButton(final String text, final int icon) {
        return SetNegativeButton(text, icon, negative_action, negative_dismiss);
    }

    public MessageDialog SetNegativeButton(final String text, final int icon, final Runnable action) {
        return SetNegativeButton(text, icon, action, negative_dismiss);
    }

    /**
     * Overwrites the stored icon, action and dismiss flag; the text argument is not stored.
     */
    public MessageDialog SetNegativeButton(final String text, final int icon, final Runnable action, final boolean dismiss) {
        negative_icon = icon;
        negative_action = action;
        negative_dismiss = dismiss;

        return this;
    }

    /**
     * Like the negative setters, a missing argument keeps its currently stored neutral value.
     */
    public MessageDialog SetNeutralButton(final String text) {
        return SetNeutralButton(text, neutral_icon, neutral_action, neutral_dismiss);
    }

    public MessageDialog SetNeutralButton(final String text, final Runnable action) {
        return SetNeutralButton(text, neutral_icon, action, neutral_dismiss);
    }

    public MessageDialog SetNeutralButton(final String text, final int icon) {
        return SetNeutralButton(text, icon, neutral_action, neutral_dismiss);
    }

    public MessageDialog SetNeutralButton(final String text, final int icon, final Runnable action) {
        return SetNeutralButton(text, icon, action, neutral_dismiss);
    }

    /**
     * Replaces all three stored neutral values in one call.
     */
    public MessageDialog SetNeutralButton(final String text, final int icon, final Runnable action, final boolean dismiss) {
        neutral_icon = icon;
        neutral_action = action;
        neutral_dismiss = dismiss;

        return this;
    }

    /**
     * Like the negative setters, a missing argument keeps its currently stored positive value.
     */
    public MessageDialog SetPositiveButton(final String text) {
        return SetPositiveButton(text, positive_icon, positive_action, positive_dismiss);
    }

    public MessageDialog SetPositiveButton(final String text, final Runnable action) {
        return SetPositiveButton(text, positive_icon, action, positive_dismiss);
    }

    public MessageDialog SetPositiveButton(final String text, final int icon) {
        return SetPositiveButton(text, icon, positive_action, positive_dismiss);
    }

    public MessageDialog SetPositiveButton(final String text, final int icon, final Runnable action) {
        return SetPositiveButton(text, icon, action, positive_dismiss);
    }

    /**
     * Replaces all three stored positive values in one call.
     */
    public MessageDialog SetPositiveButton(final String text, final int icon, final Runnable action, final boolean dismiss) {
        positive_icon = icon;
        positive_action = action;
        positive_dismiss = dismiss;

        return this;
    }
}
