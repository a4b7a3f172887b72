package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.galneno.controls.R;
import com.galneno.controls.statics.ErrorHandler;

/**
 * @description : A square layout, measured either by its width or by its height.
 * */
public class nvkBoxView extends RelativeLayout
{
    private boolean change_height_to_width = true; //if true the height follows the width, else the width follows the height.
    public nvkBoxView(Context context) { super(context); }

    public nvkBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the constructors with attributes read the XML flag; the one-argument constructor
        // keeps the default of true.
        Initialize(context, attrs);

    }

    public nvkBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize(context, attrs);
    }

    private void Initialize(Context context, AttributeSet attrs)
    {
        try
        {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.nvkBoxView);
            change_height_to_width = ta.getBoolean(R.styleable.nvkBoxView_change_height_to_width,change_height_to_width);
            // The TypedArray must be recycled once its values have been read.
            ta.recycle();
        }
        catch ( Exception e) { ErrorHandler.PrintError(e); }
    }

    public void ChangeHeightToWidth() { change_height_to_width = true; }
    public void ChangeWidthToHeight() { change_height_to_width = false; }
    /**
     * Measure both dimensions with the same spec, so the view stays square.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions receive the same constraint, e.g. an exact width of 200 px gives a
        // height of 200 px as well.
        int spec = change_height_to_width ? widthMeasureSpec : heightMeasureSpec;
        super.onMeasure(spec , spec); //measure by the width or by the height only
    }
}
