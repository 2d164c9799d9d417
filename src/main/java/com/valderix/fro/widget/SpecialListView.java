/*
 * ListView that always asks for its full content height, so inside a ScrollView it shows every row
 * instead of a clipped strip.
 */
package com.valderix.fro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 更改listView的展开属性
 */

public class SpecialListView extends ListView {
//  当使用ScrollView 和ListView同用时会显示不全,需要自己进行计算
//  或者是设置这个属性让ListView展开，以显示全部内容

    public SpecialListView(Context context) {
        super(context);
    }

    public SpecialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpecialListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 leaves the two mode bits of a MeasureSpec clear; AT_MOST with it lets
        // ListView measure and sum all rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
