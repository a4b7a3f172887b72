package com.galneno.controls.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.SpinnerItem;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class nvkSpinner extends nvkTextView implements CommonViewInterface {

	//Context
	private Context context;

	//Behaviour Properties
	public boolean isMultiSelect = false;
	public int dialogTheme = 0;

	//Others
	public boolean keep_contents = true;

	public nvkSpinner(Context context){
		super(context, null);
		this.context = context;
		initializeProperties(context, null);
	}

	public nvkSpinner(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		initializeProperties(context, attrs);
	}

	public nvkSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initializeProperties(context, attrs);
	}

	/**
	 * Attempts to load properties from xml attributes
	 * @method initializeProperties
	 * @param      context
	 * @param      attrs
	 */
	private void initializeProperties(Context context, AttributeSet attrs){
		//Read properties
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.nvkSpinner);
		Boolean attr_isMultiSelect          = attributes.getBoolean(R.styleable.nvkSpinner_isMultiSelect, isMultiSelect);
		Integer attr_dialogTheme            = attributes.getInteger(R.styleable.nvkSpinner_ctrl_dialogTheme, dialogTheme);

		if (attr_isMultiSelect         != null) isMultiSelect 		= attr_isMultiSelect;
		if (attr_dialogTheme           != null) dialogTheme   		= attr_dialogTheme;
		attributes.recycle();

		//Set Click Listener
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// performClick below is overridden without calling super, so this listener does
				// not recurse. It just routes taps to the dialog.
				performClick();
			}
		});
	}

	/**
	 * Handles returning selected items to the listener
	 * @method ReturnSelected
	 */
	private void ReturnSelected(){
		// Sends an empty list when nothing is selected or items is null. The listener runs before
		// the dialog closes.
		List<SpinnerItem> selected_items = new ArrayList<>();

		//Create the list of only the item selected
		if (items!=null) {
			for(SpinnerItem item : items) if (item.isSelected) selected_items.add(item);
		}
		//Post to listener
		if (listener!=null) listener.onItemsSelected(selected_items);

		//Remove dialog
		if (dialogSpinner!=null && dialogSpinner.isShowing()) dialogSpinner.dismiss();
	}

	@Override
	public boolean performClick() {
		try {
			// A new dialog is built on every click. Only the latest one is kept for ReturnSelected
			// and ForceDestroy.
			dialogSpinner = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);

			//Create Layout
			LinearLayout viewDialog = new LinearLayout(context);
			viewDialog.setOrientation(LinearLayout.VERTICAL);
			viewDialog.setGravity(Gravity.CENTER);
			// Translucent black backdrop behind the centred box.
			viewDialog.setBackgroundColor(Color.parseColor("#33000000"));

			LinearLayout viewBox = new LinearLayout(context);
			// For example, a minimum screen dimension of 1080 gives a box 864 wide.
			viewDialog.addView(viewBox, Views.newLayoutParams(Metrics.screenMinDimension * 0.8f, ViewGroup.LayoutParams.WRAP_CONTENT));
			viewBox.setOrientation(LinearLayout.VERTICAL);
			viewBox.setBackgroundResource(R.drawable.box_white_rounded);
			viewBox.setPadding(Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10);

			ListView viewList = new ListView(context);
			viewBox.addView(viewList, Views.newLayoutParams_Match_Wrap());

			TextView viewSelect = new TextView(context);
			viewBox.addView(viewSelect, Views.newLayoutParams_Wrap_Wrap());
			viewSelect.setText(R.string.answer_ok);

			//Set style
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The context-taking overload is used below API 23.
				viewSelect.setTextAppearance(R.style.cmn_button_yellow);
			} else {
				viewSelect.setTextAppearance(context, R.style.cmn_button_yellow);
			}

			//Set gravity and click listener
			((LinearLayout.LayoutParams)viewSelect.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			viewSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View clickedRow) {
					// In multi-select mode the checkboxes already wrote into the items. This
					// button reports the selected ones and closes the dialog.
					ReturnSelected();
				}
			});

			//Set visibility
			viewSelect.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);

			//Set adapter
			ListAdapter listAdapter = new ListAdapter(context, R.layout.spinner_listitem, items);
			// The adapter works directly on the spinner's list, so selections change those same
			// SpinnerItem objects.
			viewList.setAdapter(listAdapter);

			//Set Dimensions
			Views.SetDimensions(viewDialog, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			Views.SetWidth(viewBox, Metrics.screenMinDimension * 0.8f);

			//Show layout
			dialogSpinner.setContentView(viewDialog);

			if (dialogSpinner.getWindow() != null && dialogSpinner.getWindow().getAttributes() != null){
				dialogSpinner.getWindow().getAttributes().windowAnimations = R.style.FadingDialogAnimation;
			}

			dialogSpinner.setCancelable(true);
			dialogSpinner.show();

		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		// Always reports the click as handled, even when building the dialog failed.
		return true;
	}

	public void setItems(String[] items, nvkSpinnerListener listener){
		if (items!=null){
			// A list passed through the other overload is reused and cleared here, which also
			// empties the caller's list. A null array keeps the current items.
			if (this.items == null) this.items = new ArrayList<>();
			this.items.clear();
			// Each entry starts unselected, with the Html form as display text and the raw string
			// kept alongside.
			for(int i=0;i<items.length;i++) this.items.add(new SpinnerItem (Strings.Html(items[i]), items[i], false, 0));
		}

		// The listener is replaced even when the array is null.
		this.listener = listener;
	}

	public void setItems(List<SpinnerItem> items, nvkSpinnerListener listener){
		// Stores the reference as given, so selection flags end up on the caller's objects.
		this.items    = items;
		this.listener = listener;
	}

	///////////////////////
	///  Lost Connection
	///////////////////////
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		//Don't destroy contents
		if (keep_contents) return;		
		//Destroy contents
		ForceDestroy();
	}

	/**
	 * Destroy all contents
	 * @method ForceDestroy
	 */
	@Override
	public void ForceDestroy() {
		//Nullify data
		items = null;

		//Nullify listeners
		listener = null;
		
		//Nullify other
		context = null;
		// With keep_contents true by default, this runs on detach only if that flag was cleared,
		// or when called directly.
		dialogSpinner = null;
	}

	//////////////////
	///  Formatting
	//////////////////

	/**
	 * Interface for the Spinner
	 */
	public interface nvkSpinnerListener{
		void onItemsSelected(List<SpinnerItem> items);
	}

	/**
	 * Sets the spinner text color
	 * @method SetSpinnerTextColor
	 * @param  spinner
	 * @param  color
	 */
	public static void SetSpinnerTextColor(final Spinner spinner, final int color){
		FormatSpinner(spinner, color, null, null, null);
	}

	/**
	 * Sets the spinner padding
	 * @method SetSpinnerPadding
	 * @param  spinner
	 * @param  padding
	 */
	public static void SetSpinnerPadding(final Spinner spinner, final int padding){
		FormatSpinner(spinner, null, padding, null, null);
	}

	/**
	 * Sets the spinner gravity
	 * @method SetSpinnerGravity
	 * @param  spinner
	 * @param  gravity
	 */
	public static void SetSpinnerGravity(final Spinner spinner, final int gravity){
		FormatSpinner(spinner, null, null, gravity, null);
	}

	/**
	 * Sets the spinner background
	 * @method SetSpinnerBackground
	 * @param  spinner
	 * @param  background
	 */
	public static void SetSpinnerBackground(final Spinner spinner, final int background){
		FormatSpinner(spinner, null, null, null, background);
	}

	/**
	 * Sets formatting of spinner items
	 * @method FormatSpinner
	 * @param      spinner
	 * @param      color
	 * @param      padding
	 * @param      gravity
	 * @param      background
	 */
	public static void FormatSpinner(final Spinner spinner, final Integer color, final Integer padding, final Integer gravity, final Integer background){
		try {
			// This replaces any item-selected listener already on the spinner. Each Set helper
			// calls it, so only the most recent helper's style stays active.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The styling is reapplied on every selection so it follows each newly shown
					// selected view. Null arguments leave that property untouched. A first child
					// that is not a TextView ends in the swallowed exception.
					try {
						//Get the text view of the first child
						TextView v = (TextView) parent.getChildAt(0);

						//Set color
						if (color!=null) {
							v.setTextColor(color);
						}

						//Set padding
						if (padding!=null) v.setPadding(padding, padding, padding, padding);

						//Set gravity
						if (gravity!=null) v.setGravity(gravity);

						//Set background
						if (background!=null) Views.setBackground(v, background);
					} catch (Exception e){
						//Do nothing.
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					//Do nothing.
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Class that represents a layout
	 * @class ViewHolder
	 */
	private static class ViewHolder {
		public nvkTextView viewText;
		public CheckBox viewCheck;
	}

	/**
	 * Adapter for the list of spinner items
	 * @class ListAdapter
	 */
	private class ListAdapter extends ArrayAdapter<SpinnerItem> {
		//Holds views
		private LayoutInflater inflater;

		/* Adapter's Define */
		public ListAdapter(Context context, int ResourceId, List<SpinnerItem> items){
			super(context, ResourceId, items);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;

			//Reuse views
			if (convertView == null) {
				holder = new ViewHolder();
			} else {
				// Recycled rows carry their holder in the tag set at inflation.
				holder = (ViewHolder)convertView.getTag();
			}

			//Set views layout
			if (convertView==null){
				// The row layout must have an nvkTextView at index 0 and a CheckBox at index 1.
				convertView = inflater.inflate(R.layout.spinner_listitem, parent, false);

				//Link
				holder.viewText    = (nvkTextView) ((ViewGroup)convertView).getChildAt(0);
				holder.viewCheck   = (CheckBox)    ((ViewGroup)convertView).getChildAt(1);

				//Attach
				convertView.setTag(holder);
			}

			//Get item on current position
			final SpinnerItem curItem = items.get(position);
			//Put data
			holder.viewText.setText(curItem.text);
			holder.viewCheck.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);

			//Nullify listener
			holder.viewCheck.setOnCheckedChangeListener(null);
			// The listener was cleared just above, so this setChecked on a recycled row does not
			// write into the item that row showed before.
			holder.viewCheck.setChecked(curItem.isSelected);
			//Set listener
			holder.viewCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					curItem.isSelected = isChecked;
				}
			});

			//Attach onclick event to deselect others and return selected
			if (!isMultiSelect) {
				// In single-select mode a row tap clears every flag, marks this item, and reports
				// a one-item list.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View clickedRow) {
						Media.visualizeClickEvent(clickedRow);
						//Deselect all items
						for(int i=0;i<items.size();i++) items.get(i).isSelected = false;
						curItem.isSelected = true;
						ReturnSelected();
					}
				});
			}

			//Return view
			return convertView;
		};
	}

	/**
	 * The dialog to show
	 */
	private Dialog dialogSpinner;

	/**
	 * The items to populate
	 */
	private List<SpinnerItem> items;

	/**
	 * The events listener
	 */
	private nvkSpinnerListener listener;	

}
