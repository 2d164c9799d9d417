/*
 * Screen shown after registration that offers to apply as a courier or to skip. createArguments
 * builds the Bundle that onCreate unpacks into fields, and the header image is loaded from the
 * passed URL. Confirm shows a CourierAgreementDialog whose confirm callback replaces this fragment
 * with CourierApplyInfo. Skip goes to RootContainerActivity if the sign-up session was stored, or
 * back to LoginMain otherwise, and finishes the current activity in both cases.
 */
package com.valderix.fro.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.applyCourier.CourierAgreementDialog;
import com.valderix.fro.applyCourier.CourierApplyInfo;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.ResultStateMain;

public class SignUpToCourier extends BaseFragment implements View.OnClickListener {

    private String TAG = SignUpToCourier.class.getSimpleName();
    private ContentHost callback;
    private View rootView;
    /**
     * True when SignUpPwd stored the session; decides where skip goes and is passed on to
     * CourierApplyInfo.
     */
    private boolean handleInfoSuccess;
    private String imageUrl, agreementTitle, agreementContent, deliverTitle, deliverContent;//两处协议的标题和内容

    /**
     * The keys here must match those read in onCreate, including the "agreenmentTile" spelling; a
     * null string is stored and read back as null.
     */
    public static Bundle createArguments(boolean isHandleInfoSuccess, String imgUrl, String agreenmentTile,
                                         String agreenmentContent, String deliverTitle, String deliverContent) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isHandleInfoSuccess", isHandleInfoSuccess);
        bundle.putString("imgUrl", imgUrl);
        bundle.putString("agreenmentTile", agreenmentTile);
        bundle.putString("agreenmentContent", agreenmentContent);
        bundle.putString("deliverTitle", deliverTitle);
        bundle.putString("deliverContent", deliverContent);
        return bundle;
    }

    ///////////////////////////////Fragment Override Methods//////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) {
            callback = (ContentHost) getActivity();
        }
        // Assumes the arguments were built by createArguments; a missing boolean reads as false,
        // which sends skip to LoginMain.
        handleInfoSuccess = getArguments().getBoolean("isHandleInfoSuccess");
        imageUrl = getArguments().getString("imgUrl");
        agreementTitle = getArguments().getString("agreenmentTile");
        agreementContent = getArguments().getString("agreenmentContent");
        deliverTitle = getArguments().getString("deliverTitle");
        deliverContent = getArguments().getString("deliverContent");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.login_signup_to_courier, container, false);

        ViewHelper.getInstance().setTiledBackground(rootView, R.drawable.login_signup_apply_bg, true, true);

        //Top Imv
        int height = 660;
        ImageView bgImageView = (ImageView) rootView.findViewById(R.id.signUp_toCourier_topImv);
        ViewHelper.getInstance().setScaledSize(bgImageView, screenWidth, height, 464);
        // The header image comes from the server response that SignUpPwd passed in as imgUrl.
        GlideUtil.loadUrlImage(getContext(), imageUrl).into(bgImageView);
        //title Txv
        TextView titleTxv = (TextView) rootView.findViewById(R.id.signUp_toCourier_titleTv);
        titleTxv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        // Sized from the image's first size argument: 660 - 80 = 580, the same value as textHeight
        // used for the button row.
        ViewHelper.getInstance().setScaledSize(titleTxv, screenWidth, height - 80, 220);
        //buttons
        int textHeight = 580, buttonWidth = 230, buttonHeight = 80;
        View buttonsLayout = rootView.findViewById(R.id.signUp_toCourier_buttonLayout);
        ViewHelper.getInstance().setScaledSize(buttonsLayout, screenWidth, textHeight, -1);
        Button cancelButton = (Button) rootView.findViewById(R.id.signUp_toCourier_cancelBtn);
        cancelButton.setBackgroundResource(R.drawable.common_white_btn);
        ViewHelper.getInstance().setScaledSize(cancelButton, screenWidth, buttonWidth, buttonHeight);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        cancelButton.setOnClickListener(this);
        Button certainBtn = (Button) rootView.findViewById(R.id.signUp_toCourier_certainBtn);
        ViewHelper.getInstance().setScaledSize(certainBtn, screenWidth, buttonWidth, buttonHeight);
        certainBtn.setBackgroundResource(R.drawable.common_green_btn);
        certainBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        certainBtn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.signUp_toCourier_certainBtn:     //成为快递员
                CommonUtil.trackEvent("Register_to_applyCourier", null);
                // The dialog is created on the first tap and reused afterwards, so the listener is
                // attached once; it shows the agreement title and content, not the delivery texts.
                if (applyDialog == null) {
                    applyDialog = new CourierAgreementDialog(getContext(), agreementTitle, agreementContent, true);
                    applyDialog.setListener(applyListener);
                }
                applyDialog.show();
                break;
            case R.id.signUp_toCourier_cancelBtn://不用，进去首页
                if (handleInfoSuccess) {//如果注册时授权手机号成功就直接进入首页
                    Intent startMain = new Intent(getActivity(), RootContainerActivity.class);
                    startActivity(startMain);
                } else {
                    Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                    intent.putExtra("contentFragment", LoginMain.class.getName());
                    startActivity(intent);
                    getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
                // Runs after either destination starts, so back does not return to this screen.
                getActivity().finish();
                break;

        }
    }

    /////////////////////////////Interface Methods//////////////////////////////////////

    private CourierAgreementDialog applyDialog;
    /**
     * Confirm in the dialog stays in the same host and replaces this fragment with
     * CourierApplyInfo, passing both title/content pairs and handleInfoSuccess along; cancel
     * leaves the screen unchanged.
     */
    private CourierAgreementDialog.AgreementListener applyListener = new CourierAgreementDialog.AgreementListener() {
        @Override
        public void onCancel() {
            //do nothing
        }

        @Override
        public void onConfirm() {
            CourierApplyInfo fragment = CourierApplyInfo.newInstance(ResultStateMain.stateCodeM, agreementTitle,
                    agreementContent, deliverTitle, deliverContent, handleInfoSuccess);
            callback.replaceFragment(fragment, true, true, false);
        }
    };
}
