/*
 * Gives views a raised look. On Lollipop and later this is done with elevation; on older versions,
 * which draw no elevation shadows, BorderDrawable paints a white background with thin edge lines.
 * Sizes come from ScreenDimens values read once, when the class loads. RoundRectDrawable paints a
 * rounded rectangle that is filled, outlined or both, with its corner radius tied to the canvas
 * height.
 */
package com.valderix.fro.expressUser.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;

/**
 * A set of utility methods to apply style to {@link View}.
 */
public class ViewStyles {
    /**
     * Elevations scale with screen width; with widthScale 1.5 these give 12 and 15 pixels, cut
     * down to whole numbers.
     */
    public static final int elevationSmall = (int) (ScreenDimens.widthScale * 8.0F);
    public static final int elevationLarge = (int) (ScreenDimens.widthScale * 10.0F);
    /**
     * Taken as is from ScreenDimens.columnCount and used as the stroke width of every
     * BorderDrawable edge line.
     */
    public static final int lineWidth = ScreenDimens.columnCount;

    public static void applyAppBarStyle(View appNavBar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setBackground(appNavBar, new BorderDrawable(false, false, false, true));
        } else {
            // The elevation goes on the parent AppBarLayout, not on the bar itself; with any other
            // parent the call changes nothing.
            if (appNavBar.getParent() != null && appNavBar.getParent() instanceof AppBarLayout) {
                ((AppBarLayout) appNavBar.getParent()).setElevation(elevationSmall);
            }
        }
    }

    public static void setRoundRectBackground(View view, @ColorInt int color) {
        ViewCompat.setBackground(view, RoundRectDrawable.createWithColor(color));
    }

    public static void setBorderBackground(View border, boolean borderLeft, boolean borderTop, boolean borderRight, boolean borderBottom) {
        ViewCompat.setBackground(border, new BorderDrawable(borderLeft, borderTop, borderRight, borderBottom));
    }

    public static void applyLargeElevation(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop a line along the top edge takes the place of the shadow.
            ViewCompat.setBackground(view, new BorderDrawable(false, true, false, false));
        } else {
            view.setElevation(elevationLarge);
        }
    }

    public static void applyMaxElevation(View view) {
        // Uses whichever of the two elevations is larger; ViewCompat.setElevation has no effect
        // before Lollipop, so older versions get no border either.
        int maxElevation = elevationSmall > elevationLarge ? elevationSmall : elevationLarge;
        ViewCompat.setElevation(view, maxElevation);
    }

    /**
     * Draws a rounded rectangle across the whole canvas, with setters that chain. The style must
     * be set before drawing, because the constructor leaves it unset. Colours and stroke width are
     * applied to the paint at each draw, so a setter takes effect on the next draw.
     */
    public static class RoundRectDrawable extends Drawable {
        private Paint paint;
        private float radiusRatio;
        private int fillColor = Color.parseColor("#49C690");
        private int strokeColor = Color.parseColor("#ededed");
        private float strokeWidth = ScreenDimens.widthScale * 3.0F;
        private Paint.Style style;
        private RectF rect;

        public RoundRectDrawable() {
            paint = new Paint();
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            rect = new RectF();
        }

        /**
         * A radius ratio of 0.5 makes the corner radius half the height, so the short ends become
         * full semicircles, like a pill.
         */
        public static RoundRectDrawable createWithColor(@ColorInt int color) {
            return new RoundRectDrawable()
                    .setStyle(Paint.Style.FILL)
                    .setRadiusRatio(0.5f)
                    .setFillColor(color);
        }

        public RoundRectDrawable setRadiusRatio(float radiusRatio) {
            this.radiusRatio = radiusRatio;
            return this;
        }

        public RoundRectDrawable setStyle(Paint.Style style) {
            this.style = style;
            return this;
        }

        public RoundRectDrawable setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public RoundRectDrawable setFillColor(int fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        public RoundRectDrawable setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // The radius follows the canvas height, not the width: for an 80-pixel-high canvas and
            // a ratio of 0.5 it is 40.
            float radius = radiusRatio * canvas.getHeight();
            switch (style) {
                case FILL:
                    paint.setStyle(style);
                    paint.setColor(fillColor);
                    rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
                    break;
                case STROKE:
                    paint.setStyle(style);
                    paint.setColor(strokeColor);
                    paint.setStrokeWidth(strokeWidth);
                    // The rect is inset by half the stroke because a stroke is centred on its
                    // path; with width 6 on a 200 by 80 canvas it spans 3,3 to 197,77, so the
                    // outline stays inside the canvas.
                    rect.set(strokeWidth / 2, strokeWidth / 2, canvas.getWidth() - strokeWidth / 2, canvas.getHeight() - strokeWidth / 2);
                    break;
                case FILL_AND_STROKE:
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setColor(fillColor);
                    rect.set(strokeWidth / 2, strokeWidth / 2, canvas.getWidth() - strokeWidth / 2, canvas.getHeight() - strokeWidth / 2);
                    // The fill is drawn first; the paint then switches to stroke, so the shared
                    // draw call after the switch puts the outline on top.
                    canvas.drawRoundRect(rect, radius, radius, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(strokeColor);
                    paint.setStrokeWidth(strokeWidth);
                    break;
                default:
                    return;
            }
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }

    /**
     * Paints the whole canvas white, then draws the chosen edges as lines in the toolbar line
     * colour.
     */
    public static class BorderDrawable extends Drawable {
        private final Paint paint = new Paint();
        private boolean left, top, right, bottom;
        private float strokeWidth;

        public BorderDrawable(boolean left, boolean top, boolean right, boolean bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;

            // The colour is read through the application instance, so one must exist before this
            // constructor runs.
            paint.setColor(ContextCompat.getColor(ExpressApplication.getInstance(), R.color.colorToolBarLine));
            paint.setStyle(Paint.Style.STROKE);
            strokeWidth = lineWidth;
            paint.setStrokeWidth(strokeWidth);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            if (left) {
                canvas.drawLine(0 + strokeWidth / 2, 0,
                        0 + strokeWidth / 2, canvas.getHeight(),
                        paint);
            }
            if (top) {
                canvas.drawLine(0, 0 + strokeWidth / 2,
                        canvas.getWidth(), 0 + strokeWidth / 2,
                        paint);
            }
            if (right) {
                canvas.drawLine(canvas.getWidth() - strokeWidth / 2, 0,
                        canvas.getWidth() - strokeWidth / 2, canvas.getHeight(),
                        paint);
            }
            if (bottom) {
                // Each line is moved in by half its width so the whole stroke lands inside the
                // canvas; with width 2 on a 100-pixel-high canvas the bottom line runs at y 99.
                canvas.drawLine(0, canvas.getHeight() - strokeWidth / 2,
                        canvas.getWidth(), canvas.getHeight() - strokeWidth / 2,
                        paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }
}
