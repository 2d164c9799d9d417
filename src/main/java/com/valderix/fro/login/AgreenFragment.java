/*
 * Shows the user agreement page in a WebView under a toolbar with a back button. onCreateView
 * inflates the layout and keeps its root in rootView. onViewCreated styles the toolbar, back
 * button and title, then loads termsUrl through a client that shows the loading overlay when a
 * page starts and hides it when it finishes. Tapping the back button finishes the host activity
 * with an exit-to-bottom animation.
 */
package com.valderix.fro.login;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.ViewHelper;

/**
 * 用户委托协议
 */
public class AgreenFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreateView and read by onViewCreated and by the web client's showLoading call, so
     * the client only works once the view exists.
     */
    private View rootView;
    //用户协议地址
    private String termsUrl = "http://app.example/terms/user.htm";

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.userAgree_navi_leftBtn:
                getActivity().finish();
                // This must come after finish() to apply to that transition. The 0 gives the
                // screen being revealed no enter animation, and the closing one slides out with
                // exit_to_bottom.
                getActivity().overridePendingTransition(0, R.anim.exit_to_bottom);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sign_user_agree, container,
                false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //toolbar
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.userAgree_toolbar);
        ViewStyles.applyAppBarStyle(toolbar);
        //导航栏
        Button naviBackBtn = (Button) rootView.findViewById(R.id.userAgree_navi_leftBtn);
        ViewHelper.getInstance().setBackgroundRes(naviBackBtn,R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(naviBackBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(naviBackBtn,ScreenDimens.scaledMargin,-1,ScreenDimens.scaledMargin,-1);
        naviBackBtn.setOnClickListener(this);
        TextView naviTitleTv = (TextView) rootView.findViewById(R.id.userAgree_navi_midTv);
        naviTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        //协议
        WebView agreementWebView = (WebView) rootView.findViewById(R.id.userAgree_webView);
        ViewHelper.getInstance().setScaledSize(agreementWebView, screenWidth, 650, -1);
        // The client is attached before loadUrl so that the first page's start and finish
        // callbacks already drive the loading overlay.
        agreementWebView.setWebViewClient(new AgreementWebViewClient());
        agreementWebView.loadUrl(termsUrl);
    }
    //处理协议webView
    private class AgreementWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the overlay that onPageStarted showed, so every start is paired with a finish.
            hideLoading();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the overlay over the userAgree_main_rootView view inside rootView. It runs
            // again for each page start, including later navigations inside the WebView.
            showLoading(rootView, R.id.userAgree_main_rootView);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean out = super.shouldOverrideUrlLoading(view, url);
            if (out) {
                view.loadUrl(termsUrl);
            }
            return out;
        }
    }
}
