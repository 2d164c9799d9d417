/*
 * Provides static helpers that bind one express order's data into list or detail views. Avatars
 * load through Glide as circles, or fall back to a local drawable when the URL is empty. The
 * status helpers map an integer status plus a courier-cancel flag to a label and colours. The time
 * helpers parse server time strings with DateUtils and show either a plain timestamp or a delay
 * text. The postage helper builds a money string whose breakdown depends on the sign status,
 * refusal and night flags.
 */
package com.valderix.fro.expressUser.bindings;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.expressUser.util.DateUtils;
import com.valderix.fro.expressUser.util.DecimalUtils;
import com.valderix.fro.util.GlideUtil;

import java.util.Date;
import java.util.Locale;

/**
 * <p>
 * 控制用户订单/跑腿订单视图
 * </p>
 */

public class ExpressOrderViews {

    /**
     * 设置订单头像
     */
    public static void loadAvatar(ImageView avaImv, String headUrl) {
        // Both null and empty URLs take the default drawable, so Glide is never asked to load an
        // empty string.
        if (TextUtils.isEmpty(headUrl)) {
            avaImv.setImageResource(R.drawable.common_default_ava);
        } else {
            GlideUtil.loadCircleUrl(avaImv.getContext(), headUrl)
                    .into(avaImv);
        }
    }

    /**
     * 设置用户订单状态
     */
    public static void applyOrderStatus(TextView statusTv, int status, int courierCancel) {
        // Statuses 1 and 6 get a red background and red text. Statuses 2 to 5 get an orange
        // background and keep the orange text colour that is set before the switch.
        statusTv.setTextColor(ContextCompat.getColor(statusTv.getContext(), R.color.colorTextOrange));
        // A status outside 1 to 6 matches no case. The text and background then keep whatever a
        // previous binding set, and only the colour is reset to orange.
        switch (status) {
            case 1:
                statusTv.setBackgroundResource(R.drawable.bg_rect_red);
                statusTv.setText(R.string.Order_Status_UnPay);
                statusTv.setTextColor(ContextCompat.getColor(statusTv.getContext(), R.color.colorTextRed));
                break;
            case 2:
                statusTv.setBackgroundResource(R.drawable.bg_rect_orange);
                statusTv.setText(R.string.Order_Status_UnPick);
                break;
            case 5:
                statusTv.setBackgroundResource(R.drawable.bg_rect_orange);
                statusTv.setText(R.string.Order_Status_SignedCommented);
                break;
            case 4:
                statusTv.setBackgroundResource(R.drawable.bg_rect_orange);
                statusTv.setText(R.string.Order_Status_UnComment);
                break;
            case 3:
                statusTv.setBackgroundResource(R.drawable.bg_rect_orange);
                statusTv.setText(R.string.Order_Status_Deliverying);
                break;
            case 6:
                statusTv.setBackgroundResource(R.drawable.bg_rect_red);
                statusTv.setTextColor(ContextCompat.getColor(statusTv.getContext(), R.color.colorTextRed));
                statusTv.setText(R.string.Order_Status_turnBacking);
                break;
        }

        // This check runs after the switch, so for status 2 with courierCancel 1 it overwrites the
        // unpicked label and the orange background. For any other status the flag is ignored here.
        if (status == 2 && courierCancel == 1) {
            statusTv.setText(R.string.OrderCourier_Status_UnDealCancel);
            statusTv.setBackgroundResource(R.drawable.bg_rect_red);
            statusTv.setTextColor(ContextCompat.getColor(statusTv.getContext(), R.color.colorTextRed));
        }
    }

