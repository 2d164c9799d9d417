/*
 * Caches API responses in a SQLite table named response, keyed by request URL, through a lazily
 * created singleton SQLiteOpenHelper. getInstance picks a cache directory and opens rsp.sqlite
 * there. The insert, get, update and clear methods turn ApiCache.CacheEntry objects into rows and
 * back, matching rows on the url column. Each data method returns early with null, -1 or nothing
 * while no instance exists.
 */
package com.valderix.fro.apiUtil;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;

import java.io.File;
import java.util.HashMap;

public class ResponseDatabase extends SQLiteOpenHelper {
    /**
     * Set once by getInstance. It stays null if construction threw, and then every data method
     * does nothing.
     */
    private static ResponseDatabase instance;
    private String tag = ResponseDatabase.class.getSimpleName();

    /**
     * The name passed in is an absolute path, so the file sits at dbPath/rsp.sqlite and not in the
     * app's default database folder; the schema version is 1.
     */
    private ResponseDatabase(Context context, String dbPath) {
        super(context, dbPath + "/rsp.sqlite", null, 1);
    }

    /**
     * The context is used only on the first successful call, and later calls return the stored
     * instance. If that first attempt threw, this returns null and tries again next time.
     */
    public static ResponseDatabase getInstance(Context context) {
        if (instance == null) {
            try {
                File extDir = null;
                // Without external write permission the internal cache dir is used. With it, the
                // external cache dir is used only while external storage is mounted.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    extDir = context.getCacheDir();
                } else {
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        extDir = context.getExternalCacheDir();
                    }
                }
                // getExternalCacheDir can return null, so this fallback makes sure extDir is set
                // before getAbsolutePath.
                if (extDir == null) extDir = context.getCacheDir();
                String cachePath = extDir.getAbsolutePath();

                Logger.log("DatabaseUtil", "cachePath===" + cachePath);
                // The application context is stored so the helper does not hold the caller's
                // Activity.
                instance = new ResponseDatabase(context.getApplicationContext(), cachePath);
            } catch (Exception e) {
                // Failures are logged and reported as an error_Exception event instead of being
                // thrown.
                Logger.log("DatabaseUtil", "[53] e===" + e.getMessage());
                //错误日志收集：
                HashMap<String, String> props = new HashMap<String, String>();
                props.put("DatabaseUtil_getInstance():", e.getMessage());
                CommonUtil.trackEvent("error_Exception", props);
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (instance == null) return;
        // url is the lookup key but has no unique constraint.
        db.execSQL("create table response (_id integer primary key autoincrement, cacheDate long, response text , url text)");
    }

    /**
     * Returns the new row id, or -1 when there is no instance or insert fails. Each call adds a
     * row, so inserting the same key twice gives two rows; updateResponse replaces existing ones.
     */
    public long insertResponse(ApiCache.CacheEntry entity) {
        if (instance == null) return -1;
        ContentValues values = new ContentValues();
        values.put("cacheDate", entity.timestamp);
        values.put("url", entity.key);
        values.put("response", entity.value);
        SQLiteDatabase db = getWritableDatabase();
        long insertedRowNo = db.insert("response", null, values);
        db.close();
        return insertedRowNo;
    }


    public ApiCache.CacheEntry getResponse(String urlKey) {
        try {
            if (instance == null) {
                return null;
            }
            SQLiteDatabase db = getReadableDatabase();
            // Rows matching urlKey are selected, and only the first is read.
            Cursor cursor = db.query("response", null, "url=?", new String[]{urlKey}, null, null, null);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            } else {
                cursor.moveToFirst();
                ApiCache cache =new ApiCache();
                // CacheEntry is an inner class, so it has to be created through an ApiCache
                // instance.
                ApiCache.CacheEntry entry = cache.new CacheEntry();
                entry.timestamp = cursor.getInt(cursor.getColumnIndex("cacheDate"));
                entry.value = cursor.getString(cursor.getColumnIndex("response"));
                entry.key = cursor.getString(cursor.getColumnIndex("url"));
                cursor.close();
                return entry;
            }
        } catch (Exception e) {
            Logger.log(tag, "[165] e===" + e.getMessage());
            //错误日志收集：
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("DatabaseUtil_getResponse:", e.getMessage());
            CommonUtil.trackEvent("error_Exception", props);
        }

        return null;
    }

    public void clearAllResponses() {
        try {
            if (instance == null) {
                return;
            }
            SQLiteDatabase db = getWritableDatabase();
            // A null where-clause deletes every row but keeps the table.
            db.delete("response", null, null);
        } catch (Exception e) {
            //错误日志收集：
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("Databaseutil__clearAllResponses:", e.getMessage());
            CommonUtil.trackEvent("error_Exception", props);
        }
    }

    public void updateResponse(ApiCache.CacheEntry entry) {
        if (instance == null) return;
        ContentValues values = new ContentValues();
        values.put("cacheDate", entry.timestamp);
        values.put("url", entry.key);
        values.put("response", entry.value);
        SQLiteDatabase db = getWritableDatabase();
        // Rewrites every row whose url equals entry.key. If none exists, nothing is written,
        // because update does not insert.
        db.update("response", values, "url=?", new String[]{entry.key});
        db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
