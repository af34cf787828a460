/*
 * Turns a horizontal seek bar vertical by swapping its measure specs and sizes and rotating the
 * canvas a quarter turn. It then maps the touch position to progress itself, with max at the top
 * and 0 at the bottom. Because touches are not passed to the superclass, it sends the start and
 * stop tracking calls to the listener given through setChangeListener.
 */
package esa.sentinel.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {
    /**
     * Kept only for the tracking callbacks; a listener set with setOnSeekBarChangeListener alone
     * gets no start or stop calls.
     */
    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void onTrackingStart() {
        if (changeListener != null){
            changeListener.onStartTrackingTouch(this);
        }
    }

    private void onTrackingStop() {
        if (changeListener != null){
            changeListener.onStopTrackingTouch(this);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotates counterclockwise and shifts by the height, so the bar, drawn as if horizontal,
        // runs from bottom to top inside the view.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    // Width and height are swapped so the horizontal bar is laid out vertically
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the dimensions swapped so the superclass sizes its track for the horizontal form
        // it draws.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()){
            return false;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                onTrackingStart();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a move changes progress; a press alone does not. For example, max 100,
                // height 400 and y 100 give 100 minus 25, which is 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            case MotionEvent.ACTION_UP:
                onTrackingStop();
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Consumes every event while the bar is enabled.
        return true;
    }

    public void setChangeListener(OnSeekBarChangeListener changeListener) {
        super.setOnSeekBarChangeListener(changeListener);
        this.changeListener = changeListener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
