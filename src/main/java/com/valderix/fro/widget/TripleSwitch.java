/*
 * A three-position slider: a button drawable slides along a trail drawable and rests at the start,
 * centre or end, matching state 0, 1 or 2. onSizeChanged fits the trail to the view, keeping its
 * aspect ratio, and makes the button a square as tall as the trail; updateForState then places the
 * button for the current state. A touch drags the button within the trail, and on release the
 * button snaps to the third that holds its centre, with the listener notified through setState.
 */
package com.valderix.fro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.valderix.fro.R;
import com.valderix.fro.util.Logger;

import java.lang.ref.WeakReference;

public class TripleSwitch extends View
{
    /**
     * State values, stored in state and passed to the listener.
     */
    private static final int STATE_START = 0;
    private static final int STATE_CENTER = 1;
    private static final int STATE_END = 2;

    private final String logTag = TripleSwitch.class.getSimpleName();

    /**
     * Left edge of the trail when it is centred horizontally, or 0 when it spans the full width;
     * the snap thresholds add it.
     */
    private int horizontalOffset = 0;

    /**
     * Field initializers run after the View constructor, so getContext() is already set here.
     */
    private final Drawable trailDrawable = ContextCompat.getDrawable(getContext(), R.drawable.courier_tri_switch_trail);
    private final Drawable buttonDrawable = ContextCompat.getDrawable(getContext(), R.drawable.courier_mode_switch_button);

    private DisplayMetrics displayMetrics;

    /**
     * Starts at STATE_START.
     */
    private int state = 0;
    private OnCheckedChangeListener checkedChangeListener;

    /**
     * Keeps updateForState inert until init2 finishes, so the setState call inside init2 only
     * records the state.
     */
    private boolean initialized = false;

    /**
     * Converts dp to pixels, truncating.
     */
    private int dpToPx(float dp)
    {
        return (int) (dp * displayMetrics.density);
    }

    private WeakReference<ScrollView> parentScrollView;

    /**
     * Walks up the parent chain recursively to the first ScrollView, or returns null once a parent
     * is not a View.
     */
    private WeakReference<ScrollView> findScrollView(View view)
    {
        if (view instanceof ScrollView)
        {
            return new WeakReference<>((ScrollView) view);
        }
        else if (view.getParent() instanceof View)
        {
            return findScrollView((View) view.getParent());
        }
        else return null;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener)
    {
        this.checkedChangeListener = checkedChangeListener;
    }

    public TripleSwitch(Context context)
    {
        super(context);
        init2();
    }

