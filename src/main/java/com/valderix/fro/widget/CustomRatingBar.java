/*
 * A star-rating widget that draws starNum stars across its width. Each star is drawn full, empty,
 * or as a full star clipped over an empty one for the fractional part. A rating can come from XML,
 * from code, or from touch, where the touch x maps linearly onto 0..starNum. setRating snaps the
 * value according to stepMode and enforces minRating, then notifies the listener with the
 * truncated int and redraws. onDraw rebuilds the star and clip rectangles from the current size
 * and rating on every draw. invalidate is ignored until the view is attached to a window.
 */
package com.valderix.fro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valderix.fro.R;
import com.valderix.fro.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CustomRatingBar extends View {

    private final String tag = "CustomRatingBar";

    private int starNum; // 星星的数目
    private float rating; // 最终的分数
    /**
     * This is the lower bound checked in setRating: a value below it leaves the previous rating in
     * place. It is 1 at runtime and 0 in editor previews.
     */
    private int minRating;

    private boolean seekable;

    /**
     * The fraction of each star's slot that the star fills. The rest of the slot is split as equal
     * padding on both sides of the star.
     */
    private float starRatio = 0.7f;

    private Drawable emptyStar;
    private Drawable fullStar;

    private int defaultWidth;
    private int defaultHeight;

    private int ratioStyle;
    private int stepMode;

    private RatingListener listener;

    public CustomRatingBar(Context context) {
        super(context);
        init();
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomRatingBar);
        starNum = typedArray.getInt(R.styleable.CustomRatingBar_rbStarNum, 5);
        // This call runs before rbValueStep is read, so stepMode is still the default 0 and the
        // XML rating is rounded up to a whole star. No listener is set yet, so nobody is notified.
        setRating(typedArray.getFloat(R.styleable.CustomRatingBar_rbRating, minRating));
        seekable = typedArray.getBoolean(R.styleable.CustomRatingBar_rbSeekable, true);

        Drawable field;
        field = typedArray.getDrawable(R.styleable.CustomRatingBar_rbStarEmpty);
        if (field == null)
            field = ContextCompat.getDrawable(getContext(), R.drawable.ic_rating_no);
        emptyStar = DrawableCompat.wrap(field);

        field = typedArray.getDrawable(R.styleable.CustomRatingBar_rbStarFull);
        if (field == null)
            field = ContextCompat.getDrawable(getContext(), R.drawable.ic_rating_yes);
        fullStar = DrawableCompat.wrap(field);

        ratioStyle = typedArray.getInt(R.styleable.CustomRatingBar_rbStyleRatio, 1);
        stepMode = typedArray.getInt(R.styleable.CustomRatingBar_rbValueStep, 0);
        // ratioStyle 0, 1 and 2 map to ratios 0.6, 0.7 and 0.84. The invalidate inside
        // applyRatioStyle does nothing here because the view is not attached yet.
        applyRatioStyle(ratioStyle);

        typedArray.recycle();
    }

    private void init() {
        Logger.debug(tag, "init: ()");

        starNum = 5;
        minRating = isInEditMode() ? 0 : 1;
        rating = minRating;
        seekable = true;

        fullStar = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_rating_yes));
        emptyStar = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_rating_no));

        defaultWidth = getResources().getDimensionPixelSize(R.dimen.Ratingbar_default_width);
        defaultHeight = getResources().getDimensionPixelSize(R.dimen.Ratingbar_default_height);

        ratioStyle = 1;
        stepMode = 0;

        Logger.verbose(tag, String.format("Init: %d x %d", defaultWidth, defaultHeight));
    }

    /**
     * Holds starNum star rectangles followed by one clip rectangle at index starNum. It is rebuilt
     * by every computeBounds call.
     */
    private List<Rect> starBounds = new ArrayList<>();

    private void computeBounds(int w, int h) {
        Logger.debug(tag, "resetBound()");

        starBounds.clear();

        // Sizes come from each star's share of the width. For example, w=500, five stars and
        // ratio 0.7 gives side 70, hPadding 15, and 100 px per star slot.
        int side = (int) (w * starRatio / starNum);
        int hPadding = (int) (w * ((1 - starRatio) / 2) / starNum);
        // This centres the star vertically. If h is smaller than side, the value is negative and
        // the star extends past the top and bottom edges.
        int vPadding = (h - side) / 2;

        Logger.verbose(tag, String.format("Margin: V%d H%d, Size: %d", vPadding, hPadding, side));

        for (int i = 0; i < starNum; i++) {
            // Each slot is side + 2 * hPadding wide, with the star inset by hPadding. With the
            // numbers above, star index 2 spans x 215 to 285.
            int x = hPadding + (side + hPadding * 2) * i;
            int y = vPadding;
            starBounds.add(i,
                    new Rect(x, y, x + side, y + side));

            Logger.verbose(tag,
                    String.format("Rect%d(%d, %d, %d, %d)", i + 1, x, y, x + side, y + side));
        }

        // The clip covers every whole star plus the given fraction of the next one. For rating 2.5
        // with the numbers above, the width is 15 + 100 * 2 + 0.5 * 70 = 250, which cuts the third
        // star (215 to 285) at its middle.
        int clipWidth = (int) (hPadding + (side + hPadding * 2) * Math.floor(rating) + (rating - Math.floor(rating)) * side);
        starBounds.add(starNum,
                new Rect(0, 0, clipWidth, h));
        Logger.verbose(tag,
                String.format("Clip(%d, %d, %d, %d)", 0, 0, clipWidth, h));
    }

    public void applyRatioStyle(int ratioStyle) {
        // Any other style value leaves starRatio unchanged but still requests a redraw.
        switch (ratioStyle) {
            case 0:
                starRatio = 0.6f;
                break;
            case 1:
                starRatio = 0.7f;
                break;
            case 2:
                starRatio = 0.84f;
                break;
        }
        invalidate();
    }

    public void setOnRatingListener(RatingListener listener) {
        this.listener = listener;
    }

    public float getRating() {
        return rating;
    }

    public int getStarNum() {
        return starNum;
    }

    private boolean attached = false;

    @Override
    public void invalidate() {
        // Requests made before onAttachedToWindow are dropped, including those from the
        // constructor. The flag is set only in onAttachedToWindow and nothing in this class clears
        // it.
        if (attached)
            super.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Logger.debug(tag, "onDraw()");
        Logger.verbose(tag, String.format("Canvas: %d x %d", canvas.getWidth(), canvas.getHeight()));

        // Recomputing on every draw means size, rating and starNum changes take effect without any
        // separate layout step.
        computeBounds(getWidth(), getHeight());

        // The buffer is reused across draws and only feeds the debug log below.
        stateBuffer.delete(0, stateBuffer.length());
        for (int i = 0; i < starNum; i++) {
            // Star i (zero-based) is full when i + 1 <= rating, partial when i < rating < i + 1,
            // and empty otherwise. Rating 2.5 gives full, full, partial, empty, empty.
            if (i + 1 <= rating) {
                fullStar.setBounds(starBounds.get(i));
                fullStar.draw(canvas);
                stateBuffer.append(" <full> ");
            } else if (i + 1 > rating && i < rating) {
                emptyStar.setBounds(starBounds.get(i));
                emptyStar.draw(canvas);

                // save and restore confine the clip to this one partial star, so stars drawn later
                // are not clipped.
                canvas.save();
                canvas.clipRect(starBounds.get(starNum));
                fullStar.setBounds(starBounds.get(i));
                fullStar.draw(canvas);
                canvas.restore();
                stateBuffer.append(" <full/half> ");
            } else {
                emptyStar.setBounds(starBounds.get(i));
                emptyStar.draw(canvas);
                stateBuffer.append(" <empty> ");
            }
        }

        Logger.debug(tag, "StarState: " + stateBuffer.toString());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger.debug(tag, "onMeasure()");

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Only EXACTLY sizes are honoured. An exact width with any other height mode uses the
        // default height, and the reverse uses the default width. AT_MOST and UNSPECIFIED on both
        // axes give the default size.
        if (widthMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.EXACTLY) {
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                setMeasuredDimension(width, defaultHeight);
            } else {
                if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                    setMeasuredDimension(defaultWidth, height);
                } else {
                    setMeasuredDimension(width, height);
                }
            }
        } else {
            setMeasuredDimension(defaultWidth, defaultHeight);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the bar is not seekable, the standard View handling decides the result. Otherwise
        // every event is consumed by returning true.
        if (!seekable) {
            return super.onTouchEvent(event);
        }

        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.verbose(tag, "Action Down");
                float x = event.getX();
                if (x >= 0 && x <= getWidth()) {
                    // The touch x scales linearly to a rating. For example, on a 500 px bar x =
                    // 230 gives 2.3, which step mode 0 rounds up to 3.
                    setRating(starNum * x / getWidth());
                    Logger.debug(tag, String.format("Action Up Rating: %f", rating));
                } else if (x < 0) {
                    // Passing 0 fails the minRating check in modes 0, 1 and 2 when minRating is 1,
                    // so dragging past the left edge keeps the previous rating.
                    setRating(0);
                } else if (x > getWidth()) {
                    // Dragging past the right edge sets the full rating of starNum.
                    setRating(starNum);
                }
                break;
            case MotionEvent.ACTION_UP:
                Logger.verbose(tag, "Action Up");
                x = event.getX();
                if (x >= 0 && x <= getWidth()) {
                    setRating(starNum * x / getWidth());
                    Logger.debug(tag, String.format("Action Up Rating: %f", rating));
                } else if (x < 0) {
                    setRating(0);
                } else if (x > getWidth()) {
                    setRating(starNum);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                Logger.verbose(tag, String.format("(%.2f, %d)", event.getX(), getWidth()));
                if (x >= 0 && x <= getWidth()) {
                    setRating(starNum * x / getWidth());
                    Logger.debug(tag, String.format("Action Move Rating: %.2f(%d * %.2f / %d)",
                            rating, starNum, x, getWidth()));
                } else if (x < 0) {
                    setRating(0);
                } else if (x > getWidth()) {
                    setRating(starNum);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setMinRating(int minRating) {
        // Only values from 1 to starNum are accepted. The current rating is not re-checked against
        // the new minimum.
        if (minRating > 0 && minRating <= starNum) {
            this.minRating = minRating;
            invalidate();
        }
    }

    public void setRating(float rating) {
        // Values above starNum are ignored entirely, with no listener call. Mode 0 rounds up (0.2
        // becomes 1). Mode 1 rounds to the nearest half (2.3 becomes 2.5, 2.2 becomes 2.0). Mode 2
        // keeps the exact value. Any other mode accepts every value up to starNum, including
        // negative ones.
        if (rating <= starNum) {
            switch (stepMode) {
                case 0:
                    if (rating > (minRating - 1)) {
                        this.rating = (float) Math.ceil(rating);
                    }
                    break;
                case 1:
                    if (rating > (minRating - 0.5f)) {
                        this.rating = Math.round(rating * 2) / 2.0f;
                    }
                    break;
                case 2:
                    if (rating >= minRating) {
                        this.rating = rating;
                    }
                    break;
                default:
                    this.rating = rating;
                    break;
            }
            // The listener receives the rating truncated toward zero, so 2.5 is reported as 2. It
            // is called for every value up to starNum, even when the step check rejected the value
            // and the rating did not change.
            if (listener != null) {
                listener.onRatingChanged((int)this.rating);
            }
            invalidate();
        }
    }

    public void setSeekable(boolean seekable) {
        // The early return avoids a redraw when nothing changed. seekable only affects touch
        // handling.
        if (this.seekable == seekable) {
            return;
        }
        this.seekable = seekable;
        invalidate();
    }

    public void setStarDrawableEmpty(Drawable emptyStar) {
        this.emptyStar = DrawableCompat.wrap(emptyStar);
        invalidate();
    }

    public void setStarDrawableFull(Drawable fullStar) {
        this.fullStar = DrawableCompat.wrap(fullStar);
        invalidate();
    }

    public void setStarNum(int starNum) {
        // Neither rating nor minRating is adjusted to the new count. The next draw rebuilds the
        // bounds for it.
        this.starNum = starNum;
        invalidate();
    }

    /**
     * Only the debug log in onDraw uses this buffer.
     */
    private StringBuffer stateBuffer = new StringBuffer();

    // 评分监听
    public interface RatingListener {
        /**
         * Receives the current rating truncated to an int.
         */
        void onRatingChanged(int rating);
    }
}
