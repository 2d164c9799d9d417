/*
 * Presents a bottom sheet of order actions: resend the receiver's code, cancel the order and turn
 * the parcel back. onCreate picks each button's visibility, label and enabled state from the sign
 * status and flags of the order passed in. Each button calls the optional OptionActionListener and
 * then dismisses the dialog. While resend is locked, a background thread posts a countdown refresh
 * to that button once a second for as long as the active flag is set; onCreate sets the flag and
 * dismiss clears it.
 */
package com.valderix.fro.expressUser.orderdetail;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.expressUser.util.DateUtils;
import com.valderix.fro.util.ViewHelper;

import java.util.Date;

public class ExpressOrderOptionDialog extends AlertDialog {
    private ContentData.ExpressOrderInfo orderInfo;
    private Button resendButton;
    /**
     * Guards the countdown loop; it is written on the UI thread and read by the worker thread.
     */
    private boolean active = false;

    public interface OptionActionListener {
        void onResendClick();

        void onCancelClick();

        void onTurnBackClick();
    }

    private OptionActionListener listener;

    ExpressOrderOptionDialog(Context context, ContentData.ExpressOrderInfo orderInfo) {
        super(context);
        this.orderInfo = orderInfo;
    }

    /**
     * Each pass hands the update to the UI thread through post, because the button may only be
     * changed there, then sleeps one second; active is checked before each pass.
     */
    private void startCountdown(Date endTime) {
        new Thread(() -> {
            while (active) {
                resendButton.post(()->{
                    updateCountdown(endTime);
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The difference is treated as seconds left. At zero or below the button gets its normal label
     * and is enabled again. Under a minute it shows seconds; otherwise it shows minutes rounded
     * up, so 61 seconds gives ceil(61 / 60 = 1.017) = 2 minutes and 60 seconds gives 1.
     */
    private void updateCountdown(Date endTime) {
        long leftSec = DateUtils.secondsBetween(endTime, new Date());
        if (leftSec <= 0) {
            resendButton.setText(R.string.expressOrderOptionResendCodeToReceiver);
            resendButton.setEnabled(true);
        } else {
            if (leftSec < 60) {
                resendButton.setText(getContext().getString(R.string.expressOrderOptionResendCodeToReceiverWaiting,
                        getContext().getString(R.string.dateFormatSec, leftSec)));
            } else {
                resendButton.setText(getContext().getString(R.string.expressOrderOptionResendCodeToReceiverWaiting,
                        getContext().getString(R.string.dateFormatMin, (int) Math.ceil(leftSec / 60f))));
            }
        }
    }

    ExpressOrderOptionDialog setListener(OptionActionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the flag ends the countdown thread at its next loop check.
        active = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ExpressApplication.getInstance().screenWidth,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setContentView(R.layout.express_order_option_dialog);
        active = true;

        View rootLayout = findViewById(R.id.expressOrderBottomOptionRootLayout);

        resendButton = findViewById(R.id.expressOrderOptionResendCodeBtn);
        Button cancelButton = findViewById(R.id.expressOrderOptionCancelBtn);
        Button turnBackButton = findViewById(R.id.expressOrderOptionTurnBackBtn);
        Button serviceButton = findViewById(R.id.expressOrderOptionServiceBtn);
        serviceButton.setVisibility(View.GONE);

        int marginVal = ScreenDimens.scaleWidth(15);
        int paddingVal = ScreenDimens.scaleWidth(40);
        rootLayout.setPadding(paddingVal, marginVal, paddingVal, marginVal);
        ViewHelper.getInstance().setScaledMargins(resendButton, 0, 15, 0, 15);
        ViewHelper.getInstance().setScaledMargins(cancelButton, 0, 15, 0, 15);
        ViewHelper.getInstance().setScaledMargins(turnBackButton, 0, 15, 0, 15);

        // Sizes are raw pixels scaled by the screen width factor; for example, 32 design units at
        // a factor of 1.5 give 48 px.
        resendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * ScreenDimens.widthScale);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * ScreenDimens.widthScale);
        turnBackButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * ScreenDimens.widthScale);
        resendButton.setMinHeight((int) (100 * ScreenDimens.widthScale));
        cancelButton.setMinHeight((int) (100 * ScreenDimens.widthScale));
        turnBackButton.setMinHeight((int) (100 * ScreenDimens.widthScale));


        // Resend is offered only for sign status 3 or 6. When iCanClick is 0 the button is
        // disabled, its label is filled at once with the current countdown, and the worker then
        // refreshes it every second.
        if (orderInfo.iSignStatus == 3 || orderInfo.iSignStatus == 6) {
            // Resend code button
            if (orderInfo.iCanClick == 0) {
                resendButton.setEnabled(false);
                updateCountdown(DateUtils.parseServerTime(orderInfo.iEndTime));
                startCountdown(DateUtils.parseServerTime(orderInfo.iEndTime));
            }
        } else {
            resendButton.setVisibility(View.GONE);
        }
        // Cancel keeps its layout state only for status 2 with iIsCancelBeforePickUp 1. With value
        // 2 it is shown disabled with an in-progress label, and every other combination hides it.
        if (orderInfo.iSignStatus == 2 && orderInfo.iIsCancelBeforePickUp == 1) {
            // Cancel order button
        } else if (orderInfo.iSignStatus == 2 && orderInfo.iIsCancelBeforePickUp == 2) {
            cancelButton.setEnabled(false);
            cancelButton.setText(R.string.expressOrderOptionApplyCanceling);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
        // Turn back button
        if (orderInfo.iSignStatus == 3) {
            // Turn back is shown only for status 3, and it is disabled with a processing label
            // when iIsRefused is 1.
            turnBackButton.setVisibility(View.VISIBLE);
            if (orderInfo.iIsRefused == 1) {
                turnBackButton.setEnabled(false);
                turnBackButton.setText(R.string.expressOrderOptionApplyProcessing);
            }
        } else {
            turnBackButton.setVisibility(View.GONE);
        }
        // Each action calls the listener, if one is set, before dismiss, so the listener runs
        // while the dialog is still showing.
        resendButton.setOnClickListener(x -> {
            if (listener != null) {
                listener.onResendClick();
            }
            dismiss();
        });
        cancelButton.setOnClickListener(x -> {
            if (listener != null) {
                listener.onCancelClick();
            }
            dismiss();
        });
        turnBackButton.setOnClickListener(x -> {
            if (listener != null) {
                listener.onTurnBackClick();
            }
            dismiss();
        });
    }

}
