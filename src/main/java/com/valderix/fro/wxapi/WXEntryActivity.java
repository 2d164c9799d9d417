/*
 * Activity that the app launches to send one WeChat request (a login authorization, a text share
 * or a webpage share) and that WeChat calls back into. launch packs the bundle, timeline flag and
 * mode into the intent. onCreate shows a spinner, reads them and checks that WeChat is installed
 * and, for the timeline, new enough. It then hands the intent to the SDK and starts shareTask on a
 * worker thread. The task sends the request, posts to handler and finishes the activity. WeChat's
 * reply arrives in onResp, which maps the error code to a result string and broadcasts it locally.
 */
package com.valderix.fro.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.util.BitmapUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;

/** 微信登录界面、分享界面 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	
	//weChat分享
	private IWXAPI api;
	private Bundle shareBundle;
	private Bitmap thumbnail;
	private ProgressDialog progressDialog;
	private String logTag = "weChat";
	//1: 分享到朋友圈
	private int scene; 
	/**
	 * 1 sends text, 2 requests auth login, and any other value shares a webpage; shareTask
	 * branches on it.
	 */
	private int shareContentWay;
	
	/**
	 * Created in onCreate on the main thread. It has no callback or handleMessage override, so the
	 * empty message the worker sends only has its send result logged.
	 */
	private Handler handler;

	private Runnable shareTask = new Runnable() {
		@Override
		public void run() {
			// Gives this new worker thread a Looper. Each run uses a fresh thread, so prepare is
			// called once per thread.
			Looper.prepare();

			if (shareContentWay == 2) {
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				// WeChat echoes the state back in its response; the millisecond timestamp makes
				// each request's value different.
				req.state = "demoapp_wechat_code" + System.currentTimeMillis();
				api.sendReq(req);
			} else if (shareContentWay == 1) {
				sendTextToWeChat();
			} else {
				sendWebpage();
			}

			Message msg = handler.obtainMessage();
			boolean bl = handler.sendMessage(msg);
			Logger.debug(logTag, "____bl______" + bl);
			// Finishing here also covers the auth branch, which does not finish on its own.
			finish();
		}
	};
	

	/**
	 *  @param shareBundle  bundle with KEYs defined in ShareBundleKeys.class
	 *  @param shareTimeLine false 不分享朋友圈; true 朋友圈
	 *  @param shareContentWay 1 文本; 2 微信授权登录; 其他 网页
	 */
	public static void launch(Context context, Bundle shareBundle, boolean shareTimeLine, int shareContentWay) {
		// A null context does nothing. shareTimeLine travels as 1 or 0 under "weichat", the value
		// that scene is later compared with.
		if (context == null)
			return;

		Intent intent = new Intent(context, WXEntryActivity.class);
		intent.putExtra("share", shareBundle);
		intent.putExtra("weichat", shareTimeLine?1:0);
		intent.putExtra("shareContentWay", shareContentWay);
		context.startActivity(intent);
	}


	private void sendTextToWeChat() {
		if (shareBundle == null)
			return;

		// Joins title, description and link with single spaces. A missing key appends the text
		// "null", e.g. title "Hi", no description and link "x" give "Hi null x".
		StringBuilder sb = new StringBuilder();
		sb.append(shareBundle.getString(ShareBundleKeys.KEY_TITLE)).append(" ")
		.append(shareBundle.getString(ShareBundleKeys.KEY_DESCRIPTION)).append(" ")
		.append(shareBundle.getString(ShareBundleKeys.KEY_LINK));
		
		String msg = sb.toString();

		// 初始化一个WXTextObject对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = msg;

		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msgObj = new WXMediaMessage();
		msgObj.mediaObject = textObj;
		msgObj.description = msg;

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The timestamp gives each request a distinct transaction id.
		req.transaction = "text" + System.currentTimeMillis();
		req.message = msgObj;
		// scene 1 selects the timeline and anything else selects the chat session; launch only
		// ever stores 0 or 1.
		req.scene = (scene == 1) ? 1 : 0;

		boolean b = api.sendReq(req);
		Logger.debug(logTag, "____sendReq______" + b);
		finish();

	}


	private void showProgressDialog() {

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.CustomerProgressBarStyle);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
        // On back-key press-down while showing, dismisses the spinner and finishes the activity.
        // The dialog is not cancelable, so this is the only back-key exit.
        progressDialog.setOnKeyListener((dialtemp, keyCode, event) -> {
            Logger.info(logTag, "(event==" + String.valueOf(event));
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && progressDialog!=null
            		&&progressDialog.isShowing()) {
                progressDialog.dismiss();
                finish();
            }
            return false;
        });
		progressDialog.show();
	}

	
	private void hideProgressDialog() {
		// Posted to the UI thread so callers on any thread can use it.
		this.runOnUiThread(() -> {
            if (progressDialog != null)
        		progressDialog.dismiss();
        });
	}
	
	
	/** 分享链接 */
	public void sendWebpage() {
		if (shareBundle == null)
			return;

		String title = shareBundle.getString(ShareBundleKeys.KEY_TITLE);
		String description = shareBundle.getString(ShareBundleKeys.KEY_DESCRIPTION);
		String link = shareBundle.getString(ShareBundleKeys.KEY_LINK);
		String imageUrl = shareBundle.getString(ShareBundleKeys.KEY_THUMBNAIL);
		boolean isFilePath = shareBundle.getBoolean(ShareBundleKeys.KEY_IS_FILE_PATH, false);
		int iResouceId = shareBundle.getInt(ShareBundleKeys.KEY_ICON_RES_ID, -1);

		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		// 填写网页的url
		webpage.webpageUrl = link;

		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webpage);

		// 填写网页标题、描述、位图
		msg.title = (scene == 1) ? (title + "  " + description) : title;
		// On the timeline, msg.title already carries the description after two spaces, e.g. "Sale"
		// and "Today" become "Sale  Today"; chat shares keep the title alone.
		msg.description = description;

		Logger.debug(logTag, "____imageUrl______" + imageUrl);
		Logger.debug(logTag, "____isFilePath_____" + isFilePath);
		Logger.debug(logTag, "____iResouceId_____" + iResouceId);
		Logger.debug(logTag, "____link_____" + link);
		
		// Exactly one source is decoded. BitmapFactory returns null rather than throwing when a
		// file, resource or stream cannot be decoded.
		Bitmap bitmap;
		try {
			//按设置的优先级选择分享的图片
			if (isFilePath) {
				String imageFilePath = shareBundle.getString(ShareBundleKeys.KEY_IMAGE_FILE_PATH);
				bitmap = BitmapFactory.decodeFile(imageFilePath);
				
			} else if (iResouceId != -1) {
				bitmap = BitmapFactory.decodeResource(getResources(), iResouceId);

			} else if (imageUrl != null && !imageUrl.isEmpty()) {
				// sendWebpage is only called from shareTask, so this network read runs off the
				// main thread. try-with-resources closes the stream.
				URL picUrl = new URL(imageUrl);
				try (InputStream in = picUrl.openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				}
				
			} else {
				bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
			}
			
			// 压缩缩略图
			thumbnail = BitmapUtil.getInstance().compressToSize(bitmap, 32.0);
			// Kept in a field so onDestroy can recycle it after the request is sent.
			msg.setThumbImage(thumbnail);

			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "webpage" + System.currentTimeMillis();
			req.message = msg;
			req.scene = (scene == 1) ? 1 : 0;

			boolean b = api.sendReq(req);
			Logger.debug(logTag, "____sendReq______" + b);
		} catch (Exception e) {
			Logger.debug(logTag, "____e______" + e);
			// Any failure, from a malformed URL to the download, the compression or the send,
			// shows one toast, and the activity still finishes below.
			ViewHelper.getInstance().showToast(getString(R.string.share_code_failed));
			e.printStackTrace();
		}
		finish();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo_main);

		// The spinner appears before any check, and every early exit below hides it.
		showProgressDialog();

		shareBundle = getIntent().getBundleExtra("share");
		// Absent extras default to 0, which means the chat scene and webpage mode.
		scene = getIntent().getIntExtra("weichat", 0);
		shareContentWay = getIntent().getIntExtra("shareContentWay", 0);
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		if (!api.isWXAppInstalled()) {
			ViewHelper.getInstance().showToast(getString(R.string.invalid_wechat_app));
			hideProgressDialog();
			finish();
			return;
		}

		// Timeline sharing needs a support value above this threshold. Below it the activity
		// hides the dialog and finishes without starting the share.
		int wxSdkVersion = api.getWXAppSupportAPI();
		// 0x21020001
		if (wxSdkVersion <= 553779201 && scene == 1) {
			ViewHelper.getInstance().showToast("wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\ntimeline not supported");
			hideProgressDialog();
			finish();
			return;
		}

		// Lets the SDK route a launch that carries a WeChat callback to onReq or onResp.
		api.handleIntent(getIntent(), this);

        if (handler == null)
            handler = new Handler();

        // Started last so that api, shareBundle, scene, shareContentWay and handler are all set
        // before shareTask reads them.
        Thread thread = new Thread(shareTask);
		thread.start();
	}

	@Override
	protected void onDestroy() {
		if(progressDialog != null){			
			progressDialog.dismiss();
		}		
		super.onDestroy();
		
		// Only sendWebpage sets the thumbnail, so this is null after text or auth requests.
		if(thumbnail != null){
			thumbnail.recycle();
			thumbnail = null;			
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest callback.
		setIntent(intent);
		api.handleIntent(intent, this);

		Logger.debug(logTag, "__________onNewIntent");
	}

	@Override
	public void onReq(BaseReq req) {
		Logger.debug(logTag, "__________onReq");
		// No request type is handled; every request is only logged.
		switch (req.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
	    // Every reply, auth or share, goes out on the sharesuccess action with "1" for success,
	    // "0" for user cancel and "-1" otherwise. Only a successful auth reply adds authReqCode.
	    Intent intent = new Intent("com.valderix.fro.sharesuccess");
		String result;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "1";
			if( resp instanceof SendAuth.Resp){
			    String code = ((SendAuth.Resp)resp).code;
			    Logger.debug(logTag, "onResp code = " + code);
			    intent.putExtra("authReqCode", code);
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "0";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "-1";
			break;
		default:
			result = "-1";
			break;
		}		
		
        intent.putExtra("sharesuccess", result);

		Logger.debug(logTag, "______resp________" + resp);
		intent.putExtra("share_where", "shareWechat");
		LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).sendBroadcast(intent);
	}
	
	

}
