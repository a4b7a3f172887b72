/*
 * A ViewPager that, when dispatchTouch is on, looks up each id in parentIds through activity on
 * every intercept check and asks those views not to intercept the gesture. On detach it drops its
 * adapter, ids, activity and child views, unless keep_contents is set. SetScrollFactor swaps the
 * pager's private scroller through reflection to change its scroll duration.
 */
package com.galneno.controls.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.cmnScroller;
import com.galneno.controls.statics.ErrorHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class nvkViewPager extends ViewPager implements CommonViewInterface {
    public Activity activity;
    public boolean dispatchTouch = false;
    public ArrayList<Integer> parentIds = new ArrayList<>();
    public boolean keep_contents = false;


    public nvkViewPager(Context context) {
        super(context);
    }

    public nvkViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Needs activity set whenever dispatchTouch is true and parentIds holds ids; ids with no
        // matching view are skipped.
        if(dispatchTouch) {
            for (int i = 0; i < parentIds.size(); i++) {

                Object parentObject = activity.findViewById(parentIds.get(i));

                if (parentObject != null) {

                    // Only these four view types receive the request; a found view of any other
                    // type is left alone.
                    if(parentObject instanceof ViewPager)((ViewPager) parentObject).requestDisallowInterceptTouchEvent(true);
                    else if(parentObject instanceof ListView)((ListView) parentObject).requestDisallowInterceptTouchEvent(true);
                    else if(parentObject instanceof ScrollView)((ScrollView) parentObject).requestDisallowInterceptTouchEvent(true);
                    else if(parentObject instanceof  GridView)((GridView) parentObject).requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With keep_contents true the pager keeps its adapter and children across detach and
        // reattach.
        if(keep_contents) return;
        ForceDestroy();
    }

    @Override
    public void ForceDestroy(){
        // Each cleanup step catches its own exception, so a failing adapter reset does not stop
        // the remaining steps.
        try {
            setAdapter(null);
        } catch(Exception e){ }
        if(parentIds != null) parentIds.clear();
        activity = null;
        // An empty list, so a pager attached again still takes touches with dispatchTouch on.
        parentIds = new ArrayList<>();
        try {
            removeAllViews();
        } catch(Exception e){ }
    }

    public void SetScrollFactor(double factor) {
        try {
            Field mScroller;
            // The private fields are looked up by name. The new scroller reuses the pager's own
            // interpolator, so only the duration changes.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            cmnScroller scroller = new cmnScroller(getContext(),
                    (Interpolator) interpolator.get(null));
            mScroller.set(this, scroller);

            scroller.setScrollDurationFactor(factor);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }
}