    /**
     * 设置订单预定时间
     * @param timeTv Tv
     * @param orderInfo 订单详情
     */
    public static void setReserveTime(TextView timeTv, ContentData.ExpressOrderInfo orderInfo) {
        Date reserveDate = DateUtils.parseServerTime(orderInfo.iReserveTime);
        Date pickupDate = DateUtils.parseServerTime(orderInfo.iPickupTime);
        // The early return happens when the reserve time does not parse, and it leaves the
        // TextView's previous text in place.
        if (reserveDate == null) {
            return;
        }
        String timeStr;
        //是否为超时送达或当前快结单
        boolean isTimeoutSignIn = (orderInfo.iSignStatus == 1 || orderInfo.iSignStatus == 2);
        // Sign status 1 or 2 compares the reserve time with the current time. Any other sign
        // status compares it with the pickup time and shows the pickup time instead.
        if (isTimeoutSignIn) {
            //超时
            if (DateUtils.isPast(reserveDate)) {
                timeStr = String.format(Locale.CHINA, timeTv.getContext().getString(R.string.expressOrderTimeDelay), DateUtils.formatWithPattern(reserveDate, "yyyy.MM.dd HH:mm"), DateUtils.formatElapsed(reserveDate));
            } else {
                timeStr = DateUtils.formatWithPattern(reserveDate, "yyyy.MM.dd HH:mm");
            }
        } else {
            //超时
            if (DateUtils.isBefore(reserveDate, pickupDate)) {
                // For example, reserve at 10:00 and pickup at 10:40 fills the delay format with
                // the pickup timestamp and the duration from 10:00 to 10:40. A pickup at 9:50
                // falls to the else branch and shows only the pickup timestamp.
                timeStr = String.format(Locale.CHINA, timeTv.getContext().getString(R.string.expressOrderTimeDelay), DateUtils.formatWithPattern(pickupDate, "yyyy.MM.dd HH:mm"), DateUtils.formatDuration(reserveDate, pickupDate));
            } else {
                timeStr = DateUtils.formatWithPattern(pickupDate, "yyyy.MM.dd HH:mm");
            }
        }
        timeTv.setText(timeStr);
    }

    /**
     * 设置圆角订单头像
     */
    public static void loadCircleAvatar(ImageView avaImv, String imageUrl) {
        // This uses a different placeholder than loadAvatar.
        if (TextUtils.isEmpty(imageUrl)) {
            avaImv.setImageResource(R.drawable.common_circle_placeholder);
        } else {
            GlideUtil.loadCircleUrl(avaImv.getContext(), imageUrl)
                    .into(avaImv);
        }
    }

    /**
     * 设置快递员订单状态
     */
    public static void applyCourierStatus(TextView orderSignTv, int status, int courierCancel) {
        // No background is set, unlike applyOrderStatus. Only the text and its colour change.
        orderSignTv.setTextColor(ContextCompat.getColor(orderSignTv.getContext(), R.color.colorTextOrange));
        switch (status) {
            case 1:
                orderSignTv.setText(R.string.Order_Status_UnPay);
                orderSignTv.setTextColor(ContextCompat.getColor(orderSignTv.getContext(), R.color.colorTextRed));
                break;
            case 2:
                orderSignTv.setText(R.string.Order_Status_UnPick);
                break;
            case 3:
                orderSignTv.setText(R.string.Order_Status_Deliverying);
                break;
            case 4:
                orderSignTv.setText(R.string.Order_Status_UnComment);
                break;
            case 5:
                orderSignTv.setText(R.string.Order_Status_SignedCommented);
                break;
            case 6:
                orderSignTv.setText(R.string.Order_Status_turnBacking);
                orderSignTv.setTextColor(ContextCompat.getColor(orderSignTv.getContext(), R.color.colorTextRed));
                break;
        }

        // Here courierCancel 1 overrides the label for every status, not only status 2 as in
        // applyOrderStatus.
        if (courierCancel == 1) {
            orderSignTv.setText(R.string.OrderCourier_Status_UnDealCancel);
            orderSignTv.setTextColor(ContextCompat.getColor(orderSignTv.getContext(), R.color.colorTextRed));
        }
    }

