/*
 * Lets the user look up an order by typing its code into a dialog that cannot be dismissed by
 * cancelling. onCreate installs the layout, reads the screen width and forces the keyboard
 * visible, then initViews sizes each view against that width and wires the two buttons. The right
 * button, or the keyboard's Done action, checks the code, locks the inputs behind a progress bar
 * and sends the "getorderuseordercode" request with this dialog as the result listener. onError
 * and onSuccess unlock the inputs again. A reply that carries order info closes the dialog and
 * hands the parsed result to the OnOrderFoundListener, if one is set.
 */
package com.valderix.fro.user.homePage;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * @类 说 明：用户订单查询界面
 */

public class QueryOrderDialog extends AlertDialog implements WebUtil.ResultListener {
    /**
     * Read from the application in onCreate before initViews runs, since every setScaledSize call
     * there is given this width.
     */
    private int screenWidth;
    private Button leftBtn, rightBtn;
    private EditText orderCodeEdit;
    private ProgressBar progressBar;
    private WebUtil webUtil;
    /**
     * May stay null; a found order then still closes the dialog but no one is told.
     */
    private OnOrderFoundListener orderFoundListener;

    private String tag = QueryOrderDialog.class.getSimpleName();

    /**
     * No views exist yet at this point; they are looked up and sized only once onCreate has
     * installed the layout.
     */
    protected QueryOrderDialog(Context context) {
        super(context);
    }

