/*
 * Extends a horizontal scroll view so it can rebuild its LinearLayout child as start dummy, real
 * container and end dummy. The user can then drag past either edge into blank space, and on
 * lifting the finger the view slides back to the content. It can also centre narrow content, tell
 * listed ancestor views by id not to intercept touches, and scroll a nested descendant into view.
 * The dummies take this view's measured width, so CreateOverScrolledDummyViews gives them real
 * width only after a measure pass. Unless keep_contents is set, detaching drops all references and
 * child views.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

import java.util.ArrayList;

// ------------------------------------------------------------------------
public class nvkHorizontalScrollView extends HorizontalScrollView implements CommonViewInterface
// ------------------------------------------------------------------------
  {
    //--------------------------
    // Instances
    //--------------------------
    final public static String startDummyTag="#NVK_DUMMY_START#", endDummyTag="#NVK_DUMMY_END#", realContainerTag="#NVK_REAL_CONTAINER#";
    /**
     * canOverScroll, set by CreateOverScrolledDummyViews, turns on the slide-back in onTouchEvent;
     * dispatchTouch turns on the parentIds loop in onInterceptTouchEvent.
     */
    public boolean keep_contents=false, canOverScroll=false, centerContents=false, dispatchTouch=false;
    /**
     * View ids looked up from the root view on each intercept.
     */
    public ArrayList<Integer> parentIds=new ArrayList<>();
    private Context context;
    private LinearLayout viewScrollLayout=null, viewRealContainer=null;
    private View  viewDummyStart=null, viewDummyEnd=null;
    //--------------------------
    // Create
    //--------------------------
    public nvkHorizontalScrollView (Context context) { super(context); this.context=context; }
    public nvkHorizontalScrollView (Context context, AttributeSet attrs) { super(context, attrs); this.context=context; }
    public nvkHorizontalScrollView (Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); this.context=context; }
    //--------------------------------------
    // Adds dummy views to the start and end, so that
    // there are blanks shown when scrolling
    // overshoot.
    //--------------------------------------
    public void CreateOverScrolledDummyViews () {
      try {
        this.canOverScroll=true;
        this.viewRealContainer=new LinearLayout(this.context); this.viewRealContainer.setOrientation(LinearLayout.HORIZONTAL); this.viewRealContainer.setTag(realContainerTag);
        // The first child must be a LinearLayout; anything else throws here and lands in the catch
        // below.
        this.viewScrollLayout=(LinearLayout)this.getChildAt(0);
        if (this.viewScrollLayout==null) {
          this.viewScrollLayout=new LinearLayout(this.context); this.viewScrollLayout.setOrientation(LinearLayout.HORIZONTAL);
          this.addView(this.viewScrollLayout);
        }
        else {
          // Walking backwards and inserting at index 0 keeps the children in their original order.
          for (int i=this.viewScrollLayout.getChildCount()-1;i>=0;i--) {
            // Each child is detached and then sorted: untagged and other tagged views move into
            // the new container, old dummies are dropped, and an earlier real container is
            // unwrapped. Calling the method again therefore rebuilds the layout instead of nesting
            // containers.
            View viewItem=this.viewScrollLayout.getChildAt(i); this.viewScrollLayout.removeView(viewItem);
            if (viewItem.getTag()==null) this.viewRealContainer.addView(viewItem,0);
            else if (viewItem.getTag().equals(nvkHorizontalScrollView.startDummyTag) || viewItem.getTag().equals(nvkHorizontalScrollView.endDummyTag)) continue;
            else if (viewItem.getTag().equals(nvkHorizontalScrollView.realContainerTag)) {
              ViewGroup viewGroup=(ViewGroup)viewItem;
              for (int n=viewGroup.getChildCount()-1;n>=0;n--) {
                final View viewGroupItem=viewGroup.getChildAt(n); viewGroup.removeView(viewGroupItem);
                this.viewRealContainer.addView(viewGroupItem,0);
              }
            }
            else this.viewRealContainer.addView(viewItem,0);
          }
          this.viewScrollLayout.removeAllViews();
        }
        // The layout was emptied or newly made above, so the lookup falls back to creating a dummy
        // unless one is found.
        this.viewDummyStart=this.viewScrollLayout.findViewWithTag(startDummyTag);
        if (this.viewDummyStart==null) {
          this.viewDummyStart=new View(this.context); this.viewDummyStart.setTag(startDummyTag);
          // The dummy is as wide as this view and 2 px tall, so a 360-wide view gets 360 px of
          // blank space before the content.
          this.viewScrollLayout.addView(this.viewDummyStart,0,new LinearLayout.LayoutParams(getMeasuredWidth(),2));
        }
        this.viewScrollLayout.addView(viewRealContainer,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        this.viewDummyEnd=this.viewScrollLayout.findViewWithTag(endDummyTag);
        if (this.viewDummyEnd==null) {
          this.viewDummyEnd=new View(this.context); this.viewDummyEnd.setTag(endDummyTag);
          this.viewScrollLayout.addView(this.viewDummyEnd,this.viewScrollLayout.getChildCount(), new LinearLayout.LayoutParams(getMeasuredWidth(),2));
        }
        // Posted so it runs after layout, when the dummy has its measured width, leaving the start
        // of the content at the left edge.
        post(
          new Runnable() {
            @Override public void run() {
              smoothScrollTo(viewDummyStart.getMeasuredWidth(),0);
            }
          }
        );

      } catch (Exception e) {
        ErrorHandler.PrintError(e);
      }
    }
    @Override protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
      // The gravity is chosen from the widths of the previous measure pass, before the superclass
      // measures again: a 200-wide container in a 360-wide view is centred.
      if (centerContents && this.viewRealContainer!=null) this.viewRealContainer.setGravity(this.viewRealContainer.getMeasuredWidth()<getMeasuredWidth() ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    @Override public boolean onTouchEvent (MotionEvent ev) {
      // The snap-back check runs only when the finger lifts and all three built views exist.
      if (ev.getAction()==MotionEvent.ACTION_UP && this.canOverScroll && this.viewDummyStart!=null && this.viewDummyEnd!=null && this.viewRealContainer!=null) {
        // If the scroll position is inside the start dummy, the view slides back to where the
        // content begins.
        if (this.getScrollX()<this.viewDummyStart.getMeasuredWidth()) this.post(new Runnable() { @Override public void run() { smoothScrollTo(viewDummyStart.getMeasuredWidth(),0); } });
        else if (this.getScrollX()+getMeasuredWidth()>this.viewDummyStart.getMeasuredWidth()+this.viewRealContainer.getMeasuredWidth()) this.post(
          new Runnable() {
            @Override public void run() {
              // If the right edge is past the content's end, the content's end is aligned with the
              // right edge. With a 360 dummy, 1000 of content and a 360 view, a scrollX of 1100
              // gives 1460 > 1360, so the view slides to 1000.
              smoothScrollTo(viewDummyStart.getMeasuredWidth()+viewRealContainer.getMeasuredWidth()-getMeasuredWidth(),0);
            }
          }
        );
      }
      return super.onTouchEvent(ev);
    }
    @Override public boolean onInterceptTouchEvent (MotionEvent event) {
      if (this.dispatchTouch) {
        Object parentObject;
        for (int i=0;i<parentIds.size();i++) {
          // Ids not found are skipped, and only ViewPager, ListView, ScrollView and GridView
          // parents are asked not to intercept.
          parentObject=getRootView().findViewById(parentIds.get(i));
          if (parentObject==null) continue;
          if (parentObject instanceof ViewPager) ((ViewPager)parentObject).requestDisallowInterceptTouchEvent(true);
          else if (parentObject instanceof ListView) ((ListView)parentObject).requestDisallowInterceptTouchEvent(true);
          else if (parentObject instanceof ScrollView) ((ScrollView)parentObject).requestDisallowInterceptTouchEvent(true);
          else if (parentObject instanceof GridView) ((GridView)parentObject).requestDisallowInterceptTouchEvent(true);
        }
      }
      // The ancestors are told not to intercept, but this view still makes its own intercept
      // decision.
      return super.onInterceptTouchEvent(event);
    }
    public void ScrollToDeepChild (View child, final boolean smooth) {
      Point childOffset=new Point();
      // The child's position is summed up the parent chain, giving its offset within this view's
      // content.
      getDeepChildOffset(child.getParent(),child, childOffset);
      final Rect childRect=new Rect(childOffset.x,childOffset.y,childOffset.x+child.getWidth(),childOffset.y+child.getHeight());
      // HorizontalScrollView works out the horizontal delta that brings the rect on screen; the
      // scroll is posted so it runs after any pending layout.
      final int deltax=computeScrollDeltaToGetChildRectOnScreen(childRect);
      post(new Runnable () {
        @Override
        public void run () {
          if (smooth) smoothScrollBy(deltax,0);
          else scrollBy(deltax,0);
        }
      });
    }
    /**
     * The recursion adds each view's left and top and stops at this view. A child at left 30
     * inside a container at left 360 gives x=390.
     */
    private void getDeepChildOffset (final ViewParent nextParent, final View nextChild, final Point accumulatedOffset) {
      ViewGroup parent=(ViewGroup)nextParent;
      accumulatedOffset.x+=nextChild.getLeft();
      accumulatedOffset.y+=nextChild.getTop();
      if (parent==this) return ;
      getDeepChildOffset(parent.getParent(),parent,accumulatedOffset);
    }
    @Override protected void onDetachedFromWindow () {
      super.onDetachedFromWindow();
      if (this.keep_contents) return;
      ForceDestroy();
    }
    @Override public void ForceDestroy () {
      if (this.parentIds!=null) this.parentIds.clear();
      // The context and all built views are released, and child views are removed; errors from the
      // removal are ignored.
      this.context=null;
      // An empty list, so a view attached again still takes touches with dispatchTouch on.
      this.parentIds=new ArrayList<>();
      this.viewScrollLayout=null; this.viewRealContainer=null; this.viewDummyStart=null; this.viewDummyEnd=null;
      try { removeAllViews(); } catch (Exception e) {}
    }
  }
// ------------------------------------------------------------------------
