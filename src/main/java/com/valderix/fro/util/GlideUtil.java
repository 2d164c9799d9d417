/*
 * Builds Glide bitmap requests with preset caching, placeholder, error and shape options. Each
 * method returns the RequestBuilder without starting it, so the caller finishes it, usually with
 * into(...). Methods that set no source also need load(...) from the caller. Glide.with scopes
 * each request to the given context or fragment lifecycle. Circle shapes come from
 * CircleTransform, and rounded ones from RoundedCornerTransform applied after CenterCrop.
 */
package com.valderix.fro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;

public class GlideUtil {
    /**
     * No source is set here, so the caller supplies it. Only common_default_pic is passed,
     * together with DiskCacheStrategy.NONE.
     */
    public static RequestBuilder<Bitmap> loadDefaultImage(Context context) {
        // With DiskCacheStrategy.NONE, whatever the caller later loads into this builder is
        // neither written to nor read from the disk cache.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .error(R.drawable.common_default_pic);
        return Glide
                .with(context)
                .asBitmap()
                .apply(options);
    }
    /**
     * targetSrc is a drawable id boxed to Integer. ratio is a fraction of the shorter side, as
     * RoundedCornerTransform uses it, and is applied together with CenterCrop.
     */
    public static RequestBuilder<Bitmap> loadResourceRounded(Context context, int targetSrc, float ratio) {
        // CenterCrop runs before the rounding, so the corners are cut from the already cropped
        // bitmap. For example, ratio 0.1 on a 200×100 result gives 10 px corners.
        return Glide.with(context)
                .asBitmap()
                .load(Integer.valueOf(targetSrc))
                .apply(new com.bumptech.glide.request.RequestOptions()
                        .transform(new com.bumptech.glide.load.MultiTransformation(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                RoundedCornerTransform.create(ratio)))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.common_acquiesce_loading_square)
                );
    }
    /**
     * The loading square drawable is passed first and the default pic second, with
     * DiskCacheStrategy.ALL.
     */
    public static RequestBuilder<Bitmap> loadUrlImage(Context context, String targetUrl) {
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .placeholder(R.drawable.common_acquiesce_loading_square)
                .error(R.drawable.common_default_pic);
        return Glide
                .with(context)
                .asBitmap()
                .load(targetUrl)
                .apply(options);
    }
    /**
     * Uses the same transform, caching and placeholder as loadResourceRounded, but loads from a
     * URL string, and no error drawable is set.
     */
    public static RequestBuilder<Bitmap> loadUrlRounded(Context context, String url, float ratio) {
        return Glide
                .with(context)
                .asBitmap()
                .load(url)
                .apply(new com.bumptech.glide.request.RequestOptions()
                        .transform(new com.bumptech.glide.load.MultiTransformation(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                RoundedCornerTransform.create(ratio)))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.common_acquiesce_loading_square));
    }
    /**
     * Fragment-scoped counterpart of loadDefaultImage with the same options; the caller must still
     * call load.
     */
    public static RequestBuilder<Bitmap> loadFragmentDefault(Fragment fragment) {
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .error(R.drawable.common_default_pic);
        return Glide
                .with(fragment)
                .asBitmap()
                .apply(options);
    }
    /**
     * Fragment-scoped counterpart of loadUrlImage with identical caching, placeholder and error
     * drawables.
     */
    public static RequestBuilder<Bitmap> loadFragmentUrlWithLoading(Fragment fragment, String imageUrl) {
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .placeholder(R.drawable.common_acquiesce_loading_square)
                .error(R.drawable.common_default_pic);
        return Glide
                .with(fragment)
                .asBitmap()
                .load(imageUrl)
                .apply(options);
    }

    /**
     * Both drawable calls pass common_circle_placeholder. No source is set, and engine constant
     * DiskCacheStrategy.NONE is used.
     */
    public static RequestBuilder<Bitmap> loadCircleImage(Context context) {
        // A new CircleTransform is built on each call from the given context.
        CircleTransform pictureCircle = new CircleTransform(context);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .transform(pictureCircle)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .placeholder(R.drawable.common_circle_placeholder)
                .error(R.drawable.common_circle_placeholder);
        return Glide.with(context)
                .asBitmap()
                .apply(options);
    }

    /**
     * Same options as loadCircleImage except for DiskCacheStrategy.ALL, loaded from imageUrl.
     */
    public static RequestBuilder<Bitmap> loadCircleUrl(Context context, String imageUrl) {
        CircleTransform pictureCircle = new CircleTransform(context);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .transform(pictureCircle)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .placeholder(R.drawable.common_circle_placeholder)
                .error(R.drawable.common_circle_placeholder);
        return Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .apply(options);
    }

    public static RequestBuilder<Bitmap> loadFragmentCircle(Fragment fragment) {
        // CircleTransform gets the ExpressApplication instance as its context, while the request
        // itself stays scoped to the fragment.
        CircleTransform pictureCircle = new CircleTransform(ExpressApplication.getInstance());
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .transform(pictureCircle)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .placeholder(R.drawable.common_circle_placeholder)
                .error(R.drawable.common_circle_placeholder);
        return Glide.with(fragment)
                .asBitmap()
                .apply(options);
    }
    /**
     * Unlike loadFragmentUrlWithLoading, no placeholder is set, so the target shows no loading
     * drawable before the bitmap or error drawable arrives.
     */
    public static RequestBuilder<Bitmap> loadFragmentUrlDefault(Fragment fragment, String imageUrl) {
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .error(R.drawable.common_default_pic);
        return Glide.with(fragment)
                .asBitmap()
                .load(imageUrl)
                .apply(options);
    }
    /**
     * Fragment-scoped counterpart of loadCircleUrl, with the same circle transform, full disk
     * caching and circle drawables.
     */
    public static RequestBuilder<Bitmap> loadFragmentCircleUrl(Fragment fragment, String imageUrl) {
        CircleTransform pictureCircle = new CircleTransform(ExpressApplication.getInstance());
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .transform(pictureCircle)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .placeholder(R.drawable.common_circle_placeholder)
                .error(R.drawable.common_circle_placeholder);
        return Glide
                .with(fragment)
                .asBitmap()
                .load(imageUrl)
                .apply(options);
    }
}
