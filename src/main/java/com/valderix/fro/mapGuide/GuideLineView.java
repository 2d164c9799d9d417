/*
 * Custom view that draws a vertical route line across its width. It draws either a column of short
 * dashes down the centre, or a solid bar with a round top cap and an optional round bottom cap,
 * each cap with a white dot. setLineStyle changes the colour and style and asks for a redraw.
 * Sizes come from onMeasure minus padding, and the paints are created on the first draw.
 */
package com.valderix.fro.mapGuide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;

public class GuideLineView extends View {

    private float viewWidth;
    private float viewHeight;
    private Paint linePaint;
    private Paint dotPaint;
    private float strokeWidth;
    private int lineColor;
    private float dashSpacing;
    private float dashLength;
    private boolean dashed;
    private boolean showEndpoints;

    public GuideLineView(Context context) {
        this(context, null);
    }

    public GuideLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Defaults to a dashed line in the walk-line colour, with the stroke width and dash sizes
     * scaled from screen width.
     */
    public GuideLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lineColor = context.getResources().getColor(R.color.beijing_walk_line);
        strokeWidth = ScreenDimens.scaleWidth(2);
        dashSpacing = ScreenDimens.scaleWidth(4);
        dashLength = ScreenDimens.scaleWidth(8);
        dashed = true;
    }

    /**
     * postInvalidate lets this be called from off the UI thread.
     */
    public void setLineStyle(int color, boolean dashed, boolean showEndpoints) {
        lineColor = color;
        this.dashed = dashed;
        this.showEndpoints = showEndpoints;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.FILL);
        }

        if (dotPaint == null) {
            dotPaint = new Paint();
            dotPaint.setColor(getContext().getResources().getColor(R.color.white));
            dotPaint.setAntiAlias(true);
            dotPaint.setStyle(Paint.Style.FILL);
        }

        // The stroke width only affects the dashes; the solid bar is made of filled shapes.
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(lineColor);
        canvas.save();
        if (dashed) {//画虚线
            float[] linePoints = new float[4];
            linePoints[0] = 0;
            linePoints[1] = 0;
            linePoints[2] = 0;
            linePoints[3] = dashLength;
            // Dashes are drawn at the horizontal centre, and each pass moves the canvas down one
            // step. Example: dashLength 8, spacing 4 and height 100 give a step of 12 and dashes
            // starting at 0, 12 … 96, nine in all, with the last one running past the bottom.
            canvas.translate(viewWidth / 2, 0);
            float step = dashSpacing + dashLength;
            for (float linePos = 0; linePos <= viewHeight; linePos += step) {
                canvas.drawLines(linePoints, linePaint);
                canvas.translate(0, step);
            }
        } else {
            if (showEndpoints) {
                //画底部线
                RectF rectF = new RectF(0, viewWidth / 2, viewWidth, viewHeight - viewWidth / 2);
                canvas.drawRect(rectF, linePaint);
                rectF = new RectF(0, viewHeight - viewWidth, viewWidth, viewHeight);
                canvas.drawArc(rectF, 360, 180, true, linePaint);
                canvas.drawCircle(viewWidth / 2, viewHeight - viewWidth / 2, viewWidth / 5 * 1.f, dotPaint);

            } else {
                //画底部线
                RectF rectF = new RectF(0, viewWidth / 2, viewWidth, viewHeight);
                canvas.drawRect(rectF, linePaint);
            }
            // A full circle as wide as the view forms the top cap. Each dot's radius is a fifth of
            // the width, so a width of 20 gives a radius of 4.
            RectF rectF = new RectF(0, 0, viewWidth, viewWidth);
            canvas.drawArc(rectF, 180, 360, true, linePaint);
            canvas.drawCircle(viewWidth / 2, viewWidth / 2, viewWidth / 5 * 1.f, dotPaint);
        }
        // Restoring the canvas undoes the translations made for the dashes.
        canvas.restore();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
                - getPaddingTop() - getPaddingBottom();
    }
}
