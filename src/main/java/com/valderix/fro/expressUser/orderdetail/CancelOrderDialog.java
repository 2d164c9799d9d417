/*
 * Asks the user to confirm cancelling one delivery and sends the "couriercancelorder" request with
 * its deliveryId. While the request is in flight, a progress layout is shown, touching outside no
 * longer closes the dialog, and the submitting flag drops repeated taps. On success the optional
 * result listener receives 2, and the dialog switches to a finished state whose only button
 * dismisses it. On error the flag and progress are reset so the user can try again. The WebUtil is
 * built with a handler that shows a re-login prompt leading to the login screen.
 */
package com.valderix.fro.expressUser.orderdetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.widget.CommonAlertDialog;

import java.util.HashMap;
import java.util.Locale;

public class CancelOrderDialog extends AlertDialog {
    private final String logTag = this.getClass().getSimpleName();

    /**
     * Sent as the decimal string value of the "deliveryId" parameter, so 42 becomes "42".
     */
    private int deliveryId;
    /**
     * Set on the first submit tap and cleared in both request callbacks, so a second tap while a
     * request is pending does nothing.
     */
    private boolean submitting = false;
    /**
     * Optional; when it is null a successful cancel is shown in the dialog but nobody else is
     * told.
     */
    private ResultCallback<Integer> resultListener;
    /**
     * Assigned in onCreate, so showProgress can only be called once the dialog has been created.
     */
    private View progressLayout;

    /**
     * The handler passed to WebUtil shows a reminder with the invalid-token message and only a
     * right-hand button. Tapping it logs out if a session exists, opens the login screen in
     * ModalActivityContainer and closes this dialog.
     */
    private final WebUtil webUtil = new WebUtil(() -> {
        // Prompts the user to log in again
        CommonAlertDialog dialog = new CommonAlertDialog(getContext(), false,
                getContext().getString(R.string.reminder),
                getContext().getString(R.string.invalid_token_error),
                null, getContext().getString(R.string.certain));
        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {
                ;
            }

            @Override
            public void onRightClick() {
                // Logout is only called when a session is active, so an already logged-out user
                // goes straight to login.
                if (SessionUtil.getInstance().isLoggedIn()) {
                    SessionUtil.getInstance().logout(false);
                }
                Intent intent = new Intent(getContext(), ModalActivityContainer.class);
                // The login fragment is named by its fully qualified class name as a plain string,
                // so renaming that class is not caught at compile time.
                intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
                getContext().startActivity(intent);
                CancelOrderDialog.this.dismiss();
            }
        });
        dialog.show();
    });

    CancelOrderDialog(Context context, int deliveryId) {
        super(context, R.style.MyAlertDialogTheme);
        this.deliveryId = deliveryId;
    }

    /**
     * Shows or hides the progress layout and, with it, whether touching outside closes the dialog.
     * This keeps a stray tap from closing the dialog mid-request, though the back key is not
     * blocked here.
     */
    private void showProgress(boolean isShow) {
        if (isShow) {
            progressLayout.setVisibility(View.VISIBLE);
            setCanceledOnTouchOutside(false);
        } else {
            progressLayout.setVisibility(View.GONE);
            setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Returns this so the listener can be chained onto the constructor call before show().
     */
    CancelOrderDialog setResultListener(ResultCallback<Integer> resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // The width is a fixed 560 scaled units and the height wraps the content; both are
            // skipped when there is no window.
            window.setLayout(ScreenDimens.scaleWidth(560), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setContentView(R.layout.express_order_cancel_dialog);

        TextView titleTv = findViewById(R.id.expressOrderCancelTitleTv);
        TextView warnTv = findViewById(R.id.expressOrderCancelWarnTv);
        Button cancelBtn = findViewById(R.id.expressOrderCancelCancelBtn);
        Button submitBtn = findViewById(R.id.expressOrderCancelSubmitBtn);
        Button okBtn = findViewById(R.id.expressOrderCancelOkBtn);
        progressLayout = findViewById(R.id.expressOrderCancelProgressLayout);
        TextView progressTv = findViewById(R.id.expressOrderCancelProgressTv);

        // The title uses a value scaled through ViewHelper, while the other texts use precomputed
        // ScreenDimens sizes.
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.getInstance().scaleDimen(34));
        warnTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        submitBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        progressTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        ViewHelper.getInstance().setScaledMargins(titleTv, 40, 80, 40, 0);
        ViewHelper.getInstance().setScaledMargins(warnTv, 40, 30, 40, 40);
        ViewHelper.getInstance().setScaledMargins(progressTv, 0, 30, 0, 0);

        cancelBtn.setOnClickListener((View v) -> {
            dismiss();
        });

        submitBtn.setOnClickListener((View v) -> {
            if (submitting) {
                return;
            } else {
                submitting = true;
            }
            showProgress(true);
            HashMap<String, String> textParams = new HashMap<>();
            textParams.put("deliveryId", String.valueOf(deliveryId));
            webUtil.sendRequest("couriercancelorder", textParams, null, true, true, new WebUtil.ResultListener() {
                @Override
                public void onError(String apiName, final int genericErrorCode, int detailErrorCode, final String errorJsonMsg) {
                    Logger.d(logTag, String.format(Locale.CHINA,
                            "\tAPI:%s, \n\tgenericErrorCode: %d, \n\tdetailErrorCode: %d, \n\terrorJsonMsg: %s",
                            apiName, genericErrorCode, detailErrorCode, errorJsonMsg));

                    // The flag and progress are reset before any error is shown, so the submit
                    // button works again immediately.
                    submitting = false;
                    showProgress(false);
                    // Every other generic code is handed to ErrorHandler for display; an error
                    // with -1111111 is only logged.
                    if (genericErrorCode != -1111111) {
                        ErrorHandler.showError(genericErrorCode, errorJsonMsg);
                    }
                }

                @Override
                public void onSuccess(String apiName, String stringResult) {
                    Logger.info(logTag, stringResult);
                    submitting = false;
                    // The listener hears of the cancel before the dialog changes, and it always
                    // receives the value 2.
                    if (resultListener != null) {
                        resultListener.onResult(2);
                    }
                    showProgress(false);
                    // Hiding cancel and submit leaves only OK, which prevents a second cancel
                    // request for the same delivery.
                    cancelBtn.setVisibility(View.GONE);
                    submitBtn.setVisibility(View.GONE);
                    titleTv.setText(R.string.expressOrderCancelFinishTitle);
                    warnTv.setText(R.string.expressOrderCancelFinishWarn);
                    okBtn.setVisibility(View.VISIBLE);
                }
            });
        });

        okBtn.setOnClickListener((View v) -> {
            dismiss();
        });
        // Matches the idle state that showProgress(false) restores.
        setCanceledOnTouchOutside(true);
    }
}
