/*
 * Builds a full-screen translucent dialog from the cmn_dialog_message_box layout and shows it from
 * the constructor. The dialog has a title, a scrolling message, optional custom content and up to
 * three buttons. The chainable setters change that layout afterwards and most of them do nothing
 * when dialogView is null, which is the case without an activity or once Dismiss has run. Most
 * view changes and click callbacks are handed to Threads.RunOnUI.
 */
package com.galneno.controls.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.TextViewUtils;
import com.galneno.controls.views.nvkScrollView;

public class MessageBox {

    /**
     * Dialog shown by this box; Dismiss sets it to null, after which Show and SetCancelable have
     * no effect.
     */
    public Dialog dialogThis;
    /**
     * Root of the inflated layout that every setter looks its child views up in; null without an
     * activity and after Dismiss.
     */
    public View dialogView;
    private boolean negative_visible = true;
    /**
     * Padding applied to each box built after SetGlobalPadding; zero or less keeps the layout's
     * own padding.
     */
    private static int global_padding = 0;

    /**
     * Builds and immediately shows the dialog; with a null activity it returns before any field is
     * set, leaving a box whose setters return without effect.
     */
    public MessageBox(Activity activity, String title, String message, Runnable run_confirm) {

        // Ignore invalid activity context
        if (activity == null)
            return;

        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Translucent, title-less theme, so only the inflated layout is drawn.
            dialogThis = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            // Inflated without a parent because the Dialog becomes its parent through
            // setContentView below.
            dialogView = inflater.inflate(R.layout.cmn_dialog_message_box, null, false);

            View dialogBox = dialogView.findViewById(R.id.view_base_box);
            final nvkScrollView dialogScroll = dialogView.findViewById(R.id.messagedialog_scroll1);

            TextView viewTitle = dialogView.findViewById(R.id.messagedialog_title);
            viewTitle.setText(title);

            TextView viewMessage = dialogView.findViewById(R.id.messagedialog_message);
            viewMessage.setText(message);
            viewMessage.setMovementMethod(new ScrollingMovementMethod());

            // The divider under the title is hidden when the title is null or empty.
            dialogView.findViewById(R.id.messagedialog_title_divider).setVisibility(Strings.isEmptyOrNull(title) ? View.GONE : View.VISIBLE);

            // The default cancel listener just closes the dialog; SetNegativeButton replaces it.
            dialogView.findViewById(R.id.messagedialog_cancel).setOnClickListener(v -> dialogThis.dismiss());

            // Confirm closes the dialog before handing run_confirm to Threads.RunOnUI, and a null
            // callback only closes it; SetPositiveButton replaces this listener.
            dialogView.findViewById(R.id.messagedialog_confirm).setOnClickListener(v -> {
                dialogThis.dismiss();

                if(run_confirm != null){
                    Threads.RunOnUI(run_confirm);
                }
            });

            // hide negative button (if was set to hide)
            if (negative_visible == false) {
                dialogView.findViewById(R.id.messagedialog_cancel).setVisibility(View.GONE);
            }

            // Set dimensions
            Views.SetDimensions(dialogView, Metrics.screenWidth, Metrics.screenHeight);
            // The box takes 80% of the smaller screen side and the scroll area is capped at 70% of
            // it: with a 1080 by 1920 screen that is 864 wide and at most 756 tall.
            Views.SetWidth(dialogBox, (Metrics.screenMinDimension * 0.8f));
            dialogScroll.max_height = (int) (Metrics.screenMinDimension * 0.7f);

            // Apply global padding
            if(global_padding > 0) {
                // Only a positive global padding overrides the layout's padding on the box.
                SetPadding(global_padding);
            }

            dialogThis.setContentView(dialogView);
            // Not cancelable by default, so the back key or a tap outside won't close it until
            // SetCancelable(true) is called.
            dialogThis.setCancelable(false);
            // The constructor already shows the dialog; Show can bring it back after a button has
            // dismissed it, because button dismissal keeps dialogThis.
            Threads.RunOnUI(() -> dialogThis.show());

        } catch (Exception ex) {
            // A failure while building is logged and leaves whatever fields were set so far.
            ErrorHandler.PrintError(ex);
        }
    }

    public MessageBox Show() {
        if (dialogThis != null) {
            Threads.RunOnUI(() -> dialogThis.show());
        }

        return MessageBox.this;
    }

    /**
     * Records the flag and hides the cancel button at once, touching the view directly rather than
     * through Threads.RunOnUI as the button setters do.
     */
    public MessageBox HideNegativeButton() {
        negative_visible = false;

        View view = dialogView;
        if(view != null) {
            view.findViewById(R.id.messagedialog_cancel).setVisibility(View.GONE);
        }

        return MessageBox.this;
    }

    /**
     * Applies one text size to the title, the message and all three buttons.
     */
    public MessageBox SetFontSizes(Metrics.TextSize text_size) {
        if(dialogView != null) {
            Threads.RunOnUI(() -> {
                TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_title), text_size);
                TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_message), text_size);
                TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_cancel), text_size);
                TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_button_middle), text_size);
                TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_confirm), text_size);
            });
        }

        return MessageBox.this;
    }

    /**
     * Hides the confirm button directly; a later SetPositiveButton makes it visible again.
     */
    public MessageBox HidePositiveButton() {
        View view = dialogView;
        if(view != null) {
            view.findViewById(R.id.messagedialog_confirm).setVisibility(View.GONE);
        }

        return MessageBox.this;
    }

    public MessageBox SetView(View view) {
        return SetView(view, null);
    }

    /**
     * Adds view to the messagedialog_contentview container inside the box; a null view, a missing
     * dialogView or a missing container leaves the box unchanged. A null layout_params uses the
     * container's default parameters, and each call appends another view without removing earlier
     * ones.
     */
    public MessageBox SetView(View view, final ViewGroup.LayoutParams layout_params) {
        // No view given
        if (view == null)
            return MessageBox.this;
        // missing dialog view
        if (dialogView == null)
            return MessageBox.this;
        // missing dialog content
        if (dialogView.findViewById(R.id.messagedialog_contentview) == null)
            return MessageBox.this;

        final ViewGroup content_view = dialogView.findViewById(R.id.messagedialog_contentview);
        if (content_view == null)
            return MessageBox.this;

        Threads.RunOnUI(() -> {
            if(layout_params != null) {
                content_view.addView(view, layout_params);
            } else {
                content_view.addView(view);
            }
        });

        return MessageBox.this;
    }

    /**
     * Overrides the non-cancelable default set by the constructor.
     */
    public MessageBox SetCancelable(boolean cancelable) {
        if (dialogThis != null) {
            dialogThis.setCancelable(cancelable);
        }

        return MessageBox.this;
    }

    // SetNegativeButton
    // ---

    public MessageBox SetNegativeButton(String text, final Runnable run_click) {
        return SetNegativeButton(text, run_click, true);
    }

    /**
     * Makes the cancel button visible with the given text and a new listener. With a callback,
     * dismiss_on_click decides whether the dialog closes first and the callback is then handed to
     * Threads.RunOnUI; with a null callback a click always closes the dialog, whatever
     * dismiss_on_click says.
     */
    public MessageBox SetNegativeButton(final String text, final Runnable run_click, final boolean dismiss_on_click) {
        // missing dialog
        if (dialogView == null)
            return MessageBox.this;

        // Button text view
        final TextView viewButton = dialogView.findViewById(R.id.messagedialog_cancel);
        if (viewButton == null)
            return MessageBox.this;

        Threads.RunOnUI(() -> {
            viewButton.setVisibility(View.VISIBLE);
            viewButton.setText(text);

            if (run_click != null) {
                viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dismiss_on_click == true) {
                            dialogThis.dismiss();
                        }
                        Threads.RunOnUI(run_click);
                    }
                });
            } else {
                viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogThis.dismiss();
                    }
                });
            }
        });

        return MessageBox.this;
    }

    // SetPositiveButton
    // ---

    public MessageBox SetPositiveButton(String text, final Runnable run_click) {
        return SetPositiveButton(text, run_click, true);
    }
    /**
     * Same rules as SetNegativeButton, applied to the confirm button, so it also replaces the
     * constructor's run_confirm listener.
     */
    public MessageBox SetPositiveButton(final String text, final Runnable run_click, final boolean dismiss_on_click) {
        // missing dialog
        if (dialogView == null)
            return MessageBox.this;

        // Button text view
        final TextView viewButton = dialogView.findViewById(R.id.messagedialog_confirm);
        if (viewButton == null)
            return MessageBox.this;

        Threads.RunOnUI(() -> {
            viewButton.setVisibility(View.VISIBLE);
            viewButton.setText(text);

            if (run_click != null) {
                viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dismiss_on_click == true) {
                            dialogThis.dismiss();
                        }
                        Threads.RunOnUI(run_click);
                    }
                });
            } else {
                viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogThis.dismiss();
                    }
                });
            }
        });

        return MessageBox.this;
    }

    // SetMiddleButton
    // ---

    public MessageBox SetMiddleButton(String text, final Runnable run_click) {
        return SetMiddleButton(text, run_click, true);
    }
    /**
     * Same rules as SetNegativeButton for the middle button, the only button the constructor
     * leaves without a listener.
     */
    public MessageBox SetMiddleButton(final String text, final Runnable run_click, final boolean dismiss_on_click) {
        // missing dialog
        if (dialogView == null)
            return MessageBox.this;

        // Button text view
        final TextView viewButton = dialogView.findViewById(R.id.messagedialog_button_middle);
        if (viewButton == null)
            return MessageBox.this;

        Threads.RunOnUI(() -> {
            viewButton.setVisibility(View.VISIBLE);
            viewButton.setText(text);

            if (run_click != null) {
                viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dismiss_on_click == true) {
                            dialogThis.dismiss();
                        }
                        Threads.RunOnUI(run_click);
                    }
                });
            } else {
                viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogThis.dismiss();
                    }
                });
            }
        });

        return MessageBox.this;
    }

    // SetTitle
    // ---

    public MessageBox SetTitle(final String text) {
        // Title and divider are updated directly, and errors such as a null dialogView after
        // Dismiss are swallowed, so the call then does nothing.
        try {
            ((TextView) dialogView.findViewById(R.id.messagedialog_title)).setText(text);
        } catch (Exception ex) {
        }

        try {
            dialogView.findViewById(R.id.messagedialog_title_divider).setVisibility(Strings.isEmptyOrNull(text) ? View.GONE : View.VISIBLE);
        } catch (Exception ex) {
        }
        return MessageBox.this;
    }

    // SetMessage
    // ---

    public MessageBox SetMessage(final String text) {
        try {
            ((TextView) dialogView.findViewById(R.id.messagedialog_message)).setText(text);
        } catch (Exception ex) {
        }
        return MessageBox.this;
    }

    public MessageBox SetMessageHtml(final String text) {
        // The message text is converted by Strings.Html before being set.
        try {
            ((TextView) dialogView.findViewById(R.id.messagedialog_message)).setText(Strings.Html(text));
        } catch (Exception ex) {
        }
        return MessageBox.this;
    }

    /**
     * Returns nothing, so it can't be chained, and any error is ignored.
     */
    public void SetPadding(final int padding) {
        // Apply padding to base box view
        try {
            Views.setPadding(dialogView.findViewById(R.id.view_base_box), padding);
        } catch (Exception ex) { }
    }

    public MessageBox Dismiss() {
        // Dismisses on the UI thread and then drops both references; once that has run, the
        // setters return early or have no effect and Show cannot bring the box back.
        Threads.RunOnUI(() -> {
            // Dismiss dialog
            if (dialogThis != null && dialogThis.isShowing()) {
                try {
                    dialogThis.dismiss();
                } catch (Exception ex) {
                }
            }

            // Clear dialog object and view
            dialogThis = null;
            dialogView = null;
        });

        return MessageBox.this;
    }

    // Replaces default MessageBox padding
    // NOTE: default messagebox padding is 0
    public static void SetGlobalPadding(int padding) {
        // Read only by the constructor, so it affects boxes built afterwards, not ones already
        // shown.
        global_padding = padding;
    }
}
