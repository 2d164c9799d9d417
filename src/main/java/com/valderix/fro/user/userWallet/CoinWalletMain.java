/*
 * Shows the coin wallet: a total made of the recharge and gift balances, each balance on its own,
 * a recharge button and a list of transactions. On the first view creation it fills the header
 * from the session's login info, disables recharging and requests "getrechargedetail". onSuccess
 * parses the reply with Gson, stores the balances back into the session and redraws through
 * refreshViews. hasLoaded stays set on the fragment, so a later view recreation redraws from the
 * fields without a new request. Recharging opens a modal activity for a result, and a returned
 * needRefresh flag reloads the data. Tapping a row opens its detail page.
 */
package com.valderix.fro.user.userWallet;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.DrawalsNoticeDialog;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class CoinWalletMain extends BaseFragment implements View.OnClickListener
        ,AdapterView.OnItemClickListener, WebUtil.ResultListener{

    private String logTag = CoinWalletMain.class.getSimpleName();
    private ContentHost containerActivity;
    private View rootView;
    private View loadingMask;
    private TextView totalValueTv,rechargePriceTv,givePriceTv,detailDescTv;
    private Button rechargeButton;
    private ListView listView;
    private ImageView emptyImage;
    private ArrayList<ContentData.CoinItem> coinItems;
    /**
     * Balances are kept as decimal strings and later parsed with new BigDecimal, so each must be a
     * plain number string. A null or non-numeric value throws there.
     */
    private String rechargeBalance = "0",giveBalance = "0",rechargeTitle,rechargeDesc;
    /**
     * Set only after a successful "getrechargedetail" reply. It gates the recharge click and picks
     * the redraw path in onCreateView.
     */
    private boolean hasLoaded;
    /**
     * Matched against requestCode in onActivityResult to recognise the return from the recharge
     * screen.
     */
    private final int rechargeRequestCode = 523;
    /**
     * Filled only from a successful reply and handed to CoinRechargeMain.createArguments when
     * recharging starts.
     */
    public String availableMoney;
    private BigDecimal totalValue;

    public static CoinWalletMain newInstance() {
        CoinWalletMain fragment = new CoinWalletMain();
        return fragment;
    }
    /**
     * Shows the touch-swallowing mask and the loading view, and hides the empty image, before
     * sending a request with no arguments. The reply arrives in onSuccess or onError through this
     * fragment as listener.
     */
    private void loadRechargeDetail(){
        loadingMask.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.GONE);
        showLoading(rootView,R.id.userCoin_main_matchUtilView);
        HashMap<String, String> argumentHashMap = new HashMap<>();
        webUtil.sendRequest("getrechargedetail", argumentHashMap, null, true, true, this);
    }
    /**
     * Requires totalValue to be set, which onSuccess or the first onCreateView does before calling
     * it. A new adapter is built on each call, so the list always reflects the current coinItems.
     */
    private void refreshViews(){
        rechargeButton.setEnabled(true);
        // For a null or empty list the mask stays visible with the empty image and the detail
        // header hidden. Otherwise the mask and empty image are hidden and the header is shown.
        if (coinItems == null || coinItems.size() == 0){
            loadingMask.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.VISIBLE);
            detailDescTv.setVisibility(View.GONE);
        }else {
            emptyImage.setVisibility(View.GONE);
            loadingMask.setVisibility(View.GONE);
            detailDescTv.setVisibility(View.VISIBLE);
        }
        // toPlainString avoids exponent notation; for example, a value of 1E+3 is shown as "1000".
        totalValueTv.setText(totalValue.toPlainString());
        rechargePriceTv.setText(getString(R.string.coinWallet_recharge_price,rechargeBalance));
        givePriceTv.setText(getString(R.string.coinWallet_give_price,giveBalance));
        CoinWalletAdapter itemAda = new CoinWalletAdapter(coinItems);
        listView.setAdapter(itemAda);
    }
    @Override
    public void onError(String path, int statusCode, int errorId, String error) {
        // On failure hasLoaded stays unchanged. After a failed first load, the recharge button
        // stays disabled and its click is ignored until a load succeeds.
        loadingMask.setVisibility(View.GONE);
        hideLoading();
        ErrorHandler.showError(statusCode,error);
    }

    @Override
    public void onSuccess(String path, String sJsonString) {
        Logger.info(logTag,"didFinish sJsonString====" + sJsonString);
        Gson mGson1 = new Gson();
        // The mask and loading view are cleared for every reply, before the path is checked.
        loadingMask.setVisibility(View.GONE);
        hideLoading();
        // Only the recharge-detail reply is handled; replies for any other path change nothing
        // else.
        if (path.equals("getrechargedetail")){
            ResultData.getCoinWalletList list = mGson1.fromJson(sJsonString, ResultData.getCoinWalletList.class);
            // The new balances are pushed to the session singleton, which is where onCreateView
            // reads its initial values.
            SessionUtil.getInstance().setRechargeInfo(list.iRechargeBalance,list.iHandsel);
            hasLoaded = true;
            // A fresh list is built on each reply. A null or empty iRechargeInfo leaves it empty,
            // so refreshViews shows the empty state.
            coinItems = new ArrayList<>();
            if (list.iRechargeInfo != null && list.iRechargeInfo.size()>0){
                coinItems.addAll(list.iRechargeInfo);
            }
            rechargeBalance = list.iRechargeBalance;
            giveBalance = list.iHandsel;
            rechargeTitle = list.iRechargeTitle;
            rechargeDesc = list.iRechargeDesc;
            availableMoney = list.iAvailableMoney;
            // This is a decimal sum with no rounding. For example, "30.00" plus "5.5" gives 35.50,
            // because the result keeps the larger scale.
            totalValue = new BigDecimal(rechargeBalance).add(new BigDecimal(giveBalance));
            refreshViews();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(logTag, "onActivityResult ____requestCode===" + requestCode
                + "___data===" + data);
        // -1 is Activity.RESULT_OK, so a cancelled recharge screen never triggers a reload.
        if (resultCode == -1) {
            switch (requestCode) {
                case rechargeRequestCode:
                    if (data == null) {
                        break;
                    }
                    // The data is reloaded only when the recharge screen explicitly returns
                    // needRefresh as true; a missing extra defaults to false.
                    boolean needRefresh = data.getBooleanExtra("needRefresh", false);
                    if (needRefresh){
                        loadRechargeDetail();
                    }
                    break;
            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.userCoin_navi_leftBtn:
                containerActivity.popFragment();
                break;
            case R.id.userCoin_navi_rightBtn:
                // With no description there is nothing to show, so the info button does nothing.
                if (rechargeDesc == null || rechargeDesc.isEmpty()){
                    return;
                }
                DrawalsNoticeDialog noticeDialog = new DrawalsNoticeDialog(getContext(),rechargeTitle,rechargeDesc);
                noticeDialog.show();
                break;
            case R.id.userCoin_main_rechargeBtn:
                // The click is ignored until the first successful load, because availableMoney is
                // only set then.
                if (!hasLoaded){
                    return;
                }
                Intent intent = new Intent(getActivity(),ModalActivityContainer.class);
                // The content fragment is named by its fully qualified class name as a string, so
                // renaming or moving CoinRechargeMain must update this text.
                intent.putExtra("contentFragment","com.valderix.fro.user.userWallet.CoinRechargeMain");
                intent.putExtra(ModalActivityContainer.ARGUMENT_KEY,
                        CoinRechargeMain.createArguments(availableMoney));
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult with rechargeRequestCode.
                startActivityForResult(intent,rechargeRequestCode);
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ContentHost; otherwise the cast throws
        // ClassCastException.
        if (containerActivity == null) {
            containerActivity = (ContentHost) getActivity();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_coin_main, container, false);
        //add navi
        View viewNavi = rootView.findViewById(R.id.userCoin_navi_toolbar);
        ViewHelper.getInstance().setScaledSize(viewNavi, screenWidth, -1, ScreenDimens.itemHeight);
        Button leftButton = (Button) rootView.findViewById(R.id.userCoin_navi_leftBtn);
        ViewHelper.getInstance().setScaledSize(leftButton, screenWidth, 64, 64);
        ViewHelper.getInstance().setBackgroundRes(leftButton,R.drawable.ic_back);
        ViewHelper.getInstance().setMargins(leftButton,ScreenDimens.scaledMargin,-1,-1,-1);
        leftButton.setOnClickListener(this);

        Button rightButton = (Button) rootView.findViewById(R.id.userCoin_navi_rightBtn);
        ViewHelper.getInstance().setBackgroundRes(rightButton,R.drawable.ic_note_info);
        ViewHelper.getInstance().setScaledSize(rightButton, screenWidth, 50, 50);
        ViewHelper.getInstance().setMargins(rightButton,-1,-1,ScreenDimens.scaledMargin,-1);
        rightButton.setOnClickListener(this);

        TextView labelTv =  (TextView) rootView.findViewById(R.id.userCoin_navi_middleTv);
        labelTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        View viewMain = rootView.findViewById(R.id.userCoin_top_totalValueView);
        ViewHelper.getInstance().setScaledSize(viewMain, screenWidth, -1, 160);
        TextView descri = (TextView) rootView.findViewById(R.id.userCoin_totalPrice_descriTv);
        descri.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        totalValueTv = (TextView) rootView.findViewById(R.id.userCoin_totalPrice_valueTv);
        totalValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp60);
        ViewHelper.getInstance().setScaledMargins(totalValueTv,20, -1,20,-1);
        TextView unit = (TextView) rootView.findViewById(R.id.userCoin_totalPrice_unitTv);
        unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        View veriLine = rootView.findViewById(R.id.userCoin_recharge_veriLine);
        ViewHelper.getInstance().setSize(veriLine,ScreenDimens.intScale,ScreenDimens.scaleWidth(50));
        rechargePriceTv = (TextView) rootView.findViewById(R.id.userCoin_recharge_priceTv);
        rechargePriceTv.setMinHeight(ScreenDimens.scaleWidth(80));
        rechargePriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        givePriceTv = (TextView) rootView.findViewById(R.id.userCoin_give_priceTv);
        givePriceTv.setMinHeight(ScreenDimens.scaleWidth(80));
        givePriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        rechargeButton = (Button) rootView.findViewById(R.id.userCoin_main_rechargeBtn);
        ViewHelper.getInstance().setScaledSize(rechargeButton,screenWidth, 650,90);
        ViewHelper.getInstance().setScaledMargins(rechargeButton,-1,15,-1,30);
        rechargeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        rechargeButton.setBackgroundResource(R.drawable.common_green_btn);
        rechargeButton.setOnClickListener(this);
        detailDescTv = (TextView) rootView.findViewById(R.id.userCoin_detail_descriTv);
        detailDescTv.setMinHeight(ScreenDimens.scaleWidth(60));
        detailDescTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        detailDescTv.setPadding(ScreenDimens.scaledMargin,0,0,0);
        listView = (ListView) rootView.findViewById(R.id.userCoin_main_listView);
        listView.setDividerHeight(ScreenDimens.intScale);
        listView.setOnItemClickListener(this);
        emptyImage = (ImageView) rootView.findViewById(R.id.userCoin_show_empty);
        ViewHelper.getInstance().setBackgroundImage(emptyImage,R.drawable.common_empty_imv);
        ViewHelper.getInstance().setScaledSize(emptyImage,screenWidth, 282,338);
        // mask swallows touches while loading
        loadingMask = rootView.findViewById(R.id.userCoin_main_matchUtilView);
        // Returning true consumes every touch, so while the mask is visible nothing under it
        // receives input.
        loadingMask.setOnTouchListener((view, motionEvent) -> true);
        //load data
        if (hasLoaded){
            refreshViews();
        }else {
            // The session's login info must be present here, with numeric balance strings, since
            // they are parsed into BigDecimal below.
            ContentData.LoginUserInfo userInfo = SessionUtil.getInstance().getLoginUserInfo();
            rechargeBalance = userInfo.iRechargeBalance;
            giveBalance = userInfo .iHandsel;
            rechargeTitle = userInfo.iRechargeTitle;
            rechargeDesc = userInfo.iRechargeDesc;
            totalValue = new BigDecimal(rechargeBalance).add(new BigDecimal(giveBalance));
            totalValueTv.setText(totalValue.toPlainString());
            rechargePriceTv.setText(getString(R.string.coinWallet_recharge_price,rechargeBalance));
            givePriceTv.setText(getString(R.string.coinWallet_give_price,giveBalance));
            // The button stays disabled until refreshViews runs after a successful reply.
            rechargeButton.setEnabled(false);
            loadRechargeDetail();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read back from the adapter currently set on the list, which refreshViews
        // replaces on every load.
        ContentData.CoinItem curItem = (ContentData.CoinItem) listView.getAdapter().getItem(position);
        CoinDetailPage detailPage = CoinDetailPage.newInstance(curItem);
        containerActivity.replaceFragment(detailPage,true,true,false);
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
