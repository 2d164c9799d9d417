/*
 * Shows the courier-application failure screen: a menu button, a logo, a remote image, the
 * rejection reason and a retry button. newInstance packs six strings into the fragment arguments,
 * onCreate unpacks them into fields, and onCreateView builds and sizes the views and puts the
 * reason text into its TextView. Pressing retry shows an agreement dialog built from the stored
 * agreement title and content. Confirming that dialog swaps in a CourierApplyInfo page, which
 * receives the agreement and delivery strings. The hosting activity, cast to ContentHost, opens
 * the drawer and performs the fragment replacement.
 */
package com.valderix.fro.applyCourier;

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
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.ResultStateMain;

/**
 * 申请失败提示页
 */
public class CourierAppliedFail extends BaseFragment implements View.OnClickListener{

    private String tag = CourierAppliedFail.class.getSimpleName();
    /**
     * Set once in onCreate from the hosting activity; the cast throws ClassCastException if that
     * activity does not implement ContentHost.
     */
    private ContentHost host;
    private String imgUrl;

    /**
     * Created on the first retry click and reused after that, so its listener is attached only
     * once and later clicks reopen the same dialog.
     */
    private CourierAgreementDialog retryDialog;
    private String reasonDescription;

    /**
     * These four fields are filled in onCreate and are only passed on, to the retry dialog and to
     * the next page; they stay null when no arguments were set.
     */
    private String agreementTitle;
    private String agreementContent;
    private String deliverTitle;
    private String deliverContent;

    /**
     * Stores the values under argument keys that onCreate reads back. The keys are spelled exactly
     * as written here (resonDescri, agreenmentTile and so on), so both places must change together
     * or the field comes back null.
     */
    public static CourierAppliedFail newInstance(String imgUrl, String reasonDescri,
                                                 String argeenmentTile, String argeenmentContent,
                                                 String deliverTitle, String deliverContent) {

        CourierAppliedFail fail = new CourierAppliedFail();
        Bundle bundle = new Bundle();
        bundle.putString("imgUrl", imgUrl);
        bundle.putString("resonDescri", reasonDescri);
        bundle.putString("agreenmentTile", argeenmentTile);
        bundle.putString("agreenmentContent", argeenmentContent);

        bundle.putString("deliverTitle", deliverTitle);
        bundle.putString("deliverContent", deliverContent);
        fail.setArguments(bundle);
        return fail;
    }

    /**
     * Links the retry dialog to the next step; cancelling does nothing and leaves this page on
     * screen.
     */
    private CourierAgreementDialog.AgreementListener retryListener = new CourierAgreementDialog.AgreementListener() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onConfirm() {
            // Passes the agreement and delivery strings on, so the apply page gets the same texts
            // this page was created with.
            CourierApplyInfo applyInfo = CourierApplyInfo.newInstance(ResultStateMain.stateCodeN,
                    agreementTitle, agreementContent, deliverTitle, deliverContent, true);
            host.replaceFragment(applyInfo,true,true,false);
        }
    };



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.applied_failed_naviLeftBtn:
                host.setDrawerOpen(true);
                break;

            case R.id.applied_failed_applyBtn:
                // The event is tracked before the dialog is shown, so every retry tap is counted,
                // including taps whose dialog is later cancelled.
                CommonUtil.trackEvent("Drawer_applyCourier_failedRetry", null);
                if (null == retryDialog) {
                    retryDialog = new CourierAgreementDialog(getContext(),agreementTitle,agreementContent,true);
                    retryDialog.setListener(retryListener);
                }
                retryDialog.show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(null == host) {
            host = (ContentHost) getActivity();
        }

        // Without arguments all six fields stay null, and the reason TextView later gets null,
        // which TextView shows as empty text.
        if (getArguments() != null){
            imgUrl = getArguments().getString("imgUrl");
            reasonDescription = getArguments().getString("resonDescri");

            agreementTitle = getArguments().getString("agreenmentTile");
            agreementContent = getArguments().getString("agreenmentContent");

            deliverTitle = getArguments().getString("deliverTitle");
            deliverContent = getArguments().getString("deliverContent");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the returned view is handed back to the fragment
        // framework, which attaches it.
        View inflate = inflater.inflate(R.layout.courier_root_applied_failed, container, false);

        Toolbar toolbar = (Toolbar) inflate.findViewById(R.id.applied_failed_toolbar);
        // All sizes are computed by ViewHelper against screenWidth, which comes from BaseFragment.
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth,
                -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button leftBtn = (Button) inflate.findViewById(R.id.applied_failed_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(leftBtn, R.drawable.ic_menu);
        //返回按钮缩放此参考高度，看图标大小
        ViewHelper.getInstance().setScaledSize(leftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(leftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        leftBtn.setOnClickListener(this);

        ImageView naviMiddImv = (ImageView) inflate.findViewById(R.id.applied_failed_naviMiddleImv);
        //中间头部图标缩放参考比例
        ViewHelper.getInstance().setScaledSize(naviMiddImv, screenWidth, 80, 86);
        ViewHelper.getInstance().setBackgroundImage(naviMiddImv, R.drawable.ic_logo);

        View containerView = inflate.findViewById(R.id.applied_failed_contentView);
        ViewHelper.getInstance().setScaledSize(containerView, screenWidth, 600, -1);

        /**第二块内容部分*/
        //顶部图标内容
        ImageView imageView = (ImageView) inflate.findViewById(R.id.applied_failed_topIconImv);
        ViewHelper.getInstance().setScaledSize(imageView, screenWidth, 550, 440);
        ViewHelper.getInstance().setScaledMargins(imageView, -1, 25, -1, -1);
        // The top picture is loaded from imgUrl through Glide rather than from a local resource,
        // so it appears once loading finishes.
        GlideUtil.loadUrlImage(getContext(), imgUrl).into(imageView);

        //提示文字
        TextView descriTv = (TextView) inflate.findViewById(R.id.applied_failed_descriTv);
        ViewHelper.getInstance().setScaledSize(descriTv, screenWidth, 550, 80);
        descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        //失败原因
        TextView resonTv = (TextView) inflate.findViewById(R.id.applied_failed_resonTv);
        ViewHelper.getInstance().setScaledSize(resonTv, screenWidth, 550, -1);
        resonTv.setMinHeight(ScreenDimens.scaleWidth(100));
        resonTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //提交按钮
        Button appliedBtn = (Button) inflate.findViewById(R.id.applied_failed_applyBtn);
        ViewHelper.getInstance().setScaledSize(appliedBtn, screenWidth, 550, 85);
        appliedBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        appliedBtn.setBackgroundResource(R.drawable.common_green_btn);
        appliedBtn.setOnClickListener(this);

        /**尾部包容块*/
        View bottomUtilView = inflate.findViewById(R.id.applied_failed_bomUtilView);
        ViewHelper.getInstance().setScaledSize(bottomUtilView, screenWidth, 550, 60);

        /**
         * 加入真实参数
         */
        resonTv.setText(reasonDescription);

        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
