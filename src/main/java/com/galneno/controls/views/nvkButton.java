package com.galneno.controls.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

/**
 * @description : A button that can auto size its text, stroke its text, show a strikethrough, show html formatted text, use gradient text, act as a marquee or be a box.
 * The size of the drawable next to the text can be customized.
 *
 * */
public class nvkButton extends AppCompatButton   implements CommonViewInterface
{
    public static final Class super_class = AppCompatButton.class;
    protected Typeface font = null; //custom font
    protected int stroke_color = Color.BLACK; //the stroke color for the text.
    protected int drawable_color = Color.BLACK; //color of the drawable
    protected float stroke_width = 0; //the stroke with for the text.
    protected float min_text_size = 8; //minimum font size if autosize is true
    protected float max_text_size = 25; //maximum font size if autosize is true
    protected float max_height = -1;    //maximum  height control size
    protected float font_size = 0;
    protected float font_size_multiplier = 1; //used when autofit is on, after the min / max text sizes have been determined.
    protected float marquee_speed = 30; //marquee speed
    protected float drawable_width = 0, drawable_height = 0; //the size of the drawable left of the button text.
    protected boolean custom_size_drawable = false; //if we want the drawable to have custom sizes.
    protected boolean is_auto_size = false,is_marquee = false,is_box = false; //geometric properties
    protected boolean is_strikethrough = false, lined_strikethrough = false; //if the text has a strikethrough
    protected boolean in_fit_process = false; //if we are in fit process, so onTextChanged and onSizeChanged do not fit again
    protected boolean html_auto_links = false; //if urls in the text should be clickable
    protected int strikethrough_color = Color.GRAY;
    protected boolean autofill = true; //if the view supports text autofill.
    protected boolean gradient_text = false; //if gradient text is applied.
    protected int gradient_text_start_color = Color.BLACK, gradient_text_end_color = Color.BLACK;
    /**
     * This constructor skips Initialize, so every field keeps its declared default.
     */
    public nvkButton(Context context) { super(context); }
    public nvkButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Initialize(context, attrs);
    }

    public nvkButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        Initialize(context, attrs);
    }
    private void Initialize(Context context, AttributeSet attrs)
    {
        TextViewUtils.Initialize(this, context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // When fitting, the super call is skipped. While in_fit_process is set, the size change
        // goes to super as usual.
        if (is_auto_size && !in_fit_process)  TextViewUtils.FitText(this, this.getText().toString());
        else super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Empty text is never fitted and goes straight to super.
        if (text.length() > 0 && is_auto_size && !in_fit_process) TextViewUtils.FitText(this, text.toString());
        else super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    /**
     * Fits the text if auto size is on, makes the view square if it is a box,
     * else limits its height to the max height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // This must come first, so that the measured width and height exist for the checks below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (is_auto_size && !in_fit_process) FitText(this.getText().toString()); //fix the size of the font!
        if (is_box)
        {
            // The larger side wins, e.g. 120 x 80 becomes 120 x 120. The box rule takes precedence
            // over max_height.
            int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
            // An already square measure is left as it is; dimensions are only set when the sides
            // differ.
            if (this.getMeasuredWidth() != this.getMeasuredHeight())
            {
                this.setMeasuredDimension(size, size);
                Views.SetDimensions(this, size, size);
            }
        }
        else if (max_height > 0 && getMeasuredHeight() > max_height) setMeasuredDimension(getMeasuredWidth(), (int) max_height);
    }

    /**
     * Get the size of the drawble left of the button text.
     * */
    public float[] GetDrawableSize() { return new float[]{drawable_width, drawable_height}; }
    public float GetDrawableWidth() { return drawable_width; }
    public float GetDrawableHeight() { return drawable_height; }
    public boolean isCustomSizeDrawable() { return  custom_size_drawable; }
    public int  GetDrawableColor()  { return drawable_color;  }
    public void SetDrawableColor(int color) { drawable_color = color; TextViewUtils.RedrawDrawable(this);  }
    public void SetCustomSizeDrawable(boolean yesno) { custom_size_drawable = yesno; TextViewUtils.RedrawDrawable(this);  } //enable or disable the custom drawable size
    /**
     * Set the drawables to the size given.
     */
    public void SetCustomSizeDrawable(float size) { SetCustomSizeDrawable(size, size); }
    public void SetCustomSizeDrawable(float width, float height)
    {
        this.custom_size_drawable = true;
        drawable_height = height;
        drawable_width = width;
        TextViewUtils.RedrawDrawable(this);
    }
    /**
     *  Set the text as html
     */  
    public void SetHtmlText(String text)
    {
       TextViewUtils.SetHtmlText(this, text);
    }
    /**
     * Load html text from resource.
     *
     */   
    public void SetHtmlText( int res_id)
    {
        TextViewUtils.SetHtmlText(this, res_id);
    }

    /**
     * Set if the text will have a strikethrough.
     */
    public void SetStrikethrough(boolean strikethrough) { TextViewUtils.SetStrikethrough(this, strikethrough);  }
    public void SetStrikethrough(boolean lined_strikethrough, int color) { TextViewUtils.SetStrikethrough(this, lined_strikethrough,color); }
    /**
     * Set the text size to this value for this control.
     */
    public void SetFontSize(float font_size)
    {
        TextViewUtils.SetFontSize(this, font_size);
    }

    /**
     * Set the max height of the control.
     */
    public void SetMaxHeight(float max_height) { this.max_height = max_height;  }
    public float GetMaxHeight() { return max_height; }
    /**
     * Set the font size to a value specified by the defined textSize
     */
    public void SetFontSize(Metrics.TextSize text_size)
    {
        TextViewUtils.SetFontSize(this, text_size);
    }

    /**
     * Set the text color to a gradient.
     */
    public void SetGradientText(int start_color, int end_color)
    {
        TextViewUtils.SetGradientText(this, start_color, end_color);
    }

    public void SetGradientTextOff()
    {
        TextViewUtils.SetGradientTextOff(this);
    }

    /**
     * Set the text to scroll as a marquee
     */
    public void SetMarquee(boolean select)
    {
        TextViewUtils.SetMarquee(this, select);
    }

    /**
     * Set the speed of the marquee.
     */
    public void SetMarqueeSpeed(float speed)
    {
        marquee_speed = speed;
        TextViewUtils.SetMarqueeSpeed(this, speed);
    }
    /**
     * Update the font size to fit within the bounds of this view.
     */
    private void FitText(String text)
    {
        TextViewUtils.FitText(this, text);
    }

    /**
     * Set the text to auto size to the dimensions of the view.
     */
    public void SetAutoSize(float min_text_size, float max_text_size)
    {
        // Uses the current font_size_multiplier as the scale.
        TextViewUtils.SetAutoSize(this, min_text_size, max_text_size, font_size_multiplier);
    }

    public void SetAutoSize(float min_text_size, float max_text_size, float font_scale)
    {
        TextViewUtils.SetAutoSize(this, min_text_size, max_text_size, font_scale);
    }

    public void SetAutoSizeOff()
    {
       TextViewUtils.SetAutoSizeOff(this);
    }

    /**
     * Change the typeface to the font of the given asset file.
     */
    public void SetFont(String font_asset_file)
    {
        TextViewUtils.SetFont(this, font_asset_file);
    }

    /**
     * Return the custom font of this control. Null if none is set.
     */
    public Typeface GetFont() { return font; }

    /**
     * The textview can be stroked.
     * */
    public void SetStroke(int color, float width)
    {
        // Shows from the next draw onward; a width of 0 or less turns stroking off.
        stroke_color = color; //assign our stroke color, and its width
        stroke_width = width;
    }
    public int GetStrokeColor() { return stroke_color; }
    public float GetStrokeWidth() { return stroke_width; }
    /**
     * When drawing the text we add a stroke around it in the STROKE style of the paint.
     * */
    @Override
    protected void onDraw(Canvas canvas)
    {
        Paint paint = this.getPaint(); //get the paintbrush
        if (stroke_width > 0) //if there is stroking
        {
            ColorStateList colors = this.getTextColors(); //the color list of the View.
            // The text color is swapped only for the outline pass, and the original color is
            // restored right after.
            this.setTextColor(stroke_color); //change the color to the stroke color.
            paint.setStrokeWidth(stroke_width); //stroke width
            paint.setStyle(Paint.Style.STROKE);
            // The outline pass uses STROKE style and is drawn beneath the fill pass that follows.
            super.onDraw(canvas); //draw the stroke.
            this.setTextColor(colors); //restore the color list
            paint.setStrokeWidth(0); //set back the stroke width to 0
            paint.setStyle(Paint.Style.FILL); //and the paint style
            super.onDraw(canvas); //draw the fill text.
        }
        if (is_strikethrough && this.lined_strikethrough)
        {
            paint.setColor(strikethrough_color);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(2);
            // Draws a diagonal from the lower left to the upper right. It comes before the last
            // text pass, so the text is painted over it.
            canvas.drawLine(getPaddingLeft(), getHeight() - getPaddingTop() - getPaddingBottom(), getWidth() - getPaddingLeft() - getPaddingRight(), getPaddingTop(), paint);
        }
        super.onDraw(canvas); //draw the fill text.
    }

    /**
     * Enable or disable clickable links in the html text.
     * */
    public void setAutoHtmlLinks(boolean active)
    {
        TextViewUtils.SetAutoHtmlLinks(this, active);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // TextView starts and stops its marquee on focus changes; skipping super while in marquee
        // mode keeps the text scrolling after focus is lost.
        if (this.is_marquee) return;
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        // The same applies to window focus, e.g. when another window covers this one.
        if (this.is_marquee) return;
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public int getAutofillType() {
        // AUTOFILL_TYPE_NONE keeps the autofill service from offering values for this view.
        return autofill?AUTOFILL_TYPE_TEXT : AUTOFILL_TYPE_NONE;
    }

    @Override
    public void ForceDestroy() { }

    public boolean isAutoSized()   { return is_auto_size;  }
}
