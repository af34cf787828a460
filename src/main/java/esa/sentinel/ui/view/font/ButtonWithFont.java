/*
 * Reads an integer font attribute from the layout or its style when the button is inflated, and
 * swaps in one of the app's shared typefaces. Both constructors route through the same private
 * helper after the superclass has finished its own setup.
 */
package esa.sentinel.ui.view.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import esa.sentinel.SentinelApplication;
import esa.sentinel.StyleAttrs;

public class ButtonWithFont extends AppCompatButton {

    public ButtonWithFont(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyFontAttribute(attributeSet, 0);
    }

    public ButtonWithFont(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyFontAttribute(attributeSet, defStyleAttr);
    }

    private void applyFontAttribute(AttributeSet attributeSet, int defStyleAttr) {
        TypedArray attributes = getContext().obtainStyledAttributes(attributeSet, StyleAttrs.listAttrs, defStyleAttr, 0);
        try {
            // A value of 1 picks the regular font and 2 the bold font. An absent attribute reads
            // as 0, so the button keeps whatever typeface the superclass applied.
            int textFont = attributes.getInt(0, 0);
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
