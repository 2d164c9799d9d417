/*
 * Fetches one notification's details by id from the server and lays them out as labelled rows
 * (amount, counterpart, date, category) under a title and an optional remark. newInstance packs
 * the id and title into arguments, onCreate unpacks them, and onCreateView binds and sizes every
 * view before it either redraws cached data or calls requestNotiDetail. The reply arrives in
 * onSuccess or onError. onSuccess parses it with Gson into notiInfo, sets loaded and calls
 * showNotiDetail, which picks the rows to hide and the labels to use from the notification type
 * and the transaction type. The action name getnotificationinfo links the request, the success
 * check and the cancel in onDestroyView.
 */
package com.valderix.fro.notiPage;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.customServer.CustomServerFragment;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.expressUser.wallet.WalletMainPage;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.google.gson.Gson;

import java.util.HashMap;

public class NotiDetailPage extends BaseFragment implements WebUtil.ResultListener{
    /**
     * Log tag that onSuccess puts in front of the raw response text.
     */
    private String tag = NotiDetailPage.class.getSimpleName();
    /**
     * Host activity, cast in onCreate; used to pop this page and to open the wallet page.
     */
    private ContentHost container;
    private View rootView, contentView, titleBomLine, priceView, fromView;
    private LinearLayout dateView;
    private View consumTypeView;
    private TextView titleText, remarkText, priceDescriText, priceValueText, fromDescriText, fromValueText;
    private TextView dateDescriText, dateValueText, consumTypeDescriText, consumTypeValueText,naviMidTv;
    private ImageView naviLeftBtn;
    private TextView naviRightBtn;
    private Button goButton;
    /**
     * Notification id read from the arguments and sent as the notifiId request parameter.
     */
    private int notiId;
    /**
     * Parsed response kept on the fragment, so it outlives the view and can be drawn again when
     * onCreateView runs a second time.
     */
    private ContentData.NotiDetailInfo notiInfo;
    /**
     * Set only after a successful parse; it makes onCreateView redraw notiInfo instead of fetching
     * again, and it gates the go button.
     */
    private boolean loaded;

    /**
     * Overlay shown while the request runs; its touch listener swallows every touch, so the
     * half-filled page can't be used in the meantime.
     */
    private View matchUtilView;

    private String title;

