/*
 * Draws two rings that expand from the view's centre and fade out, with optional centred text, on
 * a white background. startAnimation builds two repeating 0-to-1 ValueAnimators, the second
 * started half a cycle later, and their listeners write firstProgress and secondProgress. A
 * Handler-posted frameTask invalidates about every 16 ms, so onDraw repaints from those two
 * fields. All three loops depend on the shared running flag: stopAnimation clears it, resets
 * progress and the cached radius, and cancels the animators. Once the flag is false, frameTask
 * stops reposting and each listener cancels its own animator.
 */
package com.valderix.fro.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;

public class AcceptOrderWaveView extends View {

    public String tag = AcceptOrderWaveView.class.getSimpleName();

    private Paint firstRingPaint;
    private Paint secondRingPaint;
    private TextPaint textPaint;

    private final int durationMs = 2000;
    private boolean running = false;

    /**
     * Redraws are driven only from here, not from the animator listeners. While running is true it
     * invalidates and reposts itself 16 ms later; once running is false it does neither, and the
     * loop ends.
     */
    private Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (running) {
                invalidate();
                handler.postDelayed(frameTask, 16);
            }
        }
    };
    private float firstProgress = 0f;
    private float secondProgress = 0f;
    /**
     * The value -1 means "not yet computed". onDraw fills it on the first draw and stopAnimation
     * resets it, so a new view size is picked up only after a stop.
     */
    private float maxRadius = -1;
    private String text = null;
    private Handler handler;


    public AcceptOrderWaveView(Context context) {
        super(context);

        init(context, null);
    }

    public AcceptOrderWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    // Fades in over the first half, stays opaque, then fades out over the last fifth.
    private int alphaFor(float progress) {
        // Progress 0.25 gives alpha 127, progress 0.9 gives (int) (255 * 0.1 / 0.2) = 127, and
        // progress 1.0 gives 0, so a ring has vanished by the time it reaches maxRadius.
        if (progress < 0.5f) {
            return (int) (255 * progress / 0.5f);
        } else if (progress < 0.8f) {
            return 255;
        } else {
            return (int) (255 * (1 - progress) / 0.2f);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        firstRingPaint = new Paint();
        firstRingPaint.setStyle(Paint.Style.STROKE);
        firstRingPaint.setAntiAlias(true);
        firstRingPaint.setColor(ContextCompat.getColor(context, R.color.colorRippleOrange));
        firstRingPaint.setStrokeWidth(12);

        secondRingPaint = new Paint();
        secondRingPaint.setStyle(Paint.Style.STROKE);
        secondRingPaint.setAntiAlias(true);
        secondRingPaint.setColor(ContextCompat.getColor(context, R.color.colorRippleOrange));
        secondRingPaint.setStrokeWidth(12);

        textPaint = new TextPaint();
        textPaint.setColor(ContextCompat.getColor(context, R.color.colorTextOrange));
        // Editor previews use a fixed 30 px size instead of the ScreenDimens value.
        textPaint.setTextSize(isInEditMode() ? 30 : ScreenDimens.dp30);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.AcceptOrderWaveView);
            // The styleable's waveText is the text. It is only applied when present, so a missing
            // attribute leaves text null and no text is drawn.
            if (typedArray.getString(R.styleable.AcceptOrderWaveView_waveText) != null) {
                setText(typedArray.getString(R.styleable.AcceptOrderWaveView_waveText));
            }
            typedArray.recycle();
        }

        setBackgroundColor(Color.WHITE);
    }

    public void startAnimation() {
        // Both animators are created lazily on the first start and reused by later starts. Their
        // listeners stay attached the whole time.
        if (firstRingAnimator == null) {
            firstRingAnimator = ValueAnimator.ofFloat(0, 1);
            firstRingAnimator.setDuration(durationMs);
            firstRingAnimator.setRepeatCount(ValueAnimator.INFINITE);
            firstRingAnimator.setRepeatMode(ValueAnimator.RESTART);
            firstRingAnimator.addUpdateListener(animation -> {
                if (running)
                    firstProgress = (float) animation.getAnimatedValue();
                else
                    animation.cancel();
            });
        }

        if (secondRingAnimator == null) {
            secondRingAnimator = ValueAnimator.ofFloat(0, 1);
            secondRingAnimator.setDuration(durationMs);
            secondRingAnimator.setRepeatCount(ValueAnimator.INFINITE);
            secondRingAnimator.setRepeatMode(ValueAnimator.RESTART);
            // Delaying the second animator by 1000 ms keeps the rings half a cycle apart. For
            // example, when the first ring is at progress 0.7 the second is at 0.2.
            secondRingAnimator.setStartDelay(durationMs / 2);
            secondRingAnimator.addUpdateListener(animation -> {
                if (running)
                    secondProgress = (float) animation.getAnimatedValue();
                else
                    animation.cancel();
            });
        }

        // running must be true before the animators start, because each update listener cancels
        // its animator as soon as it sees the flag false.
        running = true;
        firstRingAnimator.start();
        secondRingAnimator.start();

        if (handler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so the first
            // startAnimation call must come from a thread that has one.
            handler = new Handler();
        }
        handler.post(frameTask);
    }

    public void stopAnimation() {
        // Progress falls back to 0, so the next draw shows both rings at radius 0 with alpha 0.
        // Nothing here invalidates, so the cleared state appears only on the next redraw.
        running = false;
        firstProgress = 0f;
        secondProgress = 0f;
        maxRadius = -1;

        if (firstRingAnimator != null) {
            firstRingAnimator.cancel();
        }
        if (secondRingAnimator != null) {
            secondRingAnimator.cancel();
        }
    }

    public String getText() {
        return text;
    }

    private ValueAnimator firstRingAnimator;
    private ValueAnimator secondRingAnimator;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);

        if (maxRadius == -1) {
            // The radius is half the longer canvas side, computed with integer division. A 600x400
            // canvas gives 300.
            maxRadius = (canvas.getWidth() > canvas.getHeight() ? canvas.getWidth() : canvas.getHeight()) / 2;
        }

        firstRingPaint.setAlpha(alphaFor(firstProgress));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, firstProgress * maxRadius, firstRingPaint);

        secondRingPaint.setAlpha(alphaFor(secondProgress));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, secondProgress * maxRadius, secondRingPaint);

        if (text != null) {
            // The text is centred horizontally by its measured width. The baseline is placed so
            // the font box is centred vertically: with height 200, top -28 and bottom 7, the
            // baseline is (200 + 35) / 2 - 7 = 110.5, and the box spans 82.5 to 117.5 around the
            // midpoint 100.
            canvas.drawText(text, (canvas.getWidth() - textPaint.measureText(text)) / 2,
                    (canvas.getHeight() + (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top)) / 2 -
                            textPaint.getFontMetrics().bottom, textPaint);
        }
    }

    public void setText(String text) {
        this.text = text;
    }

}
