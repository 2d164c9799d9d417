/*
 * Lets the user pick one of three recharge payment channels and returns the choice to the activity
 * that opened it. The opener passes the current mode and wallet balance through createArguments,
 * and onCreate reads them. onCreateView lays out the three option rows, and refreshCheckBoxes
 * ticks the box for payWayMode and clears the other two. Tapping a row changes payWayMode; the
 * wallet row first requires that the logged-in user has a withdrawal password. The finish button
 * sets RESULT_OK with selPayWayMode and closes the activity, and the wallet row is shown only when
 * the session user's iIsCourier value is 2.
 */
package com.valderix.fro.user.userWallet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.setPage.setModifyPwd.CheckLoginPwdMain;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widgetPage.ResultStateMain;

public class CoinRechargeWayPage extends BaseFragment implements View.OnClickListener {
    private ContentHost container;

    /**
     * The checked state is driven only by refreshCheckBoxes; taps are handled by the surrounding
     * rows, not by the boxes.
     */
    private CheckBox walletCheckBox, aliPayCheckBox, wxCheckBox;

    /**
     * Starts from the value passed in createArguments; the -1 check in onClick only takes effect
     * if an opener passes -1.
     */
    private int payWayMode = 1;//1-阿里支付， 2-微信支付,3-钱包支付
    private String walletPrice = "0";

    /**
     * The keys must match those read in onCreate; CoinRechargeMain passes its own mode and balance
     * here.
     */
    public static Bundle createArguments(final int payWayMode, String walletPrice) {
        Bundle args = new Bundle();
        args.putInt("payWayMode", payWayMode);
        args.putString("walletPrice", walletPrice);
        return args;
    }



