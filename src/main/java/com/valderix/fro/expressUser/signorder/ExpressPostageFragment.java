/*
 * Shows the postage breakdown of one express delivery order: the final amount, how it was made up,
 * any fine and its reason, GPS and timeout anomalies, the addresses, the sender and the order
 * code. The data comes either from a JSON string passed in the arguments or from a server request
 * keyed by a delivery id, and both paths end in bindOrderInfo. onViewCreated runs initViews, which
 * looks up, sizes and styles every view, before onActivityCreated starts loading, so bindOrderInfo
 * can rely on the view fields being set. The loading flag stops overlapping requests and is
 * cleared by the callbacks that match apiName, and onDestroy cancels requests under that same
 * name.
 */
package com.valderix.fro.expressUser.signorder;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.DateUtils;
import com.valderix.fro.expressUser.util.DecimalUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.TimeLineView;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements WebUtil.ResultListener so loadFromServer can pass itself to sendRequest and get the
 * result back through onSuccess or onError.
 */
public class ExpressPostageFragment extends BaseFragment implements WebUtil.ResultListener {
    private final String tag = "ExpressPostageFragment";
    /**
     * The one request name used for sending, for filtering callbacks and for cancelling, so all
     * three must stay in step.
     */
    private final String apiName = "getunusualorderinfo";
    /**
     * Set from the host activity in onAttach and used by the back button to pop this fragment.
     */
    private ContentHost fragmentHost;
    private View rootView;
    private TextView abnormalOrderText;
    private TextView amountText;
    private TextView turnBackText;
    private TextView deserveAmountText;
    private TextView punishAmountText;
    private TextView reasonText;
    private TimeLineView timeLine;
    private TextView timeLineDescriptionText;
    private TextView pickTimeText;
    private TextView pickTimeRealText;
    private TextView pickTimeDelayText;
    private TextView arriveTimeText;
    private TextView arriveTimeRealText;
    private TextView arriveTimeDelayText;
    private TextView startText;
    private TextView destinationText;
    private TextView senderText;
    private TextView orderIdText;
    private RelativeLayout progressLayout;
    /**
     * True while a request is outstanding; loadFromServer sets it, and onSuccess, onError or a
     * rejected id clear it.
     */
    private boolean loading = false;

    /**
     * The id is stored under "DeliveryId". With no "JsonData" argument, onActivityCreated takes
     * the server path and reads this id.
     */
    public static ExpressPostageFragment newInstanceByDeliveryId(int deliveryId) {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putInt("DeliveryId", deliveryId);
        ExpressPostageFragment fragment = new ExpressPostageFragment();
        fragment.setArguments(fragmentBundle);
        return fragment;
    }

