/*
 * Prepares photos for storage and capture. saveCompressedImage shrinks, rotates and
 * JPEG-compresses a bitmap toward a size budget and writes it to the app's files folder.
 * createCameraIntent builds a capture intent that writes into an app-owned file shared through
 * FileProvider. saveCompressedImage reads the turn angle through getExifRotation and picks its
 * folder through getPhotoDir. The delete helpers work on plain paths and on the same app folders.
 * The singleton holds no mutable state beyond its log tag.
 */
package com.valderix.fro.util;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.valderix.fro.ExpressApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhotoHelper {

    private static volatile PhotoHelper instance;

    final private String tag = PhotoHelper.class.getName();

    private PhotoHelper() {
    }

    public static PhotoHelper getInstance() {
        if (instance == null) {
            synchronized (PhotoHelper.class) {
                if (instance == null) {
                    instance = new PhotoHelper();
                }
            }
        }
        return instance;
    }

    //压缩图片
    public File saveCompressedImage(String detectedPictureURL, Bitmap mImgBitmap, String fileName, int size) {
        // Takes either a ready bitmap or a file path. EXIF rotation is read only when decoding
        // from the path, so a passed-in bitmap is never rotated. size is a budget in kilobytes.
        // Returns the written file, or null when nothing could be decoded or writing failed.
        int digree = 0;
        Bitmap resizedBitmap = mImgBitmap;
        if (mImgBitmap == null && detectedPictureURL != null) {
            digree = getExifRotation(detectedPictureURL);
            resizedBitmap = BitmapFactory.decodeFile(detectedPictureURL);
        }
        if (resizedBitmap == null)
            return null;
        int oriWidth = resizedBitmap.getWidth();
        int oriHeight = resizedBitmap.getHeight();
        Logger.info(tag, "________oriWidth====" + oriWidth);
        Logger.info(tag, "________oriHeight====" + oriHeight);
        // The loop below shrinks both sides by 15% per step, truncating each time, until the width
        // is at most 960 and the height at most 1280. Example: 3000x4000 takes seven steps and
        // ends at 959x1280.
        int newWidth = oriWidth;
        int newHeight = oriHeight;
        //修改宽高
        while (newWidth > 960 || newHeight > 1280) {
            newWidth = (int) (newWidth * 0.85);
            newHeight = (int) (newHeight * 0.85);
        }

        Logger.debug(tag, "________new_width====" + newWidth);
        Logger.debug(tag, "________new_height====" + newHeight);
        Logger.info(tag, "____digree==" + digree);
        Matrix matrix = new Matrix();
        // Scaling and rotation go into one Matrix so createBitmap runs a single pass, with
        // postRotate applied after the scale. When no scaling is needed, a new bitmap is made only
        // if there is a rotation.
        if (newWidth != oriWidth || newHeight != oriHeight) {
            float scaleWidth = ((float) newWidth) / (float) resizedBitmap.getWidth();
            float scaleHeight = ((float) newHeight) / (float) resizedBitmap.getHeight();
            Logger.info(tag, "____wScale==" + scaleWidth);
            Logger.info(tag, "____hScale==" + scaleHeight);
            matrix.setScale(scaleWidth, scaleHeight);
            if (digree > 0)
                matrix.postRotate(digree);
            resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, oriWidth, oriHeight, matrix, true);
        } else {
            if (digree > 0) {
                matrix.setRotate(digree);
                resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, oriWidth, oriHeight, matrix, true);
            }
        }

        // The name is fileName plus a device-local timestamp to the second. Two saves with the
        // same fileName in the same second write to the same file, and append=false truncates it.
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmss");
        String imgName = fileName + "_" + sd.format(new Date(System.currentTimeMillis()))
                + ".jpeg";
        File imgFile = new File(getPhotoDir(), imgName);

        try {
            FileOutputStream fos = new FileOutputStream(imgFile, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int options = 100;
            int maxSize = size * 1024;
            Logger.info(tag, "maxSize is" + maxSize);
            byte[] finalByte;
            // Quality starts at 100 and drops by 5 per try. The loop ends once the output fits
            // size*1024 bytes, or after the quality-10 attempt. That means at most 19 encodings,
            // and the written bytes can still exceed the budget. Example: size 200 allows 204800
            // bytes.
            do {
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                finalByte = baos.toByteArray();
                Logger.info(tag, "byteos size:" + finalByte.length);
                options = options - 5;
                // Resetting the buffer makes each attempt measure only its own output.
                baos.reset();//清空
            } while ((options - 5) > 0 && finalByte.length > maxSize);

            fos.write(finalByte);
            baos.close();
            fos.flush();
            fos.close();
            // The bitmap is recycled on every path out. When the caller's bitmap needed neither
            // scaling nor rotation, resizedBitmap is that same object, so the caller must not use
            // it afterwards.
            resizedBitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
            resizedBitmap.recycle();
            // Deleting the target keeps a failed save from leaving a truncated JPEG behind.
            imgFile.delete();
            return null;
        }

        return imgFile.exists() ? imgFile : null;

    }

    /**
     * Deletes the top-level entries of the external app files folder, or of the internal one when
     * external storage is unavailable. File.delete fails on non-empty subfolders, so those remain,
     * and the delete results are not checked.
     */
    public void clearPrivateDirectory(Context context) {
        Logger.info(tag, "Emptying private directory");
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        File files[] = dir.listFiles();
        for (File f : files) {
            Logger.info(tag, "Deleting file" + f.getAbsolutePath());
            f.delete();
        }
    }

    public void deleteFile(String filePath) {
        // Null paths and missing files are ignored. The log line is written even when delete
        // returns false.
        if (filePath == null)
            return;
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
            Logger.info(tag, "Deleting file" + file.getAbsolutePath());
        }
    }

    /**
     * 读取图片属性：旋转的角度
     *
     * @param path 图片绝对路径
     * @return degree旋转的角度
     */
    public int getExifRotation(String path) {
        // Only the three pure-rotation EXIF orientations map to degrees. Undefined, normal,
        // mirrored and transposed orientations, and unreadable files, all give 0.
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            // 读取图片中相机方向信息
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }

        }
        return degree;
    }

    public File getPhotoDir() {
        // The external app files folder is tried first, with the internal folder used when
        // external storage is unavailable.
        File photoDir = ExpressApplication.getInstance().getExternalFilesDir(null);
        if (photoDir == null)
            photoDir = ExpressApplication.getInstance().getFilesDir();
        return photoDir;
    }

    public Intent createCameraIntent() {
        final Context ctx = ExpressApplication.getInstance().getAppContext();
        // Unlike getPhotoDir, this tries internal storage first, so camera output and compressed
        // copies can end up in different folders.
        File extDir = ExpressApplication.getInstance().getFilesDir();

        if (extDir == null)
            extDir = ExpressApplication.getInstance().getExternalFilesDir(null);

        Logger.debug(tag, "________extDir___________" + extDir);
        // A millisecond timestamp keeps names distinct, and any leftover file with that name is
        // removed so the camera writes to an empty target.
        File imageFile = new File(extDir, "imgxxx" + System.currentTimeMillis() + ".jpg");
        if (imageFile.exists())
            imageFile.delete();
        // The authority must match a FileProvider declared for the app, and the folder must be
        // covered by its paths; otherwise getUriForFile throws IllegalArgumentException.
        Uri mImgFileURI = FileProvider.getUriForFile(ctx, "com.valderix.fro.myfileprovider", imageFile);

        // create Intent to take a picture and return control to the calling application
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Write access to the content URI is granted differently by API level. Below 16, it is
        // granted explicitly to every activity that can handle the intent. From 16 to 20, it goes
        // through ClipData plus the flag. From 21 on, the flag alone is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                List<ResolveInfo> resInfoList =
                        ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    ctx.grantUriPermission(packageName, mImgFileURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } else {
                // before Android 5.0
                ClipData clip = ClipData.newUri(ctx.getContentResolver(), "A photo", mImgFileURI);
                intent.setClipData(clip);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // this is where the image file will be stored upon Intent return
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImgFileURI);

        // The absolute path travels with the intent under this key, so whoever holds the intent
        // can find the captured file without resolving the content URI.
        intent.putExtra("froCameraPic", imageFile.getAbsolutePath());

        return intent;
    }

}
