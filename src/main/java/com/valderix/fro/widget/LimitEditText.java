/*
 * Provides an edit text that cuts its content to maxLength characters after each change and draws
 * a current/maximum counter in the bottom-right corner. The watcher keeps currentLength in step
 * with the text, onDraw reads it, and the bottom padding reserves room for the counter line.
 */
package com.valderix.fro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;

public class LimitEditText extends AppCompatEditText {
    private Paint countPaint;
    private int maxLength = 150;
    private int currentLength = 0;

    public LimitEditText(Context context) {
        super(context);
        init();
    }

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * In edit mode a fixed factor of 1.5 is used instead of ScreenDimens.widthScale, so 20 gives
     * 30 pixels.
     */
    private int dpToPx(float dp) {
        if (isInEditMode()) {
            return (int) (dp * 1.5);
        } else {
            return (int) (ScreenDimens.widthScale * dp);
        }
    }

    private void init() {
        setBackgroundResource(R.drawable.common_edit_bg);

        countPaint = new Paint();
        countPaint.setTextSize(dpToPx(18));
        countPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
        countPaint.setTextAlign(Paint.Align.RIGHT);

        Paint.FontMetrics fm = countPaint.getFontMetrics();
        // Bottom padding adds one counter line, measured from the font's top to its bottom, to the
        // margin, so typed text stays above the counter.
        final int fontHeight = (int) (fm.bottom - fm.top);

        setPadding(dpToPx(20), dpToPx(20), dpToPx(20), fontHeight + dpToPx(15));

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (maxLength > 0) {
                    // Over-long text, including a paste, is cut to its first maxLength characters,
                    // so 160 characters become 150. clear and append run this watcher again, and
                    // that nested call sees the shorter text and only updates currentLength.
                    if (s.length() > maxLength) {
                        char[] newChar = new char[maxLength];
                        s.getChars(0, maxLength, newChar, 0);
                        s.clear();
                        s.append(String.valueOf(newChar));
                    }
                    currentLength = s.length();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The counter is right-aligned 15 scaled units in from the canvas's right and bottom
        // edges.
        if (canvas != null && maxLength != -1) {
            canvas.drawText(
                    this.currentLength + "/" + this.maxLength,
                    canvas.getWidth() - dpToPx(15),
                    canvas.getHeight() - dpToPx(15),
                    this.countPaint
            );
        }
    }


}
