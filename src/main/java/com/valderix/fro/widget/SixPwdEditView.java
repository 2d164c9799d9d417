/*
 * Draws a six-cell PIN box over an EditText: a rounded border split by vertical lines, holding
 * either a filled dot for each entered character or, when showText is set, the characters
 * themselves. The constructor sets sizes and colours and caps input at mPwdCount characters.
 * onTextChanged stores the length and asks for a redraw, and onDraw fills that many cells from
 * left to right.
 */
package com.valderix.fro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.valderix.fro.cache.ScreenDimens;

/**
 * 六位密码输入框
 */

public class SixPwdEditView extends AppCompatEditText {

    //边框颜色
    private int mBorderColor = Color.LTGRAY;
    // 边框宽度
    private float mBorderWidth = 5;
    // 边角的半径
    private float mRound = 3;
    // 密码个数
    private int mPwdCount = 6;
    // 字体颜色
    private int mTextColor = Color.LTGRAY;
    // 密码点的半径
    private float mDotRadius = 8;
    // 线的宽度
    private float mLineWidth = 3;
    // 内容长度
    private int mContentLength;
    // 显示内容画笔
    private Paint mContentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 边框画笔
    private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The values assigned after the sp conversions are the ones that take effect.
     */
    public SixPwdEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mBorderWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, mBorderWidth, dm);
        mRound = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, mRound, dm);
        mPwdCount = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, mPwdCount, dm);
        mDotRadius = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, mDotRadius, dm);
        mLineWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, mLineWidth, dm);

        mBorderColor=Color.parseColor("#C4C4C4");
        mBorderWidth = ScreenDimens.scaleWidth(1);
        mRound = ScreenDimens.scaleWidth(2);
        mPwdCount = 6;
        mTextColor=Color.BLACK;
        mDotRadius = ScreenDimens.scaleWidth(10);
        mLineWidth = ScreenDimens.scaleWidth(2);

        // The length filter keeps the text within the cell count, so onDraw never indexes past the
        // last cell.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(mPwdCount) });
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mContentPaint.setStrokeWidth(mDotRadius);
        mContentPaint.setStyle(Paint.Style.FILL);
        mContentPaint.setColor(mTextColor);
        // Clearing the background removes the default EditText underline, so only the drawn box
        // shows.
        setBackgroundResource(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 宽高可能不相等，所以每个地方的高宽都要做处理
        int width = getWidth();
        // Cell height equals width / mPwdCount, so the cells are square whatever the view's
        // height; a width of 600 gives 100 x 100 cells.
        int height = width / mPwdCount;

        // The rectangle is inset by one border width and stroked at twice that width, and since
        // the stroke is centred on the edge, its outer edge meets the view's edge.
        RectF r = new RectF(mBorderWidth, mBorderWidth, width - mBorderWidth,
                height - mBorderWidth);
        mBorderPaint.setStrokeWidth(mBorderWidth * 2);
        canvas.drawRoundRect(r, mRound, mRound, mBorderPaint);

        mBorderPaint.setStrokeWidth(mBorderWidth);
        for (int i = 1; i < mPwdCount; i++) {
            // Integer division places divider i at width * i / count, e.g. at 100 * i for a width
            // of 600 with 6 cells.
            float startX = width * i / mPwdCount;
            float startY = 0;
            float stopX = startX;
            float stopY = height;
            canvas.drawLine(startX, startY, stopX, stopY, mBorderPaint);
        }

        if (showText == false) {
            float cy = height / 2;
            // cx is half a cell, so the dot for i = 3 in 100-wide cells is centred at 350.
            float cx = width / mPwdCount / 2;
            for (int i = 0; i < mContentLength; ++i) {
                float stopX = width * i / mPwdCount + cx;
                // 画点
                canvas.drawCircle(stopX, cy, mDotRadius, mContentPaint);
            }
        }else {
            //画字
            mContentPaint.setTextSize(ScreenDimens.dp30);
            mContentPaint.setTextAlign(Paint.Align.LEFT);
            char[] text = getText().toString().toCharArray();
            int cy = height / 2;
            float cx = width / mPwdCount / 2;
            for (int i = 0; i < mContentLength; ++i) {
                float stopX = width * i / mPwdCount + cx;
                // 画文字
                Rect bounds = new Rect();
                String s = String.valueOf(text[i]);
                mContentPaint.getTextBounds(s, 0, s.length(), bounds);
                Paint.FontMetricsInt fontMetrics = mContentPaint.getFontMetricsInt();
                // Centres the text vertically; top is negative, so height 100, top -28 and bottom
                // 8 give a baseline of 60.
                int baseline = (height - fontMetrics.bottom - fontMetrics.top) / 2;
                // Drawing is left-aligned, so shifting back by half the glyph width centres it on
                // the cell's middle.
                canvas.drawText(s, stopX - bounds.width() / 2,
                        baseline, mContentPaint);
            }
        }


    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Stores the length for the next onDraw, which invalidate requests.
        mContentLength = text.toString().length();
        invalidate();
    }

    // 是否显示明文
    private boolean showText=false;

    /**
     * Switches only the rendering between dots and characters; the text itself is unchanged.
     */
    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }
}
