package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;

@SuppressWarnings("deprecation")
public class nvkScrollView extends ScrollView implements CommonViewInterface {
	//Interactivity Properties
	public boolean allowEditTextToGetFocus = false;
	public boolean allowTextViewToGetFocus = false;
	public boolean allowWebViewToGetFocus = false;
	public boolean allowListViewToGetFocus = false;
	public boolean allowGridViewToGetFocus = false;
	public boolean allowHorizontalScrollViewToGetFocus = false;
	
	//Other Properties
	public boolean	DisallowParentsTouchEvents = false;	
	/**
	 * When false, detaching from the window drops the listener and removes all children. A
	 * reattached view is then empty.
	 */
	public boolean  keep_contents = false;
	
	//States
	public int 	max_height = 0;
	
	//Current Position Properties
	public int scroll_x;
	public int scroll_y;
		
	public nvkScrollView(Context context) {
		super(context);
	}
	
	public nvkScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeProperties(context, attrs); 
	}
	
	public nvkScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeProperties(context, attrs); 
	}
	
	/**
	 * Attempts to load properties from xml attributes
	 * @method initializeProperties
	 * @param      context
	 * @param      attrs
	 */
	private void initializeProperties(Context context, AttributeSet attrs) {
		//Read properties
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.nvkScrollView);
		DisallowParentsTouchEvents    = attributes.getBoolean   (R.styleable.nvkScrollView_disallowParentsTouchEvents,     DisallowParentsTouchEvents);
		max_height         		      = attributes.getInt       (R.styleable.nvkScrollView_max_height,                   max_height);
		attributes.recycle();
	}
	
	/**
	 * Passes the focus request on only for the view types that are allowed to get focus
	 * @method requestChildFocus
	 */
	@Override
	public void requestChildFocus(View child, View focused) {
		//Check focus allowance criteria
		if (focused instanceof EditText && !allowEditTextToGetFocus) return;
		if (focused instanceof WebView && !allowWebViewToGetFocus) return;
		if (focused instanceof GridView && !allowGridViewToGetFocus) return;
		if (focused instanceof ListView && !allowListViewToGetFocus) return;
		if (focused instanceof HorizontalScrollView && !allowHorizontalScrollViewToGetFocus) return;
		
		// Reached only when the focused view's type is allowed. Returning early skips the
		// superclass, so the scroll view does not scroll to bring that view on screen.
		super.requestChildFocus(child, focused);
	}
	
	/**
     * Scrolls a deep child view to be on screen.
     * 
     * @param child
     *            The descendant view that needs to be on the screen.
     * @param smooth
     *            Whether to scroll smoothly.
     */
    public void scrollToDeepChild(View child, final boolean smooth) {
    	//Calculate current left/top properties
    	Point offset = new Point();
    	// Adds up each view's left and top, relative to its own parent, until reaching this view.
    	// For example, a child at top 20 inside a layout at top 100 gives offset.y 120.
    	getDeepChildOffset(child.getParent(), child, offset);    	
    	Rect childRect = new Rect(offset.x, offset.y, (offset.x+child.getWidth()), (offset.y+child.getHeight()));        
        final int deltax = 0;
        // The rect is in content coordinates, as the delta computation expects. Only a vertical
        // delta is computed, so deltax stays 0.
        final int deltay = computeScrollDeltaToGetChildRectOnScreen(childRect);
        
        //Request scrolling
        post(new Runnable() {	
        			
			@Override
			public void run() {
				// Posting defers the scroll to a later message, after any layout pass already
				// queued.
				if (smooth) smoothScrollBy(deltax, deltay); else scrollBy(deltax, deltay);				
			}
		});        
    }
    
    /**
     * Calculates the child x, y
     * @param      nextParent
     * @param      nextChild
     * @param      accumulatedOffset
     */
    private void getDeepChildOffset(final ViewParent nextParent, final View nextChild, final Point accumulatedOffset) {
    	// The child must be a descendant of this view. Otherwise the walk passes this view,
    	// reaches a parent that is not a ViewGroup, and the cast or the next getParent call
    	// throws.
    	ViewGroup parent = (ViewGroup)nextParent;
    	accumulatedOffset.x += nextChild.getLeft();
    	accumulatedOffset.y += nextChild.getTop();
    	if (parent == this) {
    		return;
    	} else {    		
    		getDeepChildOffset(parent.getParent(), parent, accumulatedOffset);
    	}
    }

	/**
	 * Scroll Interface
	 */
	public interface nvkScrollListener{
		void onOverScroll(nvkScrollView scrollView, int upper_diff, int diff);
		void onScrollChanged(nvkScrollView scrollView, int x, int y, int oldl, int oldt);
	}

	/**
	 * Interface for the Scroll Listener of the scrollview
	 */
	public nvkScrollListener scrollListener = null;
	
	/**
	 * 
	 * @param scrollViewListener
	 */
	public void setScrollViewListener(nvkScrollListener scrollViewListener){
		this.scrollListener = scrollViewListener;
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		
		//Store x, y
		scroll_x = x;
		scroll_y = y;

		// The position fields are stored first, so the listener can read scroll_x and scroll_y.
		if(scrollListener != null){
			scrollListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		try {			
			//Resolve measured size to respect maximum height
			int height = MeasureSpec.getSize(heightMeasureSpec);
						
			// For example, with max_height 300 and an incoming size of 500, the height becomes
			// 300. A max_height of 0 or less means no cap.
			if (max_height > 0 && height > max_height) {
				height = max_height;
			}
			
			// The mode is always replaced with AT_MOST, even when no cap applies. The layout params
			// are left as given, so the view follows later changes of its parent's size.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		} catch (Exception e){
		} finally {			
			// Always runs, so the view is measured even when the capping step threw.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
		}
	}	
	
	/////////////////
	///  Behaviour
	/////////////////
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean skip;
		//Prevent parents from intercepting the touch events
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Only on the first touch of a gesture. This stops parents from taking over the rest
			// of the gesture.
			if (DisallowParentsTouchEvents) {
				ViewParent p = this.getParent();
				if (p != null) p.requestDisallowInterceptTouchEvent(true);
			}
		}
		
		//Handle over scrolling
		if (scrollListener != null) {
			try {
				// This local shadows the field of the same name. It is read live from the view.
				final int scroll_y = getScrollY();
				
				switch (ev.getAction()) {
					case MotionEvent.ACTION_UP:
						// A pull-down counts only when the content is already at the top and a
						// drag offset was recorded.
						skip = false;
						
						//////////////////
						///  Up scrolling
						//////////////////
						if (scroll_y <= 0 && offsetY>0){
							scrollListener.onOverScroll(this, offsetY, 1);
							
							//Check to determine whether to skip the onInterceptTouchEvent
							if (offsetY>30) {
								// A pull of more than 30 px makes this view intercept the release,
								// so children do not get the up event.
								skip = true; 
							} else {
								skip = false;
							}
						}
						
						//Return whether to skip onInterceptTouchEvent
						return skip;
						
					case MotionEvent.ACTION_DOWN:
						//Down scrolling. Record initial Y
						downY = (int)ev.getY();
						// Each gesture starts a new pull measurement.
						offsetY = 0;						
						break;	
					case MotionEvent.ACTION_MOVE:
						//////////////////
						///  Down scrolling
						//////////////////						
						int curY = (int) ev.getY();	

						if (scroll_y <= 0){
							if(downY - curY < 0){
								// For example, downY 100 and curY 160 give offsetY 60. The
								// listener gets diff 2 while dragging and 1 on release.
								offsetY = Math.abs(downY - curY);
								scrollListener.onOverScroll(this, offsetY, 2);
								// Not intercepting lets children keep receiving the drag while the
								// listener reacts to the pull.
								return false;
							}  
						}						
						break;
				}
			} catch (Exception e){}
		}
		
		//Pass to superclass to handle
		return super.onInterceptTouchEvent(ev);
	}
		
	/**
	 * These persist across calls, linking a gesture's down, move and up events.
	 */
	private int downY             = 0;
	private int offsetY           = 0;	
	
	///////////////////////
	///  Lost Connection
	///////////////////////
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		//Don't destroy contents
		if (keep_contents) return;
		//Destroy contents
		ForceDestroy();
	}
	
	@Override
	public void ForceDestroy(){
		//Disconnect listeners
		scrollListener = null;
		//Kill children views
		try { removeAllViews(); } catch (Exception e){}
	}
}
