/*
 * Shows a modal text-entry dialog over MainActivity.instance as soon as it is constructed. The
 * title and message are hidden when empty, the field accepts signed numbers or plain text, and the
 * initial value starts fully selected. Cancel only dismisses; OK dismisses, stores the typed text
 * in result and posts its completion callback to the UI thread.
 */
package gr.zenneria.epilysis.volleymontage.dialogs;

import android.app.Dialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;

public class InputDialog {
    public InputDialog(
            final String title,
            final String message,
            final String initial_value,
            final boolean is_number,
            final Result result) {
        try {
            final Dialog dialog_this =
                    new Dialog(MainActivity.instance, android.R.style.Theme_Translucent_NoTitleBar);
            dialog_this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            final View dialog_view = LayoutInflater.from(MainActivity.instance)
                    .inflate(
                            R.layout.dialog_input,
                            null,
                            false);

            final View view_box = dialog_view.findViewById(R.id.dialog_box);
            final TextView view_title = dialog_view.findViewById(R.id.dialog_title);
            final TextView view_message = dialog_view.findViewById(R.id.dialog_message);
            final EditText view_edit = dialog_view.findViewById(R.id.dialog_edit);
            final View view_cancel = dialog_view.findViewById(R.id.dialog_cancel);
            final View view_ok = dialog_view.findViewById(R.id.dialog_ok);

            view_title.setText(title);
            view_message.setText(message);
            view_edit.setText(initial_value);

            view_title.setVisibility(Strings.isEmptyOrNull(title) ?
                    View.GONE : View.VISIBLE);
            view_message.setVisibility(Strings.isEmptyOrNull(message) ?
                    View.GONE : View.VISIBLE);
            view_edit.setInputType(is_number ?
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT);

            view_cancel.setOnClickListener(view -> dialog_this.dismiss());
            // Dismisses first; the text is handed over only when both result and its events are
            // non-null, and is otherwise discarded.
            view_ok.setOnClickListener(view -> {
                dialog_this.dismiss();
                if (result != null && result.events != null) {
                    result.SetStringValue(view_edit.getText().toString());
                    Threads.RunOnUI(() -> result.events.OnComplete(result));
                }
            });

            // Width is 70% of the smaller screen dimension; for example, 1080 gives 756.
            Views.setWidth(view_box, Metrics.screenMinDimension * 0.7F);

            // Selecting the whole initial text lets typing replace it; NullToEmpty turns a null
            // initial value into an empty selection instead of a failure.
            view_edit.setSelection(0, Strings.NullToEmpty(initial_value).length());

            view_edit.requestFocus();

            dialog_this.setContentView(dialog_view);
            // Not cancelable, so the dialog closes only through its Cancel and OK buttons.
            dialog_this.setCancelable(false);

            dialog_this.show();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }
}
