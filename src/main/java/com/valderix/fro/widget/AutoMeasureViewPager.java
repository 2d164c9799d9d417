/*
 * A ViewPager that makes its height equal to its tallest child, optionally capped by setMaxHeight.
 * onMeasure first measures every child with unbounded height to find that maximum, then measures
 * each child again with the parent's spec. The parent's height spec is not applied to the pager's
 * own height.
 */
package com.valderix.fro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class AutoMeasureViewPager extends ViewPager {

    private final String pagerTag = "AMPager";

    public AutoMeasureViewPager(Context context) {
        this(context, null);
    }

    public AutoMeasureViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int maxHeight = -1;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSizeAndState(getMinimumWidth(), widthMeasureSpec, 0);
        int height = 0;

        if (getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != null) {
                    // An UNSPECIFIED height lets the child report its natural height, which is
                    // compared against the running maximum.
                    child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    if (height < child.getMeasuredHeight()) {
                        height = child.getMeasuredHeight();
                    }
                    // The child is measured again with the real spec, so its final measured size
                    // follows the parent's constraints.
                    child.measure(widthMeasureSpec, heightMeasureSpec);
                }
            }

            // A cap of 0 or less, including the default -1, means no cap. With maxHeight 300 and a
            // tallest child of 450, the pager measures 300 high.
            if (maxHeight > 0 && height > maxHeight) {
                setMeasuredDimension(width, maxHeight);
            } else {
                setMeasuredDimension(width, height);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
