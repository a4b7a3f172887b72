package com.galneno.controls.objects;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Views;

/**
 * Base fragment carrying deep-link, navigator and breadcrumb state alongside a matching
 * BackStackItem.
 */
public class Fragment extends androidx.fragment.app.Fragment {
	/*
	 * Common Properties
	 */
	public final BackStackItem back_stack_item = new BackStackItem();

	public String DEEP_LINK_SCHEME;
	public String DEEP_LINK_APP;
	public String DEEP_LINK_URL;

	public String NAVIGATOR_TAG;
	public String UNIQUE_TAG;

	public String BREADCRUMB_TITLE;
	public String BREADCRUMB_LINK;
	public boolean BREADCRUMB_IS_ROOT;

	public boolean DONT_UPDATE_CURRENT_FRAGMENT;

	//------------------------------------------------------------ INFORMATION METHODS
	@Override
	public void onAttach(Activity activity) {
		// SetInitialArguments() runs here and may run again in onCreateView(), so overrides must
		// tolerate being called twice.
		super.onAttach(activity);

		// set arguments
		SetInitialArguments(this.getArguments());
	}

	/**
	 * The second call is skipped once UNIQUE_TAG has been set, normally by SetBackstack() with a
	 * non-null link.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// set arguments
		if (UNIQUE_TAG == null) { SetInitialArguments(this.getArguments()); }

		// return view after all set
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * StoreAndDestroy() runs before super, while the view still exists.
	 */
	@Override
	public void onDestroyView() {
		// store itself and destroy
		StoreAndDestroy();

		// continue destruction
		super.onDestroyView();
	}

	/**
	 * This method set initial arguments - overridable.
	 */
	public void SetInitialArguments(Bundle fragment_arguments) {
		/* override this method */
	}

	/**
	 * This method is overridable and meant to be
	 * called where view is destroyed,
	 * on method onDestroyView().
	 */
	public void StoreAndDestroy() {
		/* override this method */
	}

	/**
	 * Finalizes the owned views of the fragment.
	 */
	public void OnFinish() {
		// A root view that is not a ViewGroup throws ClassCastException, which is caught and
		// logged.
		try {
			// iterate child views (if any) and recycle/destroy them
			ViewGroup viewBase = (ViewGroup) this.getView();
			if (viewBase == null) { return; }

			// destroy sub-views
			FinalizeViews(viewBase);
		} catch (Exception e) { ErrorHandler.PrintError(e); }
	}

	/**
	 * This is a recursive method that (wrapped
	 * inside a try-catch statement), checks and
	 * finalizes owned views.
	 */
	private static void FinalizeViews(View view) {
		try {
			// destroy/recycle current
			if (view instanceof ViewGroup) {
				// Children are finalized before their parent.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					FinalizeViews(((ViewGroup) view).getChildAt(i));
				}
			}
			// The try-catch is per view, so a failing child does not stop its siblings or parent.
			if (view instanceof CommonViewInterface) {
				((CommonViewInterface) view).ForceDestroy();
			}
		} catch (Exception e) { ErrorHandler.PrintError(e); }
	}

	/**
	 * Sets the backstack values, unless this is a subfragment.
	 */
	public void SetBackstack(String identification_tag, String title, String unique_tag_link, boolean is_root) {
		// only if it isn't subfragment
		if (this.isSubfragment()) { return; }

		// set values only if its not subfragment
		NAVIGATOR_TAG = identification_tag;
		BREADCRUMB_TITLE = title;
		BREADCRUMB_LINK = unique_tag_link;
		BREADCRUMB_IS_ROOT = is_root;
		// UNIQUE_TAG always mirrors the breadcrumb link.
		UNIQUE_TAG = unique_tag_link;

		// set object
		back_stack_item.tag = identification_tag;
		back_stack_item.title = BREADCRUMB_TITLE;
		back_stack_item.link = BREADCRUMB_LINK;
		back_stack_item.is_root = BREADCRUMB_IS_ROOT;
	}

	/**
	 * Sets the backstack values, unless this is a subfragment.
	 */
	public void SetBackstack(BackStackItem back_stack_item) {
		// only if it isn't subfragment
		if (this.isSubfragment()) { return; }

		// set object
		this.back_stack_item.tag = back_stack_item.tag;
		// Fields are copied, so later changes to the passed item do not affect this fragment.
		this.back_stack_item.title = back_stack_item.title;
		this.back_stack_item.link = back_stack_item.link;
		this.back_stack_item.is_root = back_stack_item.is_root;

		// set values only if its not subfragment
		NAVIGATOR_TAG = back_stack_item.tag;
		BREADCRUMB_TITLE = back_stack_item.title;
		BREADCRUMB_LINK = back_stack_item.link;
		BREADCRUMB_IS_ROOT = back_stack_item.is_root;
		UNIQUE_TAG = BREADCRUMB_LINK;
	}

	/**
	 * Is in subfragment.
	 */
	public boolean isSubfragment() {
		// Relies on getView(), so the result depends on whether the view has been created yet.
		return Views.isInSubfragment(this.getView());
	}
}
