/*
 * Draws a TextView's text itself, line by line from its Layout, stretching each wrapped line to
 * the full view width by spreading the leftover space between characters. onDraw measures each
 * line and passes lines that neither end a paragraph nor are the last one to drawJustifiedLine;
 * other lines are drawn as they are. baseline is shared state that onDraw resets and advances and
 * that drawJustifiedLine reads.
 */
package esa.sentinel.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import esa.sentinel.ui.view.font.TextViewWithFont;

public class JustifyTextView extends TextViewWithFont {

    /**
     * Both are set in onDraw before any line is drawn, and drawJustifiedLine depends on them.
     */
    private int viewWidth;
    private int baseline;

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * A line ending in a newline closes its paragraph and stays ragged.
     */
    private boolean needsJustify(String text) {
        if (text == null || text.length() == 0)
            return false;
        return text.charAt(text.length() - 1) != '\n';
    }

    /**
     * True for text longer than three characters that starts with two spaces; start is not used.
     */
    private boolean isIndented(int start, String text) {
        return (text.length() > 3 && text.charAt(0) == ' ' && text.charAt(1) == ' ');
    }

    private void drawJustifiedLine(Canvas canvas, int start, String text, float textLength) {
        float offset = 0.0F;

        boolean indented = isIndented(start, text);
        if (indented) {
            canvas.drawText("  ", 0.0F, this.baseline, getPaint());
            offset += StaticLayout.getDesiredWidth("  ", getPaint());
            text = text.substring(2);
        }

        // Counted after any indent is stripped, so the space is spread over one gap fewer than the
        // remaining characters.
        int spaceCount = text.length() - 1;

        int i = 0;
        // Two leading ideographic spaces are drawn as one block without extra spacing
        if (text.length() > 2 && text.charAt(0) == '\u3000' && text.charAt(1) == '\u3000') {
            String twoChar = text.substring(0, 2);

            float measureTwo = StaticLayout.getDesiredWidth(twoChar, getPaint());
            canvas.drawText(twoChar, offset, this.baseline, getPaint());
            offset += measureTwo;
            i = 2;
        }

        // Space added per gap. For example, width 300, line width 250 and six characters give 5
        // gaps of 10, so the line ends at 300.
        float spaceWidth = (this.viewWidth - textLength) / spaceCount;

        for (; i < text.length(); ++i) {
            String c = String.valueOf(text.charAt(i));
            float cw = StaticLayout.getDesiredWidth(c, getPaint());
            canvas.drawText(c, offset, this.baseline, getPaint());
            offset += cw + spaceWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the color and drawable state are copied onto the paint
        // that TextView would otherwise prepare.
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        this.viewWidth = getMeasuredWidth();

        String text = getText().toString();
        this.baseline = 0;

        // The first baseline sits one text size below the top, with no padding added.
        this.baseline = ((int)(this.baseline + getTextSize()));

        Layout layout = getLayout();
        if (layout == null) return;

        Paint.FontMetrics fm = paint.getFontMetrics();
        int layHeight = (int)Math.ceil(fm.descent - fm.ascent);
        // Line advance is the font height times the layout's spacing multiplier plus its extra
        // spacing, for example 20 px times 1.0 plus 4 gives 24.
        int lineGap = (int)(layHeight * layout.getSpacingMultiplier() + layout.getSpacingAdd());

        for (int i = 0; i < layout.getLineCount(); i++)
        {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            float lineWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
            String lineText = text.substring(lineStart, lineEnd);

            // The final line is never stretched.
            if (needsJustify(lineText) && i < layout.getLineCount() - 1)
            {
                drawJustifiedLine(canvas, lineStart, lineText, lineWidth);
            }
            else {
                canvas.drawText(lineText, 0.0F, this.baseline, paint);
            }

            this.baseline = (this.baseline + lineGap);
        }
    }
}
