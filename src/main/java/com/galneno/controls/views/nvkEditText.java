/*
 * Extends an editable text field with auto text sizing, an outlined stroke, a diagonal
 * strikethrough line, square box sizing, a height cap, marquee focus handling and sized or tinted
 * compound drawables. The options live in protected fields on this view, and most setters pass the
 * view itself to TextViewUtils. The size, text and measure hooks start a fit only while
 * is_auto_size is set and in_fit_process is not set. onMeasure applies the box rule or the height
 * cap after the normal measure, and onDraw can draw an outline pass under the normal fill.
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

import androidx.appcompat.widget.AppCompatEditText;

import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

// ---------------------
public class nvkEditText extends AppCompatEditText
// ---------------------
  {
    //------------
    // Statics
    //------------
    public static final Class super_class=AppCompatEditText.class;
    //-----------
    // Instance Variables
    //------------
    protected Typeface font=null;
    protected int stroke_color=Color.BLACK;
    protected int drawable_color=Color.BLACK;
    /**
     * A max_height of -1 means no cap, since onMeasure applies it only when it is above 0;
     * min_text_size and max_text_size start at 8 and 25.
     */
    protected float stroke_width=0, min_text_size=8f, max_text_size=25f, max_height=-1, font_size=0, font_size_multiplier=1f, marquee_speed=30f, drawable_width=0, drawable_height=0;
    protected boolean custom_size_drawable=false, is_auto_size=false, is_marquee=false, is_box=false, is_strikethrough=false, lined_strikethrough=false, in_fit_process=false, html_auto_links=false;
    protected int strikethrough_color=Color.GRAY;
    protected boolean autofill=true, gradient_text=false;
    protected int gradient_text_start_color=Color.BLACK, gradient_text_end_color=Color.BLACK;
    //-----------------
    // Create
    //-----------------
    public nvkEditText (Context context) {super(context);}
    /**
     * Only the constructors that take attributes call Initialize; the Context-only constructor
     * keeps the field defaults as written.
     */
    public nvkEditText (Context context, AttributeSet attrs) {super(context, attrs); Initialize(context,attrs); }
    public nvkEditText (Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle); Initialize(context,attrs); }
    //-----------------
    private void Initialize (Context context, AttributeSet attrs)
      {
        TextViewUtils.Initialize(this,context,attrs);
      }
    //-----------------
    @Override protected void onSizeChanged (int w, int h, int oldw, int oldh)
      {
        // While auto sizing is on, the fit takes the place of the superclass callback rather than
        // running alongside it.
        if (is_auto_size && !in_fit_process) { TextViewUtils.FitText(this,getText().toString()); }
        else { super.onSizeChanged(w,h,oldw,oldh); }
      }
    //------------------
    @Override protected void onTextChanged (CharSequence text, int start, int before, int after)
      {
        // Empty text never starts a fit; it goes to the superclass instead, as does any change
        // made while a fit is running.
        if (text.length()>0 && is_auto_size && !in_fit_process) { TextViewUtils.FitText(this,text.toString()); }
        else { super.onTextChanged(text,start,before,after); }
      }
    //--------------
    @Override protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
      {
        // The superclass must measure first so the box and height rules below have measured
        // dimensions to adjust.
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        if (is_auto_size && !in_fit_process) { FitText(getText().toString()); }
        if (is_box)
          {
            // Box mode squares the view on its larger side: measured 120x80 becomes 120x120, and
            // the same size is also passed to Views.SetDimensions.
            int size=Math.max(getMeasuredWidth(),getMeasuredHeight());
            if (getMeasuredWidth()!=getMeasuredHeight()) { setMeasuredDimension(size,size); Views.SetDimensions(this,size,size); }
          }
        else if (max_height>0 && getMeasuredHeight()>max_height)
          {
            // Only the height is clamped, for example a measured 300 with max_height 200 becomes
            // 200. Box mode is checked first, so with both set the cap is ignored.
            setMeasuredDimension(getMeasuredWidth(),(int)max_height);
          }
      }
    //--------------
    public float[] GetDrawableSize () { return new float[] {drawable_width,drawable_height}; }
    public float GetDrawableWidth () {return drawable_width; }
    public float GetDrawableHeight () {return drawable_height; }
    public boolean isCustomSizeDrawable () { return custom_size_drawable; }
    public int GetDrawableColor () { return drawable_color; }
    //--------------
    public void SetDrawableColor (int color) { drawable_color=color; TextViewUtils.RedrawDrawable(this); }
    public void SetCustomSizeDrawable (boolean value) { custom_size_drawable=value; TextViewUtils.RedrawDrawable(this); }
    /**
     * One size gives a square drawable of that width and height.
     */
    public void SetCustomSizeDrawable (float size) { SetCustomSizeDrawable(size,size); }
    public void SetCustomSizeDrawable (float width, float height)
      {
        // Giving a size turns custom drawable sizing on as well, before the redraw.
        custom_size_drawable=true; drawable_height=height; drawable_width=width;
        TextViewUtils.RedrawDrawable(this);
      }
    //--------------
    public void SetHtmlText (String html_text) { TextViewUtils.SetHtmlText(this,html_text); }
    public void SetHtmlText (int resource) { TextViewUtils.SetHtmlText(this,resource); }
    //-------------
    public void SetStrikethrough (boolean enable) { TextViewUtils.SetStrikethrough(this,enable); }
    public void SetStrikethrough (boolean enable, int strikethrough_color) { TextViewUtils.SetStrikethrough(this,enable,strikethrough_color); }
    //--------------
    public void SetFontSize (float font_size) { TextViewUtils.SetFontSize(this,font_size); }
    /**
     * Only stores the cap; it takes effect at the next measure pass.
     */
    public void SetMaxHeight (float height) { max_height=height; }
    public float GetMaxHeight () { return max_height; }
    //--------------
    public void SetFontSize (Metrics.TextSize text_size) { TextViewUtils.SetFontSize(this,text_size); }
    //--------------
    public void SetGradientText (int start_color, int end_color) { TextViewUtils.SetGradientText(this,start_color,end_color); }
    public void SetGradientTextOff () { TextViewUtils.SetGradientTextOff(this); }
    //--------------
    public void SetMarquee (boolean is_marquee) { TextViewUtils.SetMarquee(this,is_marquee); }
    /**
     * The speed is kept in marquee_speed and also handed to TextViewUtils.
     */
    public void SetMarqueeSpeed (float speed) { this.marquee_speed=speed; TextViewUtils.SetMarqueeSpeed(this,speed); }
    //--------------
    private void FitText (String text) { TextViewUtils.FitText(this,text); }
    public void SetAutoSize (float min_text_size, float max_text_size) { TextViewUtils.SetAutoSize(this,min_text_size,max_text_size,this.font_size_multiplier); }
    public void SetAutoSize (float min_text_size, float max_text_size, float font_size_multiplier) { TextViewUtils.SetAutoSize(this,min_text_size,max_text_size,font_size_multiplier); }
    public void SetAutoSizeOff () { TextViewUtils.SetAutoSizeOff(this); }
    //------------
    public void SetFont (String font_asset_file) { TextViewUtils.SetFont(this,font_asset_file); }
    public Typeface GetFont () { return this.font; }
    //------------
    public void SetStroke (int color, float width) { stroke_color=color; stroke_width=width; }
    public int GetStrokeColor () { return stroke_color; }
    public float GetStrokeWidth () { return stroke_width; }
    //----------------------
    @Override protected void onDraw (Canvas canvas)
      {
        Paint paint=getPaint();
        // The outline is drawn in two passes: first the glyph outlines in stroke_color with a
        // STROKE paint, then the normal fill in the original colours on top.
        if (stroke_width>0)
          {
            // Keep the whole colour list, because setTextColor below replaces it.
            ColorStateList text_colors=getTextColors();
            setTextColor(stroke_color);
            paint.setStrokeWidth(stroke_width);
            paint.setStyle(Paint.Style.STROKE);
            super.onDraw(canvas);
            // Puts back the saved colour list and the FILL style so the fill pass and later draws
            // use the normal look.
            setTextColor(text_colors);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            super.onDraw(canvas);
          }
        if (this.is_strikethrough && this.lined_strikethrough)
          {
            paint.setColor(strikethrough_color);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(2);
            // The line runs from the lower left to the upper right of the padded area. With a
            // 200x100 view and 10 px padding on each side, it goes from (10,80) to (180,10). It is
            // drawn before the final superclass draw, so the text is painted over it.
            canvas.drawLine(getPaddingLeft(),getHeight()-getPaddingTop()-getPaddingBottom(),getWidth()-getPaddingLeft()-getPaddingRight(),getPaddingTop(),paint);
          }
        super.onDraw(canvas);
      }
    //------------------
    public void setAutoHtmlLinks(boolean enable) { TextViewUtils.SetAutoHtmlLinks(this,enable); }
    //----------------
    @Override protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect)
      {
        // While marquee is on, focus changes never reach the superclass.
        if(is_marquee) return;
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
      }
    //-----------------
    @Override public void onWindowFocusChanged (boolean hasWindowFocus)
      {
        if (is_marquee) return;
        super.onWindowFocusChanged(hasWindowFocus);
      }
    //-----------------
    public boolean isAutoSized () { return is_auto_size; }
    //----------------
    @Override public int getAutofillType ()
      {
        // The autofill flag decides whether the system sees this field as autofillable text or as
        // not autofillable.
        return autofill ? AUTOFILL_TYPE_TEXT : AUTOFILL_TYPE_NONE;
      }
    //----------------
    @Override public void selectAll () { TextViewUtils.SelectAll(this); }
    /**
     * The capitalised alias goes through the override, so both names end in
     * TextViewUtils.SelectAll.
     */
    public void SelectAll () { selectAll(); }
    //------------
  }
// ------------------------------------------------------------------------
