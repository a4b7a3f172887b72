package com.galneno.controls.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;

/**
 * @description : A layout that can have 3 children. The front and two backs, left and right that contain optional controls.
 * The backs are revealed by swiping the front to the left or right. The swipe can be done in both directions.
 * The children MUST have the id back_left, back_right and front or else the layout will not work.
 * */
public class SwipeView extends FrameLayout   implements CommonViewInterface
{
    public boolean keep_contents = true; //if the child views are kept when the view is detached from the window.
    private View viewRight; //the right the view
    private View viewLeft; //the left view
    private View viewFront; //the front view
    /**
     * -1 when the left back is open, 1 when the right back is open, 0 when neither is; the fling
     * handler reads it to choose between opening and closing.
     */
    private int opened; //the state of the backward shown.
    /**
     * This object is shared with the front view, so changing its margins in place and then calling
     * requestLayout moves the front.
     */
    private FrameLayout.LayoutParams params; //the layout params of the front view, needed to change the margins.

    public SwipeView(Context context) {
        super(context);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //start our initialization
    @Override
    public void onViewAdded(View view)
    {
        super.onViewAdded(view);
        // This runs once for every child added, so the views are picked up as each one arrives.
        // Setup only completes once the front and at least one back are present.
        Initialize();
    }

    //Open the left backward
    public void OpenLeft()
    {
        // Closing the opposite side first keeps both margins from being non-zero at the same time.
        OpenClose(false, false); //hide the right *just in case
        OpenClose(true, true); //open the left
        // Stays 0 when there is no left back, because OpenClose then does nothing.
        opened = viewLeft != null ? -1 : 0; //perform the open if the left exists
    }

    //open the right backward
    public void OpenRight()
    {
        OpenClose(false, true); //hide the left. just in case
        OpenClose(true, false); //open the right
        opened = viewRight != null ? 1 : 0; //peform the open if the right exists
    }

    //close any backward
    public void Close()
    {
        OpenClose(false, true);
        OpenClose(false, false);
        opened = 0;
    }


    //animate the opening or closing
    private void OpenClose(final boolean open, final boolean left)
    {
        if (left && viewLeft == null) return;
        else if (!left && viewRight == null) return; //invalid conditions
        try
        {
            //we animate the front view margins
            ValueAnimator animate = ValueAnimator.ofInt(left ? params.leftMargin : params.rightMargin , open ? (left ? viewLeft : viewRight).getMeasuredWidth() : 0);
            animate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    try
                    {
                        if (left) params.leftMargin  = (Integer) valueAnimator.getAnimatedValue();
                       else params.rightMargin  = (Integer) valueAnimator.getAnimatedValue();
                        // The margin is changed on the params object itself, so a new layout pass
                        // is needed before the change shows.
                        requestLayout();
                    }
                    catch (Exception e) {  }
                }
            });
            animate.setDuration(500);
            animate.setInterpolator(new DecelerateInterpolator());
            animate.start();
        }
        catch ( Exception e) { ErrorHandler.PrintError(e); }
    }

    //close the right view
    public void CloseRight()
    {
        OpenClose(false, false);
        opened = 0;
    }

    //close the left view
    public void CloseLeft()
    {
        OpenClose(false, true);
        opened = 0;
    }

    //initialize all our views based on their ids.
    public void Initialize()
    {
        try
        {
            //get the id of the 3 views.
            int id_left = getResources().getIdentifier("back_left", "id", Application.context.getPackageName());
            int id_right = getResources().getIdentifier("back_right", "id",Application.context.getPackageName());
            int id_front = getResources().getIdentifier("front", "id", Application.context.getPackageName());
            //loop through the child views
            int view_count = this.getChildCount();
            for (int k=0; k<view_count; k++)
            {
                View child = this.getChildAt(k);
                if (child.getId() == id_left) viewLeft = child; //assign the left view
                else if (child.getId() == id_right) viewRight = child; //assign the right view
                else if (child.getId() == id_front) viewFront = child; //assign the front view
            }
            // With no front, or with no back at all, params and the touch listener are never set,
            // and swipes have no effect.
            if (viewFront == null) return; //we dont have a front view.
            if (viewLeft == null && viewRight == null) return; //dont have a backward too.
            params = (FrameLayout.LayoutParams) viewFront.getLayoutParams(); //get the layout params of the front, to change its margins
            //assign the on touch listener for fling gestures.
            this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gesture_detector.onTouchEvent(event);
                }
            });
        }
        catch ( Exception e) { ErrorHandler.PrintError(e); }
    }

    //check to see if the fling was a swipe. if so, open / close the views.
    private static final int SWIPE_THRESHOLD = 50; //the horizontal movement must be more than 50 pixels to be considered a swipe.
    private static final int SWIPE_VELOCITY_THRESHOLD = 50; //how fast the finger must move.
    final GestureDetector gesture_detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is required; otherwise the detector gets no further events
            // of the gesture and onFling never fires.
            return true;
        }
        // callback fired onFling when user flings on UI
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                //the vector addition of the swipe moves
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) { //if the x is greater, since vertical movements are ignored
                    // Both the horizontal distance and the horizontal speed must exceed 50 px. A
                    // fling of 80 px right and 30 px down passes; a fling of 40 px does not.
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // A swipe toward a side that is already open does nothing; only the
                        // opposite swipe closes it.
                        if (diffX > 0) { //swipe to the right
                            //now we check if there was an opened backward.
                            if (opened == 1) CloseRight(); //close the right
                            else if (opened == 0) OpenLeft(); //open the left
                        } else { //swipe to the left
                            //now we check if there was an opened backward.
                            if (opened == -1) CloseLeft(); //close the left
                            else if (opened == 0) OpenRight(); //open the right
                        }
                    }
                }
                // The fling counts as handled even when it was too short or too vertical to act
                // on.
                result = true;
            } catch (Exception e) { ErrorHandler.PrintError(e); }
            return result;
        }
        
    });

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With keep_contents false, detaching removes every child, so the view is empty if it is
        // attached again.
        if (keep_contents) return; //if there must be something kept in memory, we dont remove them
        ForceDestroy(); //remove all the contents of the layout
    }

    @Override
    public void ForceDestroy() {
        viewLeft = null;
        viewRight = null;
        viewFront = null;
        params = null;
        try { removeAllViews(); } 
        catch (Exception e) { }
    }
}
