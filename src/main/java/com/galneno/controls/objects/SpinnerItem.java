package com.galneno.controls.objects;

/**
 * One row of nvkSpinner: the text shown and whether it is checked.
 */
public class SpinnerItem {
    public CharSequence text;
    public boolean isSelected;

    /**
     * The raw text and the number are accepted for the callers' sake; nothing reads them.
     */
    public SpinnerItem(CharSequence text, String raw, boolean isSelected, int n) {
        this.text = text;
        this.isSelected = isSelected;
    }
}
