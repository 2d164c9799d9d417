/*
 * Shows a modal breakdown of an order's delivery charges: the send fee with its base, peak and
 * night parts, an optional return fee with the same parts, then the total and the amount actually
 * paid. onCreate sizes the window to a scaled width of 520 and a wrapped height, installs the
 * layout and then calls bindPrices. bindPrices scales every text size and margin by the screen
 * width factor before filling each TextView from the OrderDetailInfo given to the constructor.
 * Surcharge rows whose amount is not above zero, and original prices equal to the discounted
 * price, are hidden rather than shown.
 */
package com.valderix.fro.user.orderDetail;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

public class PriceDialog extends android.support.v7.app.AlertDialog {

    /**
     * Read only by bindPrices, which dereferences it without a null check, so it must be non-null
     * by the time the dialog is created.
     */
    private ContentData.OrderDetailInfo orderInfo;

    /**
     * Package-private, so the dialog can be built only by classes in this package, such as the
     * order detail fragment.
     */
    PriceDialog(Context context, ContentData.OrderDetailInfo orderInfo) {
        super(context);
        this.orderInfo = orderInfo;
    }

    /**
     * Converts a design size to pixels by the shared width factor; e.g. with widthScale 1.5, 24
     * becomes 36.0.
     */
    private float scaleFloat(float originalDp) {
        return ScreenDimens.widthScale*originalDp;
    }

    /**
     * Same scaling truncated to an int, so 520 at scale 1.5 gives 780 while 20 at scale 1.33 gives
     * 26 rather than 26.6.
     */
    private int scaleInt(float originalDp) {
        return (int) (ScreenDimens.widthScale*originalDp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if(window!=null){
            // Height wraps its content, so rows hidden in bindPrices shrink the dialog instead of
            // leaving blank space.
            window.setLayout(scaleInt(520),WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.bg_round_rect_white_fill_big_corner));
        }

        setContentView(R.layout.user_order_price_dialog);

        // Must follow setContentView, because bindPrices looks up every view with findViewById.
        bindPrices(orderInfo);

        setCanceledOnTouchOutside(true);
    }

