/*
 * Static helpers for Android views: they set visibility, size, margins, padding, text size and
 * style, backgrounds and ids; scroll scroll views to a child or an edge; search view trees by tag;
 * wait for a view to be measured before running a callback; and attach key or consuming listeners.
 * Many setters wrap their work in a try that swallows any exception, so a null view or missing
 * layout params is ignored instead of thrown. The size setters edit the view's existing
 * LayoutParams in place, so the view needs params already, usually from being added to a parent.
 * Several helpers reach private framework fields by reflection and report failures through
 * ErrorHandler.PrintError. DisableEditText and EnableEditText share state kept in the view tag
 * under R.string.tag_controls and work as a pair.
 */
package com.galneno.controls.statics;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.R;
import com.galneno.controls.objects.cmnScroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Views
{
	/**
	 * Aliases of the LinearLayout params size constants so callers can write Views.MATCH_PARENT;
	 * FILL_PARENT holds the same value as MATCH_PARENT.
	 */
	public static final int MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
	public static final int FILL_PARENT = LinearLayout.LayoutParams.FILL_PARENT;
	public static final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;

	/**
	 * GONE frees the view's space in the layout, while Invisible below hides it but keeps the
	 * space; a null view is ignored by the catch.
	 */
	public static void Hide(View view)
	{
		try { view.setVisibility(View.GONE); }
		catch (Exception e) { }
	}

	public static void Show(View view)
	{
		try { view.setVisibility(View.VISIBLE); }
		catch (Exception e) { }
	}

	public static void Invisible(View view)
	{
		try { view.setVisibility(View.INVISIBLE); }
		catch (Exception e) { }
	}

	/**
	 * The cast truncates toward zero, so 12.9 becomes 12; negative constants such as MATCH_PARENT
	 * (-1) and WRAP_CONTENT (-2) pass through unchanged. A view with no layout params yet is
	 * ignored.
	 */
	public static void SetWidth(View view, float width)
	{
		try
		{
			view.getLayoutParams().width = (int) width;
			// Writing the field directly does not notify the view, so requestLayout is what makes
			// the new size take effect.
			view.requestLayout();
		}
		catch (Exception e) { }
	}

	public static void SetWidthWrap(View view)
	{
		try
		{
			view.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			view.requestLayout();
		}
		catch (Exception e) { }
	}

	public static void SetWidthMatch(View view)
	{
		try
		{
			view.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			view.requestLayout();
		}
		catch (Exception e) { }
	}

	public static void SetHeightWrap(View view)
	{
		try
		{
			view.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			view.requestLayout();
		}
		catch (Exception e) { }
	}

	public static void SetHeightMatch(View view)
	{
		try
		{
			view.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			view.requestLayout();
		}
		catch (Exception e) { }
	}

	public static void SetHeight(View view, float height)
	{
		try
		{
			view.getLayoutParams().height = (int) height;
			view.requestLayout();
		}
		catch (Exception e) { }
	}

	public static void SetDimensions(View view, float width, float height)
	{
		try
		{
			view.getLayoutParams().width = (int) width;
			view.getLayoutParams().height = (int) height;
			view.requestLayout();
		}
		catch (Exception e) { }
	}

	/**
	 * Returns a two element array, index 0 the measured width and index 1 the measured height;
	 * unlike most helpers here it has no catch, so a null view throws.
	 */
	public static int[] measureView(View view)
	{
		view.measure(Metrics.screenWidth, Metrics.screenHeight);
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	/**
	 * Creates plain ViewGroup.LayoutParams, which carry no margins, gravity or weight; the margin
	 * helpers leave a view with these unchanged and setWeight ignores it.
	 */
	public static LayoutParams newLayoutParams(float width, float height)
	{
		return new LayoutParams((int) width, (int) height);
	}

	public static LayoutParams newLayoutParams_Match_Wrap()
	{
		return newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public static LayoutParams newLayoutParams_Match_Match()
	{
		return newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public static LayoutParams newLayoutParams_Wrap_Wrap()
	{
		return newLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public static LayoutParams newLayoutParams_Wrap_Match()
	{
		return newLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Unlike SetWidth, this calls setLayoutParams, which itself requests a layout, and returns the
	 * same params object; it throws if the view has no params. Every branch writes the width field
	 * inherited from ViewGroup.LayoutParams, so the result is the same for any params type.
	 */
	public static LayoutParams setWidth(View view, float width)
	{
		LayoutParams lp = view.getLayoutParams();

		if (lp instanceof RelativeLayout.LayoutParams) ((RelativeLayout.LayoutParams) lp).width = (int) width;
		else if (lp instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) lp).width = (int) width;
		else if (lp instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams) lp).width = (int) width;
		else lp.width = (int) width;

		view.setLayoutParams(lp);

		return lp;
	}

	/**
	 * Height counterpart of setWidth, with the same branches, the same exceptions and the same
	 * returned params object.
	 */
	public static LayoutParams setHeight(View view, float height)
	{
		LayoutParams lp = view.getLayoutParams();

		if (lp instanceof RelativeLayout.LayoutParams) ((RelativeLayout.LayoutParams) lp).height = (int) height;
		else if (lp instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) lp).height = (int) height;
		else if (lp instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams) lp).height = (int) height;
		else lp.height = (int) height;

		view.setLayoutParams(lp);

		return lp;
	}

	/**
	 * Assumes the view sits in a LinearLayout; the cast has no catch here, so any other params
	 * type throws ClassCastException to the caller.
	 */
	public static void setLayoutGravity(View view, int gravity)
	{
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		lp.gravity = gravity;
	}

	/**
	 * Weight only means something inside a LinearLayout; any other params type makes the cast fail
	 * and the call is silently ignored.
	 */
	public static void setWeight(View view, float weight)
	{
		try
		{
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
			lp.weight = weight;
		}
		catch (Exception e) { }
	}

	/**
	 * The size is taken in raw pixels (COMPLEX_UNIT_PX), so it is not scaled again by density or
	 * the user's font scale; the Metrics presets below are passed as they are.
	 */
	public static void SetTextSize(TextView textview, float textSize)
	{
		try { textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize); }
		catch (Exception e) { }
	}

	/**
	 * Each preset below passes one Metrics text size through SetTextSize, so all of them are in
	 * pixels.
	 */
	public static void SetTextSizeTiny(TextView viewText)
	{
		SetTextSize(viewText, Metrics.TEXT_SIZE_TINY);
	}

	public static void SetTextSizeTinySmall(TextView viewText)
	{
		SetTextSize(viewText, Metrics.TEXT_SIZE_TINY_SMALL);
	}

	public static void SetTextSizeSmall(TextView viewText)
	{
		SetTextSize(viewText, Metrics.TEXT_SIZE_SMALL);
	}

	public static void SetTextSizeSmallMedium(TextView viewText)
	{
		SetTextSize(viewText, Metrics.TEXT_SIZE_SMALL_MEDIUM);
	}

	public static void SetTextSizeMedium(TextView viewText)
	{
		SetTextSize(viewText, Metrics.TEXT_SIZE_MEDIUM);
	}

	public static void SetTextSizeMediumLarge(TextView viewText)
	{
		SetTextSize(viewText, Metrics.TEXT_SIZE_MEDIUM_LARGE);
	}

	public static void SetTextSizeLarge(TextView viewText)
	{
		SetTextSize(viewText, Metrics.TEXT_SIZE_LARGE);
	}

	public static void SetTextSizeLargeBig(TextView viewText)
	{
		SetTextSize(viewText, Metrics.TEXT_SIZE_LARGE_BIG);
	}

	public static void SetTextSizeBig(TextView viewText)
	{
		SetTextSize(viewText, Metrics.TEXT_SIZE_BIG);
	}

	public static void SetTextSizeDefault(TextView viewText)
	{
		SetTextSize(viewText, Metrics.TEXT_SIZE_DEFAULT);
	}

	/**
	 * ORs the strike flag into the existing paint flags so flags already set, such as underline or
	 * anti-alias, are kept.
	 */
	public static void StrikeThrough(TextView textView)
	{
		try { textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); }
		catch (Exception e) { }
	}

	/**
	 * With a null typeface TextView picks the default typeface for the requested style, so any
	 * custom font family set earlier is replaced.
	 */
	public static void MakeTextBold(TextView viewText)
	{
		try { viewText.setTypeface(null, Typeface.BOLD); }
		catch (Exception e) { }
	}

	public static void MakeTextNormal(TextView viewText)
	{
		try { viewText.setTypeface(null, Typeface.NORMAL); }
		catch (Exception e) { }
	}

	public static void MakeTextItalic(TextView viewText)
	{
		try { viewText.setTypeface(null, Typeface.ITALIC); }
		catch (Exception e) { }
	}

	public static void MakeTextBoldItalic(TextView viewText)
	{
		try { viewText.setTypeface(null, Typeface.BOLD_ITALIC); }
		catch (Exception e) { }
	}

	/**
	 * Same padding in pixels on all four sides; there is no catch, so a null view throws.
	 */
	public static void setPadding(View view, int padding)
	{
		view.setPadding(padding, padding, padding, padding);
	}

	public static void setMargin(View view, int margin)
	{
		setMargin(view, margin, margin, margin, margin);
	}

	/**
	 * Only LinearLayout, RelativeLayout and FrameLayout params are handled; any other type,
	 * including plain ViewGroup.LayoutParams, leaves the view unchanged. Arguments follow the
	 * left, top, right, bottom order of View.setPadding.
	 */
	public static void setMargin(View view, int leftMargin, int topMargin, int rightMargin, int bottomMargin)
	{
		ViewGroup.MarginLayoutParams lp = null;
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) lp = (FrameLayout.LayoutParams) view.getLayoutParams();

		// Also returns here when the view has no layout params, since null fails every instanceof
		// test.
		if (lp == null) return;
		lp.leftMargin = leftMargin;
		lp.rightMargin = rightMargin;
		lp.topMargin = topMargin;
		lp.bottomMargin = bottomMargin;

		// Setting the same object back is what tells the view its margins changed.
		view.setLayoutParams(lp);
		view.requestLayout();
	}

	/**
	 * Same params type checks as setMargin; only the left margin changes and the other three are
	 * kept.
	 */
	public static void SetMarginLeft(View view, int margin)
	{
		ViewGroup.MarginLayoutParams lp = null;
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) lp = (FrameLayout.LayoutParams) view.getLayoutParams();

		if (lp == null) return;
		lp.leftMargin = margin;
		view.setLayoutParams(lp);
		view.requestLayout();
	}

	/**
	 * Right-margin twin of SetMarginLeft, with the same supported params types.
	 */
	public static void SetMarginRight(View view, int margin)
	{
		ViewGroup.MarginLayoutParams lp = null;
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) lp = (FrameLayout.LayoutParams) view.getLayoutParams();

		if (lp == null) return;
		lp.rightMargin = margin;
		view.setLayoutParams(lp);
		view.requestLayout();
	}

	public static void SetMarginTop(View view, int margin)
	{
		ViewGroup.MarginLayoutParams lp = null;
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) lp = (FrameLayout.LayoutParams) view.getLayoutParams();

		if (lp == null) return;
		lp.topMargin = margin;
		view.setLayoutParams(lp);
		view.requestLayout();
	}

	public static void SetMarginBottom(View view, int margin)
	{
		ViewGroup.MarginLayoutParams lp = null;
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) lp = (FrameLayout.LayoutParams) view.getLayoutParams();

		if (lp == null) return;
		lp.bottomMargin = margin;
		view.setLayoutParams(lp);
		view.requestLayout();
	}

	/**
	 * Counter used by GenerateViewId only on platforms before JELLY_BEAN_MR1; it starts at 1 so
	 * handed out ids are positive.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * From JELLY_BEAN_MR1 the platform generator is used and the counter is never touched. Older
	 * versions loop: read the counter, compute the next value, wrap to 1 once it passes
	 * 0x00FFFFFF, and return the read value if no other thread changed the counter meanwhile. With
	 * the counter at 0x00FFFFFF the call returns 0x00FFFFFF and leaves 1 for the next caller.
	 */
	public static int GenerateViewId()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) return View.generateViewId();
		while (true)
		{
			final int result = sNextGeneratedId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1;
			// compareAndSet fails when another thread took the same value first; the loop then
			// rereads, so two callers never get the same id before the counter wraps.
			if (sNextGeneratedId.compareAndSet(result, newValue)) return result;
		}
	}

	/**
	 * Scrolls with no extra offset, so the view's top lands at the top of the scroll view where
	 * the content allows.
	 */
	public static void ScrollToView(final ScrollView view_scroll, final View view)
	{
		ScrollToView(view_scroll, view, 0);
	}

	/**
	 * getTop is relative to the direct parent only, so the target y is built by adding each
	 * ancestor's top until reaching the scroll view or its single content child. A view at top 40
	 * inside a layout at top 300 inside the content child gives 340 plus offset. If the view is
	 * not inside this scroll view, the walk ends at a null parent, or at a parent that is not a
	 * View whose cast throws and is caught, and nothing scrolls.
	 */
	public static void ScrollToView(final ScrollView view_scroll, final View view, final int offset)
	{
		try
		{
			View view_scroll_content = view_scroll.getChildAt(0);

			// The offset is added once; a positive offset scrolls further down, past the view's
			// top.
			int top = view.getTop() + offset;
			View view_parent = (View) view.getParent();

			while ((view_parent != null) && (!view_parent.equals(view_scroll)) && (!view_parent.equals(view_scroll_content)))
			{
				top += view_parent.getTop();
				view_parent = (View) view_parent.getParent();
			}
			if (view_parent != null) view_scroll.smoothScrollTo(0, top);
		}
		catch (Exception e) { }
	}

	public static int GetTop(View subject_view, View top_view)
	{
		return GetCoords(subject_view, top_view)[1];
	}

	public static int GetLeft(View subject_view, View top_view)
	{
		return GetCoords(subject_view, top_view)[0];
	}

	/**
	 * Sums left and top of the view and each ancestor, recursively, until the direct parent is
	 * top_view, giving the position inside top_view without any scroll offsets. A view at left 10
	 * in a parent at left 50 whose parent is top_view gives x 60. Returns {0, 0} when either
	 * argument is null or top_view is not a ViewGroup.
	 */
	public static int[] GetCoords(View subject_view, View top_view)
	{
		int[] coords = new int[2];
		if ((subject_view == null) || (top_view == null)) return coords;
		if (!(top_view instanceof ViewGroup)) return coords;

		coords[0] = subject_view.getLeft();
		coords[1] = subject_view.getTop();
		// Parent and top_view are compared by reference; recursion stops when the direct parent is
		// top_view, so top_view's own position is never added.
		if ((subject_view.getParent() != null) && (subject_view.getParent() != top_view))
		{
			View view_parent = (View) subject_view.getParent();
			int[] parent_coords = GetCoords(view_parent, top_view);
			coords[0] += parent_coords[0];
			coords[1] += parent_coords[1];
		}

		return coords;
	}

	/**
	 * From HONEYCOMB a ValueAnimator steps scrollY from its current value to y over duration
	 * milliseconds, calling scrollTo on each frame so duration sets the speed. Older versions fall
	 * back to smoothScrollTo, which uses the platform's own timing and ignores duration.
	 */
	public static void ScrollVerticalTo(final ScrollView viewScroll, final int y, final int duration)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				ValueAnimator animator = ValueAnimator.ofInt(viewScroll.getScrollY(), y);
				animator.setDuration(duration);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					public void onAnimationUpdate(ValueAnimator animation)
					{
						try { viewScroll.scrollTo(0, (Integer) animation.getAnimatedValue()); }
						catch (Exception e) { }
					}
				});
				animator.start();
			}
			else
			{
				// A zero delay still defers the scroll to a later pass of the view's message
				// queue, after work already queued there.
				viewScroll.postDelayed(new Runnable()
				{
					public void run()
					{
						try { viewScroll.smoothScrollTo(0, y); }
						catch (Exception e) { ErrorHandler.PrintError(e); }
					}
				}, 0);

			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Horizontal twin of ScrollVerticalTo; the vertical position is always pinned to 0.
	 */
	public static void ScrollHorizontalTo(final HorizontalScrollView viewScroll, final int x, final int duration)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				ValueAnimator animator = ValueAnimator.ofInt(viewScroll.getScrollX(), x);
				animator.setDuration(duration);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					public void onAnimationUpdate(ValueAnimator animation)
					{
						try { viewScroll.scrollTo((Integer) animation.getAnimatedValue(), 0); }
						catch (Exception e) { }
					}
				});
				animator.start();
			}
			else
			{
				viewScroll.postDelayed(new Runnable()
				{
					public void run()
					{
						try { viewScroll.smoothScrollTo(x, 0); }
						catch (Exception e) { ErrorHandler.PrintError(e); }
					}
				}, 0);
			}

		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Linkify scans the current text for the link kinds it recognizes and turns them into
	 * clickable spans; LinkMovementMethod makes those spans respond to taps. Text set after this
	 * call is not scanned again.
	 */
	public static void EnableHtmlTextView(TextView viewText)
	{
		try
		{
			Linkify.addLinks(viewText, Linkify.ALL);
			viewText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Selecting the view starts its marquee, which only runs when the TextView ellipsizes with
	 * marquee on a single line. The speed is then written by reflection into the private mMarquee
	 * object: field mPixelsPerSecond from LOLLIPOP, mScrollUnit before, receiving the float
	 * unchanged. If no marquee object exists yet, nothing is set.
	 */
	public static void SetMarqueeSpeed(final TextView tv, final float speed)
	{
		// get the marquee
		try
		{
			tv.setSelected(true);

			// post defers the reflection to a later UI pass, after the selection change has been
			// handled.
			tv.post(new Runnable()
			{
				public void run()
				{
					try
					{
						// get the field from the textview
						Field f = TextView.class.getDeclaredField("mMarquee");
						f.setAccessible(true);
						Object marquee = f.get(tv);
						if (marquee != null)
						{
							// internal scroll speed field
							String scrollSpeedFieldName;

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) scrollSpeedFieldName = "mPixelsPerSecond";
							else // Lower than lollipop = 4.xx
								scrollSpeedFieldName = "mScrollUnit";

							// get the field
							Field mf = marquee.getClass().getDeclaredField(scrollSpeedFieldName);
							mf.setAccessible(true);
							// set the value of the field
							mf.setFloat(marquee, speed);
						}
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			});
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Deferred by 100 through Threads.RunOnUIDelayed so content just added can be laid out first;
	 * fullScroll also moves focus to the bottom-most focusable child.
	 */
	public static void ScrollToBottom(final ScrollView scroll_view)
	{
		Threads.RunOnUIDelayed(new Runnable()
		{
			public void run()
			{
				try { scroll_view.fullScroll(View.FOCUS_DOWN); }
				catch (Exception e) { }
			}
		}, 100);
	}

	/**
	 * Same deferral as ScrollToBottom; fullScroll(FOCUS_UP) moves to the top and focuses the
	 * top-most focusable child.
	 */
	public static void ScrollToTop(final ScrollView scroll_view)
	{
		Threads.RunOnUIDelayed(new Runnable()
		{
			public void run()
			{
				try { scroll_view.fullScroll(View.FOCUS_UP); }
				catch (Exception e) { }
			}
		}, 100);
	}

	/**
	 * Horizontal version of ScrollToTop, with the same delay before scrolling to the left edge.
	 */
	public static void ScrollToLeft(final HorizontalScrollView scroll_view)
	{
		Threads.RunOnUIDelayed(new Runnable()
		{
			public void run()
			{
				try { scroll_view.fullScroll(View.FOCUS_LEFT); }
				catch (Exception e) { }
			}
		}, 100);
	}

	public static void ScrollToRight(final HorizontalScrollView scroll_view)
	{
		Threads.RunOnUIDelayed(new Runnable()
		{
			public void run()
			{
				try { scroll_view.fullScroll(View.FOCUS_RIGHT); }
				catch (Exception e) { }
			}
		}, 100);
	}


	/**
	 * Before M the Context overload of setTextAppearance is used, from M the one argument form.
	 * Only text attributes of the style are applied, not layout or background ones; the same view
	 * is returned for chaining.
	 */
	public static View SetStyle(TextView view, int style_resource)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) view.setTextAppearance(view.getContext(), style_resource);
		else view.setTextAppearance(style_resource);
		return view;
	}

	public static void SetViewId(View view, int id)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) View.generateViewId();
		view.setId(id);
	}

	public static void SetAlpha(View view, float alpha)
	{
		Animations.FadeTo(view, alpha, alpha, 0);
	}

	/**
	 * A password input type can switch an EditText to a monospace font; this resets the typeface
	 * to the default and then sets the transformation that masks each character, so the text stays
	 * hidden.
	 */
	public static void FixPasswordFont(EditText viewPass)
	{
		try
		{
			viewPass.setTypeface(Typeface.DEFAULT);
			viewPass.setTransformationMethod(new PasswordTransformationMethod());
		}
		catch (Exception e) { }
	}


	/**
	 * Resolves through Application.context; from LOLLIPOP the context's theme is passed so theme
	 * attribute references inside the drawable resolve. An unknown id throws
	 * Resources.NotFoundException to the caller.
	 */
	public static Drawable getDrawable(int drawable)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return Application.context.getResources().getDrawable(drawable);
		else return Application.context.getResources().getDrawable(drawable, Application.context.getTheme());
	}

	/**
	 * Collects the container itself and every descendant whose tag equals the string, depth first
	 * with each parent before its children. A null container or empty tag gives an empty list,
	 * never null.
	 */
	public static List<View> FindViewsWithTag(ViewGroup container, String tag)
	{
		List<View> views = new ArrayList<>();

		if (container == null) return views;
		if (Strings.isEmptyOrNull(tag)) return views;

		try
		{
			if ((container.getTag() != null) && (container.getTag().equals(tag))) views.add(container);
		}
		catch (Exception e) { }

		GetChildren(container, views, tag);

		return views;
	}

	/**
	 * Walks up recursively and returns the nearest ancestor ViewGroup with a String tag equal to
	 * tag; the view itself is not checked. Returns null at the first parent that is not a
	 * ViewGroup.
	 */
	public static ViewGroup FindParentWithTag(View view, String tag)
	{
		if (view == null) return null;
		if (Strings.isEmptyOrNull(tag)) return null;

		ViewGroup parent = (view.getParent() instanceof ViewGroup) ? (ViewGroup) view.getParent() : null;
		if (parent == null) return null;

		if ((parent.getTag() != null) && (parent.getTag() instanceof String) && (parent.getTag().equals(tag))) return parent;

		return FindParentWithTag(parent, tag);
	}

	/**
	 * Depth-first search returning the first match: each child is checked before its own subtree,
	 * and that subtree before later siblings. The view passed in is not itself checked.
	 */
	public static View FindChildWithTag(ViewGroup view, String tag)
	{
		if (view == null) return null;
		if (Strings.isEmptyOrNull(tag)) return null;

		int child_count = view.getChildCount();
		if (child_count == 0) return null;

		for (int i = 0; i < child_count; i++)
		{
			View child = view.getChildAt(i);
			if ((child.getTag() != null) && (child.getTag() instanceof String) && (child.getTag().equals(tag))) return child;
			if (child instanceof ViewGroup)
			{
				View found = FindChildWithTag((ViewGroup) child, tag);
				if (found != null) return found;
			}
		}

		return null;
	}

	/**
	 * Appends matches into the caller's list and has no null or empty checks, so it is only
	 * reached through FindViewsWithTag.
	 */
	private static void GetChildren(ViewGroup container, List<View> views, String tag)
	{
		View view;
		int total = container.getChildCount();
		for (int i = 0; i < total; i++)
		{
			view = container.getChildAt(i);
			if ((view.getTag() != null) && (view.getTag().equals(tag))) views.add(view);
			if (view instanceof ViewGroup) GetChildren((ViewGroup) view, views, tag);
		}
	}

	/**
	 * Shared do-nothing listener; setting any click listener makes the view clickable, so taps
	 * stop at this view instead of reaching views behind it.
	 */
	public static final View.OnClickListener on_click_consume = new View.OnClickListener()
	{
		public void onClick(View v)
		{
		}
	};
	/**
	 * Returning true marks the long press handled, so no context menu or later long click handling
	 * follows.
	 */
	public static final View.OnLongClickListener on_long_click_consume = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			return true;
		}
	};
	/**
	 * Returning true consumes every touch event, so the view's own onTouchEvent, and with it
	 * clicks and scrolling on this view, never run while the view is enabled.
	 */
	public static final View.OnTouchListener on_touch_consume = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			return true;
		}
	};

	/**
	 * The rect receives the part of the view not clipped by its ancestors, in root view
	 * coordinates.
	 */
	public static Rect GetVisibleRectangle(View view)
	{
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		return rect;
	}

	/**
	 * Compares on-screen y values only: true when the view's top lies above the container's bottom
	 * edge. A container at y 100 with height 500 and a view at y 550 gives 550 < 600, true; a view
	 * at 650 gives false.
	 */
	public static boolean IsViewVisible(View view, View container)
	{
		int[] coords_container = new int[2];
		container.getLocationOnScreen(coords_container);

		int[] coords_view = new int[2];
		view.getLocationOnScreen(coords_view);

		return coords_view[1] < coords_container[1] + container.getHeight();
	}

	public static View Measure_MatchWrap(View view)
	{
		view.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		return view;
	}

	public static View Measure_MatchMatch(View view)
	{
		view.measure(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		return view;
	}

	public static View Measure_WrapWrap(View view)
	{
		view.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		return view;
	}

	/**
	 * Only a ColorDrawable background yields its colour; any other drawable, or none, gives 0, the
	 * same value as fully transparent black, so the two cases look alike.
	 */
	public static int getBackgroundColor(View view)
	{
		int color = 0;
		Drawable background = view.getBackground();

		if (background instanceof ColorDrawable) color = ((ColorDrawable) background).getColor();
		return color;
	}

	/**
	 * A resource id of 0 clears the background instead of looking up a drawable; the view's
	 * padding is kept.
	 */
	public static void setBackground(View view, int drawable)
	{
		setBackground(view, drawable == 0 ? null : getDrawable(drawable), false);
	}

	public static void setBackground(View view, int drawable, boolean ignorePadding)
	{
		setBackground(view, drawable == 0 ? null : getDrawable(drawable), ignorePadding);
	}

	public static void setBackground(View view, Drawable drawable)
	{
		setBackground(view, drawable, false);
	}

	/**
	 * A new background can replace the view's padding with the drawable's own, as a nine-patch
	 * does; unless ignorePadding is true, the four paddings are read first and written back
	 * afterwards. setBackgroundDrawable is the pre-JELLY_BEAN name of the same call.
	 */
	public static void setBackground(View view, Drawable drawable, boolean ignorePadding)
	{
		if (ignorePadding)
		{
			try
			{
				if (Compatibility.AndroidAPIVersion >= Build.VERSION_CODES.JELLY_BEAN) view.setBackground(drawable);
				else view.setBackgroundDrawable(drawable);
			}
			catch (Exception e) { }
			return;
		}

		try
		{
			int pl = view.getPaddingLeft();
			int pr = view.getPaddingRight();
			int pt = view.getPaddingTop();
			int pb = view.getPaddingBottom();

			try
			{
				if (Compatibility.AndroidAPIVersion >= Build.VERSION_CODES.JELLY_BEAN) view.setBackground(drawable);
				else view.setBackgroundDrawable(drawable);
			}
			catch (Exception e) { }

			// Runs even when setting the background failed, because that failure is caught on its
			// own.
			view.setPadding(pl, pt, pr, pb);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Uses 50 checks spaced 100 milliseconds apart.
	 */
	public static void MeasureView(final View view, final Runnable runnableCallBack) { MeasureView(view, runnableCallBack, 50, 100); }

	/**
	 * Polls on the view's message queue until both measured sizes are non-zero, then runs the
	 * callback once on the UI thread. Each failed check reposts this same Runnable after
	 * delayForRetry; the 51st run with the defaults logs and stops, after 50 delays of 100 ms,
	 * about five seconds. A view that stays at zero width or height, such as one that is GONE,
	 * never triggers the callback.
	 */
	public static void MeasureView(final View view, final Runnable runnableCallBack, final int maxRetries, final int delayForRetry)
	{
		try
		{
			// A one element array because anonymous classes can only capture final locals; its
			// element carries the count across reposts.
			final int[] retries = new int[1];
			view.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						retries[0]++;
						if (retries[0] > maxRetries)
						{
							Log.e("MeasureView", "Retries exceeded limit");
							return;
						}

						if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0)
						{
							view.postDelayed(this, delayForRetry);
							return;
						}
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
						return;
					}

					// Exceptions thrown by the callback are swallowed without being reported.
					try { runnableCallBack.run(); }
					catch (Exception e) { }
				}
			});
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	public static void MeasureView(final View view, final Handler.Callback callback) { MeasureView(view, callback, 50, 100); }

	/**
	 * Same polling, but the measured width and height travel in the Message's arg1 and arg2, and
	 * the callback is posted once more to the view's queue instead of being called directly. A
	 * null callback still polls but delivers nothing; the return value of handleMessage is
	 * ignored.
	 */
	public static void MeasureView(final View view, final Handler.Callback callback, final int maxRetries, final int delayForRetry)
	{
		final Message message = new Message();

		try
		{
			final int[] retries = new int[1];

			view.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						retries[0]++;
						if (retries[0] > maxRetries)
						{
							Log.e("MeasureView", "Retries exceeded limit");
							return;
						}
						// Written on every attempt, so the values delivered are the ones read by
						// the successful check.
						message.arg1 = view.getMeasuredWidth();
						message.arg2 = view.getMeasuredHeight();

						if (message.arg1 == 0 || message.arg2 == 0)
						{
							view.postDelayed(this, delayForRetry);
							return;
						}

						if (callback != null)
						{
							view.post(new Runnable()
							{
								@Override
								public void run()
								{
									try { callback.handleMessage(message); }
									catch (Exception e) { }
								}
							});
						}
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			});
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Two passes: measure every non-null view with WRAP_CONTENT as both specs and keep the largest
	 * measured width, then give each view that width through SetWidth. Widths 80, 120 and 95 make
	 * all three 120. Views without layout params are skipped silently by SetWidth.
	 */
	public static void MakeEqualWidth(View[] views)
	{
		try
		{
			int max_width = 0;
			int width = 0;

			for (View view : views)
			{
				if (view == null) continue;

				view.measure(Views.WRAP_CONTENT, Views.WRAP_CONTENT);
				width = view.getMeasuredWidth();
				if (max_width < width) max_width = width;
			}

			for (View view : views)
			{
				if (view == null) continue;
				Views.SetWidth(view, max_width);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Replaces any key listener already on the view, since a view holds only one. The runnable
	 * fires on release (ACTION_UP) of Tab or Enter and that event is consumed; the ACTION_DOWN of
	 * the same key returns false and still reaches the view's own handling.
	 */
	public static void onEnterOrTabKey(View view, final Runnable runnable)
	{
		if ((view == null) || (runnable == null)) return;

		view.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
			{
				if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER))
				{
					runnable.run();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Same as onEnterOrTabKey but reacting to Enter only.
	 */
	public static void onEnterKey(View view, final Runnable runnable)
	{
		if ((view == null) || (runnable == null)) return;

		view.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
			{
				if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					runnable.run();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Same as onEnterOrTabKey but reacting to Tab only.
	 */
	public static void onTabKey(View view, final Runnable runnable)
	{
		if ((view == null) || (runnable == null)) return;

		view.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
			{
				if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_TAB)
				{
					runnable.run();
					return true;
				}
				return false;
			}
		});
	}

	public static void ConsumeTouch(View view)
	{
		try { view.setOnTouchListener(on_touch_consume); }
		catch (Exception e) { }
	}

	public static void ConsumeClick(View view)
	{
		try { view.setOnClickListener(on_click_consume); }
		catch (Exception e) { }
	}

	public static void ConsumeLongClick(View view)
	{
		try { view.setOnLongClickListener(on_long_click_consume); }
		catch (Exception e) { }
	}

	/**
	 * Sets both consuming listeners, making the view clickable and long clickable while doing
	 * nothing on either gesture.
	 */
	public static void ConsumeClickAndLongClick(View view)
	{
		ConsumeClick(view);
		ConsumeLongClick(view);
	}

	/**
	 * Passes the current text colour as the disabled colour, so the field looks unchanged while
	 * disabled.
	 */
	public static void DisableEditText(EditText view)
	{
		try { DisableEditText(view, view.getCurrentTextColor()); }
		catch (Exception e) { }
	}

	/**
	 * Saves the input type and text colour in the view tag under R.string.tag_controls before
	 * greying the field, but only on the first call; a second call while disabled keeps the
	 * original state, so EnableEditText restores what the field had before any disabling.
	 * TYPE_NULL and a null key listener stop the keyboard and typing.
	 */
	public static void DisableEditText(EditText view, int disabled_color)
	{
		try
		{
			Object[] previous_state = new Object[2];
			if (view.getTag(R.string.tag_controls) == null)
			{
				previous_state[0] = view.getInputType();
				previous_state[1] = view.getCurrentTextColor();
			}
			// keep the state saved by an earlier call
			else previous_state = (Object[]) view.getTag(R.string.tag_controls);

			view.setTag(R.string.tag_controls, previous_state);
			view.setTextColor(disabled_color);
			view.setEnabled(false);
			view.setInputType(InputType.TYPE_NULL);
			view.setKeyListener(null);
		}
		catch (Exception e) { }
	}

	/**
	 * Restores the saved input type and colour when present, then clears the tag so a later
	 * DisableEditText saves fresh state. setInputType also assigns a key listener that fits the
	 * restored type. Without saved state the view is only enabled.
	 */
	public static void EnableEditText(EditText view)
	{
		try
		{
			if (view.getTag(R.string.tag_controls) != null)
			{
				Object[] previous_state = (Object[]) view.getTag(R.string.tag_controls);

				view.setInputType((Integer) previous_state[0]);
				view.setTextColor((Integer) previous_state[1]);
			}
			view.setTag(R.string.tag_controls, null);
			view.setEnabled(true);
		}
		catch (Exception e) { }
	}

	/**
	 * Looks up R.id.subfragment_container from the view's root and walks the view's parent chain;
	 * true only if that container is the view itself or one of its ancestors. Only the first view
	 * with that id found from the root is used.
	 */
	public static boolean isInSubfragment(View view)
	{
		if (view == null) return false;

		try
		{
			View view_root = view.getRootView();
			if (view_root == null) return false;

			View view_container = view_root.findViewById(R.id.subfragment_container);
			if (view_container == null) return false;

			View view_subject = view;
			while (view_subject != null)
			{
				if (view_subject.equals(view_container)) return true;

				// At the top of the hierarchy the parent is not a View, so the cast throws and the
				// catch ends the walk with null.
				try { view_subject = (View) view_subject.getParent(); }
				catch (Exception e) { view_subject = null; }
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}

		return false;
	}


	/**
	 * Reads Spinner's private mPopup by reflection and sets its height in pixels; this works only
	 * in dropdown mode, where that popup is a ListPopupWindow. In dialog mode, or if the field is
	 * missing, the cast or lookup throws and is reported through ErrorHandler.
	 */
	public static void SetSpinnerMaxHeight(Spinner spinner, int height)
	{
		try
		{
			Field popup = Spinner.class.getDeclaredField("mPopup");
			popup.setAccessible(true);

			ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
			popupWindow.setHeight(height);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Uses Metrics.DIPS_10 as the blur value.
	 */
	public static void BlurBackground(View apply_to_view)
	{
		BlurBackground(apply_to_view, Metrics.DIPS_10);
	}

	/**
	 * Takes the bitmap Bitmaps.GetBitmapFromView returns for the decor view of
	 * Application.current_activity, blurs it with the given value and sets the result as the
	 * view's background, keeping padding. A null bitmap at either step returns quietly; a null
	 * activity throws and is reported.
	 */
	public static void BlurBackground(View apply_to_view, int value)
	{
		try
		{
			Activity activity = Application.current_activity;
			Bitmap bitmap = Bitmaps.GetBitmapFromView(activity.getWindow().getDecorView());
			if (bitmap == null) return;

			Bitmap bitmap_blur = Bitmaps.BlurImage(bitmap, value);
			if (bitmap_blur == null) return;

			setBackground(apply_to_view, new BitmapDrawable(Application.context.getResources(), bitmap_blur));
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}


	/**
	 * Replaces ViewPager's private mScroller with a cmnScroller built on ViewPager's own static
	 * sInterpolator, read with get(null) because the field is static, so page animations keep
	 * their curve. Both field lookups happen before anything is replaced, so a missing field
	 * leaves the pager unchanged and is reported through ErrorHandler.
	 */
	public static void SetViewPagerSpeed(ViewPager view_pager, double speed)
	{
		try
		{
			Class<?> viewpager = ViewPager.class;

			Field scroller = viewpager.getDeclaredField("mScroller");
			scroller.setAccessible(true);

			Field interpolator = viewpager.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);

			cmnScroller s = new cmnScroller(view_pager.getContext(), (Interpolator) interpolator.get(null));
			scroller.set(view_pager, s);

			s.setScrollDurationFactor(speed);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
}
