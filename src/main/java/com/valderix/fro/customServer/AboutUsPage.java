/*
 * Static "about us" screen: a toolbar with a back icon, a logo, a content text and a company text,
 * each sized and placed through ViewHelper against the screen width inherited from BaseFragment.
 * The back icon asks the host activity, which is taken as a ContentHost in onCreate, to pop the
 * current fragment.
 */
package com.valderix.fro.customServer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.ViewHelper;

public class AboutUsPage extends BaseFragment implements View.OnClickListener{
    /**
     * Set in onCreate by casting the activity. The host activity must implement ContentHost, or
     * the cast throws.
     */
    private ContentHost host;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aboutUs_navi_leftImv:
                // In ModalActivityContainer this pops one back-stack entry, or runs the activity's
                // back handling when the stack is empty.
                host.popFragment();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager attaches the
        // returned view to the container itself.
        View rootView = inflater.inflate(R.layout.drawer_aboutus_page, container, false);
        Toolbar toolbar=(Toolbar)rootView.findViewById(R.id.aboutUs_main_toolbar);
        // Size values go through ViewHelper's scaling against screenWidth, so the layout scales
        // with the device width. Text sizes come from ScreenDimens in raw pixels.
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        ImageView backImv=(ImageView)rootView.findViewById(R.id.aboutUs_navi_leftImv);
        ViewHelper.getInstance().setScaledSize(backImv,screenWidth,64,64);
        ViewHelper.getInstance().setBackgroundRes(backImv,R.drawable.ic_back);
        backImv.setOnClickListener(this);
        ViewHelper.getInstance().setMargins(backImv, ScreenDimens.scaledMargin,-1,-1,-1);

        TextView titleTv=(TextView)rootView.findViewById(R.id.aboutUs_navi_midTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        View mainLayout=rootView.findViewById(R.id.aboutUs_main_layout);
        ViewHelper.getInstance().setScaledSize(mainLayout,screenWidth,690,-1);
        ViewHelper.getInstance().setScaledMargins(mainLayout,-1,30,-1,-1);

        ImageView logoImv=(ImageView)rootView.findViewById(R.id.aboutUs_logo_imv);
        ViewHelper.getInstance().setScaledSize(logoImv,screenWidth,690,346);
        ViewHelper.getInstance().setBackgroundImage(logoImv,R.drawable.drawer_aboutus_logo);

        TextView contentTv=(TextView)rootView.findViewById(R.id.aboutUs_contentTv);
        ViewHelper.getInstance().setScaledSize(contentTv,screenWidth,600,-1);
        contentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        // Minimum height is scaled by screen width through ScreenDimens, so short content still
        // keeps the logo and company text apart.
        contentTv.setMinHeight(ScreenDimens.scaleWidth(500));
        ViewHelper.getInstance().setScaledMargins(contentTv,-1,10,-1,-1);

        TextView companyTv=(TextView)rootView.findViewById(R.id.aboutUs_companyTv);
        companyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        Space bomSpace=(Space)rootView.findViewById(R.id.aboutUs_bomSpace);
        ViewHelper.getInstance().setScaledSize(bomSpace,screenWidth,-1,30);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns the host only when it has not been set yet.
        if (host == null) {
            host = (ContentHost) getActivity();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
