/*
 * Fetches the courier-side detail for one delivery and re-sends the receiver's sign SMS, both
 * through the shared WebUtil. An order request needs a location. Until the location listener has
 * delivered one, a request is parked as a single pending callback and replayed when a location
 * arrives. The loading and smsSending flags drop overlapping calls instead of queueing them, and
 * each flag is cleared in both the success and the error handler before results are reported.
 */
package com.valderix.fro.expressUser.orderdetail;

import android.support.annotation.NonNull;

import com.amap.api.maps.model.LatLng;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;

public class OrderDetailLoader {
    interface OrderDetailCallback {
        void onSuccess(ContentData.ExpressOrderInfo orderInfo);

        void onFailed();
    }

    private final String logTag = this.getClass().getSimpleName();
    private boolean loading = false;
    private boolean smsSending = false;
    /**
     * Set when a request arrives before any location; only the latest callback is kept, so an
     * earlier waiting caller is replaced.
     */
    private boolean pendingRequest;
    private OrderDetailCallback pendingCallback;
    private ContentData.ExpressOrderInfo orderInfo;
    private LatLng location;
    private WebUtil webUtil;
    private int deliveryId;

    OrderDetailLoader(@NonNull WebUtil clientWebUtil, int deliveryId, OrderLocationListener locationListener) {
        webUtil = clientWebUtil;
        this.deliveryId = deliveryId;
        // Every location update is stored, but a parked request is replayed only once, because
        // pendingRequest is cleared after the replay.
        locationListener.addListener(location -> {
            this.location = location;
            if (pendingRequest && pendingCallback != null) {
                requestOrderDetail(pendingCallback);
                pendingRequest = false;
            }
        });
    }

    void requestOrderDetail(@NonNull OrderDetailCallback callback) {
        if (location == null) {
            pendingRequest = true;
            pendingCallback = callback;
        } else {
            // A call made while a request is in flight returns without calling its callback.
            if (loading) {
                return;
            }
            Logger.log(logTag, "Requesting order detail");
            loading = true;
            HashMap<String, String> argMap = new HashMap<>();
            argMap.put("deliveryId", String.valueOf(deliveryId));
            argMap.put("lat", String.valueOf(location.latitude));
            argMap.put("lon", String.valueOf(location.longitude));
            webUtil.sendRequest("couriergetorderdetail",
                    argMap, null, true, true, new WebUtil.ResultListener() {
                        @Override
                        public void onError(String api, int responseCode, int retCode, String errString) {
                            Logger.logError(logTag, String.format(Locale.CHINA,
                                    "\tAPI:%s, \n\tgenericErrorCode: %d, \n\tdetailErrorCode: %d, \n\terrorJsonMsg: %s",
                                    api, responseCode, retCode, errString));
                            loading = false;
                            callback.onFailed();
                            // Response code -1111111 skips the shared error display, so it ends
                            // with only the log entry and onFailed.
                            if (responseCode != -1111111) {
                                ErrorHandler.showError(responseCode, errString);
                            }
                        }

                        @Override
                        public void onSuccess(String api, String data) {
                            Logger.log(logTag, data);
                            loading = false;
                            // The parsed order info is kept in orderInfo as well as passed to the
                            // callback.
                            ResultData.ExpressOrderDetail result = new Gson().fromJson(data, ResultData.ExpressOrderDetail.class);
                            orderInfo = result.iOrderInfo;
                            callback.onSuccess(orderInfo);
                        }
                    });
        }
    }

    interface ResendSmsCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * Returns false, without calling the callback, while a send is already running. Otherwise it
     * returns true once the request is sent, and the outcome arrives later as a toast. The
     * delivery id comes from the caller, not from the one given at construction.
     */
    boolean sendResendSms(int deliveryId, @NonNull ResendSmsCallback callback) {
        if (!smsSending) {
            smsSending = true;
            HashMap<String, String> map = new HashMap<>();
            map.put("deliveryId", String.valueOf(deliveryId));
            webUtil.sendRequest("sendsignsms",
                    map, null, true, true, new WebUtil.ResultListener() {
                        @Override
                        public void onError(String api, int responseCode, int retCode, String errString) {
                            smsSending = false;
                            // Response code -2007 gets its own toast and a false result; other
                            // errors only show a generic failure toast.
                            if (responseCode == -2007) {
                                callback.onResult(false);
                                ViewHelper.getInstance().showToastRes(R.string.expressOrderOptionResendCodeTooMany);
                            } else {
                                ViewHelper.getInstance().showToastRes(R.string.expressOrderOptionResendCodeFail);
                            }
                        }

                        @Override
                        public void onSuccess(String api, String data) {
                            smsSending = false;
                            ViewHelper.getInstance().showToastRes(R.string.expressOrderOptionResendCodeSuccess);
                            callback.onResult(true);
                        }
                    });
            return true;
        }
        return false;
    }
}
