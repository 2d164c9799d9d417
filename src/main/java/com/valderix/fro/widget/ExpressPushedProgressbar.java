/*
 * Draws a dimmed overlay with a ring of 120 short arcs, a thick ring around them, and a number in
 * the middle. Arcs up to the progress fraction use the progress color, and the rest use the
 * background color. onSizeChanged computes the center, arc bounds and ring size, so nothing is
 * placed until the view has a size. Call setMaxProgress before setProgress, since the fraction
 * divides by the stored maximum; both setters replace the centered text and post a redraw, which
 * can be requested from any thread.
 */
package com.valderix.fro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;

public class ExpressPushedProgressbar extends View {
    private Paint progressPaint;
    private Paint backgroundPaint;
    private Paint textPaint;

    private Paint circlePaint;

    private Point center;
    private RectF arcBounds;

    private int viewWidth;
    private int viewHeight;
    private float strokeWidth;

    private int segmentCount;
    private float segmentAngle;

    private long maxProgress;
    private float progressFraction;

    private float circleRadius;
    private String progressText;

    public ExpressPushedProgressbar(Context context) {
        super(context);
        initPaints(context);
    }

    public ExpressPushedProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public ExpressPushedProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private synchronized void updateLayout() {
        float defaultRadius;
        int contentWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        int contentHeight = viewHeight - getPaddingTop() - getPaddingBottom();

        // The radius leaves room for the arc stroke inside the padded content box, while the
        // center uses the full view. For 300 by 400 with no padding it is 150 - 25 = 125.
        defaultRadius = Math.min(contentWidth, contentHeight) / 2 - strokeWidth;

        center.set(viewWidth / 2, viewHeight / 2);
        arcBounds = new RectF(
                center.x - defaultRadius,
                center.y - defaultRadius,
                center.x + defaultRadius,
                center.y + defaultRadius
        );

        // The ring radius is 1.2 times the arc radius and its stroke is 0.6 times, so the ring
        // covers 0.9 to 1.5 times the radius; a radius of 125 gives 150 with a stroke of 75.
        circleRadius = defaultRadius * 6 / 5;
        circlePaint.setStrokeWidth(defaultRadius * 3 / 5);
    }

    private void initPaints(Context context) {
        strokeWidth = 25;
        segmentCount = 120;
        // Integer division of 360 by 120 gives exactly 3 degrees per segment.
        segmentAngle = 360 / segmentCount;

        progressPaint = new Paint();
        progressPaint.setColor(context.getResources().getColor(R.color.colorButtonGreen));
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(context.getResources().getColor(R.color.color_gray_progress));
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(context.getResources().getColor(R.color.color_callAndPick_order));

        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(180 * ScreenDimens.widthScale);

        center = new Point();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.parseColor("#aa000000"));
        canvas.drawCircle(center.x, center.y, circleRadius, circlePaint);
        for (int i = 0; i < segmentCount; i++) {
            // Each segment is a 1.5-degree arc starting a quarter segment before its slot, rotated
            // by -90 so segment 0 sits at the top and the ring fills clockwise. Segment i is lit
            // when i/120 is at most the fraction, so segment 0 is lit even at zero progress, and
            // at 0.5 segments 0 through 60 are lit.
            float angle = (segmentAngle * i - segmentAngle / 4);
            if ((float) i / segmentCount <= progressFraction)
                canvas.drawArc(arcBounds, angle - 90, segmentAngle / 2, false, progressPaint);
            else
                canvas.drawArc(arcBounds, angle - 90, segmentAngle / 2, false, backgroundPaint);
        }

        if (progressText != null && !progressText.isEmpty()) {
            // x centers the measured text width; placing the baseline at the center minus half of
            // descent plus ascent centers the glyph box vertically.
            canvas.drawText(
                    progressText,
                    center.x - textPaint.measureText(progressText) / 2,
                    center.y - textPaint.descent() / 2 - textPaint.ascent() / 2,
                    textPaint
            );
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        updateLayout();
    }

    public synchronized void setMaxProgress(long max) {
        this.maxProgress = max;
        this.progressText = String.valueOf(max);
        this.postInvalidate();
    }

    public synchronized void setProgress(int progress) {
        // For example, 30 against a maximum of 120 gives 0.25; the text then shows the progress
        // value instead of the maximum.
        this.progressFraction = (float) progress / (float) maxProgress;
        this.progressText = String.valueOf(progress);
        postInvalidate();
    }


}
