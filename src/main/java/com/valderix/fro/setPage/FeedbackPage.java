/*
 * Lets the user type feedback and post it to the server with the app version. submitFeedback
 * checks the length, fills in the version once, shows a blocking overlay and sends "postfeedback".
 * onSuccess shows a success toast and pops this page; onError hides the overlay and shows a
 * failure toast. The request is cancelled when the fragment is destroyed, and the soft keyboard is
 * hidden when its view goes.
 */
package com.valderix.fro.setPage;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.ViewHelper;

import java.util.HashMap;

public class FeedbackPage extends BaseFragment implements View.OnClickListener,WebUtil.ResultListener{
    private View rootView;

    private ContentHost container;
    private EditText contentEdit;

    /**
     * Touch-blocking overlay shown while the post is in flight.
     */
    private View progressView;

    /**
     * Filled on the first valid submit and reused for later attempts; null means the version has
     * not been read yet.
     */
    private String appVersionName;
    private int appVersionCode;



    /**
     * Creates a new page with no arguments.
     */
    public static FeedbackPage newInstance(){
        return new FeedbackPage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.feedback_navi_leftImv:
                container.popFragment();
                break;
            case R.id.feedback_main_okBtn:
                submitFeedback();
                break;
        }
    }

    @Override
    public void onError(String AFunctionName, int AResultStatus, int ASubStatus, String AErrorMsg) {
        this.hideLoading();
        progressView.setVisibility(View.GONE);
        ViewHelper.getInstance().showToast(getString(R.string.feedback_send_fail));
    }

    @Override
    public void onSuccess(String AFunctionName, String aJSONString) {
        this.hideLoading();
        if(AFunctionName.equals("postfeedback")){
            ViewHelper.getInstance().showToast(getString(R.string.feedback_send_success));
            container.popFragment();
        }
    }

    void submitFeedback(){
        String content=contentEdit.getEditableText().toString();
        // More than 200 characters is rejected, with the count in the message (215 characters
        // shows 215); exactly 200 is sent.
        if(content.length()>200){
            ViewHelper.getInstance().showToast(getString(R.string.feedback_char_number_outrange,content.length()));
            return;
        }
        // Empty input is rejected; text made only of spaces has a length above 0 and passes.
        if(content.length()<1){
            ViewHelper.getInstance().showToast(getString(R.string.feedback_char_number_tooshort));
            return;
        }
        // Name and code are read together, so a non-null name means the code is filled too.
        if(appVersionName==null){
            appVersionName=CommonUtil.getVersionName(getContext());
            appVersionCode=CommonUtil.getVersionCode(getContext());
        }

        this.showLoading(rootView,R.id.feedback_main_matchUtilView);
        progressView.setVisibility(View.VISIBLE);
        HashMap<String,String> params=new HashMap<>();
        params.put("content",content);
        // The version tag has the form Android_<name>_(<code>), using the installed version name
        // and code.
        params.put("version","Android_"+appVersionName+"_("+appVersionCode+")");

        webUtil.sendRequest("postfeedback",params,null,true,true,this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(container==null){
            container= (ContentHost) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.set_feedback_page,container,false);
        Toolbar toolbar=rootView.findViewById(R.id.feedback_navi_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar,screenWidth,-1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        ImageView leftImv=rootView.findViewById(R.id.feedback_navi_leftImv);
        ViewHelper.getInstance().setScaledSize(leftImv,screenWidth,64,64);
        ViewHelper.getInstance().setBackgroundRes(leftImv,R.drawable.ic_back);
        leftImv.setOnClickListener(this);
        ViewHelper.getInstance().setMargins(leftImv, ScreenDimens.scaledMargin,-1,-1,-1);

        TextView middleTv=rootView.findViewById(R.id.feedback_navi_middleTv);
        middleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp40);

        TextView descriptionTv=rootView.findViewById(R.id.feedback_main_topDescriTv);
        descriptionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(descriptionTv,screenWidth,600,-1);
        descriptionTv.setMinHeight(ScreenDimens.scaleWidth(280));

        contentEdit=rootView.findViewById(R.id.feedback_main_editTv);
        contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(contentEdit,screenWidth,550,-1);
        contentEdit.setMinHeight(ScreenDimens.scaleWidth(80));
        contentEdit.setBackgroundResource(R.drawable.common_edit_bg);
        contentEdit.setPadding(ScreenDimens.scaledPadding,0,ScreenDimens.scaledPadding,0);


        Button postBtn=rootView.findViewById(R.id.feedback_main_okBtn);
        postBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(postBtn,screenWidth,550,100);
        ViewHelper.getInstance().setScaledMargins(postBtn,-1,80,-1,-1);
        postBtn.setBackgroundResource(R.drawable.common_green_btn);
        postBtn.setOnClickListener(this);

        // Kept as a field so submitFeedback can show it and onError can hide it.
        progressView=rootView.findViewById(R.id.feedback_main_matchUtilView);
        // The overlay swallows all touches while the feedback is being sent
        progressView.setOnTouchListener((AView, AEvent) -> true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending post when the fragment is destroyed.
        webUtil.cancelRequests("postfeedback");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the soft keyboard for this page's root view as the view is torn down.
        CommonUtil.setSoftInputVisible(getContext(),false,rootView);
    }
}
