/*
 * Wraps one content child and an inflated toggle icon in a RelativeLayout that slides itself along
 * a configured direction until only the icon shows, then slides back on expand. init reads the
 * duration, initial expanded state and direction from XML attributes. onFinishInflate then places
 * the icon beside the content on the side that stays visible, and the first onMeasure records
 * content and icon sizes and applies the initial state without animation. collapse, expand and
 * toggle run translation animators sized by the content. The expanded and animating flags gate
 * repeated calls, and an optional ExpandListener hears the start and end of each animation.
 */
package esa.sentinel.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.github.zagum.expandicon.ExpandIconView;

import esa.sentinel.R;
import esa.sentinel.StyleAttrs;

public class ExpandableRelativeLayout extends RelativeLayout {

    /**
     * Each method is called with false when an animation starts and with true when it ends;
     * non-animated changes call neither.
     */
    public interface ExpandListener
    {
        void onExpand(boolean finished);
        void onCollapse(boolean finished);
    }

    private int defaultDuration = 300;
    private boolean defaultExpanded = true;
    private ExpandListener expandListener;

    enum Direction {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }
    /**
     * Raw attribute value used when the direction attribute is absent; init maps 1 to 4 onto TOP,
     * BOTTOM, LEFT and RIGHT.
     */
    private int defaultDirection = 1;

    /**
     * First child of this layout, measured at its unconstrained size in onMeasure; its height or
     * width sets how far the layout slides.
     */
    private View contentView;
    private int duration;
    /**
     * Holds the target state and is flipped as soon as an animation is started, not when it ends,
     * so isExpanded already reports the new state mid-animation.
     */
    private boolean expanded;
    private ExpandIconView toggleButton;
    private int indicatorWidth;
    private int indicatorHeight;
    /**
     * Half the difference between icon width and height, so a 48 by 24 icon gives 12. For LEFT and
     * RIGHT, onMeasure shifts the quarter-turned icon by this amount toward the content.
     */
    private float indicatorOffset;
    private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Set at the end of the first onMeasure, so sizes are sampled and the initial state is applied
     * only once.
     */
    private boolean measured;
    /**
     * True between an animation's start and end callbacks; animated expand and collapse calls are
     * ignored while it is set, but non-animated ones are not.
     */
    private boolean animating;
    private Direction direction;


    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Fades the icon's background drawable within the Drawable alpha range 0 to 255 in half the
     * slide time, for example 150 ms for the 300 ms default. Only the RIGHT direction uses it.
     */
    private ObjectAnimator createAlphaAnimator(int from, int to) {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(toggleButton.getBackground(), "alpha", from, to);
        alphaAnimator.setDuration(duration / 2);
        alphaAnimator.setInterpolator(interpolator);
        return alphaAnimator;
    }

    private int getContentHeight() {
        return contentView.getMeasuredHeight();
    }

    private int getContentWidth() {
        return contentView.getMeasuredWidth();
    }

