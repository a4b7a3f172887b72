/*
 * Scroller that multiplies the duration of every five-argument startScroll call by a settable
 * factor, which defaults to 1, so callers can slow down or speed up scroll animations.
 */
package com.galneno.controls.objects;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class cmnScroller extends Scroller {


    private double factor = 1d;


    public cmnScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    public cmnScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public cmnScroller(Context context) {
        super(context);
    }


    public void setScrollDurationFactor(double factor){
        this.factor = factor;
    }


    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // With a factor of 2, 250 ms becomes 500 ms; the product is truncated toward zero, so a
        // factor of 0.5 turns 3 ms into 1 ms.
        super.startScroll(startX, startY, dx, dy, (int)(duration * factor));
    }


}
