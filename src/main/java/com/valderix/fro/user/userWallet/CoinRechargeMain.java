/*
 * Lets the user enter a recharge amount, pick a payment channel and pay it. A confirm tap checks
 * the amount, asks for the withdrawal password in wallet mode, and submitRecharge posts
 * "submitrecharge". onSuccess then either finishes at once (wallet mode or nothing to pay) or
 * passes the order to handleOrder, which requests an Alipay signature or sends a WeChat pay
 * request. Payment outcomes come back through the AlipayHelper callback or the local broadcast
 * receiver. They end in finishWithRefresh, in showPayFailDialog (which also cancels the
 * transaction in the background) or in showUnconfirmedDialog. payWayMode, tranId and the loading
 * overlay are shared by all these steps, and a new channel choice comes back from
 * CoinRechargeWayPage through onActivityResult.
 */
package com.valderix.fro.user.userWallet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.pay.AlipayHelper;
import com.valderix.fro.apiUtil.BackgroundWebIntentService;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.expressUser.withdrawals.AmountInputFilter;
import com.valderix.fro.expressUser.withdrawals.DrawPwdDialog;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.setPage.setModifyPwd.CheckLoginPwdMain;
import com.valderix.fro.widgetPage.ResultStateMain;
import com.valderix.fro.wxapi.WXPayEntryActivity;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Serves as its own click listener and as the WebUtil result listener for both "submitrecharge"
 * and "alipaysign"; onSuccess tells the two apart by API name.
 */
public class CoinRechargeMain extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener{
    private String logTag = CoinRechargeMain.class.getSimpleName();

    private View rootView;
    private ContentHost container;

    private View loadingView;

    /**
     * Transaction id from the latest submitrecharge response, kept so cancelRecharge can name the
     * transaction to cancel.
     */
    private String tranId;

    private ImageView payWayIcon;
    private EditText priceEdit;

    /**
     * Wallet balance text passed in through createArguments, defaulting to "0"; here it is only
     * forwarded to CoinRechargeWayPage for display.
     */
    private String walletPrice = "0";
    /**
     * Matches the channel picker's result in onActivityResult to the request started from the
     * modify button.
     */
    private final int payWayRequestCode = 522;
    /**
     * The same codes are sent to the server as transactionType and read back from iTransactionType
     * in onSuccess and handleOrder.
     */
    private int payWayMode = 1;//1-阿里支付，2-微信支付, 3-钱包支付

    /**调用支付*/

    private IWXAPI wxApi;
    /**
     * Non-null exactly while payResultReceiver is registered: handleOrder registers it on the
     * first WeChat payment, and onDestroy unregisters it and clears this field.
     */
    private IntentFilter wxFilter;
    /**
     * Set in onAttach and cleared in onDetach, so pay broadcasts that arrive once the fragment has
     * no activity are dropped before getString or a dialog needs one.
     */
    private boolean attached;


