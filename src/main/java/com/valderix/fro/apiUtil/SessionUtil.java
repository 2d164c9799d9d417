/*
 * Keeps the signed-in user's profile and token in a private "loginInfo" SharedPreferences file and
 * mirrors it in an in-memory LoginUserInfo held by a lazily created singleton. Each setter commits
 * its keys synchronously. It then either patches the cached object or, if nothing is cached,
 * reloads the whole object from preferences. login sends a "gettoken" request through WebUtil, and
 * on success handleLoginResponse saves the returned profile and broadcasts a local
 * "userLoginChanged" intent with login set to true. logout optionally tells the server, then
 * clears stored login data, caches, notifications and messages, broadcasts login set to false and
 * stops location tracking.
 */
package com.valderix.fro.apiUtil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PhotoHelper;
import com.valderix.fro.expressUser.location.LocationService;
import com.valderix.fro.message.MessageDbHelper;
import com.valderix.fro.notiPage.MIPushNotifiReceiver;
import com.valderix.fro.cache.PrefStore;
import com.google.gson.Gson;

import java.util.HashMap;

public class SessionUtil {
    /**
     * Cached profile that getInstance fills from preferences before returning. Every setter and
     * clearLoginInfo leaves it non-null afterwards. isLoggedIn and login's success path
     * dereference it without a check, so it must be set first.
     */
    private ContentData.LoginUserInfo loginUserInfo;
    private String tag;
    /**
     * Created with a null argument in getInstance. login and logout send their requests through
     * it, and logout clears its cache.
     */
    private WebUtil webUtil;


    /**
     * login calls onLoginSucceeded only after the token response has been saved, passing true and
     * the stored iIsInternal flag. onLoginFailed receives WebUtil's error values unchanged.
     */
    public interface LoginCallback {
        public void onLoginSucceeded(boolean aSuccess, int iIsInternal);

        public void onLoginFailed(int aResultID, int aErrorCode, String aErrorMessage);
    }

    private static SessionUtil instance = null;

    /**
     * Synchronized, so concurrent first calls build a single instance. Because webUtil and
     * loginUserInfo are assigned inside the lock, a second caller blocks until both are set.
     */
    public static synchronized SessionUtil getInstance() {
        if (instance == null) {
            instance = new SessionUtil();
            instance.webUtil = new WebUtil(null);
            instance.loginUserInfo = instance.loadLoginUserInfo();
        }
        return instance;

    }

    /**
     * Sets only the log tag. An object made here directly, rather than through getInstance, has
     * null webUtil and loginUserInfo.
     */
    public SessionUtil() {
        tag = "SessionUtil";
    }

    /**
     * Each setter below follows the same pattern: commit the keys, then update the cache. When no
     * cache exists, the reload reads back the value just committed, so both branches end with the
     * same value in memory and on disk.
     */
    public void setHadDrawPwd(int iHadDrawPwd) {
        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("iHadDrawPwd", iHadDrawPwd);
        editor.commit();
        // commit() has already returned by this point, so a reload here cannot miss the new value.
        if (this.loginUserInfo == null) {
            this.loginUserInfo = loadLoginUserInfo();
        } else {
            this.loginUserInfo.iHadDrawPwd = iHadDrawPwd;
        }
    }

    /**
     * Both flags go into one editor and one commit, so they are stored together rather than in two
     * separate writes.
     */
    public void setCourierInfo(int iIsCourier, int iIsCourierPage) {

        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("iIsCourier", iIsCourier);
        editor.putInt("iIsCourierPage", iIsCourierPage);
        editor.commit();
        if (this.loginUserInfo == null) {
            this.loginUserInfo = loadLoginUserInfo();
        } else {
            this.loginUserInfo.iIsCourier = iIsCourier;
            this.loginUserInfo.iIsCourierPage = iIsCourierPage;
        }
    }

