/*
 * Runs the order payment page: it shows the original price, the coupon deduction and the amount to
 * pay, lets the user choose a payment method and a coupon, and counts down on the confirm button
 * until the payment deadline. Confirming posts a "paymentfororder" request; onSuccess then either
 * finishes at once (transaction type 4 or no amount due) or passes the result to handlePayOrder,
 * which asks the server for an Alipay signature or sends a WeChat Pay request. Alipay results come
 * back through the AlipayHelper callback, and WeChat results through a local broadcast that
 * payResultReceiver handles. The fields allPostage, realPostage, payType, selectedCoupon and
 * couponApplied are shared by the click handlers, the request builder and the error handler.
 * onResume starts the countdown, onPause stops it, and the attached flag makes late callbacks
 * return early.
 */
package com.valderix.fro.user.payment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.BackgroundWebIntentService;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.pay.AlipayHelper;
import com.valderix.fro.user.coupon.UserCouponMain;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.wxapi.WXPayEntryActivity;
import com.valderix.fro.widget.CommonAlertDialog;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Model: 支付界面的主页面
 */
public class UserPaymentMain extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener {
    private String logTag = UserPaymentMain.class.getSimpleName();

    /**
     * Host activity, cast in onCreate; it pops this page after success, on the overtime dialog, on
     * the not-certain dialog and on back.
     */
    private ContentHost container;

    /**
     * Set in onAttach and cleared in onDetach. The countdown runnable and the WeChat receiver
     * return early while it is false, because they call getString and touch views, which need an
     * attached fragment.
     */
    private boolean attached;
    private View rootView;              // 页面整体视图
    private TextView servicePriceTv;    // 服务费
    private ImageView payWayImv;        // 支付方式
    private View couponView;            // 优惠券整体视图
    private TextView couponPriceTv;     // 优惠券价格
    private TextView totalPriceTv;      // 合计
    private Button certainBtn;          // 确认支付
    /**
     * Shown together with the loading indicator during a request. Its touch listener consumes
     * every touch, so the page below cannot be tapped while it is visible.
     */
    private View matchUtilView;         // 过渡视图
    /**
     * Taken from the paymentfororder response, and sent to cancelpaymentorder when a payment fails
     * or is cancelled.
     */
    private String transactionId;       // 交易ID
    private int deliveryOrderId;        // 订单ID
    /**
     * Price before any coupon. Every coupon calculation starts again from this value, so picking a
     * second coupon replaces the first and never stacks on it.
     */
    private BigDecimal allPostage;      // 原总价
    /**
     * Amount sent as "postage" in requestPayment and shown as the total. It is recomputed whenever
     * a coupon is picked and reset to allPostage on coupon errors.
     */
    private BigDecimal realPostage;     // 实际支付
    private boolean isNewActivity;

    /**
     * Sent as discountId only while couponApplied is also true.
     */
    private ContentData.CouponItem selectedCoupon;      // 用户选择的优惠券

    /**
     * Only onError sets this, for codes -9001, -10003 and -10002. Coupon-row clicks return at once
     * while it is false, and requestPayment leaves out discountId.
     */
    private boolean couponApplied;      // 是否已添加优惠券的标识

    /** 微信支付相关 */
    private IWXAPI wxApi;
    /**
     * A non-null value means payResultReceiver is registered. handlePayOrder uses it to register
     * only once, and onDestroy uses it to unregister exactly once.
     */
    private IntentFilter wxResultFilter;
    /**
     * Request code for the payment-method picker; onActivityResult ignores results with any other
     * code.
     */
    private final int REQUEST_CODE_PAY = 515;

    /**
     * Matches the icons in updatePayWayIcon: 1 Alipay, 2 WeChat, 3 wallet, 4 coin. It is sent as
     * transactionType and as the analytics payType.
     */
    private int payType = 1;   // 当前支付方式

    /** 支付倒计时相关 */
    private boolean counting;
    /**
     * Deadline string from the arguments; when it is null or blank, no countdown runs.
     */
    private String endTime;                     // 支付倒计时的到时时间
    /**
     * Also read by the back button. Without a countdown it stays 0, so back on a page opened as a
     * new activity finishes that activity.
     */
    private int remainingSeconds;               // 剩余支付时间
    private Handler handler;
    private Runnable countdownRunnable;