    /**
     * A mode outside 1 to 3, such as -1, leaves all three boxes as they were.
     */
    private void refreshCheckBoxes() {
        if(payWayMode == 3) {
            walletCheckBox.setChecked(true);
            aliPayCheckBox.setChecked(false);
            wxCheckBox.setChecked(false);
        }
        else if(payWayMode == 1) {
            walletCheckBox.setChecked(false);
            aliPayCheckBox.setChecked(true);
            wxCheckBox.setChecked(false);
        }
        else if(payWayMode == 2) {
            walletCheckBox.setChecked(false);
            aliPayCheckBox.setChecked(false);
            wxCheckBox.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // Sets no result, so the opener's RESULT_OK check leaves its mode unchanged.
            case R.id.userPay_selWay_naviLeftBtn:
                container.popFragment();
                break;
            case R.id.userPay_selWay_naviRightBtn: {
                if(payWayMode == -1) {
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_payWay_sel));
                    return;
                }
                // The key selPayWayMode must match the key CoinRechargeMain.onActivityResult
                // reads.
                Intent result = new Intent();
                result.putExtra("selPayWayMode", payWayMode);
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            }
            break;
            case R.id.userPay_selWay_aliPayView:{
                // Tapping the row that is already selected returns early and skips the refresh.
                if(payWayMode == 1) {
                    return;
                }
                payWayMode = 1;
                refreshCheckBoxes();
            }
            break;
            case R.id.userPay_selWay_wxPayView:{
                if(payWayMode == 2) {
                    return;
                }
                payWayMode = 2;
                refreshCheckBoxes();
            }
            break;
            case R.id.userPay_selWay_walletPayView: {
                if(payWayMode == 3) {
                    return;
                }
                // bindCard just copies hasDrawPwd. The wallet is selectable only when the session
                // user's iHadDrawPwd is 1; otherwise a dialog offers to set the password, and
                // payWayMode stays as it was.
                boolean hasDrawPwd = SessionUtil.getInstance().getLoginUserInfo().iHadDrawPwd == 1;

                boolean bindCard = hasDrawPwd;
                if(!bindCard) {
                    String title = getString(R.string.withdrawals_noBankCard_title);
                    String msg = getString(R.string.withdrawals_noBankCard_descri);
                    String leftBtnMsg = getString(R.string.user_drawalsPwd_later), rightBtnMsg = getString(R.string.user_drawalsPwd_go);
                    CommonAlertDialog confirmDialog = new CommonAlertDialog(getContext(), false, title, msg, leftBtnMsg, rightBtnMsg);
                    confirmDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                        @Override
                        public void onLeftClick() {}

                        @Override
                        public void onRightClick() {
                            // Opens CheckLoginPwdMain with stateCodeI and slides it in from the
                            // right. This page stays open underneath and does not recheck on
                            // return, so the user has to tap the wallet row again afterwards.
                            Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                            intent.putExtra("contentFragment", "com.valderix.fro.setPage.setModifyPwd.CheckLoginPwdMain");
                            intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, CheckLoginPwdMain.createArguments(ResultStateMain.stateCodeI));
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                        }
                    });
                    confirmDialog.show();
                    confirmDialog.setTextColors(Color.BLACK, Color.parseColor("#AEAEAE"), Color.WHITE, Color.WHITE, Color.WHITE);
                    confirmDialog.setTextSizes(ScreenDimens.dp30, -1,-1,-1,-1);
                }
                else {
                    payWayMode = 3;
                    refreshCheckBoxes();
                }
            }
            break;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(container == null) {
            container = (ContentHost)getActivity();
        }

        if(getArguments() != null) {
            payWayMode = getArguments().getInt("payWayMode", 1);
            walletPrice = getArguments().getString("walletPrice", "0");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_payment_way, container, false);


        Toolbar aToolbar = (Toolbar) rootView.findViewById(R.id.userPay_selWay_naviToolbar);
        ViewHelper.getInstance().setScaledSize(aToolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(aToolbar);

        Button navLeftButton = (Button) rootView.findViewById(R.id.userPay_selWay_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(navLeftButton, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(navLeftButton, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(navLeftButton, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        navLeftButton.setOnClickListener(this);


        Button navRightButton = (Button) rootView.findViewById(R.id.userPay_selWay_naviRightBtn);
        ViewHelper.getInstance().setBackgroundRes(navRightButton, R.drawable.ic_finish);
        ViewHelper.getInstance().setScaledSize(navRightButton, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(navRightButton, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        navRightButton.setOnClickListener(this);


        TextView textView = (TextView) rootView.findViewById(R.id.userPay_selWay_naviMidTv);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        textView.setText(getString(R.string.recharge_choose_way));


        AppBarLayout barLayout = (AppBarLayout)rootView.findViewById(R.id.userPay_selWay_appbarLayout);
        ViewHelper.getInstance().setScaledMargins(barLayout, -1, -1, -1, 15);


        View view0 = rootView.findViewById(R.id.userPay_selWay_walletPayView);
        ViewHelper.getInstance().setScaledSize(view0, screenWidth, 690, 150);
        ViewHelper.getInstance().setScaledMargins(view0, -1, -1, -1, 15);
        // The tag holds this row's mode number; onClick in this class dispatches by view id, not
        // by tag.
        view0.setTag(3);
        view0.setOnClickListener(this);
        ImageView payIcon0 = (ImageView) view0.findViewById(R.id.payWay_item_iconImv);
        ViewHelper.getInstance().setScaledSize(payIcon0, screenWidth, 140, 56);
        ViewHelper.getInstance().setMargins(payIcon0, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);
        walletCheckBox = (CheckBox) view0.findViewById(R.id.payWay_item_checkBox);
        ViewHelper.getInstance().setScaledSize(walletCheckBox, screenWidth, 50, 50);
        ViewHelper.getInstance().setMargins(walletCheckBox, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);
        TextView tv0 = (TextView) view0.findViewById(R.id.payWay_item_descriTv);
        tv0.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);

        View view1 = rootView.findViewById(R.id.userPay_selWay_aliPayView);
        ViewHelper.getInstance().setScaledMargins(view1, -1, -1, -1, 15);
        ViewHelper.getInstance().setScaledSize(view1, screenWidth, 690, 150);
        view1.setTag(1);
        view1.setOnClickListener(this);
        ImageView payIcon1 = (ImageView) view1.findViewById(R.id.payWay_item_iconImv);
        ViewHelper.getInstance().setScaledSize(payIcon1, screenWidth, 140, 56);
        ViewHelper.getInstance().setMargins(payIcon1, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);
        aliPayCheckBox = (CheckBox) view1.findViewById(R.id.payWay_item_checkBox);
        ViewHelper.getInstance().setScaledSize(aliPayCheckBox, screenWidth, 50, 50);
        ViewHelper.getInstance().setMargins(aliPayCheckBox, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);
        TextView tv1 = (TextView) view1.findViewById(R.id.payWay_item_descriTv);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        View view2 = rootView.findViewById(R.id.userPay_selWay_wxPayView);
        ViewHelper.getInstance().setScaledSize(view2, screenWidth, 690, 150);
        view2.setTag(2);
        view2.setOnClickListener(this);
        ImageView payIcon2 = (ImageView) view2.findViewById(R.id.payWay_item_iconImv);
        ViewHelper.getInstance().setScaledSize(payIcon2, screenWidth, 140, 56);
        ViewHelper.getInstance().setMargins(payIcon2, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);
        wxCheckBox = (CheckBox) view2.findViewById(R.id.payWay_item_checkBox);
        ViewHelper.getInstance().setScaledSize(wxCheckBox, screenWidth, 50, 50);
        ViewHelper.getInstance().setMargins(wxCheckBox, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);
        TextView tv2 = (TextView) view2.findViewById(R.id.payWay_item_descriTv);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);

        // The wallet row appears only when iIsCourier is 2 and is otherwise GONE, so only those
        // users can pick mode 3 here.
        if(SessionUtil.getInstance().getLoginUserInfo().iIsCourier == 2) {
            view0.setVisibility(View.VISIBLE);
            tv0.setVisibility(View.VISIBLE);
            // walletPrice is the format argument of the string resource; e.g. "25.00" is inserted
            // as the displayed balance.
            tv0.setText(getString(R.string.user_payment_walletValidPrice, walletPrice));
        }
        else {
            view0.setVisibility(View.GONE);
        }


        // No checked-change listeners are attached, so the setChecked calls in refreshCheckBoxes
        // trigger nothing else.
        walletCheckBox.setOnCheckedChangeListener(null);
        aliPayCheckBox.setOnCheckedChangeListener(null);
        wxCheckBox.setOnCheckedChangeListener(null);
        ViewHelper.getInstance().setBackgroundImage(payIcon0, R.drawable.user_pay_wallet);
        ViewHelper.getInstance().setBackgroundImage(payIcon1, R.drawable.user_pay_alipay);
        ViewHelper.getInstance().setBackgroundImage(payIcon2, R.drawable.user_pay_wx);
        // Ticks the box for the mode passed in, so the page opens showing the opener's current
        // choice.
        refreshCheckBoxes();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
