/*
 * Shows one wallet transaction taken from the fragment arguments as a title, an optional
 * supplementary line and up to five label/value rows. What each row shows, and whether it is
 * visible, depends on the item's direction, type and payment code. newInstance stores the item
 * under "itemData", and onCreate reads it back and casts the activity to ContentHost. onCreateView
 * sizes every view from screenWidth and fills it from that item, so onCreate has to run first.
 * onClick either copies the order code to the clipboard or pops this fragment through the host.
 */
package com.valderix.fro.expressUser.wallet;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.ViewHelper;

/**
 * 快递员-钱包-详情
 */
public class WalletDetailPage extends BaseFragment implements View.OnClickListener {
    private String tag = WalletDetailPage.class.getSimpleName();
    private final int valueOne = 1;
    private final int valueTwo = 2;
    private final int valueFour = 4;
    private final int valueFive = 5;
    private final int valueSix = 6;
    private final int valueSeven = 7;
    private final int valueTen = 10;
    private View rootView;
    private ContentHost host;
    private ContentData.WalletItem item;

    /**
     * The item goes into the arguments bundle rather than a field, so it is still there when the
     * system recreates the fragment; the key "itemData" must match the one read back in onCreate.
     */
    public static WalletDetailPage newInstance(ContentData.WalletItem item) {
        WalletDetailPage detailPage = new WalletDetailPage();
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemData", item);
        detailPage.setArguments(bundle);
        return detailPage;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.walletDetail_consume_oderCopy:
                // Returns without touching the clipboard when there is no item or its order code
                // is null or empty, so a click never copies blank text.
                if (item == null || item.iOrderFormCode == null || item.iOrderFormCode.isEmpty()) {
                    return;
                }
                // The clipboard service is looked up on each click from the fragment's context;
                // setText replaces whatever the clipboard held before.
                ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(item.iOrderFormCode);
                ViewHelper.getInstance().showToast(getString(R.string.userOrder_copy_success));
                break;
            case R.id.walletDetail_navi_LeftBtn://返回按钮
                // host was taken from the activity in onCreate, so the activity must implement
                // ContentHost for the back button to work.
                host.popFragment();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is resolved only once; if onCreate runs again on the same instance, the
        // existing reference is kept.
        if (host == null) {
            host = (ContentHost) getActivity();
        }
        // item stays null when the fragment is built without arguments, but onCreateView reads
        // item fields directly, so this page has to be created through newInstance.
        if (getArguments() != null) {
            item = (ContentData.WalletItem) getArguments().getSerializable("itemData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.courier_wallet_detail, container, false);
        Toolbar naviBar = rootView.findViewById(R.id.walletDetail_navi_Toolbar);
        ViewHelper.getInstance().setScaledSize(naviBar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(naviBar);
        Button backBt = rootView.findViewById(R.id.walletDetail_navi_LeftBtn);
        ViewHelper.getInstance().setBackgroundRes(backBt, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(backBt, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledPadding(backBt, ScreenDimens.scaledMargin, -1,
                ScreenDimens.scaledMargin, -1);
        backBt.setOnClickListener(this);

        //导航栏标题
        TextView navTitle = rootView.findViewById(R.id.walletDetail_navi_MidTv);
        navTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        // One minimum height is shared by the from, pay-way, date, payee and order-number rows. It
        // is scaled from 100 by ScreenDimens.scaleWidth, so the rows keep the same proportion on
        // every screen width.
        int height = ScreenDimens.scaleWidth(100);

        //标题
        TextView titleTv = rootView.findViewById(R.id.walletDetail_consume_titleTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        ViewHelper.getInstance().setScaledSize(titleTv, screenWidth, 600, -1);
        // Only the title and the from row get a top margin of 50 here. When the from row is hidden
        // later, payDateView receives the same margin, so the gap above the first visible row
        // stays the same.
        ViewHelper.getInstance().setScaledMargins(titleTv, -1, 50, -1, -1);

        //补充标题
        TextView supplementTv = rootView.findViewById(R.id.walletDetail_consume_supplementTv);
        supplementTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(supplementTv, -1, 10, -1, -1);

        //来源
        View fromView = rootView.findViewById(R.id.walletDetail_consume_fromView);
        ViewHelper.getInstance().setScaledSize(fromView, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledMargins(fromView, -1, 50, -1, -1);
        fromView.setMinimumHeight(height);
        TextView fromDescriTv = rootView.findViewById(R.id.walletDetail_consume_fromDescriTv);
        fromDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView fromValueTv = rootView.findViewById(R.id.walletDetail_consume_fromValueTv);
        fromValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //支付方式
        View payWayView = rootView.findViewById(R.id.walletDetail_consume_payWayView);
        ViewHelper.getInstance().setScaledSize(payWayView, screenWidth, 600, -1);
        payWayView.setMinimumHeight(height);
        TextView payWayDescriTv = rootView.findViewById(R.id.walletDetail_consume_payWayDescriTv);
        payWayDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView payWayValueTv = rootView.findViewById(R.id.walletDetail_consume_payWayValueTv);
        payWayValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //交款日期
        View payDateView = rootView.findViewById(R.id.walletDetail_consume_payDateView);
        ViewHelper.getInstance().setScaledSize(payDateView, screenWidth, 600, -1);
        payDateView.setMinimumHeight(height);
        TextView payDateDescriTv = rootView.findViewById(R.id.walletDetail_consume_payDateDescriTv);
        payDateDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView payDateValueTv = rootView.findViewById(R.id.walletDetail_consume_payDateValueTv);
        payDateValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);


        //消费对象
        View payObjectView = rootView.findViewById(R.id.walletDetail_consume_payObjectView);
        ViewHelper.getInstance().setScaledSize(payObjectView, screenWidth, 600, -1);
        payObjectView.setMinimumHeight(height);
        TextView payObjectDescriTv = rootView.findViewById(R.id.walletDetail_consume_payObjectDescriTv);
        payObjectDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView payObjectValueTv = rootView.findViewById(R.id.walletDetail_consume_payObjectValueTv);
        payObjectValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //订单编号
        View orderNumView = rootView.findViewById(R.id.walletDetail_consume_oderNumView);
        ViewHelper.getInstance().setScaledSize(orderNumView, screenWidth, 600, -1);
        orderNumView.setMinimumHeight(height);
        TextView orderNumDescriTv = rootView.findViewById(R.id.walletDetail_consume_oderNumDescriTv);
        orderNumDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView orderNumValueTv = rootView.findViewById(R.id.walletDetail_consume_oderNumValueTv);
        orderNumValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView orderCopyBtn = rootView.findViewById(R.id.walletDetail_consume_oderCopy);
        ViewHelper.getInstance().setScaledMargins(orderCopyBtn, 10, -1, -1, -1);
        orderCopyBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().recycleBackground(orderCopyBtn);
        orderCopyBtn.setOnClickListener(this);

        //判断支付方式
        String payWay = "";
        if (item.iTransactionType == 1) {
            payWay = getString(R.string.aliPay);
        } else if (item.iTransactionType == 2) {
            payWay = getString(R.string.wxPay);
        } else if (item.iTransactionType == 3) {
            payWay = getString(R.string.walletPay);
        } else if (item.iTransactionType == 4) {
            payWay = getString(R.string.coinPay);
        } else if (item.iTransactionType == 5) {
            payWay = getString(R.string.froPay);
        }

        // Only iIsTurnOut equal to 1 takes the expense layout; 0 and any other value fall to the
        // income layout. In both layouts the title formats iMoney into a string resource.
        if (item.iIsTurnOut == 1) {//支出
            titleTv.setText(getString(R.string.wallet_expend_descri, item.iMoney));
            // All three expense cases put payWay in the from row under the wallet_expend_fromWay
            // label. They differ only in the supplementary name line: shown in the layout's own
            // color for type 3, shown in red for type 8, and hidden for any other type.
            if (item.iType == 3) {
                supplementTv.setVisibility(View.VISIBLE);
                supplementTv.setText(item.iName);

                fromDescriTv.setText(getString(R.string.wallet_expend_fromWay));
                fromValueTv.setText(payWay);

            } else if (item.iType == 8) {
                supplementTv.setTextColor(getResources().getColor(R.color.colorTextRed));
                supplementTv.setVisibility(View.VISIBLE);
                supplementTv.setText(item.iName);

                fromDescriTv.setText(getString(R.string.wallet_expend_fromWay));
                fromValueTv.setText(payWay);

            } else {
                supplementTv.setVisibility(View.GONE);

                fromDescriTv.setText(getString(R.string.wallet_expend_fromWay));
                fromValueTv.setText(payWay);
            }
            // The separate pay-way row is hidden for every expense because the payment method
            // already appears in the from row.
            payWayView.setVisibility(View.GONE);

        } else {
            titleTv.setText(getString(R.string.wallet_income_descri, item.iMoney));

            // Type 9 shows the name as a blue supplementary line and hides the whole from row, so
            // the from label is never set in that case. The 50 top margin moves to payDateView.
            if (item.iType == 9) {
                supplementTv.setTextColor(getResources().getColor(R.color.colorTextBlue));
                supplementTv.setVisibility(View.VISIBLE);
                supplementTv.setText(item.iName);
                fromView.setVisibility(View.GONE);
                ViewHelper.getInstance().setScaledMargins(payDateView, -1, 50, -1, -1);

            } else {

                supplementTv.setVisibility(View.GONE);
                fromDescriTv.setText(getString(R.string.wallet_income_fromWay));
            }

            // Code 5 puts the payment string in the from row and hides the pay-way row. Other
            // codes show the item name in the from row and the payment string in its own row. For
            // type 9, fromValueTv is still written but its row stays hidden.
            if (item.iTransactionType == 5) {
                fromValueTv.setText(payWay);
                payWayView.setVisibility(View.GONE);
            } else {
                fromValueTv.setText(item.iName);
                payWayValueTv.setText(payWay);
            }
        }

        //消费对象
        payObjectValueTv.setText(item.iContent);
        //交款日期
        payDateValueTv.setText(DateHelper.getInstance().convertDateToLocal(item.iDate, null, "yyyy-MM-dd HH:mm:ss"));
        //订单编号
        if (item.iOrderFormCode == null || item.iOrderFormCode.isEmpty()) {
            // The order-number row is hidden under the same null-or-empty test that onClick uses
            // to skip copying.
            orderNumView.setVisibility(View.GONE);

        } else {
            orderNumView.setVisibility(View.VISIBLE);
            orderNumValueTv.setText(item.iOrderFormCode);
        }
        return rootView;
    }

    /**
     * The remaining lifecycle overrides only call through to BaseFragment and add no behavior of
     * their own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
