/*
 * Hosts the main screen: a side drawer whose header, role switch and menu depend on whether the
 * signed-in person is on the ordinary user page or the courier page, plus one content container
 * whose current fragment is tagged "newcontent". Tapping a drawer item only records a menu id and
 * closes the drawer; onDrawerClosed opens the matching page and then clears the id. Flipping the
 * role switch sends a changecurrentpage request and locks the drawer behind a progress overlay;
 * onSuccess stores the returned session data and rebuilds the fragment and menu, while onError
 * puts the switch back. While resumed, a handler polls for notification and coupon dots every 15
 * seconds, and a poster image is fetched once and preloaded. Receivers registered in onCreate and
 * removed in onDestroy react to connectivity, login, profile edits and web apply requests.
 */
package com.valderix.fro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.applyCourier.CourierAppliedFail;
import com.valderix.fro.applyCourier.CourierAppliedSuccess;
import com.valderix.fro.applyCourier.CourierApplieding;
import com.valderix.fro.applyCourier.CourierRootApplyIndex;
import com.valderix.fro.cache.CacheItem;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseActivity;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.customServer.AboutUsPage;
import com.valderix.fro.expressUser.dataStatistics.ExpressStaticsFragment;
import com.valderix.fro.expressUser.homePage.ExpressHomeFragment;
import com.valderix.fro.expressUser.wallet.WalletMainPage;
import com.valderix.fro.guide.GuideAdverPage;
import com.valderix.fro.helpCenter.CourierGuideMain;
import com.valderix.fro.helpCenter.CourierInviteMain;
import com.valderix.fro.helpCenter.UserGuideMain;
import com.valderix.fro.helpCenter.UserInviteMain;
import com.valderix.fro.history.HistoryMain;
import com.valderix.fro.notiPage.MIPushNotifiReceiver;
import com.valderix.fro.notiPage.NotiPageMain;
import com.valderix.fro.setPage.SetPageCourier;
import com.valderix.fro.setPage.SetPageUser;
import com.valderix.fro.setPage.UserProfileEditPage;
import com.valderix.fro.user.coupon.UserCouponMain;
import com.valderix.fro.user.homePage.NormalUserHome;
import com.valderix.fro.user.userWallet.CoinWalletMain;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widget.DrawerSwitchButton;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click, list item and network result listener, and as the ContentHost that
 * fragments call to replace, slide up or pop content and to open or close the drawer.
 */
