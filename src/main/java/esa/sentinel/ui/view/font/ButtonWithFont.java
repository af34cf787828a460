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
        // Passing 0 means no default style attribute is consulted, so the font value comes only
        // from the layout tag and its style.
        applyFontAttribute(attributeSet, 0);
    }

    public ButtonWithFont(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        applyFontAttribute(attributeSet, i);
    }

    private void applyFontAttribute(AttributeSet attributeSet, int i) {
        TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, StyleAttrs.listAttrs, i, 0);
        try {
            // An absent attribute reads as 0, and any value other than 1 or 2 keeps the superclass
            // typeface.
            int i2 = obtainStyledAttributes.getInt(0, 0);
            if (i2 == 1) {
                setTypeface(SentinelApplication.getInstance().getFonts().regularFont);
            } else if (i2 == 2) {
                setTypeface(SentinelApplication.getInstance().getFonts().boldFont);
            }
        }
        finally {
            // Recycled in finally, so it is released even when a typeface lookup throws.
            obtainStyledAttributes.recycle();
        }
    }
}
