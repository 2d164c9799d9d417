/*
 * Dialog that asks whether to agree to cancel one delivery, showing the requester's name and the
 * cancel reason with an optional note. The left button refuses and the right button agrees; each
 * sends a request through WebUtil, and the result comes back to this dialog's onSuccess or
 * onError. These pick the outcome by action name and report it to the optional
 * CancelReasonCallback. An optional detail button closes the dialog and opens the order detail
 * screen in the hosting activity, which must implement ContentHost. Views are only looked up once
 * onCreate has run, so the request path depends on the dialog having been shown.
 */
package com.valderix.fro.expressUser.homePage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.orderdetail.ExpressOrderDetailFragment;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;

import java.util.HashMap;
import java.util.Locale;

public class CancelReasonDialog extends AlertDialog implements WebUtil.ResultListener {

    private String logTag = CancelReasonDialog.class.getSimpleName();
    /**
     * Host activity, kept for string lookups and for building the token-expired alert.
     */
    private Context context;
    /**
     * Same activity cast to ContentHost in the constructor; an activity that does not implement it
     * makes construction throw ClassCastException.
     */
    private ContentHost container;

    /**
     * Overlay shown while a request is in flight; assigned in initViews, so it is null until
     * onCreate has run.
     */
    private View progressBg;

    /**
     * Read from the application in onCreate and used as the base width for every scaled size in
     * initViews.
     */
    private int screenWidth;

    private boolean showDetail;
    private String userName;
    /**
     * Reason text shown to the user; note, when non-empty, is merged into it, while reason is the
     * id sent as reasonId only when agreeing.
     */
    private String content;
    private String note;
    private String reason;
    private int deliveryId;

    /**
     * May be passed as null, in which case sendCancelDecision creates one wired to
     * tokenErrorListener on first use.
     */
    private WebUtil webUtil;

    private CancelReasonCallback callback;

    public CancelReasonDialog(Activity context, boolean showDetail, String userName, String content,
                              String note, String reason, int deliveryId, WebUtil webUtil) {
        super(context);
        this.context = context;
        this.showDetail = showDetail;
        this.userName = userName;
        this.content = content;
        this.note = note;
        this.reason = reason;
        this.deliveryId = deliveryId;
        this.webUtil = webUtil;

        container = (ContentHost) context;
    }

    /**
     * Must run after setContentView, since every view here comes from the dialog's content layout.
     */
    private void initViews() {
        // Both a back press and a tap outside close the dialog without sending anything.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        View mainView = findViewById(R.id.agreeCancel_resonDialog_mainView);
        // Sizes are given in design units (620 wide here, 550 for the inner rows) and scaled
        // against screenWidth by ViewHelper.
        ViewHelper.getInstance().setScaledSize(mainView, screenWidth, 620, -1);
        mainView.setBackgroundResource(R.drawable.common_white_btn);

        TextView titleTv = (TextView) findViewById(R.id.agreeCancel_resonDialog_titleTv);
        ViewHelper.getInstance().setScaledSize(titleTv, screenWidth, 550, -1);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        titleTv.setMinHeight(ScreenDimens.scaleWidth(150));

        int minHeight = ScreenDimens.scaleWidth(100);
        View userView = findViewById(R.id.agreeCancel_resonDialog_userView);
        ViewHelper.getInstance().setScaledSize(userView, screenWidth, 550, -1);
        userView.setMinimumHeight(minHeight);

        ((TextView) findViewById(R.id.agreeCancel_resonDialog_userDescriTv)).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView userNameTv = (TextView) findViewById(R.id.agreeCancel_resonDialog_userNameTv);
        userNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        View resonView = findViewById(R.id.agreeCancel_resonDialog_resonView);
        ViewHelper.getInstance().setScaledSize(resonView, screenWidth, 550, -1);
        resonView.setMinimumHeight(minHeight);
        // Padding is 10 design units scaled by widthScale, with the bottom padding doubled to
        // leave extra room under the reason text.
        int horizontalPadding = (int) (10 * ScreenDimens.widthScale);
        int verticalPadding = horizontalPadding;
        resonView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding * 2);

        ((TextView) findViewById(R.id.agreeCancel_resonDialog_resonDescriTv)).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView resonValueTv = (TextView) findViewById(R.id.agreeCancel_resonDialog_resonValueTv);
        resonValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        Button detailBtn = (Button) findViewById(R.id.agreeCancel_resonDialog_detailBtn);
        // The detail button is laid out and wired only when requested; otherwise GONE removes it
        // from the layout entirely.
        if (showDetail) {
            detailBtn.setVisibility(View.VISIBLE);
            ViewHelper.getInstance().setScaledSize(detailBtn, screenWidth, 550, -1);
            detailBtn.setMinHeight(ScreenDimens.scaleWidth(100));
            detailBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            ViewHelper.getInstance().recycleBackground(detailBtn);
            detailBtn.setOnClickListener(clickListener);
        } else {
            detailBtn.setVisibility(View.GONE);
        }

