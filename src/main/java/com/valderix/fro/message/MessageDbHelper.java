/*
 * Keeps chat messages in the local SQLite table msgv1 through a lazily created singleton and keeps
 * that table in step with a background web service. Sending inserts a pending row keyed by a
 * "uid_millis" random string, announces it, then starts the service. The receiver registered in
 * getInstance handles the service result: it marks the row sent or failed, and it stores fetched
 * message lists through appendMessages. Most methods do nothing when the singleton is null, so
 * getInstance must have run first.
 */
package com.valderix.fro.message;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.apiUtil.BackgroundWebIntentService;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.UrlQueryUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton helper for the msgv1 message table. It also relays API service results as
 * "com.valderix.fro.messagesUpdated" local broadcasts, with "action" set to the operation.
 */
public class MessageDbHelper extends SQLiteOpenHelper {

    private static MessageDbHelper instance = null;

    /**
     * Handles results for the two registered API operations. On success it parses the JSON with
     * Gson into the result type for that operation. Any other op value returns without sending a
     * broadcast.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("MsgDatabaseHelper", "MessagingDbHelper receiver change intent");
            Bundle data = intent.getExtras();

            boolean success = data.getBoolean("success");
            String op = data.getString("op");

            Intent broadcastIntent = null;

            if (success) {
                String jsonString = data.getString("jsonString");
                switch (op) {
                    case "getmessagelist":
                        ResultData.getmessageslistResult getmessageslistResult = new Gson().fromJson(jsonString, ResultData.getmessageslistResult.class);

                        boolean noNewMsg = false;

                        // noNewMsg is true for a null or empty list. appendMessages returns 0 in
                        // that case, so the update broadcast is still sent.
                        if (getmessageslistResult.iMessageList == null || getmessageslistResult.iMessageList.size() == 0) {
                            noNewMsg = true;
                        }
                        // If storing the batch fails (-1), the method returns before broadcasting,
                        // so listeners get neither a success nor a failure notice.
                        if (appendMessages(getmessageslistResult.iMessageList, getmessageslistResult.iDeliveryId) != 0) {
                            return;
                        }
                        broadcastIntent = new Intent("com.valderix.fro.messagesUpdated");
                        broadcastIntent.putExtra("action", op);
                        broadcastIntent.putExtra("success", true);
                        broadcastIntent.putExtra("noNewMsg", noNewMsg);
                        break;

                    case "sendmessage":
                        Logger.info("MsgDatabaseHelper", "Updating msg status in local db");
                        ResultData.sendmessageResult result = new Gson().fromJson(jsonString, ResultData.sendmessageResult.class);
                        // The pending row is first found by its random string and given the server
                        // id and date. saveOrUpdateMessage then updates or inserts by delivery_id
                        // and messageId taken from the server's item.
                        updateMessageStatus(result.iRandomNumberString, result.iMessageList.iId, result.iMessageList.iDate, true);
                        saveOrUpdateMessage(result.iMessageList);
                        broadcastIntent = new Intent("com.valderix.fro.messagesUpdated");
                        broadcastIntent.putExtra("action", op);
                        broadcastIntent.putExtra("success", true);

                        break;
                    default:
                        return;
                }
            } else {
                // Defaults of 0 and "" are used when the service did not supply error details.
                int errorCode = data.getInt("genericErrorCode", 0);
                String errorJsonMsg = data.getString("errorJsonMsg", "");

                switch (op) {
                    case "getmessagelist":
                        broadcastIntent = new Intent("com.valderix.fro.messagesUpdated");
                        broadcastIntent.putExtra("success", false);
                        broadcastIntent.putExtra("action", op);
                        break;
                    case "sendmessage":
                        String args = data.getString("args");
                        // The failed row is located by the randomNumber parameter parsed from the
                        // request query string carried in "args".
                        String randomNumber = ((HashMap<String, String>) UrlQueryUtil.parseQueryString(args)).get("randomNumber");
                        Logger.info("MsgDatabaseHelper", "sendmessage failed randomNumber=" + randomNumber);
                        updateMessageStatus(randomNumber, -1, null, false);
                        broadcastIntent = new Intent("com.valderix.fro.messagesUpdated");

                        broadcastIntent.putExtra("action", op);
                        broadcastIntent.putExtra("success", false);

                        break;
                    default:
                        return;
                }
                // Both failure cases pass the error code and error JSON through to listeners.
                broadcastIntent.putExtra("genericErrorCode", errorCode);
                broadcastIntent.putExtra("errorJsonMsg", errorJsonMsg);
            }
            LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).sendBroadcast(broadcastIntent);
        }
    };

    // Private constructor
    private MessageDbHelper(String cacheDir) {
        // The database file is "msgNew.sqlite" inside the chosen cache directory, at schema
        // version 1.
        super(ExpressApplication.getInstance().getAppContext(), cacheDir + "/msgNew.sqlite", null, 1);
    }

    /**
     * The directory is chosen as follows: without write-storage permission, the internal cache;
     * with permission and mounted media, the external cache; otherwise the internal cache. An
     * exception thrown before instance is assigned is swallowed, and null is returned.
     */
    public static MessageDbHelper getInstance() {

        if (instance == null) {
            try {
                File myExternalFile = null;
                String cacheDir;

                if (ContextCompat.checkSelfPermission(ExpressApplication.getInstance().getAppContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    myExternalFile = ExpressApplication.getInstance().getAppContext().getCacheDir();
                } else {
                    //1. Check if SDCARD is mounted
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        myExternalFile = ExpressApplication.getInstance().getAppContext().getExternalCacheDir();
                    }
                }

                // 2. Fall back to the internal cache directory
                if (myExternalFile == null) {
                    // This also covers the case where permission is granted and media is mounted
                    // but getExternalCacheDir returns null.
                    cacheDir = ExpressApplication.getInstance().getAppContext().getCacheDir().getAbsolutePath();
                } else {
                    cacheDir = myExternalFile.getAbsolutePath();
                }

                // Create the one and only instance of the database helper
                instance = new MessageDbHelper(cacheDir);

                // Register receiver for the API service broadcasts
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.valderix.fro.intentserviceApi_getmessagelist");
                filter.addAction("com.valderix.fro.intentserviceApi_sendmessage");

                // The receiver stays registered until close() unregisters it.
                LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).registerReceiver(instance.messageReceiver, filter);
            } catch (Exception e1) {
            }
        }
        return instance;
    }

    // Updates the status of a sent message
    private void updateMessageStatus(String randomString, int messageId, String date, boolean success) {
        if (instance == null) return;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        // Update the message status in the local database
        ContentValues values = new ContentValues();
        if (success) {
            values.put("randomString", "0");
            values.put("messageId", messageId);
            values.put("date", date);
        } else {
            // returning -1 as message id to indicate that
            // request failed
            values.put("messageId", -1);
        }
        sqLiteDatabase.update("msgv1", values, "randomString=?", new String[]{randomString});
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    //inserts message into local database
    public int insertMessage(ContentData.messageItem message) {
        if (instance == null) {
            return -1;
        }

        if (message == null) {
            return -1;
        }

        Logger.debug("MsgDatabaseHelper", "aNewMessages.iRandomString " + message.iRandomNumberString);

        int ret = 0;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.beginTransaction();

        if (sqLiteDatabase.insert("msgv1", null, message.getCV()) == -1) {
            ret = -1;
            sqLiteDatabase.endTransaction();
            return ret;
        } else {
            sqLiteDatabase.setTransactionSuccessful();
        }
        sqLiteDatabase.endTransaction();
        return ret;
    }

    /**
     * Stamps deliveryId onto every item and saves them in one outer transaction. Each
     * saveOrUpdateMessage call nests its own transaction inside this one. Ending the outer
     * transaction without setTransactionSuccessful after a -1 rolls back every row already saved
     * in the batch. A null or empty list returns 0 without opening the database.
     */
    public int appendMessages(ArrayList<ContentData.messageItem> messages, int deliveryId) {
        if (instance == null) return 0;

        if (messages == null) return 0;

        if (messages.isEmpty()) return 0;

        int ret = 0;

        Logger.info("MsgDatabaseHelper", "Appending new messages size=" + messages.size() + "deliveryID=" + deliveryId);

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.beginTransaction();

        for (ContentData.messageItem aNewMessages : messages) {
            aNewMessages.iDeliveryId = deliveryId;

            if (saveOrUpdateMessage(aNewMessages) == -1) {
                ret = -1;
                sqLiteDatabase.endTransaction();
                return ret;
            }
        }

        //close db
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
        return ret;
    }

    /**
     * Returns an empty list rather than null when there is no instance, no cursor or no rows.
     * Because date is a text column, ORDER BY sorts the formatted date strings lexicographically.
     */
    public ArrayList<ContentData.messageItem> getMessagesByDelivery(int deliveryId) {
        ArrayList<ContentData.messageItem> msgList = new ArrayList<ContentData.messageItem>();

        if (instance == null) {
            return msgList;
        }
        // Get the data repository in read mode
        SQLiteDatabase sQLiteDatabase = getReadableDatabase();

        String query = "SELECT * FROM " +
                "msgv1" +
                " WHERE delivery_id=" +
                deliveryId +
                " ORDER BY date ASC ";

        Cursor c = sQLiteDatabase.rawQuery(query, null);

        if (c == null) {
            return msgList;
        }

        if (c.getCount() == 0) {
            // Close the cursor
            c.close();
            return msgList;
        }

        ContentData cData = new ContentData();

        // We need to walk through the cursor and populate the results
        if (c.moveToFirst()) {
            do {
                // messageItem is an inner class of ContentData, so each row needs the ContentData
                // instance to construct it.
                msgList.add(cData.new messageItem(c));
            } while (c.moveToNext());
        }

        // Close the cursor
        c.close();
        return msgList;
    }

    /**
     * Only starts the service. The fetched list comes back through messageReceiver as
     * "getmessagelist", which stores it and broadcasts. The ids travel as strings.
     */
    public void requestMessageList(int uid, int deliveryId) {
        // Prepare explicit service intent to the API
        Intent serviceIntent = new Intent(ExpressApplication.getInstance().getAppContext(), BackgroundWebIntentService.class);
        serviceIntent.putExtra("api", "getmessagelist");
        serviceIntent.putExtra("uid", "" + uid);
        serviceIntent.putExtra("deliveryId", "" + deliveryId);
        serviceIntent.putExtra("tokenReq", true);

        // Start api service
        ExpressApplication.getInstance().getAppContext().startService(serviceIntent);
    }

    /**
     * The broadcast is sent only when exactly one row was deleted. If no rows or several rows
     * match the random string, listeners are not told.
     */
    public void deleteMessage(String randomString) {
        if (instance == null) {
            return;
        }

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.beginTransaction();

        int ret = sqLiteDatabase.delete(
                "msgv1",
                "randomString=?",
                new String[]{randomString});

        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
        Logger.debug("MsgDatabaseHelper", "ret " + ret);
        if (ret == 1) {
            Intent broadcastIntent = new Intent("com.valderix.fro.messagesUpdated");
            broadcastIntent.putExtra("success", true);
            broadcastIntent.putExtra("action", "delmessages");
            LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Post a new message to a user
     */
    public void postNewMessage(String msgString, int uid, int deliveryId, boolean base64Encode) {
        if (instance == null) return;

        String randomNumber = "" + uid;
        randomNumber += "_" + System.currentTimeMillis();

        ContentData cData = new ContentData();
        ContentData.messageItem message = cData.new messageItem();
        message.iId = 0; //message.iId=0 indicates that message
        //has not been uploaded to server

        message.iFromFriend = 0;
        message.iDeliveryId = deliveryId;
        message.iRandomNumberString = randomNumber;
        // Insert new message to local db

        message.iDate = DateHelper.getInstance().formatDate(System.currentTimeMillis(), false, null);
        // The same, possibly base64-encoded, text is stored locally and sent to the server.
        message.iMessage = base64Encode ? CommonUtil.base64Encode(msgString) : msgString;

        int ret = insertMessage(message);
        Logger.debug("MsgDatabaseHelper", "postNewMsg  ret " + ret);

        // This broadcast lets listeners show the pending message at once. The service below is
        // started even when the local insert failed.
        if (ret == 0) {
            Intent broadcastIntent = new Intent("com.valderix.fro.messagesUpdated");
            broadcastIntent.putExtra("success", true);
            broadcastIntent.putExtra("action", "sendmessage");
            LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).sendBroadcast(broadcastIntent);
        }
        // Send new message to the server

        // We can use this randomNumber to uniquely identify a message


        Intent serviceIntent = new Intent(ExpressApplication.getInstance().getAppContext(), BackgroundWebIntentService.class);
        serviceIntent.putExtra("api", "sendmessage");
        serviceIntent.putExtra("message", message.iMessage);
        serviceIntent.putExtra("uid", "" + uid);
        serviceIntent.putExtra("randomNumber", randomNumber);
        serviceIntent.putExtra("deliveryId", "" + deliveryId);
        serviceIntent.putExtra("tokenReq", true);

        // Start api service
        ExpressApplication.getInstance().getAppContext().startService(serviceIntent);
    }

    /**
     * Matches on delivery_id and messageId. A matching row is overwritten with every value from
     * getCV; otherwise a new row is inserted. Returns -1 only when that insert fails. It returns 0
     * after an update, after a successful insert, and when there is no instance or the item is
     * null.
     */
    public int saveOrUpdateMessage(ContentData.messageItem aNewMessages) {
        if (instance == null) {
            return 0;
        }
        if (aNewMessages == null) {
            return 0;
        }

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.beginTransaction();

        int ret = 0;

        int deliveryId = aNewMessages.iDeliveryId;

        // Both ids are ints concatenated straight into the SQL text.
        String query = "SELECT * FROM " +
                "msgv1" +
                " WHERE delivery_id=" + deliveryId +
                " AND messageId=" + aNewMessages.iId;

        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        // Set content values
        ContentValues contentValues = aNewMessages.getCV();

        // A null cursor falls through to the insert path, as does an empty result.
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                // Close the cursor
                cursor.close();
            } else {
                // Message already stored: update it instead of inserting
                sqLiteDatabase.update(
                        "msgv1",
                        contentValues,
                        "delivery_id=? AND messageId=?",
                        new String[]{"" + deliveryId, "" + aNewMessages.iId});

                cursor.close();
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                ret = 0;

                return ret;
            }
        }

        Logger.info("MsgDatabaseHelper", "new message=" + aNewMessages.iDate);

        // Insert the content values
        long rowId = sqLiteDatabase.insert("msgv1", null, contentValues);
        Logger.info("MsgDatabaseHelper", "Inserting new message to local db=" + rowId);

        if (rowId == -1) {
            ret = -1;
            sqLiteDatabase.endTransaction();
            return ret;
        } else {
            sqLiteDatabase.setTransactionSuccessful();
        }

        //close db
        sqLiteDatabase.endTransaction();
        return ret;
    }

    /**
     * Deletes every row for every delivery in one transaction and sends no broadcast.
     */
    public void clearMessages() {
        if (instance == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        sqLiteDatabase.delete("msgv1", null, null);
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    @Override
    public synchronized void close() {
        super.close();
        LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).unregisterReceiver(messageReceiver);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        if (instance == null) {
            return;
        }
        // Create the CREATE TABLE statement and execute it
        String messagesCreateStatement = "create table msgv1 (_id integer primary key autoincrement, messageId long , fromFriend integer , date text , message text , status integer , randomString text, delivery_id integer , friend_uid long )";

        sqLiteDatabase.execSQL(messagesCreateStatement);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (instance == null) {
            return;
        }
    }
}
