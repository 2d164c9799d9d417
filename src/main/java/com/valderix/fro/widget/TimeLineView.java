/*
 * Draws a horizontal timeline with an end circle at each side, red segments for unusual GPS
 * intervals, an optional progress circle, a draggable marker below the line and a label bubble
 * above it that shows the time under the marker. initSizes sets every size, paint and empty path
 * at construction. onMeasure records the size and starts a background thread that builds the
 * circles and markers, and setData starts another thread that rebuilds the ranges. The builders
 * and onDraw are synchronized on the view, and each thread posts invalidate back to the UI thread.
 */
package com.valderix.fro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.expressUser.util.DateUtils;
import com.valderix.fro.util.Logger;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

@SuppressLint("DefaultLocale")
public class TimeLineView extends View
{
    private final String logTag = "TimeLineView";

    /**
     * Distance from each edge to the centre of the end circles; computed in initSizes from the
     * wider marker plus padding.
     */
    private int leftInset;
    private int rightInset;

    private int viewWidth;
    private int viewHeight;

    private Paint linePaint;
    private Path rangePath;
    private Paint pathPaint;

    private Path leftCirclePath;
    private Path progressCirclePath;
    private Path rightCirclePath;

    private Path dragMarkerPath;
    private Path labelMarkerPath;

    private Paint textPaint;

    private boolean isMeasured = false;
    private int measuredWidth = 0;
    private int measuredHeight = 0;

    /**
     * Nearest enclosing ScrollView, held weakly so this view does not keep it reachable; null
     * until onLayout finds one.
     */
    private WeakReference<ScrollView> parentScrollView;

    private int markerWidth;
    private int markerHeight;
    private float topStrokeWidth;
    private int arcWidth;
    private int arcRadius;
    private float arcStrokeWidth;
    private int tickWidth;
    private int tickHeight;

    private int margin;

    private float circleRadius;
    private float circleStrokeWidth;

    /**
     * Time axis: the left end of the line is startDate, or endDate when fromEnd is set, and the
     * right end is currentDate.
     */
    private Date startDate;
    private Date endDate;
    private Date currentDate;
    private List<ContentData.UnUsualGPSInfo> unusualGpsInfos;
    private boolean fromEnd;
    /**
     * Set by setData; until then no ranges or labels are built and touches are ignored.
     */
    private boolean hasData = false;

    /**
     * Text drawn in the label bubble; empty until data is set.
     */
    private String currentLabel = "";

    /**
     * These defaults are replaced in initSizes by resource colours.
     */
    private int lineColor = Color.parseColor("#49C690");
    private int circleFillColor = Color.WHITE;
    private int rangeColor = Color.parseColor("#FF426A");
    private int textColor;

    /**
     * True from an ACTION_DOWN inside the drag marker until the next ACTION_UP.
     */
    private boolean isDragging = false;

    /**
     * Centre of the label text, set by buildLabelMarker; onDraw adds textOffset to reach the
     * baseline.
     */
    private Point textPosition;
    private int textOffset;

    public TimeLineView(Context context)
    {
        super(context);
        initSizes();
    }

