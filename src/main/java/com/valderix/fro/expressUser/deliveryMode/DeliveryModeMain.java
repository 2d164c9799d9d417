/*
 * Screen that lists the courier's delivery methods, lets one be picked and saves the choice to the
 * server. onCreateView builds the toolbar and list, and on first display it sends
 * getdeliverymethod with the session's method id as the preselection; onSuccess then fills a
 * DeliveryInfoAdapter from the reply. Row taps move the selection inside the adapter. The OK
 * button sends changedeliverymethod, and when that succeeds the method is stored in SessionUtil
 * and the activity finishes with the method name as its result. The add button opens another
 * screen for a result and reloads the list if that screen asks for it.
 */
package com.valderix.fro.expressUser.deliveryMode;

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
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class DeliveryModeMain extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, WebUtil.ResultListener{

    /**
     * Links the add-screen launch in onClick to its reply in onActivityResult.
     */
    private final int requestCode = 505;

    private ContentHost host;
    private String tag = DeliveryModeMain.class.getSimpleName();
    private View rootView;
    private ListView listView;
    /**
     * Kept across view re-creation, so onCreateView can rebuild the adapter without fetching again
     * once dataLoaded is set.
     */
    public ArrayList<DeliveryInfo> deliveryInfos;
    private DeliveryInfoAdapter adapter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(webUtil != null){
            webUtil.cancelRequests("getdeliverymethod", "changedeliverymethod");
        }
    }

    /**
     * Set only when the method list arrives. Until then the OK button does nothing, and
     * onCreateView fetches rather than reusing deliveryInfos.
     */
    private boolean dataLoaded;
    private ContentData.LoginUserInfo userInfo;
    /**
     * Starts as the session's iDeliveryMethod and becomes the chosen row's id when OK is pressed,
     * before the server replies. onSuccess stores it in the session, and every new adapter
     * preselects it.
     */
    private int deliveryModeId;
    private String selectedMethod;

    private View loadingView;

    /**
     * Shows the loading overlay, which takes all touches, then sends the request with an empty
     * parameter map. The overlay is hidden again in onSuccess or onError.
     */
    private void loadDeliveryMethods(){
        loadingView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.deliveryMode_main_matchUitlView);

        //------------send ApiName='getdeliverymethod' ---------------
        HashMap<String, String> paraMap = new HashMap<>();
        webUtil.sendRequest("getdeliverymethod", paraMap, null, true,
                true, this);
    }

    @Override
    public void onError(String s, int i, int i1, String s1) {
        loadingView.setVisibility(View.GONE);
        hideLoading();
        ErrorHandler.showError(i, s1);
    }

    @Override
    public void onSuccess(String aApiName, String aJsonString) {
        Logger.debug(tag, "didFinish sJsonString====" + aJsonString);
        Gson resultGson = new Gson();;
        // For getdeliverymethod, a null or empty iMethodList gives an empty list. A new adapter is
        // built each time, so after a reload the tick returns to deliveryModeId rather than to an
        // unsaved tap.
        if(aApiName.equals("getdeliverymethod")){
            loadingView.setVisibility(View.GONE);
            hideLoading();
            dataLoaded = true;
            ResultData.getAllDeliveryModeResult resultData =
                    resultGson.fromJson(aJsonString, ResultData.getAllDeliveryModeResult.class);
            deliveryInfos = new ArrayList<>();
            if(resultData.iMethodList != null && resultData.iMethodList.size() > 0)
                deliveryInfos.addAll(resultData.iMethodList);

            adapter = new DeliveryInfoAdapter(getContext(), deliveryInfos, deliveryModeId);
            listView.setAdapter(adapter);
        }else if(aApiName.equalsIgnoreCase("changedeliverymethod")){
            SessionUtil.getInstance().setDeliveryMethod(selectedMethod, deliveryModeId);
            Intent backIntent = new Intent();
            backIntent.putExtra("selDeliveryMode", selectedMethod);
            getActivity().setResult(Activity.RESULT_OK, backIntent);
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(tag, "onActivityResult ____requestCode===" + requestCode +"___data===" +data);
        // Reloads only when the add screen answered with RESULT_OK under this request code and put
        // needRefresh as true in its data.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode) {
                if (data == null) return;
                boolean bRefresh = data.getBooleanExtra("needRefresh", false);
                if (bRefresh) {
                    loadDeliveryMethods();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deliveryMode_main_naviLeftBtn: {
                host.popFragment();
                break;
            }
            // Opens DeliveryAddNew, named by its class string, inside ModalActivityContainer. The
            // reply comes back to onActivityResult under requestCode.
            case R.id.deliveryMode_main_naviRightBtn:
                Intent addIntent = new Intent(getActivity(), ModalActivityContainer.class);
                addIntent.putExtra("contentFragment",
                        "com.valderix.fro.expressUser.deliveryMode.DeliveryAddNew");
                startActivityForResult(addIntent, requestCode);
                break;
            case R.id.deliveryMode_main_selectOkBtn: {
                // Until the list arrives, adapter is still null, so this guard also keeps the next
                // line from dereferencing it.
                if(!dataLoaded) return;
                DeliveryInfo selectedInfo = adapter.getSelectedInfo();
                // No row matches the current id yet, for example when the session's id is not in
                // the list, so nothing is sent.
                if(selectedInfo == null) {
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_selected));
                    return;
                }

                deliveryModeId = selectedInfo.iMethodId;
                selectedMethod = selectedInfo.iMethod;

                //------------send ApiName='changedeliverymethod' ---------------
                loadingView.setVisibility(View.VISIBLE);
                showLoading(rootView, R.id.deliveryMode_main_matchUitlView);
                HashMap<String, String> paraMap = new HashMap<>();
                // The id is sent as a decimal string: method id 3 goes as "3".
                paraMap.put("deliveryMethod", "" + deliveryModeId);
                webUtil.sendRequest("changedeliverymethod", paraMap, null, true,
                        true, this);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must implement ContentHost, or this cast throws ClassCastException.
        if (host == null) {
            host = (ContentHost) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.courier_delivery_main, container, false);

        //--navigation bar layout--
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.deliveryMode_main_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button leftButton = (Button)rootView.findViewById(R.id.deliveryMode_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(leftButton, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(leftButton, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(leftButton, ScreenDimens.scaledMargin,
                -1, ScreenDimens.scaledMargin, -1);
        leftButton.setOnClickListener(this);

        Button rightButton = (Button)rootView.findViewById(R.id.deliveryMode_main_naviRightBtn);
        ViewHelper.getInstance().setBackgroundRes(rightButton, R.drawable.ic_add);
        ViewHelper.getInstance().setScaledSize(rightButton, screenWidth, 60, 60);
        ViewHelper.getInstance().setMargins(rightButton,  ScreenDimens.scaledMargin,
                -1, ScreenDimens.scaledMargin, -1);
        rightButton.setOnClickListener(this);

        TextView labelTV = (TextView)rootView.findViewById(R.id.deliveryMode_main_naviMidTv);
        labelTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        Button selectOkButton = (Button)rootView.findViewById(R.id.deliveryMode_main_selectOkBtn);

        listView = (ListView)rootView.findViewById(R.id.deliveryMode_main_showListView);
        ViewHelper.getInstance().setScaledSize(listView, screenWidth, 630, -1);
        listView.setDividerHeight(ScreenDimens.intScale);
        listView.setOnItemClickListener(this);
        loadingView = rootView.findViewById(R.id.deliveryMode_main_matchUitlView);
        // swallow touches while the loading overlay is shown
        loadingView.setOnTouchListener((v, event) -> true);

        // Only the session's delivery-method id is read from this, as the first preselection.
        if(userInfo == null) {
            userInfo = SessionUtil.getInstance().getLoginUserInfo();
        }

        selectOkButton.setVisibility(View.VISIBLE);
        labelTV.setText(getString(R.string.set_delivery_mode));
        ViewHelper.getInstance().setScaledSize(selectOkButton, screenWidth, 630, 100);
        selectOkButton.setBackgroundResource(R.drawable.common_green_btn);
        ViewHelper.getInstance().setScaledMargins(selectOkButton, -1, 10, -1, 20);
        selectOkButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        selectOkButton.setOnClickListener(this);

        // The first display fetches from the server. A later view re-creation in the same fragment
        // reuses deliveryInfos and deliveryModeId instead.
        if(!dataLoaded) {
            deliveryModeId = userInfo.iDeliveryMethod;
            loadDeliveryMethods();
        }else{
            adapter = new DeliveryInfoAdapter(getContext(), deliveryInfos, deliveryModeId);
            listView.setAdapter(adapter);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Ignores taps before an adapter is set. Otherwise only the adapter's selection changes,
        // and nothing is sent until OK is pressed.
        if(listView.getAdapter()==null) return;

        DeliveryInfo selectedInfo = (DeliveryInfo)adapter.getItem(i);
        adapter.setSelectedMethodId(selectedInfo.iMethodId);
    }
}
