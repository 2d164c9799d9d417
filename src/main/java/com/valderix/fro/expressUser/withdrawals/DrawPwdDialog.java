/*
 * Builds a centred password dialog whose views are set up in onCreate: the screen width is read
 * first, then the layout is set, the keyboard window flags are adjusted, and initViews sizes the
 * views from that width and wires the listeners. A watcher on the six-digit field reads the text
 * once it reaches six characters, dismisses the dialog, and then passes the text to the listener.
 * The forgot link and the cancel button also close through dismiss, which hides the keyboard
 * first. A null listener is allowed; the callbacks are then skipped.
 */
package com.valderix.fro.expressUser.withdrawals;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.SixPwdEditView;

/**
 * Asks for the six-digit withdrawal password. The sixth digit closes the dialog and hands the
 * password to the listener. feeDesc is the fee shown above the field; "-1" shows no fee line.
 */
public class DrawPwdDialog extends AlertDialog {

    public interface DrawPwdListener {
        void onPwdEntered(String pwd);

        /**
         * "Forgot password?" was tapped; the dialog is already closed. Pages that offer no reset
         * from here keep this empty.
         */
        default void onSetPwd() {
        }
    }

    private String feeDesc;
    private DrawPwdListener listener;
    private SixPwdEditView pwdView;
    /**
     * Filled in onCreate before initViews reads it for the scaled view sizes.
     */
    private int screenWidth;

    public DrawPwdDialog(Context context, String feeDesc, DrawPwdListener listener) {
        super(context);
        this.feeDesc = feeDesc;
        this.listener = listener;
    }

    private void initViews() {
        View mainView = findViewById(R.id.drawPwd_dialog_mainView);
        ViewHelper.getInstance().setScaledSize(mainView, screenWidth, 600, -1);

        TextView titleText = (TextView) findViewById(R.id.drawPwd_dialog_titleTv);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        TextView feeText = (TextView) findViewById(R.id.drawPwd_dialog_feeTv);
        feeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        // Comparing from the literal side means a null feeDesc does not throw and instead reaches
        // the else branch.
        if ("-1".equals(feeDesc)) {
            feeText.setVisibility(View.GONE);
        } else {
            feeText.setText(getContext().getString(R.string.drawPwd_fee, feeDesc));
        }

        pwdView = (SixPwdEditView) findViewById(R.id.drawPwd_dialog_pwdView);
        ViewHelper.getInstance().setScaledSize(pwdView, screenWidth, 552, 92);
        pwdView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check is for exactly six, so it fires at the moment the sixth digit lands;
                // the text is read before dismiss, so the listener gets it after the dialog is
                // gone.
                if (s.length() == 6) {
                    String pwd = s.toString();
                    dismiss();
                    if (listener != null) {
                        listener.onPwdEntered(pwd);
                    }
                }
            }
        });

        TextView forgetText = (TextView) findViewById(R.id.drawPwd_dialog_forgetTv);
        forgetText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        forgetText.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onSetPwd();
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.drawPwd_dialog_cancelBtn);
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        // Cancel only closes the dialog; no listener method is called, so the page gets no signal
        // that entry was abandoned.
        cancelBtn.setOnClickListener(v -> dismiss());
    }

    @Override
    public void dismiss() {
        // Every close path comes through here, so the soft keyboard never outlives the dialog.
        if (pwdView != null) {
            // pwdView is still null if dismiss runs before onCreate has built the views; in that
            // case the keyboard call is skipped. The application context is used because the
            // dialog's own window is closing.
            CommonUtil.setSoftInputVisible(ExpressApplication.getInstance().getAppContext(), false, pwdView);
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews, which scales every size against this width.
        screenWidth = ExpressApplication.getInstance().screenWidth;
        setContentView(R.layout.draw_pwd_dialog);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        // Lets the keyboard show for the password field, as AlertDialog blocks it by default.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Opens the keyboard together with the dialog, so digits can be typed without tapping the
        // field first.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Must come after setContentView, because initViews looks up every view by id in that
        // layout.
        initViews();
    }
}
