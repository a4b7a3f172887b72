/*
 * Shows a modal message box with a title, a message, an optional close view and up to three
 * buttons. Constructors inflate the layout and size the box through Initialize. The Set methods
 * only store text, icons, actions and dismiss flags in fields and return this for chaining.
 * Refresh reads those fields, binds them to the views and shows the dialog if it is not already
 * showing, so changes made after it is visible appear only on the next Refresh call.
 */
package com.galneno.controls.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

public class MessageDialog extends Dialog {
	/**
	 * Controls only whether the close view is shown and whether the title is padded for it; it
	 * starts false and is never passed to Dialog's own cancelable flag.
	 */
	private boolean is_cancelable;

	private String title, message;
	private String positive_text;
	private String neutral_text;
	private String negative_text;

	/**
	 * Drawable resource ids for the button icons; 0 means no icon, and Refresh then hides the icon
	 * view.
	 */
	private int positive_icon;
	private int neutral_icon;
	private int negative_icon;

	private Runnable positive_action;
	private Runnable neutral_action;
	private Runnable negative_action;

	/**
	 * When true, a click dismisses the dialog before the matching action runs; all three start
	 * true.
	 */
	private boolean positive_dismiss = true;
	private boolean neutral_dismiss = true;
	private boolean negative_dismiss = true;

	/**
	 * Constructor.
	 */
	public MessageDialog (Context context) {
		// Every constructor that takes no theme id uses this translucent, no-title theme.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		Initialize(context);
	}

	/**
	 * Constructor.
	 */
	public MessageDialog (Context context, int themeResId) {
		super(context, themeResId);
		Initialize(context);
	}

