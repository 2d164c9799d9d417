/*
 * Shows a centred, cancelable dialog with a title and scrollable text, and optionally a checkbox
 * that must be ticked before a confirm button is enabled. The constructor only stores the texts
 * and the showAccept flag. onCreate reads the screen width, sets the layout and window, then
 * setupViews sizes every view against that width and wires the clicks. The close button and the
 * confirm button both dismiss the dialog first and then report to an AgreementListener given
 * through setListener, so a listener set after the tap is not told.
 */
package com.valderix.fro.applyCourier;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.Space;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

/**
 * 申请协议对话框
 */

public class CourierAgreementDialog extends AlertDialog implements View.OnClickListener {
    private String title;
    private String content;
    /**
     * When true, the checkbox row and confirm button are shown and the text area is sized with
     * 600; when false they are removed and it is sized with 750.
     */
    private boolean showAccept;//显示选择

    private AgreementListener listener;
    /**
     * Copied from the application in onCreate before setupViews uses it for every scaled size; it
     * is zero until then.
     */
    private int screenWidth;

    /**
     * Enabled only while the checkbox is ticked; the checkbox listener switches its enabled state
     * and colours.
     */
    private Button goNextButton;

    private String TAG = CourierAgreementDialog.class.getSimpleName();

    public CourierAgreementDialog(Context context, String title, String content, boolean showAccept) {
        super(context);
        this.title = title;
        this.content = content;
        this.showAccept = showAccept;
    }

    /**
     * Called from onCreate after setContentView; every findViewById here depends on that layout
     * already being set.
     */
    private void setupViews() {
        // Tapping outside or pressing back closes the dialog without calling the listener, because
        // only the buttons in onClick notify it.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        View layout = findViewById(R.id.applyCourier_agreenIndex_layout);
        ViewHelper.getInstance().setScaledSize(layout, screenWidth, 680, -1);
        layout.setBackgroundResource(R.drawable.common_white_btn);

        TextView titleTv = (TextView) findViewById(R.id.applyCourier_agreenIndex_titleTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeLarge);
        ViewHelper.getInstance().setScaledSize(titleTv, screenWidth, 550, -1);
        ViewHelper.getInstance().setScaledMargins(titleTv, -1, 50, -1, 20);

        Button closeBtn = (Button) findViewById(R.id.applyCourier_agreenIndex_closeBtn);
        ViewHelper.getInstance().setBackgroundRes(closeBtn, R.drawable.dialog_close_btn_bg);
        ViewHelper.getInstance().setScaledSize(closeBtn, screenWidth, 64, 64);
        closeBtn.setOnClickListener(this);

        ScrollView infoScrollView = (ScrollView) findViewById(R.id.applyCourier_agreenIndex_infoScrollView);
        TextView showTv = (TextView) findViewById(R.id.applyCourier_agreenIndex_showTv);
        ViewHelper.getInstance().setScaledSize(showTv, screenWidth, 550, -1);
        showTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);

        Space bomSpace = (Space) findViewById(R.id.applyCourier_agreenIndex_bomSpace);
        ViewHelper.getInstance().setScaledSize(bomSpace, screenWidth, 550, 55);

        View doChooseView = findViewById(R.id.applyCourier_agreenIndex_doChooseView);
        CheckBox acceptBtn = (CheckBox) findViewById(R.id.applyCourier_agreenIndex_acceptBtn);

        goNextButton = (Button) layout.findViewById(R.id.applyCourier_agreenIndex_goNextBtn);
        if (showAccept) {
            ViewHelper.getInstance().setScaledSize(infoScrollView, screenWidth, 550, 600);
            doChooseView.setVisibility(View.VISIBLE);
            acceptBtn.setVisibility(View.VISIBLE);
            goNextButton.setVisibility(View.VISIBLE);
            ViewHelper.getInstance().setScaledSize(doChooseView, screenWidth, 550, -1);
            ViewHelper.getInstance().setScaledMargins(doChooseView, -1, 30, -1, 20);
            TextView acceptDescriTv = (TextView) findViewById(R.id.applyCourier_agreenIndex_acceptDescriTv);
            acceptDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
            ViewHelper.getInstance().setScaledMargins(acceptDescriTv, -1, -1, 32, -1);
            ViewHelper.getInstance().setScaledSize(acceptBtn, screenWidth, 38, 38);

            // Tapping anywhere on the row toggles the checkbox through performClick, which also
            // fires the checked-change listener below.
            doChooseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptBtn.performClick();
                }
            });

            // Keeps the confirm button in step with the tick: green with white text and enabled
            // when ticked, white with grey text and disabled when not.
            acceptBtn.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    goNextButton.setEnabled(true);
                    goNextButton.setBackgroundResource(R.drawable.common_green_btn);
                    goNextButton.setTextColor(Color.WHITE);
                } else {
                    goNextButton.setEnabled(false);
                    goNextButton.setBackgroundResource(R.drawable.common_white_btn);
                    goNextButton.setTextColor(Color.parseColor("#AEAEAE"));
                }
            });

            ViewHelper.getInstance().setScaledSize(goNextButton, screenWidth, 550, 85);
            goNextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
            goNextButton.setOnClickListener(this);

            // If the box is already unchecked, setChecked(false) does not fire the listener, so
            // the disabled grey state is applied by hand on the next lines to make sure the button
            // starts disabled.
            acceptBtn.setChecked(false);
            goNextButton.setBackgroundResource(R.drawable.common_white_btn);
            goNextButton.setTextColor(Color.parseColor("#AEAEAE"));
            goNextButton.setEnabled(false);
        } else {
            ViewHelper.getInstance().setScaledSize(infoScrollView, screenWidth, 550, 750);
            doChooseView.setVisibility(View.GONE);
            acceptBtn.setVisibility(View.GONE);
            goNextButton.setVisibility(View.GONE);
        }

        // Text is set after all sizing; a null title or content leaves that view empty.
        titleTv.setText(title);
        showTv.setText(content);
    }

    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each button dismisses the dialog before its callback; with no listener set the
            // buttons only close it.
            case R.id.applyCourier_agreenIndex_closeBtn:
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.applyCourier_agreenIndex_goNextBtn:
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before setupViews, which scales all views by this width.
        screenWidth = ExpressApplication.getInstance().screenWidth;
        setContentView(R.layout.courier_apply_agree);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        //添加动画
        window.setWindowAnimations(R.style.pop_bom_animation);
        setupViews();
    }

    /**
     * Callbacks for the two buttons; onConfirm can only come when showAccept is true, since the
     * confirm button is gone otherwise.
     */
    public interface AgreementListener {
        //取消
        public void onCancel();

        //去完成
        public void onConfirm();
    }
}
