/*
 * Provides bitmap helpers through a lazily created singleton. One helper decodes a drawable
 * resource at a target width. The other shrinks a bitmap until its JPEG encoding fits a size limit
 * in kilobytes. toJpegBytes is the shared measure: it returns the quality-100 JPEG bytes of a
 * bitmap, and compressToSize uses it on every round.
 */
package com.valderix.fro.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
    private String logTag = BitmapUtil.class.getSimpleName();
    /**
     * volatile together with the double-checked lock in getInstance means only one instance is
     * created and other threads see it fully built.
     */
    private static volatile BitmapUtil instance = null;
    private BitmapUtil () {

    }
    public static BitmapUtil getInstance() {
        if (instance == null) {
            synchronized(BitmapUtil.class) {
                if (instance == null) {
                    instance = new BitmapUtil();
                }
            }
        }
        return instance;
    }
    private byte[] toJpegBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        byte[] result = os.toByteArray();
        return result;
    }
    //decodes a resource with a sample size and scales it to the target width
    public Bitmap decodeSampledResource (Resources res, int resId, int targetWidth) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight, and no pixel
        // memory is allocated.
        BitmapFactory.decodeResource(res, resId, options);
        final int reqWidth = targetWidth;
        // Integer division picks a coarse downsample, and the decoder may round it down to a power
        // of two. For example, 1000 px wide with target 300 gives 3. The matrix below then brings
        // the width to exactly the target.
        options.inSampleSize = options.outWidth / reqWidth;
        options.inJustDecodeBounds = false;
        final Bitmap facePic = BitmapFactory.decodeResource(res, resId, options);
        Matrix matrix = new Matrix();
        float scale = (float)reqWidth / facePic.getWidth();
        matrix.setScale(scale, scale);
        Bitmap bitmap = Bitmap.createBitmap(facePic, 0, 0, facePic.getWidth(), facePic.getHeight(), matrix, false);
        // The intermediate decode is recycled once the scaled copy exists, so callers receive only
        // the new bitmap.
        facePic.recycle();
        return bitmap;
    }

    public Bitmap compressToSize(Bitmap sourceBitmap, double limited) {
        if (sourceBitmap == null) {
            return null;
        }
        // The byte count is divided as an int before widening, so the size is in whole KiB;
        // 307,500 bytes gives 300.
        double kbSize = toJpegBytes(sourceBitmap).length / 1024;
        if (kbSize > limited) {
            Logger.debug(logTag, "___kbSize______" + kbSize);
            // For example, 300 KiB against a limit of 100 gives a ratio of 3. Each side is then
            // divided by about 1.73, so 1000×800 becomes about 577×462.
            double sizeRatio = kbSize / limited;
            int beforeWidth = sourceBitmap.getWidth();
            int beforeHeight = sourceBitmap.getHeight();
            /* both sides are divided by the square root so the area shrinks by the size ratio */
            double newWidth = sourceBitmap.getWidth() / Math.sqrt(sizeRatio);
            double newHeight = sourceBitmap.getHeight() / Math.sqrt(sizeRatio);
            Matrix matrix = new Matrix();
            matrix.postScale((float)(newWidth / (float)beforeWidth), (float)(newHeight / (float)beforeHeight));
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, beforeWidth, beforeHeight, matrix, true);
            // Recurses on the scaled copy because JPEG size does not shrink exactly with area.
            // Recursion ends once a round measures at or below the limit.
            sourceBitmap = compressToSize(sourceBitmap, limited);
        } else {
            Logger.debug(logTag, "__else -----_kbSize______" + kbSize);
        }
        return sourceBitmap;
    }
}
