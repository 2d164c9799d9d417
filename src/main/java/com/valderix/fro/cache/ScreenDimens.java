/*
 * Holds layout numbers for a 720-pixel-wide design and their values scaled to the device screen
 * width from ExpressApplication. The derived static fields are computed once, when the class first
 * loads. So screenWidth must already be set before any field here is first used, or the results
 * stay based on the earlier value. scaleWidth reads the current width on every call.
 */
package com.valderix.fro.cache;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.util.ViewHelper;

/**
 * 保存手机屏幕参数
 *
 */

public class ScreenDimens {
    /**
     * This is the reference width that all scaled sizes are divided by.
     */
    public static int designWidth = 720;
    public static int itemHeight = 112;
    public static int designHeight = 680;
    public static int itemWidth = 100;
    public static int margin = 32;
    public static int columnCount = 1;
    public static String downloadUrl = "http://app.example/web/download";
    public static String apkUrl = "http://imgw.app.example/android.apk";
    public static int smallSize = 30;

    //屏幕宽度与设计宽度之比
    public static float widthScale = (float)(ExpressApplication.getInstance().screenWidth)/designWidth;
    //按设计宽度换算为当前屏幕的尺寸
    public static int scaleWidth(final int designedSize) {
        // Worked example on a 1080-pixel-wide screen: scaleWidth(32) = 1080 * 32 / 720 = 48. The
        // integer division drops any remainder.
        return (int)(ExpressApplication.getInstance().screenWidth * designedSize) / ScreenDimens.designWidth;
    }

    /**
     * This uses the same formula as scaleWidth, with margin fixed at 32, but it is computed only
     * once at class load.
     */
    public static int scaledMargin = ExpressApplication.getInstance().screenWidth * margin /designWidth;
    public static int scaledPadding = scaledMargin;

    /**
     * This uses integer division, so 1080 / 720 gives 1, and any width under 720 gives 0.
     */
    public static int intScale = ExpressApplication.getInstance().screenWidth /designWidth;

    /**
     * These values come from ViewHelper once, at class load, and do not follow later changes.
     */
    public static int dp23 = ViewHelper.getInstance().scaleDimen(23);
    public static int dp30 = ViewHelper.getInstance().scaleDimen(30);
    public static int dp26 = ViewHelper.getInstance().scaleDimen(26);
    public static int dp40 = ViewHelper.getInstance().scaleDimen(40);
    public static int dp60 = ViewHelper.getInstance().scaleDimen(60);
    public static int dp18 = ViewHelper.getInstance().scaleDimen(18);

    // Text sizes in pixels, smallest to largest.
    public static int textSizeTiny = dp18;
    public static int textSizeSmall = dp23;
    public static int textSizeNormal = dp26;
    public static int textSizeMedium = dp30;
    public static int textSizeLarge = dp40;

}