    public TimeLineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initSizes();
    }

    /**
     * Scales a base size by ScreenDimens.widthScale on device; scaleForEditor is used instead in
     * edit mode.
     */
    private float scaleForDevice(float size)
    {
        return ScreenDimens.widthScale * size;
    }

    /**
     * Walks up the parent chain recursively and returns the first ScrollView, or null once a
     * parent is not a View, which is the top of the hierarchy.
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

    /**
     * Every build method reads the sizes set here, so this must run before any path is built.
     */
    private void initSizes()
    {
        // In edit mode sizes come from display density truncated to whole pixels, and some base
        // values differ, such as a 12 by 20 marker instead of 24 by 40.
        float fcc = isInEditMode() ? scaleForEditor(6) : scaleForDevice(6);
        circleRadius = fcc;

        float dpcs = isInEditMode() ? scaleForEditor(2.5f) : scaleForDevice(2.5f);
        circleStrokeWidth = dpcs;

        float lineStrokeWidth = isInEditMode() ? scaleForEditor(5) : scaleForDevice(5);

        markerWidth = (int) (isInEditMode() ? scaleForEditor(12) : scaleForDevice(24));
        markerHeight = (int) (isInEditMode() ? scaleForEditor(20) : scaleForDevice(40));

        topStrokeWidth = isInEditMode() ? scaleForEditor(1) : (int) scaleForDevice(2);

        arcWidth = (int) (isInEditMode() ? scaleForEditor(30) : scaleForDevice(75));
        arcRadius = (int) (isInEditMode() ? scaleForEditor(15) : scaleForDevice(30));
        arcStrokeWidth = isInEditMode() ? scaleForEditor(1) : (int) scaleForDevice(1.5f);

        tickWidth = (int) (isInEditMode() ? scaleForEditor(5) : scaleForDevice(10));
        tickHeight = (int) (isInEditMode() ? scaleForEditor(2) : scaleForDevice(4));

        float fts = isInEditMode() ? scaleForEditor(16) : (int) scaleForDevice(18);

        int mrs = (int) (isInEditMode() ? scaleForEditor(3) : scaleForDevice(5));
        margin = mrs;

        // Room on each side for the wider of the two markers
        leftInset = (markerWidth > arcWidth ? markerWidth / 2 + (int) topStrokeWidth / 2 : arcWidth / 2 +
                (int) arcStrokeWidth / 2) +
                getPaddingLeft();

        // Mirrors the left inset with right padding; at a width scale of 1 the bubble (75) is
        // wider than the marker (24), giving 37 plus half the truncated 1.5 stroke, which is 0,
        // plus padding.
        rightInset = (markerWidth > arcWidth ? markerWidth / 2 + (int) topStrokeWidth / 2 : arcWidth / 2 +
                (int) arcStrokeWidth / 2) +
                getPaddingRight();

        viewWidth = getContext().getResources().getDimensionPixelSize(R.dimen.TimeLineView_default_width);
        // The line needs room for ten circle widths (diameter plus stroke) or one bubble,
        // whichever is larger; at scale 1 that is 10 × (12 + 2.5) = 145, which beats 75.
        int minViewWidth = 10 * (2 * fcc + dpcs) > arcWidth ? (int) Math.ceil
                (10 * (2 * fcc + dpcs *
                1))
                : arcWidth;
        minViewWidth += leftInset + rightInset;

        // The resource default is kept unless it is below this minimum.
        viewWidth = minViewWidth > viewWidth ? minViewWidth : viewWidth;

        viewHeight = getContext().getResources().getDimensionPixelSize(R.dimen.TimeLineView_default_height);

        // Height for the bubble and its tick above the line, or for the drag marker below it, each
        // with a margin on both sides.
        int timeLabelsHeight = arcRadius + tickHeight + margin + margin;
        int markerHeight = this.markerHeight + margin + margin;
        // The line sits at mid-height, so the taller side is doubled; at scale 1 the sides are 44
        // and 50, giving ceil(12 + 2.5) + 100 = 115.
        int minViewHeight = (int) Math.ceil(2 * fcc + dpcs) + (timeLabelsHeight > markerHeight ? 2 *
                timeLabelsHeight : 2 * markerHeight);

        viewHeight = minViewHeight > viewHeight ? minViewHeight : viewHeight;

        lineColor = ContextCompat.getColor(getContext(), R.color.green);
        circleFillColor = Color.WHITE;
        rangeColor = ContextCompat.getColor(getContext(), R.color.red_circle);

        textColor = ContextCompat.getColor(getContext(), R.color.colorTextDark);

        pathPaint = new Paint();
        pathPaint.setColor(lineColor);
        pathPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setStrokeWidth(lineStrokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);

        textPaint = new TextPaint();
        textPaint.setTextSize(fts);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Distance from the vertical centre of a text line to its baseline, so drawing at
        // textPosition.y + textOffset centres the text on textPosition.y.
        textOffset = (int) ((textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top) / 2 - textPaint.getFontMetrics().bottom);

        rangePath = new Path();

        leftCirclePath = new Path();
        leftCirclePath.setFillType(Path.FillType.EVEN_ODD);

        progressCirclePath = new Path();
        progressCirclePath.setFillType(Path.FillType.WINDING);

        rightCirclePath = new Path();
        rightCirclePath.setFillType(Path.FillType.WINDING);

        dragMarkerPath = new Path();

        labelMarkerPath = new Path();

        textPosition = new Point();
    }

    /**
     * Does nothing before the first measure, because the markers are built against measuredWidth
     * and measuredHeight; synchronized against the background builders.
     */
    private synchronized void updateMarkerPositions(int x)
    {
        if (isMeasured)
        {
            buildDragMarker(measuredWidth, measuredHeight, x);
            buildLabelMarker(measuredWidth, measuredHeight, x);
        }
    }

    /**
     * Builds the marker at the left end and then shifts it to x. The shape is a pentagon with its
     * tip at centerY, widening to the full markerWidth a quarter of the way down.
     */
    private void buildDragMarker(int width, int height, int x)
    {
        dragMarkerPath.reset();

        // Placed below the line by half the circle stroke, the circle radius and a margin, so the
        // tip clears the end circles.
        int centerY = height / 2 + (int) circleStrokeWidth / 2 + (int) circleRadius + margin;

        int left = leftInset;

        dragMarkerPath.moveTo(left, centerY);
        dragMarkerPath.lineTo(left + markerWidth / 2, centerY + markerHeight / 4);
        dragMarkerPath.lineTo(left + markerWidth / 2, centerY + markerHeight);
        dragMarkerPath.lineTo(left - markerWidth / 2, centerY + markerHeight);
        dragMarkerPath.lineTo(left - markerWidth / 2, centerY + markerHeight / 4);
        dragMarkerPath.close();

        // Clamp the marker between the two ends of the line
        if (x > width - rightInset)
        {
            // Past the right end the marker is pinned at width - rightInset; at or left of
            // leftInset no offset applies, so it stays at the left end.
            dragMarkerPath.offset(width - left - rightInset, 0);
        }
        else if (x > left)
        {
            dragMarkerPath.offset(x - left, 0);
        }
    }

    /**
     * Only the drag marker's bounding box starts a drag; the label marker cannot be grabbed.
     */
    private synchronized boolean isTouchInMarker(float x, float y)
    {
        RectF bounds = new RectF();
        dragMarkerPath.computeBounds(bounds, false);

        return bounds.contains(x, y);
    }

    private float scaleForEditor(float size)
    {
        return (int) (getResources().getDisplayMetrics().density * size);
    }

    /**
     * Builds the bubble above the line: a tick tickWidth wide and tickHeight tall points down at
     * centerY, topped by a capsule arcWidth wide and arcRadius tall. It then shifts the bubble to
     * x and sets currentLabel to the time at that spot.
     */
    private void buildLabelMarker(int width, int height, int x)
    {
        labelMarkerPath.reset();

        int centerY = height / 2 - (int) circleStrokeWidth / 2 - (int) circleRadius - margin;

        int left = leftInset;

        labelMarkerPath.moveTo(left, centerY);
        labelMarkerPath.lineTo(left - tickWidth / 2, centerY - tickHeight);
        labelMarkerPath.lineTo(left - arcWidth / 2 + arcRadius / 2, centerY - tickHeight);
        // Left end cap: sweeps 180° clockwise from the bottom of its square bounding box, round
        // the left side, to the top.
        labelMarkerPath.arcTo(new RectF(left - arcWidth / 2, centerY - arcRadius - tickHeight, left - arcWidth / 2 + arcRadius, centerY - tickHeight), 90, 180);
        labelMarkerPath.lineTo(left + arcWidth / 2 - arcRadius / 2, centerY - arcRadius - tickHeight);

        // Right end cap: sweeps from the top, round the right side, back to the bottom.
        labelMarkerPath.arcTo(new RectF(left + arcWidth / 2 - arcRadius, centerY - arcRadius - tickHeight, left + arcWidth / 2, centerY - tickHeight), -90, 180);
        labelMarkerPath.lineTo(left + tickWidth / 2, centerY - tickHeight);
        labelMarkerPath.lineTo(left, centerY);

        // Text is centred in the capsule, half its height above the tick.
        textPosition.set(left, centerY - tickHeight - arcRadius / 2);

        if (x > width - rightInset)
        {
            // At the right end the label shows currentDate itself.
            if (hasData)
                currentLabel = DateUtils.formatHourMinute(currentDate);

            labelMarkerPath.offset(width - left - rightInset, 0);

            textPosition.offset(width - left - rightInset, 0);
        }
        else if (x > left)
        {
            if (hasData)
            {
                // Interpolate the time under the marker from its position on the line
                long millis = (fromEnd ? endDate : startDate).getTime() + ((currentDate.getTime() - (fromEnd ? endDate : startDate).getTime()) * (x - left) / (width - left - rightInset));

                // For example, with an axis from 10:00 to 12:00, leftInset 50 and a content width
                // of 200, x = 150 is halfway and gives 11:00; the millisecond span is multiplied
                // before the integer division.
                currentLabel = DateUtils.formatTimeOfDay(millis);
            }

            labelMarkerPath.offset(x - left, 0);

            textPosition.offset(x - left, 0);
        }
        else
        {
            // At or left of the left end the label shows the axis start.
            if (hasData)
                currentLabel = DateUtils.formatHourMinute(fromEnd ? endDate : startDate);
        }
    }

    /**
     * Paths are built on a new thread, and the redraw is posted back to the UI thread.
     */
    private void setupPathsAsync(final int width, final int height)
    {
        new Thread(() -> {
            setupPaths2(width, height);

            post(this::invalidate);
        }).start();
    }

    /**
     * Rebuilds the ranges when data is set, the two end circles at mid-height, and both markers at
     * the left end.
     */
    private synchronized void setupPaths2(int width, int height)
    {
        Logger.debug(logTag, String.format("setupPaths(%d, %d)", width, height));

        if (hasData)
        {
            updateRangePaths(width, height);
        }

        leftCirclePath.reset();
        leftCirclePath.addCircle(leftInset, height / 2, circleRadius, Path.Direction.CW);

        rightCirclePath.reset();
        rightCirclePath.addCircle(width - rightInset, height / 2, circleRadius, Path.Direction.CW);

        buildDragMarker(width, height, 0);

        buildLabelMarker(width, height, 0);
    }

    /**
     * Rebuilds only the ranges and the progress circle after setData, off the UI thread.
     */
    private void updateRangeAsync(final int width, final int height)
    {
        new Thread(() -> {
            updateRangePaths(width, height);

            post(this::invalidate);
        }).start();
    }

    /**
     * Maps times linearly onto the line: time t lands at leftInset + contentWidth × (t − start) /
     * (current − start).
     */
    private synchronized void updateRangePaths(int width, int height)
    {
        BigInteger startTime, endTime;

        startTime = BigInteger.valueOf(fromEnd ? endDate.getTime() : startDate.getTime());

        // The label goes back to the axis start, matching the markers, which return to the left
        // end at the bottom of this method.
        currentLabel = fromEnd ? DateUtils.formatHourMinute(endDate) : DateUtils.formatHourMinute(startDate);

        endTime = BigInteger.valueOf(currentDate.getTime());

        int contentWidth = width - leftInset - rightInset;

        BigInteger diffTime = endTime.subtract(startTime);
        long diffInt = diffTime.longValue();

        BigInteger scaledDate, scaledEndDate;

        rangePath.reset();

        // Draw each unusual GPS range clipped to [startTime, endTime]
        for (int i = 0; i < unusualGpsInfos.size(); i++)
        {
            scaledDate = BigInteger.valueOf(DateUtils.parseServerTime(unusualGpsInfos.get(i).iStartDate).getTime());
            // Ranges that start at or after the right end, or end at or before the left end, are
            // skipped; the rest are clipped. For example, on a 10:00 to 12:00 axis a 9:30 to 10:30
            // range becomes 10:00 to 10:30 and covers the first quarter of the line.
            if (scaledDate.compareTo(startTime) < 0)
            {
                scaledDate = startTime;
            }
            else if (scaledDate.compareTo(endTime) >= 0)
            {
                continue;
            }

            scaledEndDate = BigInteger.valueOf(DateUtils.parseServerTime(unusualGpsInfos.get(i).iEndDate).getTime());
            if (scaledEndDate.compareTo(endTime) > 0)
            {
                scaledEndDate = endTime;
            }
            else if (scaledEndDate.compareTo(startTime) <= 0)
            {
                continue;
            }

            // Each range is a separate subpath on the centre line, stroked red through linePaint
            // in onDraw.
            rangePath.moveTo(leftInset + (contentWidth) * (float) ((scaledDate.subtract(startTime)).doubleValue() / diffInt), height / 2);
            rangePath.lineTo(leftInset + (contentWidth) * (float) ((scaledEndDate.subtract(startTime)).doubleValue() / diffInt), height / 2);
        }

        progressCirclePath.reset();
        // When the axis starts at startDate, a third circle marks the position of endDate on it.
        if (!fromEnd)
        {
            scaledDate = BigInteger.valueOf(endDate.getTime());
            float progress = (float) (scaledDate.subtract(startTime).doubleValue() / diffInt);

            progressCirclePath.addCircle(leftInset + progress * contentWidth, height / 2, circleRadius, Path.Direction.CW);
        }

        // Markers are reset only once they exist; before that, setupPaths2 builds them.
        if (!dragMarkerPath.isEmpty() && !labelMarkerPath.isEmpty())
            updateMarkerPositions(0);
    }

    /**
     * Returns the exact size the parent demands, and otherwise this view's default. An AT_MOST
     * limit is not applied, so a default of 400 under AT_MOST 300 still gives 400.
     */
    private int resolveMeasuredSize(int defaultSize, int measureSpec)
    {
        int resultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode)
        {
            case MeasureSpec.UNSPECIFIED:
                resultSize = defaultSize;
                break;

            case MeasureSpec.AT_MOST:
                resultSize = defaultSize;
                break;

            case MeasureSpec.EXACTLY:
                resultSize = specSize;
                break;

            default:
                resultSize = defaultSize;
                break;
        }

        return resultSize;
    }

    /**
     * The list is kept by reference and later read on a background thread. If the view is not
     * measured yet, setupPaths2 builds the ranges from onMeasure, since hasData is already true.
     */
    public void setData(Date start, Date end, Date current, List<ContentData.UnUsualGPSInfo> ranges, boolean fromEnd)
    {
        startDate = start;
        endDate = end;
        currentDate = current;
        unusualGpsInfos = ranges;
        this.fromEnd = fromEnd;

        hasData = true;

        if (isMeasured)
            updateRangeAsync(measuredWidth, measuredHeight);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        linePaint.setColor(lineColor);
        // The base line runs between the inner edges of the end circles.
        canvas.drawLine(leftInset + circleRadius, canvas.getHeight() / 2, canvas.getWidth() - circleRadius - rightInset, canvas.getHeight() / 2, linePaint);

        linePaint.setColor(rangeColor);
        canvas.drawPath(rangePath, linePaint);

        pathPaint.setColor(circleFillColor);
        pathPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(leftCirclePath, pathPaint);

        pathPaint.setColor(lineColor);
        pathPaint.setStrokeWidth(circleStrokeWidth);
        pathPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(leftCirclePath, pathPaint);

        pathPaint.setColor(circleFillColor);
        pathPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(progressCirclePath, pathPaint);

        pathPaint.setColor(lineColor);
        pathPaint.setStrokeWidth(circleStrokeWidth);
        pathPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(progressCirclePath, pathPaint);

        pathPaint.setColor(circleFillColor);
        pathPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(rightCirclePath, pathPaint);

        pathPaint.setColor(lineColor);
        pathPaint.setStrokeWidth(circleStrokeWidth);
        pathPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(rightCirclePath, pathPaint);

        pathPaint.setColor(lineColor);
        pathPaint.setStrokeWidth(topStrokeWidth);
        pathPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(dragMarkerPath, pathPaint);

        pathPaint.setColor(lineColor);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(arcStrokeWidth);
        canvas.drawPath(labelMarkerPath, pathPaint);

        canvas.drawText(currentLabel, textPosition.x, textPosition.y + textOffset, textPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        Logger.debug(logTag, String.format("onLayout(%b, %d, %d, %d, %d)", changed, left, top, right, bottom));
        super.onLayout(changed, left, top, right, bottom);

        if (parentScrollView == null)
            parentScrollView = findScrollView(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Logger.debug(logTag, String.format("onMeasure(%d, %d)", MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec)));

        Logger.verbose(logTag, String.format("\tmeasureDimension(%d, %d)", resolveMeasuredSize(viewWidth, widthMeasureSpec), resolveMeasuredSize(viewHeight, heightMeasureSpec)));

        setMeasuredDimension(resolveMeasuredSize(viewWidth, widthMeasureSpec), resolveMeasuredSize(viewHeight, heightMeasureSpec));
        measuredWidth = resolveMeasuredSize(viewWidth, widthMeasureSpec);
        measuredHeight = resolveMeasuredSize(viewHeight, heightMeasureSpec);
        isMeasured = true;

        setupPathsAsync(measuredWidth, measuredHeight);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent touchEvent)
    {
        if (!hasData)
            return true;

        switch (touchEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                isDragging = isTouchInMarker(touchEvent.getX(), touchEvent.getY());

                if (isDragging && parentScrollView != null && parentScrollView.get() != null)
                    parentScrollView.get().requestDisallowInterceptTouchEvent(true);

                break;

            case MotionEvent.ACTION_UP:
                isDragging = false;

                if (parentScrollView != null && parentScrollView.get() != null)
                {
                    parentScrollView.get().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isDragging)
                {
                    // Markers are rebuilt here on the UI thread, under the same lock as the
                    // background builders.
                    updateMarkerPositions((int) touchEvent.getX());

                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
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
}
