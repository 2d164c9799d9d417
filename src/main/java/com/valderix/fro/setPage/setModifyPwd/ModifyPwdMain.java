/*
 * Shows the password-settings menu: a row for changing the login password and, for some users, a
 * row for changing the withdrawal password. The login row pushes CheckLoginPwdMain onto the
 * current ContentHost in the modify-login-password state. The withdrawal row starts a separate
 * ModalActivityContainer that loads CheckCashPwdMain by class name. Whether the withdrawal row is
 * wired is decided once in onCreateView from the isCourier argument and the session's iHadDrawPwd
 * flag.
 */
package com.valderix.fro.setPage.setModifyPwd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.ResultStateMain;

public class ModifyPwdMain extends BaseFragment implements View.OnClickListener {
    private String TAG = ModifyPwdMain.class.getSimpleName();
    private ContentHost pageContainer;
    /**
     * Read from the arguments in onCreate; only the value 2 can enable the withdrawal row, and it
     * stays 0 without arguments.
     */
    private int isCourier;

    public static ModifyPwdMain newInstance(int isCourier) {

        ModifyPwdMain fragment = new ModifyPwdMain();
        Bundle args = new Bundle();
        args.putInt("isCourier", isCourier);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.modifyPwd_indexMain_naviLeftImv:
                pageContainer.popFragment();
                break;

            case R.id.modifyPwd_indexMain_loginPwdView:
                // With stateCodeModifyLoginPwd, the next page wires its forgot link and routes to
                // ResetLoginPwdPage on success.
                BaseFragment nextFragment = CheckLoginPwdMain.newInstance(ResultStateMain.stateCodeModifyLoginPwd);
                pageContainer.replaceFragment(nextFragment, true, true, false);
                break;

            case R.id.modifyPwd_indexMain_withdrawalsPwdView:
                // Opens the withdrawal check in its own activity rather than this host. The
                // fragment is named by a fully qualified string, so renaming or moving
                // CheckCashPwdMain must update this extra too.
                Intent modalIntent = new Intent(getActivity(), ModalActivityContainer.class);
                modalIntent.putExtra("contentFragment", "com.valderix.fro.setPage.setModifyPwd.CheckCashPwdMain");
                startActivity(modalIntent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pageContainer == null) pageContainer = (ContentHost) getActivity();
        if (getArguments() != null) {
            isCourier = getArguments().getInt("isCourier");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.set_modify_pwd_main, container, false);

        //navigation view
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.modifyPwd_indexMain_toolbar);
        ViewHelper.getInstance().setSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        TextView titleText = rootView.findViewById(R.id.modifyPwd_indexMain_naviMidTv);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        ImageView backBtn = rootView.findViewById(R.id.modifyPwd_indexMain_naviLeftImv);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setSize(backBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        backBtn.setOnClickListener(this);

        // The multiplication comes before the integer division to keep precision. With screenWidth
        // 1080 and designWidth 540 the margin is 10 * 1080 / 540 = 20 px, and the item is 1080 - 2
        // * 20 = 1040 px wide.
        int itemMargin = 10 * screenWidth / ScreenDimens.designWidth;
        int itemWidth = screenWidth - 2 * itemMargin;
        View showLayout = rootView.findViewById(R.id.modifyPwd_indexMain_showLayout);
        ViewHelper.getInstance().setSize(showLayout, itemWidth, -1);
        ViewHelper.getInstance().setMargins(showLayout, -1, itemMargin, -1, -1);

        View loginPwdLayout = rootView.findViewById(R.id.modifyPwd_indexMain_loginPwdView);
        loginPwdLayout.setOnClickListener(this);

        ImageView arrowImv_1 = rootView.findViewById(R.id.modifyPwd_indexMain_loginPwdArrowIcon);
        arrowImv_1.setBackgroundResource(R.drawable.ic_arrow_dark_selector);
        ViewHelper.getInstance().setSize(arrowImv_1, screenWidth, 54, 54);
        ViewHelper.getInstance().setMargins(arrowImv_1, -1, -1, ScreenDimens.scaledPadding, -1);

        TextView loginPwdText = rootView.findViewById(R.id.modifyPwd_indexMain_loginPwdDescriTv);
        loginPwdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setSize(loginPwdText, screenWidth, -1, 110);
        ViewHelper.getInstance().setMargins(loginPwdText, ScreenDimens.scaledPadding, -1, -1, -1);

        View line1 = rootView.findViewById(R.id.modifyPwd_indexMain_line1);
        ViewHelper.getInstance().setSize(line1, screenWidth, -1, 2);

        View paypwdLayout = rootView.findViewById(R.id.modifyPwd_indexMain_withdrawalsPwdView);

        // Needs a logged-in user in the session; iHadDrawPwd must be exactly 1 for hasPayPwd to be
        // true.
        int isCashPwdOk = SessionUtil.getInstance().getLoginUserInfo().iHadDrawPwd;
        boolean hasPayPwd = isCashPwdOk == 1 ? true : false;
        // Both conditions must hold. With isCourier 2 but iHadDrawPwd 0, the row and its divider
        // keep their layout visibility and get no click listener, so the withdrawal case in
        // onClick never fires.
        if (isCourier == 2 && hasPayPwd) {
            paypwdLayout.setVisibility(View.VISIBLE);
            paypwdLayout.setOnClickListener(this);

            ImageView arrowImv_2 = rootView.findViewById(R.id.modifyPwd_indexMain_withdrawalsPwdArrowIcon);
            arrowImv_2.setBackgroundResource(R.drawable.ic_arrow_dark_selector);
            ViewHelper.getInstance().setSize(arrowImv_2,screenWidth, 54, 54);
            ViewHelper.getInstance().setMargins(arrowImv_2, -1, -1,  ScreenDimens.scaledPadding, -1);

            TextView withdrawaPwdText = rootView.findViewById(R.id.modifyPwd_indexMain_withdrawalsPwdDescriTv);
            withdrawaPwdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            ViewHelper.getInstance().setSize(withdrawaPwdText, screenWidth, -1, 110);
            ViewHelper.getInstance().setMargins(withdrawaPwdText, ScreenDimens.scaledPadding, -1, -1, -1);

            View line2 = rootView.findViewById(R.id.modifyPwd_indexMain_line2);
            ViewHelper.getInstance().setSize(line2, screenWidth, -1, 2);
            // The second divider is shown together with the withdrawal row, so it appears only
            // under that option.
            line2.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
