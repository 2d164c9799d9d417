package com.valderix.fro.apiUtil;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.UrlQueryUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BackgroundWebIntentService extends IntentService implements WebUtil.ResultListener{
	private WebUtil webUtil;
	/**
	 * Holds the extras of the intent being handled, and onError sends them back as "args". It is
	 * replaced for every intent.
	 */
	private HashMap<String, String> params;

	/**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
	public BackgroundWebIntentService() {
		super("BackgroundWebIntentService");
		webUtil = new WebUtil();
	}

	/**
	 * This is where web request is performed
	 * For more info please see
	 * {@link com.valderix.fro.apiUtil.WebUtil}
	 *
	 * You can retrieve the result in {@link BackgroundWebIntentService#onSuccess(String, String)} or {@link BackgroundWebIntentService#onError(String, int, int, String)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.i("BackgroundWebIntentService", "Received an intent: " + intent);
		Bundle bundle = intent.getExtras();
		// An intent with no extras sends no request and produces no broadcast.
		if(bundle == null) return;
		params = new HashMap<>();
		for (String s : bundle.keySet()) {
			// The reserved keys are read separately below. Every other extra is read with
			// getString, so a non-String extra is stored as null. overrideToken is not reserved,
			// so it also goes into params.
			if (s.equals("api") || s.equals("tokenReq") || s.equals("fileDataList")) {
				//These keys are reserved for intents
				continue;
			}
			params.put(s, bundle.getString(s));
			Logger.d("BackgroundWebIntentService", s + "="+bundle.getString(s));
		}
		String api = intent.getExtras().getString("api");
		ArrayList fileDataList = intent.getParcelableArrayListExtra("fileDataList");
		// A token is required unless the intent passes tokenReq=false.
		boolean tokenReq = intent.getExtras().getBoolean("tokenReq", true);
		String overrideToken = intent.getExtras().getString("overrideToken");
		webUtil.sendRequest(api, params, fileDataList, true, tokenReq, this);
	}

	/**
	 * When result load success, this method is called.
	 * Note that: This method is intended only for internal use.
	 *
	 * You can retrieve the result in this method
	 */
	@Override
	public void onSuccess(String op,String jsonString) {
		// Success and error share one action per op: op "login" gives
		// "com.valderix.fro.intentserviceApi_login". Receivers tell the two apart by the "success"
		// extra. Delivery stays inside this app's process.
		Intent completedWebLoadEvent = new Intent("com.valderix.fro.intentserviceApi_" + op);
		completedWebLoadEvent.putExtra("success", true);
		completedWebLoadEvent.putExtra("op", op);
		completedWebLoadEvent.putExtra("jsonString", jsonString);
		LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).sendBroadcast(completedWebLoadEvent);
		Logger.d("BackgroundWebIntentService", "LocalBroadcast op= com.valderix.fro.intentserviceApi_" + op);
		Logger.d("BackgroundWebIntentService", "finish load"+op+" success");
		Logger.d("BackgroundWebIntentService", "finish load"+op+"_____________"+jsonString);
	}

	/**
	 * This method called when error occurs
	 * Note that: This method is intended only for internal use.
	 *
	 * @param errorJsonMsg this implicitly explains why an error occurred
	 */
	@Override
	public void onError(String op, int genericErrorCode, int detailErrorCode, String errorJsonMsg) {
		// errors with detail code -3 are not broadcast
		if(detailErrorCode == -3){
			return;
		}

		Intent completedWebLoadEvent=new Intent("com.valderix.fro.intentserviceApi_" + op);
		completedWebLoadEvent.putExtra("op", op);
		completedWebLoadEvent.putExtra("success", false);
		completedWebLoadEvent.putExtra("genericErrorCode", genericErrorCode);
		completedWebLoadEvent.putExtra("detailErrorCode",detailErrorCode);
		completedWebLoadEvent.putExtra("errorJsonMsg", errorJsonMsg);
		// Sends the request params back as a query string so a receiver can see which call failed.
		completedWebLoadEvent.putExtra("args", UrlQueryUtil.toQueryString(params));
		LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).sendBroadcast(completedWebLoadEvent);

		Logger.d("BackgroundWebIntentService", "LocalBroadcast op= com.valderix.fro.intentserviceApi_" + op);

		Logger.d("BackgroundWebIntentService", "fail error load " + op + " code " + genericErrorCode + "detail code " + detailErrorCode);
	}

}
