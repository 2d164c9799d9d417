/*
 * Draws a horizontal slider with labelled end dots, a value bubble above the track and a draggable
 * cursor below it. onSizeChanged lays out the track ends and both drawables. updateThumbPosition
 * maps the value to an x position, and moveThumb recentres the drawables there and redraws. A drag
 * starts only on the cursor; each move turns x back into a clamped value, notifies the listener
 * and moves the thumb. While dragging, the nearest enclosing ScrollView is asked not to intercept
 * touches, so vertical scrolling does not take over the gesture.
 */
package com.valderix.fro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.valderix.fro.R;
import com.valderix.fro.util.Logger;
import com.valderix.fro.cache.ScreenDimens;

import java.lang.ref.WeakReference;

public class ValueSeekBar extends View {

  private final String tag = ValueSeekBar.class.getSimpleName();

  @FunctionalInterface
  public interface OnValueChangeListener {

    void onValueChanged(int value);
  }

  private WeakReference<ScrollView> scrollViewRef;

  public ValueSeekBar(Context context) {
    this(context, null);
  }

  /**
   * Field initializers run after super() and before this body, so paint, the colors and the sizes
   * are already set here. The minimum height is (dotRadius + cursorHeight) * 2, leaving room for
   * the cursor below the centre line and the bubble above it. At scale 1 that is (8 + 98) * 2 =
   * 212 pixels.
   */
  public ValueSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    paint.setColor(progressColor);
    paint.setAntiAlias(true); // Anti Alias
    paint.setStyle(Paint.Style.STROKE); // Style
    paint.setStrokeWidth(strokeWidth);

    textPaint = new TextPaint();
    textPaint.setColor(textColor);
    // In the layout editor isInEditMode is true and ScreenDimens is bypassed, so each size uses dp
    // values that are half the design numbers.
    textPaint.setTextSize(isInEditMode() ? this.dpToPx(12) : this.scaleByDesign(24));

