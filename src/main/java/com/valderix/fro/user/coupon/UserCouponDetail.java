/*
 * Shows one coupon's detail. The coupon id comes in through the fragment arguments. onCreateView
 * sizes the views, then either redraws a detail it already fetched or sends a "getdiscountdetail"
 * request. onSuccess parses the reply into couponDetail and calls showDetail, which fills the
 * image, title, text, value and date views. While the request runs, a touch-swallowing overlay and
 * a spinner cover the content, and both result callbacks clear them. The fetched detail and the
 * detailLoaded flag belong to the fragment rather than the view, so a rebuilt view can redraw
 * without a second request.
 */
package com.valderix.fro.user.coupon;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.HashMap;

public class UserCouponDetail extends BaseFragment
                                      implements  View.OnClickListener, WebUtil.ResultListener{

    private String tag = UserCouponDetail.class.getSimpleName();
    private ContentHost containerActivity;

    private View rootView;
    /**
     * Read from the "coupon_id" argument in onCreate and sent as "uDiscountId". It stays 0 if no
     * arguments were set.
     */
    private int couponId;

    private View loadingView;
    private ImageView couponImage;
    private TextView titleText, couponValueText, couponDescriptionText, priceUnitText, dateText;
    private TextView descriptionText;
    private ContentData.CouponDetail couponDetail;
    /**
     * Set on the first successful detail reply. onCreateView checks it so a rebuilt view skips the
     * network request.
     */
    private boolean detailLoaded;

    /**
     * Stores the id under "coupon_id", the key onCreate reads back. Fragment arguments survive
     * fragment recreation, which plain constructor fields would not.
     */
    public static UserCouponDetail newInstance(int couponId){
        UserCouponDetail fragment = new UserCouponDetail();
        Bundle args = new Bundle();
        args.putInt("coupon_id", couponId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs onCreateView to have assigned loadingView and rootView first. The id is sent as a
     * decimal string. The reply comes back in onSuccess or onError under the action
     * "getdiscountdetail", the same name onDestroyView cancels.
     */
    private void requestCouponDetail(){
        loadingView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.userCoupon_detail_matchUtilView);
        HashMap<String, String> param = new HashMap<>();
        param.put("uDiscountId", couponId + "");
        webUtil.sendRequest("getdiscountdetail", param, null, true,  true, this);
    }

    /**
     * Fills every detail view from couponDetail. Before a reply has been parsed it returns at
     * once, so onCreateView can call it on any rebuild.
     */
    private void showDetail(){
        if(couponDetail == null){
            return;
        }
        // An image string shorter than five characters counts as absent. The bundled placeholder
        // then shows on a white background, fitted rather than cropped.
        if(couponDetail.iImage != null && couponDetail.iImage.length() >= 5){
            couponImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GlideUtil.loadUrlImage(getContext(), couponDetail.iImage).into(couponImage);
        }else{
            couponImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            couponImage.setBackgroundColor(Color.WHITE);
            couponImage.setImageResource(R.drawable.common_default_pic);
        }
        titleText.setText(couponDetail.iTitle);
        descriptionText.setText(couponDetail.iContent);
        // Type 1 shows the value as an amount followed by the price unit, with trailing zeros
        // removed, so 20.00 shows as 20.
        if(couponDetail.iType == 1){
            couponValueText.setText(new BigDecimal(couponDetail.iValue).stripTrailingZeros().toPlainString());
            priceUnitText.setText(getString(R.string.user_coupon_price));
            priceUnitText.setVisibility(View.VISIBLE);
        }else if(couponDetail.iType == 2){
            if(new BigDecimal(couponDetail.iValue).floatValue() <= 0){
                couponValueText.setText(getString(R.string.user_coupon_free));
                priceUnitText.setVisibility(View.INVISIBLE);
            }else {
                String discount = new BigDecimal(couponDetail.iValue).multiply(new BigDecimal(10))
                        .stripTrailingZeros().toPlainString();
                couponValueText.setText(discount);
                priceUnitText.setText(getString(R.string.user_coupon_discountUnit));
                priceUnitText.setVisibility(View.VISIBLE);
            }
        }else if(couponDetail.iType == 3){
            couponValueText.setText(couponDetail.iValue + "");
            priceUnitText.setVisibility(View.INVISIBLE);
            couponDescriptionText.setVisibility(View.GONE);
        }
        // Builds the expiry line from the label, a colon, the start date, a hyphen and the expiry
        // date, each in the form the server sent.
        String date = getString(R.string.user_coupon_expiredDate) + ":" + couponDetail.iDate + "-" +
                couponDetail.iExpiredDate;
        dateText.setText(date);
    }

    /**
     * Clears both loading layers and passes the response code and message to the shared error
     * display. The content views are left as they were.
     */
    @Override
    public void onError(String action, int responseCode, int errorCode, String message) {
        hideLoading();
        loadingView.setVisibility(View.GONE);
        ErrorHandler.showError(responseCode, message);
    }

    /**
     * Clears the loading state for any action. For the detail action, detailLoaded is set before
     * parsing; if the reply carries no detail object, showDetail draws nothing.
     */
    @Override
    public void onSuccess(String action, String result) {
        Logger.log(tag, "aJSONString___" + result);
        loadingView.setVisibility(View.GONE);
        hideLoading();
        Gson gson = new Gson();
        if(action.equals("getdiscountdetail")){
            detailLoaded = true;
            ResultData.getCouponDetail detailResult = gson.fromJson(result, ResultData.getCouponDetail.class);
            couponDetail = detailResult.iDetailInfo;
            showDetail();
        }
    }

    /**
     * Only the toolbar back button is registered with this listener, and it pops this fragment
     * from the host's stack.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.userCoupon_detail_naviLeftBtn:
                containerActivity.popFragment();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity is cast to ContentHost, so it must implement that interface or the
        // cast throws.
        if(containerActivity == null){
            containerActivity = (ContentHost)getActivity();
        }
        if(getArguments() != null){
            couponId = getArguments().getInt("coupon_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_coupon_detail, container, false);
        Toolbar naviBar = (Toolbar)rootView.findViewById(R.id.userCoupon_detail_naviToolbar);
        ViewHelper.getInstance().setScaledSize(naviBar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(naviBar);

        Button backBtn = (Button)rootView.findViewById(R.id.userCoupon_detail_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, -1,
                ScreenDimens.scaledMargin, -1);
        backBtn.setOnClickListener(this);

        TextView naviTitleText = (TextView)rootView.findViewById(R.id.userCoupon_detail_naviMidTv);
        naviTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        // These widths come from ScreenDimens.designWidth and go to setScaledSize along with
        // screenWidth. Content loses 25 on each side and text rows lose a further 38 on each side.
        // For example, a design width of 750 would give 700 for content and 624 for text.
        final int marginBase = 25;
        final int contentWidth = ScreenDimens.designWidth - marginBase*2;
        final int couponValueMargin = 38;
        final int textWidth = contentWidth - couponValueMargin - couponValueMargin;

        View contentView = rootView.findViewById(R.id.userCoupon_detail_contentView);
        ViewHelper.getInstance().setScaledSize(contentView, screenWidth, contentWidth, -1);
        ViewHelper.getInstance().setScaledMargins(contentView, -1, 50, -1, -1);

        couponImage = (ImageView)rootView.findViewById(R.id.userCoupon_detail_showImv);
        // The image is 20 narrower than the content block and is given a height argument of 200.
        ViewHelper.getInstance().setScaledSize(couponImage, screenWidth, contentWidth-20, 200);
        ViewHelper.getInstance().setScaledMargins(couponImage, -1, 10, -1, -1);

        titleText = (TextView)rootView.findViewById(R.id.userCoupon_detail_titleTv);
        ViewHelper.getInstance().setScaledSize(titleText, screenWidth, textWidth, -1);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        titleText.setMinHeight(ScreenDimens.scaleWidth(110));
        descriptionText = (TextView)rootView.findViewById(R.id.userCoupon_detail_descriTv);
        ViewHelper.getInstance().setScaledSize(descriptionText, screenWidth, textWidth, -1);
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        descriptionText.setMinHeight(ScreenDimens.scaleWidth(150));

        View lineView = rootView.findViewById(R.id.userCoupon_detail_sectionLine);
        ViewHelper.getInstance().setTiledBackground(lineView, R.drawable.user_pay_dot_line, true,
                false);
        ViewHelper.getInstance().setScaledSize(lineView, screenWidth, textWidth,
                ScreenDimens.intScale);
        ViewHelper.getInstance().setScaledMargins(lineView, -1, 10, -1, 10);

        View valueView = rootView.findViewById(R.id.userCoupon_detail_valueView);
        ViewHelper.getInstance().setScaledSize(valueView, screenWidth, textWidth, -1);
        valueView.setMinimumHeight(ScreenDimens.scaleWidth(150));
        couponDescriptionText = (TextView)rootView.findViewById(R.id.userCoupon_detail_couponDescriTv);
        couponDescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(couponDescriptionText, -1, -1,
                5, -1);

        int valueTextSize = ViewHelper.getInstance().scaleDimen(38);
        couponValueText = (TextView)rootView.findViewById(R.id.userCoupon_detail_couponValueTv);
        couponValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
        couponValueText.setMinWidth(ScreenDimens.scaleWidth(100));

        priceUnitText = (TextView)rootView.findViewById(R.id.userCoupon_detail_priceUnitTv);
        priceUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        dateText = (TextView)rootView.findViewById(R.id.userCoupon_detail_dateTv);
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

        loadingView = rootView.findViewById(R.id.userCoupon_detail_matchUtilView);
        // Swallow touches so the content underneath can't be used while loading
        loadingView.setOnTouchListener((view, arg1) -> {
            return true;
        });
        // A view rebuilt after the detail arrived redraws from the kept couponDetail. Otherwise
        // the request is sent, which relies on loadingView being assigned just above.
        if(detailLoaded){
            showDetail();
        }else {
            requestCouponDetail();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the detail request by its action name when the view goes away. couponDetail and
        // detailLoaded remain, so the next onCreateView can redraw without fetching.
        if(webUtil != null){
            webUtil.cancelRequests("getdiscountdetail");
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
