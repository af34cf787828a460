/*
 * Gives a checkbox one of the app's shared typefaces at inflation time, choosing it from an
 * integer attribute read from the layout or its style. Both constructors call the same helper once
 * the superclass constructor has run.
 */
package esa.sentinel.ui.view.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import esa.sentinel.SentinelApplication;
import esa.sentinel.StyleAttrs;

public class CheckBoxWithFont extends AppCompatCheckBox {

    public CheckBoxWithFont(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyFontAttribute(attributeSet, 0);
    }

    public CheckBoxWithFont(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyFontAttribute(attributeSet, defStyleAttr);
    }

    private void applyFontAttribute(AttributeSet attributeSet, int defStyleAttr) {
        TypedArray attributes = getContext().obtainStyledAttributes(attributeSet, StyleAttrs.listAttrs, defStyleAttr, 0);
        try {
            int textFont = attributes.getInt(0, 0);
            if (textFont == 1) {
                setTypeface(SentinelApplication.getInstance().getFonts().regularFont);
            } else if (textFont == 2) {
                setTypeface(SentinelApplication.getInstance().getFonts().boldFont);
            }
        }
        finally {
            // Runs in finally so the pooled TypedArray is handed back even when fetching the fonts
            // or setting the typeface throws.
            attributes.recycle();
        }
    }
}
