/*
 * Builds the courier settings menu, routes taps on its items to the matching settings pages, and
 * handles logout and an app version check. onCreateView fills a retained list of six SetPageItem
 * entries, and other methods rely on their positions. Index 1 is the delivery mode item, updated
 * from onActivityResult; index 2 is the equipment item, rebuilt on each view creation; index 5 is
 * the about item, badged when the server reports a newer version. Logout asks for confirmation and
 * sends "mobilelogout" behind a touch-blocking overlay. Its success, or error code -202, clears
 * the session and restarts into the login screen.
 */
package com.valderix.fro.setPage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.setPage.courierequipment.EquipmentSettingPage;
import com.valderix.fro.setPage.setModifyPwd.CheckLoginPwdMain;
import com.valderix.fro.setPage.setModifyPwd.ModifyPwdMain;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widgetPage.ResultStateMain;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class SetPageCourier extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, WebUtil.ResultListener {

    private ContentHost container;
    private String tag = SetPageCourier.class.getSimpleName();
    private View rootView;
    private SetPageAdapter menuAdapter;
    private ListView menuList;
    private View loadingView;
    /**
     * Set only after a successful "getappversion" reply, so a failed check is retried when the
     * view is next created.
     */
    private boolean appVersionChecked;
    /**
     * Request code that ties the delivery mode screen's result back to onActivityResult.
     */
    private final int deliveryModeRequestCode = 503;
    private ContentData.LoginUserInfo userInfo;
    /**
     * Set when "mobilelogout" succeeds; onError then sends the user to login instead of showing
     * the error.
     */
    private boolean loggingOut;
    /**
     * Kept across view recreation. Its order is fixed because other methods read entries by index.
     */
    private ArrayList<SetPageItem> menuItems;

    public static SetPageCourier newInstance() {
        SetPageCourier fragment = new SetPageCourier();
        return fragment;
    }

    private String maskedPhone() {
        // Keeps the first three and last three characters, so "12345678901" becomes
        // "123******901". An empty number is returned unchanged.
        String mobile = userInfo.iUserMobile;
        if (!mobile.isEmpty()) {
            mobile = mobile.substring(0, 3) + "******"
                    + mobile.substring(mobile.length() - 3, mobile.length());
        }
        return mobile;
    }

    private  String equipmentStatusText(){
        int descriId = -1;
        // Status codes 0 to 3 each map to a label; any other value yields an empty description.
        switch (userInfo.iEquipmentStatus) {
            case 0:
                descriId = R.string.set_equip_no;
                break;
            case 1:
                descriId = R.string.set_equip_have;
                break;
            case 2:
                descriId = R.string.set_equip_noIng;
                break;
            case 3:
                descriId = R.string.set_equip_haveIng;
                break;
        }
        if (descriId != -1) return getString(descriId);
        return "";
    }

    private void logOut() {
        // The overlay swallows every touch while visible, so the menu cannot be used while logout
        // is pending; onError hides it again.
        loadingView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.userSet_main_matchUtilView);
        HashMap<String, String> params = new HashMap<>();
        this.webUtil.sendRequest("mobilelogout", params, null, true, true, this);
    }

    private void returnToLogin() {
        SessionUtil sessionUtil = SessionUtil.getInstance();
        // Clears the local session and opens a modal container hosting the login fragment named by
        // class. It then finishes the current activity so that back does not return to settings.
        sessionUtil.logout(false);

        Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
        intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        getActivity().finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.container == null) {
            this.container = ((ContentHost) this.getActivity());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_setpage_main, container, false);

        Toolbar navibar = (Toolbar) rootView.findViewById(R.id.userSet_main_naviToolbar);
        ViewHelper.getInstance().setScaledSize(navibar,screenWidth,-1,ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(navibar);

        Button backBtn = (Button) rootView.findViewById(R.id.userSet_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn,R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(backBtn,screenWidth,64,64);
        ViewHelper.getInstance().setScaledPadding(backBtn,ScreenDimens.scaledMargin,-1,ScreenDimens.scaledMargin,-1);
        backBtn.setOnClickListener(this);

        TextView naviTitleTv = (TextView) rootView.findViewById(R.id.userSet_main_naviMidTv);
        naviTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp40);

        // A 10-unit margin scaled from the design width. With a 1080-pixel screen and a 720 design
        // width it is 15 pixels, leaving a content width of 1080 - 30 = 1050.
        int miniTopMargin = screenWidth * 10 / ScreenDimens.designWidth;
        int width = screenWidth - 2 * miniTopMargin;
        View centerView = rootView.findViewById(R.id.userSet_main_showView);
        ViewHelper.getInstance().setSize(centerView,width,-1);
        ViewHelper.getInstance().setScaledPadding(centerView,-1,miniTopMargin,-1,-1);

        menuList = (ListView) rootView.findViewById(R.id.userSet_main_listView);
        menuList.setDividerHeight(ScreenDimens.intScale);
        menuList.setOnItemClickListener(this);

        View logoutViewContainer = rootView.findViewById(R.id.userSet_main_logOutBtn);
        ViewHelper.getInstance().setScaledSize(logoutViewContainer,screenWidth,550,80);
        ViewHelper.getInstance().setScaledMargins(logoutViewContainer,-1,100,-1,100);
        logoutViewContainer.setOnClickListener(this);

        ImageView logoutImv = (ImageView) rootView.findViewById(R.id.userSet_main_logOutImv);
        ViewHelper.getInstance().setBackgroundRes(logoutImv,R.drawable.ic_exit);
        ViewHelper.getInstance().setScaledSize(logoutImv,screenWidth,45,45);
        ViewHelper.getInstance().setScaledPadding(logoutImv,ScreenDimens.scaledPadding,-1,ScreenDimens.scaledPadding,-1);

        TextView logoutTv = (TextView) rootView.findViewById(R.id.userSet_main_logOutTv);
        logoutTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);

        this.loadingView = rootView.findViewById(R.id.userSet_main_matchUtilView);
        // Returning true consumes every touch that reaches the overlay.
        this.loadingView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Read on every view creation so the equipment status reflects the current session.
        userInfo = SessionUtil.getInstance().getLoginUserInfo();
        // On recreation only the equipment entry at index 2 is rebuilt. The other entries keep
        // their state, including a delivery mode changed in onActivityResult or a NEW badge.
        if(menuItems != null && menuItems.size() != 0){
            SetPageItem itemOfEquipment = new SetPageItem(8, getString(R.string.set_equip_descri), equipmentStatusText());
            // The badge carries the raw equipment status code as text.
            itemOfEquipment.setBadge(userInfo.iEquipmentStatus + "");
            menuItems.remove(2);
            menuItems.add(2,itemOfEquipment);
        }else{
            // The first constructor argument is the id that onItemClick switches on. The insertion
            // order below fixes the indexes used by onActivityResult (1) and onSuccess (5).
            SetPageItem itemOfProfile = new SetPageItem(0, getString(R.string.set_profile_info), null);
            SetPageItem itemOfDeliveryMode = new SetPageItem(6, getString(R.string.set_delivery_mode), userInfo.iMethodName );
            SetPageItem itemOfSetPwd = new SetPageItem(1, getString(R.string.set_pwd_modify), null);
            SetPageItem itemOfPhone = new SetPageItem(3, getString(R.string.set_phone_modify) + ": " + maskedPhone(), null);
            SetPageItem itemOfAbout = new SetPageItem(4, getString(R.string.set_about_appversion), "");
            SetPageItem itemOfEquipment = new SetPageItem(8, getString(R.string.set_equip_descri), equipmentStatusText());
            itemOfEquipment.setBadge(userInfo.iEquipmentStatus + "");

            menuItems = new ArrayList<>();
            menuItems.add(itemOfProfile);
            menuItems.add(itemOfDeliveryMode);
            menuItems.add(itemOfEquipment);
            menuItems.add(itemOfSetPwd);
            menuItems.add(itemOfPhone);
            menuItems.add(itemOfAbout);
        }

        menuAdapter = new SetPageAdapter(this.getContext(), menuItems);
        menuList.setAdapter(menuAdapter);

        // The version is checked on each view creation until one check succeeds.
        if (!appVersionChecked) {
            requestAppVersion();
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
    public void onDestroyView() {
        super.onDestroyView();
        // Only the version request is cancelled here; a pending logout request is left to
        // complete.
        if(this.webUtil != null) this.webUtil.cancelRequests("getappversion");
    }


    public void requestAppVersion() {
        HashMap<String, String> params = new HashMap<>();
        this.webUtil.sendRequest("getappversion", params, null,
                true, true, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.info(tag, "onActivityResult ____requestCode===" + requestCode + "___data===" + data);

        // Only an OK result for the delivery mode request is handled; a missing intent leaves the
        // item unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == deliveryModeRequestCode) {
                if (data == null) return;

                String newDeliveryMode = data.getStringExtra("selDeliveryMode");
                // Position 1 is the delivery mode item as built in onCreateView.
                SetPageItem deliveryModeItem = (SetPageItem) menuAdapter.getItem(1);
                deliveryModeItem.setDescription(newDeliveryMode);
                menuAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.userSet_main_naviLeftBtn:
                container.popFragment();
                break;

            case R.id.userSet_main_logOutBtn:
                // The left (cancel) button does nothing; the right (confirm) button starts logout.
                CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false,
                        null, getString(R.string.set_logOut_alertMsg),
                        getString(R.string.cancel), getString(R.string.certain));
                dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {
                    }

                    @Override
                    public void onRightClick() {
                        logOut();
                    }
                });
                dialog.show();
                break;
        }
    }

    /* =============================== <ListView.ItemClickListener> =============== */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (menuList.getAdapter() == null)
            return;
        // Routing uses the adapter's item id rather than the position; the cases match the ids
        // given to SetPageItem in onCreateView.
        int setMenuID = (int) menuList.getAdapter().getItemId(position);
        Logger.debug(tag, "onItemClick setMenuID====" + setMenuID);
        BaseFragment infoFragment = null;
        switch (setMenuID) {
            case 0:
                infoFragment = UserProfileEditPage.newInstance();
                break;
            case 1:
                infoFragment = ModifyPwdMain.newInstance(userInfo.iIsCourier);
                break;
            // The equipment page replaces this page directly and returns, with the same arguments
            // as the shared call at the end.
            case 8:
                infoFragment = EquipmentSettingPage.newInstance(userInfo.iEquipmentStatus);
                container.replaceFragment(infoFragment,true,true,false);
                return;
            case 3:
                // The phone item opens a login password check page rather than the new-number
                // entry page.
                infoFragment = CheckLoginPwdMain.newInstance(ResultStateMain.stateCodeLogin);
                break;
            case 4:
                infoFragment = AppVersionPage.newInstance();
                break;
            // Delivery mode opens in a separate modal activity started for a result, which is
            // handled in onActivityResult.
            case 6: {
                Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", "com.valderix.fro.expressUser.deliveryMode.DeliveryModeMain");
                startActivityForResult(intent, deliveryModeRequestCode);
                return;
            }
            // Id 5 and unknown ids do nothing.
            case 5:
                return;
            default:
                return;
        }
        container.replaceFragment(infoFragment, true, true, false);
    }

    // com.valderix.fro.apiUtil.ResultListener
    @Override
    public void onError(String actionName, int errorCode, int bizCode, String errorMessage) {
        // Version check failures are ignored, since no loading UI was shown for that request.
        if (actionName.equalsIgnoreCase("getappversion")) return;

        hideLoading();
        this.loadingView.setVisibility(View.GONE);

        // An error code of -202 clears the session and returns to login, the same as a successful
        // logout.
        if (errorCode == -202) {
            returnToLogin();
        } else if (loggingOut) {
            Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
            intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            getActivity().finish();
        } else {
            ErrorHandler.showError(errorCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(String actionName, String aJSONString) {
        Logger.debug(tag, "aJSONString___" + aJSONString);
        // Only the version reply is parsed.
        Gson gson = new Gson();
        if (actionName.equalsIgnoreCase("mobilelogout")) {
            loggingOut = true;
            returnToLogin();
        } else if (actionName.equals("getappversion")) {
            appVersionChecked = true;
            ResultData.getAppversionResult r = gson.fromJson(aJSONString,
                    ResultData.getAppversionResult.class);
            int currentVersionCode = CommonUtil.getVersionCode(getContext());
            // Compares the server's version code with the installed one. A server code of 12
            // against an installed 11 adds a "NEW" badge to the about item at index 5; an equal or
            // lower code leaves it untouched.
            if (r.iVersionCode > currentVersionCode) {
                SetPageItem itemOfNew = (SetPageItem) menuAdapter.getItem(5);
                itemOfNew.setBadge("NEW");
                menuAdapter.notifyDataSetChanged();
            }
        }

    }


}