    /**
     * The keys notiItem and title must match the ones read in onCreate; a missing notiItem makes
     * getInt return 0, so the page would request id 0.
     */
    public static NotiDetailPage newInstance(String aTitle, int aNotiId){
        NotiDetailPage fragment = new NotiDetailPage();
        Bundle bundle = new Bundle();
        bundle.putInt("notiItem", aNotiId);
        bundle.putString("title", aTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows the blocking overlay and the loading indicator, then sends the id as a string (42
     * becomes "42"); this fragment is the listener, so the reply lands in onSuccess or onError,
     * and both hide the overlay again.
     */
    private void requestNotiDetail(){
        matchUtilView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.notiPage_detail_matchUtilView);
        HashMap<String, String> params = new HashMap<>();
        params.put("notifiId", notiId + "");
        webUtil.sendRequest("getnotificationinfo", params, null, true, true, this);
    }

    /**
     * Fills the bound views from notiInfo, so it needs both onCreateView and a parsed response
     * first. It runs once per inflated layout: from onCreateView when data is cached, otherwise
     * from onSuccess. Detail rows are only hidden here, never made visible again. A type not
     * matched below gets only the title, remark and go-button state, and the row texts stay as the
     * layout defines them.
     */
    private void showNotiDetail(){
        titleText.setText(notiInfo.iTitle);
        // A null or empty remark hides its line completely instead of leaving a blank gap.
        if (notiInfo.iRemark == null || notiInfo.iRemark.isEmpty()){
            remarkText.setVisibility(View.GONE);
        } else {
            remarkText.setVisibility(View.VISIBLE);
            remarkText.setText(notiInfo.iRemark);
        }

        //支付方式字符串
        String payTxt = "";
        // Transaction types 1 to 5 each map to a payment label, and only type 3 shows the go
        // button that opens the wallet; any other value leaves payTxt empty, so branches that
        // print it show a blank counterpart.
        if (notiInfo.iTransactionType == 1){
            payTxt = getString(R.string.aliPay);
            goButton.setVisibility(View.GONE);
        } else if (notiInfo.iTransactionType == 2){
            payTxt = getString(R.string.wxPay);
            goButton.setVisibility(View.GONE);
        } else if (notiInfo.iTransactionType == 3){
            payTxt = getString(R.string.walletPay);
            goButton.setVisibility(View.VISIBLE);
        } else if (notiInfo.iTransactionType == 4){
            payTxt = getString(R.string.coinPay);
            goButton.setVisibility(View.GONE);
        } else if (notiInfo.iTransactionType == 5){
            payTxt = getString(R.string.froPay);
            goButton.setVisibility(View.GONE);
        } else {
            goButton.setVisibility(View.GONE);
        }

        // The type decides which rows show and what the counterpart row means. Types 9, 11/21/22,
        // 12, 10 and 20 leave the go button as the transaction type set it. For example, type 9
        // with transaction type 3 shows the wallet label and a visible button, while type 9 with
        // transaction type 1 shows the other label with the button hidden.
        if (notiInfo.iType == 9) {
            // Amount is iMoney's string form followed by the unit string, so 12.5 becomes "12.5"
            // with the unit appended.
            priceValueText.setText(notiInfo.iMoney + getString(R.string.wallet_price_unit));
            fromDescriText.setText(getString(R.string.notiPageDetai_income_to));
            fromValueText.setText(payTxt);
            dateValueText.setText(DateHelper.getInstance().convertDateToLocal(
                    notiInfo.iDate, null, "yyyy-M-d HH:mm"));
            consumTypeValueText.setText(notiInfo.iTypeName);
        } else if (notiInfo.iType == 6) {
            // Type 6 drops the amount row and shows the courier name as the counterpart.
            priceView.setVisibility(View.GONE);
            fromDescriText.setText(getString(R.string.notiPageDetai_refuse_courier));
            fromValueText.setText(notiInfo.iCourierName);
            goButton.setVisibility(View.GONE);
            dateValueText.setText(DateHelper.getInstance().convertDateToLocal(
                    notiInfo.iDate, null, "yyyy-M-d HH:mm"));
            consumTypeValueText.setText(notiInfo.iTypeName);
        }else if (notiInfo.iType == 7) {
            // Type 7 works like type 6, except that the amount is shown and the category row is
            // hidden.
            priceValueText.setText(notiInfo.iMoney + getString(R.string.wallet_price_unit));
            fromDescriText.setText(getString(R.string.notiPageDetai_refuse_courier));
            fromValueText.setText(notiInfo.iCourierName);
            goButton.setVisibility(View.GONE);
            dateValueText.setText(DateHelper.getInstance().convertDateToLocal(
                    notiInfo.iDate, null, "yyyy-M-d HH:mm"));
            consumTypeView.setVisibility(View.GONE);
        }else if (notiInfo.iType == 10) {
            priceValueText.setText(notiInfo.iMoney + getString(R.string.wallet_price_unit));
            // Type 10 shows amount, date and category, with the whole counterpart row hidden.
            fromView.setVisibility(View.GONE);
            dateValueText.setText(DateHelper.getInstance().convertDateToLocal(
                    notiInfo.iDate, null, "yyyy-M-d HH:mm"));
            consumTypeValueText.setText(notiInfo.iTypeName);
        } else if (notiInfo.iType == 11
                || notiInfo.iType == 21
                || notiInfo.iType == 22) {
            // Types 11, 21 and 22 fill the same rows in the same way as type 9 and type 12.
            priceValueText.setText(notiInfo.iMoney + getString(R.string.wallet_price_unit));
            fromDescriText.setText(getString(R.string.notiPageDetai_income_to));
            fromValueText.setText(payTxt);
            dateValueText.setText(DateHelper.getInstance().convertDateToLocal(
                    notiInfo.iDate, null, "yyyy-M-d HH:mm"));
            consumTypeValueText.setText(notiInfo.iTypeName);
        } else if (notiInfo.iType == 12) {
            priceValueText.setText(notiInfo.iMoney + getString(R.string.wallet_price_unit));
            fromDescriText.setText(getString(R.string.notiPageDetai_income_to));
            fromValueText.setText(payTxt);
            dateValueText.setText(DateHelper.getInstance().convertDateToLocal(
                    notiInfo.iDate, null, "yyyy-M-d HH:mm"));
            consumTypeValueText.setText(notiInfo.iTypeName);
        } else if (notiInfo.iType == 13 || notiInfo.iType == 14) {
            priceValueText.setText(notiInfo.iMoney + getString(R.string.wallet_price_unit));
            // Types 13 and 14 label the counterpart as an expense source and show iFineType there
            // instead of a payment label; the go button is always hidden for them.
            fromDescriText.setText(getString(R.string.notiPageDetai_expend_from));
            fromValueText.setText(notiInfo.iFineType);
            dateValueText.setText(DateHelper.getInstance().convertDateToLocal(
                    notiInfo.iDate, null, "yyyy-M-d HH:mm"));
            consumTypeValueText.setText(notiInfo.iTypeName);
            goButton.setVisibility(View.GONE);
        } else if (notiInfo.iType == 15) {
            // Type 15 reads as a plain message: the title is centred vertically with a taller
            // minimum height, every row but the date is hidden, and the date is pushed to the end
            // of its row.
            titleText.setGravity(Gravity.CENTER_VERTICAL);
            titleText.setMinHeight(ScreenDimens.scaleWidth(250));
            priceView.setVisibility(View.GONE);
            fromView.setVisibility(View.GONE);
            consumTypeView.setVisibility(View.GONE);
            dateValueText.setText(DateHelper.getInstance().convertDateToLocal(
                    notiInfo.iDate, null, "yyyy-M-d HH:mm"));
            dateView.setGravity(GravityCompat.END);
        } else if (notiInfo.iType == 18) {
            priceView.setVisibility(View.GONE);
            // Type 18 is laid out like type 6, except for the counterpart label.
            fromDescriText.setText(getString(R.string.notiPageDetai_turnBack_user));
            fromValueText.setText(notiInfo.iCourierName);
            goButton.setVisibility(View.GONE);
            dateValueText.setText(DateHelper.getInstance().convertDateToLocal(
                    notiInfo.iDate, null, "yyyy-M-d HH:mm"));
            consumTypeValueText.setText(notiInfo.iTypeName);
        } else if (notiInfo.iType == 20) {
            // Type 20 is laid out like type 10.
            priceValueText.setText(notiInfo.iMoney + getString(R.string.wallet_price_unit));
            fromView.setVisibility(View.GONE);
            dateValueText.setText(DateHelper.getInstance().convertDateToLocal(
                    notiInfo.iDate, null, "yyyy-M-d HH:mm"));
            consumTypeValueText.setText(notiInfo.iTypeName);
        } else if (notiInfo.iType == 23 || notiInfo.iType == 24 || notiInfo.iType == 25) {
            // Within 23 to 25, only 25 shows the amount and only 23 keeps the category row; all
            // three show the courier as the counterpart and hide the go button.
            if (notiInfo.iType == 23) {
                priceView.setVisibility(View.GONE);
            } else if (notiInfo.iType == 24) {
                priceView.setVisibility(View.GONE);
            } else if (notiInfo.iType == 25) {
                priceValueText.setText(notiInfo.iMoney + getString(R.string.wallet_price_unit));
            }
            fromDescriText.setText(getString(R.string.notiPageDetai_deal_from));
            fromValueText.setText(notiInfo.iCourierName);
            goButton.setVisibility(View.GONE);
            dateValueText.setText(DateHelper.getInstance().convertDateToLocal(
                    notiInfo.iDate, null, "yyyy-M-d HH:mm"));
            if (notiInfo.iType == 23) {
                consumTypeValueText.setText(notiInfo.iTypeName);
            } else {
                consumTypeView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onError(String aAction, int statusCode, int errorCode, String message) {
        // Clears the overlay and the indicator before reporting, so the page can be used again;
        // loaded stays false, so the go button stays inert and a rebuilt view requests again.
        matchUtilView.setVisibility(View.GONE);
        hideLoading();
        ErrorHandler.showError(statusCode, message);
    }

    @Override
    public void onSuccess(String aAction,String aJSONString) {
        Logger.info(tag, "aJSONString___" + aJSONString);
        matchUtilView.setVisibility(View.GONE);
        hideLoading();
        Gson gson = new Gson();
        // Only the detail action is parsed; any other action just clears the overlay.
        if (aAction.equals("getnotificationinfo")) {
            ResultData.getNotiDetailResult result = gson.fromJson(aJSONString, ResultData.getNotiDetailResult.class);
            // loaded is set before drawing, so a later rebuild of the view reuses notiInfo without
            // a network call.
            loaded = true;
            notiInfo = result.iNotifiInfo;
            showNotiDetail();
        }
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState){
        super.onCreate(aSavedInstanceState);
        // The host activity must implement ContentHost, or this cast throws ClassCastException.
        if (container == null) {
            container = (ContentHost)getActivity();
        }
        // With no arguments, notiId stays 0 and title stays null.
        if (getArguments() != null){
            notiId = getArguments().getInt("notiItem");
            title = getArguments().getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle SavedInstanceState){
        // The container parameter hides the host field here; the view is not attached because the
        // fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.drawer_noti_detail, container, false);
        //绑定控件
        Toolbar naviLayout = (Toolbar)rootView.findViewById(R.id.notiPage_detail_toolbar);
        ViewHelper.getInstance().setScaledSize(naviLayout, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(naviLayout);

        naviLeftBtn = (ImageView) rootView.findViewById(R.id.notiPage_detail_naviLeftBtn);
        ViewHelper.getInstance().setScaledSize(naviLeftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(naviLeftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        ViewHelper.getInstance().setBackgroundRes(naviLeftBtn, R.drawable.ic_back);
        naviLeftBtn.setOnClickListener(clickListener);

        naviRightBtn = (TextView) rootView.findViewById(R.id.notiPage_detail_naviRightBtn);
        ViewHelper.getInstance().setScaledSize(naviRightBtn, screenWidth, 120, 64);
        ViewHelper.getInstance().setScaledMargins(naviRightBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        naviRightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        //设置下划线
        ViewHelper.getInstance().setUnderline(naviRightBtn);
        naviRightBtn.setOnClickListener(clickListener);

        naviMidTv = (TextView) rootView.findViewById(R.id.notiPage_detail_naviMidTv);
        naviMidTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        naviMidTv.setText(getString(R.string.notiPageDetail_navi_title));

        contentView = rootView.findViewById(R.id.notiPage_detail_contentView);
        contentView.setMinimumHeight(ScreenDimens.scaleWidth(750));
        ViewHelper.getInstance().setMargins(contentView, -1, ScreenDimens.columnCount, -1, -1);

        // One minimum height shared by the four detail rows.
        int itemHeight = ScreenDimens.scaleWidth(100);


        titleText = (TextView) rootView.findViewById(R.id.notiPage_detail_titleTv);
        ViewHelper.getInstance().setScaledSize(titleText, screenWidth, 600, -1);
        titleText.setMinHeight(ScreenDimens.scaleWidth(180));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        titleText.setTextIsSelectable(true);//设置选择文本

        remarkText = (TextView) rootView.findViewById(R.id.notiPage_detail_noteTv);
        ViewHelper.getInstance().setScaledSize(remarkText, screenWidth, 600, -1);
        remarkText.setMinHeight(ScreenDimens.scaleWidth(50));
        remarkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

        titleBomLine = rootView.findViewById(R.id.notiPage_detail_titleBomLine);
        ViewHelper.getInstance().setScaledSize(titleBomLine, screenWidth, 600, 1);
        ViewHelper.getInstance().setTiledBackground(titleBomLine, R.drawable.user_pay_dot_line, true, false);

        priceView = rootView.findViewById(R.id.notiPage_detail_priceView);
        ViewHelper.getInstance().setScaledSize(priceView, screenWidth, 600, -1);
        priceView.setMinimumHeight(itemHeight);

        priceDescriText = (TextView) rootView.findViewById(R.id.notiPage_detail_priceDescriTv);
        priceDescriText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        priceValueText = (TextView) rootView.findViewById(R.id.notiPage_detail_priceValueTv);
        priceValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        fromView = rootView.findViewById(R.id.notiPage_detail_fromView);
        ViewHelper.getInstance().setScaledSize(fromView, screenWidth, 600, -1);
        fromView.setMinimumHeight(itemHeight);

        fromDescriText = (TextView) rootView.findViewById(R.id.notiPage_detail_fromDescriTv);
        fromDescriText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        fromValueText = (TextView) rootView.findViewById(R.id.notiPage_detail_fromValueTv);
        fromValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        goButton = (Button) rootView.findViewById(R.id.notiPage_detail_fromGoBtn);
        goButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        //设置下划线
        ViewHelper.getInstance().setUnderline(goButton);
        goButton.setOnClickListener(clickListener);

        dateView = (LinearLayout)rootView.findViewById(R.id.notiPage_detail_dateView);
        ViewHelper.getInstance().setScaledSize(dateView, screenWidth, 600, -1);
        dateView.setMinimumHeight(itemHeight);

        dateDescriText = (TextView) rootView.findViewById(R.id.notiPage_detail_dateDescriTv);
        dateDescriText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        dateValueText = (TextView) rootView.findViewById(R.id.notiPage_detail_dateValueTv);
        dateValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        consumTypeView = rootView.findViewById(R.id.notiPage_detail_consumTypeView);
        ViewHelper.getInstance().setScaledSize(consumTypeView, screenWidth, 600, -1);
        consumTypeView.setMinimumHeight(itemHeight);

        consumTypeDescriText = (TextView) rootView.findViewById(R.id.notiPage_detail_consumTypeDescriTv);
        consumTypeDescriText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        consumTypeValueText = (TextView) rootView.findViewById(R.id.notiPage_detail_consumTypeValueTv);
        consumTypeValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        matchUtilView = rootView.findViewById(R.id.notiPage_detail_matchUtilView);
        // Returning true consumes every touch that reaches the overlay.
        matchUtilView.setOnTouchListener((view, motionEvent) -> true);

        // When the fragment comes back from the back stack, the view is rebuilt while notiInfo
        // survives, so cached data is redrawn instead of fetched again.
        if(loaded){
            showNotiDetail();
        }else{
            requestNotiDetail();
        }
        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Cancels under the same action name that requestNotiDetail uses, tied to the view's
        // lifetime because the reply writes into these views.
        if (webUtil != null) {
            webUtil.cancelRequests("getnotificationinfo");
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }
    /**
     * One handler for the back button, the go button and the toolbar's right button, chosen by
     * view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.notiPage_detail_naviLeftBtn:
                    container.popFragment();
                    break;
                case R.id.notiPage_detail_fromGoBtn:
                    // Taps are ignored until the details have loaded.
                    if (!loaded) return;
                    WalletMainPage fragment=WalletMainPage.newInstance();
                    container.replaceFragment(fragment, true, true, false);
                    break;
                //客服链接
                case R.id.notiPage_detail_naviRightBtn:
                    // The flag is true unless the logged-in user's iIsCourierPage equals 1; for
                    // example, 0 gives true.
                    boolean isExpressUserProfile = SessionUtil.getInstance().getLoginUserInfo().iIsCourierPage != 1;
                    CustomServerFragment.start(getActivity(),isExpressUserProfile);
                    break;
            }
        }
    };

}
