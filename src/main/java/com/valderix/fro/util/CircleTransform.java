/*
 * Crops bitmaps for Glide by handing them to TransformationUtils.circleCrop at the requested size.
 * Every instance counts as equal and shares one hash and one disk-cache key, all derived from ID,
 * so Glide can reuse cached results across instances.
 */
package com.valderix.fro.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Crops the image to a circle of the requested size, centred; the corners are transparent.
 */
public class CircleTransform extends BitmapTransformation {
    private static final String ID = "com.valderix.fro.util.CircleTransform";

    /**
     * The context argument is not used.
     */
    public CircleTransform(Context context) {
        super();
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Cached crops are matched by ID alone, so the ID must change whenever the crop output
        // changes.
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CircleTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
