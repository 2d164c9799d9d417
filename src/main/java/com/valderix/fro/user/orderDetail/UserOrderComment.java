/*
 * Displays the details of one finished delivery, fetched by its id: the courier with avatar and
 * rating, the send and receive addresses, the price, the receiver, the order code and the sign
 * time with any overrun. The id arrives through the bundle built by newArguments and read in
 * onCreate; onViewCreated finds, sizes and wires the views. onResume fetches the order through
 * webUtil the first time, and onSuccess parses the reply with Gson and hands it to bindOrder,
 * which fills the views and caches the order. Later resumes rebind from that cache without a new
 * request, and the click handlers that need the order ignore taps until it is cached.
 */
package com.valderix.fro.user.orderDetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.comment.CommentListPage;
import com.valderix.fro.comment.UserCommentMain;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class UserOrderComment extends BaseFragment implements WebUtil.ResultListener {
    private final String tag = UserOrderComment.class.getSimpleName();

    /**
     * Builds this fragment's arguments; the "delivery_id" key must match the one onCreate reads.
     */
    public static Bundle newArguments(int deliveryId) {
        Bundle args = new Bundle();
        args.putInt("delivery_id", deliveryId);
        return args;
    }

    /**
     * Stays 0 when there are no arguments or the key is missing, and the request then sends "0".
     */
    private int deliveryId;
    private View progressLayout;
    private ImageView courierAvatar;
    private TextView courierNameTv;
    private TextView ratingTv;
    private TextView startTv;
    private TextView endTv;
    private TextView originalPriceTv;
    private TextView realPriceTv;
    private TextView receiverTv;
    private TextView orderCodeTv;
    private TextView signTimeTv;
    private TextView signTypeTv;
    private ImageView signRemarkIv;
    private TextView signRemarkTv;

    /**
     * Null until the first successful fetch; it is both the cache that onResume checks and the
     * guard the click handlers test.
     */
    private ContentData.OrderDetailInfo orderDetail;

    /**
     * The hosting activity, cast in onCreate; an activity that does not implement ContentHost
     * throws ClassCastException there.
     */
    private ContentHost host;

    private float scaleFloat(float originalDp) {
        return ScreenDimens.widthScale * originalDp;
    }

    private int scaleInt(float originalDp) {
        return (int) (ScreenDimens.widthScale * originalDp);
    }

    /**
     * Builds the overrun suffix from seconds using only the two largest units: 45 gives 45
     * seconds, 125 gives 2 minutes 5 seconds, 3725 gives 1 hour 2 minutes, and 90000 gives 1 day 1
     * hour; smaller units are dropped, not rounded.
     */
    private String formatOverTime(long second) {
        if (second < 60L) {//秒
            return "(" + getString(R.string.userOrder_overTime) + second+getString(R.string.userOrder_overTime_second) + ")";
        } else {
            long minute = second / 60L;
            if (minute < 60L) {
                long sec = second % 60L;
                return "(" + getString(R.string.userOrder_overTime) + minute + getString(R.string.userOrder_overTime_minute) + sec+getString(R.string.userOrder_overTime_second) + ")";
            } else {
                long hour = second / 3600L;
                if (hour < 24L) {
                    long min = minute % 60L;
                    return "(" + getString(R.string.userOrder_overTime) + hour +getString(R.string.userOrder_overTime_hour)
                            + min +getString(R.string.userOrder_overTime_minute) + ")";
                } else {
                    long day = second / 86400L;
                    long hr = hour % 24L;
                    return "(" + getString(R.string.userOrder_overTime) + day + getString(R.string.userOrder_overTime_day)
                            + hr + getString(R.string.userOrder_overTime_hour) + ")";
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so the id is set before onResume sends the first request.
        Bundle args = getArguments();
        if(args!=null){
            deliveryId = args.getInt("delivery_id");
        }
        host=(ContentHost)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_order_comment, container, false);
    }

    /**
     * Request parameter name, which differs from the "delivery_id" argument key.
     */
    private final String deliveryIdKey="deliveryId";
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the request name that requestOrderDetail sends.
        webUtil.cancelRequests("usergetorderdetail");
    }

    private void requestOrderDetail() {
        // Shown here and hidden by both onSuccess and onError, so each completed request clears
        // the spinner.
        progressLayout.setVisibility(View.VISIBLE);//显示加载中

        HashMap<String, String> rParams = new HashMap<>();
        rParams.put(deliveryIdKey,deliveryId+"");
        // The name "usergetorderdetail" is what onDestroy cancels by, and the reply comes back to
        // onSuccess or onError because this fragment is passed as the listener.
        webUtil.sendRequest("usergetorderdetail", rParams, null, true, true, this);
    }

    @SuppressLint("SetTextI18n")
    private void bindOrder(ContentData.OrderDetailInfo orderInfo) {

        // A null order from the reply is ignored, leaving the views unfilled and orderDetail null,
        // so the next onResume requests again.
        if(orderInfo!=null){
            orderDetail = orderInfo;
            GlideUtil.loadCircleUrl(getContext(), orderInfo.iAvatarURL).into(courierAvatar);
            courierNameTv.setText(orderInfo.iCourierName);
            // The rating string is parsed and reformatted to one decimal in the device locale, so
            // "4" becomes "4.0", with a comma where the locale uses one.
            ratingTv.setText(String.format(Locale.getDefault(), "%.1f", Float.parseFloat(orderInfo.iStarRating)));
            startTv.setText(orderInfo.iSenderAddr + orderInfo.iSenderHouse);
            endTv.setText(orderInfo.iReceiverAddr + orderInfo.iReceiverHouse);
            // The original total, already struck through by onViewCreated, appears only when its
            // string differs from the actual payment string.
            originalPriceTv.setVisibility(orderInfo.iTotalFee.equals(orderInfo.iActualPayment) ? View.GONE : View.VISIBLE);
            originalPriceTv.setText(getString(R.string.userOrder_originalPrice, orderInfo.iTotalFee));
            realPriceTv.setText(getString(R.string.userOrder_realPrice,orderInfo.iActualPayment));
            receiverTv.setText(orderInfo.iReceiverName);
            orderCodeTv.setText(orderInfo.iOrderformCode);
            signTimeTv.setText(formatSignTime(orderInfo.iSignTime, orderInfo.iArriveTime));
            // Sign types 1, 2 and 3 name the receiver, someone else or the courier as signer; any
            // other value hides the label.
            if (orderInfo.iSignType == 1) {
                signTypeTv.setText(R.string.expressSignReceiverSign);
            } else if (orderInfo.iSignType == 2) {
                signTypeTv.setText(R.string.expressSignOthersSign);
            } else if (orderInfo.iSignType == 3) {
                signTypeTv.setText(R.string.expressSignCourierSign);
            } else {
                signTypeTv.setVisibility(View.GONE);
            }
            // An empty or null remark hides both the remark icon and its text.
            if (!TextUtils.isEmpty(orderInfo.iSignRemark)) {
                signRemarkTv.setVisibility(View.VISIBLE);
                signRemarkTv.setText(orderInfo.iSignRemark);
            } else {
                signRemarkIv.setVisibility(View.GONE);
                signRemarkTv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume fetches; later resumes rebind the cached order without a network call.
        if(orderDetail==null){
            requestOrderDetail();
        }else{
            progressLayout.setVisibility(View.GONE);//隐藏加载中
            bindOrder(orderDetail);
        }
    }

    /**
     * Returns the sign time in local "yyyy-MM-dd HH:mm" form plus, when signing came after the
     * expected arrival, the overrun from formatOverTime; e.g. arrival 10:00:00 and signing
     * 10:02:05 give 125 seconds and append 2 minutes 5 seconds.
     */
    private String formatSignTime(String signTime, String predictSignTime) {
        String outputString = DateHelper.getInstance().convertDateToLocal(signTime, null, "yyyy-MM-dd HH:mm");

        String fullSignTimeStr = DateHelper.getInstance().convertDateToLocal(signTime, null, null);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Starts at 0, so a string that fails to parse below yields the plain time with no overrun
        // suffix.
        long overTime = 0;
        try {
            Date signTimeDate = sdf.parse(fullSignTimeStr);
            Date predictSignTimeDate = sdf.parse(DateHelper.getInstance().convertDateToLocal(predictSignTime, null, null));
            // The millisecond difference is cut to whole seconds; signing at or before the arrival
            // time gives 0 or less and adds nothing.
            overTime = (signTimeDate.getTime() - predictSignTimeDate.getTime()) / 1000;//秒
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (overTime > 0) {
            outputString += formatOverTime(overTime);
        }

        return outputString;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.userOrderCommentToolbar);
        ImageButton backBtn = (ImageButton) view.findViewById(R.id.userOrderCommentBackBtn);
        TextView title = (TextView) view.findViewById(R.id.userOrderCommentTitleTv);
        // Kept as a field because the request, success and error paths toggle it outside this
        // method.
        progressLayout = view.findViewById(R.id.userOrderCommentProgressLayout);
        View infoLayout = view.findViewById(R.id.userOrderCommentInfoLayout);
        View sectionA = view.findViewById(R.id.userOrderCommentSectionA);
        courierAvatar = (ImageView) view.findViewById(R.id.userOrderCommentCourierAvatar);
        TextView courierNameHint = (TextView) view.findViewById(R.id.userOrderCommentCourierNameHint);
        courierNameTv = (TextView) view.findViewById(R.id.userOrderCommentCourierNameTv);
        ratingTv = (TextView) view.findViewById(R.id.userOrderCommentRatingTv);
        Button ratingBtn = (Button) view.findViewById(R.id.userOrderCommentRatingBtn);
        View sectionB = view.findViewById(R.id.userOrderCommentSectionB);

        ImageView startIv = (ImageView) view.findViewById(R.id.userOrderCommentStartIv);
        startTv = (TextView) view.findViewById(R.id.userOrderCommentStartTv);
        ImageView endIv = (ImageView) view.findViewById(R.id.userOrderCommentEndIv);
        endTv = (TextView) view.findViewById(R.id.userOrderCommentEndTv);
        View sep1 = view.findViewById(R.id.userOrderCommentSeparator1);
        TextView priceHint = (TextView) view.findViewById(R.id.userOrderCommentPriceHint);
        View priceLayout = view.findViewById(R.id.userOrderCommentPriceLayout);
        originalPriceTv = (TextView) view.findViewById(R.id.userOrderCommentOriginalPriceTv);
        realPriceTv = (TextView) view.findViewById(R.id.userOrderCommentRealPriceTv);
        View sectionC = view.findViewById(R.id.userOrderCommentSectionC);

        TextView receiverHint = (TextView) view.findViewById(R.id.userOrderCommentReceiverHint);
        receiverTv = (TextView) view.findViewById(R.id.userOrderCommentReceiverTv);
        ImageButton callBtn = (ImageButton) view.findViewById(R.id.userOrderCommentCallReceiverBtn);
        View sep2 = view.findViewById(R.id.userOrderCommentSeparator2);

        TextView orderCodeHint = (TextView) view.findViewById(R.id.userOrderCommentOrderCodeHint);
        orderCodeTv = (TextView) view.findViewById(R.id.userOrderCommentOrderCodeTv);
        TextView signTimeHint = (TextView) view.findViewById(R.id.userOrderCommentSignTimeHint);
        signTimeTv = (TextView) view.findViewById(R.id.userOrderCommentSignTimeTv);
        signTypeTv = (TextView) view.findViewById(R.id.userOrderCommentSignTypeTv);
        signRemarkIv = (ImageView) view.findViewById(R.id.userOrderCommentSignRemarkIv);
        signRemarkTv = (TextView) view.findViewById(R.id.userOrderCommentSignRemarkTv);

        // Text sizes are raw pixels already scaled by the width factor, so they follow screen
        // width and ignore the system font scale.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeLarge);
        courierNameHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(16));
        courierNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        ratingBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(32));
        startTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        endTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        priceHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        originalPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(16));
        originalPriceTv.setPaintFlags(originalPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);//中划线
        realPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(32));
        receiverHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        receiverTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        orderCodeHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        orderCodeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        signTimeHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        signTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        signTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(20));
        signRemarkTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));

        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 56, 56);
        ViewHelper.getInstance().setScaledMargins(backBtn, 20, 0, 0, 0);
        // setPadding takes pixels, so each padding value passes through scaleInt first.
        infoLayout.setPadding(scaleInt(8), scaleInt(8), scaleInt(8), scaleInt(8));
        sectionA.setPadding(0, scaleInt(20), 0, scaleInt(20));
        ViewHelper.getInstance().setScaledSize(courierAvatar, screenWidth, 120, 120);
        ViewHelper.getInstance().setScaledMargins(courierAvatar, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(courierNameHint, 0, 16, 0, 0);
        courierNameHint.setPadding(scaleInt(12), scaleInt(4), scaleInt(12), scaleInt(4));
        ViewHelper.getInstance().setScaledMargins(courierNameTv, 16, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(ratingTv, 0, 16, 0, 0);
        ViewHelper.getInstance().setScaledSize(ratingBtn, screenWidth, 320, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewHelper.getInstance().setScaledMargins(ratingBtn, 0, 16, 0, 16);
        ratingBtn.setPadding(scaleInt(20), scaleInt(16), scaleInt(20), scaleInt(16));
        sectionB.setPadding(0, scaleInt(20), 0, scaleInt(20));
        ViewHelper.getInstance().setScaledMargins(startIv, 40, 10, 0, 0);
        ViewHelper.getInstance().setScaledSize(startIv, screenWidth, 32, 32);
        ViewHelper.getInstance().setScaledMargins(startTv, 10, 0, 40, 0);
        ViewHelper.getInstance().setScaledMargins(endIv, 40, 20, 0, 0);
        ViewHelper.getInstance().setScaledSize(endIv, screenWidth, 32, 32);
        ViewHelper.getInstance().setScaledMargins(endTv, 10, 0, 40, 0);
        ViewHelper.getInstance().setScaledMargins(sep1, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(priceHint, 40, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(priceLayout, 0, 16, 48, 0);
        priceLayout.setPadding(scaleInt(16), scaleInt(6), scaleInt(16), scaleInt(6));
        originalPriceTv.setPadding(0, 0, 0, 0);
        realPriceTv.setPadding(0, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(sectionC, 0, 8, 0, 0);
        sectionC.setPadding(0, scaleInt(20), 0, scaleInt(20));
        ViewHelper.getInstance().setScaledMargins(receiverHint, 40, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(receiverTv, 0, 0, 32, 0);
        ViewHelper.getInstance().setScaledMargins(callBtn, 0, 0, 80, 0);
        ViewHelper.getInstance().setScaledSize(callBtn, screenWidth, 56, 56);
        ViewHelper.getInstance().setScaledMargins(sep2, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(orderCodeHint, 40, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(orderCodeTv, 0, 0, 40, 0);
        ViewHelper.getInstance().setScaledMargins(signTimeHint, 40, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(signTimeTv, 0, 0, 40, 0);
        ViewHelper.getInstance().setScaledMargins(signTypeTv, 20, 0, 40, 0);
        signTypeTv.setPadding(scaleInt(6), scaleInt(4), scaleInt(6), scaleInt(4));
        ViewHelper.getInstance().setScaledSize(signRemarkIv, screenWidth, 28, 28);
        ViewHelper.getInstance().setScaledMargins(signRemarkIv, 40, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(signRemarkTv, 16, 0, 40, 0);

        ViewStyles.applyAppBarStyle(toolbar);
        // setCompoundDrawables draws nothing without bounds, so the drawable is requested with
        // scaled 32 by 32 bounds before being attached on the right.
        ratingTv.setCompoundDrawables(null, null,
                DrawableUtils.getDrawableResWithBounds(getContext(),
                        R.drawable.ic_rating_yes, scaleInt(32), scaleInt(32)), null);
        ratingTv.setCompoundDrawablePadding(scaleInt(12));
        realPriceTv.setCompoundDrawables(null, null,
                DrawableUtils.getDrawableResWithBounds(getContext(),
                        R.drawable.ic_help_price_white, scaleInt(32), scaleInt(32)), null);
        realPriceTv.setCompoundDrawablePadding(scaleInt(10));

        // Shared by the avatar, the name hint and the name, so tapping any of them opens the
        // courier's comment list; taps before the order loads do nothing.
        View.OnClickListener enterCourierComment = v -> {
            if (orderDetail == null) return;
            CommentListPage commentListPage = CommentListPage.newInstance(0,orderDetail.iCourierUid);
            host.replaceFragment(commentListPage,true,true,false);
        };
        courierAvatar.setOnClickListener(enterCourierComment);
        courierNameHint.setOnClickListener(enterCourierComment);
        courierNameTv.setOnClickListener(enterCourierComment);

        backBtn.setOnClickListener(v -> host.popFragment());
        ratingBtn.setOnClickListener(v -> {
            if (orderDetail == null) return;
            // Hands over the delivery id and the courier's id, avatar, name, rating as a string
            // and label list, all from the cached order.
            UserCommentMain userCommentMain = UserCommentMain.newInstance(orderDetail.iDeliveryId,orderDetail.iCourierUid
                    ,orderDetail.iAvatarURL,orderDetail.iCourierName,orderDetail.iStarRating+"",orderDetail.iLabelList);
            host.replaceFragment(userCommentMain,true,true,false);
        });

        callBtn.setOnClickListener(v -> {
            if (orderDetail == null) return;
            // ACTION_DIAL only opens the dialer with the number filled in; the number used is the
            // courier's mobile from the cached order.
            Uri uri = Uri.parse("tel:" + orderDetail.iCourierMobile);
            Intent i = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(i);
        });

        priceLayout.setOnClickListener(v->{
            if (orderDetail == null) return;
            // Opens the fee breakdown for the cached order, which the dialog reads in its own
            // onCreate.
            new PriceDialog((Context) getContext(),orderDetail).show();
        });
    }

    @Override
    public void onError(String action, int errorResCode, int errorCode, String errorMessage) {
        // Hides the spinner on failure too; orderDetail stays null, so the next onResume retries
        // the fetch.
        progressLayout.setVisibility(View.GONE);
        ErrorHandler.showError(errorResCode,errorMessage);
    }

    @Override
    public void onSuccess(String action, String aJSONString) {
        Logger.log(tag, "aJSONString___" + aJSONString);
        progressLayout.setVisibility(View.GONE);//隐藏加载中
        // The whole reply is parsed into ResultData.getDetailOrderInfo and only its iOrderInfo is
        // bound, which bindOrder skips if null.
        ResultData.getDetailOrderInfo json = new Gson().fromJson(aJSONString, ResultData.getDetailOrderInfo.class);
        bindOrder(json.iOrderInfo);
    }
}
