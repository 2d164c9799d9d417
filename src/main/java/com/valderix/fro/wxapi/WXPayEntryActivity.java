/*
 * Receives WeChat payment callbacks: onCreate and onNewIntent hand the intent to the SDK, and
 * onResp rebroadcasts a payment reply's error code locally under ACTION_PAY_RESULT before
 * finishing.
 */
package com.valderix.fro.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.util.Logger;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	public static String ACTION_PAY_RESULT = "com.valderix.fro.wxpayapiresult";
	
    private IWXAPI api;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");        
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent keeps getIntent in step with the newest callback.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {		
	}

	@Override
	public void onResp(BaseResp resp) {
		Logger.info("wxPays", "onPayFinish, errCode = " + resp.errCode);
		//ConstantsAPI.COMMAND_PAY_BY_WX == 5
		if (resp.getType() == 5) {
			Intent intent = new Intent(ACTION_PAY_RESULT);
			// Receivers read errCode; the SDK reports 0 for success and negative codes for cancel
			// or failure.
			intent.putExtra("errCode", resp.errCode);
			
			LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).sendBroadcast(intent);			
		}		
		// Finishes after any reply, including the types that are not broadcast.
		finish();
	}

}
