/*
 * Wraps Android runtime permission requests for activities and support fragments, and routes
 * outcomes to a PermissionGrant callback implemented by the same target. A request first finds the
 * permissions still missing. Below API 23, or when none are missing, it calls onPermissionGranted
 * at once; otherwise it asks the system. The caller must then forward the system result to
 * onRequestPermissionsResult or onFragmentPermissionsResult here, which reports granted only if
 * every returned result is granted. A target that does not implement PermissionGrant throws
 * IllegalArgumentException when notified.
 */
package com.valderix.fro.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    public static String TAG = "PermissionUtil";
    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
        void onPermissionDenied(int requestCode);
    }
    /**
     * Any other type, or a fragment not attached to an activity, gives null.
     */
    private static Activity getActivityFrom(Object obj) {
        Activity activity = null;
        if (obj instanceof Fragment) {
            activity = ((Fragment)obj).getActivity();
        } else if (obj instanceof Activity){
            activity = (Activity)obj;
        }
        return activity;
    }
    @TargetApi(Build.VERSION_CODES.M)
    public static List<String> getDeniedPermissions(Activity context, String... permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }
    public static void requestPermission(Activity context, int code, String permission) {
        String[] permissions = {permission};
        requestPermissions(context, code, permissions);
    }
    public static void requestPermissions(Activity context, int code, String[] permissions) {
        // The true flag has no effect for activities, because checkParentFragment is only read for
        // Fragment targets.
        dispatchRequest((Object)context, code, permissions, true);
    }
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        handleRequestResult((Object)activity, requestCode, permissions, grantResults);
    }
    /**
     * check permission with Fragment
     * @param context target fragment
     * @param code request code
     * @param permission check permission or permission list
     * @param checkParentFragment true to request the permission through the parent fragment
     */
    public static void requestFragmentPermission(Fragment context, int code, String permission, boolean checkParentFragment) {
        Logger.debug(TAG, "checkPermission one permission===" + permission);
        String[] permissions = {permission};
        requestFragmentPermissions(context, code, permissions, checkParentFragment);
    }
    /**
     * With checkParentFragment true, the system request goes through getParentFragment(), so the
     * result reaches the parent's onRequestPermissionsResult. That parent must then forward it to
     * onFragmentPermissionsResult with the object that implements PermissionGrant.
     */
    public static void requestFragmentPermissions(Fragment context, int code, String[] permissions, boolean checkParentFragment) {
        Logger.debug(TAG, "checkPermission String[] permission===" + checkParentFragment);
        dispatchRequest((Object)context, code, permissions, checkParentFragment);
    }
    public static void onFragmentPermissionsResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        handleRequestResult((Object)fragment, requestCode, permissions, grantResults);
    }

    private static void notifyGranted(Object target, int requestCode) {
        if (target instanceof PermissionGrant) {
            ((PermissionGrant)target).onPermissionGranted(requestCode);
        } else {
            // Only PermissionGrant implementers can be notified; any other target throws instead
            // of being silently skipped.
            throw new IllegalArgumentException(target.getClass().getName()
                    + " did not implement the interface PermissionGrant");
        }
    }

    /**
     * To handle Permission check(API 23 and above) and notify the compat verison(below API23)
     * @param target Activity or Fragment to check permissions, notified as PermissionGrant
     * @param code request code
     * @param permissions permissions to check
     * @param checkParentFragment current target is (Fragment) true to request through the parent fragment
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void dispatchRequest(Object target,
                                        int code, String[] permissions, boolean checkParentFragment) {
        // Below API 23, permissions are granted at install time, so success is reported
        // synchronously without checking.
        if (!isRuntimePermissionSupported()) {
            notifyGranted(target, code);
            return;
        }
        Activity activity = getActivityFrom(target);
        // Only the missing permissions are requested, so the system's result arrays cover that
        // subset, not the full list passed in.
        List<String> unGrantedPermissions = getDeniedPermissions(activity, permissions);
        if (unGrantedPermissions.size() > 0) {
            if (target instanceof Activity) {
                ActivityCompat.requestPermissions((Activity)target, unGrantedPermissions.toArray(new String[unGrantedPermissions.size()]), code);
            } else if (target instanceof Fragment) {
                Logger.debug(TAG, "requesgtPermissions obj instanceof Fragment===" + target.getClass().getSimpleName());
                Fragment fragment;
                if (checkParentFragment){
                    fragment = ((Fragment) target).getParentFragment();
                } else {
                    fragment = (Fragment) target;
                }
                fragment.requestPermissions(unGrantedPermissions.toArray(new String[unGrantedPermissions.size()]), code);
            } else
                throw new IllegalArgumentException(target.getClass().getName() + " is not supported");
        } else {
            Logger.debug(TAG, "requesgtPermissions unGrantedPermissions.size() <= 0");
            // Everything is already granted: success is reported synchronously, and no system
            // result callback follows for this code.
            notifyGranted(target, code);
        }
    }
    private static void handleRequestResult(Object target, int requestCode, String[] permissions, int[] grantResults) {
        List<String> notGrantedPermission = new ArrayList<>();
        // permissions[i] pairs with grantResults[i]; the loop runs over grantResults, which the
        // system may return empty when the request is interrupted.
        for (int i = 0; i < grantResults.length; i++) {
            Logger.debug(TAG, "requestResult==:" + permissions[i] + "--" + grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermission.add(permissions[i]);
            }
        }
        // An empty result counts as denied, and a single denied entry among several also denies
        // the whole request code.
        if (notGrantedPermission.size() > 0 || grantResults.length == 0) {
            notifyDenied(target, requestCode);
        } else {
            notifyGranted(target, requestCode);
        }
    }

    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static void notifyDenied(Object target, int requestCode) {
        if (target instanceof PermissionGrant) {
            ((PermissionGrant)target).onPermissionDenied(requestCode);
        } else {
            throw new IllegalArgumentException(target.getClass().getName()
                    + " did not implement the interface PermissionGrant");
        }
    }
}