    /**
     * The JSON must have the ExpressSignOrderResult shape that bindOrderInfo parses. With this
     * factory no network request is made.
     */
    public static ExpressPostageFragment newInstanceByJson(String json) {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putString("JsonData", json);
        ExpressPostageFragment fragment = new ExpressPostageFragment();
        fragment.setArguments(fragmentBundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ContentHost, otherwise this cast throws
        // ClassCastException.
        fragmentHost = (ContentHost) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.express_fragment_postage, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses apiName, the same name loadFromServer sends under, so the request this screen
        // started is the one cancelled.
        webUtil.cancelRequests(apiName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before onActivityCreated, so every field bindOrderInfo writes to has already been
        // looked up.
        initViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() is null unless a factory set a Bundle, so constructing the fragment
        // directly would fail here.
        String json = getArguments().getString("JsonData");
        // isEmpty is true both for null, as with the id-based factory, and for an empty string,
        // and either sends loading to the server.
        if (TextUtils.isEmpty(json)) {
            Logger.debug(tag, "Loading from server");
            loadFromServer();
        } else {
            Logger.debug(tag, "Loading from parameter-json");
            bindOrderInfo(json);
        }
    }

    /**
     * Converts a design-space size to pixels by the screen width factor, e.g. 27 with widthScale
     * 1.5 gives 40.5 px.
     */
    private float scale(float original) {
        return original * ScreenDimens.widthScale;
    }

    /**
     * The cast truncates toward zero, so 5 with widthScale 1.5 gives 7.5 and then 7 px.
     */
    private int scaleToInt(float original) {
        return (int) (original * ScreenDimens.widthScale);
    }

    private void loadFromServer() {
        // A second call while a request is in flight returns at once, so no duplicate request is
        // sent.
        if (loading) {
            return;
        }
        loading = true;
        // -1 is the default when no id was given. Any negative id is rejected and the flag is
        // cleared so a later call is not blocked.
        int orderId = getArguments().getInt("DeliveryId", -1);
        if (orderId >= 0) {
            // The progress layout is shown here and hidden again in both onSuccess and onError.
            progressLayout.setVisibility(View.VISIBLE);
            showLoading(rootView, R.id.expressPostageProgressLayout);
            HashMap<String, String> args = new HashMap<>();
            args.put("deliveryId", String.valueOf(orderId));
            webUtil.sendRequest(apiName, args, null, true, true, this);
        } else {
            loading = false;
            Logger.debug(tag, "Error order id: " + orderId);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        Toolbar toolbar = view.findViewById(R.id.expressPostageToolbar);
        ImageButton backBtn = view.findViewById(R.id.expressPostageBackBtn);
        TextView titleTv = view.findViewById(R.id.expressPostageTitleTv);
        ConstraintLayout content = view.findViewById(R.id.expressPostageContentLayout);
        abnormalOrderText = view.findViewById(R.id.expressPostageAbnormalOrderTv);
        TextView amountHintTv = view.findViewById(R.id.expressPostageAmountHintTv);
        amountText = view.findViewById(R.id.expressPostageAmountTv);
        TextView currencyTv = view.findViewById(R.id.expressPostageCurrencyTv);
        turnBackText = view.findViewById(R.id.expressPostageTurnBackTv);
        deserveAmountText = view.findViewById(R.id.expressPostageDeserveAmountTv);
        punishAmountText = view.findViewById(R.id.expressPostagePunishAmountTv);
        reasonText = view.findViewById(R.id.expressPostageReasonTv);
        timeLine = view.findViewById(R.id.expressPostageTimeLine);
        timeLineDescriptionText = view.findViewById(R.id.expressPostageTimeLineDescriptionTv);
        pickTimeText = view.findViewById(R.id.expressPostagePickTimeTv);
        pickTimeRealText = view.findViewById(R.id.expressPostagePickTimeRealTv);
        pickTimeDelayText = view.findViewById(R.id.expressPostagePickTimeDelayTv);
        arriveTimeText = view.findViewById(R.id.expressPostageArriveTimeTv);
        arriveTimeRealText = view.findViewById(R.id.expressPostageArriveTimeRealTv);
        arriveTimeDelayText = view.findViewById(R.id.expressPostageArriveTimeDelayTv);
        View separateLineView = view.findViewById(R.id.expressPostageSeparateLine);
        TextView orderInfoTv = view.findViewById(R.id.expressPostageOrderInfoTv);
        ImageView startIcon = view.findViewById(R.id.expressPostageStartIv);
        startText = view.findViewById(R.id.expressPostageStartTv);
        ImageView destinationIcon = view.findViewById(R.id.expressPostageDestinationIv);
        destinationText = view.findViewById(R.id.expressPostageDestinationTv);
        TextView senderHintTv = view.findViewById(R.id.expressPostageSenderHintTv);
        senderText = view.findViewById(R.id.expressPostageSenderTv);
        TextView orderIdHintTv = view.findViewById(R.id.expressPostageOrderIdHintTv);
        orderIdText = view.findViewById(R.id.expressPostageOrderIdTv);
        TextView copyTv = view.findViewById(R.id.expressPostageCopyTv);
        TextView noteTv = view.findViewById(R.id.expressPostageNoteTv);
        progressLayout = view.findViewById(R.id.expressPostageProgressLayout);
        // set size
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledSize(timeLine, screenWidth, 580, -1);
        ViewHelper.getInstance().setScaledSize(separateLineView, screenWidth, 720, 2);
        // set margins
        ViewHelper.getInstance().setScaledMargins(backBtn, ScreenDimens.margin, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(content, 10, 10, 10, 10);
        ViewHelper.getInstance().setScaledMargins(abnormalOrderText, 30, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(amountHintTv, 0, 80, 0, 0);
        ViewHelper.getInstance().setScaledMargins(amountText, 10, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(currencyTv, 10, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(turnBackText, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(deserveAmountText, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(punishAmountText, 40, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(reasonText, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(timeLine, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(timeLineDescriptionText, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(pickTimeText, 0, 40, 0, 0);
        ViewHelper.getInstance().setScaledMargins(pickTimeRealText, 0, 10, 0, 0);
        ViewHelper.getInstance().setScaledMargins(pickTimeDelayText, 0, 10, 0, 0);
        ViewHelper.getInstance().setScaledMargins(arriveTimeText, 0, 40, 0, 0);
        ViewHelper.getInstance().setScaledMargins(arriveTimeRealText, 0, 10, 0, 0);
        ViewHelper.getInstance().setScaledMargins(arriveTimeDelayText, 0, 10, 0, 0);
        ViewHelper.getInstance().setScaledMargins(separateLineView, 0, 40, 0, 0);
        ViewHelper.getInstance().setScaledMargins(orderInfoTv, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(startIcon, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(startText, 20, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(destinationIcon, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(destinationText, 20, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(senderHintTv, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(orderIdHintTv, 0, 30, 0, 40);
        ViewHelper.getInstance().setScaledMargins(copyTv, 20, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(noteTv, 0, 0, 0, 40);
        // set text size
        float normalTextSize = scale(27.0f);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        abnormalOrderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        amountHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(40.0f));
        amountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(70.0f));
        currencyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(40.0f));
        turnBackText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        deserveAmountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        punishAmountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        reasonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(30.0f));
        timeLineDescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(24.0f));
        pickTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        pickTimeRealText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        pickTimeDelayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        arriveTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        arriveTimeRealText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        arriveTimeDelayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        orderInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(40.0f));
        startText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        destinationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        senderHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        senderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        orderIdHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        orderIdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        copyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        noteTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(24.0f));
        // adjust
        ViewHelper.getInstance().setSize(startIcon, startText.getLineHeight(), startText.getLineHeight());
        ViewHelper.getInstance().setSize(destinationIcon, destinationText.getLineHeight(), destinationText.getLineHeight());
        // Adds 5 design units of extra spacing to texts that may wrap onto several lines.
        reasonText.setLineSpacing(scaleToInt(5), 1.0f);
        startText.setLineSpacing(scaleToInt(5), 1.0f);
        destinationText.setLineSpacing(scaleToInt(5), 1.0f);
        // Underlines the copy label so it reads as a tappable action.
        copyTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // styles & listener
        ViewStyles.applyAppBarStyle(toolbar);
        ViewStyles.setRoundRectBackground(abnormalOrderText, ContextCompat.getColor(getContext(), R.color.red_circle));
        // Padding is scaled like the margins so the red rounded badge keeps its proportions on
        // every screen width.
        abnormalOrderText.setPadding(scaleToInt(20), scaleToInt(6), scaleToInt(20), scaleToInt(6));
        backBtn.setOnClickListener((view1) -> fragmentHost.popFragment());
        copyTv.setOnClickListener((view1) -> copyOrderId());

    }

    /**
     * Copies whatever bindOrderInfo last wrote into orderIdText. Before data arrives the text is
     * empty and nothing happens. The success toast is shown before the clip is set.
     */
    public void copyOrderId() {
        String orderId = orderIdText.getText().toString();
        if (!TextUtils.isEmpty(orderId)) {
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Order", orderId);
            if (clipboardManager != null) {
                ViewHelper.getInstance().showToastRes(R.string.expressOrderCopySuccessful);
                clipboardManager.setPrimaryClip(clipData);
            } else {
                ViewHelper.getInstance().showToastRes(R.string.expressOrderCopyFailed);
            }
        }
    }

    @Override
    public void onError(String api, int genericErrorCode, int detailErrorCode, String errorJsonMsg) {
        // Locale.CHINA fixes how the two %d codes are formatted regardless of device locale.
        Logger.error(tag, String.format(Locale.CHINA, "\tAPI:%s, \n" +
                        "\tgenericErrorCode: %d, \n" +
                        "\tdetailErrorCode: %d, \n" +
                        "\terrorJsonMsg: %s", api, genericErrorCode, detailErrorCode,
                errorJsonMsg));
        // Only errors for this screen's request reset the loading state. Errors for other names
        // are only logged.
        if (api.equals(apiName)) {
            loading = false;
            progressLayout.setVisibility(View.GONE);
            hideLoading();
        }
    }

    @Override
    public void onSuccess(String api, String data) {
        // The try means a parse failure or a missing field inside bindOrderInfo is logged instead
        // of crashing. Because the loading state is reset before binding, the screen stays
        // retryable even then.
        try {
            Logger.debug(tag, "didFinishLoading: " + data);
            // 获取配送单信息
            if (api.equals(apiName)) {
                loading = false;
                progressLayout.setVisibility(View.GONE);
                hideLoading();
                bindOrderInfo(data);
            }
        } catch (Exception e) {
            Logger.error(tag, "did finish error");
            e.printStackTrace();
        }
    }

    /**
     * Called both from onActivityCreated with the argument JSON and from onSuccess with server
     * data. Only the onSuccess call is inside a try.
     */
    private void bindOrderInfo(String json) {
        ResultData.ExpressSignOrderResult result = new Gson().fromJson(json, ResultData.ExpressSignOrderResult.class);
        ContentData.ExpressSignSuccessInfo info = result.iSuccessInfo;
        BigDecimal turnBackMoney = DecimalUtils.parseDecimal(info.iRefusedMoney);
        BigDecimal postage = DecimalUtils.parseDecimal(info.iPostage);
        BigDecimal punishAmount = DecimalUtils.parseDecimal(info.iFine);
        // A positive return amount switches the breakdown line to the two-part format below. Zero
        // or negative uses the simpler branch.
        boolean hasTurnBackMoney = (turnBackMoney.doubleValue() > 0f);
        // 异常处理
        if (info.iIsTimeUnusual == 1 || info.iIsGPSUnusual == 1) {
            abnormalOrderText.setVisibility(View.VISIBLE);
        } else {
            abnormalOrderText.setVisibility(View.GONE);
        }
        // 金额
        BigDecimal amount = postage.add(turnBackMoney).subtract(punishAmount);
        amountText.setText(amount.toPlainString());
        // 寄件费
        if (!hasTurnBackMoney) {
            if (info.iIsNight == 1) {
                turnBackText.setVisibility(View.VISIBLE);
                turnBackText.setText(getString(R.string.expressOrderPostageNightService));
            } else {
                turnBackText.setVisibility(View.INVISIBLE);
            }
        } else {
            // Builds "send part+return part", each part picking its night variant from its own
            // flag. The raw server strings are inserted, not the parsed decimals.
            StringBuilder text = new StringBuilder();
            // 寄件费
            text.append(info.iIsNight == 1 ?
                    getString(R.string.expressPostageSendPostageNight, info.iPostage) :
                    getString(R.string.expressPostageSendPostage, info.iPostage))
                    .append("+");
            // 回寄费
            text.append(info.iIsRefusedNight == 1 ?
                    getString(R.string.expressPostageTurnBackPostageNight, info.iRefusedMoney) :
                    getString(R.string.expressPostageTurnBackPostage, info.iRefusedMoney));
            turnBackText.setVisibility(View.VISIBLE);
            turnBackText.setText(text);
        }
        // 罚金
        if (punishAmount.doubleValue() > 0f) {
            deserveAmountText.setVisibility(View.VISIBLE);
            punishAmountText.setVisibility(View.VISIBLE);
            reasonText.setVisibility(View.VISIBLE);
            deserveAmountText.setText(String.format(Locale.CHINA, getContext().getString(R.string.expressPostageDeservePostage), postage.add(turnBackMoney)));
            punishAmountText.setText(String.format(Locale.CHINA, getContext().getString(R.string.expressPostagePunishAmount), info.iFine));
            reasonText.setText(String.format(Locale.CHINA, getContext().getString(R.string.expressPostagePunishReason), info.iReason));
        } else {
            deserveAmountText.setVisibility(View.GONE);
            punishAmountText.setVisibility(View.GONE);
            reasonText.setVisibility(View.GONE);
        }
        // GPS
        if (info.iIsGPSUnusual == 1) {
            timeLine.setVisibility(View.VISIBLE);
            timeLineDescriptionText.setVisibility(View.VISIBLE);
            timeLine.setData(DateUtils.parseServerTime(info.iAcceptTime), DateUtils.parseServerTime(info.iPickupTime),
                    DateUtils.parseServerTime(info.iSignTime), info.iGPSunusual, info.iIsReserve == 1);
        } else {
            timeLineDescriptionText.setVisibility(View.GONE);
            timeLine.setVisibility(View.GONE);
        }
        // 取件超时
        if (info.iPickTimeout == 1) {
            pickTimeText.setVisibility(View.VISIBLE);
            pickTimeRealText.setVisibility(View.VISIBLE);
            pickTimeDelayText.setVisibility(View.VISIBLE);
            pickTimeText.setText(String.format(Locale.CHINA, getContext().getString(R.string.expressPostagePickTime),
                    DateUtils.formatDateString(info.iReserveTime, "yyyy-MM-dd HH:mm")));
            pickTimeRealText.setText(String.format(Locale.CHINA, getContext().getString(R.string.expressPostagePickTimeReal),
                    DateUtils.formatDateString(info.iPickupTime, "yyyy-MM-dd HH:mm")));
            pickTimeDelayText.setText(String.format(Locale.CHINA, getContext().getString(R.string.expressPostageTimeDelay),
                    DateUtils.formatDuration(DateUtils.parseServerTime(info.iReserveTime), DateUtils.parseServerTime(info.iPickupTime))));
        } else {
            pickTimeText.setVisibility(View.GONE);
            pickTimeRealText.setVisibility(View.GONE);
            pickTimeDelayText.setVisibility(View.GONE);
        }
        // 到达超时
        if (info.iSignTimeout == 1) {
            arriveTimeText.setVisibility(View.VISIBLE);
            arriveTimeRealText.setVisibility(View.VISIBLE);
            arriveTimeDelayText.setVisibility(View.VISIBLE);
            arriveTimeText.setText(String.format(Locale.CHINA, getContext().getString(R.string.expressPostageArriveTime),
                    DateUtils.formatDateString(info.iArriveTime, "yyyy-MM-dd HH:mm")));
            arriveTimeRealText.setText(String.format(Locale.CHINA, getContext().getString(R.string.expressPostageArriveTimeReal),
                    DateUtils.formatDateString(info.iSignTime, "yyyy-MM-dd HH:mm")));
            arriveTimeDelayText.setText(String.format(Locale.CHINA, getContext().getString(R.string.expressPostageTimeDelay),
                    DateUtils.formatDuration(DateUtils.parseServerTime(info.iArriveTime), DateUtils.parseServerTime(info.iSignTime))));
        } else {
            arriveTimeText.setVisibility(View.GONE);
            arriveTimeRealText.setVisibility(View.GONE);
            arriveTimeDelayText.setVisibility(View.GONE);
        }
        // 起点
        startText.setText(info.iSenderAddr);
        // 终点
        destinationText.setText(info.iReceiverAddr);
        // 寄件人
        senderText.setText(info.iSenderName);
        // 订单号
        orderIdText.setText(info.iOrderformCode);
    }
}
