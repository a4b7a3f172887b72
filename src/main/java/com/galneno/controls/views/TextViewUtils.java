/*
 * Applies a set of extra text options to three custom view types (nvkTextView, nvkButton,
 * nvkEditText) and keeps those options in sync with the views. The options live as fields on the
 * views, and every method here writes those fields directly. Initialize copies the options from
 * layout XML attributes into the fields, then calls the setters below for the ones that must take
 * effect at once. Font sizes are either pixel values or the negative codes -1 to -15, which
 * GetMeasuredFontSize and SetFontSize both map to Metrics constants. FitText shrinks text between
 * the bounds stored by SetAutoSize, and AutoSizeGroup gives a group of views one shared size.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.galneno.controls.R;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

/**
 * A holder of static methods with no state of its own; all option state lives on the views passed
 * in.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class TextViewUtils {

  // Runs once per view during inflation, with the view's context and XML attributes. The three
  // branches repeat the same steps against their own styleable set. Most attributes fall back to
  // the field's current value, so a field the view already initialised keeps that value unless the
  // XML sets it. The exceptions are stroke_width, drawable_width and drawable_height, which fall
  // back to 0, autofill, which falls back to true, and gradient_text, which falls back to false.
  // Any view of another type is left untouched.
  public static void Initialize(final TextView text_view, final Context context, final AttributeSet attrs) {
    try {
      if (text_view instanceof nvkTextView) {
        // Read additional attributes from xml
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.nvkTextView);
        // The font name is only read here; it is applied further down, once the other fields are
        // filled in.
        final String font_asset_file = ta.getString(R.styleable.nvkTextView_font_asset_file);
        ((nvkTextView) text_view).stroke_width = ta.getDimensionPixelSize(R.styleable.nvkTextView_stroke_width, 0);
        ((nvkTextView) text_view).stroke_color = ta.getColor(R.styleable.nvkTextView_stroke_color, ((nvkTextView) text_view).stroke_color);
        ((nvkTextView) text_view).min_text_size = ta.getFloat(R.styleable.nvkTextView_min_text_size, ((nvkTextView) text_view).min_text_size);
        ((nvkTextView) text_view).max_text_size = ta.getFloat(R.styleable.nvkTextView_max_text_size, ((nvkTextView) text_view).max_text_size);
        ((nvkTextView) text_view).max_height = ta.getFloat(R.styleable.nvkTextView_view_max_height, ((nvkTextView) text_view).max_height);
        // font_size may be written as a plain number or as a dimension. getFloat is tried first.
        // If it throws, the value is read again with getDimension, which converts a dimension such
        // as 14sp to pixels.
        try {
          ((nvkTextView) text_view).font_size = ta.getFloat(R.styleable.nvkTextView_font_size, ((nvkTextView) text_view).font_size);
        } catch (Exception e) {
          try {
            ((nvkTextView) text_view).font_size = ta.getDimension(R.styleable.nvkTextView_font_size, ((nvkTextView) text_view).font_size);
          } catch (Exception e1) {
            // When both reads fail, font_size keeps the value it had before, and the only trace is
            // the log entry.
            Log.e("TEXT_VIEW_UTILS", "Cannot set font size");
          }
        }
        ((nvkTextView) text_view).font_size_multiplier = ta.getFloat(R.styleable.nvkTextView_font_size_multiplier, ((nvkTextView) text_view).font_size_multiplier);
        ((nvkTextView) text_view).is_auto_size = ta.getBoolean(R.styleable.nvkTextView_is_auto_size, ((nvkTextView) text_view).is_auto_size);
        ((nvkTextView) text_view).is_marquee = ta.getBoolean(R.styleable.nvkTextView_is_marquee, ((nvkTextView) text_view).is_marquee);
        ((nvkTextView) text_view).marquee_speed = ta.getFloat(R.styleable.nvkTextView_marquee_speed, ((nvkTextView) text_view).marquee_speed);
        ((nvkTextView) text_view).html_auto_links = ta.getBoolean(R.styleable.nvkTextView_html_auto_links, ((nvkTextView) text_view).html_auto_links);
        ((nvkTextView) text_view).is_strikethrough = ta.getBoolean(R.styleable.nvkTextView_is_strikethrough, ((nvkTextView) text_view).is_strikethrough);
        ((nvkTextView) text_view).lined_strikethrough = ta.getBoolean(R.styleable.nvkTextView_lined_strikethrough, ((nvkTextView) text_view).lined_strikethrough);
        ((nvkTextView) text_view).strikethrough_color = ta.getColor(R.styleable.nvkTextView_strikethrough_color, ((nvkTextView) text_view).strikethrough_color);
        ((nvkTextView) text_view).is_box = ta.getBoolean(R.styleable.nvkTextView_is_box, ((nvkTextView) text_view).is_box);
        ((nvkTextView) text_view).custom_size_drawable = ta.getBoolean(R.styleable.nvkTextView_custom_size_drawable, ((nvkTextView) text_view).custom_size_drawable);
        ((nvkTextView) text_view).drawable_width = ta.getDimensionPixelSize(R.styleable.nvkTextView_drawable_width, 0);
        ((nvkTextView) text_view).drawable_height = ta.getDimensionPixelSize(R.styleable.nvkTextView_drawable_height, 0);
        ((nvkTextView) text_view).drawable_color = ta.getColor(R.styleable.nvkTextView_drawable_color, ((nvkTextView) text_view).drawable_color);
        ((nvkTextView) text_view).autofill = ta.getBoolean(R.styleable.nvkTextView_autofill , true);
        ((nvkTextView) text_view).gradient_text = ta.getBoolean(R.styleable.nvkTextView_gradient_text, false);
        ((nvkTextView) text_view).gradient_text_start_color = ta.getColor(R.styleable.nvkTextView_gradient_text_start_color, ((nvkTextView) text_view).gradient_text_start_color);
        ((nvkTextView) text_view).gradient_text_end_color = ta.getColor(R.styleable.nvkTextView_gradient_text_end_color, ((nvkTextView) text_view).gradient_text_end_color);
        // RedrawDrawable reads the custom-size flag and the drawable size and colour back through
        // the view's getters, so it must come after all the fields above are assigned.
        if (((nvkTextView) text_view).custom_size_drawable) TextViewUtils.RedrawDrawable(text_view);
        // Linkify only scans the text present at inflation, so text set later gets no links unless
        // SetAutoHtmlLinks is called again.
        if (((nvkTextView) text_view).html_auto_links) TextViewUtils.SetAutoHtmlLinks(text_view, true);
        // Handle custom font
        if (!Strings.isEmptyOrNull(font_asset_file)) {
          ((nvkTextView) text_view).SetFont(font_asset_file);
        } else if (!Strings.isEmptyOrNull(Application.global_font_asset_file)) {
          ((nvkTextView) text_view).SetFont(Application.global_font_asset_file);
        }
        // Only a negative code is applied to the text size here. A zero or positive font_size is
        // stored but does not change the view's size in this method.
        if (((nvkTextView) text_view).font_size < 0) ((nvkTextView) text_view).SetFontSize(((nvkTextView) text_view).font_size);
        // When lined_strikethrough is set, the paint flag is not added, so the paint does not
        // strike the text through; strikethrough_color is only stored on the view.
        if (((nvkTextView) text_view).is_strikethrough && !((nvkTextView) text_view).lined_strikethrough)
          text_view.setPaintFlags(text_view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // The gradient height comes from GetMeasuredFontSize, which reads font_size, so this must
        // run after font_size has its final value.
        if (((nvkTextView) text_view).gradient_text) TextViewUtils.SetGradientText(text_view, ((nvkTextView) text_view).gradient_text_start_color, ((nvkTextView) text_view).gradient_text_end_color);
        // A TextView marquee scrolls only when its text is on a single line, is ellipsized with
        // MARQUEE, and the view is selected or focused; the calls below set up each of these.
        if (((nvkTextView) text_view).is_marquee) {
          text_view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
          // setSingleLine together with setMaxLines(1) keeps the text from wrapping, so it
          // overflows horizontally and there is something to scroll.
          text_view.setSingleLine(true);
          text_view.setMaxLines(1);
          // Selection lets the marquee run even when another view holds focus.
          text_view.setSelected(true);
          // SetMarqueeSpeed also sets is_marquee to true, which is already the case on this path.
          TextViewUtils.SetMarqueeSpeed(text_view, ((nvkTextView) text_view).marquee_speed);
          // A repeat limit of -1 makes the marquee scroll indefinitely instead of stopping after a
          // fixed number of passes.
          text_view.setMarqueeRepeatLimit(-1);
          // Focus is requested as well as selection, so the view also meets the focused condition.
          text_view.requestFocus();
        }
        // Recycled only after every attribute has been read, because the TypedArray cannot be used
        // once recycled.
        ta.recycle();
      } else if (text_view instanceof nvkButton) {
        // Read additional attributes from xml
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.nvkButton);
        // Same sequence as the nvkTextView branch, but the attributes come from the nvkButton
        // styleable.
        final String font_asset_file = ta.getString(R.styleable.nvkButton_font_asset_file);
        ((nvkButton) text_view).stroke_width = ta.getDimensionPixelSize(R.styleable.nvkButton_stroke_width, 0);
        ((nvkButton) text_view).stroke_color = ta.getColor(R.styleable.nvkButton_stroke_color, ((nvkButton) text_view).stroke_color);
        ((nvkButton) text_view).min_text_size = ta.getFloat(R.styleable.nvkButton_min_text_size, ((nvkButton) text_view).min_text_size);
        ((nvkButton) text_view).max_text_size = ta.getFloat(R.styleable.nvkButton_max_text_size, ((nvkButton) text_view).max_text_size);
        ((nvkButton) text_view).max_height = ta.getFloat(R.styleable.nvkButton_view_max_height, ((nvkButton) text_view).max_height);
        // Same float-then-dimension fallback as in the nvkTextView branch.
        try {
          ((nvkButton) text_view).font_size = ta.getFloat(R.styleable.nvkButton_font_size, ((nvkButton) text_view).font_size);
        } catch (Exception e) {
          try {
            ((nvkButton) text_view).font_size = ta.getDimension(R.styleable.nvkButton_font_size, ((nvkButton) text_view).font_size);
          } catch (Exception e1) {
            // On a double failure the button keeps its previous font_size.
            Log.e("TEXT_VIEW_UTILS", "Cannot set font size");
          }
        }
        ((nvkButton) text_view).font_size_multiplier = ta.getFloat(R.styleable.nvkButton_font_size_multiplier, ((nvkButton) text_view).font_size_multiplier);
        ((nvkButton) text_view).is_auto_size = ta.getBoolean(R.styleable.nvkButton_is_auto_size, ((nvkButton) text_view).is_auto_size);
        ((nvkButton) text_view).is_marquee = ta.getBoolean(R.styleable.nvkButton_is_marquee, ((nvkButton) text_view).is_marquee);
        ((nvkButton) text_view).marquee_speed = ta.getFloat(R.styleable.nvkButton_marquee_speed, ((nvkButton) text_view).marquee_speed);
        ((nvkButton) text_view).html_auto_links = ta.getBoolean(R.styleable.nvkButton_html_auto_links, ((nvkButton) text_view).html_auto_links);
        ((nvkButton) text_view).is_strikethrough = ta.getBoolean(R.styleable.nvkButton_is_strikethrough, ((nvkButton) text_view).is_strikethrough);
        ((nvkButton) text_view).lined_strikethrough = ta.getBoolean(R.styleable.nvkButton_lined_strikethrough, ((nvkButton) text_view).lined_strikethrough);
        ((nvkButton) text_view).strikethrough_color = ta.getColor(R.styleable.nvkButton_strikethrough_color, ((nvkButton) text_view).strikethrough_color);
        ((nvkButton) text_view).is_box = ta.getBoolean(R.styleable.nvkButton_is_box, ((nvkButton) text_view).is_box);
        ((nvkButton) text_view).custom_size_drawable = ta.getBoolean(R.styleable.nvkButton_custom_size_drawable, ((nvkButton) text_view).custom_size_drawable);
        ((nvkButton) text_view).drawable_width = ta.getDimensionPixelSize(R.styleable.nvkButton_drawable_width, 0);
        ((nvkButton) text_view).drawable_height = ta.getDimensionPixelSize(R.styleable.nvkButton_drawable_height, 0);
        ((nvkButton) text_view).drawable_color = ta.getColor(R.styleable.nvkButton_drawable_color, ((nvkButton) text_view).drawable_color);
        ((nvkButton) text_view).autofill = ta.getBoolean(R.styleable.nvkButton_autofill , true);
        ((nvkButton) text_view).gradient_text = ta.getBoolean(R.styleable.nvkButton_gradient_text, false);
        ((nvkButton) text_view).gradient_text_start_color = ta.getColor(R.styleable.nvkButton_gradient_text_start_color, ((nvkButton) text_view).gradient_text_start_color);
        ((nvkButton) text_view).gradient_text_end_color = ta.getColor(R.styleable.nvkButton_gradient_text_end_color, ((nvkButton) text_view).gradient_text_end_color);
        // As in the branch above, the drawable step needs the drawable fields that were just read.
        if (((nvkButton) text_view).custom_size_drawable) TextViewUtils.RedrawDrawable(text_view);
        if (((nvkButton) text_view).html_auto_links) TextViewUtils.SetAutoHtmlLinks(text_view, true);
        // Handle custom font
        if (!Strings.isEmptyOrNull(font_asset_file)) {
          ((nvkButton) text_view).SetFont(font_asset_file);
        } else if (!Strings.isEmptyOrNull(Application.global_font_asset_file)) {
          ((nvkButton) text_view).SetFont(Application.global_font_asset_file);
        }
        // Only negative size codes are applied during inflation.
        if (((nvkButton) text_view).font_size < 0) ((nvkButton) text_view).SetFontSize(((nvkButton) text_view).font_size);
        if (((nvkButton) text_view).is_strikethrough && !((nvkButton) text_view).lined_strikethrough)
          text_view.setPaintFlags(text_view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        if (((nvkButton) text_view).gradient_text)
          TextViewUtils.SetGradientText(text_view, ((nvkButton) text_view).gradient_text_start_color, ((nvkButton) text_view).gradient_text_end_color);
        // The marquee setup matches the nvkTextView branch; a button also needs to be selected or
        // focused for the marquee to scroll.
        if (((nvkButton) text_view).is_marquee) {
          text_view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
          text_view.setSingleLine(true);
          text_view.setMaxLines(1);
          text_view.setSelected(true);
          TextViewUtils.SetMarqueeSpeed(text_view, ((nvkButton) text_view).marquee_speed);
          text_view.setMarqueeRepeatLimit(-1);
          text_view.requestFocus();
        }
        // The TypedArray is recycled only after all reads.
        ta.recycle();
      } else if (text_view instanceof nvkEditText) {
        // Read additional attributes from xml
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.nvkEditText);
        // Same sequence again, this time reading the nvkEditText styleable.
        final String font_asset_file = ta.getString(R.styleable.nvkEditText_font_asset_file);
        ((nvkEditText) text_view).stroke_width = ta.getDimensionPixelSize(R.styleable.nvkEditText_stroke_width, 0);
        ((nvkEditText) text_view).stroke_color = ta.getColor(R.styleable.nvkEditText_stroke_color, ((nvkEditText) text_view).stroke_color);
        ((nvkEditText) text_view).min_text_size = ta.getFloat(R.styleable.nvkEditText_min_text_size, ((nvkEditText) text_view).min_text_size);
        ((nvkEditText) text_view).max_text_size = ta.getFloat(R.styleable.nvkEditText_max_text_size, ((nvkEditText) text_view).max_text_size);
        ((nvkEditText) text_view).max_height = ta.getFloat(R.styleable.nvkEditText_view_max_height, ((nvkEditText) text_view).max_height);
        // Same float-then-dimension fallback for font_size.
        try {
          ((nvkEditText) text_view).font_size = ta.getFloat(R.styleable.nvkEditText_font_size, ((nvkEditText) text_view).font_size);
        } catch (Exception e) {
          try {
            ((nvkEditText) text_view).font_size = ta.getDimension(R.styleable.nvkEditText_font_size, ((nvkEditText) text_view).font_size);
          } catch (Exception e1) {
            Log.e("TEXT_VIEW_UTILS", "Cannot set font size");
          }
        }
        ((nvkEditText) text_view).font_size_multiplier = ta.getFloat(R.styleable.nvkEditText_font_size_multiplier, ((nvkEditText) text_view).font_size_multiplier);
        ((nvkEditText) text_view).is_auto_size = ta.getBoolean(R.styleable.nvkEditText_is_auto_size, ((nvkEditText) text_view).is_auto_size);
        ((nvkEditText) text_view).is_marquee = ta.getBoolean(R.styleable.nvkEditText_is_marquee, ((nvkEditText) text_view).is_marquee);
        ((nvkEditText) text_view).marquee_speed = ta.getFloat(R.styleable.nvkEditText_marquee_speed, ((nvkEditText) text_view).marquee_speed);
        ((nvkEditText) text_view).html_auto_links = ta.getBoolean(R.styleable.nvkEditText_html_auto_links, ((nvkEditText) text_view).html_auto_links);
        ((nvkEditText) text_view).is_strikethrough = ta.getBoolean(R.styleable.nvkEditText_is_strikethrough, ((nvkEditText) text_view).is_strikethrough);
        ((nvkEditText) text_view).lined_strikethrough = ta.getBoolean(R.styleable.nvkEditText_lined_strikethrough, ((nvkEditText) text_view).lined_strikethrough);
        ((nvkEditText) text_view).strikethrough_color = ta.getColor(R.styleable.nvkEditText_strikethrough_color, ((nvkEditText) text_view).strikethrough_color);
        ((nvkEditText) text_view).is_box = ta.getBoolean(R.styleable.nvkEditText_is_box, ((nvkEditText) text_view).is_box);
        ((nvkEditText) text_view).custom_size_drawable = ta.getBoolean(R.styleable.nvkEditText_custom_size_drawable, ((nvkEditText) text_view).custom_size_drawable);
        ((nvkEditText) text_view).drawable_width = ta.getDimensionPixelSize(R.styleable.nvkEditText_drawable_width, 0);
        ((nvkEditText) text_view).drawable_height = ta.getDimensionPixelSize(R.styleable.nvkEditText_drawable_height, 0);
        ((nvkEditText) text_view).drawable_color = ta.getColor(R.styleable.nvkEditText_drawable_color, ((nvkEditText) text_view).drawable_color);
        ((nvkEditText) text_view).autofill = ta.getBoolean(R.styleable.nvkEditText_autofill , true);
        ((nvkEditText) text_view).gradient_text = ta.getBoolean(R.styleable.nvkEditText_gradient_text, false);
        ((nvkEditText) text_view).gradient_text_start_color = ta.getColor(R.styleable.nvkEditText_gradient_text_start_color, ((nvkEditText) text_view).gradient_text_start_color);
        ((nvkEditText) text_view).gradient_text_end_color = ta.getColor(R.styleable.nvkEditText_gradient_text_end_color, ((nvkEditText) text_view).gradient_text_end_color);
        // The drawable step again depends on the fields assigned just above.
        if (((nvkEditText) text_view).custom_size_drawable)
          TextViewUtils.RedrawDrawable(text_view);
        if (((nvkEditText) text_view).html_auto_links)
          TextViewUtils.SetAutoHtmlLinks(text_view, true);
        // Handle custom font
        if (!Strings.isEmptyOrNull(font_asset_file)) {
          ((nvkEditText) text_view).SetFont(font_asset_file);
        } else if (!Strings.isEmptyOrNull(Application.global_font_asset_file)) {
          ((nvkEditText) text_view).SetFont(Application.global_font_asset_file);
        }
        // Negative codes become Metrics sizes; other values are only stored.
        if (((nvkEditText) text_view).font_size < 0)
          ((nvkEditText) text_view).SetFontSize(((nvkEditText) text_view).font_size);
        if (((nvkEditText) text_view).is_strikethrough && !((nvkEditText) text_view).lined_strikethrough)
          text_view.setPaintFlags(text_view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        if (((nvkEditText) text_view).gradient_text)
          TextViewUtils.SetGradientText(text_view, ((nvkEditText) text_view).gradient_text_start_color, ((nvkEditText) text_view).gradient_text_end_color);
        // The marquee setup also calls requestFocus on the edit field.
        if (((nvkEditText) text_view).is_marquee) {
          text_view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
          text_view.setSingleLine(true);
          text_view.setMaxLines(1);
          text_view.setSelected(true);
          TextViewUtils.SetMarqueeSpeed(text_view, ((nvkEditText) text_view).marquee_speed);
          text_view.setMarqueeRepeatLimit(-1);
          text_view.requestFocus();
        }
        // Recycled at the end of the branch, after the last read.
        ta.recycle();
      }
    } catch (Exception ex) {
      // An exception anywhere in a branch skips the rest of that branch's steps; it is logged and
      // inflation carries on.
      Log.e("INFLATE_ERROR", ErrorHandler.PrintError(ex));
    }
  }

  // Resizes and tints all four compound drawables to the size and colour the view reports. rect[0]
  // is used as the width and rect[1] as the height, cast to int, so a size of 24.7 becomes 24.
  public static void RedrawDrawable(final TextView text_view) {
    try {
      // Returns early when the view's custom-size option is off, so calls made from elsewhere are
      // no-ops then.
      if (text_view instanceof nvkTextView && !((nvkTextView) text_view).isCustomSizeDrawable()) return;
      if (text_view instanceof nvkEditText && !((nvkEditText) text_view).isCustomSizeDrawable()) return;
      if (text_view instanceof nvkButton && !((nvkButton) text_view).isCustomSizeDrawable()) return;

      // Both values come from the view's own getters rather than straight from the drawable_width,
      // drawable_height and drawable_color fields.
      float[] rect;
      int color;
      if (text_view instanceof nvkTextView) {
        rect = ((nvkTextView) text_view).GetDrawableSize();
        color = ((nvkTextView) text_view).GetDrawableColor();
      } else if (text_view instanceof nvkEditText) {
        rect = ((nvkEditText) text_view).GetDrawableSize();
        color = ((nvkEditText) text_view).GetDrawableColor();
      } else if (text_view instanceof nvkButton) {
        rect = ((nvkButton) text_view).GetDrawableSize();
        color = ((nvkButton) text_view).GetDrawableColor();
      } else return;

      // getCompoundDrawables returns the left, top, right and bottom slots in that order; an empty
      // slot is null and is skipped by the loop.
      final Drawable[] drawables = text_view.getCompoundDrawables();
      if (drawables != null && drawables.length > 0) {
        for (final Drawable drawable : drawables) {
          if (drawable != null) {
            // Bounds start at 0,0, so every drawable is given the same width and height, whatever
            // its intrinsic size.
            drawable.setBounds(0, 0, (int) rect[0], (int) rect[1]);
            DrawableCompat.setTint(drawable, color);
          }
        }
        // setCompoundDrawables, unlike the WithIntrinsicBounds variant, keeps the bounds just set,
        // and setting the drawables again makes the view lay out with the new sizes.
        text_view.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]); // left, top, right, bottom
      }
    } catch (Exception ex) {
      // Failures are printed and swallowed, so a bad size or colour leaves the drawables as they
      // were.
      ErrorHandler.PrintError(ex);
    }
  }

  // A null string is turned into an empty one before Strings.Html parses it, so a null clears the
  // text.
  public static void SetHtmlText(final TextView text_view, final String html_text) {
    text_view.setText(Strings.Html(Strings.NullToEmpty(html_text)));
  }

  // Overload that passes the resource id to Strings.Html instead of a string.
  public static void SetHtmlText(final TextView text_view, final int html_text_resource_id) {
    text_view.setText(Strings.Html(html_text_resource_id));
  }

  // Marks the view as using a gradient, then gives the paint a vertical gradient from y=0 to
  // y=font size. color_start is at the top, and CLAMP holds color_end below that height. For
  // example, font_size -7 gives a gradient TEXT_SIZE_MEDIUM tall.
  public static void SetGradientText(final TextView text_view, final int color_start, final int color_end) {
    if (text_view instanceof nvkTextView) ((nvkTextView) text_view).gradient_text = true;
    else if (text_view instanceof nvkButton) ((nvkButton) text_view).gradient_text = true;
    else if (text_view instanceof nvkEditText) ((nvkEditText) text_view).gradient_text = true;
    // The height is the resolved font_size, not getTextSize, so a size later changed by FitText
    // does not move the gradient. A plain TextView gets a height of 0, because it has no
    // font_size.
    final Shader textShader = new LinearGradient(0f, 0f, 0f, TextViewUtils.GetMeasuredFontSize(text_view),
        new int[]{color_start, color_end},
        new float[]{0f, 1f}, Shader.TileMode.CLAMP);
    // The shader colours everything drawn with this paint in place of the text colour; this method
    // does not request a redraw itself.
    text_view.getPaint().setShader(textShader);
  }

  // Turns the gradient off by installing a one-colour gradient in the current text colour, not by
  // removing the shader.
  public static void SetGradientTextOff(final TextView text_view) {
    // The flag is cleared after this call because SetGradientText sets it to true.
    TextViewUtils.SetGradientText(text_view, text_view.getCurrentTextColor(), text_view.getCurrentTextColor());
    if (text_view instanceof nvkTextView) ((nvkTextView) text_view).gradient_text = false;
    else if (text_view instanceof nvkButton) ((nvkButton) text_view).gradient_text = false;
    else if (text_view instanceof nvkEditText)  ((nvkEditText) text_view).gradient_text = false;
  }

  // Stores the flag, then adds the paint's strikethrough flag only when the flag is on and lined
  // mode is off. In every other case the paint flag is removed if present. For example,
  // is_strikethrough true with lined_strikethrough true clears the paint flag.
  public static void SetStrikethrough(final TextView text_view, final boolean is_strikethrough) {
    if (text_view instanceof nvkTextView) {
      ((nvkTextView) text_view).is_strikethrough = is_strikethrough;
      // The same rule is repeated for each of the three view types; any other TextView is ignored.
      try {
        if (((nvkTextView) text_view).is_strikethrough && !((nvkTextView) text_view).lined_strikethrough)
          text_view.setPaintFlags(text_view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        else if ((text_view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0)
          text_view.setPaintFlags(text_view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
      } catch (Exception ex) {
        // A failure is printed and leaves the paint flags as they were.
        ErrorHandler.PrintError(ex);
      }
    } else if (text_view instanceof nvkEditText) {
      ((nvkEditText) text_view).is_strikethrough = is_strikethrough;
      try {
        if (((nvkEditText) text_view).is_strikethrough && !((nvkEditText) text_view).lined_strikethrough)
          text_view.setPaintFlags(text_view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        else if ((text_view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0)
          text_view.setPaintFlags(text_view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
      } catch (Exception ex) {
        ErrorHandler.PrintError(ex);
      }
    } else if (text_view instanceof nvkButton) {
      ((nvkButton) text_view).is_strikethrough = is_strikethrough;
      try {
        if (((nvkButton) text_view).is_strikethrough && !((nvkButton) text_view).lined_strikethrough)
          text_view.setPaintFlags(text_view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        else if ((text_view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0)
          text_view.setPaintFlags(text_view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
      } catch (Exception ex) {
        ErrorHandler.PrintError(ex);
      }
    }
  }

  // Stores the colour. use_line true also turns on lined mode, but false never turns it off.
  // use_line is then passed on as is_strikethrough. So (true, c) leaves the paint flag off and
  // lined mode on, while (false, c) turns strikethrough off entirely.
  public static void SetStrikethrough(final TextView text_view, final boolean use_line, final int color) {
    if (text_view instanceof nvkTextView) {
      ((nvkTextView) text_view).strikethrough_color = color;
      if (use_line) ((nvkTextView) text_view).lined_strikethrough = true;
    } else if (text_view instanceof nvkEditText) {
      ((nvkEditText) text_view).strikethrough_color = color;
      if (use_line) ((nvkEditText) text_view).lined_strikethrough = true;
    } else if (text_view instanceof nvkButton) {
      ((nvkButton) text_view).strikethrough_color = color;
      if (use_line) ((nvkButton) text_view).lined_strikethrough = true;
    }
    // Because use_line doubles as the on/off switch, this overload can only enable strikethrough
    // in lined mode.
    TextViewUtils.SetStrikethrough(text_view, use_line);
  }

  // Resolves font_size to a size value. Codes -1 to -15 map to the Metrics constants. Any other
  // value, including -16 or -5.5, is returned unchanged, because the comparisons are exact float
  // equality. A plain TextView yields 0.
  public static float GetMeasuredFontSize(final TextView text_view) {
    float font_size = 0;
    if (text_view instanceof nvkTextView) font_size = ((nvkTextView) text_view).font_size;
    else if (text_view instanceof nvkEditText) font_size = ((nvkEditText) text_view).font_size;
    else if (text_view instanceof nvkButton) font_size = ((nvkButton) text_view).font_size;
    // Negative sizes select one of the predefined text sizes
    try {
      // -1 is the smallest preset and -15 the largest, following the order of the Metrics names.
      if (font_size == -1.0f) return Metrics.TEXT_SIZE_PICO;
      else if (font_size == -2.0f) return Metrics.TEXT_SIZE_PICO_TINY;
      else if (font_size == -3.0f) return Metrics.TEXT_SIZE_TINY;
      else if (font_size == -4.0f) return Metrics.TEXT_SIZE_TINY_SMALL;
      else if (font_size == -5.0f) return Metrics.TEXT_SIZE_SMALL;
      else if (font_size == -6.0f) return Metrics.TEXT_SIZE_SMALL_MEDIUM;
      else if (font_size == -7.0f) return Metrics.TEXT_SIZE_MEDIUM;
      else if (font_size == -8.0f) return Metrics.TEXT_SIZE_MEDIUM_LARGE;
      else if (font_size == -9.0f) return Metrics.TEXT_SIZE_LARGE;
      else if (font_size == -10.0f) return Metrics.TEXT_SIZE_LARGE_BIG;
      else if (font_size == -11.0f) return Metrics.TEXT_SIZE_BIG;
      else if (font_size == -12.0f) return Metrics.TEXT_SIZE_BIG_ENORMOUS;
      else if (font_size == -13.0f) return Metrics.TEXT_SIZE_ENORMOUS;
      else if (font_size == -14.0f) return Metrics.TEXT_SIZE_ENORMOUS_GIGA;
      else if (font_size == -15.0f) return Metrics.TEXT_SIZE_GIGA;
    } catch (Exception e) {
      // Do nothing
    }
    // Also reached after a caught exception, in which case the raw field value is returned.
    return font_size;
  }

  // Stores the raw value, code included, in font_size, so GetMeasuredFontSize can resolve it
  // later. Then it applies the resolved size through Views.SetTextSize. For example, -9 stores -9
  // and applies TEXT_SIZE_LARGE, while 18 stores and applies 18.
  public static void SetFontSize(final TextView text_view, final float font_size) {
    if (text_view instanceof nvkTextView) ((nvkTextView) text_view).font_size = font_size;
    else if (text_view instanceof nvkEditText) ((nvkEditText) text_view).font_size = font_size;
    else if (text_view instanceof nvkButton) ((nvkButton) text_view).font_size = font_size;
    // Negative sizes select one of the predefined text sizes
    try {
      // Every value, including a non-code negative one such as -16, ends in exactly one
      // Views.SetTextSize call.
      if (font_size == -1.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_PICO);
      else if (font_size == -2.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_PICO_TINY);
      else if (font_size == -3.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_TINY);
      else if (font_size == -4.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_TINY_SMALL);
      else if (font_size == -5.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_SMALL);
      else if (font_size == -6.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_SMALL_MEDIUM);
      else if (font_size == -7.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_MEDIUM);
      else if (font_size == -8.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_MEDIUM_LARGE);
      else if (font_size == -9.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_LARGE);
      else if (font_size == -10.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_LARGE_BIG);
      else if (font_size == -11.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_BIG);
      else if (font_size == -12.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_BIG_ENORMOUS);
      else if (font_size == -13.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_ENORMOUS);
      else if (font_size == -14.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_ENORMOUS_GIGA);
      else if (font_size == -15.0f) Views.SetTextSize(text_view, Metrics.TEXT_SIZE_GIGA);
      else Views.SetTextSize(text_view, font_size);
    } catch (Exception e) {
      // Do nothing
    }
  }

  // Applies a preset by enum. Unlike the float overload, it does not update font_size, so
  // GetMeasuredFontSize and the gradient height do not see the change. A null size makes the
  // switch throw, which the catch swallows, and nothing changes.
  public static void SetFontSize(final TextView text_view, final Metrics.TextSize size) {
    try {
      // Each case mirrors one negative code of the float overload, from PICO (-1) to GIGA (-15).
      switch (size) {
        case PICO:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_PICO);
          break;
        case PICO_TINY:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_PICO_TINY);
          break;
        case TINY:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_TINY);
          break;
        case TINY_SMALL:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_TINY_SMALL);
          break;
        case SMALL:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_SMALL);
          break;
        case SMALL_MEDIUM:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_SMALL_MEDIUM);
          break;
        case MEDIUM:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_MEDIUM);
          break;
        case MEDIUM_LARGE:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_MEDIUM_LARGE);
          break;
        case LARGE:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_LARGE);
          break;
        case LARGE_BIG:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_LARGE_BIG);
          break;
        case BIG:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_BIG);
          break;
        case BIG_ENORMOUS:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_BIG_ENORMOUS);
          break;
        case ENORMOUS:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_ENORMOUS);
          break;
        case ENORMOUS_GIGA:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_ENORMOUS_GIGA);
          break;
        case GIGA:
          Views.SetTextSize(text_view, Metrics.TEXT_SIZE_GIGA);
          break;
        // An enum value with no case leaves the size unchanged.
        default:
          break;
      }
    } catch (Exception e) {
      // Do nothing
    }
  }

  // Stores the flag. Only true changes the view. false leaves any ellipsize, single-line setting
  // and selection in place, so a running marquee is not stopped. Unlike Initialize, this method
  // sets neither the speed nor the repeat limit.
  public static void SetMarquee(final TextView text_view, final boolean marqee) {
    if (text_view instanceof nvkTextView) {
      ((nvkTextView) text_view).is_marquee = marqee;
    } else if (text_view instanceof nvkEditText) {
      ((nvkEditText) text_view).is_marquee = marqee;
    } else if (text_view instanceof nvkButton) {
      ((nvkButton) text_view).is_marquee = marqee;
    }
    // The same single-line, ellipsize and selection setup that Initialize uses, minus the speed
    // and repeat limit.
    if (marqee) {
      text_view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      text_view.setSingleLine(true);
      text_view.setMaxLines(1);
      text_view.setSelected(true);
      text_view.requestFocus();
    }
  }

  // Marks the view as a marquee even if SetMarquee was never called, then hands the speed to
  // Views.SetMarqueeSpeed.
  public static void SetMarqueeSpeed(final TextView text_view, final float speed_of_seconds) {
    if (text_view instanceof nvkTextView) {
      ((nvkTextView) text_view).is_marquee = true;
    } else if (text_view instanceof nvkEditText) {
      ((nvkEditText) text_view).is_marquee = true;
    } else if (text_view instanceof nvkButton) {
      ((nvkButton) text_view).is_marquee = true;
    }
    // The speed is applied to any TextView, custom type or not.
    Views.SetMarqueeSpeed(text_view, speed_of_seconds);
  }

  // Clears the auto-size flag and redraws. The current text size, for example one left by FitText,
  // stays as it is.
  public static void SetAutoSizeOff(final TextView text_view) {
    if (text_view instanceof nvkTextView) {
      ((nvkTextView) text_view).is_auto_size = false;
    } else if (text_view instanceof nvkEditText) {
      ((nvkEditText) text_view).is_auto_size = false;
    } else if (text_view instanceof nvkButton) {
      ((nvkButton) text_view).is_auto_size = false;
    }
    try {
      // invalidate only schedules a redraw; it does not request a new layout.
      text_view.invalidate();
    } catch (Exception ex) {
      // Do nothing
    }
  }

  // Loads a Typeface from the app's assets through Application.context and stores it in the view's
  // font field before applying it. An empty or null name skips loading and re-applies the font
  // stored earlier, if there is one.
  public static void SetFont(final TextView text_view, final String font_asset_file) {
    try {
      if (text_view instanceof nvkTextView) {
        // If the asset is missing, createFromAsset throws. The field then keeps the old font, and
        // the throw skips setTypeface in this call.
        if (!Strings.isEmptyOrNull(font_asset_file)) {
          ((nvkTextView) text_view).font = Typeface.createFromAsset(Application.context.getAssets(), font_asset_file);
        }
        // A null font field, meaning no font was ever loaded, leaves the typeface unchanged.
        if (((nvkTextView) text_view).font != null) {
          text_view.setTypeface(((nvkTextView) text_view).font);
        }
      } else if (text_view instanceof nvkEditText) {
        if (!Strings.isEmptyOrNull(font_asset_file)) {
          ((nvkEditText) text_view).font = Typeface.createFromAsset(Application.context.getAssets(), font_asset_file);
        }
        if (((nvkEditText) text_view).font != null) {
          text_view.setTypeface(((nvkEditText) text_view).font);
        }
      } else if (text_view instanceof nvkButton) {
        if (!Strings.isEmptyOrNull(font_asset_file)) {
          ((nvkButton) text_view).font = Typeface.createFromAsset(Application.context.getAssets(), font_asset_file);
        }
        if (((nvkButton) text_view).font != null) {
          text_view.setTypeface(((nvkButton) text_view).font);
        }
      }
    } catch (Exception ex) {
      // Failures, such as a missing asset, are printed and swallowed.
      ErrorHandler.PrintError(ex);
    }
  }

  // Stores the flag. When it is true, turns web addresses, email addresses, phone numbers and the
  // other Linkify.ALL patterns in the current text into link spans. false only stores the flag;
  // links already added stay.
  public static void SetAutoHtmlLinks(final TextView text_view, final boolean auto_html_links) {
    if (text_view instanceof nvkTextView) {
      ((nvkTextView) text_view).html_auto_links = auto_html_links;
    } else if (text_view instanceof nvkEditText) {
      ((nvkEditText) text_view).html_auto_links = auto_html_links;
    } else if (text_view instanceof nvkButton) {
      ((nvkButton) text_view).html_auto_links = auto_html_links;
    }
    if (auto_html_links) {
      try {
        // Linkify works on the text present now, so later setText calls need this method again to
        // get links.
        Linkify.addLinks(text_view, Linkify.ALL);
        // LinkMovementMethod lets taps on the spans open the links; without it the links would
        // show but not respond.
        text_view.setMovementMethod(LinkMovementMethod.getInstance());
      } catch (Exception e) {
        // Do nothing
      }
    }
  }

  // Shrinks the text size in 1px steps from max_text_size until the width of text, times
  // font_size_multiplier, fits the view's measured width, or until min_text_size is reached. A
  // multiplier above 1 makes the fit stricter.
  public static void FitText(final TextView text_view, final String text) {
    // While a fit on this view is running, a further call returns at once instead of starting a
    // nested loop.
    if (text_view instanceof nvkTextView) {
      if (((nvkTextView) text_view).in_fit_process) return;
      ((nvkTextView) text_view).in_fit_process = true;
      // Both bounds are used as pixel sizes. If max_text_size is at or below min_text_size, the
      // loop never runs and max_text_size is applied.
      float try_size = ((nvkTextView) text_view).max_text_size;
      try {
        // Before the first layout the measured width is 0, which would leave nothing to fit into.
        // The view is measured once from its layout params, as a parent the size of the screen
        // would measure it, to get a width.
        if (text_view.getMeasuredWidth() == 0) text_view.measure(ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(Metrics.screenWidth, View.MeasureSpec.EXACTLY), 0, text_view.getLayoutParams().width), ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(Metrics.screenHeight, View.MeasureSpec.EXACTLY), 0, text_view.getLayoutParams().height));
        // This measured width is the target the text must fit into.
        final int target_width = text_view.getMeasuredWidth();
        // The maximum is set first so that the paint measures at that size before the loop's first
        // test.
        text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, try_size);
        // measureText reads the paint, which each setTextSize updates. For example, with max 40,
        // min 12, multiplier 1 and a target of 300: text 420px wide at 40px narrows by about
        // 10.5px per step, so the loop stops at 28px (294px).
        while (try_size > ((nvkTextView) text_view).min_text_size &&
            (int) (text_view.getPaint().measureText(text) * ((nvkTextView) text_view).font_size_multiplier) > target_width) {
          try_size -= 1;
          // When a step reaches the minimum, the size is clamped and the loop exits; the size is
          // applied below.
          if (try_size <= ((nvkTextView) text_view).min_text_size) {
            try_size = ((nvkTextView) text_view).min_text_size;
            break;
          }
          text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, try_size);
        }
      } catch (Exception ex) {
        // Do nothing
      }
      // Applied outside the try so that a size is set even after an exception, such as missing
      // layout params. The in_fit_process flag is reset on the next line.
      text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, try_size);
      ((nvkTextView) text_view).in_fit_process = false;
    } else if (text_view instanceof nvkEditText) {
      // Same fitting loop for an nvkEditText, with the same re-entry guard and the same one-time
      // measure before the first layout.
      if (((nvkEditText) text_view).in_fit_process) return;
      ((nvkEditText) text_view).in_fit_process = true;
      // Starts from this view's own max_text_size.
      float try_size = ((nvkEditText) text_view).max_text_size;
      try {
        if (text_view.getMeasuredWidth() == 0) text_view.measure(ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(Metrics.screenWidth, View.MeasureSpec.EXACTLY), 0, text_view.getLayoutParams().width), ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(Metrics.screenHeight, View.MeasureSpec.EXACTLY), 0, text_view.getLayoutParams().height));
        final int target_width = text_view.getMeasuredWidth();
        text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, try_size);
        while (try_size > ((nvkEditText) text_view).min_text_size &&
            (int) (text_view.getPaint().measureText(text) * ((nvkEditText) text_view).font_size_multiplier) > target_width) {
          // Shrinks by 1px per pass, as in the first branch.
          try_size -= 1;
          if (try_size <= ((nvkEditText) text_view).min_text_size) {
            try_size = ((nvkEditText) text_view).min_text_size;
            break;
          }
          text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, try_size);
        }
      } catch (Exception ex) {
        // Do nothing
      }
      // The final size is applied whether or not the loop completed.
      text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, try_size);
      ((nvkEditText) text_view).in_fit_process = false;
    } else if (text_view instanceof nvkButton) {
      // Same fitting loop for an nvkButton.
      if (((nvkButton) text_view).in_fit_process) return;
      ((nvkButton) text_view).in_fit_process = true;
      float try_size = ((nvkButton) text_view).max_text_size;
      try {
        if (text_view.getMeasuredWidth() == 0) text_view.measure(ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(Metrics.screenWidth, View.MeasureSpec.EXACTLY), 0, text_view.getLayoutParams().width), ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(Metrics.screenHeight, View.MeasureSpec.EXACTLY), 0, text_view.getLayoutParams().height));
        final int target_width = text_view.getMeasuredWidth();
        text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, try_size);
        while (try_size > ((nvkButton) text_view).min_text_size &&
            (int) (text_view.getPaint().measureText(text) * ((nvkButton) text_view).font_size_multiplier) > target_width) {
          try_size -= 1;
          // Clamps at min_text_size, so the button never goes below it.
          if (try_size <= ((nvkButton) text_view).min_text_size) {
            try_size = ((nvkButton) text_view).min_text_size;
            break;
          }
          text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, try_size);
        }
      } catch (Exception ex) {
        // Do nothing
      }
      // The last applied size stands, and the guard is reset after it.
      text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, try_size);
      ((nvkButton) text_view).in_fit_process = false;
    }
  }

  // Only stores the bounds and multiplier and requests a redraw; no resizing happens in this
  // method. FitText uses the bounds as pixel sizes.
  public static void SetAutoSize(final TextView text_view, final float min_text_size, final float max_text_size,
                                 final float font_size_multiplier) {
    // Sets is_auto_size to true every time. SetAutoSizeOff clears it again, and Initialize can
    // also set it from XML.
    if (text_view instanceof nvkTextView) {
      ((nvkTextView) text_view).is_auto_size = true;
      ((nvkTextView) text_view).min_text_size = min_text_size;
      ((nvkTextView) text_view).max_text_size = max_text_size;
      ((nvkTextView) text_view).font_size_multiplier = font_size_multiplier;
    } else if (text_view instanceof nvkEditText) {
      ((nvkEditText) text_view).is_auto_size = true;
      ((nvkEditText) text_view).min_text_size = min_text_size;
      ((nvkEditText) text_view).max_text_size = max_text_size;
      ((nvkEditText) text_view).font_size_multiplier = font_size_multiplier;
    } else if (text_view instanceof nvkButton) {
      ((nvkButton) text_view).is_auto_size = true;
      ((nvkButton) text_view).min_text_size = min_text_size;
      ((nvkButton) text_view).max_text_size = max_text_size;
      ((nvkButton) text_view).font_size_multiplier = font_size_multiplier;
    }
    try {
      // invalidate only redraws; applying the new bounds is left to later fitting.
      text_view.invalidate();
    } catch (Exception ex) {
      // Do nothing
    }
  }

  // Gives every view in the group the smallest text size found among them. An empty or null array
  // does nothing. A null element makes the first loop throw, which the catch swallows, and nothing
  // is scheduled.
  public static void AutoSizeGroup(final TextView[] group) {
    if (group == null || group.length == 0) return;
    try {
      for (int i = 0; i < group.length; i++) {
        // Each text is set again as a plain String, so any styling spans on it are not kept;
        // setting the text lets each view re-measure.
        group[i].setText(group[i].getText().toString());
      }
      // The comparison runs later, 100 ms on the UI thread, rather than right after setText, so
      // that any re-measuring set off by setText can happen first.
      Threads.RunOnUIDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            // Starts at 1000px, so if every view is larger than that, the group is set to 1000px.
            // For example, sizes 36, 30 and 42 all become 30.
            float min_size = 1000.0f;
            for (int i = 0; i < group.length; i++) {
              if (min_size > group[i].getTextSize()) min_size = group[i].getTextSize();
            }
            for (int i = 0; i < group.length; i++) {
              // getTextSize returns pixels, so the size is set back in pixel units.
              group[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, min_size);
              if (group[i] instanceof nvkTextView) {
                // Setting min and max to the same size pins it, so a later FitText cannot change
                // it; each view keeps its own multiplier.
                TextViewUtils.SetAutoSize(group[i], min_size, min_size, ((nvkTextView) group[i]).font_size_multiplier);
              } else if (group[i] instanceof nvkEditText) {
                TextViewUtils.SetAutoSize(group[i], min_size, min_size, ((nvkEditText) group[i]).font_size_multiplier);
              } else if (group[i] instanceof nvkButton) {
                TextViewUtils.SetAutoSize(group[i], min_size, min_size, ((nvkButton) group[i]).font_size_multiplier);
              }
              group[i].requestLayout();
            }
          } catch (Exception e) {
            // An error inside the delayed task is printed and leaves the sizes applied up to that
            // point.
            ErrorHandler.PrintError(e);
          }
        }
      }, 100L);
    } catch (Exception ex) {
      ErrorHandler.PrintError(ex);
    }
  }

  // Selects the whole text of the field. A null field does nothing.
  public static void SelectAll(final EditText text_view) {
    if (text_view != null) {
      // Posting defers the selection until the field's queued work has run. The end index is read
      // when the task runs, so text set between post and run is fully selected.
      text_view.post(() -> text_view.setSelection(0, Strings.NullToEmpty(text_view.getText().toString()).length()));
    }
  }

}
