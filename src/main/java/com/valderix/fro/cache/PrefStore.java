/*
 * Static helpers that keep small pieces of app state in separate SharedPreferences files named by
 * the public fields below. Each call gets the application context from the ExpressApplication
 * singleton, opens a named file in private mode and reads or writes fixed keys, so writers and
 * readers must agree on file and key names. Address history is kept as a Gson JSON array per
 * direction key in the order-address file. saveAddressRecord and removeAddress both read that
 * array, change it, and write it back through saveAddressList. clearAll wipes only some of the
 * files.
 */
package com.valderix.fro.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.user.request.AddressRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 保存 APP offline Cache 的各种原始操作方法
 *
 */

public class PrefStore {

    /**
     * These strings are file names passed to getSharedPreferences; readPref and savePref also
     * reuse the file name as the key inside that file.
     */
    public static String initializedPrefs = "initailizedPrefer";
    public static String updatePrefs = "UpdateVersionPrefer";
    public static String loginPrefs = "loginStorePrefer";
    public static String gpsHintPrefs = "userGpsHintPrefer";
    public static String homePosterPrefs = "HomePosterStorePrefer";
    public static String guideAdverPrefs = "GuideAdverStorePrefer";
    public static String walletPrefs = "WalletStorePrefer";
    public static String invitePrefs = "UserInviteCodePrefer";
    public static String orderAddrPrefs = "UserOrderAddrPrefer";
    public static String sendAddrPrefs = "sendAddrPrefer";
    public static String receiveAddrPrefs = "receiveAddrPrefer";

    private static String logTag = "PrefStore";

    /**
     * 读取指定Store键值对
     *
     * @param storeName Prefs名称，存储文件名
     * @return 读取的String数据
     */

    public static String readPref(String storeName) {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(storeName, context.MODE_PRIVATE);
        // The key is the same string as the file name, matching how savePref writes. An absent
        // value comes back as an empty string, never null.
        String val = prefs.getString(storeName, "");
        return val;
    }