public class RootContainerActivity extends BaseActivity
        implements View.OnClickListener,AdapterView.OnItemClickListener,
        WebUtil.ResultListener,ContentHost {
    /**
     * Runs once when the class loads, so AppCompat can inflate vector drawables from resources
     * before any view in this activity is created.
     */
    static
    {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Log tag used by every Logger call in this class.
     */
    private String tag2 = RootContainerActivity.class.getSimpleName();
    private DrawerLayout drawerLayout;
    private ImageView avatarView;
    private TextView nameView;
    private TextView levelView;
    private DrawerSwitchButton switchButton;
    private TextView courierLabel;
    private TextView userLabel;
    private ListView menuList;
    private int screenWidth;
    /**
     * Cached copy of the session's login info. It is re-read from SessionUtil after each role
     * change, profile broadcast, token upload and coin refresh, and is patched in place by the dot
     * poll.
     */
    private ContentData.LoginUserInfo userInfo;
    private DrawerItemAdapter menuAdapter;
    /**
     * Single request helper shared by every API call here. Each caller creates it lazily with the
     * token-expiry handler, so whichever request runs first builds it.
     */
    private WebUtil webUtil2;
    /**
     * Full-screen overlay shown while a role switch is in flight. It is looked up on first use in
     * requestPageSwitch and stays null until then.
     */
    private View progressView;
    /**
     * Device token from the last uploadPushToken call, kept so onSuccess for postdevicetoken can
     * store exactly the value that was sent.
     */
    private String pushToken;
    private String pushLanguage;
    private Handler dotHandler;
    private boolean dotPolling;
    /**
     * 1 when the server reports unread notifications; set by the getnotifireddot response and used
     * for the menu note and the home fragment badges.
     */
    public int notiRedDot;
    /**
     * 1 when the server reports an unseen coupon or discount; set alongside notiRedDot.
     */
    public int discountRedDot;
    /**
     * Set by registerReceivers so unregisterReceivers only unregisters receivers that were
     * actually registered, and only once.
     */
    private boolean receiversRegistered;
    /**
     * Set on the first poster response, so requestPosterImage sends at most one showposterimage
     * request per activity instance, even across many onResume calls.
     */
    private boolean posterShown;

    /**
     * Stores the poster returned by showposterimage and warms the image cache. The image is
     * downloaded only when the URL differs from the one saved before, compared ignoring case: with
     * a saved "" the image loads, and with the same URL in another letter case it does not.
     */
    private void showPoster(String imgUrl,String expiredate,int isClickable,String clickUrl)
    {
        // Set before any other step, so an empty or missing URL also stops later poster requests.
        posterShown = true;
        if(imgUrl != null && !TextUtils.isEmpty(imgUrl))
        {
            SharedPreferences prefs = PrefStore.getGuideAdverPrefs();
            String previousUrl = prefs.getString("iAdverUrl", "");
            boolean loadImage;
            loadImage = previousUrl == null || TextUtils.isEmpty(previousUrl);
            if(!loadImage && !previousUrl.equalsIgnoreCase(imgUrl))
            {
                loadImage = true;
            }
//          如果未缓存过此图，则进行加载。否则不加载
            PrefStore.saveAdvert(imgUrl,expiredate,isClickable,clickUrl);
            if(loadImage) {
                // Caches both source and resized image on disk at screen width by
                // GuideAdverPage.adverImageHeight, so a later screen can show it from the cache; a
                // failed load falls back to the default picture.
                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(screenWidth, GuideAdverPage.adverImageHeight)
                        .error(R.drawable.common_default_pic);
                Glide.with(this).load(imgUrl).apply(options)
                        .into(new SimpleTarget<Drawable>(){

                            // The target ignores the drawable; the request only fills Glide's
                            // cache.
                            @Override
                            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition)
                            {
                                // Preload only
                            }
                        });
            }
        }
        else
        {
            // A response without an image URL removes any stored advert, so a stale poster is not
            // shown later.
            PrefStore.clearGuideAdver();
        }
    }

    /**
     * Chooses the courier-side fragment from userInfo.iIsCourier: 1 shows the
     * application-in-progress page, 2 shows the courier home (or the success page until the
     * tutorial flag is 1), -1 shows the failed page with reason and terms, and any other value
     * shows the apply page. cachedResult is read in every branch except 2; the calls in onCreate
     * and the courier branch of onSuccess pass null. changePage also rebuilds the drawer: the
     * courier menu for 2 and -1, and the user menu with the switch set to courier for the others.
     */
    private void showRoleFragment(boolean changePage,ResultData.changeCurrentPageResult cachedResult)
    {
        // Fragments are added without back stack and with the drawer enabled, because they become
        // the root content.
        if(userInfo.iIsCourier == 1)
        {
            replaceFragment(CourierApplieding.newInstance(cachedResult.iImage),false,false,true);
            if(changePage) {
                refreshHeader(false);
            }
        }
        else if(userInfo.iIsCourier == 2)
        {
            Fragment fragment;
            if(userInfo.iShowTutorial == 1)
            {
                fragment = ExpressHomeFragment.newInstance();
            }
            else
            {
                fragment = CourierAppliedSuccess.newInstance(userInfo.iImage);
            }
            replaceFragment(fragment,false,false,true);
            if(changePage)
            {
                showCourierHome();
            }
        }
        else if(userInfo.iIsCourier == -1)
        {
            replaceFragment(CourierAppliedFail.newInstance(cachedResult.iImage,cachedResult.iFailReason
                    , cachedResult.iPactTitle, cachedResult.iPactContent,cachedResult.iMethodTitle
                    , cachedResult.iMethodContent),false,false,true);
            if(changePage)
            {
                showCourierHome();
            }
        }
        else
        {
            replaceFragment(CourierRootApplyIndex.newInstance(cachedResult.iImage, cachedResult.iDescription
            , cachedResult.iPactTitle, cachedResult.iPactContent,cachedResult.iMethodTitle
            , cachedResult.iMethodContent),false,false,true);
            if(changePage)
            {
                refreshHeader(false);
            }
        }
    }

    private void refreshHeader(boolean isUserPage)
    {
        // A null or empty name shows the placeholder string instead.
        boolean noName = (userInfo.iName == null || (userInfo.iName.isEmpty()));
        nameView.setText(noName ? getString(R.string.name_invalid) : userInfo.iName);
//          判断是否要显示用户头像
        if(userInfo.iAvatarURL != null && userInfo.iAvatarURL.length() >= 5)
        {
            GlideUtil.loadCircleUrl(this,userInfo.iAvatarURL).into(avatarView);
        }
        else
        {
            GlideUtil.loadCircleImage(this).load(Integer.valueOf(R.drawable.common_default_ava)).into(avatarView);
        }
        // Float.parseFloat throws if the rating is null or not numeric; a rating of "5" is shown
        // as "5.0", one decimal with a dot as separator.
        levelView.setText(String.format(Locale.CHINA, "%.1f", Float.parseFloat(userInfo.iStarRating)));
        // isUserPage picks the switch position and thumb: unchecked with the user thumb, or
        // checked with the courier thumb.
        if(isUserPage)
        {
            // The listener is detached around setChecked so this programmatic change does not fire
            // switchListener and send another page-switch request.
            switchButton.setOnCheckedChangeListener(null);
            switchButton.setChecked(false);
            switchButton.setThumbResource(R.drawable.app_drawer_user);
            switchButton.setOnCheckedChangeListener(switchListener);
        }
        else
        {
            //  切换到快递员主页
            switchButton.setOnCheckedChangeListener(null);
            switchButton.setChecked(true);
            switchButton.setThumbResource(R.drawable.app_drawer_courier);
            switchButton.setOnCheckedChangeListener(switchListener);
        }
//          刷新列表
        CacheItem noti = new CacheItem(0, getString(R.string.menu_noti), R.drawable.ic_notice);
        CacheItem history = new CacheItem(2, getString(R.string.menu_history),
                R.drawable.ic_history);
        CacheItem coupon = new CacheItem(3, getString(R.string.menu_coupon), R.drawable.ic_dsc);
        CacheItem coin = new CacheItem(10,getString(R.string.menu_coin_wallet)
                ,R.drawable.ic_coin_bag);
        // The coin row's note shows the recharge balance plus the bonus balance;
        // refreshCoinBalance recomputes the same sum later.
        coin.setNote(getString(R.string.coinWallet_remainder_price,
                new BigDecimal(userInfo.iRechargeBalance).add(new BigDecimal(userInfo.iHandsel))));
        CacheItem invite = new CacheItem(11,getString(R.string.menu_invite),R.drawable.ic_gift);
        CacheItem set = new CacheItem(4, getString(R.string.menu_set), R.drawable.ic_settings);
        CacheItem help = new CacheItem(6, getString(R.string.menu_courier_guide),
                R.drawable.ic_guide);
        CacheItem about = new CacheItem(12, getString(R.string.menu_aboutus), R.drawable.ic_about_us);
        ArrayList<CacheItem> alist = new ArrayList<>();
        alist.add(noti);
        alist.add(history);
        alist.add(coin);
        alist.add(coupon);
        alist.add(invite);
        alist.add(set);
        alist.add(help);
        alist.add(about);
        // These positions match the list just built: notifications at 0 and coupons at 3 (noti,
        // history, coin, coupon). The dot poll writes notes at these positions.
        notiIndex = 0;
        couponIndex = 3;
        // Only a confirmed courier (iIsCourier 2) gets the courier label; everyone else sees the
        // apply-to-be-courier text.
        if(userInfo.iIsCourier == 2)
        {
            courierLabel.setText(getString(R.string.courier_user));
        }
        else
        {
            courierLabel.setText(getString(R.string.aply_courier_user));
        }
        // A new adapter is set rather than updating the old one, because the user and courier
        // menus differ in rows and length.
        menuAdapter = new DrawerItemAdapter(alist);
        menuList.setAdapter(menuAdapter);
    }

    /**
     * Starts a role switch. The overlay and the drawer lock stay until onSuccess or onError
     * handles "changecurrentpage", which hide the overlay and unlock the drawer.
     */
    private void requestPageSwitch(boolean enterCourierPage) {
        if(webUtil2 == null)
        {
            webUtil2 = new WebUtil(invalidTokenHandler);
        }
        if(progressView == null)
        {
            progressView = findViewById(R.id.rootMain_drawer_progressbarView);
            // Consumes all touches so the content below cannot be used while the switch is
            // pending.
            progressView.setOnTouchListener((v, event) -> true);
            View bar = findViewById(R.id.rootMain_drawer_progressbar);
            ViewHelper.getInstance().setScaledSize(bar,screenWidth,100,100);
        }
        progressView.setVisibility(View.VISIBLE);
        setDrawerEnabled(false);
        HashMap<String,String> paramsMap = new HashMap<>();
        // Sends 1 to enter the courier page and 0 to return to the user page.
        paramsMap.put("isCourierPage","" + (enterCourierPage? 1:0));
        webUtil2.sendRequest("changecurrentpage",
                paramsMap,null,true,true,this);
    }

    /**
     * Replaces the root content with the user home and rebuilds the drawer as the user menu.
     */
    private void showUserHome()
    {
        replaceFragment(NormalUserHome.newInstance(), false, false, true);
        refreshHeader(true);
    }

    /**
     * Same header refresh as refreshHeader, but with the switch forced to courier and the courier
     * menu of seven rows: data, history, wallet, invite, settings, guide and about. This list has
     * no notification or coin row, so notes written by position land on other rows here.
     */
    private void showCourierHome()
    {
        boolean noName = (userInfo.iName == null || (userInfo.iName.isEmpty()));
        nameView.setText(noName ? getString(R.string.name_invalid) : userInfo.iName);
//          判断是否要显示用户头像
        if(userInfo.iAvatarURL != null && userInfo.iAvatarURL.length() >= 5)
        {
            GlideUtil.loadCircleUrl(this,userInfo.iAvatarURL).into(avatarView);
        }
        else
        {
            GlideUtil.loadCircleImage(this).load(Integer.valueOf(R.drawable.common_default_ava)).into(avatarView);
        }
        levelView.setText(String.format(Locale.CHINA, "%.1f", Float.parseFloat(userInfo.iStarRating)));
        //  切换到快递员主页
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setChecked(true);
        switchButton.setThumbResource(R.drawable.app_drawer_courier);
        switchButton.setOnCheckedChangeListener(switchListener);
//          刷新快递员列表
        if(userInfo.iIsCourier == 2)
        {
            courierLabel.setText(getString(R.string.courier_user));
        }
        else
        {
            courierLabel.setText(getString(R.string.aply_courier_user));
        }
        CacheItem data = new CacheItem(5,getString(R.string.menu_courier_data),R.drawable.ic_data);
        CacheItem history = new CacheItem(2,getString(R.string.menu_history),R.drawable.ic_history);
        CacheItem wallet = new CacheItem(1,getString(R.string.menu_wallet),R.drawable.ic_wallet);
        CacheItem invite = new CacheItem(11,getString(R.string.menu_invite),R.drawable.ic_gift);
        CacheItem set = new CacheItem(4,getString(R.string.menu_set),R.drawable.ic_settings);
        CacheItem help = new CacheItem(6,getString(R.string.menu_courier_guide),R.drawable.ic_guide);
        CacheItem about = new CacheItem(12,getString(R.string.menu_aboutus),R.drawable.ic_about_us);
        ArrayList<CacheItem> alist = new ArrayList<>();
        alist.add(data);
        alist.add(history);
        alist.add(wallet);
        alist.add(invite);
        alist.add(set);
        alist.add(help);
        alist.add(about);
        menuAdapter = new DrawerItemAdapter(alist);
        menuList.setAdapter(menuAdapter);
    }

    /**
     * Opening a page is deferred until the drawer has fully closed, so the fragment transition
     * does not run during the drawer animation.
     */
    public class MyDrawerListener implements DrawerLayout.DrawerListener
    {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset)
        {
        }

        @Override
        public void onDrawerOpened(View drawerView)
        {
        }

        @Override
        public void onDrawerClosed(View drawerView)
        {
            Fragment drawerFragment;
            // drawerMenuID holds the CacheItem id of the tapped row, or a value set by a header
            // tap (9) or a role switch (7 or 8). -1 means nothing is pending.
            switch (drawerMenuID)
            {
                case -1:
                    break;
                case 0:
                    drawerFragment = NotiPageMain.newInstance(-1,"");
                    // Drawer pages go on the back stack with animation and with the drawer
                    // disabled; popFragment re-enables the drawer when the last entry is popped.
                    replaceFragment(drawerFragment,true,true,false);
                    break;
                case 1:
                    CommonUtil.trackEvent("Drawer_go_wallet",null);
                    drawerFragment = WalletMainPage.newInstance();
                    replaceFragment(drawerFragment,true,true,false);
                    break;
                case 2:
                    HashMap<String,String> paramsMap = new HashMap<>();
                    // Tracks whether history was opened from the courier page; the same flag
                    // selects the courier or user view of the history list.
                    paramsMap.put("isFromCourier",userInfo.iIsCourierPage == 1 ? String.valueOf(1) : String.valueOf(0));
                    CommonUtil.trackEvent("Drawer_go_history",paramsMap);
                    drawerFragment = HistoryMain.newInstance(
                            userInfo.iIsCourierPage == 1 ? HistoryMain.COURIER_ROLE : HistoryMain.USER_ROLE);
                    replaceFragment(drawerFragment,true,true,false);
                    break;
                case 3:
                    CommonUtil.trackEvent("Drawer_go_Coupon",null);
                    drawerFragment = UserCouponMain.newInstance(UserCouponMain.MODE_VIEW);
                    replaceFragment(drawerFragment,true,true,false);
                    break;
                case 4:
                    // Courier settings, guide and invite pages are used only when the person is on
                    // the courier page and is a confirmed courier (iIsCourier 2); otherwise the
                    // user versions open.
                    drawerFragment = userInfo.iIsCourierPage == 1
                            && userInfo.iIsCourier == 2 ?
                            SetPageCourier.newInstance() :
                            SetPageUser.newInstance();
                    replaceFragment(drawerFragment,true,true,false);
                    break;
                case 5:
                    CommonUtil.trackEvent("Drawer_go_data",null);
                    drawerFragment = ExpressStaticsFragment.newInstance();
                    replaceFragment(drawerFragment,true,true,false);
                    break;
                case 6:
                    HashMap<String,String> paramsMap_1 = new HashMap<>();
                    paramsMap_1.put("isFromCourier",userInfo.iIsCourierPage == 1 ?
                            String.valueOf(1) : String.valueOf(0));
                    CommonUtil.trackEvent("Drawer_go_help",paramsMap_1);
                    drawerFragment = userInfo.iIsCourierPage == 1
                            && userInfo.iIsCourier == 2 ?
                            CourierGuideMain.newInstance() :
                            UserGuideMain.newInstance();
                    replaceFragment(drawerFragment,true,true,false);
                    break;
                // 7 and 8 are set by onSuccess after a role switch; they only overwrite any
                // pending menu choice, so the next close opens nothing.
                case 7:
                    break;
                case 8:
                    break;
                case 9:
                    drawerFragment = UserProfileEditPage.newInstance();
                    replaceFragment(drawerFragment,true,true,false);
                    break;
                case 10:
                    CommonUtil.trackEvent("Drawer_go_coin",null);
                    drawerFragment = CoinWalletMain.newInstance();
                    replaceFragment(drawerFragment,true,true,false);
                    break;
                case 11:
                    drawerFragment = userInfo.iIsCourierPage == 1
                            && userInfo.iIsCourier == 2 ?
                            CourierInviteMain.newInstance() :
                            UserInviteMain.newInstance();
                    replaceFragment(drawerFragment,true,true,false);
                    break;
                case 12:
                    // About is shown in a separate modal activity, named by class in the
                    // "contentFragment" extra, instead of replacing the content.
                    Intent aboutIntent = new Intent(RootContainerActivity.this,
                            ModalActivityContainer.class);
                    aboutIntent.putExtra("contentFragment",
                            AboutUsPage.class.getName());
                    startActivity(aboutIntent);
                    break;
            }
            // Reset after every close, so closing the drawer by swipe or Back later does not open
            // the last page again.
            drawerMenuID = -1;
        }

        @Override
        public void onDrawerStateChanged(int newState)
        {
        }
    }

    /**
     * Positions in the user menu that receive dot and balance notes; couponIndex is set when
     * refreshHeader builds that menu.
     */
    private int notiIndex = 0;
    private int couponIndex;
    /**
     * Position of the coin row in the user menu built by refreshHeader (noti, history, coin).
     */
    private int coinIndex = 2;

    /**
     * These constants mirror the CacheItem ids and the cases in onDrawerClosed.
     */
    private final int historyMenuId = 2;
    private final int settingsMenuId = 4;
    private final int dataMenuId = 5;
    private final int guideMenuId = 6;
    private final int courierSwitchMenuId = 7;
    private final int userSwitchMenuId = 8;
    private final int profileMenuId = 9;
    private int drawerMenuID = -1;
    /**
     * Fired when the drawer switch changes state: checked means go to the courier page. The switch
     * stays in its new position until the server answers; onError or the internal-courier dialog
     * puts it back.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = (buttonView, isChecked) -> {
        Logger.debug(tag2, "onCheckedChanged  isChecked==" + isChecked);
        HashMap<String,String> paramsMap_1 = new HashMap<>();
        paramsMap_1.put("toCourier",
                String.valueOf(isChecked? 1 : 0));
        CommonUtil.trackEvent("Drawer_changeToCourier",paramsMap_1);
        boolean enterCourierPage = isChecked;
        requestPageSwitch(enterCourierPage);
    };

    /**
     * Listens for the system connectivity broadcast; when the extra says a connection exists, the
     * push alias is cleared. A missing extra counts as connected.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnection = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            Logger.verbose(tag2,"onReceive---isNoConnection==" + noConnection);
            if(!noConnection) {
                clearPushAlias();
            }
        }
    };

    /**
     * On a local login broadcast with login=true, clears the push alias and uploads this device's
     * push token for the new account.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isLogin = intent.getBooleanExtra("login",false);
            Logger.verbose(tag2,"User Login changed" + isLogin);
            if(isLogin)
            {
                clearPushAlias();
                uploadPushToken();
            }
        }
    };

    /**
     * Runs when the profile edit page announces a change; reloads the session info and updates
     * only the name and avatar, leaving the menu as it is.
     */
    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //刷新当前头像和姓名
            userInfo = SessionUtil.getInstance().getLoginUserInfo();