	/**
	 * Constructor.
	 */
	public MessageDialog (Context context, String title, String message) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		Initialize(context);
		SetTitle(title).SetMessage(message);
	}

	/**
	 * Constructor.
	 */
	public MessageDialog (Context context, String title, String message, Runnable positive_action) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// Nothing reads the action until Refresh, so storing it before Initialize is harmless; the
		// positive button still stays hidden until its text is set.
		this.positive_action = positive_action;
		Initialize(context);
		SetTitle(title).SetMessage(message);
	}

	/**
	 * Constructor.
	 */
	protected MessageDialog (Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// This constructor passes no theme id, so the context's default dialog theme applies, and
		// its cancelable argument sets Dialog's own flag, not is_cancelable.
		super(context, cancelable, cancelListener);
		Initialize(context);
	}

	/**
	 * Initialize.
	 */
	private void Initialize(Context context) {
		try {
			// The title feature must be requested before setContentView, or the platform throws;
			// any failure here is only logged, leaving the dialog partly set up.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.cmn_dialog_message);

			// find views
			View viewBox = this.findViewById(R.id.dialog_box);
			View viewClose = this.findViewById(R.id.dialog_close);

			// set width
			int margin = (int) (Metrics.screenMinDimension * (Metrics.screenWidthDp <= 320 ? 0.05f : 0.15f));
			// The horizontal margins are a fraction of the screen's smaller side: 5% when the
			// width is 320dp or less, 15% otherwise. For example, a 1080px smaller side gives
			// 162px per side, or 54px on a narrow screen.
			Views.setMargin(viewBox, margin, 0, margin, 0);

			// close button listener
			viewClose.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The close view cancels rather than dismisses, so a cancel listener, if set,
					// is notified; exceptions are dropped silently.
					try { MessageDialog.this.cancel(); } catch (Exception e) {}
				}
			});
		} catch (Exception e) { ErrorHandler.PrintError(e); }
	}

	/**
	 *	Refresh
	 */
	public void Refresh() {
		// All binding and the show call run in a Runnable handed to Threads.RunOnUI, and every
		// view is looked up again on each call rather than cached.
		Threads.RunOnUI(new Runnable() { @Override public void run() {
			try {
				final View viewBox					= MessageDialog.this.findViewById(R.id.dialog_box);

				// views
				View viewClose						= MessageDialog.this.findViewById(R.id.dialog_close);

				TextView viewTitle					= MessageDialog.this.findViewById(R.id.dialog_title);
				TextView viewMessage				= MessageDialog.this.findViewById(R.id.dialog_message);

				View viewButtonNegative				= MessageDialog.this.findViewById(R.id.dialog_button_negative);
				View viewButtonNeutral				= MessageDialog.this.findViewById(R.id.dialog_button_neutral);
				View viewButtonPositive				= MessageDialog.this.findViewById(R.id.dialog_button_positive);

				TextView viewButtonNegativeText		= MessageDialog.this.findViewById(R.id.dialog_button_negative_text);
				TextView viewButtonNeutralText		= MessageDialog.this.findViewById(R.id.dialog_button_neutral_text);
				TextView viewButtonPositiveText		= MessageDialog.this.findViewById(R.id.dialog_button_positive_text);

				ImageView viewButtonNegativeIcon	= MessageDialog.this.findViewById(R.id.dialog_button_negative_icon);
				ImageView viewButtonNeutralIcon		= MessageDialog.this.findViewById(R.id.dialog_button_neutral_icon);
				ImageView viewButtonPositiveIcon	= MessageDialog.this.findViewById(R.id.dialog_button_positive_icon);

				View viewSpaceAfterNegative			= MessageDialog.this.findViewById(R.id.dialog_space_after_negative);
				View viewSpaceAfterNeutral			= MessageDialog.this.findViewById(R.id.dialog_space_after_neutral);

				// click sizes
				final int image_click_size			= (int) Application.context.getResources().getDimension(R.dimen.image_click_size);

				// click interface
				final Runnable action_dismiss = new Runnable() { @Override public void run() {
					// Shared by all three button listeners.
					MessageDialog.this.dismiss();
				}};

				// properties:: close button
				viewClose.setVisibility(is_cancelable ? View.VISIBLE : View.GONE);

				// properties:: title
				viewTitle.setText(Strings.isEmptyOrNull(title) ? null : Strings.Html(title));
				// An empty or null title hides the title view instead of leaving a blank line.
				viewTitle.setVisibility(Strings.isEmptyOrNull(title) ? View.GONE : View.VISIBLE);
				// When the close view is visible, the title gets equal left and right padding of
				// image_click_size; otherwise it gets none.
				viewTitle.setPadding(
					is_cancelable ? image_click_size : 0,
					0,
					is_cancelable ? image_click_size : 0,
					0
				);

				// properties:: message
				viewMessage.setText(Strings.isEmptyOrNull(message) ? null : Strings.Html(message));

				// properties:: negative button
				viewButtonNegative.setVisibility(Strings.isEmptyOrNull(negative_text) ? View.GONE : View.VISIBLE);
				// A button's visibility depends only on its text, so a button with an action but
				// empty text stays hidden.
				viewButtonNegativeText.setText(Strings.isEmptyOrNull(negative_text) ? null : Strings.Html(negative_text));
				// With no action and dismiss off, no listener is attached. Otherwise dismiss runs
				// first, then the action, so an action that calls Refresh shows the dialog again.
				viewButtonNegative.setOnClickListener((negative_action == null && !negative_dismiss) ? null : new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (negative_dismiss) {
							action_dismiss.run();
						}
						if (negative_action != null) {
							negative_action.run();
						}
					}
				});
				// The resource is set even when it is 0, and the icon view is then hidden.
				viewButtonNegativeIcon.setImageResource(negative_icon);
				viewButtonNegativeIcon.setVisibility(negative_icon == 0 ? View.GONE : View.VISIBLE);

				// properties:: neutral button
				viewButtonNeutral.setVisibility(Strings.isEmptyOrNull(neutral_text) ? View.GONE : View.VISIBLE);
				viewButtonNeutralText.setText(Strings.isEmptyOrNull(neutral_text) ? null : Strings.Html(neutral_text));
				// Same listener rule as the negative button.
				viewButtonNeutral.setOnClickListener((neutral_action == null && !neutral_dismiss) ? null : new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (neutral_dismiss) {
							action_dismiss.run();
						}
						if (neutral_action != null) {
							neutral_action.run();
						}
					}
				});
				viewButtonNeutralIcon.setImageResource(neutral_icon);
				viewButtonNeutralIcon.setVisibility(neutral_icon == 0 ? View.GONE : View.VISIBLE);

				// properties:: positive button
				viewButtonPositive.setVisibility(Strings.isEmptyOrNull(positive_text) ? View.GONE : View.VISIBLE);
				viewButtonPositiveText.setText(Strings.isEmptyOrNull(positive_text) ? null : Strings.Html(positive_text));
				// Same listener rule as the negative button.
				viewButtonPositive.setOnClickListener((positive_action == null && !positive_dismiss) ? null : new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (positive_dismiss) {
							action_dismiss.run();
						}
						if (positive_action != null) {
							positive_action.run();
						}
					}
				});
				viewButtonPositiveIcon.setImageResource(positive_icon);
				viewButtonPositiveIcon.setVisibility(positive_icon == 0 ? View.GONE : View.VISIBLE);

				// extra spaces
				viewSpaceAfterNegative.setVisibility(viewButtonNegative.getVisibility());
				// Each spacer copies the visibility of the button before it, so a hidden negative
				// or neutral button leaves no gap.
				viewSpaceAfterNeutral.setVisibility(viewButtonNeutral.getVisibility());

				// show
				if (!isShowing()) {
					// Runs only on the first Refresh or after a dismiss; later calls just rebind
					// the views in place.
					show();

					// fill screen
					Window window = getWindow();
					if (window != null) {
						// The window is stretched to the full screen only right after show, so a
						// dialog that is already showing keeps its window size.
						window.setLayout(Metrics.screenWidth, Metrics.screenHeight);
					}
				}
			} catch (Exception e) { ErrorHandler.PrintError(e); }
		}});
	}

	//------------------------------------------------------------ COLLECTION OF METHODS
	public MessageDialog SetTitle(int title) { return SetTitle(Strings.getString(title)); }
	/**
	 * Only stores the value, and Refresh applies it; the int overload first resolves a string
	 * resource through Strings.getString.
	 */
	public MessageDialog SetTitle(String title) {
		this.title = title;
		return this;
	}

	public MessageDialog SetMessage(int message) { return SetMessage(Strings.getString(message)); }
	public MessageDialog SetMessage(String message) {
		this.message = message;
		return this;
	}

	/**
	 * The shorter overloads keep the current icon, action and dismiss values. For example,
	 * SetNegativeButton("No") after SetNegativeButton("Cancel", icon, action, false) changes only
	 * the text.
	 */
	public MessageDialog SetNegativeButton(String text) { return SetNegativeButton(text, negative_icon, negative_action, negative_dismiss); }
	public MessageDialog SetNegativeButton(String text, Runnable action) { return SetNegativeButton(text, negative_icon, action, negative_dismiss); }
	public MessageDialog SetNegativeButton(String text, int icon) { return SetNegativeButton(text, icon, negative_action, negative_dismiss); }
	public MessageDialog SetNegativeButton(String text, int icon, Runnable action) { return SetNegativeButton(text, icon, action, negative_dismiss); }
	/**
	 * Null or empty text hides the button on the next Refresh, and a null action with dismiss
	 * false leaves it without a listener.
	 */
	public MessageDialog SetNegativeButton(String text, int icon, Runnable action, boolean dismiss) {
		this.negative_text = text;
		this.negative_icon = icon;
		this.negative_action = action;
		this.negative_dismiss = dismiss;
		return this;
	}

	/**
	 * The neutral overloads follow the same rules as the negative ones.
	 */
	public MessageDialog SetNeutralButton(String text) { return SetNeutralButton(text, neutral_icon, neutral_action, neutral_dismiss); }
	public MessageDialog SetNeutralButton(String text, Runnable action) { return SetNeutralButton(text, neutral_icon, action, neutral_dismiss); }
	public MessageDialog SetNeutralButton(String text, int icon) { return SetNeutralButton(text, icon, neutral_action, neutral_dismiss); }
	public MessageDialog SetNeutralButton(String text, int icon, Runnable action) { return SetNeutralButton(text, icon, action, neutral_dismiss); }
	public MessageDialog SetNeutralButton(String text, int icon, Runnable action, boolean dismiss) {
		this.neutral_text = text;
		this.neutral_icon = icon;
		this.neutral_action = action;
		this.neutral_dismiss = dismiss;
		return this;
	}

	/**
	 * The positive overloads follow the same rules as the negative ones.
	 */
	public MessageDialog SetPositiveButton(String text) { return SetPositiveButton(text, positive_icon, positive_action, positive_dismiss); }
	public MessageDialog SetPositiveButton(String text, Runnable action) { return SetPositiveButton(text, positive_icon, action, positive_dismiss); }
	public MessageDialog SetPositiveButton(String text, int icon) { return SetPositiveButton(text, icon, positive_action, positive_dismiss); }
	public MessageDialog SetPositiveButton(String text, int icon, Runnable action) { return SetPositiveButton(text, icon, action, positive_dismiss); }
	public MessageDialog SetPositiveButton(String text, int icon, Runnable action, boolean dismiss) {
		this.positive_text = text;
		this.positive_icon = icon;
		this.positive_action = action;
		this.positive_dismiss = dismiss;
		return this;
	}

	/**
	 * Affects only the close view and the title padding, on the next Refresh.
	 */
	public MessageDialog SetCancelable(boolean is_cancelable) {
		this.is_cancelable = is_cancelable;
		return this;
	}
}
