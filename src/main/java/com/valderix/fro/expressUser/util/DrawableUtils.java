/*
 * Loads drawable resources through either a Context or a Resources object and replaces a platform
 * vector drawable with its support-library compat counterpart. It can also size the result or
 * rasterize it. The WithBounds variants and toBitmap build on the two loaders, so the vector swap
 * applies on every path.
 */
package com.valderix.fro.expressUser.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;

public final class DrawableUtils {
    public static Drawable getDrawableRes(Context context, @DrawableRes int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // The class is matched by its name, so only the platform vector type is rebuilt with
        // VectorDrawableCompat from the same resource id and a null theme; any other drawable is
        // returned as loaded.
        if (drawable.getClass().getName().equals("android.graphics.drawable.VectorDrawable"))
            return VectorDrawableCompat.create(context.getResources(), resId, null);
        else return drawable;
    }

    public static Drawable getDrawableResWithBounds(Context context, @DrawableRes int resId, int width, int height) {
        Drawable drawable = getDrawableRes(context, resId);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    public static Drawable getDrawableFromResources(Resources resources, @DrawableRes int resId) {
        Drawable drawable;
        // Before Lollipop only the one-argument getDrawable exists; later versions take a theme,
        // passed here as null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) drawable = resources.getDrawable(resId);
        else drawable = resources.getDrawable(resId, null);

        if (drawable.getClass().getName().equals("android.graphics.drawable.VectorDrawable"))
            return VectorDrawableCompat.create(resources, resId, null);
        else return drawable;
    }

    public static Drawable getDrawableFromResourcesWithBounds(Resources resources, @DrawableRes int resId, int width, int height) {
        Drawable drawable = getDrawableFromResources(resources, resId);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    public static Bitmap toBitmap(Resources resources, @DrawableRes int resId) {
        Drawable drawable = getDrawableFromResources(resources, resId);
        Bitmap result = null;
        if (drawable != null) {
            // The bitmap takes the drawable's intrinsic size, so a drawable that reports no
            // intrinsic size (-1) can't be rasterized this way, because createBitmap rejects sizes
            // below one.
            result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return result;
    }
}
