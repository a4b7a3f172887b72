/*
 * Extends a grid view with three measuring styles, a scroll lock and teardown when it is detached.
 * In FULL_HEIGHT and WRAP_CONTENTS, onMeasure measures against an almost unbounded height and
 * writes the result into the layout params, so the grid takes the height of all its rows.
 * Events.Measured fires after each measure pass in any style. The column and row count helpers
 * work from the adapter's count, or from the child count when there is no adapter.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

// ---------------------
public class nvkGridView extends GridView implements CommonViewInterface
// ---------------------
  {
    //--------------
    // Instances
    //--------------
    public boolean keep_contents=false, lock_scroll=false;
    public STYLE style=STYLE.NORMAL;
    /**
     * Added to the measured height only in WRAP_CONTENTS mode.
     */
    public int extraHeight;
    //--------------
    // Nested interface to specify the events.
    //--------------
    public interface Events
      {
        // Height measured
        public void Measured ();
      }
    //--------------
    // Instances
    //-------------
    public Events events;
    //-------------
    // Create
    //-------------
    public nvkGridView (Context context) { super(context); Initialize(); }
    public nvkGridView (Context context, AttributeSet attrs) { super(context, attrs); Initialize(); }
    public nvkGridView (Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); Initialize(); }
    //---------------
    private void Initialize ()
      {
        // Any failure here is printed through ErrorHandler rather than thrown, so construction
        // still completes.
        try { setCacheColorHint(Color.TRANSPARENT); } catch (Exception e) { ErrorHandler.PrintError(e); }
      }
    //------------------------------
    @Override public void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
      {
        if (style==STYLE.FULL_HEIGHT)
          {
            // Integer.MAX_VALUE>>2 is the largest size a MeasureSpec can hold, because its top two
            // bits carry the mode; with AT_MOST the grid reports the height of all its rows.
            int expandSpec=View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            ViewGroup.LayoutParams params=getLayoutParams();
            // This needs layout params to be present already, which means the view must have a
            // parent.
            params.height = getMeasuredHeight();
          }
        else if (style==STYLE.WRAP_CONTENTS)
          {
           super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
           // The same unbounded measure, plus extraHeight: with a content height of 600 and
           // extraHeight 40, the params get 640.
           getLayoutParams().height=getMeasuredHeight()+extraHeight;
          }
        else
          {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }
        // The callback runs on every measure pass, and a layout can have several of these.
        if (events!=null) events.Measured();
      }
    //----------------
    public int getColumnsCount()
      {
        // From HONEYCOMB on, the grid reports its own column count directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  { return getNumColumns(); }
        else
          {
            int columns = 0;
            ListAdapter adapter = getAdapter();
            // On older platforms, the column count is estimated as the grid width divided by the
            // first child's measured width: 480/150 gives 3. AUTO_FIT is returned when there are
            // no children or the width is still 0.
            int children = (adapter==null) ? getChildCount() : adapter.getCount();
            if (children > 0)
              {
                int width = getChildAt(0).getMeasuredWidth();
                if (width > 0)
                  {
                    columns = getWidth() / width;
                  }
              }
            return (columns > 0) ? columns : AUTO_FIT;
          }
      }
    //------------------
    public int getRowCount()
      {
        int columns=getColumnsCount();
        // A column count of 0 or an empty grid gives 0 rows.
        if (columns==0) return 0;
        ListAdapter adapter=getAdapter();
        int children=(adapter==null) ? getChildCount() : adapter.getCount();
        if (children==0) return 0;
        // This is a ceiling division: 10 items in 3 columns give 3 full rows plus 1 partial row,
        // so 4.
        int filledRows=(int)Math.floor((float)children/columns);
        int restItems=children%columns;
        return filledRows+ (restItems>0 ? 1 : 0);
      }
    //------------------------------
    @Override public int computeVerticalScrollOffset ()
      {
        return super.computeVerticalScrollOffset();
      }
    //------------------------------
    @Override protected void onDetachedFromWindow ()
      {
          super.onDetachedFromWindow();
          // keep_contents keeps the adapter and children across detach and reattach.
          if (keep_contents) return;
          ForceDestroy();
      }
    //-------------------------------
    @Override public void ForceDestroy ()
      {
        // Each teardown step swallows its own errors, so one failure doesn't stop the steps after
        // it.
        try { setAdapter(null); } catch (Exception e) {}
        events=null;
        try { removeAllViews(); } catch (Exception e) {}
      }
    //-------------------------------
    @Override public boolean onTouchEvent (MotionEvent ev)
      {
        switch (ev.getAction())
          {
            case MotionEvent.ACTION_DOWN:
              // Returning false on ACTION_DOWN refuses the gesture, so the grid gets none of its
              // later events and can't scroll.
              return lock_scroll ? false : super.onTouchEvent(ev);
            default:
              return super.onTouchEvent(ev);
          }
      }
    //--------------------------
    @Override public boolean onInterceptTouchEvent (MotionEvent ev)
      {
        // While locked, the grid never takes touches away from its children.
        return lock_scroll ? false : super.onInterceptTouchEvent(ev);
      }
    //------------------------------
    public enum STYLE { NORMAL, FULL_HEIGHT, WRAP_CONTENTS }
    //---------------------------
  }
// --------------