    public TripleSwitch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init2();
    }

    /**
     * Sets a minimum size of 255.5 by 55 dp and gives the drawables provisional bounds, which
     * onSizeChanged replaces once the real size is known.
     */
    private void init2()
    {
        displayMetrics = getResources().getDisplayMetrics();

        int defaultWidth = dpToPx(255.5f);
        int defaultHeight = dpToPx(55);

        trailDrawable.setBounds(0, 0, defaultWidth, defaultHeight);
        buttonDrawable.setBounds(0, 0, defaultHeight, defaultHeight);

        logFormat("init() defaultWidth: %d, defaultHeight: %d", defaultWidth, defaultHeight);
        logFormat("init() trailDrawable: %s", trailDrawable.getBounds().flattenToString());
        logFormat("init() buttonDrawable: %s", buttonDrawable.getBounds().flattenToString());

        setMinimumWidth(defaultWidth);
        setMinimumHeight(defaultHeight);

        setState(state);

        initialized = true;
    }

    private void logFormat(String format, Object... args)
    {
        Logger.verbose(logTag, String.format(format, args));
    }

    public int getState()
    {
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Trail first, so the button is drawn over it.
        trailDrawable.draw(canvas);
        buttonDrawable.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Retried on each layout while no ScrollView has been found.
        if (parentScrollView == null)
            parentScrollView = findScrollView(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Asks for the minimum size plus padding; resolveSizeAndState caps it at an AT_MOST limit
        // and takes an EXACTLY size as given.
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSizeAndState(desiredWidth, widthMeasureSpec, 0), resolveSizeAndState(desiredHeight, heightMeasureSpec, 0));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Size the trail keeping its aspect ratio, centred in the view
        int recH = width * trailDrawable.getIntrinsicHeight() / trailDrawable.getIntrinsicWidth();
        // recH is the trail height at the full view width, and recW is the trail width at the full
        // height; comparing recW with the width picks the layout.
        int recW = height * trailDrawable.getIntrinsicWidth() / trailDrawable.getIntrinsicHeight();

        logFormat("onSizeChanged() W%d,  H%d", width, height);
        logFormat("onSizeChanged() RW%d, RH%d", recW, recH);

        // The view is wider than the trail's ratio, so the trail fills the height and is centred.
        // For example, a 500 by 100 trail in a 600 by 100 view gives recW 500, offset 50, trail 50
        // to 550 and button 50 to 150.
        if (width > recW)
        {
            horizontalOffset = (width - recW) / 2;

            trailDrawable.setBounds(horizontalOffset, 0, width - horizontalOffset, height);
            buttonDrawable.setBounds(horizontalOffset, 0, horizontalOffset + height, height);
        }
        else
        {
            // Otherwise the trail fills the width and is centred vertically, and the button is a
            // square of side recH.
            horizontalOffset = 0;

            int verticalOffset = (height - recH) / 2;

            trailDrawable.setBounds(0, verticalOffset, width, height - verticalOffset);
            buttonDrawable.setBounds(0, verticalOffset, recH, height - verticalOffset);
        }

        // Moves the button from the left end to the position for its state.
        updateForState("onSizeChanged");
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent touchEvent)
    {
        // While disabled, touches are consumed with no effect.
        if (!isEnabled())
            return true;

        switch (touchEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the button starts a drag; touchDownX is recorded either way.
                isButtonPressed = isTouchOn(buttonDrawable, touchEvent);

                if (isButtonPressed)
                {
                    if (parentScrollView != null && parentScrollView.get() != null)
                        parentScrollView.get().requestDisallowInterceptTouchEvent(true);
                }

                touchDownX = touchEvent.getX();
                break;

            case MotionEvent.ACTION_UP:
                touchDownX = 0;
                isButtonPressed = false;

                if (parentScrollView != null && parentScrollView.get() != null)
                {
                    parentScrollView.get().requestDisallowInterceptTouchEvent(false);
                }

                // Snap to the third of the trail the button was released in
                if (buttonDrawable.getBounds().left < horizontalOffset + trailDrawable.getBounds().width() / 3 - buttonDrawable.getBounds().width() / 2)
                {
                    // Subtracting half the button width from each third tests the button's centre.
                    // A trail from 50 to 550 with a button 100 wide gives thresholds 166 and 333,
                    // so a left edge of 200 snaps to STATE_CENTER. The listener fires on every
                    // release, even when the state is unchanged.
                    setState(STATE_START);
                    return true;
                }
                else if (buttonDrawable.getBounds().left < horizontalOffset + (trailDrawable.getBounds().width() * 2) / 3 - buttonDrawable.getBounds().width() / 2)
                {
                    setState(STATE_CENTER);
                    return true;
                }
                else
                {
                    setState(STATE_END);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // The button moves by the distance since the last applied move. Moves of 2 px or
                // less are not applied and leave touchDownX as it was, so they add up until they
                // pass the threshold.
                float deltaX = touchEvent.getX() - touchDownX;

                if (isButtonPressed)
                {
                    if (Math.abs(deltaX) > 2)
                    {
                        Rect rect = buttonDrawable.getBounds();

                        int offsetX = rect.width();

                        int expectedLeft = (int) (rect.left + deltaX);
                        int expectedRight = (int) (rect.right + deltaX);

                        // Clamped inside the trail, keeping the button's width.
                        if (expectedLeft < trailDrawable.getBounds().left)
                        {
                            expectedLeft = trailDrawable.getBounds().left;
                            expectedRight = expectedLeft + offsetX;
                        }
                        if (expectedRight > trailDrawable.getBounds().right)
                        {
                            expectedRight = trailDrawable.getBounds().right;
                            expectedLeft = expectedRight - offsetX;
                        }

                        buttonDrawable.setBounds(expectedLeft, rect.top, expectedRight, rect.bottom);

                        touchDownX = touchEvent.getX();

                        invalidate();
                        return true;
                    }
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the drag and puts the button back at the current state's position,
                // without snapping or notifying.
                touchDownX = 0;
                isButtonPressed = false;

                if (parentScrollView != null && parentScrollView.get() != null)
                {
                    parentScrollView.get().requestDisallowInterceptTouchEvent(false);
                }

                updateForState("onTouchEvent");
                return true;

            default:
                return true;
        }

        return true;
    }

    @Override
    public boolean performClick()
    {
        return super.performClick();
    }

    private boolean isTouchOn(Drawable drawable, MotionEvent event)
    {
        return drawable.getBounds().contains((int) event.getX(), (int) event.getY());
    }

    /**
     * Sets the drawable's left edge to target, clamped so it stays inside the trail with its width
     * unchanged; top and bottom stay as they were.
     */
    private void moveDrawableTo(Drawable drawable, int target)
    {
        int minLeft = trailDrawable.getBounds().left;
        int maxRight = trailDrawable.getBounds().right;

        Rect rect = drawable.getBounds();

        int offsetX = rect.width();

        int expectedLeft = target;
        int expectedRight = target + offsetX;

        if (expectedLeft < minLeft)
        {
            expectedLeft = minLeft;
            expectedRight = expectedLeft + offsetX;
        }
        if (expectedRight > maxRight)
        {
            expectedRight = maxRight;
            expectedLeft = expectedRight - offsetX;
        }

        drawable.setBounds(expectedLeft, rect.top, expectedRight, rect.bottom);

        if (drawable == trailDrawable)
        {
            logFormat("moveDrawableTo(): trailDrawable\ninfo:    %d in [%d, %d](width: %d)\nExpected (%d, _, %d, _)\nResult   %s", target, minLeft, maxRight, offsetX, expectedLeft, expectedRight, drawable.getBounds().flattenToString());
        }
        else
        {
            logFormat("moveDrawableTo(): buttonDrawable\ninfo:    %d in [%d, %d](width: %d)\nExpected (%d, _, %d, _)\nResult   %s", target, minLeft, maxRight, offsetX, expectedLeft, expectedRight, drawable.getBounds().flattenToString());
        }
    }

    private void logDebug(String format)
    {
        Logger.debug(logTag, format);
    }

    private float touchDownX = 0;
    private boolean isButtonPressed = false;

    /**
     * The listener gets the new and old state before the button moves, even when they are equal. A
     * value outside 0 to 2 is stored but leaves the button where it is.
     */
    public void setState(int state)
    {
        int oldState = this.state;

        this.state = state;

        if (checkedChangeListener != null)
            checkedChangeListener.onStateChanged(this, state, oldState);

        updateForState("setState");
    }

    /**
     * Same as setState, but the listener is not called.
     */
    public void setStateNoEvent(int state)
    {
        this.state = state;

        updateForState("setState");
    }

    /**
     * START puts the button at the trail's left and END puts it flush with the right. CENTER
     * centres it in the view, which is also the trail's centre, since the trail is either centred
     * or full width.
     */
    private void updateForState(String calledFrom)
    {
        logFormat("invalidateDrawable(%s)", calledFrom);

        if (buttonDrawable == null || trailDrawable == null || !initialized) return;

        switch (state)
        {
            case STATE_START:
                logDebug("invalidateDrawable() STATE_START");

                moveDrawableTo(buttonDrawable, trailDrawable.getBounds().left);
                break;

            case STATE_CENTER:
                logDebug("invalidateDrawable() STATE_CENTER");

                moveDrawableTo(buttonDrawable, (getWidth() - buttonDrawable.getBounds().width()) / 2);
                break;

            case STATE_END:
                logDebug("invalidateDrawable() STATE_END");

                moveDrawableTo(buttonDrawable, trailDrawable.getBounds().right - buttonDrawable.getBounds().width());
                break;
        }

        invalidate();
    }

    /**
     * Receives the switch, the new state and the previous state from setState.
     */
    public interface OnCheckedChangeListener
    {
        void onStateChanged(View buttonView, int state, int lastState);
    }
}
