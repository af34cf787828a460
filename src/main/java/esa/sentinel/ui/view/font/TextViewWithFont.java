/*
 * Picks a text view's typeface at inflation from an integer attribute in its layout or style,
 * using the app's shared regular or bold font. Both constructors delegate to one helper invoked
 * after the superclass constructor.
 */
package esa.sentinel.ui.view.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import esa.sentinel.SentinelApplication;
import esa.sentinel.StyleAttrs;

public class TextViewWithFont extends AppCompatTextView {

    public TextViewWithFont(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyFontAttribute(attributeSet, 0);
    }

    public TextViewWithFont(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyFontAttribute(attributeSet, defStyleAttr);
    }

    private void applyFontAttribute(AttributeSet attributeSet, int defStyleAttr) {
        TypedArray attributes = getContext().obtainStyledAttributes(attributeSet, StyleAttrs.listAttrs, defStyleAttr, 0);
        try {
            int textFont = attributes.getInt(0, 0);
            // For example, a layout value of 2 skips this branch and takes the bold font below,
            // while 3 or an unset attribute matches neither branch.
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
