/*
 * Draws a text view on top of the discount_ribbon background, which every constructor sets, with
 * only its text shifted and turned 45 degrees so it runs along the diagonal band. The rotation is
 * applied inside onDraw, so the background, which the view draws before onDraw, stays upright.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Metrics;

// ------------------------------------------------------------------------
public class nvkDiscountRibbonTextView extends AppCompatTextView implements CommonViewInterface
// ------------------------------------------------------------------------
  {
    //------------------
    // Instances
    //------------------
    private int OffsetY=Metrics.DIPS_10+Metrics.DIPS_02;
    /**
     * Both offsets are the same DIPS_10+DIPS_02 sum; X moves the text right, and Y, negated in
     * translate, moves it up.
     */
    private int OffsetX=Metrics.DIPS_10+Metrics.DIPS_02;
    //------------------
    // Create
    //------------------
    public nvkDiscountRibbonTextView (Context context) {super(context); setBackgroundResource(R.drawable.discount_ribbon);}
    public nvkDiscountRibbonTextView (Context context, AttributeSet attrs) { super(context, attrs); setBackgroundResource(R.drawable.discount_ribbon); }
    public nvkDiscountRibbonTextView (Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle); setBackgroundResource(R.drawable.discount_ribbon);}
    //----------------
    @Override public void ForceDestroy() { }
    //----------------
    @Override protected void onDraw (Canvas canvas)
      {
        // Saving and restoring keeps the shift and rotation from carrying over to anything the
        // view draws on the same canvas after onDraw.
        canvas.save();
        // The translate is set before the rotate, so each text point is first turned about the
        // view's centre and then moved by (OffsetX, -OffsetY) in screen axes, not along the
        // rotated axes.
        canvas.translate(OffsetX,-OffsetY);
        canvas.rotate(45f,getWidth()/2,getHeight()/2);
        super.onDraw(canvas);
        canvas.restore();
      }
    //----------------
  }
// ------------------------------------------------------------------------
