/*
 * Shows Android toasts from text, resource ids, inflated layouts or ready views, and keeps at most
 * one toast alive through the shared static field. Every overload fills in defaults and funnels
 * into one of four worker methods. Each worker first cancels the previous toast with
 * ClearPrevious, then builds, positions and shows the new one inside Threads.RunOnUI, so the Toast
 * calls happen in that block. Failures inside the block go to ErrorHandler.PrintError instead of
 * the caller. ShowToView turns a view's screen position into absolute coordinates and hands them
 * to Show.
 */
package com.galneno.controls.statics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Toasts
{
	/**
	 * Side of the anchor view on which ShowToView places the toast; the overloads without this
	 * argument use ABOVE.
	 */
	public enum DIALOG_POSITION
	{
		LEFT_OF, RIGHT_OF, ABOVE, BELOW,
	}

	private static final int DEFAULT_DURATION = Toast.LENGTH_SHORT;
	private static final int DEFAULT_GRAVITY = Gravity.CENTER | Gravity.BOTTOM;
	private static final int DEFAULT_X_OFFSET = 0;
	/**
	 * Evaluated once when the class loads, so it uses the display metrics of that moment; it lifts
	 * the default bottom-centred toast 20 dip above the bottom edge.
	 */
	private static final int DEFAULT_Y_OFFSET = Metrics.ConvertDipToPixels(20f);

	/**
	 * The toast currently or most recently shown; written inside the RunOnUI blocks of the worker
	 * methods and reset to null by ClearPrevious.
	 */
	private static Toast toast = null;

	/**
	 * Returns null after ClearPrevious has run and before the RunOnUI block of a worker method has
	 * assigned the new toast.
	 */
	public static Toast GetLastToast()
	{
		return toast;
	}

	public static void Show(int text_resource)
	{
		Show(Strings.get(text_resource), DEFAULT_DURATION, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	public static void Show(int text_resource, int duration)
	{
		Show(Strings.get(text_resource), duration, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	/**
	 * Gravity is fixed to TOP | LEFT, so pos_x and pos_y act as offsets from the top-left corner
	 * of the screen rather than from the default bottom-centre anchor.
	 */
	public static void Show(int text_resource, int duration, int pos_x, int pos_y)
	{
		Show(Strings.get(text_resource), duration, Gravity.TOP | Gravity.LEFT, pos_x, pos_y);
	}

	/**
	 * Told apart from the overload above only by arity: three ints select the gravity variant,
	 * four select absolute coordinates.
	 */
	public static void Show(int text_resource, int duration, int gravity)
	{
		Show(Strings.get(text_resource), duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	public static void Show(int text_resource, int duration, int gravity, int x_offset, int y_offset)
	{
		Show(Strings.get(text_resource), duration, gravity, x_offset, y_offset);
	}

	public static void Show(String text)
	{
		Show(text, DEFAULT_DURATION, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	public static void Show(String text, int duration)
	{
		Show(text, duration, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	public static void Show(String text, int duration, int pos_x, int pos_y)
	{
		Show(text, duration, Gravity.TOP | Gravity.LEFT, pos_x, pos_y);
	}

	public static void Show(String text, int duration, int gravity)
	{
		Show(text, duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	public static void Show(String text, int duration, int gravity, int x_offset, int y_offset)
	{
		// Runs before the empty check, so an empty or null text still cancels the toast already on
		// screen without showing a new one.
		ClearPrevious();

		if (Strings.isEmptyOrNull(text))
			return;

		Threads.RunOnUI(() ->
		{
			try
			{
				// makeText builds the standard text toast; the gravity set next replaces its
				// default placement.
				toast = Toast.makeText(Application.context, text, duration);
				toast.setGravity(gravity, x_offset, y_offset);
				toast.show();
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		});
	}

	public static void ShowCustom(int layout_id)
	{
		ShowCustom(layout_id, DEFAULT_DURATION);
	}

	public static void ShowCustom(int layout_id, int duration)
	{
		ShowCustom(layout_id, duration, DEFAULT_GRAVITY);
	}

	public static void ShowCustom(int layout_id, int duration, int gravity)
	{
		ShowCustom(layout_id, duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	/**
	 * The layout is inflated fresh on each call with no parent, and the caller gets no handle to
	 * its views; ShowDressed is the variant that fills in text.
	 */
	public static void ShowCustom(int layout_id, int duration, int gravity, int x_offset, int y_offset)
	{
		ClearPrevious();

		Threads.RunOnUI(() ->
		{
			try
			{
				Context context = Application.context;
				toast = new Toast(context);
				toast.setGravity(gravity, x_offset, y_offset);
				toast.setView(LayoutInflater.from(context).inflate(layout_id, null));
				toast.setDuration(duration);
				toast.show();
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		});
	}

	public static void ShowDressed(int layout_id, int text_resource, int text_holder_id)
	{
		ShowDressed(layout_id, text_resource, text_holder_id, DEFAULT_DURATION);
	}

	public static void ShowDressed(int layout_id, int text_resource, int text_holder_id, int duration)
	{
		ShowDressed(layout_id, text_resource, text_holder_id, duration, DEFAULT_GRAVITY);
	}

	public static void ShowDressed(int layout_id, int text_resource, int text_holder_id, int duration, int gravity)
	{
		ShowDressed(layout_id, text_resource, text_holder_id, duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	/**
	 * Resolves the resource through Strings.getString, not Strings.get as the Show overloads do,
	 * then takes the String path.
	 */
	public static void ShowDressed(int layout_id, int text_resource, int text_holder_id, int duration, int gravity, int x_offset, int y_offset)
	{
		ShowDressed(layout_id, Strings.getString(text_resource), text_holder_id, duration, gravity, x_offset, y_offset);
	}

	public static void ShowDressed(int layout_id, String text, int text_holder_id)
	{
		ShowDressed(layout_id, text, text_holder_id, DEFAULT_DURATION);
	}

	public static void ShowDressed(int layout_id, String text, int text_holder_id, int duration)
	{
		ShowDressed(layout_id, text, text_holder_id, duration, DEFAULT_GRAVITY);
	}

	public static void ShowDressed(int layout_id, String text, int text_holder_id, int duration, int gravity)
	{
		ShowDressed(layout_id, text, text_holder_id, duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	/**
	 * Inflates the layout and writes the text into the view with id text_holder_id; if that id is
	 * missing or is not a TextView, the lookup or cast throws, the error is printed, and the new
	 * toast is never shown.
	 */
	public static void ShowDressed(int layout_id, String text, int text_holder_id, int duration, int gravity, int x_offset, int y_offset)
	{
		ClearPrevious();

		if (Strings.isEmptyOrNull(text))
			return;

		Threads.RunOnUI(() ->
		{
			try
			{
				Context context = Application.context;
				toast = new Toast(context);
				toast.setGravity(gravity, x_offset, y_offset);
				toast.setDuration(duration);

				@SuppressLint("InflateParams")
				View view_toast = LayoutInflater.from(context).inflate(layout_id, null, true);
				((TextView)view_toast.findViewById(text_holder_id)).setText(text);

				toast.setView(view_toast);
				toast.show();
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		});
	}

	public static void ShowDressed(View view)
	{
		ShowDressed(view, DEFAULT_DURATION);
	}

	public static void ShowDressed(View view, int duration)
	{
		ShowDressed(view, duration, DEFAULT_GRAVITY);
	}

	public static void ShowDressed(View view, int duration, int gravity)
	{
		ShowDressed(view, duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	/**
	 * Hands the caller's View instance to the toast as passed, without inflating or copying
	 * anything.
	 */
	public static void ShowDressed(View view, int duration, int gravity, int x_offset, int y_offset)
	{
		ClearPrevious();

		Threads.RunOnUI(() ->
		{
			try
			{
				toast = new Toast(Application.context);
				toast.setGravity(gravity, x_offset, y_offset);
				toast.setDuration(duration);
				toast.setView(view);
				toast.show();
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		});
	}

	/**
	 * Runs on the caller's thread; any exception from cancel is swallowed so a stale toast cannot
	 * stop the next one, and the field is cleared even when cancel fails.
	 */
	private static void ClearPrevious()
	{
		if (toast != null)
		{
			try
			{
				toast.cancel();
			}
			catch (Exception ignore) { }
		}

		toast = null;
	}

	public static void ShowToView(View view, int text_resource)
	{
		ShowToView(view, Strings.get(text_resource), DEFAULT_DURATION, DIALOG_POSITION.ABOVE);
	}

	public static void ShowToView(View view, int text_resource, DIALOG_POSITION dialog_position)
	{
		ShowToView(view, Strings.get(text_resource), DEFAULT_DURATION, dialog_position);
	}

	public static void ShowToView(View view, int text_resource, int duration, DIALOG_POSITION dialog_position)
	{
		ShowToView(view, Strings.get(text_resource), duration, dialog_position);
	}

	public static void ShowToView(View view, String text)
	{
		ShowToView(view, text, DEFAULT_DURATION, DIALOG_POSITION.ABOVE);
	}

	public static void ShowToView(View view, String text, DIALOG_POSITION dialog_position)
	{
		ShowToView(view, text, DEFAULT_DURATION, dialog_position);
	}

	/**
	 * Reads the anchor's on-screen position and shifts it on one axis by the anchor's size plus
	 * Metrics.DIPS_05. For a view at (100, 500) that is 40 px tall, ABOVE gives pos_x = 100 and
	 * pos_y = 500 - 80 - DIPS_05, while BELOW gives pos_y = 540 + DIPS_05. Any exception, such as
	 * from a null view, is printed and nothing is shown.
	 */
	public static void ShowToView(View view, String text, int duration, DIALOG_POSITION dialog_position)
	{
		try
		{
			int x_offset = 0;
			int y_offset = 0;
			int[] position = new int[2];
			view.getLocationOnScreen(position);

			// Any value other than the three checked ones, including null, falls through to the
			// BELOW branch.
			if (dialog_position == DIALOG_POSITION.LEFT_OF)
				x_offset = -view.getWidth() - Metrics.DIPS_05;
			else if (dialog_position == DIALOG_POSITION.RIGHT_OF)
				x_offset = view.getWidth() + Metrics.DIPS_05;
			else if (dialog_position == DIALOG_POSITION.ABOVE)
				y_offset = -view.getHeight() * 2 - Metrics.DIPS_05;
			else
				y_offset = view.getHeight() + Metrics.DIPS_05;

			int pos_x = position[0] + x_offset;
			int pos_y = position[1] + y_offset;

			// Goes through the absolute-coordinate overload, so the computed position is applied
			// with TOP | LEFT gravity.
			Show(text, duration, pos_x, pos_y);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
}
