/*
 * Draws a circular progress gauge: a wide stroked base circle, then 180 short arc ticks around it,
 * each painted in the progress color or the gray background color. onMeasure and onSizeChanged
 * store the measured size and call updateRect, which fixes the center and the tick ring's bounds
 * that onDraw reads. setProgress and setRadiusAndStroke change state under the object lock.
 * setProgress posts a redraw with postInvalidate, which may be called from any thread.
 */
package com.valderix.fro.user.request.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valderix.fro.R;

public class ProgressRoundView extends View{
    /**
     * Stroke width of the base circle; setRadiusAndStroke replaces it.
     */
    private float strokeWidth = 100;
    /**
     * Radius of the base circle only; it stays 0 until setRadiusAndStroke is called, because
     * updateRect computes its own local radius for the tick ring.
     */
    private float radius;
    private Paint circlePaint;

    private Point center;

    /**
     * Fraction compared against i / segments: tick i is filled when i / 180 <= progress, so 0.5
     * fills ticks 0..90 (91 ticks), 0 still fills tick 0, and any value of at least 179/180 fills
     * them all.
     */
    private float progress;
    private int segments = 180;                      // 大的分段数
    private float arcStrokeWidth = 25;               // 线圈的宽度
    /**
     * Integer division: 360 / 180 gives exactly 2; a segment count that does not divide 360 is
     * truncated, e.g. 7 gives 51.
     */
    private float segmentAngle = 360/segments;        // 大的分段角度
    private int viewWidth;
    private int viewHeight;
    private RectF rect;
    private Paint progressPaint = new Paint();
    private Paint backgroundPaint;

    public ProgressRoundView(Context context) {
        this(context, null);
    }

    public ProgressRoundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressRoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        progressPaint.setColor(context.getResources().getColor(R.color.colorButtonGreen));
        progressPaint.setStrokeWidth(arcStrokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(context.getResources().getColor(R.color.color_gray_progress));
        backgroundPaint.setStrokeWidth(arcStrokeWidth);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);         // 画笔样式为描边
        circlePaint.setStrokeWidth(strokeWidth);          // 画笔宽度
        circlePaint.setAntiAlias(true);                   // 设置画笔为抗锯齿
        circlePaint.setColor(context.getResources().getColor(R.color.color_callAndPick_order));

        center = new Point();

    }

    private synchronized void updateRect(){
        final float padding = arcStrokeWidth;
        // The tick ring fits the padded area, inset by the arc width; e.g. a 300x200 view with no
        // padding gives min 200, half 100, minus 25, a radius of 75 around center (150, 100). The
        // center uses the full view size, not the padding.
        float radius = Math.min(viewWidth - getPaddingLeft() - getPaddingRight() , viewHeight - getPaddingTop() - getPaddingBottom() ) / 2 - padding;
        center.set(viewWidth/2, viewHeight/2);
        rect = new RectF(center.x - radius , center.y - radius , center.x + radius , center.y + radius);
    }

    public synchronized void setRadiusAndStroke(float radius, float strokeWidth) {
        this.radius = radius;
        this.strokeWidth = strokeWidth;
        circlePaint.setStrokeWidth(this.strokeWidth);          // 画笔宽度
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 画底圆
        canvas.drawCircle(center.x, center.y, radius, circlePaint);

        // 画背景弧
        for (int i = 0;i < segments; i ++ ){
            // Each tick spans half a segment (1 degree), starting a quarter segment before i * 2
            // degrees, so tick 0 covers -90.5 to -89.5, centered on the top of the circle, and
            // later ticks advance clockwise.
            canvas.drawArc(rect, i * segmentAngle - segmentAngle/4 - 90, segmentAngle/2, false, i / (float)segments <= progress ? progressPaint : backgroundPaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        updateRect();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        updateRect();
    }

    public synchronized void setProgress(float progress){
        this.progress = progress;
        postInvalidate();
    }

}
