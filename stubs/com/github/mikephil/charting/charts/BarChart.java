// Stand-in for MPAndroidChart's BarChart (not served): an inflatable View that draws one bar per entry of its data,
// scaled to the left axis range (or the largest value), in the data set's colour, with the values above the bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Unlike MPAndroidChart's BarChart, this view ignores touch, so it has no drag or zoom, and it
 * draws no y axis labels, grid lines or right axis, only bars, their values, x labels and the x
 * axis line.
 */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description description;
    private BarData data;
    private boolean fitBars;
    private float visibleXMin, visibleXMax, viewX = Float.NaN;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public void setFitBars(boolean fitBars) {
        this.fitBars = fitBars;
    }

    public void setVisibleXRangeMinimum(float range) {
        visibleXMin = range;
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXMax = range;
    }

    /** The y range shown is always the left axis range here. */
    public void setVisibleYRangeMaximum(float range, YAxis.AxisDependency axis) {
    }

    /**
     * The body is empty, so the call is ignored, while the library limits how far the y axis can
     * be zoomed in.
     */
    public void setVisibleYRangeMinimum(float range, YAxis.AxisDependency axis) {
    }

    /** Shows the x range from xValue on (its width is the visible x range). */
    public void moveViewToX(float xValue) {
        viewX = xValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data nothing is drawn, whereas the library's chart shows its no-data text.
        if (data == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getValues()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return;
        float half = fitBars ? data.getBarWidth() / 2 : 0;
        float startX = Float.isNaN(viewX) ? minX - half : viewX;
        float range = Math.max(visibleXMax > 0 ? visibleXMax : maxX + half - startX, Math.max(visibleXMin, 1));
        float yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : 0;
        float yMax = axisLeft.getAxisMaximum() != null ? axisLeft.getAxisMaximum() : maxY;
        if (yMax <= yMin) yMax = yMin + 1;

        float textSize = data.getValueTextSize();
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + textSize, bottom = getHeight() - getPaddingBottom() - (xAxis.isEnabled() ? xAxis.getTextSize() * 1.5f : 0);
        float unit = (right - left) / range;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        int step = Math.max(1, (int) Math.ceil(range / Math.max(1, xAxis.getLabelCount())));
        for (int s = 0; s < data.getDataSets().size(); s++) {
            BarDataSet set = data.getDataSets().get(s);
            for (BarEntry e : set.getValues()) {
                if (e.getX() < startX || e.getX() > startX + range) continue;
                float cx = left + (e.getX() - startX) * unit;
                float barTop = bottom - (Math.min(e.getY(), yMax) - yMin) / (yMax - yMin) * (bottom - top);
                paint.setColor(set.getColor());
                canvas.drawRect(cx - data.getBarWidth() * unit / 2, barTop, cx + data.getBarWidth() * unit / 2, bottom, paint);
                // The formatter gets null for the view port handler, where the library passes the
                // chart's own, so a formatter that reads it fails here.
                String text = data.getValueFormatter() != null
                        ? data.getValueFormatter().getFormattedValue(e.getY(), e, s, null) : String.valueOf(e.getY());
                paint.setColor(data.getValueTextColor());
                canvas.drawText(text, cx, barTop - textSize / 4, paint);
                if (xAxis.isEnabled() && Math.round(e.getX() - startX) % step == 0) {
                    paint.setColor(xAxis.getTextColor());
                    paint.setTextSize(xAxis.getTextSize());
                    canvas.drawText(String.valueOf(Math.round(e.getX())), cx, bottom + xAxis.getTextSize() * 1.2f, paint);
                    paint.setTextSize(textSize);
                }
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            paint.setStrokeWidth(xAxis.getAxisLineWidth());
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
    }
}
