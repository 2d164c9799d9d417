/*
 * Draws and drives a horizontal switch whose thumb slides across a track, with on and off labels
 * drawn as centered text layouts. Touches move through idle, down and dragging modes: a drag
 * clamps the thumb to the scroll range, and release hands off to settleThumb, which picks the new
 * state from fling velocity or from which half the thumb is in, then calls setChecked. setChecked
 * and onLayout both put the thumb at zero or at the full scroll range, depending on the checked
 * state and the inverted flag. Label layouts are built lazily in onMeasure and dropped by the text
 * setters, so onDraw relies on a measure pass having run first.
 */
package com.valderix.fro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.valderix.fro.util.Logger;
import com.valderix.fro.cache.ScreenDimens;

public class DrawerSwitchButton extends CompoundButton {
    /**
     * Touch states: IDLE ignores moves, DOWN waits for the finger to pass half the touch slop, and
     * DRAGGING moves the thumb on each move event.
     */
    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;
    /**
     * Reused in every onDraw to read and narrow the current clip, so drawing allocates no Rect per
     * frame.
     */
    private final Rect tempClipRect = new Rect();

    private String tag = DrawerSwitchButton.class.getSimpleName();
    private int switchWidth;
    private int switchHeight;
    private int thumbWidth;
    /**
     * Track bounds in view coordinates, set in onLayout; left and top always come out zero, right
     * is switchWidth and bottom is switchHeight.
     */
    private int switchRight;
    private int switchBottom;
    private int switchTop;
    private int switchLeft;

    private int touchMode;
    private int touchSlop;
    private float downX, downY;
    /**
     * Fed every touch event by onTouchEvent; settleThumb reads its horizontal velocity on release,
     * and a release that was not a drag clears it.
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    private int minFlingVelocity;

    /**
     * Thumb offset in pixels from the padded track's left edge, kept between 0 and
     * getThumbScrollRange().
     */
    private float thumbPosition = 0;
    private int thumbInset;

    /**
     * When false, checked state and thumb position run opposite, so an unchecked switch shows its
     * thumb at the far end.
     */
    private boolean inverted;
    private Drawable thumbDrawable;
    private Drawable trackDrawable;
    private int labelMargin;
    private int labelOffset;
    private int compoundTextPadding;

    private final Rect trackPadding = new Rect();
    private final Rect thumbPadding = new Rect();

    private TextPaint textPaint;
    private ColorStateList textColor;
    private Layout textOnLayout;
    private Layout textOffLayout;
    private CharSequence textOn;
    private CharSequence textOff;

    public DrawerSwitchButton(Context context) {
        this(context, null);
    }

    public DrawerSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public DrawerSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.density = getResources().getDisplayMetrics().density;
        textPaint.setShadowLayer(0.5f, 1f, 1f, Color.BLACK);