    /**
     * A null iInvitationCode removes the key in SharedPreferences, so a later reload yields ""
     * while the patched cache keeps null.
     */
    public void setChangeInfo(int iIsChange, String iInvitationCode) {
        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("iIsChange", iIsChange);
        editor.putString("iInvitationCode", iInvitationCode);
        editor.commit();
        if (this.loginUserInfo == null) {
            this.loginUserInfo = loadLoginUserInfo();
        } else {
            this.loginUserInfo.iIsChange = iIsChange;
            this.loginUserInfo.iInvitationCode = iInvitationCode;
        }
    }

    /**
     * Writes every profile field in one commit. Unlike the setters, this method has no null check
     * on settings. Keys it does not name are left as they were.
     */
    public void saveLoginUserInfo(ContentData.LoginUserInfo iUserInfo) {
        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("iLoginUserID", iUserInfo.iUID);
        editor.putString("iLoginUsername", iUserInfo.iName);
        editor.putString("iUserAvatar", iUserInfo.iAvatarURL);
        editor.putString("iUserEmail", iUserInfo.iEmail);
        editor.putString("iFamilyAddr", iUserInfo.iFamilyAddr);
        editor.putString("iHouseNumber", iUserInfo.iHouseNumber);
        editor.putString("iFamily_lat", iUserInfo.iFamily_lat);
        editor.putString("iFamily_lon", iUserInfo.iFamily_lon);
        editor.putString("iJobAddr", iUserInfo.iJobAddr);
        editor.putString("iJobHouse", iUserInfo.iJobHouse);
        editor.putString("iJob_lat", iUserInfo.iJob_lat);
        editor.putString("iJob_lon", iUserInfo.iJob_lon);
        editor.putInt("iIsCourier", iUserInfo.iIsCourier);
        editor.putInt("iIsCourierPage", iUserInfo.iIsCourierPage);
        editor.putString("iBackgroundURL", iUserInfo.iBackgroundURL);
        editor.putString("iUserMobile", iUserInfo.iUserMobile);
        editor.putInt("iDeliveryMethod", iUserInfo.iDeliveryMethod);
        editor.putString("iMethodName", iUserInfo.iMethodName);
        editor.putString("iInvitationCode", iUserInfo.iInvitationCode);
        editor.putInt("iIsInternal", iUserInfo.iIsInternal);
        editor.putInt("iIsChange", iUserInfo.iIsChange);
        editor.putInt("iEquipmentStatus", iUserInfo.iEquipmentStatus);
        editor.putInt("iHadDrawPwd", iUserInfo.iHadDrawPwd);
        editor.putString("iRechargeBalance", iUserInfo.iRechargeBalance);
        editor.putString("iHandsel", iUserInfo.iHandsel);
        editor.putString("iRechargeTitle", iUserInfo.iRechargeTitle);
        editor.putString("iRechargeDesc", iUserInfo.iRechargeDesc);
        editor.putString("iStarRating", iUserInfo.iStarRating);
        editor.putString("iImage", iUserInfo.iImage);
        editor.putInt("iShowTutorial", iUserInfo.iShowTutorial);

        // The token is stored under "iToken", not under its field name. loadLoginUserInfo reads
        // the same key, so the two must change together.
        editor.putString("iToken", iUserInfo.iLoginToken);
        editor.putString("iPushToken", iUserInfo.iPushToken);
        editor.putString("iPushTokenLanguageCode", iUserInfo.iPushTokenLanguageCode);


        editor.commit();

        // The cache is rebuilt from storage rather than set to iUserInfo. Later changes to the
        // caller's object therefore do not reach the session, and null string fields come back as
        // their load defaults.
        this.loginUserInfo = loadLoginUserInfo();
    }

    public void setStarRating(String iStarRating) {
        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("iStarRating", iStarRating);
        editor.commit();
        if (this.loginUserInfo == null) {
            this.loginUserInfo = loadLoginUserInfo();
        } else {
            this.loginUserInfo.iStarRating = iStarRating;
        }
    }

