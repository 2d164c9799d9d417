/*
 * Shows a fixed web page inside the help-detail layout. The toolbar title comes from the fragment
 * arguments, and the back button pops the fragment. The page runs with JavaScript and gets a
 * bridge named "android", whose jumpApplyCourier call sends a local broadcast and finishes the
 * host activity. DetailWebClient shows a loading indicator when each page starts and hides it when
 * the page finishes. The WebView is stopped, destroyed and dropped in onDestroyView.
 */
package com.valderix.fro.helpCenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;

public class WebUrlDetail extends BaseFragment implements View.OnClickListener {
    private ContentHost navigator;
    private View rootView;
    private WebView webView;

    /**
     * Read in onCreate from the "naviTitle" argument. It stays null when no arguments were set,
     * which leaves the title empty.
     */
    private String naviTitle;

    private String tag = WebUrlDetail.class.getSimpleName();
    /**
     * The page loaded when the view is created, and loaded again by DetailWebClient when it
     * overrides a navigation.
     */
    private String detailUrl = "http://delivery.example/web/application";  //申请快递员

    /**
     * Builds the argument Bundle that onCreate reads. Its only key is "naviTitle".
     */
    public static Bundle createArguments(String title) {
        Bundle args = new Bundle();
        args.putString("naviTitle", title);
        return args;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.helpItem_detail_naviLeftBtn:{
                 navigator.popFragment();
                 break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            naviTitle = getArguments().getString("naviTitle");
        }
        if (navigator == null) {
            navigator = (ContentHost) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.help_item_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.helpItem_detail_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button backBtn = (Button) rootView.findViewById(R.id.helpItem_detail_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledPadding(backBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        backBtn.setOnClickListener(this);

        TextView midTv = (TextView) rootView.findViewById(R.id.helpItem_detail_naviMidTv);
        midTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        // The shared layout also holds a list view, which is hidden here so the web view takes its
        // place.
        View listView = rootView.findViewById(R.id.helpItem_detail_expandListView);
        listView.setVisibility(View.GONE);

        webView = (WebView) rootView.findViewById(R.id.helpItem_detail_webView);
        webView.setVisibility(View.VISIBLE);

        midTv.setText(naviTitle);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled for the page to call the "android" bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        webView.setWebViewClient(new DetailWebClient());
        webView.loadUrl(detailUrl);
        // Page scripts see the bridge as the "android" object. Only its @JavascriptInterface
        // methods can be called from them.
        webView.addJavascriptInterface(new ApplyCourierBridge(), "android");
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check lets this run safely if the view is torn down before onViewCreated
        // assigned the WebView. Setting the field to null afterwards marks the destroyed view as
        // gone.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    class ApplyCourierBridge {
        //网页调用：发送申请快递员广播并关闭当前界面
        @JavascriptInterface
        public void jumpApplyCourier(String msg) {
            Logger.verbose("adapter", "msg===" + msg);
            // The broadcast carries no extras, so receivers learn only the action. finish then
            // closes the whole host activity, not just this fragment.
            Intent intent = new Intent("com.valderix.fro.webApplyCourier");
            LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).sendBroadcast(intent);
            getActivity().finish();
        }
    }

    private class DetailWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The base class decision is returned unchanged. When it is true, the view loads
            // detailUrl instead of the requested address.
            boolean result = super.shouldOverrideUrlLoading(view, url);
            Logger.verbose("adapter", "result===" + result);
            if (result) {
                view.loadUrl(detailUrl);
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The loading indicator is anchored in rootView by its root id and removed again in
            // onPageFinished.
            showLoading(rootView, R.id.helpItem_detail_rootView);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideLoading();
            super.onPageFinished(view, url);
        }
    }
}