    /**
     * The runnable is built once, so stopCountdown can remove the same instance that was posted.
     * Each run shows the remaining seconds, decrements them and reposts after 1000 ms. Starting
     * from 3, the button shows 3, 2 and 1; the fourth run sees 0, disables the button and shows
     * the overdue text.
     */
    public UserPaymentMain() {
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (counting) {
                    if (!attached) return;
                    // After the timeout, stopCountdown clears counting. A later onResume
                    // recomputes from the same endTime, finds the deadline past and ends up here
                    // again.
                    if (remainingSeconds <= 0) {
                        ViewHelper.getInstance().showToast(getString(R.string.userOrder_overPayTime));
                        certainBtn.setClickable(false);
                        certainBtn.setEnabled(false);
                        certainBtn.setText(getString(R.string.userOrder_overPayTime));
                        stopCountdown();
                    } else {
                        certainBtn.setText(getString(R.string.user_payment_seconds, remainingSeconds + ""));
                        remainingSeconds--;
                        if (handler != null) handler.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    /**
     * 本方法用于fragment的创建,
     * 向fragment注入订单参数,
     *
     * @param deliveryOderID   订单ID
     * @param allPostage       总费用
     * @param realPostage      用户最终实际支付费用
     * @param iEndTime         倒计时的结束时间
     * @param isNewActivity    isNewActivity
     */
    public static UserPaymentMain newInstance(int deliveryOderID, String allPostage, String realPostage, String iEndTime, boolean isNewActivity) {
        // Stores the order id, both prices as strings, the deadline and the new-activity flag.
        // onCreate reads them back under the same keys, and the price strings must parse as
        // BigDecimal there.
        UserPaymentMain payWay = new UserPaymentMain();

        Bundle args = new Bundle();
        args.putInt("deliveryOderID", deliveryOderID);
        args.putString("allPostage", allPostage);
        args.putString("realPostage", realPostage);
        args.putString("iEndTime", iEndTime);
        args.putBoolean("isNewActivity", isNewActivity);
        payWay.setArguments(args);

        return payWay;
    }

    /**
     * 用于组织支付宝SDK支付所需的支付订单请求参数
     */
    private String buildAlipaySignContent(String subject, String body, String total_amount, String out_trade_no) {
        // Builds the biz-content JSON by plain string concatenation, in a fixed field order with a
        // 3-minute timeout. For example, amount "12.5" and order "A1" give
        // {"timeout_express":"3m","product_code":"QUICK_MSECURITY_PAY","total_amount":"12.5",...,"out_trade_no":"A1"}.
        StringBuilder builder = new StringBuilder();
        builder.append("{\"timeout_express\":\"" + "3m\"");

        String prefix = ",\"product_code\":\"QUICK_MSECURITY_PAY\"";
        builder.append(prefix);
        prefix = ",\"total_amount\":\"" + total_amount + "\"";
        builder.append(prefix);
        prefix = ",\"subject\":\"" + subject + "\"";
        builder.append(prefix);
        prefix = ",\"body\":\"" + body + "\"";
        builder.append(prefix);
        prefix = ",\"out_trade_no\":\"" + out_trade_no + "\"";
        builder.append(prefix);
        builder.append("}");
        return builder.toString();
    }

    private void requestPayment(final String transactionType) {
        // The overlay stays up until onError, onPaySuccess or showPayFailOrCancelDialog hides it
        // or leaves the page.
        matchUtilView.setVisibility(View.VISIBLE);
        showLoading(rootView,R.id.userPay_main_matchUtilView);

        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("payType", String.valueOf(payType));
        CommonUtil.trackEvent("userRequest_order_pay", eventMap);

        Map<String, String> params = new HashMap<>();
        params.put("deliveryId", deliveryOrderId + "");
        // A coupon picked before couponApplied is set is not sent.
        if (selectedCoupon != null && couponApplied) {
            params.put("discountId", selectedCoupon.iUDiscountId + "");
        }
        Logger.debug(logTag,"BigDecimal postage====" + allPostage);
        // The amount goes out in plain form without trailing zeros: 12.50 becomes "12.5", and 100
        // stays "100" instead of "1E+2".
        params.put("postage", realPostage.stripTrailingZeros().toPlainString());
        params.put("transactionType", payType + "");
        // The response arrives in onSuccess or onError with api "paymentfororder".
        webUtil.sendRequest("paymentfororder", params, null, true, true, this);
    }

    private void showPayFailOrCancelDialog(String error) {
        // Hides the overlay and shows a dialog only when a message is given; the Alipay failure
        // path passes null, so it gets no dialog. In every case it asks the server to cancel the
        // payment by transactionId.
        Logger.info(logTag, "showPayFailOrCancelDialog====" + error);
        matchUtilView.setVisibility(View.GONE);
        hideLoading();
        if (error != null) {
            CommonAlertDialog dialog = new CommonAlertDialog(
                    getActivity(), false,
                    null, error,
                    null, getString(R.string.certain)
            );
            dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {
                    // Empty
                }

                @Override
                public void onRightClick() {
                    // empty
                }
            });
            dialog.show();
        }
        cancelPaymentOrder();
    }

    private boolean isWechatAvailable() {
        // 微信通联信息
        wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);
        // Returns true only when WeChat is installed and supports the pay API. It also replaces
        // wxApi, so handlePayOrder reuses this instance and skips its own creation and
        // registerApp.
        return wxApi.isWXAppInstalled() && wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;
    }

