/*
 * Sizes, spaces and decorates Android views, loads background bitmaps, and shows one shared toast.
 * Most layout setters treat -1 as "leave this side as it is". The scaled variants turn design
 * units into pixels by multiplying by the screen width and then dividing by
 * ScreenDimens.designWidth. The singleton captures the application context and display density
 * once. The bitmap, resource and toast helpers reach resources through the ExpressApplication
 * instance.
 */
package com.valderix.fro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.content.res.AppCompatResources;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.cache.ScreenDimens;

import java.util.HashMap;

public class ViewHelper {
    private static volatile ViewHelper instance;
    private String tag = ViewHelper.class.getSimpleName();
    /**
     * One Toast is shared across all showToast calls, so a new message replaces the text of the
     * existing toast rather than building another.
     */
    private static Toast toast;

    private Context context;
    private float density = 0.0f;

    private ViewHelper() {
    }

    public static ViewHelper getInstance() {
        if (instance == null) {
            synchronized (ViewHelper.class) {
                if (instance == null) {
                    // The helper is fully filled in before it is assigned to the volatile field,
                    // so no thread sees instance while context and density are still unset.
                    ViewHelper helper = new ViewHelper();
                    helper.context = ExpressApplication.getInstance().getAppContext();
                    helper.density = helper.context.getResources().getDisplayMetrics().density;
                    instance = helper;
                }
            }
        }
        return instance;
    }

    public String imageUrlForSize(String url, int sizeTag) {
        // Only URLs carrying "@!" are rewritten. The part before the first "@" is kept and the
        // suffix is chosen by sizeTag. Example: "a.jpg@!sml" gives "a.jpg@!mid0" with sizeMid and
        // "a.jpg" with sizeFull. Any other tag returns the URL unchanged.
        if (url == null) {
            return url;
        }
        //作为背景图片旋转把URL修改为大尺寸图
        if (!url.contains("@!"))
            return url;
        String orignUrl = url.split("@")[0];
        if (sizeTag == sizeFull) {
            url = orignUrl;
        }
        if (sizeTag == sizeMid) {
            url = orignUrl + "@!mid0";
        }
        if (sizeTag == sizeSmall) {
            url = orignUrl + "@!sml";
        }
        return url;
    }

    public void showToastRes(int resId) {
        showToast(ExpressApplication.getInstance().getAppContext().getString(resId));
    }

    public void recycleBackground(View v) {
        if (v == null)
            return;
        try {
            // For a non-bitmap background, the cast throws before the background is cleared, and
            // the exception is only logged. Otherwise the background and the callback are cleared
            // first, so the view never draws the recycled bitmap.
            BitmapDrawable bd = (BitmapDrawable) v.getBackground();
            v.setBackgroundResource(0);
            if (bd != null) {
                bd.setCallback(null);
                if (bd.getBitmap() != null)
                    bd.getBitmap().recycle();
            }
        } catch (Exception e) {
            Logger.debug(tag, "__recycleViewBitmap____" + e);
        }

    }

    public void setBackgroundRes(View v, int id) {
        Drawable dv = AppCompatResources.getDrawable(ExpressApplication.getInstance().getAppContext(), id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(dv);
        } else {
            v.setBackgroundDrawable(dv);
        }
    }

    public void setSize(final View view, int width, int height) {
        // Values are pixels, and -1 leaves that dimension alone. When only one side is given and
        // it already has that value, the method returns without calling setLayoutParams, which
        // would request a new layout.
        if (width == -1 && height == -1)
            return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (width == -1 && lp.height == height) {
            return;
        }
        if (height == -1 && lp.width == width) {
            return;
        }

        if (width != -1)
            lp.width = width;
        if (height != -1)
            lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * Same as setScaledSize: width and height are in design units.
     */
    public void setSize(final View view, int screenWidth, int width, int height) {
        setScaledSize(view, screenWidth, width, height);
    }

    /**
     * Padding in pixels (values already scaled); -1 keeps that side as it is.
     */
    public void setScaledPadding(View view, int left, int top, int right, int bottom) {
        view.setPadding(left == -1 ? view.getPaddingLeft() : left, top == -1 ? view.getPaddingTop() : top,
                right == -1 ? view.getPaddingRight() : right, bottom == -1 ? view.getPaddingBottom() : bottom);
    }

    public void setScaledSize(final View view, int screenWidth, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Both dimensions scale by the width ratio, so the design's aspect ratio is kept.
        // Multiplying before dividing leaves integer truncation to the last step. Example: with a
        // designWidth of 750 on a 1080-px screen, 100 becomes 144.
        if (width != -1)
            params.width = width * screenWidth / ScreenDimens.designWidth;
        if (height != -1)
            params.height = height * screenWidth / ScreenDimens.designWidth;
        view.setLayoutParams(params);
    }

    public void setMargins(final View view, int leftDp, int topDp, int rightDp, int bottomDp) {
        // Values go in as raw pixels despite the Dp names. The cast requires the view's layout
        // params to be MarginLayoutParams, else it throws ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (leftDp != -1)
            lp.leftMargin = leftDp;
        if (topDp != -1)
            lp.topMargin = topDp;
        if (rightDp != -1)
            lp.rightMargin = rightDp;
        if (bottomDp != -1)
            lp.bottomMargin = bottomDp;
        view.setLayoutParams(lp);
    }

    public void setTiledBackground(View view, int resId, boolean x, boolean y) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        final Bitmap bitmap = BitmapFactory.decodeResource(ExpressApplication.getInstance().getAppContext().getResources(), resId);
        BitmapDrawable drawable = new BitmapDrawable(ExpressApplication.getInstance().getAppContext().getResources(), bitmap);
        // A null tile mode leaves that axis untiled, so only a true flag repeats the bitmap along
        // its axis.
        Shader.TileMode tx = x ? Shader.TileMode.REPEAT : null;
        Shader.TileMode ty = y ? Shader.TileMode.REPEAT : null;
        drawable.setTileModeXY(tx, ty);
        drawable.setDither(true);
        // setBackground exists from API 16 on; older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(drawable);
        else
            view.setBackgroundDrawable(drawable);
    }

