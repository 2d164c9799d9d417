/*
 * Shows the courier's wallet balance and transaction list, fetched by one "getwalletinfo" request
 * through webUtil. onSuccess stores the balance and items, sets loaded and calls refreshList,
 * which rebuilds the adapter, empty view, balance text and withdraw button. While a request runs,
 * an overlay swallows touches, and the withdraw and eye buttons ignore clicks until the first load
 * succeeds. The eye toggle masks the balance and saves its state in PrefStore. Withdraw opens
 * DrawalsMainPage in ModalActivityContainer and reloads if it returns needRefresh, and tapping a
 * row pushes a WalletDetailPage through the host.
 */
package com.valderix.fro.expressUser.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.expressUser.withdrawals.DrawalsMainPage;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 快递员-钱包
 */
public class WalletMainPage extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, WebUtil.ResultListener {
    private String balance;
    private ArrayList<ContentData.WalletItem> walletItems;
    private WalletItemAdapter adapter;
    /**
     * Set after the first successful response and kept while the fragment instance lives, so a
     * recreated view is rebuilt from stored data instead of fetching again.
     */
    private boolean loaded;
    private View rootView;
    private ContentHost host;
    private TextView balanceTv;

    private Button withdrawButton;//提现按钮
    private ListView listView;
    private View emptyView;//暂无数据 view
    private View loadingView;//遮罩 防止用户多次点击
    private String tag = WalletMainPage.class.getSimpleName();
    /**
     * 511 must equal the literal case in onActivityResult, or the needRefresh result is ignored.
     */
    private final int requestCode = 511;//跳转请求
    private final int eyeOpen = 0;//显示money
    private final int eyeClosed = 1;//不显示money
    /**
     * The eye state starts open here, but onCreateView replaces it with the value saved in
     * PrefStore before the first load.
     */
    private int eyeState = eyeOpen;
    private Button eyeButton;

    public static WalletMainPage newInstance() {
        return new WalletMainPage();
    }