        // Both drawable fields are still null at this point, so these solid colors are the
        // drawables until setThumbDrawable or setTrackDrawable replaces them; the defaults get no
        // callback.
        if (thumbDrawable == null) {
            thumbDrawable = new ColorDrawable(0xFF11BB33);
        }
        if (trackDrawable == null) {
            trackDrawable = new ColorDrawable(0x993322BB);
        }
        // Sizes are scaled from design units by screen width; the thumb width equals the switch
        // height.
        switchWidth = ScreenDimens.scaleWidth(379);
        switchHeight = ScreenDimens.scaleWidth(110);
        thumbWidth = ScreenDimens.scaleWidth(110);
        // Empty labels still get layouts in onMeasure, so onDraw can use both layouts without null
        // checks.
        textOn = "";
        textOff = "";
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        refreshDrawableState();
        // Runs the overridden setChecked once so thumbPosition matches the initial state;
        // trackPadding is still empty here, so onLayout recomputes the position once the
        // drawable's padding is known.
        setChecked(isChecked());
        setClickable(true);
        // Zero padding keeps the track, which onLayout places at the view's top-left corner, flush
        // with the view edges.
        this.setPadding(0, 0, 0, 0);
    }

    @SuppressLint("FloatMath")
    private Layout makeLayout(CharSequence text) {
        // Each label wraps to half the switch width and is centered within that width; a
        // switchWidth of 400 gives 200-pixel-wide layouts.
        return new StaticLayout(text, textPaint, this.switchWidth / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
    }

    /**
     * Sends a copy of the event to CompoundButton as ACTION_CANCEL so the superclass ends its
     * press without treating the drag as a click; the copy is recycled and the caller's event is
     * left unchanged.
     */
    private void dispatchCancelEvent(MotionEvent cancel) {
        cancel = MotionEvent.obtain(cancel);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void applyChecked(boolean value) {
        setChecked(value);
    }

    /**
     * The hit box spans the full switch height and the thumb's current horizontal extent, widened
     * by touchSlop above, below and to the left only. With switchLeft 0, thumbPosition 100, slop
     * 16 and thumbWidth 110, x must lie strictly between 84 and 210.
     */
    private boolean isTouchOnThumb(float x, float y) {
        final int thumbTop = switchTop - touchSlop;
        final int thumbLeft = switchLeft + (int) (thumbPosition + 0.5f) - touchSlop;
        final int thumbRight = thumbLeft + thumbWidth + touchSlop;
        final int thumbBottom = switchBottom + touchSlop;
        return x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
    }

    /**
     * Ends a drag. The change is committed only on ACTION_UP while the view is enabled and
     * change-attempt mode is off. A fling faster than minFlingVelocity picks the state from its
     * direction, with rightward meaning true; a slower release uses the half of the range the
     * thumb is in. When not inverted, the chosen value is negated before setChecked, because
     * setChecked puts unchecked at the far end. In every other case the thumb snaps back to the
     * current state, and an attempt listener, if set, is told that state.
     */
    private void settleThumb(MotionEvent ev) {
        touchMode = TOUCH_MODE_IDLE;
        final boolean commitChange =
                ev.getAction() == MotionEvent.ACTION_UP && isEnabled() && !this.changeAttemptEnabled;

        // Cancel goes to the superclass before the state changes; the UP itself is never passed
        // on, because onTouchEvent returns right after this, so no click fires.
        dispatchCancelEvent(ev);

        if (commitChange) {
            boolean newState;
            // A unit of 1000 gives pixels per second, the unit of the scaled minimum fling
            // velocity.
            velocityTracker.computeCurrentVelocity(1000);
            float xvel = velocityTracker.getXVelocity();
            if (Math.abs(xvel) > minFlingVelocity) {
                newState = xvel > 0;
            } else {
                newState = getTargetCheckedState();
            }
            if (inverted) {
                applyChecked(newState);
            } else {
                applyChecked(!newState);
            }
        } else {
            applyChecked(isChecked());
            if (changeAttemptEnabled && changeListener != null) {
                changeListener.onChangeAttempt(isChecked());
            }
        }
    }

    /**
     * True once the thumb is at or past the middle of its range; the half uses integer division,
     * so with a range of 269 any position from 134 on counts.
     */
    private boolean getTargetCheckedState() {
        return thumbPosition >= getThumbScrollRange() / 2;
    }

    /**
     * The distance the thumb's left edge can travel is the switch width minus the thumb width,
     * less the track's side padding, plus twice thumbInset. With 379 and 110, zero padding and
     * zero inset, the range is 269.
     */
    private int getThumbScrollRange() {
        if (trackDrawable == null) {
            return 0;
        }

        return switchWidth - thumbWidth - trackPadding.left - trackPadding.right + thumbInset * 2;
    }

    /**
     * When true, taps and drags never change the state; they only report the current state to the
     * attempt listener.
     */
    private boolean changeAttemptEnabled = false;
    private boolean clickDisabled = false;

    /**
     * After this call performClick returns false without toggling; a drag can still change the
     * state through settleThumb.
     */
    public void disableClick() {
        clickDisabled = true;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // The checked state reaches both drawables here, so state-list drawables can show their
        // checked variant.
        int[] myDrawableState = getDrawableState();

        if (thumbDrawable != null) {
            thumbDrawable.setState(myDrawableState);
        }

        if (trackDrawable != null) {
            trackDrawable.setState(myDrawableState);
        }

        invalidate();
    }

    @Override
    public int getCompoundPaddingRight() {
        // Adds the switch width to the right compound padding, plus compoundTextPadding when there
        // is text, shrinking the inherited text area by that much.
        int padding = super.getCompoundPaddingRight() + switchWidth;
        if (!TextUtils.isEmpty(getText())) {
            padding += compoundTextPadding;
        }
        return padding;
    }

    @Override
    public int getCompoundPaddingTop() {
        // Same idea vertically: the switch height, plus the text gap when there is text, is added
        // to the top compound padding.
        int padding = super.getCompoundPaddingTop() + switchHeight;
        if (!TextUtils.isEmpty(getText())) {
            padding += compoundTextPadding;
        }
        return padding;
    }

    public CharSequence getTextOff() {
        return textOff;
    }

    public CharSequence getTextOn() {
        return textOn;
    }

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so state_checked can be merged in without overflowing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // These locals exclude the track padding; the fields keep the outer bounds, which the
        // label clip and the thumb use vertically.
        int switchLeft = this.switchLeft + trackPadding.left;
        int switchTop = this.switchTop + trackPadding.top;
        int switchRight = this.switchRight - trackPadding.right;
        int switchBottom = this.switchBottom - trackPadding.bottom;

        final int thumbRange = getThumbScrollRange();
        // Rounded to the nearest pixel, the same way isTouchOnThumb rounds it, so drawing and hit
        // testing agree.
        final int thumbOffset = (int) (thumbPosition + 0.5f);

        // Draw the switch
        int alpha = textPaint.getAlpha();
        textPaint.drawableState = getDrawableState();
        int drawableRight = switchLeft + thumbWidth + thumbRange;
        // textOffLayout is drawn at onLayoutLeft and textOnLayout at offLayoutLeft. When not
        // inverted they sit at the left margin and right-aligned at the right margin; when
        // inverted, each is centered over the thumb's resting spot at its end of the range.
        int onLayoutLeft = (inverted
                ? (switchLeft + switchLeft + thumbWidth) / 2 - textOffLayout.getWidth() / 2 + labelMargin - labelOffset
                : switchLeft + labelMargin);
        int offLayoutLeft = (inverted
                ? (switchLeft + thumbRange + drawableRight) / 2 - textOnLayout.getWidth() / 2
                : switchRight - textOnLayout.getWidth() - labelMargin);
        // Vertical midpoint of the padded track; each label is shifted up by half its own height
        // to center on it.
        int layoutTop = (switchTop + switchBottom) / 2;
        int thumbDrawLeft = switchLeft + thumbOffset - thumbInset;
        int thumbDrawRight = thumbDrawLeft + thumbWidth;
        trackDrawable.draw(canvas);
        canvas.save();
        // Labels are clipped to the padded width but to the full outer height of the track.
        canvas.clipRect(switchLeft, this.switchTop, switchRight, this.switchBottom);
        if (textColor != null) {
            int color = textColor.getColorForState(getDrawableState(), textColor.getDefaultColor());
            textPaint.setColor(color);
        }
        // Both labels start at a quarter of the paint's alpha; when not inverted, the second label
        // drawn gets full alpha back.
        textPaint.setAlpha(alpha / 4);
        Layout visibleLayout;
        // The label for the side the thumb is nearer is drawn first and faint. The textOnLayout
        // clip's left edge moves right by thumbPosition plus half the thumb width. The
        // textOffLayout clip's right edge moves left by the remaining range plus half the thumb
        // width; with range 269, position 100 and thumb 110 that is 224 pixels.
        if (getTargetCheckedState()) {
            canvas.save();
            canvas.translate(offLayoutLeft, layoutTop - textOnLayout.getHeight() / 2);
            if (canvas.getClipBounds(tempClipRect)) {
                tempClipRect.left += thumbPosition + thumbWidth / 2;
                canvas.clipRect(tempClipRect);
            }
            textOnLayout.draw(canvas);
            canvas.restore();
            if (!inverted) {
                textPaint.setAlpha(alpha);
            }
            canvas.save();
            canvas.translate(onLayoutLeft, layoutTop - textOffLayout.getHeight() / 2);
            if (canvas.getClipBounds(tempClipRect)) {
                tempClipRect.right -= thumbRange - thumbPosition + thumbWidth / 2;
                canvas.clipRect(tempClipRect);
            }
            visibleLayout = textOffLayout;
        } else {
            canvas.save();
            canvas.translate(onLayoutLeft, layoutTop - textOffLayout.getHeight() / 2);
            if (canvas.getClipBounds(tempClipRect)) {
                tempClipRect.right -= thumbRange - thumbPosition + thumbWidth / 2;
                canvas.clipRect(tempClipRect);
            }
            textOffLayout.draw(canvas);
            canvas.restore();
            if (!inverted) {
                textPaint.setAlpha(alpha);
            }
            canvas.save();
            canvas.translate(offLayoutLeft, layoutTop - textOnLayout.getHeight() / 2);
            if (canvas.getClipBounds(tempClipRect)) {
                tempClipRect.left += thumbPosition + thumbWidth / 2;
                canvas.clipRect(tempClipRect);
            }
            visibleLayout = textOnLayout;
        }
        // The second label's save is still open from the branch above; the two restores pop it and
        // then the outer track clip.
        visibleLayout.draw(canvas);
        canvas.restore();
        canvas.restore();

        // The thumb is drawn after the labels so it covers them; its bounds shift left by
        // thumbInset and span the outer track height.
        thumbDrawable.setBounds(thumbDrawLeft, this.switchTop, thumbDrawRight, this.switchBottom);
        thumbDrawable.draw(canvas);
        // When inverted, the label for the current target state is drawn again at full alpha,
        // centered on the thumb.
        if (inverted) {
            textPaint.setAlpha(alpha);
            Layout bottomLayout = (getTargetCheckedState() ? textOnLayout : textOffLayout);
            canvas.save();
            canvas.translate(
                    (thumbDrawLeft + thumbDrawRight) / 2 - bottomLayout.getWidth() / 2,
                    layoutTop - bottomLayout.getHeight() / 2
            );
            bottomLayout.draw(canvas);
            canvas.restore();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Padding is read here, so drawables swapped in by the setters only take effect after
        // their requestLayout runs.
        trackDrawable.getPadding(trackPadding);
        thumbDrawable.getPadding(thumbPadding);

        // The track fills the switchWidth by switchHeight box at the top-left, whatever the view's
        // own size.
        switchBottom = switchHeight;
        switchTop = switchBottom - switchHeight;
        switchRight = switchWidth;
        switchLeft = switchRight - switchWidth;
        // Same rule as setChecked: the thumb goes to the full range when isChecked() equals
        // inverted, otherwise to zero, now using the real track padding.
        thumbPosition = (inverted ? isChecked() : !isChecked()) ? getThumbScrollRange() : 0;
        Logger.log(tag, "mSwitchLeft===" + switchLeft + "; mSwitchTop==" + switchTop);
        trackDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Layouts are created lazily because the text and size setters null them; onDraw depends
        // on this having run.
        if (textOnLayout == null) {
            textOnLayout = makeLayout(textOn);
        }
        if (textOffLayout == null) {
            textOffLayout = makeLayout(textOff);
        }

        int hm = heightMeasureSpec;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(hm);
        // Each spec size is raised to at least the switch size with its mode kept, and the
        // measured result is then forced up if the superclass still came in smaller; an exact
        // 200-pixel width with switchWidth 379 measures as 379.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(Math.max(width, switchWidth), MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(Math.max(height, switchHeight), MeasureSpec.getMode(hm)));
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();
        if (h < switchHeight) {
            setMeasuredDimension(getMeasuredWidth(), switchHeight);
        }
        if (w < switchWidth) {
            setMeasuredDimension(switchWidth, getMeasuredHeight());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event feeds the tracker, including those before a drag starts.
        velocityTracker.addMovement(ev);
        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Parent interception is blocked from the first touch, even one that misses the
                // thumb, until UP or CANCEL.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                float x = ev.getX();
                float y = ev.getY();
                if (isEnabled() && isTouchOnThumb(x, y)) {
                    touchMode = TOUCH_MODE_DOWN;
                    downX = x;
                    downY = y;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                switch (touchMode) {
                    case TOUCH_MODE_IDLE:
                        break;

                    case TOUCH_MODE_DOWN: {
                        float mx = ev.getX();
                        float my = ev.getY();
                        // A drag starts after half the touch slop on either axis; the down point
                        // moves to the current point so the thumb does not jump by the slop
                        // distance.
                        if (Math.abs(mx - downX) > touchSlop / 2 ||
                                Math.abs(my - downY) > touchSlop / 2) {
                            touchMode = TOUCH_MODE_DRAGGING;
                            downX = mx;
                            downY = my;
                            return true;
                        }
                        break;
                    }

                    case TOUCH_MODE_DRAGGING: {
                        final float moveX = ev.getX();
                        final float moveY = ev.getY();
                        // The new position is the old one plus the x movement since the last
                        // applied move, clamped to 0 through the range. downX advances only when
                        // the position changed, so while the thumb is pinned at an end it waits
                        // until the finger comes back past the point where it hit that end.
                        final float dx = Math.max(0f, Math.min(thumbPosition + (moveX - downX),
                                getThumbScrollRange()));
                        if (dx != thumbPosition) {
                            thumbPosition = dx;
                            downX = moveX;
                            invalidate();
                        }
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Only a drag is settled here; a plain tap falls through to the superclass, whose
                // click handling calls performClick.
                if (touchMode == TOUCH_MODE_DRAGGING) {
                    settleThumb(ev);
                    return true;
                }
                touchMode = TOUCH_MODE_IDLE;
                velocityTracker.clear();
                break;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        if (!clickDisabled) {
            if (changeAttemptEnabled) {
                if (changeListener != null) {
                    changeListener.onChangeAttempt(isChecked());
                    return false;
                }
            } else {
                return super.performClick();
            }
        }
        return false;
    }

    @Override
    public void setChecked(boolean checked) {
        // Checked state and thumb position run opposite unless inverted: with inverted false,
        // checked puts the thumb at 0 and unchecked puts it at the full range.
        final boolean newCheckedState;
        if (inverted) {
            newCheckedState = checked;
        } else {
            newCheckedState = !checked;
        }
        // When the value changes, the superclass refreshes drawable state, so drawableStateChanged
        // passes the checked state to both drawables.
        super.setChecked(checked);
        thumbPosition = newCheckedState ? getThumbScrollRange() : 0;
        invalidate();
    }

    public interface OnChangeAttemptListener {
        void onChangeAttempt(boolean checked);
    }

    private OnChangeAttemptListener changeListener;

    public void setOnChangeAttemptListener(OnChangeAttemptListener listener) {
        this.changeListener = listener;
    }

    @Override
    public void setTextColor(int textColor) {
        super.setTextColor(textColor);
        final ColorStateList colors = getTextColors();
        // A single color replaces any state list, so onDraw uses it in every state; requestLayout
        // also leads to a redraw with it.
        this.textColor = ColorStateList.valueOf(textColor);
        requestLayout();
    }

    public void setTextOff(CharSequence textOff) {
        this.textOff = textOff;
        // Dropping the layout makes onMeasure rebuild it on the pass that requestLayout triggers.
        this.textOffLayout = null;
        requestLayout();
    }

    public void setTextOn(CharSequence textOn) {
        this.textOn = textOn;
        this.textOnLayout = null;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        final float textSize = getTextSize();
        // Layouts are rebuilt only when the new pixel size differs from the label paint's current
        // size.
        if (getTextSize() != textPaint.getTextSize()) {
            textPaint.setTextSize(textSize);
            textOnLayout = null;
            textOffLayout = null;
            requestLayout();
        }
    }

    public void setThumbDrawable(Drawable drawable) {
        // The old drawable loses its callback so it stops invalidating this view, and the new one
        // gains it, in line with verifyDrawable.
        if (this.thumbDrawable != null) {
            this.thumbDrawable.setCallback(null);
        }
        this.thumbDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
        requestLayout();
    }

    public void setThumbResource(int resId) {
        setThumbDrawable(AppCompatResources.getDrawable(getContext(), resId));
    }

    public void setTrackDrawable(Drawable drawable) {
        if (this.trackDrawable != null) {
            this.trackDrawable.setCallback(null);
        }
        this.trackDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
        requestLayout();
    }

    public void setTrackResource(int resId) {
        setTrackDrawable(AppCompatResources.getDrawable(getContext(), resId));
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the current thumb and track drawables invalidate and schedule on this view.
        return super.verifyDrawable(who) || who == this.thumbDrawable || who == this.trackDrawable;
    }
}
