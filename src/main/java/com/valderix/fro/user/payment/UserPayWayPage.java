/*
 * Shows a single-choice list of pay modes and returns the chosen one to the calling activity. The
 * modes are stored as numbers: 4 for the wallet row, 2 for the wx row and 1 for the aliPay row.
 * onCreate fixes payWayMode and fromPage from the arguments and any saved state before
 * onCreateView builds the rows, and updateCheckedState alone sets the check boxes from payWayMode.
 * The finish button returns the mode as an activity result under "selPayWayMode"; when the page
 * comes from withdrawals the wallet row is hidden and the title changes.
 */
package com.valderix.fro.user.payment;

import android.app.Activity;
import android.content.Intent;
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
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.ViewHelper;

import java.math.BigDecimal;

public class UserPayWayPage extends BaseFragment implements View.OnClickListener
{
    private String tag = UserPayWayPage.class.getSimpleName ().toString ();
    private ContentHost host;
    private View rootView;
    /**
     * Holds one of 4, 2 or 1; -1 counts as "nothing chosen" and is rejected by the finish button.
     */
    private int payWayMode;

    /**
     * Set in onCreate and never null, because a missing argument falls back to defaultFromPage.
     */
    private String fromPage;
    public static String defaultFromPage = "payWay";
    /**
     * The only source value that hides the wallet row; any other value, including defaultFromPage,
     * shows it.
     */
    public static String withdrawalsFromPage = "withdrawals";

    /**
     * Produces the Bundle read back in onCreate; its keys must match the ones read there.
     */
    public static Bundle buildArguments (String fromPage, int currPayWayMode)
    {
        Bundle bundle = new Bundle ();

        bundle.putString ("fromPageValue", fromPage);
        bundle.putInt ("payWayMode", currPayWayMode);

        return bundle;
    }

    private CheckBox walletCheckBox;
    private CheckBox aliPayCheckBox;
    private CheckBox wxCheckBox;

    /**
     * Checks exactly one box for modes 4, 2 and 1; any other value, such as -1, leaves all three
     * boxes as they were.
     */
    private void updateCheckedState () {
        switch (payWayMode) {
            case 4:
                walletCheckBox.setChecked(true);
                aliPayCheckBox.setChecked(false);
                wxCheckBox.setChecked(false);
                break;

            case 2:
                walletCheckBox.setChecked(false);
                aliPayCheckBox.setChecked(false);
                wxCheckBox.setChecked(true);
                break;

            case 1:
                walletCheckBox.setChecked(false);
                aliPayCheckBox.setChecked(true);
                wxCheckBox.setChecked(false);
                break;
        }
    }

