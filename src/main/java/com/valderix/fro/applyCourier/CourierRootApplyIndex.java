/*
 * Shows the entry screen for applying as a courier: a toolbar with a menu button, a header image
 * loaded from a URL, rule text, an apply button and a guide link. newInstance packs six strings
 * into the arguments, onCreate unpacks them and onCreateView binds them, so the keys must match on
 * both sides. The apply button opens an agreement dialog with the accept checkbox; confirming it
 * replaces this fragment with CourierApplyInfo, while the guide link replaces it with
 * CourierGuideMain, both through the ContentHost activity.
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
import com.valderix.fro.helpCenter.CourierGuideMain;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.ResultStateMain;

/**
 * 快递员申请入口
 */

public class CourierRootApplyIndex extends BaseFragment implements View.OnClickListener {

    /**
     * The hosting activity, cast in onCreate; an activity that is not a ContentHost fails there
     * with ClassCastException.
     */
    private ContentHost host;
    private String imgUrl;
    private String ruleDescri;//规则介绍
    private String agreementTitle;//协议标题
    private String agreementContent;//协议内容
    private String deliverTitle;//配送标题
    private String deliverContent;//配送内容

    /**
     * Created on the first apply tap and reused afterwards, so later taps show the same dialog
     * instance.
     */
    private CourierAgreementDialog applyDialog;//申请协议对话框

    private String TAG = CourierRootApplyIndex.class.getSimpleName();

    public static CourierRootApplyIndex newInstance(String imgUrl, String ruleDescri, String agreenmentTile, String agreenmentContent,
                                                    String deliverTitle, String deliverContent) {
        CourierRootApplyIndex fragment = new CourierRootApplyIndex();
        Bundle bundle = new Bundle();
        // Each key written here is read back in onCreate under the same string, including the
        // spelling iRuleDescri; changing one side alone leaves that field null.
        bundle.putString("imgUrl", imgUrl);
        bundle.putString("iRuleDescri", ruleDescri);
        bundle.putString("agreenmentTile", agreenmentTile);
        bundle.putString("agreenmentContent", agreenmentContent);
        bundle.putString("deliverTitle", deliverTitle);
        bundle.putString("deliverContent", deliverContent);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.applyCourier_rootIndex_naviLeftBtn:
                host.setDrawerOpen(true);
                break;
            case R.id.applyCourier_rootIndex_goNextBtn:
                // The event is tracked on every tap, before the dialog is built or shown.
                CommonUtil.trackEvent("Drawer_switch_applyCourier", null);
                //显示申请协议
                if (applyDialog == null) {
                    // showAccept is true, so the user must tick the checkbox before the confirm
                    // button can reach onConfirm.
                    applyDialog = new CourierAgreementDialog(getContext(), agreementTitle, agreementContent, true);
                    applyDialog.setListener(dialogListener);
                }
                applyDialog.show();
                break;
            case R.id.applyCourier_rootIndex_guideBtn:
                //查看快递员指南
                CourierGuideMain fragment = CourierGuideMain.newInstance();
                host.replaceFragment(fragment, true, true, false);
                break;
        }
    }

    //对话框监听事件
    private CourierAgreementDialog.AgreementListener dialogListener = new CourierAgreementDialog.AgreementListener() {
        @Override
        public void onCancel() {
            //点击关闭按钮
        }

        @Override
        public void onConfirm() {
            //阅读并同意协议
            CourierApplyInfo fragment = CourierApplyInfo.newInstance(ResultStateMain.stateCodeN, agreementTitle, agreementContent, deliverTitle, deliverContent, true);
            host.replaceFragment(fragment, true, true, false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once; a later onCreate keeps the first host.
        if (host == null) {
            host = (ContentHost) getActivity();
        }
        // Without arguments all six strings stay null, and the rule text later shows empty.
        if (getArguments() != null) {
            imgUrl = getArguments().getString("imgUrl");
            ruleDescri = getArguments().getString("iRuleDescri");
            agreementTitle = getArguments().getString("agreenmentTile");
            agreementContent = getArguments().getString("agreenmentContent");
            deliverTitle = getArguments().getString("deliverTitle");
            deliverContent = getArguments().getString("deliverContent");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.courier_root_apply_index, container, false);

        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.applyCourier_rootIndex_toolbar);
        ViewHelper.getInstance().setScaledSize(myToolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(myToolbar);

        Button leftBtn = (Button) view.findViewById(R.id.applyCourier_rootIndex_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(leftBtn, R.drawable.ic_menu);
        ViewHelper.getInstance().setScaledSize(leftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(leftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        leftBtn.setOnClickListener(this);

        ImageView middleImv = view.findViewById(R.id.applyCourier_rootIndex_naviMiddleImv);
        ViewHelper.getInstance().setScaledSize(middleImv, screenWidth, 80, 86);
        ViewHelper.getInstance().setBackgroundImage(middleImv, R.drawable.ic_logo);

        View contentView = view.findViewById(R.id.applyCourier_rootIndex_contentView);
        ViewHelper.getInstance().setScaledSize(contentView, screenWidth, 600, -1);

        ImageView topIconImv = (ImageView) view.findViewById(R.id.applyCourier_rootIndex_topIconImv);
        ViewHelper.getInstance().setScaledSize(topIconImv, screenWidth, 550, 440);
        ViewHelper.getInstance().setScaledMargins(topIconImv, -1, 25, -1, -1);
        // The header image is loaded from imgUrl rather than from a drawable.
        GlideUtil.loadUrlImage(getContext(), imgUrl).into(topIconImv);

        TextView descriTv = view.findViewById(R.id.applyCourier_rootIndex_descriTv);
        ViewHelper.getInstance().setScaledSize(descriTv, screenWidth, 550, -1);
        // A minimum height keeps the layout steady when the rule text is short or empty.
        descriTv.setMinHeight(ScreenDimens.scaleWidth(180));
        descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);

        Button goNextBtn = view.findViewById(R.id.applyCourier_rootIndex_goNextBtn);
        goNextBtn.setBackgroundResource(R.drawable.common_green_btn);
        ViewHelper.getInstance().setScaledSize(goNextBtn, screenWidth, 550, 85);
        goNextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
        // The menu, apply and guide views all route to onClick, which tells them apart by id.
        goNextBtn.setOnClickListener(this);

        TextView guideBtn = view.findViewById(R.id.applyCourier_rootIndex_guideBtn);
        ViewHelper.getInstance().setScaledSize(guideBtn, screenWidth, 550, 150);
        guideBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
        ViewHelper.getInstance().recycleBackground(guideBtn);
        guideBtn.setOnClickListener(this);

        // Only the rule text is bound here; the agreement and delivery strings are used only when
        // the dialog or the next screen is opened.
        descriTv.setText(ruleDescri);
        return view;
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
