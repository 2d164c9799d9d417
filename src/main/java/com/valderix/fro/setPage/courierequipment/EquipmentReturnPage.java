/*
 * Collects a free-text reason and sends an equipment return request. onViewCreated runs
 * setupViews, which binds the widgets, sizes them from ScreenDimens and wires the back and submit
 * buttons. The host, cast from the attaching context in onAttach, pops the page on back and after
 * a successful request. submitReturnRequest posts "changeequipment" with isEquipment "0" and swaps
 * the submit button for the progress bar while it waits. On success it records status 2 in
 * SessionUtil before leaving.
 */
package com.valderix.fro.setPage.courierequipment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.LimitEditText;

import java.util.HashMap;

/**
 * Layout of the equipment return page.
 * Widget IDs: settingEquipmentReturnBackBtn --> Back button
 * settingEquipmentReturnTitleTv --> Title
 * settingEquipmentReturnReasonHint --> Hint text for the reason
 * settingEquipmentReturnReasonEtv --> Input field for the reason
 * settingEquipmentReturnDescriptionTv --> Explanatory text
 * settingEquipmentReturnSubmit --> Submit button
 * settingEquipmentReturnProgressbar --> Loading
 */

public class EquipmentReturnPage extends BaseFragment {
    private ContentHost host;
    private Button submitButton;
    private ProgressBar progressBar;
    private LimitEditText reasonInput;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching Activity must implement ContentHost, or this cast throws
        // ClassCastException. Both the back button and the success callback go through host.
        host = (ContentHost) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.set_equipment_return_page, container, false);
    }

    @Override
    public void onViewCreated(View parent, Bundle saveInstanceState) {
        setupViews(parent);
    }

    // Set the page style
    private void setupViews(View parent) {
        ImageButton backButton = parent.findViewById(R.id.settingEquipmentReturnBackBtn);
        TextView titleTextView = parent.findViewById(R.id.settingEquipmentReturnTitleTv);
        TextView reasonHintTextView = parent.findViewById(R.id.settingEquipmentReturnReasonHint);
        // reasonInput, submitButton and progressBar are kept as fields because submitReturnRequest
        // and its callbacks read them after setup has finished.
        reasonInput = parent.findViewById(R.id.settingEquipmentReturnReasonEtv);
        TextView descriptionTextView = parent.findViewById(R.id.settingEquipmentReturnDescriptionTv);
        submitButton = parent.findViewById(R.id.settingEquipmentReturnSubmit);
        progressBar = parent.findViewById(R.id.settingEquipmentReturnProgressbar);

        // The ScreenDimens values are passed as pixel sizes, so with COMPLEX_UNIT_PX setTextSize
        // applies no further density conversion.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        reasonHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        reasonInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        ViewHelper.getInstance().setScaledSize(backButton, screenWidth, 80, 80);

        ViewHelper.getInstance().setScaledMargins(backButton, 32, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(reasonHintTextView, 60, 60, 0, 0);
        ViewHelper.getInstance().setScaledMargins(reasonInput, 60, 20, 60, 0);
        ViewHelper.getInstance().setScaledMargins(descriptionTextView, 60, 30, 60, 0);
        ViewHelper.getInstance().setScaledMargins(submitButton, 80, 50, 80, 80);
        ViewHelper.getInstance().setScaledMargins(progressBar, 0, 50, 0, 80);

        // The reason box gets a minimum height from ScreenDimens.scaleWidth(300), so it scales
        // with screen width like the margins above.
        reasonInput.setMinHeight(ScreenDimens.scaleWidth(300));

        backButton.setOnClickListener((v) -> host.popFragment());

        submitButton.setOnClickListener((v) -> submitReturnRequest());
    }

    // Sends the equipment return request with the entered reason
    @SuppressWarnings("ConstantConditions")
    private void submitReturnRequest() {
        String reason = reasonInput.getEditableText().toString();
        // An empty reason sends nothing and shows no message, so the click is simply ignored.
        if (TextUtils.isEmpty(reason)) {
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        // "0" marks a return; EquipmentSettingPage sends "1" to the same "changeequipment"
        // endpoint to apply for equipment.
        param.put("isEquipment", "0");
        param.put("reason", reason);

        webUtil.sendRequest("changeequipment", param, null,
                true, true, new WebUtil.ResultListener() {
                    @Override
                    public void onError(String url, int errorCode, int errorType, String message) {
                        // Both callbacks first hide the progress bar and restore the submit
                        // button, so after an error the user can edit the reason and submit again.
                        progressBar.setVisibility(View.GONE);
                        submitButton.setVisibility(View.VISIBLE);
                        ErrorHandler.showError(errorCode, message);
                    }

                    @Override
                    public void onSuccess(String url, String responseBody) {
                        progressBar.setVisibility(View.GONE);
                        submitButton.setVisibility(View.VISIBLE);
                        ViewHelper.getInstance().showToastRes(R.string.settingEquipmentApplySuccess);
                        SessionUtil sessionUtil = SessionUtil.getInstance();
                        // Status 2 is the code that EquipmentSettingPage.updateState shows as
                        // "return requested".
                        sessionUtil.setEquipmentStatus(2);
                        host.popFragment();
                    }
                });
        // The progress bar replaces the button once the request has been issued, and each callback
        // reverses this swap.
        progressBar.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.GONE);
    }
}