    /**
     * getWalletValue reads this key back with a default of 0, and clearAll resets it through
     * clearWalletPrefs.
     */
    public static void saveWalletValue(int money) {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(walletPrefs, context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("walletShowValue", money);
        prefEditor.apply();
    }

    /**
     * 单独保存 真实的 实时时间
     *
     * @param realTime 要保存的时间，为-1时不保存
     */

    public static void saveRealTime(long realTime) {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(updatePrefs, context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // A value of -1 means "do not store": apply then runs on an empty editor and the old value
        // stays. getRealTime returns 0 when nothing was ever stored.
        if (realTime != -1)
            prefEditor.putLong("showRealTime", realTime);
        prefEditor.apply();
    }

    public static void saveLoginPhone(String phone, String loginPrefs) {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        // The file name must be qualified with PrefStore because the parameter named loginPrefs
        // hides the static field inside this method.
        SharedPreferences prefs = context.getSharedPreferences(PrefStore.loginPrefs, context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("loginPhone", phone);
        prefEditor.apply();
    }

    /**
     * getGuideAdverPrefs returns this same file, so readers must use the four key names written
     * here. clearGuideAdver removes them all.
     */
    public static void saveAdvert(String mSrcUrl, String mExpiredTime, int mIsClick, String mClickUrl) {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PrefStore.guideAdverPrefs, context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("iAdverUrl", mSrcUrl);
        prefEditor.putString("iExpiredTime", mExpiredTime);
        prefEditor.putInt("iIsClick", mIsClick);
        prefEditor.putString("iClickURL", mClickUrl);
        prefEditor.apply();
    }

    /**
     * 保存一条地址记录到本地存储，新记录放在最前面，最多保留15条
     *
     * @param direction 存储的键
     * @param to
     * @param tel
     * @param addr
     * @param category
     */

    public static void saveAddressRecord(String direction, String to, String tel, String addr, String category) {

        // Only direction, recipient and address are required; tel and category may be empty and
        // are stored as given.
        if (TextUtils.isEmpty(direction)
                || TextUtils.isEmpty(to)
                || TextUtils.isEmpty(addr)) {
            return;
        }

        ArrayList<AddressRequest> addrList = null;
        AddressRequest inAddr = new AddressRequest(to, tel, addr,category);
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PrefStore.orderAddrPrefs, context.MODE_PRIVATE);
        // Each direction key holds its own JSON array, so send and receive histories do not mix.
        String content = prefs.getString(direction, "");

        if (!content.isEmpty()) {
            //content不为空的话，转成一个AddrList
            addrList = new Gson().fromJson(content, new TypeToken<ArrayList<AddressRequest>>() {
            }.getType());
            //如果从本地存储中读到HashCode的重复会出现两条，同一时间点
            int hashEqual = -1;
            for (int i = 0; i < addrList.size(); i++) {
                // The match ignores case. A match means the same entry is already in the list, so
                // it is moved instead of stored twice.
                if (addrList.get(i).hash.equalsIgnoreCase(inAddr.hash)) {
                    hashEqual = i;
                    break;
                }
            }
            // Worked example with no match: a full list of 15 loses its last, oldest entry, and
            // the insert below brings it back to 15. A list of 3 just grows to 4.
            if (hashEqual == -1) {

                if (addrList.size() >= 15) {
                    addrList.remove(addrList.size() - 1);
                }
            } else {
                // With a match at index 3 that entry is dropped, and the new copy goes to index 0,
                // so the size stays the same and the entry moves to the top.
                addrList.remove(hashEqual);
            }

            // Newest first: index 0 is always the record just saved.
            addrList.add(0, inAddr);

        } else {
            //新建一个List，保存更新内容
            addrList = new ArrayList<AddressRequest>();
            addrList.add(inAddr);

        }
        // The whole list is serialized again and replaces the old string under the same direction
        // key.
        saveAddressList(direction, addrList);
    }

    /**
     * The preferences come straight from the application object, but the file is the same one that
     * saveAddressRecord and loadAddressList use. commit writes synchronously, while the other
     * writers here use apply.
     */
    public static void saveAddressList(String key, ArrayList<AddressRequest> addrList) {
        ExpressApplication app = ExpressApplication.getInstance();
        SharedPreferences prefs = app.getSharedPreferences(PrefStore.orderAddrPrefs, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String content = gson.toJson(addrList);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(key, content);
        prefEditor.commit();
    }

    public static void setInitialized(boolean isAlreadyInitializeValue) {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PrefStore.initializedPrefs, context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("haveInitalized", isAlreadyInitializeValue);
        prefEditor.apply();
    }

    /**
     * This returns false until setInitialized(true) has been called. clearAll does not touch this
     * file.
     */
    public static boolean isInitialized() {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PrefStore.initializedPrefs, context.MODE_PRIVATE);
        return prefs.getBoolean("haveInitalized", false);

    }

    /**
     * 读取单独保存的实时时间
     *
     * @return 保存的时间，没有则为0
     */

    public static long getRealTime() {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PrefStore.updatePrefs, context.MODE_PRIVATE);
        long realTime = prefs.getLong("showRealTime", 0);

        return realTime;

    }

    /**
     * This returns null, not an empty list, when the direction has no stored entries, so callers
     * must check for null.
     */
    public static ArrayList<AddressRequest> loadAddressList(String direction) {

        ExpressApplication app = ExpressApplication.getInstance();
        SharedPreferences prefs = app.getSharedPreferences(PrefStore.orderAddrPrefs, Context.MODE_PRIVATE);
        String content = prefs.getString(direction, "");
        ArrayList<AddressRequest> addrList = null;
        if (!content.isEmpty()) {
            //content不为空的话，转成一个AddrList
            Gson gson = new Gson();
            addrList = gson.fromJson(content, new TypeToken<ArrayList<AddressRequest>>() {
            }.getType());

            return addrList;
        }

        return null;
    }

    /**
     * The key doubles as the file name, so a value saved here is read back with readPref(key).
     */
    public static void savePref(String key, String content) {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(key, context.MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(key, content);
        prefEditor.apply();
    }

    /**
     * hasShownEvent reads this flag with a default of false. clearHomePoster, also run by
     * clearAll, resets it by wiping the file.
     */
    public static void setEventShown(boolean hasChecked) {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        context.getSharedPreferences(PrefStore.homePosterPrefs, context.MODE_PRIVATE)
                .edit().putBoolean("haveShowEvent", hasChecked)
                .apply();
    }

    /**
     * getInvitePrefs exposes this file for reading; readers must use these two keys. clearAll
     * leaves this file untouched.
     */
    public static void saveInviteInfo(String actTitle, String actContent) {

        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PrefStore.invitePrefs, context.MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("iActivityTitle", actTitle);
        prefEditor.putString("iActivityDesc", actContent);
        prefEditor.apply();
    }

    /**
     * hasShownClosed reads this flag back from the GPS hint file, with a default of false.
     */
    public static void setClosedShown(boolean hasChecked) {

        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PrefStore.gpsHintPrefs, context.MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("haveShowClosed", hasChecked);
        prefEditor.apply();
    }

    public static boolean hasShownEvent() {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        return context.getSharedPreferences(PrefStore.homePosterPrefs
                ,context.MODE_PRIVATE)
                .getBoolean("haveShowEvent", false);
    }

    public static void clearHomePoster() {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        context.getSharedPreferences(PrefStore.homePosterPrefs
                ,context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    public static void removeAddress(String direction, String hash) {


        // An empty direction or hash returns early, so nothing is read or written.
        if (TextUtils.isEmpty(direction)
                || TextUtils.isEmpty(hash)) {
            return;
        }

        Context context = ExpressApplication.getInstance().getAppContext();
        String content = context.getSharedPreferences(PrefStore.orderAddrPrefs
                ,context.MODE_PRIVATE)
                .getString(direction, "");

        // With no stored list there is nothing to remove, and no write happens.
        if (content.isEmpty()) {
            return;
        }

        ArrayList<AddressRequest> addrList = new Gson().
                fromJson(content, new TypeToken<ArrayList<AddressRequest>>(){}.getType());
        //如果从本地存储中读到HashCode的重复会出现两条，同一时间点
        int hashEqual = -1;
        for (int i = 0; i < addrList.size(); i++) {
            // Only the first entry whose hash matches, ignoring case, is removed.
            // saveAddressRecord keeps at most one entry per hash.
            if (addrList.get(i).hash.equalsIgnoreCase(hash)) {
                hashEqual = i;
                break;
            }
        }
        if (hashEqual != -1) {
            addrList.remove(hashEqual);
        }

        // The list is written back even when no entry matched, so the stored string is rewritten
        // in Gson's current format.
        saveAddressList(direction, addrList);

    }

    /**
     * The raw preferences are returned so callers can read the keys written by saveAdvert.
     */
    public static SharedPreferences getGuideAdverPrefs() {

        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PrefStore.guideAdverPrefs, context.MODE_PRIVATE);
        return prefs;
    }

    public static void clearGuideAdver() {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        context.getSharedPreferences(PrefStore.guideAdverPrefs
                ,context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    public static boolean hasShownClosed() {

        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        return context.getSharedPreferences(PrefStore.gpsHintPrefs
                ,context.MODE_PRIVATE)
                .getBoolean("haveShowClosed", false);
    }

    public static int getWalletValue() {

        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PrefStore.walletPrefs, context.MODE_PRIVATE);
        return prefs.getInt("walletShowValue", 0);

    }

    public static SharedPreferences getInvitePrefs() {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        return context.getSharedPreferences(PrefStore.invitePrefs, context.MODE_PRIVATE);
    }

    public static void clearAddressOrders() {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        context.getSharedPreferences(PrefStore.orderAddrPrefs
                ,context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    /**
     * This wipes the GPS hint, real-time, home poster, wallet and order-address files. It leaves
     * the initialized flag, login phone, guide advert and invite files intact.
     */
    public static void clearAll() {
        clearClosedPrefs();
        clearRealTimePrefs();
        clearHomePoster();
        clearWalletPrefs();
        clearAddressOrders();
    }

    private static void clearRealTimePrefs() {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        context.getSharedPreferences(PrefStore.updatePrefs
                ,context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    private static void clearClosedPrefs() {
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        context.getSharedPreferences(PrefStore.gpsHintPrefs
                ,context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    private static void clearWalletPrefs(){
        ExpressApplication app = ExpressApplication.getInstance();
        Context context = app.getAppContext();
        context.getSharedPreferences(PrefStore.walletPrefs
                ,context.MODE_PRIVATE)
                .edit().clear().apply();
    }
}