        Button leftBtn = (Button) findViewById(R.id.agreeCancel_resonDialog_leftBtn);
        ViewHelper.getInstance().setScaledSize(leftBtn, screenWidth, 310, 100);
        leftBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        leftBtn.setBackgroundResource(R.drawable.dialog_left_btn_selector);
        leftBtn.setOnClickListener(clickListener);

        Button rightBtn = (Button) findViewById(R.id.agreeCancel_resonDialog_rightBtn);
        ViewHelper.getInstance().setScaledSize(rightBtn, screenWidth, 310, 100);
        rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        rightBtn.setBackgroundResource(R.drawable.dialog_right_btn_selector);
        rightBtn.setOnClickListener(clickListener);

        progressBg = findViewById(R.id.agreeCancel_resonDialog_progressBg);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.agreeCancel_resonDialog_progressBar);
        ViewHelper.getInstance().setScaledSize(progressBar, screenWidth, 60, 60);

        // A null or empty user name falls back to the name_invalid placeholder string.
        boolean nameIsNull = (userName == null || userName.isEmpty()) ? true : false;
        userNameTv.setText(nameIsNull ? context.getString(R.string.name_invalid) : userName);
        // With no note only content is shown; otherwise both go through the contentAndNote format
        // string, formatted with Locale.CHINA.
        resonValueTv.setText(TextUtils.isEmpty(note) ? content : String.format(Locale.CHINA,
                getContext().getString(R.string.contentAndNote), content, note));
    }

    /**
     * disagree true sends refusecanceldelivery with just deliveryId; false sends
     * agreetocancelorder with deliveryId plus reasonId. The action name is what onSuccess later
     * uses to tell the two replies apart.
     */
    private void sendCancelDecision(boolean disagree) {
        if (webUtil == null) {
            webUtil = new WebUtil(tokenErrorListener);
        }

        progressBg.setVisibility(View.VISIBLE);
        HashMap<String, String> hashMap = new HashMap<>();
        // Converted to text by concatenation, e.g. 42 becomes "42".
        hashMap.put("deliveryId", deliveryId + "");
        if (disagree) {
            webUtil.sendRequest("refusecanceldelivery", hashMap, null, true, true, this);
        } else {
            hashMap.put("reasonId", reason);
            webUtil.sendRequest("agreetocancelorder", hashMap, null, true, true, this);
        }
    }

    public void setCallback(CancelReasonCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(String action, int errorCode, int errorSubCode, String errorMsg) {
        // The dialog stays open after an error, so the user can press either button again.
        progressBg.setVisibility(View.GONE);
        ErrorHandler.showError(errorCode, errorMsg);
    }

    /**
     * The overlay is not hidden here because the dialog is dismissed before the callback runs;
     * replies with any other action name are ignored.
     */
    @Override
    public void onSuccess(String action, String JSON) {
        if (action.equalsIgnoreCase("agreetocancelorder")) {
            dismiss();
            if (callback != null) {
                callback.onAgreed();
            }
        } else if (action.equalsIgnoreCase("refusecanceldelivery")) {
            dismiss();
            if (callback != null) {
                callback.onRefused();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // screenWidth must be read before initViews, because all scaled sizes are computed from
        // it.
        super.onCreate(savedInstanceState);

        screenWidth = ExpressApplication.getInstance().screenWidth;
        setContentView(R.layout.courier_agree_cancel_reason_dialog);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        initViews();
    }

    /**
     * Created as a field initializer, so it already exists when initViews attaches it. Left
     * refuses, right agrees, and detail dismisses the dialog before asking the host to swap in the
     * order detail fragment for the same deliveryId.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.agreeCancel_resonDialog_leftBtn:
                    sendCancelDecision(true);
                    break;
                case R.id.agreeCancel_resonDialog_rightBtn:
                    sendCancelDecision(false);
                    break;
                case R.id.agreeCancel_resonDialog_detailBtn:
                    CancelReasonDialog.this.dismiss();
                    ExpressOrderDetailFragment orderDetailFragment =
                            ExpressOrderDetailFragment.newInstance(deliveryId);
                    container.replaceFragment(orderDetailFragment, true, true, false);
                    break;
            }
        }
    };

    /**
     * Used only by a WebUtil that this dialog creates itself. It shows a one-button alert;
     * confirming logs out any active session and opens the login screen inside
     * ModalActivityContainer, naming its fragment class as an extra.
     */
    private WebUtil.TokenExpiredListener tokenErrorListener = new WebUtil.TokenExpiredListener() {
        @Override
        public void onTokenExpired() {
            CommonAlertDialog dialog = new CommonAlertDialog(getContext(), false,
                    context.getString(R.string.reminder),
                    context.getString(R.string.invalid_token_error), null,
                    context.getString(R.string.certain));
            dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {
                }

                @Override
                public void onRightClick() {
                    if (SessionUtil.getInstance().isLoggedIn()) {
                        SessionUtil.getInstance().logout(false);
                    }
                    Intent intent = new Intent(getContext(), ModalActivityContainer.class);
                    intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
                    getContext().startActivity(intent);
                }
            });
            dialog.show();
        }
    };

    /**
     * Told which decision the server accepted; invoked after the dialog has already been
     * dismissed.
     */
    public interface CancelReasonCallback {
        void onAgreed();

        void onRefused();
    }
}
