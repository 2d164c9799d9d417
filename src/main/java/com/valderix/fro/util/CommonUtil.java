/*
 * Collects static app helpers: package version and signature lookups, URL-safe Base64 of UTF-8
 * text, and analytics pass-throughs to MobclickAgent. It also opens the soft keyboard and settings
 * screens, checks a SharedPreferences file for foreground state, reads network status, and
 * validates input. No state is kept beyond the log tag. Several methods read the
 * ExpressApplication singleton, so they assume it already exists.
 */
package com.valderix.fro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.container.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {
    private static String logTag = "commonUtil";

    /**
     * Any exception during the lookup ends in 0, so callers cannot tell a failure from a real
     * version code of 0.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getLocaleString () {
        return Locale.getDefault().toString();
    }

    /**
     * Null input yields an empty string, not null. URL_SAFE uses '-' and '_' in place of '+' and
     * '/', and NO_WRAP keeps the output on one line. base64Decode expects the same flags.
     */
    public static String base64Encode(String source) {
        String base64String = "";
        if (source == null) {
            return base64String;
        }
        try {
            base64String = Base64.encodeToString(source.getBytes("utf-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            base64String = "";
        }
        return base64String;
    }


    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF stops sign
     * extension, so byte -1 maps to FF instead of a negative array index.
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static void resumeStatistics(Activity targetActivity) {
        MobclickAgent.onResume(targetActivity);
    }

    /**
     * gtAboveGB true opens the app notification settings on API 21 and above and app details on
     * API 19; on any other level nothing is started. Only the false branch adds
     * FLAG_ACTIVITY_NEW_TASK, so with true the context needs to be an Activity to start the
     * screen.
     */
    public static void openAppSettings(Context context, boolean gtAboveGB) {
        Intent intent;
        if (gtAboveGB) {
            intent = new Intent();
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", ExpressApplication.getInstance().getApplicationInfo().uid);
            } else if (android.os.Build.VERSION.SDK_INT == 19) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                Uri uri = Uri.parse("package:" + context.getPackageName());
                intent.setData(uri);
            } else {
                return;
            }
        } else {
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= 9) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package",
                        context.getPackageName(), null);
                intent.setData(uri);
            } else if (Build.VERSION.SDK_INT <= 8) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings",
                        "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName",
                        "com.valderix.fro");
            }
        }
        context.startActivity(intent);

    }

    public static void setSoftInputVisible(Context context, boolean visible, View aView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            // Flag 1 is InputMethodManager.SHOW_IMPLICIT. Hiding uses the view's window token, so
            // aView must be attached to a window.
            imm.showSoftInput(aView, 1);
        } else{
            imm.hideSoftInputFromWindow(aView.getWindowToken(), 0);
        }
    }

    /**
     * Sends the event with attributes only when map is non-null, and sends anything only while
     * ExpressApplication.isReady() returns false.
     */
    public static void trackEvent(String eventId, HashMap<String, String> map) {
        if (!ExpressApplication.isReady()) {
            if (map == null) {
                MobclickAgent.onEvent(ExpressApplication.getInstance().getAppContext(), eventId);
            } else {
                MobclickAgent.onEvent(ExpressApplication.getInstance().getAppContext(), eventId, map);
            }
        }
    }

    /**
     * Hashes only the first signing certificate with SHA-1 as uppercase hex and compares it to a
     * fixed value. A mismatch is reported through MobclickAgent.reportError. A failed lookup, a
     * digest error or no signatures all leave the result false.
     */
    public static boolean checkSignature(Context context) {
        boolean result = false;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures != null && signatures.length > 0) {
                Signature signature = signatures[0];
                String signatureStr = sha1Hex(signature.toByteArray());
                Logger.info("signature", "signature====" + signatureStr);
                result = signatureStr.equals("12E62F3A97CC9B5EF28696E30566DC33DE97E649");
                if (!result) {
                    String errorInfo = "error signature===" + signatureStr;
                    MobclickAgent.reportError(context, errorInfo);
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String sha1Hex(byte[] content) throws NoSuchAlgorithmException, NoSuchProviderException {
        // Asks for the provider registered as "BC". If that provider is absent,
        // NoSuchProviderException propagates to checkSignature, which then returns false.
        MessageDigest mInstance = MessageDigest.getInstance("SHA1", "BC");
        mInstance.update(content);

        return bytesToHex(mInstance.digest());
    }

    public static void pauseStatistics(Activity onPauseActivity) {
        MobclickAgent.onPause(onPauseActivity);
    }

    /**
     * Returns an empty string when the package cannot be found.
     */
    public static String getVersionName(Context context) {
        String result = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            result = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Reverses base64Encode with the same URL_SAFE | NO_WRAP flags. Null gives an empty string,
     * and an encoding failure returns a fixed error text instead of throwing. Malformed Base64
     * makes Base64.decode throw IllegalArgumentException, which is not caught here.
     */
    public static String base64Decode(String encodeString) {
        String sourceString = "";
        if (encodeString == null) {
            return sourceString;
        }
        try {
            byte[] byteArray = Base64.decode(encodeString, Base64.URL_SAFE | Base64.NO_WRAP);
            sourceString = new String(byteArray, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Logger.debug(logTag, "base64decode wrong");
            e.printStackTrace();
            sourceString = "base64decode error";
        }
        return sourceString;
    }

    /**
     * Every entry in the BaseActivity.APP_STATE_KEY preferences file must hold a Boolean, or the
     * cast throws. The result is true as soon as any entry is true, and false for an empty file.
     */
    public static boolean isAppForeground() {
        boolean appForeground = false;
        Context context = ExpressApplication.getInstance().getAppContext();
        SharedPreferences sp = context.getSharedPreferences(
                BaseActivity.APP_STATE_KEY, Context.MODE_PRIVATE);
        Map<String, ?> everyEntry = sp.getAll();

        Iterator entries = everyEntry.entrySet().iterator();//遍历HashMap
        Logger.info(logTag, "hasNext=====" + entries.hasNext());
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            String keyStr = (String)entry.getKey();
            Logger.info(logTag, "keyStr=====" + keyStr);
            appForeground = (Boolean)(entry.getValue());
            Logger.info(logTag, "appForeground=====" + appForeground);
            if (appForeground) {
                break;
            }
        }
        return appForeground;
    }

    /**
     * No active network gives false; a network that is still connecting counts as connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            return mNetworkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public static boolean isValidEmail(String email) {
        if (email == null) {
            return false;
        }
        boolean isValid = false;
        String expression = "\\w+(\\.\\w+)*@\\w+(\\.\\w+)+";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;

        }
        return isValid;
    }

    /**
     * Requires at least one digit, at least one letter, and nothing but ASCII letters and digits.
     * "abc123" is true; "abc" and "abc-12" are false. Character.isLetter also counts non-ASCII
     * letters, but the regex then rejects them.
     */
    public static boolean isLettersAndDigits(String str) {
        boolean result = false;
        boolean hasDigit = false;
        boolean hasLetter = false;
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                hasDigit = true;
            } else if (Character.isLetter(str.charAt(i))) {
                hasLetter = true;
            }
        }
        String regex = "^[a-zA-Z0-9]+$";
        boolean isLettersAndDigits = str.matches(regex);
        if (hasDigit && hasLetter && isLettersAndDigits) {
            result = true;
        }
        return result;
    }
}
