/*
 * Gives an edit text one of the app's shared typefaces, chosen at inflation from an integer
 * attribute in its layout or style. Both constructors call the same helper after the superclass
 * constructor.
 */
package esa.sentinel.ui.view.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import esa.sentinel.SentinelApplication;
import esa.sentinel.StyleAttrs;

public class EditTextWithFont extends AppCompatEditText {

    public EditTextWithFont(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyFontAttribute(attributeSet, 0);
    }

    public EditTextWithFont(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyFontAttribute(attributeSet, defStyleAttr);
    }

    private void applyFontAttribute(AttributeSet attributeSet, int defStyleAttr) {
        // Resolves the attribute from the XML first, then from the theme style named by
        // defStyleAttr. The two-argument constructor passes 0, so there only the XML attributes,
        // including any style they name, are consulted.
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
            attributes.recycle();
        }
    }
}
