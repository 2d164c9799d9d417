/*
 * Displays one wallet coin transaction passed in as a serialized CoinItem. It shows the amount as
 * an expense or income headline, the source, the local date and time, the content and, when
 * present, an order code that can be copied. newInstance stores the item in the fragment
 * arguments; onCreate restores it and captures the hosting activity as a ContentHost; onCreateView
 * sizes every view against the screen width before filling in values. The back button pops this
 * fragment through the host, and the copy label puts the order code on the clipboard and shows a
 * toast. The payment-method row and supplement text are always hidden.
 */
package com.valderix.fro.user.userWallet;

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

public class CoinDetailPage extends BaseFragment implements
                                                            View.OnClickListener {
    /**
     * Navigation target for the back button, taken from getActivity in onCreate; the hosting
     * activity has to implement ContentHost or the cast throws ClassCastException.
     */
    private ContentHost host;
    /**
     * Restored from the "itemData" argument in onCreate. onCreateView reads its fields directly,
     * so the page has to be created through newInstance with a non-null item.
     */
    private ContentData.CoinItem coinItem;

    /**
     * The item travels in the arguments Bundle under the "itemData" key, which onCreate reads
     * back. CoinItem therefore has to be Serializable, and the value is kept when the fragment is
     * re-created.
     */
    public static CoinDetailPage newInstance(ContentData.CoinItem item){
        CoinDetailPage f = new CoinDetailPage();
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemData", item);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onClick(View v) {
        // Ids other than the back button and the copy label are ignored.
        switch (v.getId()){
            case R.id.walletDetail_navi_LeftBtn:
                host.popFragment();
                break;
            case R.id.walletDetail_consume_oderCopy:
                // Same null-or-empty test that hides the order row in onCreateView, so a copy is
                // only attempted when an order code was shown.
                if(coinItem == null || coinItem.iOrderCode == null || coinItem.iOrderCode.isEmpty())
                    return;
                // Copies the raw order code text and confirms with a toast; nothing is shown when
                // the guard above returns early.
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(coinItem.iOrderCode);
                ViewHelper.getInstance().showToast(getString(R.string.userOrder_copy_success));
                break;
        }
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //init parent activity
        if(host == null){
            host = (ContentHost) getActivity();
        }

        // Arguments are null when the fragment is created without newInstance, and coinItem then
        // stays null.
        if(getArguments() != null)
            coinItem = (ContentData.CoinItem) getArguments().getSerializable("itemData");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.courier_wallet_detail, container, false);

        //标题栏
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.walletDetail_navi_Toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button backBtn = (Button) rootView.findViewById(R.id.walletDetail_navi_LeftBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(backBtn,screenWidth,64,64);
        ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        backBtn.setOnClickListener(this);

        //中间文字
        TextView tvTitle = (TextView) rootView.findViewById(R.id.walletDetail_navi_MidTv);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        // One scaled minimum height of 100, shared by the source, date, object and order rows so
        // all four have the same minimum.
        int itemHeight = ScreenDimens.scaleWidth(100);
        //交易内容控件群
        TextView tv_consume_title = (TextView) rootView.findViewById(R.id.walletDetail_consume_titleTv);
        tv_consume_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        ViewHelper.getInstance().setScaledSize(tv_consume_title, screenWidth, 600, 160);

        TextView tv_consume_supplement = (TextView) rootView.findViewById(R.id.walletDetail_consume_supplementTv);
        tv_consume_supplement.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        View v_consume_fromWay = rootView.findViewById(R.id.walletDetail_consume_fromView);
        ViewHelper.getInstance().setScaledSize(v_consume_fromWay, screenWidth, 600, -1);
        v_consume_fromWay.setMinimumHeight(itemHeight);
        TextView tv_consume_fromWay = (TextView) rootView.findViewById(R.id.walletDetail_consume_fromDescriTv);
        tv_consume_fromWay.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView tv_consume_fromWayValue = (TextView) rootView.findViewById(R.id.walletDetail_consume_fromValueTv);
        tv_consume_fromWayValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        View v_consume_payWay = rootView.findViewById(R.id.walletDetail_consume_payWayView);

        View v_consume_payDate = rootView.findViewById(R.id.walletDetail_consume_payDateView);
        ViewHelper.getInstance().setScaledSize(v_consume_payDate, screenWidth, 600, -1);
        v_consume_payDate.setMinimumHeight(itemHeight);
        TextView tv_consume_payDate = (TextView) rootView.findViewById(R.id.walletDetail_consume_payDateDescriTv);
        tv_consume_payDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView tv_consume_payDateValue = (TextView) rootView.findViewById(R.id.walletDetail_consume_payDateValueTv);
        tv_consume_payDateValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        View v_consume_payObject = rootView.findViewById(R.id.walletDetail_consume_payObjectView);
        ViewHelper.getInstance().setScaledSize(v_consume_payObject, screenWidth, 600, -1);
        v_consume_payObject.setMinimumHeight(itemHeight);
        TextView tv_consume_payObject = (TextView) rootView.findViewById(R.id.walletDetail_consume_payObjectDescriTv);
        tv_consume_payObject.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView tv_consume_payObjectValue = (TextView) rootView.findViewById(R.id.walletDetail_consume_payObjectValueTv);
        tv_consume_payObjectValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        View v_consume_oderNum = rootView.findViewById(R.id.walletDetail_consume_oderNumView);
        ViewHelper.getInstance().setScaledSize(v_consume_oderNum, screenWidth, 600, -1);
        v_consume_oderNum.setMinimumHeight(itemHeight);
        TextView tv_consume_oderNum = (TextView) rootView.findViewById(R.id.walletDetail_consume_oderNumDescriTv);
        tv_consume_oderNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView tv_consume_oderNumValue = (TextView) rootView.findViewById(R.id.walletDetail_consume_oderNumValueTv);
        tv_consume_oderNumValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView tv_consume_oderCopy = (TextView) rootView.findViewById(R.id.walletDetail_consume_oderCopy);
        ViewHelper.getInstance().setScaledMargins(tv_consume_oderCopy, 10, -1, -1, -1);
        tv_consume_oderCopy.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().recycleBackground(tv_consume_oderCopy);
        tv_consume_oderCopy.setOnClickListener(this);

        //set values
        tv_consume_supplement.setVisibility(View.GONE);
        // An isTurnOut of 1 selects the expense wording, and any other value selects the income
        // wording. For example, isTurnOut 0 with iMoney 50 formats 50 into wallet_income_descri.
        tv_consume_title.setText(coinItem.isTurnOut == 1?
                getString(R.string.wallet_expend_descri, coinItem.iMoney):
                getString(R.string.wallet_income_descri, coinItem.iMoney));
        // The source label switches on the same isTurnOut test, so the headline and the source
        // label always describe the same direction.
        tv_consume_fromWay.setText(getString(coinItem.isTurnOut == 1? R.string.wallet_expend_fromWay : R.string.wallet_income_fromWay));
        tv_consume_fromWayValue.setText(coinItem.iTurnFrom);

        v_consume_payWay.setVisibility(View.GONE);
        // iDate is converted to a local time string formatted with the pattern "yyyy-MM-dd
        // HH:mm:ss".
        tv_consume_payDateValue.setText(DateHelper.getInstance().convertDateToLocal(coinItem.iDate, null, "yyyy-MM-dd HH:mm:ss"));

        tv_consume_payObjectValue.setText(coinItem.iContent);

        // A null or empty order code hides the whole order row, copy label included, so the copy
        // click cannot be reached. Otherwise the row is shown with the code.
        if(coinItem.iOrderCode == null || coinItem.iOrderCode.isEmpty()) {
            v_consume_oderNum.setVisibility(View.GONE);
        }else{
            v_consume_oderNum.setVisibility(View.VISIBLE);
            tv_consume_oderNumValue.setText(coinItem.iOrderCode);
        }

        return rootView;
    }

}