    public void setDeliveryMethod(String iMethodName, int iDeliveryMethod) {


        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("iDeliveryMethod", iDeliveryMethod);
        editor.putString("iMethodName", iMethodName);

        editor.commit();
        if (this.loginUserInfo == null) {
            this.loginUserInfo = loadLoginUserInfo();
        } else {
            this.loginUserInfo.iDeliveryMethod = iDeliveryMethod;
            this.loginUserInfo.iMethodName = iMethodName;
        }
    }

    public void setNameAndAvatar(String iName, String iAvatarURL) {
        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("iLoginUsername", iName);
        editor.putString("iUserAvatar", iAvatarURL);
        editor.commit();

        if (this.loginUserInfo == null) {
            this.loginUserInfo = loadLoginUserInfo();
        } else {
            this.loginUserInfo.iAvatarURL = iAvatarURL;
            this.loginUserInfo.iName = iName;
        }
    }

    public void login(String iMobile, String iPassword, final LoginCallback aCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", iMobile);
        params.put("pwd", iPassword);
        // Sends the device model string, for example a phone's model name, alongside the
        // credentials.
        params.put("deviceType", android.os.Build.MODEL);

        WebUtil.ResultListener loginResultListener = new WebUtil.ResultListener() {
            @Override
            public void onError(String iAPIName, int aResultID, int aErrorCode, String aErrorMessage) {
                aCallback.onLoginFailed(aResultID, aErrorCode, aErrorMessage);
            }

            @Override
            public void onSuccess(String iApiName, final String aJSONString) {
                // The response carries the login token, so its body is not logged
                Logger.log(tag, "aJSONString received");
                // Only a result named "gettoken" is handled. Any other API name leaves the
                // callback uncalled.
                if (iApiName.equals("gettoken")) {
                    handleLoginResponse(aJSONString);
                    // By now loginUserInfo is the object that saveLoginUserInfo reloaded inside
                    // handleLoginResponse. iIsInternal therefore reflects the new login, or 0 if
                    // the server sent none.
                    aCallback.onLoginSucceeded(true, loginUserInfo.iIsInternal);
                }
            }
        };

        webUtil.sendRequest("gettoken", params, null, true, false, loginResultListener);
    }

    /**
     * The server call is optional. Local cleanup always runs, whether or not notifyServer is set.
     */
    public void logout(boolean notifyServer) {
        if (notifyServer) {
            HashMap<String, String> params = new HashMap<String, String>();
            WebUtil.ResultListener logoutResultListener = new WebUtil.ResultListener() {
                @Override
                public void onError(String iAPIName, int aResultID, int aErrorCode, String aErrorMessage) {
                }

                @Override
                public void onSuccess(String iApiName, final String aJSONString) {
                }
            };
            // Both listener methods are empty, so the server's answer is ignored. The cleanup
            // below runs as soon as sendRequest returns, without waiting for that answer.
            webUtil.sendRequest("mobilelogout", params, null, true, true, logoutResultListener);
        }
        // Clearing first means the cache holds a default object with an empty token, so isLoggedIn
        // is already false when receivers handle the broadcast below.
        clearLoginInfo();
        MIPushNotifiReceiver.cancelAllNotifications(ExpressApplication.getInstance().getAppContext());
        PrefStore.clearAll();
        webUtil.clearCache();
        PhotoHelper.getInstance().clearPrivateDirectory(ExpressApplication.getInstance());
        MessageDbHelper.getInstance().clearMessages();
        //notify logout
        Intent intent = new Intent("com.valderix.fro.userLoginChanged");
        intent.putExtra("login", false);
        LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).sendBroadcast(intent);