    private void updatePayWayIcon() {
        // Any payType outside 1 to 4 leaves the current icon unchanged.
        if (payType == 4) {
            ViewHelper.getInstance().setBackgroundImage(payWayImv, R.drawable.user_pay_coin);
        } else if (payType == 1) {
            ViewHelper.getInstance().setBackgroundImage(payWayImv, R.drawable.user_pay_alipay);
        } else if (payType == 2) {
            ViewHelper.getInstance().setBackgroundImage(payWayImv, R.drawable.user_pay_wx);
        } else if (payType == 3) {
            ViewHelper.getInstance().setBackgroundImage(payWayImv, R.drawable.user_pay_wallet);
        }
    }

    private void cancelPaymentOrder() {
        // Sends the cancel request through the background service on the application context, so
        // it does not depend on this fragment's activity.
        Intent serviceIntent = new Intent(ExpressApplication.getInstance().getAppContext(), BackgroundWebIntentService.class);
        serviceIntent.putExtra("transactionId", transactionId + "");
        serviceIntent.putExtra("api", "cancelpaymentorder");
        serviceIntent.putExtra("tokenReq", true);
        ExpressApplication.getInstance().getAppContext().startService(serviceIntent);
    }

    private void showNotCertainDialog() {
        // Used when Alipay reports the result as still confirming. The confirm button pops the
        // page without the success toast.
        String message = getString(R.string.alipay_progress_notCertain);
        CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false, message, null, null, getString(R.string.certain));
        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {
                // empty
            }