    /**
     * Must run after setContentView, because every findViewById here looks in that layout. With
     * setCancelable(false), the back key and outside touches do nothing, so this class closes
     * itself only through the left button or a found order.
     */
    private void initViews() {
        setCanceledOnTouchOutside(false);
        setCancelable(false);


        View topView = findViewById(R.id.queryOder_alert_topUtilView);
        ViewHelper.getInstance().setScaledSize(topView, screenWidth, 580, 20);
        View mainView = findViewById(R.id.queryOder_alert_mainView);
        ViewHelper.getInstance().setScaledSize(mainView, screenWidth, 580, -1);
        mainView.setBackgroundResource(R.drawable.common_white_btn);

        TextView titleTextView = findViewById(R.id.queryOder_alert_titleTv);
        ViewHelper.getInstance().setScaledSize(titleTextView, screenWidth, 256, 64);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        titleTextView.setBackgroundResource(R.drawable.ic_green_head);


        orderCodeEdit = findViewById(R.id.queryOder_alert_oderEditTv);
        ViewHelper.getInstance().setScaledSize(orderCodeEdit, screenWidth, 500, 90);
        orderCodeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        orderCodeEdit.setBackgroundResource(R.drawable.common_edit_bg);
        ViewHelper.getInstance().setScaledMargins(orderCodeEdit, -1, 130, -1, 100);

        leftBtn = findViewById(R.id.queryOder_alert_leftBtn);
        ViewHelper.getInstance().setScaledSize(leftBtn, screenWidth, 290, 100);
        leftBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        leftBtn.setBackgroundResource(R.drawable.dialog_left_btn_selector);
        leftBtn.setOnClickListener(clickListener);

        rightBtn = findViewById(R.id.queryOder_alert_rightBtn);
        ViewHelper.getInstance().setScaledSize(rightBtn, screenWidth, 290, 100);
        rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        rightBtn.setBackgroundResource(R.drawable.dialog_right_btn_selector);
        rightBtn.setOnClickListener(clickListener);

        progressBar = findViewById(R.id.queryOder_alert_progressbar);
        ViewHelper.getInstance().setScaledSize(progressBar, screenWidth, 80, 80);


        // Sends the keyboard's Done action through the right button, so both paths share the blank
        // check and the request. Returning true consumes Done; other actions fall through to the
        // default handling.
        orderCodeEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                rightBtn.performClick();
                return true;
            }
            return false;
        });
    }

    /**
     * Built as a field initializer, so inside the lambda this is the dialog itself, which is why
     * it can be passed to sendRequest as the ResultListener.
     */
    private View.OnClickListener clickListener = (view -> {
        switch (view.getId()) {
            case R.id.queryOder_alert_leftBtn:
                // Clearing the text first means the same instance shows an empty field if it is
                // opened again.
                orderCodeEdit.setText(null);
                dismiss();
                break;
            case R.id.queryOder_alert_rightBtn:
                String orderCode = orderCodeEdit.getText().toString();
                // Blank input such as three spaces stops here with a toast and sends no request.
                if (orderCode.trim().isEmpty()) {
                    ViewHelper.getInstance().showToast(ExpressApplication.getInstance().getString(R.string.request_find_order_no));
                    return;
                }
                // Hides the keyboard and disables both buttons and the field, so no second request
                // starts while this one is pending; onError and onSuccess undo all four changes.
                CommonUtil.setSoftInputVisible(getContext(), false, orderCodeEdit);
                progressBar.setVisibility(View.VISIBLE);
                rightBtn.setEnabled(false);
                leftBtn.setEnabled(false);
                orderCodeEdit.setEnabled(false);

                if (webUtil == null) {
                    webUtil = new WebUtil();
                }

                HashMap<String, String> parameterList = new HashMap<>();
                parameterList.put("orderCode", orderCode);
                // This command string must match the one checked in onError and onSuccess, because
                // that check is how replies to this lookup are recognised.
                webUtil.sendRequest("getorderuseordercode", parameterList, null, true, true, this);
                break;
        }
    });

    public void setOnOrderFoundListener(OnOrderFoundListener listener) {
        this.orderFoundListener = listener;
    }

    /**
     * Restores the inputs first, so the user can retry after any failure. For this command, three
     * error codes each map to their own toast string. Any other code, and errors from any other
     * command, go to ErrorHandler with the server message.
     */
    @Override
    public void onError(String aCommand, int anErrorCode, int aDebugCode, String anErrorMessage) {
        progressBar.setVisibility(View.GONE);
        rightBtn.setEnabled(true);
        leftBtn.setEnabled(true);
        orderCodeEdit.setEnabled(true);

        if (aCommand.equalsIgnoreCase("getorderuseordercode")) {
            switch (anErrorCode) {
                case -10001:
                    ViewHelper.getInstance().showToast(getContext().getString(R.string.userOrder_find_noOrder));
                    break;
                case -20001:
                    ViewHelper.getInstance().showToast(getContext().getString(R.string.userOrder_find_cancel));
                    break;
                case -20002:
                    ViewHelper.getInstance().showToast(getContext().getString(R.string.userOrder_find_hadSign));
                    break;
                default:
                    ErrorHandler.showError(anErrorCode, anErrorMessage);
                    break;
            }
        } else {
            ErrorHandler.showError(anErrorCode, anErrorMessage);
        }
    }

    /**
     * Parses the reply with Gson into ResultData.getDetailOrderInfo. Only a reply whose iOrderInfo
     * is non-null dismisses the dialog and reaches the listener. The inputs are re-enabled after
     * that check either way, so a reply without order info leaves the dialog open for another try.
     */
    @Override
    public void onSuccess(String aCommand, String aJSONString) {
        Logger.log(tag, "aJSONString=====" + aJSONString);
        if (aCommand.equalsIgnoreCase("getorderuseordercode")) {
            Gson gson = new Gson();
            ResultData.getDetailOrderInfo detailOrderInfo = gson.fromJson(aJSONString, ResultData.getDetailOrderInfo.class);
            if (detailOrderInfo.iOrderInfo != null) {
                dismiss();
                if (orderFoundListener != null)
                    orderFoundListener.onOrderFound(detailOrderInfo);
            }
        }
        progressBar.setVisibility(View.GONE);
        rightBtn.setEnabled(true);
        leftBtn.setEnabled(true);
        orderCodeEdit.setEnabled(true);
    }


    /**
     * Reads screenWidth before initViews because all sizing there depends on it. Clearing
     * FLAG_ALT_FOCUSABLE_IM lets the EditText in the custom layout take the soft keyboard.
     * SOFT_INPUT_STATE_ALWAYS_VISIBLE then shows that keyboard when the window gains focus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenWidth = ExpressApplication.getInstance().screenWidth;

        setContentView(R.layout.user_find_order);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        initViews();

    }

    /**
     * Set through setOnOrderFoundListener; it is called after dismiss(), at most once per
     * successful reply.
     */
    public interface OnOrderFoundListener {
        /**
         * 找到该条单号对应的运单
         */
        void onOrderFound(ResultData.getDetailOrderInfo orderInfo);
    }
}
