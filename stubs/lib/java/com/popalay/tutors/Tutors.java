/*
 * Stand-in for Tutors of Popalay's Tutors, which no registry here serves. Only the members the tab
 * fragments call: a full-screen dialog that dims the screen around the target view (framed by a
 * line), shows the text beside it and a close icon in the corner. A tap calls the listener's
 * onNext, or onComplete on the last step; the close icon calls onCompleteAll.
 */
package com.popalay.tutors;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class Tutors extends DialogFragment {

    static final String TEXT_COLOR = "text_color";
    static final String SHADOW_COLOR = "shadow_color";
    static final String TEXT_SIZE = "text_size";
    static final String COMPLETE_ICON = "complete_icon";
    static final String SPACING = "spacing";
    static final String LINE_WIDTH = "line_width";

    private TutorialListener listener;
    private View target;
    private CharSequence text;
    private boolean isLast;
    private TutorialLayout layout;

    public void setListener(TutorialListener listener) {
        this.listener = listener;
    }

    /** Shows the step for the given view, or moves the shown overlay to it. */
    public void show(FragmentManager fragmentManager, View view, CharSequence text, boolean isLast) {
        this.target = view;
        this.text = text;
        this.isLast = isLast;
        if (layout != null) {
            layout.update();
        } else if (!isAdded()) {
            show(fragmentManager, Tutors.class.getName());
        }
    }

    public void close() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new TutorialLayout(inflater.getContext(), getArguments());
        layout.update();
        return layout;
    }

    @Override
    public void onDestroyView() {
        layout = null;
        super.onDestroyView();
    }

    private class TutorialLayout extends FrameLayout {
        private final Paint shadowPaint = new Paint();
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shadowPath = new Path();
        private final RectF hole = new RectF();
        private final TextView textView;
        private final int spacing;

        TutorialLayout(Context context, Bundle args) {
            super(context);
            setWillNotDraw(false);
            spacing = pixels(args.getInt(SPACING), 16);
            int textColor = color(args.getInt(TEXT_COLOR), 0xFFFFFFFF);
            shadowPaint.setColor(color(args.getInt(SHADOW_COLOR), 0xB3000000));
            linePaint.setColor(textColor);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(pixels(args.getInt(LINE_WIDTH), 2));
            shadowPath.setFillType(Path.FillType.EVEN_ODD);

            textView = new TextView(context);
            textView.setTextColor(textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels(args.getInt(TEXT_SIZE), 16));
            LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textParams.setMargins(spacing, spacing, spacing, spacing);
            addView(textView, textParams);

            ImageView closeView = new ImageView(context);
            int icon = args.getInt(COMPLETE_ICON);
            closeView.setImageResource(icon != 0 ? icon : android.R.drawable.ic_menu_close_clear_cancel);
            LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            closeParams.setMargins(spacing, spacing, spacing, spacing);
            addView(closeView, closeParams);

            closeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCompleteAll();
                }
            });
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLast) {
                        listener.onComplete();
                    } else {
                        listener.onNext();
                    }
                }
            });
        }

        void update() {
            textView.setText(text);
            requestLayout();
            invalidate();
        }

        private int pixels(int dimenRes, int defaultDp) {
            return dimenRes != 0 ? getResources().getDimensionPixelSize(dimenRes)
                    : Math.round(defaultDp * getResources().getDisplayMetrics().density);
        }

        private int color(int colorRes, int defaultColor) {
            return colorRes != 0 ? ContextCompat.getColor(getContext(), colorRes) : defaultColor;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int[] own = new int[2];
            int[] at = new int[2];
            getLocationOnScreen(own);
            target.getLocationOnScreen(at);
            hole.set(at[0] - own[0] - spacing, at[1] - own[1] - spacing,
                    at[0] - own[0] + target.getWidth() + spacing, at[1] - own[1] + target.getHeight() + spacing);
            // The text goes below a target in the upper half of the screen, above one in the lower half.
            int height = textView.getMeasuredHeight();
            int textTop = hole.centerY() < getHeight() / 2f ? (int) hole.bottom + spacing : (int) hole.top - spacing - height;
            textView.layout(spacing, textTop, spacing + textView.getMeasuredWidth(), textTop + height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            shadowPath.reset();
            shadowPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            shadowPath.addRect(hole, Path.Direction.CW);
            canvas.drawPath(shadowPath, shadowPaint);
            canvas.drawRect(hole, linePaint);
        }
    }
}