    private void bindPrices(ContentData.OrderDetailInfo orderInfo) {
        TextView title = (TextView) findViewById(R.id.priceDialogTitleTv);
        TextView sendPriceTv = (TextView) findViewById(R.id.priceDialogSendPriceTv);
        TextView sendOriginalPriceTv = (TextView) findViewById(R.id.priceDialogSendOriginalPriceTv);
        TextView sendBasePriceTv = (TextView) findViewById(R.id.priceDialogSendBasePriceTv);
        TextView sendPeakPriceTv = (TextView) findViewById(R.id.priceDialogSendPeakPriceTv);
        TextView sendNightPriceTv = (TextView) findViewById(R.id.priceDialogSendNightPriceTv);
        View sep1 = findViewById(R.id.priceDialogSeparator1);
        TextView backPriceTv = (TextView) findViewById(R.id.priceDialogBackPriceTv);
        TextView backOriginalPriceTv = (TextView) findViewById(R.id.priceDialogBackOriginalPriceTv);
        TextView backBasePriceTv = (TextView) findViewById(R.id.priceDialogBackBasePriceTv);
        TextView backPeakPriceTv = (TextView) findViewById(R.id.priceDialogBackPeakPriceTv);
        TextView backNightPriceTv = (TextView) findViewById(R.id.priceDialogBackNightPriceTv);
        View sep2 = findViewById(R.id.priceDialogSeparator2);
        TextView totalPriceTv = (TextView) findViewById(R.id.priceDialogTotalPriceTv);
        TextView realCostTv = (TextView) findViewById(R.id.priceDialogRealCostTv);

        // Sizes are set as raw pixels because scaleFloat already converts design units to device
        // pixels; passing them as sp would apply density a second time.
        float smallSize = scaleFloat(24);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(36));
        sendPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(32));
        sendOriginalPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
        sendBasePriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
        sendPeakPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
        sendNightPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
        backPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(32));
        backOriginalPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
        backBasePriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
        backPeakPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
        backNightPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
        totalPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(32));
        realCostTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(42));

        int hMargin = scaleInt(60);
        int vMargin = scaleInt(16);
        title.setPadding(scaleInt(20), scaleInt(20), scaleInt(20), scaleInt(20));
        realCostTv.setPadding(scaleInt(20), scaleInt(20), scaleInt(20), scaleInt(20));
        ViewHelper.getInstance().setMargins(sendPriceTv, hMargin, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(sendOriginalPriceTv, hMargin, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(sendBasePriceTv, hMargin, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(sendPeakPriceTv, hMargin, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(sendNightPriceTv, hMargin, vMargin, hMargin, 0);
        // The separators get no left margin, unlike the text rows, which have hMargin on both
        // sides.
        ViewHelper.getInstance().setMargins(sep1, 0, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(backPriceTv, hMargin, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(backOriginalPriceTv, hMargin, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(backBasePriceTv, hMargin, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(backPeakPriceTv, hMargin, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(backNightPriceTv, hMargin, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(sep2, 0, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(totalPriceTv, hMargin, vMargin, hMargin, 0);
        ViewHelper.getInstance().setMargins(realCostTv, 0, vMargin, 0,0);


        //寄件價
        sendPriceTv.setText(getContext().getString(R.string.priceDialogSendPrice, orderInfo.iDiscountMoney));
        // Compares the amount strings, not numbers: the struck-through original price is hidden
        // only when both strings are identical, so "10" against "10.00" would still show it.
        if(orderInfo.iFee.equals(orderInfo.iDiscountMoney)){
            sendOriginalPriceTv.setVisibility(View.GONE);
        }else{
            sendOriginalPriceTv.setPaintFlags(sendOriginalPriceTv.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
            sendOriginalPriceTv.setText(getContext().getString(R.string.priceDialogSendOriginalPrice, orderInfo.iFee));
        }
        sendBasePriceTv.setText(getContext().getString(R.string.priceDialogBasePrice, orderInfo.iBasePrice));
        // Peak and night surcharges are parsed as floats and shown only when above zero; a value
        // that is not a number throws NumberFormatException here.
        if(Float.parseFloat(orderInfo.iPeakServiceMoney)>0F)
            sendPeakPriceTv.setText(getContext().getString(R.string.priceDialogPeakPrice, orderInfo.iPeakServiceMoney));
        else
            sendPeakPriceTv.setVisibility(View.GONE);
        if(Float.parseFloat(orderInfo.iNightServiceMoney)>0F)
            sendNightPriceTv.setText(getContext().getString(R.string.priceDialogNightPrice, orderInfo.iNightServiceMoney));
        else
            sendNightPriceTv.setVisibility(View.GONE);

        //退件價格
        if((orderInfo.iSignStatus==6|| orderInfo.iSignStatus==4 || orderInfo.iSignStatus==5)&&orderInfo.iIsRefused==1){
            backPriceTv.setText(getContext().getString(R.string.priceDialogBackPrice, orderInfo.iRefusedDiscountMoney));
            if(orderInfo.iRefusedMoney.equals(orderInfo.iRefusedDiscountMoney)){
                backOriginalPriceTv.setVisibility(View.GONE);
            }else{
                backOriginalPriceTv.setPaintFlags(sendOriginalPriceTv.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
                backOriginalPriceTv.setText(getContext().getString(R.string.priceDialogBackOriginalPrice, orderInfo.iRefusedMoney));
            }
            backBasePriceTv.setText(getContext().getString(R.string.priceDialogBasePrice, orderInfo.iRefusedBasePrice));
            if(Float.parseFloat(orderInfo.iRefusedPeakServiceMoney)>0F)
                backPeakPriceTv.setText(getContext().getString(R.string.priceDialogPeakPrice, orderInfo.iRefusedPeakServiceMoney));
            else
                backPeakPriceTv.setVisibility(View.GONE);
            if(Float.parseFloat(orderInfo.iRefusedNightServiceMoney)>0F)
                backNightPriceTv.setText(getContext().getString(R.string.priceDialogNightPrice, orderInfo.iRefusedNightServiceMoney));
            else
                backNightPriceTv.setVisibility(View.GONE);
        }else{
            backPriceTv.setVisibility(View.GONE);
            backOriginalPriceTv.setVisibility(View.GONE);
            backBasePriceTv.setVisibility(View.GONE);
            backPeakPriceTv.setVisibility(View.GONE);
            backNightPriceTv.setVisibility(View.GONE);
            sep2.setVisibility(View.GONE);
        }


        // The total and the actual payment are shown in every case, whichever branch the return
        // section took.
        totalPriceTv.setText(getContext().getString(R.string.priceDialogTotalPrice, orderInfo.iTotalFee));
        realCostTv.setText(getContext().getString(R.string.priceDialogRealCostPrice, orderInfo.iActualPayment));
    }
}
