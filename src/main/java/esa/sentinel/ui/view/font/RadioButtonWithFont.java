/*
 * Sets a radio button's typeface at inflation from an integer attribute in its layout or style,
 * picking between the app's shared regular and bold fonts. Both constructors funnel into one
 * helper run after the superclass constructor.
 */
package esa.sentinel.ui.view.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import esa.sentinel.SentinelApplication;
import esa.sentinel.StyleAttrs;

public class RadioButtonWithFont extends AppCompatRadioButton {

    public RadioButtonWithFont(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyFontAttribute(attributeSet, 0);
    }

    public RadioButtonWithFont(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyFontAttribute(attributeSet, defStyleAttr);
    }

    private void applyFontAttribute(AttributeSet attributeSet, int defStyleAttr) {
        TypedArray attributes = getContext().obtainStyledAttributes(attributeSet, StyleAttrs.listAttrs, defStyleAttr, 0);
        try {
            // Index 0 is the first entry of StyleAttrs.listAttrs, the only attribute read here.
            // The default 0 is returned when the attribute is unset.
            int textFont = attributes.getInt(0, 0);
            // Values other than 1 or 2 change nothing, leaving the superclass typeface in place.
            if (textFont == 1) {
                setTypeface(SentinelApplication.getInstance().getFonts().regularFont);
            } else if (textFont == 2) {
                setTypeface(SentinelApplication.getInstance().getFonts().boldFont);
            }
        }
        finally {
            attributes.recycle();
        }
    }
}
