/*
 * Extends ListView in three ways: it can measure itself tall enough to show every row, it reports
 * scroll position and each measure pass to an Events listener, and it can drop its listener and
 * child views when detached. FULL_HEIGHT and WRAP_CONTENTS currently measure the same way.
 * Detaching keeps everything unless keep_contents is set to false.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

public class nvkListView extends ListView implements CommonViewInterface {


    ///
    ///  Styles
    ///

    public static enum STYLE {
        NORMAL,
        FULL_HEIGHT,
        WRAP_CONTENTS
    }


    public interface Events {
        public void Scrolled(int y, int first_position, int visible_items, int total_items);
        public void Measured();
    }


    /**
     * Event handlers
     */
    public Events events;

    public STYLE style = STYLE.NORMAL;


    
    /**
     * If true, when destroyed will keep any previous controls
     */
    public boolean keep_contents = true;



    /**
     * Constructor
     */
    public nvkListView(final Context context) {
        super(context);

        Initialize();
    }

    /**
     * Constructor
     */
    public nvkListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        Initialize();
    }

    /**
     * Constructor
     */
    public nvkListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        Initialize();
    }

    /**
     * Initialize list
     */
    private void Initialize() {
        try {
            // A transparent hint lets the list's own background show through while it scrolls.
            setCacheColorHint(Color.TRANSPARENT);
        } catch (final Exception ee) {
            ErrorHandler.PrintError(ee);
        }
    }

    public int scroll_x;
    public int scroll_y;


    @Override
    protected void onScrollChanged(final int x, int y, final int old_x, final int old_y) {
        super.onScrollChanged(x, y, old_x, old_y);
        scroll_x = x;
        // ListView moves its rows rather than its own scroll position, so y is often 0; the offset
        // computed from the rows is used instead.
        if (y == 0)
            y = computeVerticalScrollOffset();
        scroll_y = y;
        if (events != null) {
            // visible_items is the number of attached child views, and total_items is 0 when no
            // adapter is set.
            events.Scrolled(scroll_y, getFirstVisiblePosition(), getChildCount(), (getAdapter() == null ? 0 : getAdapter().getCount()));
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (style == STYLE.FULL_HEIGHT) {
            // A measure spec keeps its mode in the top two bits, so the size must fit in 30 bits.
            // Shifting right by two keeps it in range, and AT_MOST lets the list grow to the
            // height of all its rows.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // The measured height is stored in the layout params so that later layout passes of
            // the parent keep the full content height.
            params.height = getMeasuredHeight();

        } else if (style == STYLE.WRAP_CONTENTS) {
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        if (events != null) {
            events.Measured();
        }
    }

    /**
     * This function is called when this element is about to be dropped
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // keep_contents defaults to true, so by default a detached list keeps its listener and
        // rows for reuse.
        if (keep_contents) {
            return;
        }

        ForceDestroy();
    }

    /**
     * Releases the event handlers and the child views
     */
    @Override
    public void ForceDestroy() {
        events = null;
        try {
            removeAllViews();
        } catch (final Exception ex) {
        }
    }


}
