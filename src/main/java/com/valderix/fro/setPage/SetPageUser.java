/*
 * Builds the settings screen fragment, with a toolbar, a list of menu rows and a logout button,
 * all scaled to the screen width. When the view is first created it builds the menu items and
 * requests the app version; a newer server version code puts a "NEW" badge on the about row. Row
 * taps open the matching fragment through the host ContentHost. Logout goes through a confirmation
 * dialog, shows a touch-blocking mask and sends "mobilelogout"; a success clears the session and
 * opens the login screen in a new ModalActivityContainer, finishing this activity.
 */
package com.valderix.fro.setPage;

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
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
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

public class SetPageUser extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, WebUtil.ResultListener {

    private String TAG = SetPageUser.class.getSimpleName();
    public static SetPageUser newInstance() {
        return new SetPageUser();
    }

    private View rootView;
    private ListView listView;
    private View loadingMask;

    private ContentHost container;
    private SetPageAdapter adapter;
    private ArrayList<SetPageItem> menuItems;
    private ContentData.LoginUserInfo userInfo;

    // Menu item ids
    private final int menuProfile = 0;
    private final int menuPassword = 1;
    private final int menuPhone = 3;
    private final int menuAbout = 4;
    private final int menuSpare = 5;

    /**
     * Set only on a successful version response; an error leaves it false, so the next
     * onCreateView asks again.
     */
    private boolean versionChecked;
    /**
     * Index of the about row in menuItems, 3 with the four rows built in onCreateView.
     */
    private int     newBadgePosition;

    /**
     * Becomes true only when the logout request succeeds.
     */
    private boolean logoutRequested;


    // Get masked phone
    private String getMaskedPhone() {
        // Keeps the first three and last three characters, e.g. "13812345678" (11 characters)
        // becomes "138" + "******" + substring(8, 11) "678"; a non-empty value needs at least
        // three characters, and an empty one is returned unchanged.
        String maskedPhone = userInfo.iUserMobile;
        if (!maskedPhone.isEmpty()) {
            maskedPhone = maskedPhone.substring(0, 3) + "******" +
                    maskedPhone.substring(maskedPhone.length() - 3, maskedPhone.length());
        }
        return maskedPhone;
    }