    private void loadWalletInfo() {
        // The overlay is shown before the request so repeated taps are absorbed; onError and the
        // getwalletinfo branch of onSuccess both hide it again.
        loadingView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.walletMain_show_matchUitlView);
        HashMap<String, String> params = new HashMap<String, String>();
        // The request tag "getwalletinfo" is the value onSuccess compares against, and the request
        // carries no parameters.
        webUtil.sendRequest("getwalletinfo", params, null, true, true, this);
    }

    private void refreshList() {
        // The balance text is set first, then the empty view, then a brand-new adapter over
        // walletItems replaces the previous one rather than updating it.
        updateBalanceVisibility();

        if (walletItems == null || walletItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        adapter = new WalletItemAdapter(getContext(), walletItems);
        listView.setAdapter(adapter);
        updateWithdrawButton();
    }

    private void updateWithdrawButton() {
        // The withdraw button shows only when iIsCourierPage is 1 and the balance is above zero;
        // for example, "0.00" hides it and "0.01" shows it. balance must be a decimal string here,
        // since it goes through new BigDecimal.
        int isCourierPage = SessionUtil.getInstance().getLoginUserInfo().iIsCourierPage;
        if (isCourierPage != 1) {
            withdrawButton.setVisibility(View.GONE);

        } else {
            //没钱
            BigDecimal money = new BigDecimal(balance);
            if (money.floatValue() <= 0.0f) {
                withdrawButton.setVisibility(View.GONE);
            } else {
                withdrawButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 显示closed open 眼睛
     */
    private void updateBalanceVisibility() {
        // When the eye is closed the balance is replaced by "***"; the real value stays in balance
        // and returns when the eye is opened.
        if (eyeState == eyeOpen) {
            balanceTv.setText(balance);
            ViewHelper.getInstance().setBackgroundImage(eyeButton, R.drawable.courier_walley_eye_open);
        } else {
            balanceTv.setText("***");
            ViewHelper.getInstance().setBackgroundImage(eyeButton, R.drawable.courier_walley_eye_close);
        }
    }

    @Override
    public void onError(String referenceTag, int errorCode, int subCode, String errorMessage) {
        // loaded is left unchanged, so after a failed first load the withdraw and eye buttons keep
        // ignoring clicks.
        loadingView.setVisibility(View.GONE);
        hideLoading();
        ErrorHandler.showError(errorCode, errorMessage);
    }

    @Override
    public void onSuccess(String referenceTag, String successResultString) {
        Logger.info(tag, "didFinish sJsonString====" + successResultString);
        Gson gson = new Gson();
        // Only the getwalletinfo response is handled. walletItems is rebuilt as a new list each
        // time, so a null or empty iWalletInfo leaves it empty and refreshList then shows the
        // empty view.
        if (referenceTag.equals("getwalletinfo")) {
            loadingView.setVisibility(View.GONE);
            hideLoading();
            loaded = true;
            ResultData.getWalletList walletList = gson.fromJson(successResultString, ResultData.getWalletList.class);
            walletItems = new ArrayList<>();
            if (walletList.iWalletInfo != null && walletList.iWalletInfo.size() > 0) {
                walletItems.addAll(walletList.iWalletInfo);
            }
            balance = walletList.iBalance;
            refreshList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(tag, "onActivityResult ____requestCode===" + requestCode + "___data===" + data);
        // A reload happens only for RESULT_OK on code 511 with non-null data whose needRefresh
        // extra is true. A cancelled result, or one without that flag, keeps the current data.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 511:
                    if (data == null) {
                        return;
                    }
                    boolean isNeedRefresh = data.getBooleanExtra("needRefresh", false);
                    if (isNeedRefresh) {
                        loadWalletInfo();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.walletMain_bom_withdrawalsBtn:
                // The current balance is only known after a successful load, and it is passed on
                // to the withdrawal page through DrawalsMainPage.createArguments.
                if (!loaded) {
                    return;
                }
                Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", "com.valderix.fro.expressUser.withdrawals.DrawalsMainPage");
                intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, DrawalsMainPage.createArguments(balance));
                startActivityForResult(intent, requestCode);
                break;

            case R.id.walletMain_navi_LeftBtn://返回按钮
                host.popFragment();
                break;

            case R.id.walletMain_total_eyeImv://眼睛按钮
                if (!loaded) {
                    return;
                }
                // The state flips between the two values, is saved to PrefStore and is applied to
                // the balance text and eye icon straight away.
                if (eyeState == eyeOpen) {
                    eyeState = eyeClosed;
                } else {
                    eyeState = eyeOpen;
                }
                PrefStore.saveWalletValue(eyeState);
                updateBalanceVisibility();
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cast once to ContentHost; the back button and row taps both go through
        // this reference.
        if (host == null) {
            host = (ContentHost) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.courier_wallet_main, container, false);
        Toolbar naviBar = rootView.findViewById(R.id.walletMain_navi_Toolbar);
        ViewHelper.getInstance().setScaledSize(naviBar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(naviBar);
        Button backBt = rootView.findViewById(R.id.walletMain_navi_LeftBtn);
        ViewHelper.getInstance().setBackgroundRes(backBt, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(backBt, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledPadding(backBt, ScreenDimens.scaledMargin, -1,
                ScreenDimens.scaledMargin, -1);
        backBt.setOnClickListener(this);

        //导航栏标题
        TextView navTitle = rootView.findViewById(R.id.walletMain_navi_MidTv);
        navTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        //top
        View topView = rootView.findViewById(R.id.walletMain_top_valueView);
        ViewHelper.getInstance().setScaledSize(topView, screenWidth, -1, 150);

        //我的钱包：
        TextView myWalletTv = rootView.findViewById(R.id.walletMain_reminder_descriTv);
        myWalletTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //实际金额
        balanceTv = rootView.findViewById(R.id.walletMain_reminder_valueTv);
        balanceTv.setMinWidth(ScreenDimens.scaleWidth(120));
        balanceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        //单位
        TextView moneyTv = rootView.findViewById(R.id.walletMain_reminder_unitTv);
        moneyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //隐藏/显示eye
        eyeButton = rootView.findViewById(R.id.walletMain_total_eyeImv);
        ViewHelper.getInstance().setScaledSize(eyeButton, screenWidth, 60, 60);
        ViewHelper.getInstance().setScaledMargins(eyeButton, 25, -1, -1, -1);
        eyeButton.setOnClickListener(this);

        //消费明细
        TextView tabTv = rootView.findViewById(R.id.walletMain_tabLayout_detailTv);
        ViewHelper.getInstance().setScaledMargins(tabTv, 32, 150, 32, -1);
        tabTv.setMinHeight(ScreenDimens.scaleWidth(60));
        tabTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

        View tabLayout = rootView.findViewById(R.id.walletMain_tabLayout_tabTopLine);
        ViewHelper.getInstance().setScaledSize(tabLayout, screenWidth, -1, 1);

        listView = rootView.findViewById(R.id.walletMain_show_ListView);
        listView.setDividerHeight(ScreenDimens.intScale);
        listView.setOnItemClickListener(this);
        emptyView = rootView.findViewById(R.id.walletMain_show_emptyView);
        ImageView emptyImv = rootView.findViewById(R.id.walletMain_show_empty);
        ViewHelper.getInstance().setBackgroundImage(emptyImv, R.drawable.common_empty_imv);
        ViewHelper.getInstance().setScaledSize(emptyImv, screenWidth, 282, 338);

        withdrawButton = rootView.findViewById(R.id.walletMain_bom_withdrawalsBtn);
        // Only users whose iIsCourierPage is 1 get a sized withdraw button with a click listener.
        // For everyone else it stays hidden and clicks are never wired.
        if (SessionUtil.getInstance().getLoginUserInfo().iIsCourierPage == 1) {
            ViewHelper.getInstance().setScaledSize(withdrawButton, screenWidth, 600, 95);
            ViewHelper.getInstance().setScaledMargins(withdrawButton, 0, 25, 0, 25);
            withdrawButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            withdrawButton.setBackgroundResource(R.drawable.common_green_btn);
            withdrawButton.setOnClickListener(this);

        } else {
            withdrawButton.setVisibility(View.GONE);
        }

        loadingView = rootView.findViewById(R.id.walletMain_show_matchUitlView);
        // Returning true consumes every touch while the overlay is visible, which blocks taps on
        // the views beneath it during a request.
        loadingView.setOnTouchListener((v, event) -> true);

        // When the view is recreated after data has loaded, such as on returning from the detail
        // page, it is rebuilt from the stored fields and the in-memory eye state. Otherwise the
        // saved eye state is read and applied to the icon, the withdraw button is hidden until the
        // balance is known, and a load starts.
        if (loaded) {
            refreshList();
        } else {
            eyeState = PrefStore.getWalletValue();
            if (eyeState == eyeOpen) {
                ViewHelper.getInstance().setBackgroundImage(eyeButton, R.drawable.courier_walley_eye_open);
            } else {
                ViewHelper.getInstance().setBackgroundImage(eyeButton, R.drawable.courier_walley_eye_close);
            }
            withdrawButton.setVisibility(View.GONE);
            loadWalletInfo();
        }
        return rootView;
    }

    /**
     * These lifecycle overrides only call through to BaseFragment.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's item comes from the current adapter, is cast to a wallet item and is
        // opened in a new WalletDetailPage pushed through the host.
        if (listView.getAdapter() == null) {
            return;
        }
        Object obj = listView.getAdapter().getItem(position);
        WalletDetailPage page = WalletDetailPage.newInstance((ContentData.WalletItem) obj);
        host.replaceFragment(page, true, true, false);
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