//          判断是否要显示用户昵称
            boolean noName = (userInfo.iName == null || (userInfo.iName.isEmpty()));
            nameView.setText(noName ? getString(R.string.name_invalid) : userInfo.iName);
//          判断是否要显示用户头像
            if(userInfo.iAvatarURL != null && userInfo.iAvatarURL.length() >= 5)
            {
                GlideUtil.loadCircleUrl(RootContainerActivity.this,
                        userInfo.iAvatarURL).into(avatarView);
            }
            else
            {
                GlideUtil.loadCircleImage(RootContainerActivity.this).
                        load(Integer.valueOf(R.drawable.common_default_ava)).into(avatarView);
            }
        }
    };

    /**
     * A help-center web page can ask to apply as a courier; this sends the same switch request as
     * checking the switch.
     */
    private BroadcastReceiver webApplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(tag2,"helpcenter web url apply courier broadcast");
            requestPageSwitch(true);
        }
    };

    /**
     * Called when a request reports an expired token. The dialog has only a confirm button, and
     * confirming logs out if still logged in, opens the login page in the modal container and
     * finishes this activity, so the user cannot keep using stale pages.
     */
    private WebUtil.TokenExpiredListener invalidTokenHandler = () -> {
        CommonAlertDialog invalidTokenDialog = new CommonAlertDialog(
                RootContainerActivity.this, false, getString(R.string.reminder),
                getString(R.string.invalid_token_error), null,
                getString(R.string.certain));
        invalidTokenDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
                if (SessionUtil.getInstance().isLoggedIn()) {
                    SessionUtil.getInstance().logout(false);
                }
                Intent intent_1 = new Intent(RootContainerActivity.this, ModalActivityContainer.class);
                intent_1.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
                RootContainerActivity.this.startActivity(intent_1);
                RootContainerActivity.this.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                RootContainerActivity.this.finish();
            }
        });
        invalidTokenDialog.show();
    };

    /**
     * Connectivity uses a system receiver; the other three use app-local broadcasts keyed by the
     * shown action strings. Called once from onCreate.
     */
    private void registerReceivers()
    {
        registerReceiver(connectivityReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(loginReceiver,new IntentFilter("com.valderix.fro.userLoginChanged"));
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(profileReceiver,new IntentFilter(UserProfileEditPage.updateUserInfoAction));
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(webApplyReceiver,
                        new IntentFilter("com.valderix.fro.webApplyCourier"));
        receiversRegistered = true;
    }

    private void unregisterReceivers()
    {
        if(receiversRegistered)
        {
            receiversRegistered = false;
            unregisterReceiver(connectivityReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(loginReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(profileReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(webApplyReceiver);
        }
    }

    private void clearPushAlias()
    {
        // Passing a null alias to the push SDK with the activity as context.
        com.xiaomi.mipush.sdk.MiPushClient.setAlias((Context) this, (String) null, null);
    }

    /**
     * Delay in milliseconds between dot polls: 15000 ms, so about four requests a minute while a
     * home fragment is shown.
     */
    private final int pollInterval = 15000;
    /**
     * The dotPolling guard stops a second onResume from posting the runnable twice, which would
     * double the request rate.
     */
    private void startDotPolling()
    {
        if(dotPolling)
        {
            return;
        }
        if(dotHandler == null)
        {
            dotHandler = new Handler();
        }
        // Posted without delay, so the first check happens right after resume.
        dotHandler.post(dotRunnable);
        dotPolling = true;
    }

    /**
     * Removing pending callbacks and clearing the flag together stops the loop; the flag check in
     * run also covers a run that was already dequeued.
     */
    private void stopDotPolling()
    {
        if(dotHandler != null)
        {
            dotHandler.removeCallbacks(dotRunnable);
        }
        dotPolling = false;
    }

    private Runnable dotRunnable = new Runnable() {
        @Override
        public void run() {
            if(!dotPolling)
            {
                return;
            }
            // Only the two home fragments show dots, so other pages skip the network call, but the
            // loop keeps running and checks again after the interval.
            Fragment myFragment = getSupportFragmentManager().findFragmentByTag("newcontent");
            Logger.info(tag2,"dotRunnable myfragment====" + (myFragment == null ? null : myFragment.getClass().getSimpleName()));
            boolean needCheck = myFragment != null;
            if(needCheck)
            {
                if (myFragment instanceof NormalUserHome || myFragment instanceof ExpressHomeFragment) {
                    needCheck = true;
                }
                else
                {
                    needCheck = false;
                }
            }
            if(needCheck)
            {
                requestNotifiRedDot();
            }
            // Rescheduled whether or not a request was sent, so polling continues until
            // stopDotPolling.
            dotHandler.postDelayed(dotRunnable,pollInterval);
        }
    };

    private void requestNotifiRedDot()
    {
        HashMap<String,String> paramsMap = new HashMap<>();
        if(webUtil2 == null)
        {
            webUtil2 = new WebUtil(invalidTokenHandler);
        }
        webUtil2.sendRequest("getnotifireddot",paramsMap,null,
                true,true,this);
    }

    /**
     * Requests the poster at most once: posterShown is set when the response is handled in
     * showPoster.
     */
    private void requestPosterImage()
    {
        if(posterShown)
        {
            return;
        }
        HashMap<String,String> paramsMap = new HashMap<>();
        if(webUtil2 == null)
        {
            webUtil2 = new WebUtil(invalidTokenHandler);
        }
        webUtil2.sendRequest("showposterimage",paramsMap,null,
                false,false,this);
    }

    /**
     * Shows the server error for every API. A failed page switch also hides the overlay, unlocks
     * the drawer and puts the switch back to the page recorded in userInfo, since the session was
     * not changed.
     */
    @Override
    public void onError(String apiName, int iCode, int iDetailCode, String iMsg) {
        ErrorHandler.showError(iCode, iMsg);
        if (apiName.equals("changecurrentpage")) {
            progressView.setVisibility(View.GONE);
            setDrawerEnabled(true);
            if(userInfo.iIsCourierPage == 1)
            {
                //  之前是快递员界面
                switchButton.setOnCheckedChangeListener(null);
                switchButton.setChecked(true);
                switchButton.setThumbResource(R.drawable.app_drawer_courier);
                switchButton.setOnCheckedChangeListener(switchListener);
            }
            else
            {
                //  之前是普通用户界面
                switchButton.setOnCheckedChangeListener(null);
                switchButton.setChecked(false);
                switchButton.setThumbResource(R.drawable.app_drawer_user);
                switchButton.setOnCheckedChangeListener(switchListener);
            }
        }
    }

    @Override
    public void onSuccess(String apiName, String aJSONString) {
        // Dispatches on the API name; each branch parses its own result class from the same JSON
        // string with Gson.
        Logger.info(tag2, "aJSONString====" + aJSONString);
        String curMyStr = apiName;
        // Saves the uploaded token only if someone is logged in, whichever account that is, so the
        // next uploadPushToken can skip an unchanged token.
        if (curMyStr.equals("postdevicetoken")) {
            //需要判断用户是否已经登录(不管登录前的user和登录后的user是不是同一个)
            if (SessionUtil.getInstance().isLoggedIn()) {
                SessionUtil.getInstance().setPushToken(pushToken);
            }
        } else if (curMyStr.equals("changecurrentpage")) {
            progressView.setVisibility(View.GONE);
            setDrawerEnabled(true);

            Gson gson = new Gson();
            ResultData.changeCurrentPageResult cachedResult = gson.fromJson(aJSONString,
                    ResultData.changeCurrentPageResult.class);

            // When iIsInternal is 1, the account may not switch; the dialog explains and puts the
            // switch back to user on confirm, and the method returns before any session data
            // changes.
            if(cachedResult.iIsInternal == 1)
            {
                CommonAlertDialog alertDialog = new CommonAlertDialog(this,
                        false,
                        getString(R.string.reminder),
                        this.getString(R.string.invalid_courier_byInner),
                        null,
                        getString(R.string.certain));
                alertDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick() {
                        //  之前是普通用户界面
                        switchButton.setOnCheckedChangeListener(null);
                        switchButton.setChecked(false);
                        switchButton.setThumbResource(R.drawable.app_drawer_user);
                        switchButton.setOnCheckedChangeListener(switchListener);
                    }
                });
                alertDialog.show();
                return;
            }

            //  更新数据
            MIPushNotifiReceiver.cancelAllNotifications(getApplicationContext());
            // Session fields are written first, and userInfo is re-read afterwards, so the
            // fragment and menu built below see the new role.
            SessionUtil.getInstance().setCourierInfo(cachedResult.iIsCourier,cachedResult.iIsCourierPage);
            SessionUtil.getInstance().setHadDrawPwd(cachedResult.iHadDrawPwd);
            SessionUtil.getInstance().setRechargeInfo(cachedResult.iRechargeBalance,
                    cachedResult.iHandsel);
            SessionUtil.getInstance().setStarRating(cachedResult.iStarRating);
            SessionUtil.getInstance().setEquipmentStatus(cachedResult.iEquipmentStatus);
            PrefStore.savePref("courierApplyImg",cachedResult.iImage);

            // iIsCourierPage 1 means the server has moved the account to the courier page; courier
            // name, avatar, delivery method and tutorial flag are stored before choosing the
            // courier fragment.
            if(cachedResult.iIsCourierPage == 1)
            {
                //  切换到快递员模式
                PrefStore.setClosedShown(false);
                SessionUtil.getInstance().setNameAndAvatar(cachedResult.iCourierName
                        ,cachedResult.iCourierURL);
                SessionUtil.getInstance().setDeliveryMethod(cachedResult.iMethodName,cachedResult.iDeliveryMethod);
                SessionUtil.getInstance().setImageAndTutorial(cachedResult.iImage,
                        cachedResult.iShowTutorial);
                userInfo = SessionUtil.getInstance().getLoginUserInfo();
                // Stored so the drawer close that may follow opens nothing (case 7 is empty) and
                // replaces any pending menu choice.
                drawerMenuID = courierSwitchMenuId;
                showRoleFragment(true,null);
            }
            else
            {
                userInfo = SessionUtil.getInstance().getLoginUserInfo();
                // Still on the user page but allowed to apply: the apply, pending or failed page
                // is built from this response's texts and images.
                if(cachedResult.iChangeToCourier == 1)
                {
                    //  切换到申请成为快递员界面
                    drawerMenuID = courierSwitchMenuId;
                    showRoleFragment(true,cachedResult);
                }
                else
                {
                    drawerMenuID = userSwitchMenuId;
                    showUserHome();
                }
            }
        } else if (curMyStr.equals("getnotifireddot")) {
            Gson gson = new Gson();
            ResultData.getnotifireddotResult cachedResult = gson.fromJson(aJSONString,
                    ResultData.getnotifireddotResult.class);
            // Dot flags and the star rating are refreshed together by each poll; the rating is
            // written to both the session and the cached userInfo so the header matches.
            notiRedDot = cachedResult.iNotifiRedDot;
            discountRedDot = cachedResult.iDiscountRedDot;
            SessionUtil.getInstance().setStarRating(cachedResult.iStarRating);
            SessionUtil.getInstance().setEquipmentStatus(cachedResult.iEquipmentStatus);
            PrefStore.savePref("userInviteImg",cachedResult.iImage);
            PrefStore.saveInviteInfo(cachedResult.iActivityTitle,cachedResult.iActivityDesc);
            //  更新本地star rating
            userInfo.iStarRating = cachedResult.iStarRating;
            userInfo.iEquipmentStatus = cachedResult.iEquipmentStatus;
            levelView.setText(String.format(Locale.CHINA, "%.1f",Float.parseFloat(userInfo.iStarRating)));

            // The notification note is set only on the user page, where position 0 is the
            // notification row; on the courier page position 0 is the data row.
            if(cachedResult.iIsCourierPage != 1)
            {
                CacheItem menuItem = (CacheItem) menuAdapter.getItem(notiIndex);
                // The note is the string "true" to show a dot and "" to hide it.
                menuItem.setNote(notiRedDot == 1? "true" : "");
            }
            CacheItem menuItem = (CacheItem) menuAdapter.getItem(couponIndex);
            // Position 3 is the coupon row only in the user menu; on the courier menu it is the
            // invite row, and the id check against 3 leaves that row alone.
            if(menuAdapter.getItemId(couponIndex) == 3)
            {
                menuItem.setNote(discountRedDot == 1? "true" : "");
            }
            // One refresh after both notes are set redraws the list once.
            menuAdapter.notifyDataSetChanged();

            Fragment myFragment_1 = getSupportFragmentManager().findFragmentByTag("newcontent");
            Logger.info(tag2,"didFinish getnotifireddot myfragment====" + (myFragment_1 == null ? null : myFragment_1.getClass().getSimpleName()));
            if(myFragment_1 != null)
            {
                // The courier home shows only the notification dot; the user home gets a combined
                // dot (either flag) and a separate notification flag.
                if (cachedResult.iIsCourierPage == 1) {
                    if (myFragment_1 instanceof ExpressHomeFragment) {
                        ((ExpressHomeFragment) myFragment_1)
                                .setNewNotificationVisible(notiRedDot == 1);
                    }
                }
                else
                {
                    if(myFragment_1 instanceof NormalUserHome)
                    {
                        ((NormalUserHome) myFragment_1)
                                .setDotVisible(discountRedDot == 1 || notiRedDot == 1,
                                        notiRedDot == 1);
                    }
                }
            }
        }
        else if(apiName.equalsIgnoreCase("showposterimage"))
        {
            Gson gson = new Gson();
            ResultData.getGuideAdverResult cachedResult = gson.fromJson(aJSONString,
                    ResultData.getGuideAdverResult.class);
            showPoster(cachedResult.iAdvertURL,cachedResult.iAdvertExpired,cachedResult.iIsClick,
                    cachedResult.iClickURL);
        }
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks the edge swipe; unlocked restores
     * normal opening.
     */
    public void setDrawerEnabled(boolean enabled) {
        if(enabled)
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Every content fragment uses the tag "newcontent", so the dot poll, Back handling and state
     * saving find the current page by that tag. The drawer lock is applied after the transaction
     * is committed.
     */
    @Override
    public void replaceFragment(Fragment content, boolean addToBackstack, boolean animated,
                                boolean enableDrawer) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(animated)
        {
            // Right-to-left for entering and the reverse pair for popping, so Back slides the page
            // out to the right.
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
        }
        if(addToBackstack)
        {
            transaction.replace(R.id.rootMain_content_container,content,"newcontent").addToBackStack(null).commit();
        }
        else
        {
            transaction.replace(R.id.rootMain_content_container,content,"newcontent").commit();
        }
        setDrawerEnabled(enableDrawer);
    }

    /**
     * Same as replaceFragment but slides up from the bottom; the pop-enter animation is 0, so the
     * page below appears without animation when this one is popped.
     */
    @Override
    public void slideUpFragment(Fragment content, boolean addToBackstack, boolean animated,
                                boolean enableDrawer)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(animated) {
            transaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_top
                    , 0,R.anim.exit_to_bottom);
        }
        if(addToBackstack)
        {
            transaction.replace(R.id.rootMain_content_container,content,"newcontent").addToBackStack(null).commit();
        }
        else
        {
            transaction.replace(R.id.rootMain_content_container,content,"newcontent").commit();
        }
        setDrawerEnabled(enableDrawer);
    }

    /**
     * Only calls open or close when the state differs, so repeated calls do not restart the
     * animation.
     */
    @Override
    public void setDrawerOpen(boolean open) {
        if(open)
        {
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                // 在content layout中，打开左菜单
                drawerLayout.openDrawer(Gravity.START);
            }
        }
        else
        {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                // 关闭左菜单
                drawerLayout.closeDrawer(Gravity.START);
            }
        }
    }

    /**
     * Returns the back stack count before popping. With exactly one entry, the pop returns to a
     * root fragment, which was added with the drawer enabled, so the drawer is unlocked first;
     * with zero entries the default Back runs.
     */
    @Override
    public int popFragment() {
        Logger.verbose(tag2,"RootContainerActivity popContentFragment");
        int remainingChild = getSupportFragmentManager().getBackStackEntryCount();
        Logger.verbose(tag2,"remainingChild =======" + remainingChild);
        if(remainingChild == 1)
        {
            setDrawerEnabled(true);
        }
        if(remainingChild != 0) {
            getSupportFragmentManager().popBackStack();
        }
        else{
            super.onBackPressed();
            Logger.verbose(tag2,"RootContainerActivity Back button pressed");
        }
        return remainingChild;
    }

    /**
     * Pops immediately back to the back stack entry with id 0, including it, and always reports 0
     * remaining.
     */
    @Override
    public int popAllFragments()
    {
        FragmentManager manager = getSupportFragmentManager();
        manager.popBackStackImmediate(0,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return 0;
    }

    /**
     * Reads the push registration id and uploads it with the locale; nothing is sent when there is
     * no id yet, no logged-in user (iUID not above 0), or when both token and language already
     * match what the session stored after a successful upload.
     */
    public void uploadPushToken()
    {
        pushToken = com.xiaomi.mipush.sdk.MiPushClient.getRegId(getApplicationContext());
        if(pushToken == null || pushToken.isEmpty())
        {
            return;
        }
        pushLanguage = CommonUtil.getLocaleString();
        if(webUtil2 == null)
        {
            webUtil2 = new WebUtil(invalidTokenHandler);
        }
        HashMap<String,String> paramsMap = new HashMap<>();
        // Fixed parameters sent with every token upload: "apple" is "0", "deviceToken" carries the
        // id and "appl" the locale string.
        paramsMap.put("apple","0");
        paramsMap.put("deviceToken",pushToken);
        paramsMap.put("appl", pushLanguage);
        //  user或courier均可调用
        userInfo = SessionUtil.getInstance().getLoginUserInfo();
        if(userInfo != null && userInfo.iUID > 0) {
            //  这个判断，本地保存的pushToken是否push成功
            if (!userInfo.iPushToken.equals(pushToken) ||
                    (!pushLanguage.equals(userInfo.iPushTokenLanguageCode))) {
                webUtil2.sendRequest("postdevicetoken", paramsMap, null, true, true, this);
            }
        }
    }

    @Override
    public void initViews()
    {
        // Registers this activity as the object stored in the inherited pageNavigator field.
        pageNavigator = this;
    }

    @Override
    protected void initEvents()
    {
        if(webUtil2 == null)
        {
            webUtil2 = new WebUtil(invalidTokenHandler);
        }
    }

    /**
     * Recomputes the coin row note from the session's recharge and bonus balances. It does nothing
     * before the first menu exists; it writes to position 2, which is the coin row in the user
     * menu and the wallet row in the courier menu.
     */
    public void refreshCoinBalance()
    {
        userInfo = SessionUtil.getInstance().getLoginUserInfo();
        if(menuAdapter == null)
        {
            return;
        }
        CacheItem item = (CacheItem)menuAdapter.getItem(coinIndex);
        BigDecimal bigDecimal1 = new BigDecimal(userInfo.iRechargeBalance);
        bigDecimal1 = bigDecimal1.add(new BigDecimal(userInfo.iHandsel));
        item.setNote(getString(R.string.coinWallet_remainder_price, "" + bigDecimal1));
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Results are passed on to every attached fragment; each call is wrapped so an exception in
     * one fragment is logged and the rest still receive the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(tag2,"onActivityResult:" + requestCode + "resultCode" + resultCode + "___" + data);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments)
            {
                try
                {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }catch (java.lang.Exception e)
                {
                    Logger.debug(tag2,"onActivityResult error exception!" + e.getMessage());
                }

            }
        }
    }

    /**
     * Back is ignored while the current page requires login; otherwise an open drawer is closed
     * first, and only then is a fragment popped.
     */
    @Override
    public void onBackPressed()
    {
        Fragment contentFragment = getSupportFragmentManager().findFragmentByTag("newcontent");
        if(contentFragment instanceof BaseFragment
                && ((BaseFragment) contentFragment).isLoginRequired())
        {
            return;
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            // 在左菜单中，按Back则关闭左菜单
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        popFragment();
    }

    /**
     * All three header views open the profile editor: they store id 9 and close the drawer, and
     * onDrawerClosed opens UserProfileEditPage.
     */
    @Override
    public void onClick(View v) {
        int clickID = v.getId();
        switch (clickID)
        {
            case R.id.rootDrawer_head_editProfileBtn:
            case R.id.rootDrawer_head_userNameTv:
            case R.id.rootDrawer_head_userAvaImv:
                drawerMenuID = profileMenuId;
                setDrawerOpen(false);
                break;
            // Other views registered with this listener are ignored.
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_main);
        // Layout sizes below are given in design units and scaled to the real screen width.
        screenWidth = ExpressApplication.getInstance().screenWidth;

//          注册抽屉监听
        drawerLayout = (DrawerLayout) findViewById(R.id.rootMain_drawer_layout);
        drawerLayout.addDrawerListener(new MyDrawerListener());
//          初始化侧滑菜单布局
        View leftMenu = findViewById(R.id.rootMain_drawer_leftView);
        // 550 design units wide with height left as is; -1 here means the dimension is not
        // changed.
        ViewHelper.getInstance().setScaledSize(leftMenu,screenWidth,550,
                -1);
        View headShadow = findViewById(R.id.rootMain_drawer_leftShadow);
        ViewHelper.getInstance().setBackgroundImage(headShadow,R.drawable.app_drawer_shadow);
        View headContainer = findViewById(R.id.rootMain_drawer_headView);
        ViewHelper.getInstance().setScaledSize(headContainer,screenWidth,-1,
                265);
        ViewHelper.getInstance().setBackgroundImage(headContainer,R.drawable.app_drawer_head);
        avatarView = (ImageView) findViewById(R.id.rootDrawer_head_userAvaImv);
        ViewHelper.getInstance().setScaledSize(avatarView,screenWidth,100,100
                );
        ViewHelper.getInstance().setMargins(avatarView,-1,-1,
                ScreenDimens.scaledPadding,-1);
        avatarView.setOnClickListener(this);

        nameView = (TextView) findViewById(R.id.rootDrawer_head_userNameTv);
        // Minimum sizes are scaled by screenWidth / designWidth with integer division: with a 1080
        // px screen and a 720 unit design width, 320 becomes 480 px.
        nameView.setMinWidth(screenWidth * 320 / ScreenDimens.designWidth);
        nameView.setMinHeight(screenWidth * 60 / ScreenDimens.designWidth);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        nameView.setOnClickListener(this);
        levelView = (TextView) findViewById(R.id.rootDrawer_head_userLevelTv);
        levelView.setMinHeight(screenWidth * 60 / ScreenDimens.designWidth);
        levelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(levelView,-1,-1,10,-1);
        ImageView rating = (ImageView) findViewById(R.id.rootDrawer_head_userRatingIcon);
        ViewHelper.getInstance().setBackgroundRes(rating,R.drawable.ic_rating_yes);
        ViewHelper.getInstance().setScaledSize(rating,screenWidth,30,30);
        TextView edit = (TextView) findViewById(R.id.rootDrawer_head_editProfileBtn);
        edit.setMinHeight(screenWidth * 60 / ScreenDimens.designWidth);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        edit.setOnClickListener(this);

        View footerView = findViewById(R.id.rootMain_drawer_footerView);
        ViewHelper.getInstance().setScaledSize(footerView,screenWidth,-1
                ,200);
        footerView.setBackgroundColor(Color.WHITE);
        switchButton = (DrawerSwitchButton) findViewById(R.id.rootDrawer_footer_switchBtn);
        switchButton.setTrackResource(R.drawable.app_drawer_switch_line);
        // The switch is not changed by taps on its own.
        switchButton.disableClick();
        // Shared left margin for both footer labels, 110 design units scaled the same way.
        int margin = screenWidth * 110 /ScreenDimens.designWidth;
        courierLabel = (TextView) findViewById(R.id.rootDrawer_footer_courierTv);
        ViewHelper.getInstance().setScaledSize(courierLabel,screenWidth,281,
                -1);
        ViewHelper.getInstance().setMargins(courierLabel,-1,margin,-1,-1);
        courierLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        userLabel = (TextView) findViewById(R.id.rootDrawer_footer_userTv);
        ViewHelper.getInstance().setScaledSize(userLabel,screenWidth,281,
                -1);
        ViewHelper.getInstance().setMargins(userLabel,-1,margin,-1,-1);
        userLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        menuList = (ListView) findViewById(R.id.rootMain_drawer_listView);
        ViewHelper.getInstance().setScaledMargins(menuList,-1,-1,-1,3);
        menuList.setOnItemClickListener(this);

        userInfo = SessionUtil.getInstance().getLoginUserInfo();
        // After a process restart the saved content fragment is put back under "newcontent" and
        // the header is rebuilt for the recorded role; without a saved fragment, the home for the
        // role is shown.
        if(savedInstanceState != null)
        {
            Logger.verbose(tag2,"RootContainerAcitvity onRestoreInstanceState---->BackStackEntryCount===" + getSupportFragmentManager().getBackStackEntryCount());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Uses the "myfragment" key written in onSaveInstanceState.
            Fragment f = getSupportFragmentManager().getFragment(savedInstanceState, "myfragment");
            if(f != null)
            {
                transaction.replace(R.id.rootMain_content_container,f,"newcontent");
                transaction.commit();
                // On the courier page the courier menu is rebuilt; otherwise the user menu with
                // the switch set to user.
                if(userInfo.iIsCourierPage == 1)
                {
                    showCourierHome();
                }
                else
                {
                    refreshHeader(true);
                }
            }
            else
            {
                if(userInfo.iIsCourierPage != 1) {
                    showUserHome();
                }
                else
                {
                    // Passes null as cachedResult.
                    showRoleFragment(true,null);
                }
            }
        }
        else
        {
            if(userInfo.iIsCourierPage != 1) {
                showUserHome();
            }
            else
            {
                showRoleFragment(true,null);
            }
        }

        // Receivers come after the first content is set, so a broadcast handled early finds the
        // views and userInfo already in place.
        registerReceivers();
        // Attempts a token upload at every creation; it sends only if the token or language
        // changed.
        uploadPushToken();

        // The footer holds the role switch; blocking the parent's interception between down and up
        // keeps the drawer from taking the gesture as a drag. The event is still passed to the
        // footer's own handler and always consumed.
        footerView.setOnTouchListener((v, event) -> {
            // Keep the parent from intercepting touches on the footer while pressed
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ViewGroup parent = (ViewGroup) v.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ViewGroup parent = (ViewGroup) v.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }
            v.onTouchEvent(event);
            return true;
        });
    }

    /**
     * Unregisters receivers and clears the stored flags and home poster preferences tied to this
     * screen.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.info(tag2,tag2+"  onDestroy()");
        unregisterReceivers();
        PrefStore.setClosedShown(false);
        PrefStore.clearHomePoster();
    }

    /**
     * Stores the row's id, not its position, because the two menus put different pages at the same
     * position; the page opens in onDrawerClosed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if(menuList.getAdapter() == null)
        {
            return;
        }
        drawerMenuID = (int) menuList.getAdapter().getItemId(position);
        Logger.info(tag2,"onItemClick drawerMenuID====" + drawerMenuID);
        setDrawerOpen(false);
    }

    /**
     * Stopping the poll here means no dot requests run while the screen is not in front.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.info(tag2,tag2+"  onPause()");
        stopDotPolling();
        CommonUtil.pauseStatistics(this);
    }

    /**
     * Forwards permission results to every attached fragment, logging and skipping any fragment
     * that throws, like onActivityResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        Logger.info(tag2,"onRequestPermissionsResult:" + requestCode + "resultCode" + requestCode);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments)
            {
                try
                {
                    fragment.onRequestPermissionsResult(requestCode, permissions,grantResults);
                }catch (java.lang.Exception e)
                {
                    Logger.debug(tag2,"onRequestPermissionsResult error exception!" + e.getMessage());
                }

            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.info(tag2,tag2+"  onResume()");
        // Registers this instance as the current activity, then starts polling (which checks at
        // once) and requests the poster if none has been handled yet.
        ExpressApplication.getInstance().setCurrentActivity(this);
        startDotPolling();
        requestPosterImage();
        CommonUtil.resumeStatistics(this);
    }

    /**
     * Saves the "newcontent" fragment under "myfragment" before the base class saves state, so
     * onCreate can restore that exact page.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("newcontent");
        Logger.verbose(tag2,"RootContainerActivity onSaveInstanceState myfragment=====" + myFragment);
        if(myFragment != null) {
            getSupportFragmentManager().putFragment(outState,"myfragment",myFragment);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.info(tag2,tag2+"  onStart()");
//                记录App处于激活状态
        SharedPreferences.Editor editor1 = getSharedPreferences(APP_STATE_KEY,0).edit();
        editor1.putBoolean(ROOT_ACTIVE_KEY,true);
        editor1.apply();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.info(tag2,tag2+"  onStop()");
//                记录App处于非激活状态
        SharedPreferences.Editor editor1 = getSharedPreferences(APP_STATE_KEY,0).edit();
        editor1.putBoolean(ROOT_ACTIVE_KEY,false);
        editor1.apply();
    }
}
