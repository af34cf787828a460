/*
 * Stand-in for com.github.zagum's ExpandIconView (Android-ExpandIcon), which no registry here
 * serves. Only the members ExpandableRelativeLayout calls: an arrow that turns between "more"
 * (pointing down) and "less" (pointing up), flat at fraction 0.5.
 */
package com.github.zagum.expandicon;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ExpandIconView extends View {

    public static final int MORE = 0;
    public static final int LESS = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float fraction;
    private long animationDuration = 150;
    private ValueAnimator animator;

    public ExpandIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub always draws in white with a fixed stroke and reads none of the XML
        // attributes. The library's view takes its colours, animation duration and padding from
        // its eiv_ attributes.
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setAnimationDuration(long duration) {
        animationDuration = duration;
    }

    public void setState(int state, boolean animate) {
        setFraction(state == LESS ? 1f : 0f, animate);
    }

    /** 0 is "more", 1 is "less"; animated from the current fraction when asked. */
    public void setFraction(float newFraction, boolean animate) {
        if (animator != null) {
            animator.cancel();
        }
        if (!animate) {
            fraction = newFraction;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(fraction, newFraction);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float centerX = (left + right) / 2;
        float centerY = (top + bottom) / 2;
        // The tip sits below the centre for "more" and above it for "less"
        float tipOffset = (bottom - top) / 2 * (1 - 2 * fraction);
        canvas.drawLine(left, centerY - tipOffset, centerX, centerY + tipOffset, paint);
        canvas.drawLine(centerX, centerY + tipOffset, right, centerY - tipOffset, paint);
    }
}
