/*
 * A Glide bitmap transformation that redraws the input through a shader into a same-size ARGB_8888
 * bitmap taken from the pool, clipped to a rounded rectangle. The corner radius is a fraction of
 * the bitmap's shorter side. Instances come from create, which sets that ratio. The ratio feeds
 * equals, hashCode and the disk cache key, so transforms with different ratios are cached
 * separately and equal ones share entries.
 */
package com.valderix.fro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class RoundedCornerTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
    private float cornerRadiusRatio;
    private RoundedCornerTransform() {
        // The 0.1 default holds only until create overwrites it.
        cornerRadiusRatio = 0.1f;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(RoundedCornerTransform.class.getName().getBytes(CHARSET));
        // The float's four big-endian bytes make the cache key differ for each ratio.
        messageDigest.update(ByteBuffer.allocate(4).putFloat(cornerRadiusRatio).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornerTransform
                && Float.compare(((RoundedCornerTransform) o).cornerRadiusRatio, cornerRadiusRatio) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * RoundedCornerTransform.class.getName().hashCode() + Float.floatToIntBits(cornerRadiusRatio);
    }

    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are ignored, so the output keeps the input's size.
        return roundCorners(pool, toTransform);
    }

    private Bitmap roundCorners(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform) {
        if (toTransform == null) {
            return null;
        }
        // pool.get returns a bitmap cleared to transparent, so the area outside the rounded
        // corners stays transparent.
        final Bitmap roundedCorner = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(roundedCorner);
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        final Shader bitmapShader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(bitmapShader);
        paint.setAntiAlias(true);
        final RectF roundRect = new RectF(0, 0, toTransform.getWidth(), toTransform.getHeight());
        // For example, 300×120 with ratio 0.25 gives a 30 px radius in both x and y.
        float minLength = roundRect.width() < roundRect.height() ? roundRect.width() : roundRect.height();
        canvas.drawRoundRect(roundRect, minLength * cornerRadiusRatio,
                minLength * cornerRadiusRatio, paint);
        return roundedCorner;
    }

    public static RoundedCornerTransform create(float cornerRadius) {
        RoundedCornerTransform transform = new RoundedCornerTransform();
        transform.setCornerRadiusRatio(cornerRadius);
        return transform;
    }

    public void setCornerRadiusRatio(float cornerRadiusRatio) {
        this.cornerRadiusRatio = cornerRadiusRatio;
    }
}