    @Override
    public void onClick (View v)
    {
        switch (v.getId ())
        {
            case R.id.userPay_selWay_naviLeftBtn:
                //
                // - 顶部导航左键返回
                //

                host.popFragment ();
                break;

            case R.id.userPay_selWay_naviRightBtn:
            {
                // A mode of -1 can only come from the arguments, since each row tap sets 4, 2 or
                // 1.
                if (payWayMode == -1) {
                    ViewHelper.getInstance().showToast (getString (R.string.invalid_payWay_sel));
                }
                else {
                    Intent intent = new Intent ();
                    intent.putExtra("selPayWayMode", payWayMode);


                    // The host activity is finished with RESULT_OK, e.g. choosing the wx row
                    // returns selPayWayMode = 2 to the caller.
                    getActivity().setResult (Activity.RESULT_OK, intent);
                    getActivity ().finish();
                }
            }
                break;

            case R.id.userPay_selWay_walletPayView:
                // A tap on the row already chosen changes nothing, so the update is skipped.
                if (payWayMode == 4) {
                    break;
                }
                payWayMode = 4;
                updateCheckedState ();
                break;

            case R.id.userPay_selWay_wxPayView:
                if (payWayMode == 2) {
                    break;
                }
                payWayMode = 2;
                updateCheckedState ();
                break;

            case R.id.userPay_selWay_aliPayView:
                if (payWayMode == 1) {
                    break;
                }
                payWayMode = 1;
                updateCheckedState ();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // The host activity must implement ContentHost; otherwise this cast throws.
        if (host == null) {
            host = (ContentHost) getActivity ();
        }

        String fromParameter;
        if (getArguments () == null)
        {
            fromParameter = defaultFromPage;
            // With no arguments the page starts on mode 1, the aliPay row, and in the default
            // source.
            payWayMode = 1;
        }
        else
        {
            payWayMode = getArguments().getInt ("payWayMode", 1);
            fromParameter = getArguments ().getString ("fromPageValue", defaultFromPage);
        }

        if (savedInstanceState != null) {
            // Saved state wins over the arguments, so a choice made before the page was recreated
            // is kept.
            payWayMode = savedInstanceState.getInt ("payWayMode", payWayMode);
        }

        fromPage = fromParameter;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate (R.layout.user_payment_way, container, false);

        //
        // - 1.顶部导航栏
        //

        Toolbar toolBar = (Toolbar) rootView.findViewById(R.id.userPay_selWay_naviToolbar);
        ViewHelper.getInstance().setScaledSize (toolBar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle (toolBar);

        Button naviLeftBtn = (Button) rootView.findViewById(R.id.userPay_selWay_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes (naviLeftBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize (naviLeftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins (naviLeftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        naviLeftBtn.setOnClickListener (this);

        Button naviRightBtn = (Button) rootView.findViewById (R.id.userPay_selWay_naviRightBtn);
        ViewHelper.getInstance ().setBackgroundRes (naviRightBtn, R.drawable.ic_finish);
        ViewHelper.getInstance ().setScaledSize (naviRightBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins (naviRightBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        naviRightBtn.setOnClickListener (this);

        TextView naviTitle = (TextView) rootView.findViewById(R.id.userPay_selWay_naviMidTv);
        naviTitle.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        AppBarLayout naviLayout = (AppBarLayout) rootView.findViewById (R.id.userPay_selWay_appbarLayout);
        ViewHelper.getInstance().setScaledMargins (naviLayout, -1, -1, -1, 15);

        //
        // - 2.支付项设置(钱包、支付宝、微信)
        //

        View walletPayView = rootView.findViewById(R.id.userPay_selWay_walletPayView);
        ViewHelper.getInstance().setScaledSize (walletPayView, screenWidth, 690, 150);
        ViewHelper.getInstance().setScaledMargins(walletPayView, -1, 15, -1, 15);
        // The tags match the mode numbers, though onClick tells rows apart by view id, not by tag.
        walletPayView.setTag (4);
        walletPayView.setOnClickListener (this);

        ImageView walletPayImv = (ImageView) walletPayView.findViewById(R.id.payWay_item_iconImv);
        ViewHelper.getInstance().setScaledSize (walletPayImv, screenWidth, 140, 56);
        ViewHelper.getInstance().setMargins (walletPayImv, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);

        walletCheckBox = (CheckBox) walletPayView.findViewById (R.id.payWay_item_checkBox);
        ViewHelper.getInstance().setScaledSize (walletCheckBox, screenWidth, 50, 50);
        ViewHelper.getInstance().setMargins (walletCheckBox, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);

        TextView walletValidBalTv = (TextView) walletPayView.findViewById (R.id.payWay_item_descriTv);
        walletValidBalTv.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);

        View aliPayView = rootView.findViewById (R.id.userPay_selWay_aliPayView);
        ViewHelper.getInstance().setScaledSize (aliPayView, screenWidth, 690, 150);
        ViewHelper.getInstance().setScaledMargins(aliPayView, -1, -1, -1, 15);
        aliPayView.setTag (1);
        aliPayView.setOnClickListener (this);

        ImageView aliPayImv = (ImageView) aliPayView.findViewById (R.id.payWay_item_iconImv);
        ViewHelper.getInstance().setScaledSize (aliPayImv, screenWidth, 140, 56);
        ViewHelper.getInstance().setMargins (aliPayImv, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);

        aliPayCheckBox = (CheckBox) aliPayView.findViewById(R.id.payWay_item_checkBox);
        ViewHelper.getInstance().setScaledSize (aliPayCheckBox, screenWidth, 50, 50);
        ViewHelper.getInstance().setMargins (aliPayCheckBox, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);
        TextView aliPayDescriTv = (TextView) aliPayView.findViewById (R.id.payWay_item_descriTv);
        aliPayDescriTv.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        View wxPayView = rootView.findViewById (R.id.userPay_selWay_wxPayView);
        ViewHelper.getInstance().setScaledSize (wxPayView, screenWidth, 690, 150);
        wxPayView.setTag (2);
        wxPayView.setOnClickListener (this);

        ImageView wxPayImv = (ImageView) wxPayView.findViewById (R.id.payWay_item_iconImv);
        ViewHelper.getInstance().setScaledSize (wxPayImv, screenWidth, 140, 56);
        ViewHelper.getInstance().setMargins (wxPayImv, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);

        wxCheckBox = (CheckBox) wxPayView.findViewById(R.id.payWay_item_checkBox);
        ViewHelper.getInstance().setScaledSize (wxCheckBox, screenWidth, 50, 50);
        ViewHelper.getInstance().setMargins (wxCheckBox, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);
        TextView wxDescriTv = (TextView) wxPayView.findViewById (R.id.payWay_item_descriTv);
        wxDescriTv.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //
        // - 3.根据来源页面定制显示
        //

        if (fromPage.equals (withdrawalsFromPage)) {
            naviTitle.setText (getString (R.string.withdrawals_toWhere_naviTitle));
            walletPayView.setVisibility (View.GONE);
        }
        else {
            naviTitle.setText (getString (R.string.user_payWay_naviTitle));
            walletPayView.setVisibility (View.VISIBLE);
            walletValidBalTv.setVisibility (View.VISIBLE);

            ContentData.LoginUserInfo loginUserInfo = SessionUtil.getInstance ().getLoginUserInfo ();

            // The shown balance is the recharge balance plus the handsel amount, added as
            // BigDecimal values.
            BigDecimal walletBal = new BigDecimal (loginUserInfo.iRechargeBalance);
            BigDecimal gifitBal = new BigDecimal (loginUserInfo.iHandsel);
            BigDecimal totalBal = walletBal.add(gifitBal);
            // toPlainString prints the sum without an exponent, e.g. 1E+3 is shown as "1000".
            walletValidBalTv.setText (getString (R.string.user_payment_walletValidPrice, totalBal.toPlainString ()));
        }

        //
        // - 4.设置各个支付项的选定状态
        //

        // 仅作单选，选定状态完全由代码控制（见updateCheckedState）
        walletCheckBox.setOnCheckedChangeListener (null);
        aliPayCheckBox.setOnCheckedChangeListener (null);
        wxCheckBox.setOnCheckedChangeListener (null);

        ViewHelper.getInstance ().setBackgroundImage(walletPayImv, R.drawable.user_pay_coin);
        ViewHelper.getInstance ().setBackgroundImage (aliPayImv, R.drawable.user_pay_alipay);
        ViewHelper.getInstance ().setBackgroundImage (wxPayImv, R.drawable.user_pay_wx);

        // Must run after all three check boxes are found above, since it calls into each of them.
        updateCheckedState ();

        return rootView;
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        // Saved under the same key onCreate reads, so a tapped choice survives the page being
        // recreated.
        outState.putInt ("payWayMode", payWayMode);
    }

    @Override
    public void onResume ()
    {
        // Adds no work of its own beyond the base class.
        super.onResume ();
    }

    @Override
    public void onPause ()
    {
        super.onPause ();
    }

    @Override
    public void onDestroyView ()
    {
        // The check boxes stay referenced after the view is destroyed; they are looked up again
        // when a new view is built.
        super.onDestroyView ();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy ();
    }
}