    // Show loading mask view and request logout
    private void logout() {
        // The mask is shown before the request so taps are blocked while it is in flight; onError
        // hides it again.
        loadingMask.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.userSet_main_matchUtilView);
        HashMap<String, String> params = new HashMap<>();
        // The reply arrives in onSuccess or onError under the api name "mobilelogout".
        webUtil.sendRequest("mobilelogout", params, null, true,
                true, SetPageUser.this);
    }


    // Enter login page
    private void goToLogin() {
        // Clears the session before opening login; finishing this activity keeps back from
        // returning to the settings screen.
        SessionUtil.getInstance().logout(false);
        Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
        intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        getActivity().finish();
    }


    // Callback - Request

    @Override
    public void onError(String apiName, int subCode, int httpCode, String errMsg) {
        // Version-check failures stay silent: no loading view was shown for them, and
        // versionChecked stays false.
        if(apiName.equalsIgnoreCase("getappversion")) {
            return;
        }
        hideLoading();
        loadingMask.setVisibility(View.GONE);
        // subCode -202 goes to login through goToLogin, which also clears the session.
        if (subCode == -202) {
            goToLogin();
            return;
        } else {
            // After a successful logout, any later error opens login directly instead of showing
            // an error.
            if(logoutRequested) {
                // Force end logout
                Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                getActivity().finish();
                return;
            }
            ErrorHandler.showError(subCode, errMsg);
        }
    }

    @Override
    public void onSuccess(String apiName, String aJSONString) {

        Logger.log(TAG, "aJSONString___" + aJSONString);

        Gson gson = new Gson();

        if(apiName.equalsIgnoreCase("mobilelogout")) {
            // Set before goToLogin so that an error callback arriving afterwards also ends at the
            // login screen.
            logoutRequested = true;
            goToLogin();
        } else if (apiName.equals("getappversion")) {
            versionChecked = true;
            ResultData.getAppversionResult result = gson.fromJson(aJSONString,
                    ResultData.getAppversionResult.class);
            int newVersionCode = result.iVersionCode;
            int oldVersionCode = CommonUtil.getVersionCode(getContext());
            // e.g. server 12 against installed 11 sets the badge; an equal or lower server code
            // leaves the badge null and the indicator hidden.
            if(newVersionCode > oldVersionCode) {
                ((SetPageItem) adapter.getItem(newBadgePosition)).setBadge("NEW");
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void requestAppVersion() {
        HashMap<String, String> params = new HashMap<>();
        webUtil.sendRequest("getappversion", params, null, true,
                true, SetPageUser.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userSet_main_naviLeftBtn:
                // The back button pops this fragment from the host.
                container.popFragment();
                break;
            case R.id.userSet_main_logOutBtn:
                CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false, null,
                        getString(R.string.set_logOut_alertMsg), getString(R.string.cancel),
                        getString(R.string.certain));
                // Only the right button starts logout; the left button callback does nothing.
                dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() { }

                    @Override
                    public void onRightClick() {
                        logout();
                    }
                });
                dialog.show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (container == null) {
            // The host activity must implement ContentHost, or this cast throws
            // ClassCastException.
            container = (ContentHost) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The container here is the method's ViewGroup parameter, which hides the ContentHost
        // field of the same name.
        rootView = inflater.inflate(R.layout.user_setpage_main, container, false);
        
        // Navigation bar
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.userSet_main_naviToolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        // Left button
        Button leftButton = (Button) rootView.findViewById(R.id.userSet_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(leftButton, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(leftButton, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(leftButton, ScreenDimens.scaledMargin, -1,
                ScreenDimens.scaledMargin, -1);
        leftButton.setOnClickListener(this);

        // Middle title
        TextView midText = (TextView) rootView.findViewById(R.id.userSet_main_naviMidTv);
        midText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        // Show view
        int margin = 10 * screenWidth / ScreenDimens.designWidth;
        int showWidth = screenWidth - margin * 2;
        View showView = rootView.findViewById(R.id.userSet_main_showView);
        ViewHelper.getInstance().setSize(showView, showWidth, -1);
        ViewHelper.getInstance().setMargins(showView, -1, margin, -1, -1);

        // List view
        listView = (ListView) rootView.findViewById(R.id.userSet_main_listView);
        listView.setDividerHeight(ScreenDimens.intScale);
        listView.setOnItemClickListener(this);

        // Log out button
        View logOutBtn = rootView.findViewById(R.id.userSet_main_logOutBtn);
        ViewHelper.getInstance().setScaledSize(logOutBtn, screenWidth, 550, 100);
        ViewHelper.getInstance().setScaledMargins(logOutBtn, -1, 100, -1, 100);
        logOutBtn.setOnClickListener(this);

        // Icon
        ImageView iconImv = (ImageView) rootView.findViewById(R.id.userSet_main_logOutImv);
        ViewHelper.getInstance().setBackgroundRes(iconImv, R.drawable.ic_exit);
        ViewHelper.getInstance().setScaledSize(iconImv, screenWidth, 45, 45);
        ViewHelper.getInstance().setMargins(iconImv, ScreenDimens.scaledPadding, -1,
                ScreenDimens.scaledPadding, -1);

        // Title
        TextView titleTv = (TextView) rootView.findViewById(R.id.userSet_main_logOutTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        // Mask view consumes all touches
        loadingMask = rootView.findViewById(R.id.userSet_main_matchUtilView);
        // Returning true consumes every touch, so nothing beneath the mask reacts while a request
        // runs.
        loadingMask.setOnTouchListener((v, event) -> true);

        // Get session data
        if (userInfo == null) {
            // Needed by getMaskedPhone and by onItemClick for iIsCourier.
            userInfo = SessionUtil.getInstance().getLoginUserInfo();
        }

        // The list survives view recreation, so rows and any badge are built only once.
        if(menuItems == null || menuItems.size() == 0) {
            SetPageItem profileItem = new SetPageItem(menuProfile,
                    getString(R.string.set_profile_info), null);
            SetPageItem pwdItem = new SetPageItem(menuPassword,
                    getString(R.string.set_pwd_modify), null);
            SetPageItem phoneItem = new SetPageItem(menuPhone,
                    getString(R.string.set_phone_modify) + ": " + getMaskedPhone(), null);
            // The about row starts with an empty description rather than null.
            SetPageItem aboutItem = new SetPageItem(menuAbout,
                    getString(R.string.set_about_appversion), "");
            menuItems = new ArrayList<>();
            menuItems.add(profileItem);
            menuItems.add(pwdItem);
            menuItems.add(phoneItem);
            menuItems.add(aboutItem);
            newBadgePosition = menuItems.size() - 1;
        }

        // Set items
        adapter = new SetPageAdapter(getContext(), menuItems);
        listView.setAdapter(adapter);

        // Only check once
        if(!versionChecked) {
            requestAppVersion();
        }

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(webUtil != null) {
            // Only the version request is cancelled; a cancelled check leaves versionChecked
            // false, so the next view asks again.
            webUtil.cancelRequests("getappversion");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(listView.getAdapter() == null) {
            return;
        }
        // The id is the menu id from SetPageItem, not the row position.
        int setID = (int) listView.getAdapter().getItemId(position);
        Logger.log(TAG, "onItemClick setMenuID====" + setID);
        BaseFragment fragment;
        switch (setID) {
            case menuProfile:
                fragment = UserProfileEditPage.newInstance();
                break;
            case menuPassword:
                fragment = ModifyPwdMain.newInstance(userInfo.iIsCourier);
                break;
            case menuPhone:
                fragment = CheckLoginPwdMain.newInstance(ResultStateMain.stateCodeLogin);
                break;
            case menuAbout:
                fragment = AppVersionPage.newInstance();
                break;
            // Ids without a case are ignored, and no fragment is opened.
            default:
                return;
        }
        container.replaceFragment(fragment, true, true, false);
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