    public void setMaxLength(EditText et, int maxLength) {
        // The subclass only delegates to LengthFilter, and setFilters replaces any filters already
        // set on the field.
        InputFilter.LengthFilter acLengthFilter = new InputFilter.LengthFilter(maxLength) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                CharSequence ret = super.filter(source, start, end, dest, dstart, dend);
                return ret;
            }
        };
        et.setFilters(new InputFilter[]{acLengthFilter});
    }

    public void setUnderline(TextView tv) {
        // setFlags replaces every paint flag with underline alone, which is why antialiasing is
        // switched back on right after.
        tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv.getPaint().setAntiAlias(true);//抗锯齿
    }

    public void showToast(final String toastMsg) {
        if (toastMsg == null)
            return;

        (new Handler(ExpressApplication.getInstance().getAppContext().getMainLooper())).post(() -> {
            // The body is posted to the main looper so showToast can be called from any thread.
            // The toast is created and shown on that thread.
            if (toast == null) {
                toast = Toast.makeText(ExpressApplication.getInstance().getAppContext(), toastMsg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // The text-size change casts the toast view to a ViewGroup whose first child is a
                // TextView. Any failure is reported through CommonUtil.trackEvent, and the toast
                // still shows with its default text size.
                try {
                    //修改字体大小
                    ViewGroup toastLayout = (ViewGroup) toast.getView();
                    TextView toastTV = (TextView) toastLayout.getChildAt(0);
                    toastTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
                } catch (Exception e) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("commonUtil_showToast", e.getMessage());
                    CommonUtil.trackEvent("error_Exception", params);
                }
            } else {
                toast.setText(toastMsg);
            }
            toast.show();
        });
    }

    public int scaleDimen(int value) {
        // Converts a design-unit value to pixels using the application's screen width. Example:
        // with a designWidth of 750 on a 1080-px screen, 25 becomes 36.
        return value * ExpressApplication.getInstance().screenWidth / ScreenDimens.designWidth;

    }

    /**
     * These are the tags imageUrlForSize compares sizeTag against: 2 gives the bare URL, 1 the
     * "@!mid0" variant and 0 the "@!sml" variant.
     */
    public int sizeFull = 2;
    public int sizeMid = 1;
    public int sizeSmall = 0;

    public void setBackgroundImage(View view, int imgResId) {
        if (view == null)
            return;

        BitmapFactory.Options o = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap memory
        // but dropping the alpha channel.
        o.inPreferredConfig = Bitmap.Config.RGB_565;

        final Bitmap bitmap = BitmapFactory.decodeResource(ExpressApplication.getInstance().getAppContext().getResources(), imgResId, o);
        BitmapDrawable drawable = new BitmapDrawable(ExpressApplication.getInstance().getAppContext().getResources(), bitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(drawable);
        else
            view.setBackgroundDrawable(drawable);
    }

    public void setScaledMargins(View view, int leftDp, int topDp, int rightDp, int bottomDp) {
        // Like setScaledSize, but for margins, with the screen width read from the application. -1
        // keeps a margin unchanged, and the same MarginLayoutParams cast applies.
        int screenWidth = ExpressApplication.getInstance().screenWidth;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (leftDp != -1)
            lp.leftMargin = leftDp * screenWidth / ScreenDimens.designWidth;
        if (topDp != -1)
            lp.topMargin = topDp * screenWidth / ScreenDimens.designWidth;
        if (rightDp != -1)
            lp.rightMargin = rightDp * screenWidth / ScreenDimens.designWidth;
        if (bottomDp != -1)
            lp.bottomMargin = bottomDp * screenWidth / ScreenDimens.designWidth;
        view.setLayoutParams(lp);
    }
}
