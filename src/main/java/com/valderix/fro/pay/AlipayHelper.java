/*
 * Runs an Alipay payment away from the calling thread and reports the result back on it. pay()
 * builds a Handler bound to the caller's Looper, then starts a thread that makes the blocking
 * PayTask.payV2 call and posts the result map back as a message. The handler turns the result
 * status into a toast and one PayCallback call, so pay() must be called on a thread that has a
 * Looper.
 */
package com.valderix.fro.pay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.valderix.fro.R;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;

import java.util.Map;

public class AlipayHelper {
	protected static final String TAG = "AlipayHelper";
	public static void pay(final FragmentActivity activity, final String orderInfo, final PayCallback callback) {

		final int SDK_PAY_FLAG = 1;
		// Handler(Callback) binds to the current thread's Looper, so handleMessage and every
		// callback run on the thread that called pay. On a thread with no Looper, this constructor
		// throws.
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				switch (message.what) {
					case SDK_PAY_FLAG:
						PayResult payResult = new PayResult((Map<String, String>) message.obj);
						Logger.d(TAG,"resultInfo======="+payResult.toString());
						String resultInfo = payResult.getResult();
						Logger.d(TAG,"resultInfo======="+resultInfo);
						String resultStatus = payResult.getResultStatus();
						Logger.d(TAG,"resultStatus======="+resultStatus);
						// 判断resultStatus 为9000则代表支付成功
						if (TextUtils.equals(resultStatus, "9000")) {
							ViewHelper.getInstance().showToast(activity.getString(R.string.alipay_pay_success));
							if(callback!=null){
								callback.onSuccess();
							}
						} else if (TextUtils.equals(resultStatus, "8000")) {
							ViewHelper.getInstance().showToast(activity.getString(R.string.alipay_pay_confirmation));
							if(callback!=null){
								callback.onConfirming();
							}
						} else {
							// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
							if(callback!=null){
								// Every status other than 9000 or 8000 reaches onFailure, which
								// runs before the toast. Statuses 6001 and 6002 get their own
								// messages, and all others get the generic failure text.
								callback.onFailure();
							}
							if (TextUtils.equals(resultStatus, "6001")) {
								ViewHelper.getInstance().showToast(activity.getString(R.string.alipay_pay_cancel));
							}else if(TextUtils.equals(resultStatus, "6002")){
								ViewHelper.getInstance().showToast(activity.getString(R.string.alipay_pay_network_error));
							} else {
								ViewHelper.getInstance().showToast(activity.getString(R.string.alipay_pay_failed));
							}
						}
						break;
					default:
						break;
				}
				// Returning false lets Handler go on to its own handleMessage, which does nothing
				// here.
				return false;
			}
		});

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// Prepares a Looper on this worker thread but never starts it looping.
				Looper.prepare();
				PayTask alipay = new PayTask(activity);
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Message message = new Message();
				message.what = SDK_PAY_FLAG;
				message.obj = result;
				handler.sendMessage(message);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	public interface PayCallback{
		void onSuccess();
		void onFailure();
		void onConfirming();
	}
}