            @Override
            public void onRightClick() {
                container.popFragment();
            }
        });
        dialog.show();
    }

    private void onPaySuccess() {
        ViewHelper.getInstance().showToast(getString(R.string.alipay_pay_success));
        // The pop is posted on the root view with a 10 ms delay instead of running inside the
        // calling callback.
        rootView.postDelayed(() -> container.popFragment(), 10 );
    }

    /**
     * 本方法用于获得支付时效倒计时。
     * 倒计时的结束时间一般从服务端获得，如果服务端没返回结束时间，则不进行倒计时
     */
    private void startCountdown() {
        // With no deadline, the button shows the plain pay label, and remainingSeconds keeps its
        // current value.
        if (endTime == null || endTime.trim().length() == 0) {
            certainBtn.setText(getString(R.string.user_payment_go));
            return ;
        }
        // Stops a second resume from posting the runnable twice.
        if (counting) return ;
        counting = true;

        //将服务端返回的倒计时结束时间转化为本地时间
        String localTime = DateHelper.getInstance().convertDateToLocal(endTime, null, null);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = sdf.parse(localTime);
            long millisecond = date.getTime() - System.currentTimeMillis();      //单位毫秒
            // A deadline 90,500 ms away gives 90 seconds. If parsing fails, the old value is kept
            // and the runnable is still posted, so with 0 it times out on its first run.
            remainingSeconds = (int) millisecond / 1000 ;
        } catch (ParseException e) {
            Logger.debug(logTag, "ParseException");
            e.printStackTrace();
        }

        // The handler is created lazily on the thread that calls onResume, so the runnable runs
        // there.
        if (handler == null) handler = new Handler();
        handler.post(countdownRunnable);
    }

    private void stopCountdown() {
        // Clearing the flag also stops a run that is already queued, because run checks counting
        // first.
        counting = false;
        if (handler != null) {
            if (countdownRunnable != null) handler.removeCallbacks(countdownRunnable);
        }
    }

    /**
     * Continues the payment after paymentfororder. Type 1 requests an Alipay signature, and type 2
     * hands the server's prepay fields to the WeChat SDK. The overlay stays visible until the
     * matching result callback.
     */
    public void handlePayOrder(ResultData.getOderPay payOrder) {
        matchUtilView.setVisibility(View.VISIBLE);
        showLoading(rootView,R.id.userPay_main_matchUtilView);

        if (payOrder.iTransactionType == 1) {
            // The subject and body are a localized prefix followed by the order code.
            String desc = getString(R.string.alipay_pay_bingereceipt) + payOrder.iOrderformCode;
            if (ExpressApplication.getInstance().ready) {
                // When the application's ready flag is set, the amount sent for signing is
                // replaced with 0.01.
                payOrder.iPostage = "0.01";
            }
            Map<String, String> params = new HashMap<>();
            Logger.debug(logTag,"rGet----" + payOrder.iPostage);
            String signContent = buildAlipaySignContent(desc, desc , payOrder.iPostage + "" , payOrder.iOrderformCode);
            params.put("signContent", signContent);
            params.put("isRecharge", "0");
            webUtil.sendRequest("alipaysign", params, null, true, true, this);
        } else if (payOrder.iTransactionType == 2) {

            // Registers the receiver once per fragment; onDestroy unregisters it.
            if (wxResultFilter == null) {
                wxResultFilter = new IntentFilter();
                wxResultFilter.addAction(WXPayEntryActivity.ACTION_PAY_RESULT);
                LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext())
                        .registerReceiver(payResultReceiver, wxResultFilter);
            }
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(getActivity(), null);
                wxApi.registerApp("YOUR_WECHAT_APP_ID");
            }
            PayReq request = new PayReq();
            request.appId = "YOUR_WECHAT_APP_ID";
            request.partnerId = "YOUR_WECHAT_PARTNER_ID";
            request.prepayId = payOrder.iPrepayid;
            // The SDK expects the literal package value "Sign=WXPay"; the other signed fields come
            // from the server.
            request.packageValue = "Sign=WXPay";
            request.nonceStr = payOrder.iNoncestr;
            request.timeStamp = payOrder.iTimestamp;
            request.sign = payOrder.iSign;
            // The result comes back as a local broadcast handled by payResultReceiver.
            wxApi.sendReq(request);
        }
    }

    @Override
    public void onError(String api, int code, int statusCode, String description) {
        matchUtilView.setVisibility(View.GONE);
        hideLoading();

        if (code == -10004) {
            CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false, null, getString(R.string.invalid_payWay_paymentOvertime), null, getString(R.string.certain));
            dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {
                    // empty
                }

                @Override
                public void onRightClick() {
                    container.popFragment();
                }
            });
            dialog.show();
        } else if (code == -20003) {
            ViewHelper.getInstance().showToast(getString(R.string.invalid_payWallet_notEnough));
        } else if (code == -9001 || code == -10003 || code == -10002) {
            ViewHelper.getInstance().showToast(getString(R.string.invalid_payCoupon_discount));
            couponView.setVisibility(View.VISIBLE);
            couponApplied = true;
            realPostage = allPostage;
            String priceStr = getString(R.string.user_payment_priceStr, realPostage.stripTrailingZeros().toPlainString());
            totalPriceTv.setText(priceStr);
        } else {
            // Any other code goes to the shared ErrorHandler.
            ErrorHandler.showError(code, description);
        }

    }

    @Override
    public void onSuccess(String api, String aJSONString) {
        Logger.debug(logTag, "aJSONString___" + aJSONString);
        Gson gson = new Gson();
        if (api.equals("paymentfororder")) {
            ResultData.getOderPay payOrder = gson.fromJson(aJSONString, ResultData.getOderPay.class);
            transactionId = payOrder.iTransactionId;

            // Type 4 needs no third-party step. The stored recharge balance is refreshed when one
            // is returned, and the payment counts as done.
            if (payOrder.iTransactionType == 4) {
                if (payOrder.iRechargeBalance != null) SessionUtil.getInstance().setRechargeInfo(payOrder.iRechargeBalance, payOrder.iHandsel);
                onPaySuccess();
            } else {
                // A missing amount or one of zero or less, such as "0.00", counts as paid;
                // anything above zero goes on to handlePayOrder.
                if (payOrder.iPostage == null || (new BigDecimal(payOrder.iPostage).floatValue() <= 0)) onPaySuccess();
                else handlePayOrder(payOrder);
            }
        } else if (api.equals("alipaysign")) {
            ResultData.getAliPayOrderSign aliSign = gson.fromJson(aJSONString, ResultData.getAliPayOrderSign.class);
            // Success pops the page, failure cancels the order with no dialog, and confirming
            // shows the not-certain dialog.
            AlipayHelper.pay(getActivity(), aliSign.iSign, new AlipayHelper.PayCallback() {
                @Override
                public void onSuccess() {
                    onPaySuccess();
                }

                @Override
                public void onFailure() {
                    showPayFailOrCancelDialog(null);
                }

                @Override
                public void onConfirming() {
                    showNotCertainDialog();
                }
            });
        }
    }

    /**
     * Receives the WeChat result broadcast. errCode 0 is success, -1 is failure and -2 is cancel,
     * and the last two also cancel the order.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(logTag, "paysuccess");
            // A missing extra gives 100, which matches no branch, so nothing happens.
            int aErrCode = intent.getIntExtra("errCode", 100);
            Logger.debug(logTag, "errCode____" + aErrCode);
            // 此时没有attach
            if (!attached) {
                return;
            }
            if (aErrCode == 0) {
                onPaySuccess();
            } else if (aErrCode == -1) {
                showPayFailOrCancelDialog(getString(R.string.alipay_pay_failed));
            } else if (aErrCode == -2) {
                showPayFailOrCancelDialog(getString(R.string.alipay_pay_cancel));
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(logTag, "onActivityResult ____requestCode===" + requestCode + "___data===" + data);

        // 通过支付途径返回
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PAY) {
            if (data == null) {
                return;
            }
            payType = data.getIntExtra("selPayWayMode", 2);
            updatePayWayIcon();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // attach
        attached = true;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.userPay_main_naviLeftBtn:
                // When no time is left and the page was opened as a new activity, the whole
                // activity finishes instead of popping one fragment.
                if (remainingSeconds <= 0 && isNewActivity) {
                    getActivity().finish();
                } else {
                    container.popFragment();
                }
                break;
            case R.id.userPay_main_certainBtn:
                // WeChat is checked before any request is sent, so no order is created when it
                // cannot pay.
                if (payType == 2 && !isWechatAvailable()) {
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_wechat_app));
                } else {
                    requestPayment(null);
                }
                break;
            case R.id.userPay_main_payWayView:
                // Opens the payment-method picker in a modal container activity, passing the
                // current payType so it can be preselected.
                intent = new Intent(ExpressApplication.getInstance().getAppContext(), ModalActivityContainer.class);
                // 选择支付方式
                intent.putExtra("contentFragment", "com.valderix.fro.user.payment.UserPayWayPage");
                Bundle payWayArgs = UserPayWayPage.buildArguments(UserPayWayPage.defaultFromPage, payType);
                intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, payWayArgs);
                startActivityForResult(intent, REQUEST_CODE_PAY);
                break;
            case R.id.userPay_main_couponArrowIcon:
            case R.id.userPay_main_couponDescriTv:
            case R.id.userPay_main_couponPriceTv:
                // Coupon rows are inactive until onError has set couponApplied.
                if (!couponApplied) return;
                UserCouponMain couponMain = UserCouponMain.newInstance(UserCouponMain.MODE_SELECT);
                couponMain.setPickListener(new UserCouponMain.CouponPickListener() {
                    @Override
                    public void onCouponPicked(ContentData.CouponItem coupon, int position) {
                        // Recomputes realPostage from allPostage for the picked coupon, and a null
                        // coupon resets it. Type 1 subtracts: with 30 and value 5 the total is 25,
                        // and with value 40 it is clamped to 0. Type 2 multiplies: with 30 and 0.8
                        // the total is 24, and the label shows 8 (0.8 times 10).
                        selectedCoupon = coupon;
                        if (selectedCoupon == null) {
                            couponPriceTv.setText(getString(R.string.user_payment_priceStr, "0"));
                            realPostage = allPostage;
                        } else {
                            if (selectedCoupon.iType == 1) {    // 满减优惠卷
                                BigDecimal minusNum = new BigDecimal(selectedCoupon.iValue);
                                realPostage = allPostage.subtract(minusNum);
                                if (realPostage.floatValue() < 0) {
                                    realPostage = new BigDecimal("0");
                                }
                                couponPriceTv.setText(getString(R.string.user_payment_priceStr, minusNum.stripTrailingZeros().toPlainString()));
                            } else if (selectedCoupon.iType == 2) { // 打折
                                BigDecimal discountNum = new BigDecimal(selectedCoupon.iValue);
                                realPostage = allPostage.multiply(discountNum);
                                if (realPostage.floatValue() < 0) {
                                    realPostage = new BigDecimal("0");
                                }
                                if (discountNum.floatValue() <= 0) {
                                    couponPriceTv.setText(getString(R.string.user_coupon_free));
                                } else {
                                    String realDiscount = discountNum.multiply(new BigDecimal(10)).stripTrailingZeros().toPlainString();
                                    couponPriceTv.setText(getString(R.string.user_coupon_discount, realDiscount));
                                }
                            } else if (selectedCoupon.iType == 3) { // 满n件
                                BigDecimal discountNum;
                                // Type 3 uses iDiscount1 when iNum is -1. Otherwise it uses
                                // iDiscount2 once the picked position reaches iNum, and iDiscount1
                                // below it.
                                if (selectedCoupon.iNum == -1) {
                                    discountNum = new BigDecimal(selectedCoupon.iDiscount1);
                                } else {
                                    if (position >= selectedCoupon.iNum) {
                                        discountNum = new BigDecimal(selectedCoupon.iDiscount2);
                                    } else {
                                        discountNum = new BigDecimal(selectedCoupon.iDiscount1);
                                    }
                                }
                                realPostage = allPostage.multiply(discountNum);
                                if (realPostage.floatValue() < 0) {
                                    realPostage = new BigDecimal("0");
                                }
                                if (discountNum.floatValue() <= 0) {
                                    couponPriceTv.setText(getString(R.string.user_coupon_free));
                                } else {
                                    String realDiscount = discountNum.multiply(new BigDecimal(10)).stripTrailingZeros().toPlainString();
                                    couponPriceTv.setText(getString(R.string.user_coupon_discount, realDiscount));
                                }
                            }
                        }
                        // Refreshes the total for every branch, including the reset to the
                        // undiscounted price.
                        totalPriceTv.setText(getString(R.string.user_payment_priceStr, realPostage.stripTrailingZeros().toPlainString()));
                    }
                });
                couponMain.show(getActivity().getSupportFragmentManager(), UserCouponMain.class.getSimpleName());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (container == null) {
            container = (ContentHost) getActivity();
        }
        String iRealPostage = "0";
        if (getArguments() != null) {
            deliveryOrderId = getArguments().getInt("deliveryOderID");
            allPostage = new BigDecimal(getArguments().getString("allPostage", "0"));
            iRealPostage = getArguments().getString("realPostage");
            endTime = getArguments().getString("iEndTime");
            isNewActivity = getArguments().getBoolean("isNewActivity", false);
        }
        realPostage = new BigDecimal(iRealPostage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_payment_main, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.userPay_main_naviToolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button backBtn = (Button) rootView.findViewById(R.id.userPay_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(backBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        backBtn.setOnClickListener(this);

        TextView titleTv = (TextView) rootView.findViewById(R.id.userPay_main_naviMidTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        View mainView = rootView.findViewById(R.id.userPay_main_mainView);
        ViewHelper.getInstance().setScaledSize(mainView, screenWidth, 708, -1);
        ViewHelper.getInstance().setScaledMargins(mainView, -1, 30, -1, -1);
        mainView.setMinimumHeight(ScreenDimens.scaleWidth(800));

        int rowH = ScreenDimens.scaleWidth(130);

        View servicePriceView = rootView.findViewById(R.id.userPay_main_servicePriceView);
        ViewHelper.getInstance().setScaledSize(servicePriceView, screenWidth, 560, -1);
        ViewHelper.getInstance().setScaledMargins(servicePriceView, -1, 80, -1, 20);

        TextView servicePriceDescriTv = (TextView) rootView.findViewById(R.id.userPay_main_servicePriceDescriTv);
        servicePriceDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        servicePriceTv = (TextView) rootView.findViewById(R.id.userPay_main_servicePriceTv);
        servicePriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        View payWayView = rootView.findViewById(R.id.userPay_main_payWayView);
        ViewHelper.getInstance().setScaledSize(payWayView, screenWidth, 560, -1);
        payWayView.setMinimumHeight(rowH);
        payWayView.setOnClickListener(this);

        payWayImv = (ImageView) rootView.findViewById(R.id.userPay_main_payWayImv);
        ViewHelper.getInstance().setScaledSize(payWayImv, screenWidth, 140, 56);

        TextView payWayTv = (TextView) rootView.findViewById(R.id.userPay_main_payWayModifyBtn);
        payWayTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        payWayTv.setMinWidth(ScreenDimens.scaleWidth(80));
        ViewHelper.getInstance().recycleBackground(payWayTv);

        couponView = rootView.findViewById(R.id.userPay_main_couponView);
        ViewHelper.getInstance().setScaledSize(couponView, screenWidth, 560, -1);
        ViewHelper.getInstance().setScaledMargins(couponView, -1, -1, -1, 50);
        couponView.setOnClickListener(this);

        TextView couponDescriTv = (TextView) rootView.findViewById(R.id.userPay_main_couponDescriTv);
        couponDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        couponDescriTv.setOnClickListener(this);

        couponPriceTv = (TextView) rootView.findViewById(R.id.userPay_main_couponPriceTv);
        couponPriceTv.setMinWidth(ScreenDimens.scaleWidth(80));
        couponPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        couponPriceTv.setOnClickListener(this);

        ImageView couponArrowIcon = (ImageView) rootView.findViewById(R.id.userPay_main_couponArrowIcon);
        ViewHelper.getInstance().setBackgroundRes(couponArrowIcon, R.drawable.ic_triangle_down);
        ViewHelper.getInstance().setScaledSize(couponArrowIcon, screenWidth, 30, 30);
        couponArrowIcon.setOnClickListener(this);

        View payDotLine = rootView.findViewById(R.id.userPay_main_payDotLine);
        ViewHelper.getInstance().setScaledSize(payDotLine, screenWidth, 560, 2);
        ViewHelper.getInstance().setTiledBackground(payDotLine, R.drawable.user_pay_dot_line, true, false);

        View totalPriceView = rootView.findViewById(R.id.userPay_main_totalPriceView);
        ViewHelper.getInstance().setScaledSize(totalPriceView, screenWidth, 560, -1);
        totalPriceView.setMinimumHeight(rowH);

        TextView totalPriceDescriTv = (TextView) rootView.findViewById(R.id.userPay_main_totalPriceDescriTv);
        totalPriceDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        totalPriceTv = (TextView) rootView.findViewById(R.id.userPay_main_totalPriceTv);
        totalPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp60);

        certainBtn = (Button) rootView.findViewById(R.id.userPay_main_certainBtn);
        ViewHelper.getInstance().setScaledSize(certainBtn, screenWidth, 560,95);
        certainBtn.setBackgroundResource(R.drawable.common_green_btn);
        certainBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        certainBtn.setOnClickListener(this);

        // 过渡动画
        matchUtilView = rootView.findViewById(R.id.userPay_main_matchUtilView);
        matchUtilView.setOnTouchListener((View v, MotionEvent event) -> true);

        // Starts with the original price, a zero coupon and the total passed in as realPostage.
        servicePriceTv.setText(getString(R.string.user_payment_priceStr, allPostage.stripTrailingZeros().toPlainString()));
        couponPriceTv.setText(getString(R.string.user_payment_priceStr, "0"));
        totalPriceTv.setText(getString(R.string.user_payment_priceStr, realPostage.stripTrailingZeros().toPlainString()));

        // Shows the icon for the default method, Alipay, until the picker returns another one.
        updatePayWayIcon();

        Logger.debug(logTag, "onCreateView");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wxResultFilter != null) {
            LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext())
                    .unregisterReceiver(payResultReceiver);
            wxResultFilter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(logTag, "onDestroyView");
        if (webUtil != null) webUtil.cancelRequests("paymentfororder");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //detach
        attached = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(logTag, "onPause");
        stopCountdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(logTag, "onResume");
        startCountdown();
    }
}
