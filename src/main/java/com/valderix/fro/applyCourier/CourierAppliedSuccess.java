/*
 * Shows the screen after a successful courier application and leads the user on to the study page.
 * It reuses the failure page's layout and view ids, then overrides the message, its colour, the
 * guide text and the button label with success strings. Tapping the button shows a progress
 * spinner and replaces this fragment with CourierStudyPage through the host. onResume hides the
 * spinner again, so it is cleared when the user comes back to this page. The menu button opens the
 * host's drawer.
 */
package com.valderix.fro.applyCourier;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.ViewHelper;

/**
 * applyCourier申请成功引导页
 */
public class CourierAppliedSuccess extends BaseFragment implements View.OnClickListener{

    private String tag = CourierAppliedSuccess.class.getSimpleName();
    /**
     * Taken from the hosting activity in onCreate; that activity must implement ContentHost or the
     * cast fails.
     */
    private ContentHost host;
    private String imgUrl;

    /**
     * Found in onCreateView and hidden in onResume; Android runs onCreateView before onResume, so
     * the field is already set when onResume uses it.
     */
    private ProgressBar progressBar;

    /**
     * Only the image URL is passed in; every text on this page comes from string resources.
     */
    public static CourierAppliedSuccess newInstance(String imgUrl) {

        CourierAppliedSuccess fail = new CourierAppliedSuccess();
        Bundle bundle = new Bundle();
        bundle.putString("imgUrl", imgUrl);
        fail.setArguments(bundle);
        return fail;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // These ids belong to the shared failure layout, so the cases match the views this
            // page inflates.
            case R.id.applied_failed_naviLeftBtn:
                host.setDrawerOpen(true);
                break;

            case R.id.applied_failed_applyBtn:
                // The spinner is shown before the replacement starts and stays visible until this
                // page resumes again.
                progressBar.setVisibility(View.VISIBLE);
                CourierStudyPage courierStudyPage = CourierStudyPage.newInstance();
                host.replaceFragment(courierStudyPage,true,false,true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(null == host) {
            host = (ContentHost) getActivity();
        }

        if (getArguments() != null){
            imgUrl = getArguments().getString("imgUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same layout as the failure page; the success look comes only from the setText and
        // setTextColor calls below.
        View inflate = inflater.inflate(R.layout.courier_root_applied_failed, container, false);

        Toolbar toolbar = (Toolbar) inflate.findViewById(R.id.applied_failed_toolbar);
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
        GlideUtil.loadUrlImage(getContext(), imgUrl).into(imageView);

        //提示文字applied_failed_descriTv
        TextView descriTv = (TextView) inflate.findViewById(R.id.applied_failed_descriTv);
        ViewHelper.getInstance().setScaledSize(descriTv, screenWidth, 550, 80);
        descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        descriTv.setText(getString(R.string.courier_apply_ok));
        // Overrides whatever colour the layout gives the title, on every view creation.
        descriTv.setTextColor(Color.parseColor("#49C690"));

        //引导文字
        TextView applyTv = (TextView) inflate.findViewById(R.id.applied_failed_resonTv);
        ViewHelper.getInstance().setScaledSize(applyTv, screenWidth, 550, -1);
        applyTv.setMinHeight(ScreenDimens.scaleWidth(100));
        applyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        // The shared layout's reason view holds the study guide text here, at dp26 rather than the
        // dp30 the failure page uses.
        applyTv.setText(getString(R.string.courier_apply_studyDescri));

        //提交按钮
        Button appliedBtn = (Button) inflate.findViewById(R.id.applied_failed_applyBtn);
        ViewHelper.getInstance().setScaledSize(appliedBtn, screenWidth, 550, 85);
        appliedBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        appliedBtn.setBackgroundResource(R.drawable.common_green_btn);
        appliedBtn.setText(getString(R.string.courier_study_go));
        appliedBtn.setOnClickListener(this);

        // This page also looks up the layout's progress bar, which the failure page leaves
        // untouched.
        progressBar = (ProgressBar) inflate.findViewById(R.id.applied_failed_applyProgressbar);
        ViewHelper.getInstance().setScaledSize(progressBar, screenWidth, 80, 80);

        /**尾部包容块*/
        View bottomUtilView = inflate.findViewById(R.id.applied_failed_bomUtilView);
        ViewHelper.getInstance().setScaledSize(bottomUtilView, screenWidth, 550, 60);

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
        // Hides the spinner shown by the button tap, so returning to this page does not leave it
        // visible.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