        // Tracking is stopped last, after all stored session data and the broadcast have been
        // handled.
        LocationService.stopTracking();
    }

    public void setEquipmentStatus(int iEquipmentStatus) {
        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("iEquipmentStatus", iEquipmentStatus);
        editor.commit();
        if (this.loginUserInfo == null) {
            this.loginUserInfo = loadLoginUserInfo();
        } else {
            this.loginUserInfo.iEquipmentStatus = iEquipmentStatus;
        }
    }

    /**
     * Stores the current locale from CommonUtil next to the push token, so a later comparison can
     * tell whether the token was registered under a different language.
     */
    public void setPushToken(String iPushToken) {
        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("iPushToken", iPushToken);
        editor.putString("iPushTokenLanguageCode", CommonUtil.getLocaleString());
        editor.commit();
        if (this.loginUserInfo == null) {
            this.loginUserInfo = loadLoginUserInfo();
        } else {
            this.loginUserInfo.iPushToken = iPushToken;
            // Reads the locale back from settings instead of calling getLocaleString again, so the
            // cache holds exactly the value that was committed.
            this.loginUserInfo.iPushTokenLanguageCode = settings.getString("iPushTokenLanguageCode", "");

        }

    }

    /**
     * A null iImage leaves the stored image untouched on disk and in the cache. iShowTutorial is
     * always written.
     */
    public void setImageAndTutorial(String iImage, int iShowTutorial) {
        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        // Skipping putString for null keeps the previous image rather than removing the key.
        if (iImage != null) {
            editor.putString("iImage", iImage);
        }
        editor.putInt("iShowTutorial", iShowTutorial);
        editor.commit();

        if (this.loginUserInfo == null) {
            this.loginUserInfo = loadLoginUserInfo();
        } else {
            if (iImage != null) {
                this.loginUserInfo.iImage = iImage;
            }
            this.loginUserInfo.iShowTutorial = iShowTutorial;
        }
    }

    /**
     * Balance and handsel are kept as strings. After a clear they reload as "0", not "".
     */
    public void setRechargeInfo(String iRechargeBalance, String iHandsel) {
        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("iRechargeBalance", iRechargeBalance);
        editor.putString("iHandsel", iHandsel);
        editor.commit();
        if (this.loginUserInfo == null) {
            this.loginUserInfo = loadLoginUserInfo();
        } else {
            this.loginUserInfo.iRechargeBalance = iRechargeBalance;
            this.loginUserInfo.iHandsel = iHandsel;
        }


    }

    /**
     * True only for a non-empty stored token. After clearLoginInfo the token loads as "", so this
     * returns false.
     */
    public boolean isLoggedIn() {
        return loginUserInfo.iLoginToken != null && !loginUserInfo.iLoginToken.isEmpty();
    }

    public ContentData.LoginUserInfo getLoginUserInfo() {
        return this.loginUserInfo;
    }

    /**
     * Returns false only when Gson yields null, for example for an empty body. Malformed JSON
     * makes Gson throw instead.
     */
    public boolean handleLoginResponse(String aJSONString) {
        ResultData.getTokenResult aResult = new Gson().fromJson(aJSONString, ResultData.getTokenResult.class);
        if (aResult == null) {
            return false;
        }
        // The token and recharge, tutorial and image fields arrive at the top level of the result.
        // They are copied into the nested user object because saveLoginUserInfo persists only that
        // object.
        aResult.iUserLoginInfo.iLoginToken = aResult.iToken;
        aResult.iUserLoginInfo.iHadDrawPwd = aResult.iHadDrawPwd;
        aResult.iUserLoginInfo.iRechargeBalance = aResult.iRechargeBalance;
        aResult.iUserLoginInfo.iHandsel = aResult.iHandsel;
        aResult.iUserLoginInfo.iRechargeTitle = aResult.iRechargeTitle;
        aResult.iUserLoginInfo.iRechargeDesc = aResult.iRechargeDesc;
        aResult.iUserLoginInfo.iImage = aResult.iImage;
        aResult.iUserLoginInfo.iShowTutorial = aResult.iShowTutorial;
        // Saving before broadcasting means receivers of the login intent already see the new
        // profile through getLoginUserInfo.
        saveLoginUserInfo(aResult.iUserLoginInfo);

        //notify login
        Intent intent = new Intent("com.valderix.fro.userLoginChanged");
        intent.putExtra("login", true);
        LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).sendBroadcast(intent);

        return true;
    }

    /**
     * Builds a new object on every call and never returns null. Missing keys take defaults: -1 for
     * user id and delivery method, "0" for balance, handsel and star rating, 0 for the int flags,
     * and "" for the other strings.
     */
    public ContentData.LoginUserInfo loadLoginUserInfo() {
        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        // LoginUserInfo is an inner class of ContentData, so an enclosing ContentData instance is
        // needed to construct it.
        ContentData.LoginUserInfo anInfo = ContentData.create().new LoginUserInfo();
        anInfo.iUID = settings.getInt("iLoginUserID", -1);
        anInfo.iName = settings.getString("iLoginUsername", "");
        anInfo.iAvatarURL = settings.getString("iUserAvatar", "");
        anInfo.iEmail = settings.getString("iUserEmail", "");

        anInfo.iFamilyAddr = settings.getString("iFamilyAddr", "");
        anInfo.iHouseNumber = settings.getString("iHouseNumber", "");
        anInfo.iFamily_lat = settings.getString("iFamily_lat", "");
        anInfo.iFamily_lon = settings.getString("iFamily_lon", "");
        anInfo.iJobAddr = settings.getString("iJobAddr", "");
        anInfo.iJobHouse = settings.getString("iJobHouse", "");
        anInfo.iJob_lat = settings.getString("iJob_lat", "");
        anInfo.iJob_lon = settings.getString("iJob_lon", "");
        anInfo.iIsCourier = settings.getInt("iIsCourier", 0);
        anInfo.iIsCourierPage = settings.getInt("iIsCourierPage", 0);
        anInfo.iBackgroundURL = settings.getString("iBackgroundURL", "");
        anInfo.iUserMobile = settings.getString("iUserMobile", "");
        anInfo.iDeliveryMethod = settings.getInt("iDeliveryMethod", -1);
        anInfo.iMethodName = settings.getString("iMethodName", "");
        anInfo.iInvitationCode = settings.getString("iInvitationCode", "");
        anInfo.iIsInternal = settings.getInt("iIsInternal", 0);
        anInfo.iIsChange = settings.getInt("iIsChange", 0);
        anInfo.iEquipmentStatus = settings.getInt("iEquipmentStatus", 0);
        anInfo.iHadDrawPwd = settings.getInt("iHadDrawPwd", 0);
        anInfo.iRechargeBalance = settings.getString("iRechargeBalance", "0");
        anInfo.iHandsel = settings.getString("iHandsel", "0");
        anInfo.iRechargeTitle = settings.getString("iRechargeTitle", "");
        anInfo.iRechargeDesc = settings.getString("iRechargeDesc", "");
        anInfo.iStarRating = settings.getString("iStarRating", "0");


        anInfo.iImage = settings.getString("iImage", "");
        anInfo.iShowTutorial = settings.getInt("iShowTutorial", 0);

        // With no stored token this is "". For example, right after clearLoginInfo, iUID is -1,
        // iLoginToken is "" and isLoggedIn returns false.
        anInfo.iLoginToken = settings.getString("iToken", "");
        anInfo.iPushToken = settings.getString("iPushToken", "");
        anInfo.iPushTokenLanguageCode = settings.getString("iPushTokenLanguageCode", "");
        return anInfo;
    }

    /**
     * Removes every key in the loginInfo file, including the push token and its locale, not just
     * the login token.
     */
    public void clearLoginInfo() {
        SharedPreferences settings = ExpressApplication.getInstance().getAppContext().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
        // Reloading after the clear leaves a default-filled cache rather than null, so later
        // setters take their patch branch.
        this.loginUserInfo = loadLoginUserInfo();
    }

}
