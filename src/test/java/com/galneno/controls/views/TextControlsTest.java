/*
 * Checks that the three text controls read the library's custom XML attributes the same way. attrs
 * builds a shared attribute set, optionally extended by pairs of id and value. Each control is
 * built from it and checked for text size, strikethrough, gradient shader, links, drawable bounds,
 * and colour after drawing. Further cases cover a font size given as a theme float, marquee
 * ellipsizing, and auto-sizing both after a measure pass and before any layout, with the two sizes
 * compared.
 */
package com.galneno.controls.views;

import static com.galneno.controls.UiTestSupport.activity;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Metrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** L25: nvkTextView, nvkButton and nvkEditText take the library's XML attributes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextControlsTest {

    /**
     * extra holds pairs: an attribute id written as a decimal string, then its value. An odd count
     * makes extra[i + 1] throw.
     */
    private static AttributeSet attrs(String... extra) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "see http://127.0.0.1/page")
                .addAttribute(android.R.attr.drawableLeft, "@drawable/bullet_on")
                .addAttribute(R.attr.font_size, "-7")
                .addAttribute(R.attr.stroke_width, "3px")
                .addAttribute(R.attr.is_strikethrough, "true")
                .addAttribute(R.attr.gradient_text, "true")
                .addAttribute(R.attr.html_auto_links, "true")
                .addAttribute(R.attr.custom_size_drawable, "true")
                .addAttribute(R.attr.drawable_width, "10px")
                .addAttribute(R.attr.drawable_height, "12px");
        // The index steps by 2, one whole pair at a time.
        for (int i = 0; i < extra.length; i += 2)
            builder.addAttribute(Integer.parseInt(extra[i]), extra[i + 1]);
        return builder.build();
    }

    @Test
    public void xmlAttributesApplyToEachTextControl() {
        Activity activity = activity();
        // Each control gets its own attribute set, since every call to attrs builds a new one.
        TextView[] views = {new nvkTextView(activity, attrs()), new nvkButton(activity, attrs()), new nvkEditText(activity, attrs())};
        for (TextView view : views) {
            String name = view.getClass().getSimpleName();
            // The preset code -7 is Metrics' medium size.
            assertEquals(name, Metrics.TEXT_SIZE_MEDIUM, view.getTextSize(), 0.5f);
            assertTrue(name, (view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
            // gradient_text leaves a LinearGradient shader on the text paint.
            assertTrue(name, view.getPaint().getShader() instanceof LinearGradient);
            // html_auto_links turns the one address in the text into a URL span, so getUrls has
            // exactly one entry.
            assertEquals(name, 1, view.getUrls().length);
            // With custom_size_drawable set, the left drawable's bounds take the 10 × 12 px from
            // drawable_width and drawable_height.
            assertEquals(name, 10, view.getCompoundDrawables()[0].getBounds().width());
            assertEquals(name, 12, view.getCompoundDrawables()[0].getBounds().height());
            // Drawn with its stroke, the view keeps its disabled colour.
            view.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{Color.GRAY, Color.BLUE}));
            view.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
            // An empty state set matches the first entry, {-state_enabled}, so GRAY comes back
            // only if the view still holds this colour list after drawing with a stroke.
            assertEquals(name, Color.GRAY, view.getTextColors().getColorForState(new int[0], 0));
        }
        // stroke_width "3px" reads back as 3 through GetStrokeWidth, which is checked only on the
        // nvkTextView.
        assertEquals(3f, ((nvkTextView) views[0]).GetStrokeWidth(), 0f);
        // aapt compiles a code such as -7 as a float, which the builder above gives as a dimension;
        // a theme float has the float type, and must not stop the button's set-up.
        nvkButton floatSize = new nvkButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.font_size, "?android:attr/disabledAlpha").addAttribute(R.attr.is_strikethrough, "true").build());
        // Strikethrough comes from the same attribute set, so finding it set shows that set-up
        // went on past the font size.
        assertTrue((floatSize.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        nvkTextView marquee = new nvkTextView(activity, attrs("" + R.attr.is_marquee, "true"));
        // is_marquee sets the ellipsize mode to MARQUEE.
        assertEquals(TextUtils.TruncateAt.MARQUEE, marquee.getEllipsize());

        // Auto size shrinks a long text from max_text_size until it fits the width.
        nvkTextView fitted = new nvkTextView(activity, attrs("" + R.attr.is_auto_size, "true", "" + R.attr.min_text_size, "8", "" + R.attr.max_text_size, "40"));
        fitted.setText("a text far too long for one hundred pixels");
        // The width is exactly 100 px and the height at most 100 px; the text is fitted to that
        // width.
        fitted.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        assertTrue(fitted.getTextSize() < 40f && fitted.getTextSize() >= 8f);
        // Before its first layout, a view 100 px wide fits the text to the same size.
        nvkTextView early = new nvkTextView(activity, attrs("" + R.attr.is_auto_size, "true", "" + R.attr.min_text_size, "8", "" + R.attr.max_text_size, "40"));
        early.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        early.setText("a text far too long for one hundred pixels");
        // Zero tolerance: both routes must reach the very same size.
        assertEquals(fitted.getTextSize(), early.getTextSize(), 0f);
    }
}