    shadowPaint = new Paint(0);
    shadowPaint.setColor(0xff101010);
    shadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));

    indicatorDrawable = ContextCompat.getDrawable(getContext(), R.drawable.customview_indicator);
    cursorDrawable = ContextCompat.getDrawable(getContext(), R.drawable.customview_cursor);

    setMinimumWidth(isInEditMode() ? this.dpToPx(200) : this.scaleByDesign(400));
    setMinimumHeight((int) ((dotRadius + cursorHeight) * 2));
  }

  private int value = 1;
  private OnValueChangeListener listener;
  private int startValue = 0;
  private int maxValue = 100;
  private String unit = "unit";

  private float trackWidth;
  private float trackStart;

  private float thumbPosition = 0;

  private boolean dragging = false;

  /**
   * getContext already works in these initializers because the View constructor has run.
   * textOffset reads dotRadius, so it must stay declared after it.
   */
  private int progressColor = ContextCompat.getColor(getContext(), R.color.green);
  private int trackColor = ContextCompat.getColor(getContext(), R.color.gray_background);
  private int textColor = ContextCompat.getColor(getContext(), R.color.colorTextLight);
  private float dotRadius =
      isInEditMode()
          ? this.dpToPx(4)
          : this.scaleByDesign(8);
  private float strokeWidth =
      isInEditMode()
          ? this.dpToPx(3)
          : this.scaleByDesign(6);
  private float textOffset =
      dotRadius
          + (isInEditMode()
              ? this.dpToPx(5)
              : this.scaleByDesign(10));
  private float leftEdge;
  private float rightEdge;
  private float trackEnd;
  private float cursorWidth =
      isInEditMode()
          ? this.dpToPx(39)
          : this.scaleByDesign(78);
  private float cursorHeight =
      isInEditMode()
          ? this.dpToPx(49)
          : this.scaleByDesign(98);
  private float indicatorWidth =
      isInEditMode()
          ? this.dpToPx(65)
          : this.scaleByDesign(130);
  private float indicatorHeight =
      isInEditMode()
          ? this.dpToPx(31)
          : this.scaleByDesign(62);

  private Paint paint = new Paint();
  private TextPaint textPaint;
  private Paint shadowPaint;

  private Drawable indicatorDrawable;
  private Drawable cursorDrawable;

  /**
   * Climbs the parent chain to the first ScrollView and returns null if it reaches a parent that
   * is not a View.
   */
  private WeakReference<ScrollView> findScrollView(View v) {
    if (v instanceof ScrollView) return new WeakReference<>((ScrollView) v);
    if (v.getParent() instanceof View)
      return findScrollView((View) v.getParent());
    else return null;
  }

  /**
   * Maps value to x linearly. For example, range 0 to 100, value 25 and a track from 100 to 500
   * give 100 + 400 * 25 / 100 = 200. maxValue must differ from startValue, or the division gives
   * no finite position.
   */
  private void updateThumbPosition() {
    thumbPosition = trackStart + (trackEnd - trackStart) * (value - startValue) / (maxValue - startValue);

    moveThumb(thumbPosition);
  }

  /**
   * Clamps to the track and centres both drawables on that x, keeping the vertical bounds set in
   * onSizeChanged.
   */
  private void moveThumb(float position) {
    if (position < trackStart)
      position = trackStart;
    else if (position > trackEnd) position = trackEnd;

    Rect r1 = indicatorDrawable.getBounds();
    int left = (int) (position - (r1.width() / 2));
    int right = left + r1.width();
    indicatorDrawable.setBounds(left, r1.top, right, r1.bottom);

    Rect r2 = cursorDrawable.getBounds();
    left = (int) (position - (r2.width() / 2));
    right = left + r2.width();
    cursorDrawable.setBounds(left, r2.top, right, r2.bottom);
    invalidate();
  }

  private boolean isPointInDrawable(Drawable d, float x, float y) {
    Rect r = d.getBounds();
    return r.contains((int) x, (int) y);
  }

  /**
   * Scales a size given in design pixels to the screen.
   *
   * @param val size in design pixels
   */
  private int scaleByDesign(float val) {
    return (int) (ScreenDimens.widthScale * val);
  }

  private int dpToPx(float dp) {
    float density = getResources().getDisplayMetrics().density;
    return (int) (dp * density);
  }

  /**
   * Clamps into startValue..maxValue and notifies the listener on every call, even when the value
   * is unchanged.
   */
  private void setValueInternal(int value) {
    if (value > maxValue) value = maxValue;
    else if (value < startValue) value = startValue;

    this.value = value;
    if (listener != null) listener.onValueChanged(this.value);
  }

  public int getMaxValue() {
    return maxValue;
  }

  public int getStartValue() {
    return startValue;
  }

  public int getValue() {
    return value;
  }

  /**
   * Drawing order sets what sits on top: full track, progress up to thumbPosition, white end dots
   * with coloured outlines, end labels centred above the dots, then bubble, cursor and value text.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    paint.setColor(trackColor);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawLine(trackStart, canvas.getHeight() / 2, trackEnd, canvas.getHeight() / 2, paint);

    paint.setColor(progressColor);
    canvas.drawLine(trackStart, canvas.getHeight() / 2, thumbPosition, canvas.getHeight() / 2, paint);

    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(trackStart, canvas.getHeight() / 2, dotRadius, paint);
    canvas.drawCircle(trackEnd, canvas.getHeight() / 2, dotRadius, paint);

    paint.setColor(progressColor);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawCircle(trackStart, canvas.getHeight() / 2, dotRadius, paint);
    canvas.drawCircle(trackEnd, canvas.getHeight() / 2, dotRadius, paint);

    canvas.drawText(
        startValue + unit,
        trackStart - (textPaint.measureText(startValue + unit) / 2),
        (canvas.getHeight() / 2) - textOffset,
        textPaint);
    canvas.drawText(
        maxValue + unit,
        trackEnd - (textPaint.measureText(maxValue + unit) / 2),
        (canvas.getHeight() / 2) - textOffset,
        textPaint);

    indicatorDrawable.draw(canvas);
    cursorDrawable.draw(canvas);
    canvas.drawText(
        value + unit,
        indicatorDrawable.getBounds().centerX() - (textPaint.measureText(value + unit) / 2),
        indicatorDrawable.getBounds().centerY()
            + (isInEditMode() ? this.dpToPx(10) : this.scaleByDesign(5)),
        textPaint);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // While no ScrollView is found the field stays null, so the search runs again on each layout.
    if (scrollViewRef == null) scrollViewRef = findScrollView(this);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Logger.debug(tag, "onMeasure");
    // The desired size is padding plus the minimum set in the constructor. resolveSizeAndState
    // then applies any exact or at-most limit from the parent.
    int w = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
    int width = resolveSizeAndState(w, widthMeasureSpec, 0);
    int h = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();
    int height = resolveSizeAndState(h, heightMeasureSpec, 0);

    setMeasuredDimension(width, height);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    Logger.debug(
        tag,
        "onSizeChanged() called with: w = [" + w + "], h = [" + h + "], oldw = [" + oldw + "], "
            + "oldh = ["
            + oldh
            + "]");

    // The edges keep half the bubble width and half the stroke inside the padding, so the bubble
    // is not clipped at either end. For example, w 600, no padding, stroke 6, bubble 130 and dot 8
    // give trackStart 76 and trackEnd 524.
    trackWidth = w - (getPaddingLeft() + getPaddingRight()) - (dotRadius * 2);
    leftEdge = getPaddingLeft() + (strokeWidth / 2) + (indicatorWidth / 2);
    rightEdge = w - getPaddingRight() - (strokeWidth / 2) - (indicatorWidth / 2);
    trackStart = (int) (leftEdge + dotRadius);
    trackEnd = (int) (rightEdge - dotRadius);

    float halfH = h / 2;
    // The bubble sits just above the centre line and the cursor just below it, both first centred
    // on trackStart. updateThumbPosition then moves them to the current value.
    indicatorDrawable.setBounds(
        (int) (trackStart - (indicatorWidth / 2)),
        (int) ((int) (halfH - dotRadius) - indicatorHeight),
        (int) (trackStart + (indicatorWidth / 2)),
        (int) (halfH - dotRadius));
    cursorDrawable.setBounds(
        (int) (trackStart - (cursorWidth / 2)),
        (int) (halfH + dotRadius),
        (int) (trackStart + (cursorWidth / 2)),
        (int) ((int) (halfH + dotRadius) + cursorHeight));

    updateThumbPosition();
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        dragging = isPointInDrawable(cursorDrawable, event.getX(), event.getY());
        if (dragging && scrollViewRef != null && scrollViewRef.get() != null)
          scrollViewRef.get().requestDisallowInterceptTouchEvent(true);
        break;

      case MotionEvent.ACTION_MOVE:
        if (dragging) {
          // Reverses the updateThumbPosition mapping. For example, x 300 on a 100..500 track with
          // range 0..100 gives (int)(100 * 200 / 400) = 50, and the cast drops fractions.
          thumbPosition =
              event.getX() < trackStart
                  ? trackStart
                  : event.getX() > trackEnd ? trackEnd : event.getX();

          setValueInternal(
              startValue
                  + (int)
                  ((maxValue - startValue)
                      * (thumbPosition - trackStart)
                      / (trackEnd - trackStart)));

          moveThumb(thumbPosition);
          return true;
        }
        break;

      case MotionEvent.ACTION_UP:
        // Ends the drag and lets the ScrollView intercept touches again.
        dragging = false;
        if (scrollViewRef != null && scrollViewRef.get() != null) {
          scrollViewRef.get().requestDisallowInterceptTouchEvent(false);
          return true;
        }
        break;
      default:
        // Returning true keeps this view receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }
    return true;
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  /**
   * Only redraws. The value and thumb position stay as they are until the next setValue or size
   * change; setStartValue behaves the same way.
   */
  public void setMaxValue(int maxValue) {
    this.maxValue = maxValue;

    invalidate();
  }

  /**
   * Reports the current value at once so the caller starts in sync. The listener must not be null.
   */
  public void setOnValueChangeListener(OnValueChangeListener listener) {
    this.listener = listener;
    listener.onValueChanged(value);
  }

  public void setStartValue(int startValue) {
    this.startValue = startValue;

    invalidate();
  }

  public void setUnit(String unit) {
    this.unit = unit;
    invalidate();
  }

  /**
   * Can be called before layout. onSizeChanged recomputes the thumb position once the track size
   * is known.
   */
  public void setValue(int value) {
    setValueInternal(value);

    updateThumbPosition();
  }
}
