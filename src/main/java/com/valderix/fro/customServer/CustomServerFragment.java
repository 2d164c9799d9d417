/*
 * Customer-service contact form shown inside ModalActivityContainer. start() launches it with an
 * isUser flag encoded as "1" or "0". On submit, the click listener checks title, problem and email
 * in that order and shows a toast for the first failure. When all checks pass, submitForm shows a
 * full-area overlay with the progress bar and sends the trimmed fields to
 * "contactcustomerservice". This fragment acts as the WebUtil result listener. Success shows a
 * toast and closes the whole activity; an error removes the overlay so the form can be used again.
 * The same overlay hides the soft keyboard on touch.
 */
package com.valderix.fro.customServer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.ViewHelper;

import java.util.HashMap;

public class CustomServerFragment extends BaseFragment implements WebUtil.ResultListener {
    private String tag = CustomServerFragment.class.getSimpleName();
    private View rootView;
    private ContentHost host;
    private EditText titleEdit;
    private EditText problemEdit;
    private EditText orderEdit;
    private EditText emailEdit;
    private View touchOverlay;
    /**
     * "1" or "0" from the arguments, defaulting to "1" when the key is absent. It stays null when
     * no arguments were set and is sent as-is in the request.
     */
    private String userType;

    /**
     * Fields are trimmed first, so whitespace-only input counts as empty. Example: title "  ", any
     * problem → title error toast. Title "A", problem "B", email "x@" → the email-format error, if
     * isValidEmail rejects it. Only a valid email reaches submitForm, which returns before the
     * toast. The order code is never checked.
     */
    private View.OnClickListener clickListener = view -> {
        switch (view.getId()) {
            case R.id.custom_server_naviLeftBtn: {
                // Back closes the whole modal activity instead of popping a fragment.
                finishActivity();
            }
            break;
            case R.id.custom_server_submit: {
                String errorMsg = "";
                if (titleEdit.getText().toString().trim().isEmpty()) {
                    errorMsg = getString(R.string.customServerProblemTitleIsNull);
                } else if (problemEdit.getText().toString().trim().isEmpty()) {
                    errorMsg = getString(R.string.customServerProblemIsNull);
                } else {
                    String email = emailEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(email)) {
                        errorMsg = getString(R.string.customServerEmailIsNull);
                    } else if (CommonUtil.isValidEmail(email)) {
                        submitForm();
                        return;
                    } else {
                        errorMsg = getString(R.string.customServerEmailError);
                    }
                }
                ViewHelper.getInstance().showToast(errorMsg);
            }
            break;
        }
    };

    private void setupViews() {
        // Base minimum edit height scaled by screen width. The problem field gets twice this value
        // for multi-line text.
        int edGhm = ScreenDimens.scaleWidth(80);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.custom_server_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button backBtn = (Button) rootView.findViewById(R.id.custom_server_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        backBtn.setOnClickListener(clickListener);

        TextView naviMidTv = (TextView) rootView.findViewById(R.id.custom_server_title);
        naviMidTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        TextView disTv = (TextView) rootView.findViewById(R.id.custom_server_dis);
        disTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(disTv, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledMargins(disTv, -1, 30, -1, 20);

        TextView titleTv = (TextView) rootView.findViewById(R.id.custom_server_title_tv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(titleTv, screenWidth, 600, -1);

        titleEdit = (EditText) rootView.findViewById(R.id.custom_server_title_edt);
        titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(titleEdit, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledMargins(titleEdit, -1, 10, -1, 30);
        titleEdit.setBackgroundResource(R.drawable.common_edit_bg);
        titleEdit.setMinHeight(edGhm);

        TextView problemTv = (TextView) rootView.findViewById(R.id.custom_server_problem_tv);
        problemTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(problemTv, screenWidth, 600, -1);

        problemEdit = (EditText) rootView.findViewById(R.id.custom_server_problem_edt);
        problemEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(problemEdit, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledMargins(problemEdit, -1, 10, -1, 30);
        problemEdit.setBackgroundResource(R.drawable.common_edit_bg);
        problemEdit.setMinHeight(edGhm * 2);

        TextView orderTv = (TextView) rootView.findViewById(R.id.custom_server_order_Tv);
        // The order label is two strings joined together.
        orderTv.setText(getString(R.string.userOrder_orderCode) + getString(R.string.customServerSelect));
        orderTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(orderTv, screenWidth, 600, -1);

        orderEdit = (EditText) rootView.findViewById(R.id.custom_server_order_edt);
        orderEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(orderEdit, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledMargins(orderEdit, -1, 10, -1, 30);
        orderEdit.setBackgroundResource(R.drawable.common_edit_bg);
        orderEdit.setMinHeight(edGhm);

        TextView emailTv = (TextView) rootView.findViewById(R.id.custom_server_email_Tv);
        emailTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(emailTv, screenWidth, 600, -1);

        emailEdit = (EditText) rootView.findViewById(R.id.custom_server_email_edt);
        emailEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(emailEdit, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledMargins(emailEdit, -1, 10, -1, 38);
        emailEdit.setBackgroundResource(R.drawable.common_edit_bg);
        emailEdit.setMinHeight(edGhm);

        Button submitButton = (Button) rootView.findViewById(R.id.custom_server_submit);
        ViewHelper.getInstance().setScaledSize(submitButton, screenWidth, 600, 95);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        submitButton.setBackgroundResource(R.drawable.common_green_btn);
        submitButton.setTextColor(Color.WHITE);
        submitButton.setOnClickListener(clickListener);
        Space space = (Space) rootView.findViewById(R.id.custom_server_bomSpace);
        ViewHelper.getInstance().setScaledSize(space, screenWidth, -1, 50);
        // The touch overlay also serves as the loading container in submitForm, so the layout must
        // make it a RelativeLayout for showLoading's cast.
        touchOverlay = rootView.findViewById(R.id.custom_server_matchUtilView);
        touchOverlay.setOnTouchListener(touchListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.custom_server_fragment, container, false);
        //init UI
        setupViews();
        return rootView;
    }

    /**
     * The fragment is named by class so ModalActivityContainer can make it by reflection. The
     * isUser flag travels as "1" or "0" in the ARGUMENT_KEY bundle and is read back in onCreate.
     */
    public static void start(Activity activity, boolean isUser) {
        Intent intent = new Intent(activity, ModalActivityContainer.class);
        intent.putExtra("contentFragment", "com.valderix.fro.customServer.CustomServerFragment");
        Bundle Argument = new Bundle();
        Argument.putString("isUser", isUser ? "1" : "0");
        intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, Argument);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.enter_from_right, android.R.anim.fade_out);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            // Returning true consumes the touch, so while the overlay is visible the views under
            // it get no input; the keyboard is hidden and focus cleared.
            CommonUtil.setSoftInputVisible(getContext(), false, rootView);
            rootView.clearFocus();
            return true;
        }
    };

    private void submitForm() {
        // The overlay becomes visible before the request is sent, so the form cannot be edited or
        // submitted again while the request is pending.
        touchOverlay.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.custom_server_matchUtilView);
        HashMap<String, String> params = new HashMap<>();
        params.put("title", titleEdit.getText().toString().trim());
        params.put("desc", problemEdit.getText().toString().trim());
        params.put("email", emailEdit.getText().toString().trim());
        params.put("orderCode", orderEdit.getText().toString().trim());
        params.put("isUser", userType);

        // Passes this fragment as the ResultListener, so onSuccess or onError receives the
        // outcome.
        webUtil.sendRequest("contactcustomerservice", params, null, true, false, this);

    }

    private void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void onError(String tag, int method, int errorCode, String errorMsg) {
        touchOverlay.setVisibility(View.GONE);
        hideLoading();
        if (method == -2003) {
            ViewHelper.getInstance().showToast(getString(R.string.customServerEmailError));
        }
    }

    @Override
    public void onSuccess(String tag, String response) {
        ViewHelper.getInstance().showToast(getString(R.string.customServerSubmitSuccess));
        finishActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (host == null) {
            host = (ContentHost) getActivity();
        }
        // userType is only set when arguments exist; start() always supplies them.
        if (getArguments() != null) {
            Bundle Argument = getArguments();
            userType = Argument.getString("isUser", "1");
        }
    }
}
