package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class nvkSeekBar extends AppCompatSeekBar {

    public boolean isVertical = false;

    public nvkSeekBar(Context context){
        super(context, null);
    }

    public nvkSeekBar(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A vertical bar is laid out along its height, as the rotated drawing below shows it.
        if (isVertical) super.onSizeChanged(h, w, oldh, oldw);
        else super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb was placed along the width, so a vertical bar redoes the swap above.
        if (isVertical) onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected void onDraw(Canvas c){
        if(isVertical){
            // The canvas is rotated, then shifted back by the height, so the horizontal bar is
            // drawn standing upright inside the view, its start at the bottom.
            c.rotate(-90);
            c.translate(-getHeight(), 0);
        }
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isEnabled()){
            return false;
        }
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int progress = 0;
                if(isVertical){
                    // The bottom is 0 and the top is max. setProgress clamps values outside 0 to max.
                    progress = getMax() - (int)((getMax() * event.getY()) / getHeight());
                }else{
                    progress = (int)((getMax() * event.getX()) / getWidth());
                }

                setProgress(progress);
                break;
        }
        return true;
    }
}
