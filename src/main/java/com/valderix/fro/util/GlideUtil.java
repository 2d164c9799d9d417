package com.valderix.fro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.bumptech.glide.c_2;
import com.bumptech.glide.f_2;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;

public class GlideUtil {
    /**
     * No source is set here, so the caller supplies it. Only common_default_pic is passed,
     * together with engine constant i.b.
     */
    public static f_2<Bitmap> loadDefaultImage(Context context) {
        com.bumptech.glide.e.e options = new com.bumptech.glide.e.e().b(com.bumptech.glide.load.engine.i.b)
                .b(R.drawable.common_default_pic);
        return c_2
                .b(context)
                .f()
                .a(options);
    }
    /**
     * targetSrc is a drawable id boxed to Integer. ratio is a fraction of the shorter side, as
     * RoundedCornerTransform uses it, and is applied together with g.
     */
    public static f_2<Bitmap> loadResourceRounded(Context context, int targetSrc, float ratio) {
        return c_2.b(context)
                .f()
                .a(Integer.valueOf(targetSrc))
                .a(new com.bumptech.glide.e.e()
                        .a(new com.bumptech.glide.load.d(new com.bumptech.glide.load.resource.bitmap.g(),
                                RoundedCornerTransform.create(ratio)))
                        .b(com.bumptech.glide.load.engine.i.a)
                        .a(R.drawable.common_acquiesce_loading_square)
                );
    }
    /**
     * The loading square drawable is passed first and the default pic second, with engine constant
     * i.a.
     */
    public static f_2<Bitmap> loadUrlImage(Context context, String targetUrl) {
        com.bumptech.glide.e.e options = new com.bumptech.glide.e.e().b(com.bumptech.glide.load.engine.i.a)
                .a(R.drawable.common_acquiesce_loading_square)
                .b(R.drawable.common_default_pic);
        return c_2
                .b(context)
                .f()
                .a(targetUrl)
                .a(options);
    }
    /**
     * Same options as loadResourceRounded but loaded from a URL. No default pic drawable is
     * passed.
     */
    public static f_2<Bitmap> loadUrlRounded(Context context, String url, float ratio) {
        return c_2
                .b(context)
                .f()
                .a(url)
                .a(new com.bumptech.glide.e.e()
                        .a(new com.bumptech.glide.load.d(new com.bumptech.glide.load.resource.bitmap.g(),
                                RoundedCornerTransform.create(ratio)))
                        .b(com.bumptech.glide.load.engine.i.a)
                        .a(R.drawable.common_acquiesce_loading_square));
    }
    /**
     * Same options as loadDefaultImage, but the request is built from the fragment instead of a
     * context.
     */
    public static f_2<Bitmap> loadFragmentDefault(Fragment fragment) {
        com.bumptech.glide.e.e options = new com.bumptech.glide.e.e().b(com.bumptech.glide.load.engine.i.b)
                .b(R.drawable.common_default_pic);
        return c_2
                .a(fragment)
                .f()
                .a(options);
    }
    public static f_2<Bitmap> loadFragmentUrlWithLoading(Fragment fragment, String imageUrl) {
        com.bumptech.glide.e.e options = new com.bumptech.glide.e.e().b(com.bumptech.glide.load.engine.i.a)
                .a(R.drawable.common_acquiesce_loading_square)
                .b(R.drawable.common_default_pic);
        return c_2
                .a(fragment)
                .f()
                .a(imageUrl)
                .a(options);
    }

    /**
     * Both drawable calls pass common_circle_placeholder. No source is set, and engine constant
     * i.b is used.
     */
    public static f_2<Bitmap> loadCircleImage(Context context) {
        CircleTransform pictureCircle = new CircleTransform(context);
        com.bumptech.glide.e.e options = new com.bumptech.glide.e.e()
                .a(pictureCircle)
                .b(com.bumptech.glide.load.engine.i.b)
                .a(R.drawable.common_circle_placeholder)
                .b(R.drawable.common_circle_placeholder);
        return c_2.b(context)
                .f()
                .a(options);
    }

    /**
     * Same options as loadCircleImage except for engine constant i.a, loaded from imageUrl.
     */
    public static f_2<Bitmap> loadCircleUrl(Context context, String imageUrl) {
        CircleTransform pictureCircle = new CircleTransform(context);
        com.bumptech.glide.e.e options = new com.bumptech.glide.e.e()
                .a(pictureCircle)
                .b(com.bumptech.glide.load.engine.i.a)
                .a(R.drawable.common_circle_placeholder)
                .b(R.drawable.common_circle_placeholder);
        return c_2.b(context)
                .f()
                .a(imageUrl)
                .a(options);
    }

    public static f_2<Bitmap> loadFragmentCircle(Fragment fragment) {
        // The CircleTransform takes the application instance rather than a context from the
        // fragment.
        CircleTransform pictureCircle = new CircleTransform(ExpressApplication.getInstance());
        com.bumptech.glide.e.e options = new com.bumptech.glide.e.e()
                .a(pictureCircle)
                .b(com.bumptech.glide.load.engine.i.b)
                .a(R.drawable.common_circle_placeholder)
                .b(R.drawable.common_circle_placeholder);
        return c_2.a(fragment)
                .f()
                .a(options);
    }
    /**
     * Only common_default_pic is passed here, with no loading drawable.
     */
    public static f_2<Bitmap> loadFragmentUrlDefault(Fragment fragment, String imageUrl) {
        com.bumptech.glide.e.e options = new com.bumptech.glide.e.e()
                .b(com.bumptech.glide.load.engine.i.a)
                .b(R.drawable.common_default_pic);
        return c_2.a(fragment)
                .f()
                .a(imageUrl)
                .a(options);
    }
    public static f_2<Bitmap> loadFragmentCircleUrl(Fragment fragment, String imageUrl) {
        CircleTransform pictureCircle = new CircleTransform(ExpressApplication.getInstance());
        com.bumptech.glide.e.e options = new com.bumptech.glide.e.e()
                .a(pictureCircle)
                .b(com.bumptech.glide.load.engine.i.a)
                .a(R.drawable.common_circle_placeholder)
                .b(R.drawable.common_circle_placeholder);
        return c_2
                .a(fragment)
                .f()
                .a(imageUrl)
                .a(options);
    }
}
