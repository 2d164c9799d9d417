/*
 * Shows the installed version, a link to the feedback page and, when the server reports a newer
 * build, an update button. onCreateView sizes the layout, fills in the current version name and at
 * once requests "getappversion". onSuccess compares the returned iVersionCode with the installed
 * version code. Only when the server code is larger does it reveal the new-version view and the
 * update button, labelled with the server's version name. One onClick routes the back image, the
 * feedback row and the update button; the request is cancelled in onDestroy.
 */
package com.valderix.fro.setPage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.google.gson.Gson;

import java.util.HashMap;

public class AppVersionPage extends BaseFragment implements View.OnClickListener,WebUtil.ResultListener{

    private final String TAG=AppVersionPage.class.getName();

    /**
     * Made visible by onSuccess when the server reports a newer version code.
     */
    private View newVersionView;
    private ContentHost container;
    /**
     * Its text and visibility are set only when a newer version is found.
     */
    private Button updateButton;

    /**
     * Creates a new page with no arguments.
     */
    public static AppVersionPage newInstance(){
        return new AppVersionPage();
    }

    /**
     * Dispatches by view id: back pops this page, the feedback row pushes FeedbackPage, and the
     * update button opens the apk URL.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.appVersion_navi_leftImv:
                container.popFragment();
                break;
            case R.id.appVersion_feedback_layout:
                container.replaceFragment(FeedbackPage.newInstance(),true,true,false);
                break;
            case R.id.appVersion_update_button:
                // Hands the apk URL to whatever app handles ACTION_VIEW for it; startActivity
                // throws ActivityNotFoundException if no app can.
                Uri uri=Uri.parse(ScreenDimens.apkUrl);
                Intent data=new Intent(Intent.ACTION_VIEW,uri);
                startActivity(data);
                break;
        }
    }

    @Override
    public void onError(String AFunctionName, int AResultStatus, int ASubStatus, String AErrorMsg) {

    }

    @Override
    public void onSuccess(String AFunctionName, String aJSONString) {
        Logger.log(TAG,"JSON:"+aJSONString);
        if(AFunctionName.equals("getappversion")){
            Gson gson=new Gson();
            ResultData.getAppversionResult getappversion=gson.fromJson(aJSONString,ResultData.getAppversionResult.class);
            // The comparison is strict: a server code of 12 against an installed 11 shows the
            // button, while 11 against 11 leaves the update views as laid out.
            if(getappversion.iVersionCode>CommonUtil.getVersionCode(getContext())){
                newVersionView.setVisibility(View.VISIBLE);
                this.updateButton.setVisibility(View.VISIBLE);
                this.updateButton.setText(getString(R.string.aboutus_update_version,getappversion.iVersionName));
            }

        }
    }

    //调用版本检查的接口
    public void loadAppVersion(){
        // Sends an empty parameter map; the result comes back to this fragment's onSuccess or
        // onError.
        HashMap<String,String> params=new HashMap<>();
        webUtil.sendRequest("getappversion",params,null,true,true,this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ContentHost, or this cast throws ClassCastException.
        if(container==null){
            container= (ContentHost) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.set_appversion_page,container,false);
        Toolbar toolbar=rootView.findViewById(R.id.appVersion_main_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar,screenWidth,-1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        ImageView leftImv=rootView.findViewById(R.id.appVersion_navi_leftImv);
        ViewHelper.getInstance().setScaledSize(leftImv,screenWidth,64,64);
        ViewHelper.getInstance().setBackgroundRes(leftImv,R.drawable.ic_back);
        leftImv.setOnClickListener(this);
        ViewHelper.getInstance().setMargins(leftImv, ScreenDimens.scaledMargin,-1,-1,-1);

        TextView midTv=rootView.findViewById(R.id.appVersion_navi_midTv);
        midTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp40);

        ImageView logoImv=rootView.findViewById(R.id.appVersion_logo_imv);
        ViewHelper.getInstance().setScaledSize(logoImv,screenWidth,150,150);
        ViewHelper.getInstance().setScaledMargins(logoImv,-1,80,-1,30);
        ViewHelper.getInstance().setBackgroundImage(logoImv,R.mipmap.ic_launcher);

        TextView currentVersionTv=rootView.findViewById(R.id.appVersion_current_verisonTv);
        currentVersionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        currentVersionTv.setMinHeight(ScreenDimens.scaleWidth(66));
        ViewHelper.getInstance().setScaledMargins(currentVersionTv,-1,-1,-1,60);


        newVersionView=rootView.findViewById(R.id.appVersion_update_newView);
        TextView updateTitleTv=rootView.findViewById(R.id.appVersion_update_titleTv);
        updateTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        updateTitleTv.setMinHeight(ScreenDimens.scaleWidth(110));
        ViewHelper.getInstance().setMargins(updateTitleTv,ScreenDimens.scaledPadding,-1, 10,-1);

        TextView newVersionTv=rootView.findViewById(R.id.appVersion_update_newImv);
        newVersionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(newVersionTv,screenWidth,80,35);
        newVersionTv.setBackgroundResource(R.drawable.common_green_btn);
        updateButton=rootView.findViewById(R.id.appVersion_update_button);
        updateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        ViewHelper.getInstance().setMargins(updateButton,-1,-1,
                ScreenDimens.scaledPadding,-1);
        ViewHelper.getInstance().recycleBackground(updateButton);
        updateButton.setOnClickListener(this);

        rootView.findViewById(R.id.appVersion_feedback_layout).setOnClickListener(this);
        TextView feedbackTitle=rootView.findViewById(R.id.appVersion_feedback_titleTv);
        feedbackTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        feedbackTitle.setMinHeight(ScreenDimens.scaleWidth(110));
        ViewHelper.getInstance().setMargins(feedbackTitle,ScreenDimens.scaledPadding,-1,-1,-1);
        ImageView feedbackArrow=rootView.findViewById(R.id.appVersion_feedback_arrowImv);
        feedbackArrow.setBackgroundResource(R.drawable.ic_arrow_dark_selector);
        ViewHelper.getInstance().setScaledSize(feedbackArrow,screenWidth,64,64);
        ViewHelper.getInstance().setMargins(feedbackArrow,-1,-1,ScreenDimens.scaledPadding,-1);

        View line2=rootView.findViewById(R.id.appVersion_main_line2);
        View line3=rootView.findViewById(R.id.appVersion_main_line3);
        View line4=rootView.findViewById(R.id.appVersion_main_lineFour);
        ViewHelper.getInstance().setScaledSize(line2,screenWidth,-1, ScreenDimens.dp60);
        ViewHelper.getInstance().setScaledSize(line3,screenWidth,-1, ScreenDimens.dp60);
        ViewHelper.getInstance().setScaledSize(line4,screenWidth,-1, ScreenDimens.dp60);

        // The installed version name from CommonUtil is formatted into the set_current_version
        // string.
        String versionStr=getString(R.string.set_current_version,CommonUtil.getVersionName(getContext()));

        currentVersionTv.setText(versionStr);

        // The check starts on every view creation, so the update state is worked out again each
        // time the view is built.
        this.loadAppVersion();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending version check when the fragment is destroyed.
        webUtil.cancelRequests("getappversion");
    }
}