    /**
     * 设置订单送达时间
     */
    public static void setArriveTime(TextView timeTv, ContentData.ExpressOrderInfo orderInfo) {
        Date arriveDate = DateUtils.parseServerTime(orderInfo.iArriveTime);
        if (arriveDate == null) {
            // When the arrival time does not parse, the early return leaves the previous text.
            return;
        }
        String timeStr;
        //是否超时送达
        boolean isTimeoutSigned = (orderInfo.iSignStatus == 5);
        // Sign status 5 shows the plain arrival time. Otherwise, an arrival time already in the
        // past gets the delay format with the time elapsed since it.
        if (isTimeoutSigned) {
            timeStr = DateUtils.formatWithPattern(arriveDate, "yyyy.MM.dd HH:mm");
        } else {
            if (DateUtils.isPast(arriveDate)) {
                timeStr = String.format(Locale.CHINA, timeTv.getContext().getString(R.string.expressOrderTimeDelay), DateUtils.formatWithPattern(arriveDate, "yyyy.MM.dd HH:mm"), DateUtils.formatElapsed(arriveDate));
            } else {
                timeStr = DateUtils.formatWithPattern(arriveDate, "yyyy.MM.dd HH:mm");
            }
        }
        timeTv.setText(timeStr);
    }

    /**
     * 设置订单签收时间
     */
    public static void setSignTime(TextView timeTv, ContentData.ExpressOrderInfo orderInfo) {
        Date arriveDate = DateUtils.parseServerTime(orderInfo.iArriveTime);
        Date signDate = DateUtils.parseServerTime(orderInfo.iSignTime);
        // Both times must parse, because the signing time is shown in every branch and the arrival
        // time is needed for the comparison.
        if (arriveDate == null || signDate == null) {
            return;
        }
        String timeStr;
        //是否超时送达
        boolean isTimeoutSigned = (orderInfo.iSignStatus == 5);
        // The delay text appears only for sign status 5 when signing came after arrival. Signing
        // at or before arrival shows just the signing timestamp.
        if (isTimeoutSigned && DateUtils.isBefore(arriveDate, signDate)) {
            timeStr = String.format(Locale.CHINA, timeTv.getContext().getString(R.string.expressOrderTimeDelay), DateUtils.formatWithPattern(signDate, "yyyy.MM.dd HH:mm"), DateUtils.formatDuration(arriveDate, signDate));
        } else {
            timeStr = DateUtils.formatWithPattern(signDate, "yyyy.MM.dd HH:mm");
        }
        timeTv.setText(timeStr);
    }

    /**
     * 设置订单工费
     */
    public static void setPostage(TextView postageTv, ContentData.ExpressOrderInfo orderInfo) {
        String timeStr;
        //是否为正常订单(非退回订单)
        boolean isNormalOrder = !(orderInfo.iSignStatus == 6 || orderInfo.iSignStatus == 5) || orderInfo.iIsRefused != 1;
        if (isNormalOrder) {
            String postage = postageTv.getContext().getString(R.string.moneyFormat, orderInfo.iPostage);
            //是否为夜间订单
            if (orderInfo.iIsNight == 1) {
                StringBuilder postageSb = new StringBuilder(postage);
                postageSb.append("(");
                postageSb.append(postageTv.getContext().getString(R.string.expressOrderPostageNightService));
                postageSb.append(")");
                timeStr = postageSb.toString();
            } else {
                timeStr = postage;
            }
        } else {
            //$sendPostage + $returnPostage(夜间派单 + 退货)
            String realPostageStr = postageTv.getContext().getString(R.string.moneyFormat, DecimalUtils.addToPlainString(orderInfo.iPostage, orderInfo.iRefusedMoney));
            StringBuilder realPostageSb = new StringBuilder(realPostageStr);
            realPostageSb.append("(");
            //派单费用
            if (orderInfo.iIsNight == 1) {
                realPostageSb.append(postageTv.getContext().getString(R.string.expressOrderPostageSendNight));
            } else {
                realPostageSb.append(postageTv.getContext().getString(R.string.expressOrderPostageSend));
            }
            realPostageSb.append("+");
            //退回费用
            if (orderInfo.iIsRefusedNight == 1) {
                realPostageSb.append(postageTv.getContext().getString(R.string.expressOrderPostageTurnBackNight));
            } else {
                realPostageSb.append(postageTv.getContext().getString(R.string.expressOrderPostageTurnBack));
            }
            realPostageSb.append(")");

            timeStr = realPostageSb.toString();
        }
        postageTv.setText(timeStr);
    }
}
