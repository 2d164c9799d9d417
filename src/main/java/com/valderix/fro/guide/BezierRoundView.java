package com.valderix.fro.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.valderix.fro.R;

/**
 * Page indicator: one small grey dot per page, and a larger coloured dot that follows the pager's
 * scroll. While moving between two pages the coloured dot stretches toward the next one, joined by
 * a neck drawn with quadratic Bezier curves.
 */
public class BezierRoundView extends View {
    private Paint normalPaint;
    private Paint selectedPaint;
    private Path path = new Path();

    private int pageCount = 0;
    private int position = 0;
    private float offset = 0f;
    private float selectedRadius = 10;
    private float normalRadius = 5;

    public BezierRoundView(Context context) {
        this(context, null);
    }

    public BezierRoundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BezierRoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setColor(Color.parseColor("#D8D8D8"));
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Sizes are diameters in pixels: the selected dot first, then the other dots.
     */
    public void setDotSize(int selectedSize, int normalSize) {
        selectedRadius = selectedSize / 2f;
        normalRadius = normalSize / 2f;
        invalidate();
    }

    /**
     * Shows pageCount dots and follows the pager from its current item on.
     */
    public void setupWithPager(ViewPager pager, int pageCount) {
        this.pageCount = pageCount;
        this.position = pager.getCurrentItem();
        this.offset = 0f;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                BezierRoundView.this.position = position;
                offset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        invalidate();
    }

    // Dots share the width equally; each sits in the middle of its slot.
    private float centerX(int index) {
        float slot = (float) getWidth() / pageCount;
        return slot * index + slot / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        float cy = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(centerX(i), cy, normalRadius, normalPaint);
        }

        int next = Math.min(position + 1, pageCount - 1);
        float startX = centerX(position);
        float endX = centerX(next);
        // The head runs ahead during the first half of the scroll and the tail catches up in the
        // second half, so the dot stretches and then contracts.
        float head = startX + (endX - startX) * Math.min(1f, offset * 2);
        float tail = startX + (endX - startX) * Math.max(0f, offset * 2 - 1);
        float headRadius = selectedRadius * (0.6f + 0.4f * Math.min(1f, offset * 2));
        float tailRadius = selectedRadius * (1f - 0.4f * Math.min(1f, offset * 2)) + selectedRadius * 0.4f * Math.max(0f, offset * 2 - 1);

        canvas.drawCircle(tail, cy, tailRadius, selectedPaint);
        if (head - tail > 0.5f) {
            canvas.drawCircle(head, cy, headRadius, selectedPaint);
            float middle = (head + tail) / 2;
            float neck = Math.min(headRadius, tailRadius) * 0.5f;
            path.reset();
            path.moveTo(tail, cy - tailRadius);
            path.quadTo(middle, cy - neck, head, cy - headRadius);
            path.lineTo(head, cy + headRadius);
            path.quadTo(middle, cy + neck, tail, cy + tailRadius);
            path.close();
            canvas.drawPath(path, selectedPaint);
        }
    }
}
