/*
 * Extends the AppCompat text view with an outlined stroke pass, a drawn strikethrough line, square
 * ("box") measuring, a height cap, text fitting, custom drawable sizing and colour, gradient text,
 * marquee and HTML text. Its state lives in the protected fields, and the measure, size, text and
 * draw hooks read those fields directly. Most public setters pass the view itself to
 * TextViewUtils. The exceptions are the drawable setters, SetStroke and SetMaxHeight, which write
 * the fields themselves. The in_fit_process flag keeps the size, text and measure hooks from
 * starting another fit while one is already running.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

public class nvkTextView extends androidx.appcompat.widget.AppCompatTextView {
    public final static Class super_class = AppCompatTextView.class;
    protected Typeface font = null;
    protected int stroke_color = Color.BLACK;
    protected int drawable_color = Color.BLACK;
    protected float stroke_width = 0.0f;
    protected float min_text_size = 8.0f;
    protected float max_text_size = 25.0f;
    /**
     * A value of -1 or anything not above 0 means no cap, because onMeasure clips only when
     * max_height is greater than 0.
     */
    protected float max_height = -1;
    protected float  font_size = 0.0f;
    protected float  font_size_multiplier = 1.0f;
    protected float marquee_speed = 30f;
    protected float drawable_width = 0;
    protected float drawable_height = 0;
    protected boolean custom_size_drawable = false;
    protected boolean is_auto_size = false;
    protected boolean is_marquee = false;
    protected boolean is_box = false;
    protected boolean is_strikethrough = false;
    protected boolean lined_strikethrough = false;
    protected boolean in_fit_process = false;
    protected boolean html_auto_links = false;
    protected int strikethrough_color = Color.GRAY;
    protected boolean autofill = true;

    protected boolean gradient_text = false;
    protected int gradient_text_start_color = Color.BLACK;
    protected int gradient_text_end_color = Color.BLACK;

    /**
     * No attribute set is given here, so Initialize is never run and every field keeps its
     * declared default.
     */
    public nvkTextView(Context context) {
        super(context);
    }

    public nvkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context, attrs);
    }

    public nvkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize(context, attrs);
    }


    private void Initialize(Context context, AttributeSet attrs){
        TextViewUtils.Initialize(this, context, attrs);
    }



    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // While auto sizing is on and no fit is running, the text is refitted and the base class
        // call is skipped. Otherwise only the base class handles the size change.
        if(is_auto_size && !in_fit_process)
            TextViewUtils.FitText(this, getText().toString());
        else super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        // Empty text is never fitted, so clearing the text always reaches the base class.
        if(text.length() > 0 && is_auto_size && !in_fit_process)
            TextViewUtils.FitText(this, text.toString());
        else super.onTextChanged(text, start, before, after);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Fitting runs after the base measure and before the box and cap checks, so those checks
        // read the measured size left after fitting.
        if(is_auto_size && !in_fit_process) FitText(getText().toString());

        if(is_box) {
            // The larger side wins; for example, a measured 120x80 becomes 120x120. The dimensions
            // are also written back through Views.SetDimensions, so later layouts start from the
            // square size.
            int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
            if(getMeasuredWidth() != getMeasuredHeight()){
                setMeasuredDimension(size, size);
                Views.SetDimensions(this, size, size);
            }
        } else if(max_height > 0 && getMeasuredHeight() > max_height) {
            setMeasuredDimension(getMeasuredWidth(), (int)max_height);
        }
    }



    /**
     * A new array is built on each call as {width, height}, so writing into it does not change the
     * view.
     */
    public float[] GetDrawableSize(){
        return new float[] {drawable_width,drawable_height};
    }

    public float GetDrawableWidth(){
        return drawable_width;
    }

    public float GetDrawableHeight(){
        return drawable_height;
    }

    public boolean isCustomSizeDrawable(){
        return custom_size_drawable;
    }

    public int GetDrawableColor(){
        return drawable_color;
    }

    public void SetDrawableColor(int color){
        drawable_color = color;
        TextViewUtils.RedrawDrawable(this);
    }

    public void SetCustomSizeDrawable(boolean value){
        custom_size_drawable = value;
        TextViewUtils.RedrawDrawable(this);
    }

    /**
     * A single value gives a square drawable, with width and height both equal to size.
     */
    public void SetCustomSizeDrawable(float size){
         SetCustomSizeDrawable(size, size);
    }

    public void SetCustomSizeDrawable(float width, float height){
        custom_size_drawable = true;
        drawable_height = height;
        drawable_width = width;
        TextViewUtils.RedrawDrawable(this);
    }

    public void SetHtmlText(String html_text){
        TextViewUtils.SetHtmlText(this, html_text);
    }

    public void SetHtmlText(int resource){
        TextViewUtils.SetHtmlText(this, resource);
    }

    public void SetStrikethrough(boolean enable){
        TextViewUtils.SetStrikethrough(this, enable);
    }

    public void SetStrikethrough(boolean enable, int strikethrough_color){
        TextViewUtils.SetStrikethrough(this, enable, strikethrough_color);
    }

    public void SetFontSize(float font_size){
        TextViewUtils.SetFontSize(this, font_size);
    }

    public void SetFontSize(Metrics.TextSize text_size){
        TextViewUtils.SetFontSize(this, text_size);
    }

    public void SetGradientText(int start_color, int end_color){
        TextViewUtils.SetGradientText(this, start_color, end_color);
    }

    public void SetGradientTextOff(){
        TextViewUtils.SetGradientTextOff(this);
    }

    public void SetMarquee(boolean is_marquee){
        TextViewUtils.SetMarquee(this, is_marquee);
    }

    public void SetMarqueeSpeed(float speed){
        this.marquee_speed = speed;
        TextViewUtils.SetMarqueeSpeed(this, speed);
    }

    private void FitText(String text){
        TextViewUtils.FitText(this, text);
    }

    public void SetMaxHeight(float max_height){
       this.max_height = max_height;
    }

    public float GetMaxHeight(){
        return max_height;
    }

    /**
     * This overload reuses the view's current font_size_multiplier instead of taking a new one.
     */
    public void SetAutoSize(float min_text_size, float max_text_size){
        TextViewUtils.SetAutoSize(this, min_text_size, max_text_size, font_size_multiplier);
    }

    public void SetAutoSize(float min_text_size, float max_text_size, float font_multiplier){
        TextViewUtils.SetAutoSize(this, min_text_size, max_text_size, font_multiplier);
    }

    public void SetAutoSizeOff(){
        TextViewUtils.SetAutoSizeOff(this);
    }

    public void SetFont(String font_asset_file){
        TextViewUtils.SetFont(this, font_asset_file);
    }

    public Typeface GetFont(){
        return font;
    }

    /**
     * Nothing is redrawn here; the new colour and width are read on the next onDraw.
     */
    public void SetStroke(int stroke_color, float stroke_width){
        this.stroke_color = stroke_color;
        this.stroke_width = stroke_width;
    }

    public int GetStrokeColor(){
        return stroke_color;
    }

    public float GetStrokeWidth(){
        return stroke_width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Paint paint = getPaint();

        // The text is painted first as an outline in the stroke colour. It is then painted again
        // filled in the saved colours, with stroke width 0 and FILL style put back so later passes
        // draw normally.
        if (stroke_width > 0) {
            // The whole color list is saved and put back, with its state colors.
            ColorStateList old_colors = getTextColors();
            setTextColor(stroke_color);
            paint.setStrokeWidth(stroke_width);
            paint.setStyle(Paint.Style.STROKE);
            super.onDraw(canvas);
            //draw the center of the text,
            //this is not affected by font outline
            setTextColor(old_colors);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            super.onDraw(canvas);
        }

        // A 2px line goes from the left padding near the bottom up to the top padding on the
        // right, a diagonal across the text. The paint colour is changed here before the final
        // pass below.
        if(is_strikethrough && lined_strikethrough){
            paint.setColor(strikethrough_color);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(2f);
            canvas.drawLine(getPaddingLeft(),
                            getHeight() - getPaddingTop() - getPaddingBottom(),
                            getWidth() - getPaddingLeft() - getPaddingRight(),
                            getPaddingTop(), paint);
        }
        // This pass runs on every draw, so with a stroke set the base drawing happens three times
        // in one call.
        super.onDraw(canvas);
    }

    public void setAutoHtmlLinks(boolean enable){
        TextViewUtils.SetAutoHtmlLinks(this, enable);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // While marquee is on, focus changes never reach the base class, so its focus handling
        // does not run.
        if(is_marquee) return;
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if(is_marquee) return;
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public boolean isAutoSized(){
        return is_auto_size;
    }

    @Override
    public int getAutofillType() {
        // With autofill false the view reports no autofill type, so the framework treats it as not
        // fillable.
        return autofill ? AUTOFILL_TYPE_TEXT : AUTOFILL_TYPE_NONE;
    }
}
