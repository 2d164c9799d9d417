/*
 * Shows a modal dialog where the user types a coupon code, then confirms or cancels, and reports
 * the choice through OnCouponCodeListener. onCreate reads the screen width, sets the layout and
 * window, and only then calls initViews, which needs both screenWidth and the inflated views. Both
 * buttons share one click listener that switches on the view id, and the keyboard's done action
 * reuses the confirm button. The overridden dismiss hides the soft keyboard before the dialog
 * closes.
 */
package com.valderix.fro.user.coupon;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.ViewHelper;

public class CouponCodeDialog extends AlertDialog {

    public interface OnCouponCodeListener {
        void onConfirm(String couponCode);

        void onCancelClick();
    }

    public CouponCodeDialog(Context context, OnCouponCodeListener listener) {
        super(context);

        this.listener = listener;
    }

    private void initViews() {
        // The back key and outside touches are disabled, so only the two buttons close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        View topUtilView = findViewById(R.id.couponCode_alert_topUtilView);
        // Sizes are scaled against the screen width read in onCreate, so this must run after that
        // assignment.
        ViewHelper.getInstance().setScaledSize(topUtilView, screenWidth, 580, 20);

        View mainView = findViewById(R.id.couponCode_alert_mainView);
        ViewHelper.getInstance().setScaledSize(mainView, screenWidth, 580, -1);
        mainView.setBackgroundResource(R.drawable.common_white_btn);

        TextView titleText = (TextView) findViewById(R.id.couponCode_alert_titleTv);
        ViewHelper.getInstance().setScaledSize(titleText, screenWidth, 256, 64);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        titleText.setBackgroundResource(R.drawable.ic_green_head);

        codeEdit = (EditText) findViewById(R.id.couponCode_alert_codeEditTv);
        ViewHelper.getInstance().setScaledSize(codeEdit, screenWidth, 500, 100);
        codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        codeEdit.setBackgroundResource(R.drawable.common_edit_bg);
        ViewHelper.getInstance().setScaledMargins(codeEdit, -1, 90, -1, 60);

        Button leftBtn = (Button) findViewById(R.id.couponCode_alert_leftBtn);
        ViewHelper.getInstance().setScaledSize(leftBtn, screenWidth, 290, 100);
        leftBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        leftBtn.setBackgroundResource(R.drawable.dialog_left_btn_selector);
        leftBtn.setOnClickListener(clickListener);

        Button rightBtn = (Button) findViewById(R.id.couponCode_alert_rightBtn);
        ViewHelper.getInstance().setScaledSize(rightBtn, screenWidth, 290, 100);
        rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        rightBtn.setBackgroundResource(R.drawable.dialog_right_btn_selector);
        rightBtn.setOnClickListener(clickListener);

        // The done key clicks the confirm button, so it goes through the same empty-code check
        // instead of passing the code on directly.
        codeEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                rightBtn.performClick();
                return true;
            }
            return false;
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons, so the branch is chosen by the clicked view's id.
            switch (v.getId()) {
                case R.id.couponCode_alert_leftBtn: {
                    // Cancel closes the dialog first and then notifies the listener, if one was
                    // given.
                    dismiss();
                    if (listener != null) {
                        listener.onCancelClick();
                    }
                    break;
                }
                case R.id.couponCode_alert_rightBtn: {
                    String couponCode = codeEdit.getText().toString();
                    // An empty code shows a toast and returns without dismissing, so the dialog
                    // stays open for another try.
                    if (couponCode == null || couponCode.isEmpty()) {
                        ViewHelper.getInstance().showToast(ExpressApplication.getInstance()
                                .getString(R.string.invalid_coupon_code));
                        return;
                    }

                    // The confirm path dismisses, which hides the keyboard, before handing the
                    // code on.
                    dismiss();
                    if (listener != null) {
                        listener.onConfirm(couponCode);
                    }

                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void dismiss() {
        // The keyboard is hidden through the code field before the window closes.
        CommonUtil.setSoftInputVisible(ExpressApplication.getInstance().getAppContext(),
                false, codeEdit);
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView and initViews, because initViews scales every view against
        // it.
        screenWidth = ExpressApplication.getInstance().screenWidth;

        setContentView(R.layout.user_coupon_code_dialog);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the field in this AlertDialog take keyboard input.
        // The soft-input mode then asks for the keyboard to show when the dialog opens.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        initViews();
    }

    /**
     * May be null, so both callbacks are null-checked before use.
     */
    private OnCouponCodeListener listener;
    private String tag = CouponCodeDialog.class.getSimpleName();
    private int screenWidth;
    private EditText codeEdit;
}