    //支付成功或者失败的回调
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(logTag, "paysuccess");
            // A missing errCode becomes 100, which matches none of the 0 / -1 / -2 branches, so
            // such a broadcast is only logged.
            int errCode = intent.getIntExtra("errCode", 100);
            Logger.debug(logTag, "errCode____"+ errCode);
            if(!attached) {
                return;
            }
            if(errCode == 0) {
                finishWithRefresh();
            }
            else if(errCode == -1) {
               showPayFailDialog(getString(R.string.alipay_pay_failed));
            }
            else if(errCode == -2) {
                showPayFailDialog(getString(R.string.alipay_pay_cancel));
            }
        }
    };


    /**创建页面参数*/
    public static Bundle createArguments(String walletPrice) {
        // The key "walletPrice" must match the key read back in onCreate.
        Bundle args = new Bundle();
        args.putString("walletPrice", walletPrice);
        return args;
    }

    /**创建待签名的字符串*/
    private String buildAliPayOrder(String subject, String body, String outAmount, String outOrderNo){
        //公共字段，默认
        String  timeOutExpress = "\"timeout_express\":"+"\"3m\"",
                productCode = "\"product_code\":"+"\"QUICK_MSECURITY_PAY\"",
                totalAmount = ",\"total_amount\":"+"\""+outAmount+"\"",
                subjectBody = ",\"subject\":"+"\""+subject+"\"",
                bodyOrder = ",\"body\":"+"\""+body+"\"",
                outTradeNo = ",\"out_trade_no\":"+"\""+outOrderNo+"\"}";

        // Builds the biz content by string concatenation, with each value inserted verbatim
        // between quotes; e.g. ("t","b","9.90","A1") gives
        // {"timeout_express":"3m","product_code":"QUICK_MSECURITY_PAY","total_amount":"9.90","subject":"t","body":"b","out_trade_no":"A1"}.
        return "{"+timeOutExpress+","+productCode+totalAmount+subjectBody+bodyOrder+outTradeNo;
    }

    /**微信是否可用*/
    private boolean isWxAvailable() {
        // A temporary API instance used only to ask whether the WeChat client is installed and
        // whether its supported API level reaches the SDK's pay level.
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), "WX_APP_ID_PLACEHOLDER", false);
        return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;
    }

    private void refreshPayWayIcon() {
        // A mode outside 1 to 3 leaves the icon unchanged.
        if(payWayMode == 3) {
            ViewHelper.getInstance().setBackgroundImage(payWayIcon, R.drawable.user_pay_wallet);
        }
        else if(payWayMode == 1) {
            ViewHelper.getInstance().setBackgroundImage(payWayIcon, R.drawable.user_pay_alipay);
        }
        else if(payWayMode == 2) {
            ViewHelper.getInstance().setBackgroundImage(payWayIcon, R.drawable.user_pay_wx);
        }
    }


    private void submitRecharge(String drawPwd) {
        String price = priceEdit.getText().toString().trim();
        // Shows both the touch-blocking overlay and the BaseFragment loading view;
        // finishWithRefresh, showPayFailDialog and onError hide both again.
        loadingView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.userCoin_recharge_matchUtilView);

        HashMap<String, String> paramMap = new HashMap<>();
        // In Alipay and WeChat modes drawPwd is null, and ""+null sends the text "null"; only the
        // wallet path passes a real password.
        paramMap.put("drawPwd", ""+drawPwd);
        paramMap.put("amount", ""+price);
        paramMap.put("transactionType", ""+payWayMode);

        // The reply arrives in onSuccess or onError under the API name "submitrecharge".
        webUtil.sendRequest("submitrecharge", paramMap, null, true, true, this);
    }

    /**取消充值*/
    private void cancelRecharge() {
        // The cancel call runs in BackgroundWebIntentService, started from the application
        // context, so it does not depend on this fragment staying alive.
        Context context = ExpressApplication.getInstance().getAppContext();
        Intent serviceIntent = new Intent(context, BackgroundWebIntentService.class);

        serviceIntent.putExtra("tranId", ""+tranId);
        serviceIntent.putExtra("api", "cancelsubmitrecharge");
        serviceIntent.putExtra("tokenReq", true);
        context.startService(serviceIntent);
    }





    /**支付失败或者取消*/
    private void showPayFailDialog(String msg) {
        Logger.info(logTag, "showPayFailOrCancelDialog===="+msg);
        loadingView.setVisibility(View.GONE);
        hideLoading();
        // The Alipay failure callback passes null, which skips the dialog but still hides the
        // loading views and cancels the transaction.
        if(msg != null) {
            String title = null;
            CommonAlertDialog confirmDialog = new CommonAlertDialog(getActivity(), false, title,
                    msg, null, getString(R.string.certain));
            confirmDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {

                }

                @Override
                public void onRightClick() {

                }
            });
            confirmDialog.show();
        }
        // Runs on every failure or cancel path, so the transaction created by submitrecharge is
        // cancelled on the server whether or not a dialog was shown.
        cancelRecharge();
    }

    /**支付结果未确认*/
    private void showUnconfirmedDialog() {
        // Shown when Alipay reports the payment as still being confirmed; confirming pops the
        // fragment without sending needRefresh and without cancelling the transaction.
        String title = getString(R.string.alipay_progress_notCertain);
        String leftBtnMsg = null, rightBtnMsg = getString(R.string.certain);
        CommonAlertDialog confirmDialog = new CommonAlertDialog(getActivity(), false, title, null, leftBtnMsg, rightBtnMsg);
        confirmDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {}

            @Override
            public void onRightClick() {
                container.popFragment();
            }
        });
        confirmDialog.show();
    }



    /**通过数据返回父页面并做刷新*/
    private void finishWithRefresh() {
        loadingView.setVisibility(View.GONE);
        hideLoading();

        // The host activity must be a ModalActivityContainer, or the cast throws; the opener
        // receives needRefresh=true in the result.
        Intent result = new Intent();
        result.putExtra("needRefresh", true);
        ((ModalActivityContainer)getActivity()).finishWithResult(result);
    }




    public void handleOrder(ResultData.getOderPay result){
        loadingView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.userPay_main_matchUtilView);
        // Type 1 asks the server to sign an Alipay order, and the signed string comes back in
        // onSuccess under "alipaysign". Type 2 sends the pay request straight to the WeChat
        // client.
        if(result.iTransactionType == 1) {
            String title =getString(R.string.alipay_pay_bingereceipt)+result.iOrderformCode;
            // When the application's ready flag is true, the amount is overwritten with 0.01
            // before signing, so the order is signed for 0.01 instead of the server's postage.
            boolean isTest = ExpressApplication.getInstance().ready;
            if(isTest){
                result.iPostage = "0.01";
            }

            HashMap<String,String> paramMap = new HashMap<>();
            Logger.debug(logTag, "rGet----"+ result.iPostage);
             //创建待签名的content
            String content = buildAliPayOrder(title, title, ""+result.iPostage, result.iOrderformCode);
            paramMap.put("signContent", content);
            paramMap.put("isRecharge", "1");

            webUtil.sendRequest("alipaysign", paramMap, null, true, true, this);

        }
        else if(result.iTransactionType == 2) {
            // The receiver is registered only once per fragment instance and stays registered
            // until onDestroy, so repeated WeChat attempts reuse it.
            if(wxFilter == null){
                wxFilter = new IntentFilter();
                wxFilter.addAction(WXPayEntryActivity.ACTION_PAY_RESULT);
                ///注册广播
                LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).registerReceiver(payResultReceiver, wxFilter);
            }

            if(wxApi==null){
                wxApi = WXAPIFactory.createWXAPI(getActivity(),null);
                wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
            }

            // The prepay id, nonce, timestamp and signature all come from the submitrecharge
            // response. The client's answer arrives later through the ACTION_PAY_RESULT broadcast
            // to payResultReceiver, not through this call.
            PayReq request = new PayReq();
            //应用APPID
            request.appId = "WX_APP_ID_PLACEHOLDER";
            //商户号
            request.partnerId = "WX_PARTNER_ID_PLACEHOLDER";

            request.prepayId= result.iPrepayid;
            request.packageValue = "Sign=WXPay";
            request.nonceStr= result.iNoncestr;
            request.timeStamp= result.iTimestamp;
            request.sign= result.iSign;
            wxApi.sendReq(request);
        }
    }


    /**在微信或者支付宝支付之前发送请求出错*/
    @Override
    public void onError(String aAPIName, int aErrorCode, int aInternalErrorCode, String aMsg) {
        loadingView.setVisibility(View.GONE);
        hideLoading();

        // Error code -7001 gets the wrong-withdrawal-password toast; every other code goes to the
        // generic ErrorHandler.
        if(aErrorCode == -7001) {
            ViewHelper.getInstance().showToast(getString(R.string.invalid_recharge_drawPasswordIsWrong));
            return;
        }
        ErrorHandler.showError(aErrorCode, aMsg);
    }

    @Override
    public void onSuccess(String aAPIName, String aJSONString) {
        Logger.debug(logTag, "aJSONString___"+aJSONString);
        Gson gson = new Gson();
        // The transaction id is stored first so that a later failure can cancel it. Type 3 needs
        // no external payment step here. A null or non-positive postage also finishes at once:
        // "0.00" parses to 0.0 and finishes, while "12.5" goes on to handleOrder.
        if(aAPIName.equals("submitrecharge")) {
            ResultData.getOderPay result = gson.fromJson(aJSONString, ResultData.getOderPay.class);

            tranId = result.iTransactionId;

            if(result.iTransactionType == 3) {
                finishWithRefresh();
                return;
            }

            if(result.iPostage == null || new BigDecimal(result.iPostage).floatValue() <= 0) {
               finishWithRefresh();
                return;
            }
            //调用支付
            handleOrder(result);
            return;
        }


        // The signed order goes to AlipayHelper. Success finishes with refresh, failure cancels
        // the transaction without a dialog, and a pending state shows the unconfirmed dialog.
        if(aAPIName.equals("alipaysign")) {
            ResultData.getAliPayOrderSign result = gson.fromJson(aJSONString, ResultData.getAliPayOrderSign.class);
            AlipayHelper.pay(getActivity(), result.iSign, new AlipayHelper.PayCallback() {
                @Override
                public void onSuccess() {
                    finishWithRefresh();
                }

                @Override
                public void onFailure() {
                    showPayFailDialog(null);

                }

                @Override
                public void onConfirming() {
                    showUnconfirmedDialog();
                }
            });
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(logTag, "onActivityResult ____requestCode==="+requestCode+"___data==="+data);
        // Only an OK result from the channel picker is handled; if selPayWayMode is missing, mode
        // 2 is used.
        if(resultCode == Activity.RESULT_OK && requestCode == payWayRequestCode) {
            if(data == null) {
                return;
            }

            payWayMode = data.getIntExtra("selPayWayMode", 2);

            refreshPayWayIcon();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.userCoin_recharge_naviLeftBtn:
                container.popFragment();
                break;

            // Opens CoinRechargeWayPage in a modal container with the current mode and wallet
            // balance; the choice returns through onActivityResult under payWayRequestCode.
            case R.id.userCoin_rechargeWay_modifyBtn: {
                Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", "com.valderix.fro.user.userWallet.CoinRechargeWayPage");
                intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, CoinRechargeWayPage.createArguments(payWayMode, walletPrice));
                startActivityForResult(intent, payWayRequestCode);
            }
                break;
            case R.id.userCoin_recharge_certainBtn: {
                // WeChat availability is checked before the amount, so a missing or outdated
                // client stops the flow before the keyboard is hidden.
                if(payWayMode == 2) {
                    if(!isWxAvailable()) {
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_wechat_app));
                        return;
                    }
                }

                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                rootView.clearFocus();
                String price = priceEdit.getText().toString().trim();
                boolean isValid = true;
                // trim() never returns null, so the checks that matter are empty text, unparsable
                // text and a value not above zero; e.g. "", "abc" and "0.00" are rejected and
                // "0.5" is accepted.
                if(price == null || price.isEmpty()) {
                    isValid = false;
                }
                else {
                    try {
                        Float f = Float.valueOf(price);
                        if(f <= 0) {
                            isValid = false;
                        }
                    }catch (Exception e) {
                        isValid = false;
                    }
                }

                if(!isValid) {
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_recharge_money));
                    return;
                }

                // In wallet mode DrawPwdDialog collects the withdrawal password and calls
                // withdrawCallback; other modes submit without a password.
                if(payWayMode == 3) {
                    new DrawPwdDialog(getContext(), "-1", withdrawCallback).show();
                }
                else {
                    submitRecharge(null);
                }
            }
                break;
        }
    }


    /**
     * onSetPwd opens CheckLoginPwdMain with the reset-cash-password state code; onPwdEntered
     * submits the recharge with the password that was entered.
     */
    private DrawPwdDialog.DrawPwdListener withdrawCallback = new DrawPwdDialog.DrawPwdListener() {
        @Override
        public void onSetPwd() {
            Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
            intent.putExtra("contentFragment", "com.valderix.fro.setPage.setModifyPwd.CheckLoginPwdMain");
            intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, CheckLoginPwdMain.createArguments(ResultStateMain.stateCodeResetCashPwd));
            startActivity(intent);
        }

        @Override
        public void onPwdEntered(String pwd) {
            submitRecharge(pwd);
        }
    };



    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // The host activity must implement ContentHost, or the cast throws.
        if(container == null) {
            container = (ContentHost)getActivity();
        }

        if(getArguments() != null) {
            walletPrice = getArguments().getString("walletPrice", "0");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_coin_recharge_main, container, false);

        Toolbar aToolbar = (Toolbar) rootView.findViewById(R.id.userCoin_recharge_toolbar);
        ViewHelper.getInstance().setScaledSize(aToolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(aToolbar);

        Button navLeftButton = (Button) rootView.findViewById(R.id.userCoin_recharge_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(navLeftButton, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(navLeftButton, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(navLeftButton, ScreenDimens.scaledMargin, -1, -1, -1);
        navLeftButton.setOnClickListener(this);



        TextView textView = (TextView) rootView.findViewById(R.id.userCoin_recharge_naviMidTv);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        View rechargeWay_layout = rootView.findViewById(R.id.userCoin_rechargeWay_layout);
        ViewHelper.getInstance().setScaledSize(rechargeWay_layout, screenWidth, 600, -1);
        rechargeWay_layout.setMinimumHeight(ScreenDimens.scaleWidth(200));

        TextView tv = (TextView) rootView.findViewById(R.id.userCoin_rechargeWay_descriTv);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        payWayIcon = (ImageView) rootView.findViewById(R.id.userCoin_rechargeWay_imv);
        ViewHelper.getInstance().setScaledSize(payWayIcon, screenWidth, 140, 56);

        Button modifyBtn = (Button)rootView.findViewById(R.id.userCoin_rechargeWay_modifyBtn);
        modifyBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        modifyBtn.setMinWidth(ScreenDimens.scaleWidth(80));
        ViewHelper.getInstance().recycleBackground(modifyBtn);
        modifyBtn.setOnClickListener(this);

        TextView tv1 = (TextView)rootView.findViewById(R.id.userCoin_recharge_priceHintTv);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(tv1, screenWidth, 600, -1);

        priceEdit = (EditText)rootView.findViewById(R.id.userCoin_recharge_priceEditTv);
        priceEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(priceEdit, screenWidth, 600, 90);
        ViewHelper.getInstance().setScaledMargins(priceEdit, -1, 10, -1, 50);
        priceEdit.setBackgroundResource(R.drawable.common_edit_bg);
        // AmountInputFilter limits what can be typed into the amount field, on top of the
        // validation done on confirm.
        priceEdit.setFilters(new InputFilter[]{new AmountInputFilter()});

        Button goBtn = (Button) rootView.findViewById(R.id.userCoin_recharge_certainBtn);
        ViewHelper.getInstance().setScaledSize(goBtn, screenWidth, 600, 95);
        goBtn.setBackgroundResource(R.drawable.common_green_btn);
        goBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        goBtn.setOnClickListener(this);


        loadingView = rootView.findViewById(R.id.userCoin_recharge_matchUtilView);
        // Returning true consumes every touch on the overlay, so while a request is shown as
        // running, the form underneath gets no input.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Hides the soft keyboard on any touch of the background but returns false, so normal
        // touch handling still goes on.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                return false;
            }
        });


        // payWayMode is never read from arguments, so a new page starts with the icon for mode 1.
        refreshPayWayIcon();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(webUtil != null) {
            // Cancels a pending submitrecharge so its result does not arrive after the views are
            // gone.
            webUtil.cancelRequests("submitrecharge");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same application-context LocalBroadcastManager used in handleOrder;
        // the null check skips this when no WeChat payment was started.
        if (wxFilter != null) {
            LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext())
                    .unregisterReceiver(payResultReceiver);
            wxFilter = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