    /**
     * Drives this layout's own translationX for LEFT and RIGHT and translationY otherwise,
     * requesting a layout on every frame.
     */
    private ValueAnimator createTranslationAnimator(int from, int to) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (isHorizontal()) {
                    setTranslationX((Integer) valueAnimator.getAnimatedValue());
                } else {
                    setTranslationY((Integer) valueAnimator.getAnimatedValue());
                }
                requestLayout();
            }
        });

        return valueAnimator;
    }

    /**
     * Slides only the icon along X. Only the RIGHT direction uses it, together with the alpha
     * fade.
     */
    private ValueAnimator createIconAnimator(float from, float to) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                toggleButton.setTranslationX((Float) valueAnimator.getAnimatedValue());
                requestLayout();
            }
        });
        return valueAnimator;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Indices 0, 1 and 2 of StyleAttrs.gridAttrs are read as duration, initial expanded state
        // and direction, each with its default, and the array is recycled afterwards.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, StyleAttrs.gridAttrs, defStyle, 0);
        duration = a.getInteger(0, defaultDuration);
        expanded = a.getBoolean(1, defaultExpanded);

        int dir = a.getInteger(2, defaultDirection);

        switch (dir)
        {
            case 1:
                direction = Direction.TOP;
                break;

            case 2:
                direction = Direction.BOTTOM;
                break;

            case 3:
                direction = Direction.LEFT;
                break;

            case 4:
                direction = Direction.RIGHT;
                break;
        }
        a.recycle();
    }

    private boolean isHorizontal() {
        return (direction == Direction.LEFT || direction == Direction.RIGHT);
    }

    /**
     * Collapses while keeping the view visible.
     */
    public void collapse(boolean animated) {
        collapseInternal(animated, false);
    }

    /**
     * With hideOnFinish, every path ends in GONE, including the early returns for an already
     * collapsed, busy or contentless layout. In the animated path the hide waits for
     * onAnimationEnd.
     */
    public void collapseInternal(boolean animated, final boolean hideOnFinish) {
        if (!expanded) {
            if (hideOnFinish) {
                setVisibility(View.GONE);
            }
            return;
        }
        if (animated && animating) {
            if (hideOnFinish) {
                setVisibility(View.GONE);
            }
            return;
        }
        if (contentView == null) {
            if (hideOnFinish) {
                setVisibility(View.GONE);
            }
            return;
        }

        // Sets the icon fraction to 0.5, whereas expand uses setState(LESS), so these two calls
        // mark the two states.
        toggleButton.setFraction(0.5f, animated);

        // The offset is the full content size along the slide: negative height for TOP, positive
        // height for BOTTOM, negative width for LEFT and positive width for RIGHT. For example,
        // 200 px tall content with TOP slides from 0 to -200.
        if (animated) {
           int offset = 0;
            switch (direction)
            {
                case TOP:
                    offset = -getContentHeight();
                    break;

                case BOTTOM:
                    offset = getContentHeight();
                    break;

                case LEFT:
                    offset = -getContentWidth();
                    break;

                // RIGHT also moves the icon back from indicatorHeight plus indicatorOffset to
                // indicatorOffset and fades its background in, the reverse of expand.
                case RIGHT:
                    offset = getContentWidth();

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(
                            createIconAnimator(indicatorHeight + indicatorOffset, indicatorOffset),
                            createAlphaAnimator(0, 255)
                    );
                    animatorSet.start();

                    break;
            }

            ValueAnimator translationAnimator = createTranslationAnimator(0, offset);
            translationAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    if (expandListener != null) {
                        expandListener.onCollapse(false);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    if (expandListener != null) {
                        expandListener.onCollapse(true);
                    }
                    if (hideOnFinish) {
                        setVisibility(View.GONE);
                    }
                }
            });

            translationAnimator.start();
            expanded = false;
        } else {
            // Jumps straight to the translations and icon values that the animated path ends at,
            // and no listener callbacks fire.
            expanded = false;
            int offset = 0;
            switch (direction)
            {
                case TOP:
                    offset = -getContentHeight();
                    setTranslationY(offset);
                    break;

                case BOTTOM:
                    offset = getContentHeight();
                    setTranslationY(offset);
                    break;

                case LEFT:
                    setTranslationX(-getContentWidth());
                    break;

                case RIGHT:
                    setTranslationX(getContentWidth());
                    toggleButton.setTranslationX(indicatorOffset);
                    toggleButton.getBackground().setAlpha(255);
                    break;
            }

            if (hideOnFinish) {
                setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors collapse with the same guards but no hide option. It first makes a GONE layout
     * visible, then slides from the content-sized offset back to translation 0.
     */
    public void expand(boolean animated) {
        if (expanded) {
            return;
        }
        if (animated && animating) {
            return;
        }
        if (contentView == null) {
            return;
        }
        if (getVisibility() == View.GONE) {
            setVisibility(View.VISIBLE);
        }

        toggleButton.setState(ExpandIconView.LESS, animated);

        if (animated) {
            int offset = 0;

            switch (direction)
            {
                case TOP:
                    offset = -getContentHeight();
                    break;

                case BOTTOM:
                    offset = getContentHeight();
                    break;

                case LEFT:
                    offset = -getContentWidth();
                    break;

                // RIGHT moves the icon from indicatorOffset to indicatorOffset plus
                // indicatorHeight and fades its background out, ending where the non-animated
                // branch places it.
                case RIGHT:
                    offset = getContentWidth();

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(
                            createIconAnimator(indicatorOffset, indicatorOffset + indicatorHeight),
                            createAlphaAnimator(255, 0)
                    );
                    animatorSet.start();
                    break;
            }

            ValueAnimator translationAnimator = createTranslationAnimator(offset, 0);
            translationAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    if (expandListener != null) {
                        expandListener.onExpand(false);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    if (expandListener != null) {
                        expandListener.onExpand(true);
                    }
                }
            });

            translationAnimator.start();
            expanded = true;
        } else {
            // Sets translation to 0 on the slide axis; RIGHT also puts the icon at its expanded
            // offset with a transparent background.
            expanded = true;

            switch (direction)
            {
                case RIGHT:
                    setTranslationX(0);
                    toggleButton.setTranslationX(indicatorHeight + indicatorOffset);
                    toggleButton.getBackground().setAlpha(0);
                    break;

                case LEFT:
                    setTranslationX(0);
                    break;

                case BOTTOM:
                case TOP:
                    setTranslationY(0);
                    break;
            }
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The icon's click listener calls this with animation on. Because expanded flips when an
     * animation starts, a click mid-animation asks for the reverse move, which the animating guard
     * then drops.
     */
    public void toggle(boolean animated) {
        if (expanded) {
            collapse(animated);
        } else {
            expand(animated);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The indicator layout is appended after the XML children, so the content must be the
        // first child declared; the toggle is then looked up by R.id.toggle_button.
        LayoutInflater.from(getContext()).inflate(R.layout.expandable_toggle_indicator, this);
        contentView = getChildAt(0);

        toggleButton = (ExpandIconView) findViewById(R.id.toggle_button);
        toggleButton.setAnimationDuration(duration);

        LayoutParams toggleButtonLp = (LayoutParams)toggleButton.getLayoutParams();
        LayoutParams contentLp = (LayoutParams)contentView.getLayoutParams();

        // Puts the icon on the side that stays on screen after the slide: below the content for
        // TOP, above it for BOTTOM, right of it for LEFT and left of it for RIGHT, with rotations
        // of 0, 180, 270 or 90 degrees. BELOW and RIGHT_OF resolve by view id, so the content
        // needs an id.
        switch (direction)
        {
            case TOP:
                toggleButtonLp.addRule(CENTER_HORIZONTAL, TRUE);
                toggleButtonLp.addRule(BELOW, contentView.getId());
                break;

            case BOTTOM:
                toggleButton.setRotation(180f);
                toggleButtonLp.addRule(CENTER_HORIZONTAL, TRUE);
                contentLp.addRule(BELOW, toggleButton.getId());
                break;

            case LEFT:
                toggleButton.setRotation(270f);
                toggleButtonLp.addRule(CENTER_VERTICAL, TRUE);
                toggleButtonLp.addRule(RIGHT_OF, contentView.getId());
                break;

            case RIGHT:
                toggleButton.setRotation(90f);
                toggleButtonLp.addRule(CENTER_VERTICAL, TRUE);
                contentLp.addRule(RIGHT_OF, toggleButton.getId());
                break;
        }

        toggleButton.setLayoutParams(toggleButtonLp);
        contentView.setLayoutParams(contentLp);

        // The icon starts in the state given by the XML expanded flag.
        if (expanded) {
            toggleButton.setState(ExpandIconView.LESS, false);
        } else {
            toggleButton.setFraction(0.5f, false);
        }

        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(true);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The body runs once. The content is measured with UNSPECIFIED specs, so getContentHeight
        // and getContentWidth return its natural size rather than a size limited by this layout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!measured) {
            contentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            indicatorWidth = toggleButton.getMeasuredWidth();
            indicatorHeight = toggleButton.getMeasuredHeight();
            if (isHorizontal()) {
                // For horizontal directions the icon is quarter-turned, so its width becomes its
                // visible height, and the minimum height keeps that height.
                setMinimumHeight(indicatorWidth);
                indicatorOffset = Math.abs(indicatorWidth - indicatorHeight) / 2f;
                switch (direction)
                {
                    case LEFT:
                        toggleButton.setTranslationX(-indicatorOffset);
                        break;

                    case RIGHT:
                        toggleButton.setTranslationX(indicatorOffset);
                        break;
                }
            }

            // Flip the flag so the call below applies the initial state without animation. It comes
            // after indicatorOffset, which it uses for RIGHT, so the icon of an expanded start sits
            // at its expanded position.
            if (expanded) {
                expanded = false;
                expand(false);
            } else {
                expanded = true;
                collapse(false);
            }

            measured = true;
        }
    }

    /**
     * Replaces any earlier listener; null removes it, since every call site checks for null.
     */
    public void setOnExpandListener(ExpandListener listener) {
        this.expandListener = listener;
    }
}
