/*
 * Shows a web page for a notification. The URL and toolbar title come from the arguments set in
 * newInstance, and onCreateView loads the URL into a WebView with JavaScript and built-in zoom
 * turned on. PosterWebViewClient shows the loading indicator when a page starts and hides it when
 * the page finishes, and onDestroyView stops and destroys the WebView.
 */
package com.valderix.fro.notiPage;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;

public class NotiDetailPoster extends BaseFragment{
    private String tag = NotiDetailPoster.class.getSimpleName();
    private ContentHost container;
    private View rootView;
    private WebView webView;
    private String title;
    /**
     * Empty until onCreate reads the argument; it stays empty when the fragment has no arguments.
     */
    private String webUrl = "";
    private int notiId;

    /**
     * The argument keys must match the ones read in onCreate.
     */
    public static NotiDetailPoster newInstance(String aTitle, int aNotiId, String aWebUrl){
        NotiDetailPoster fragment = new NotiDetailPoster();
        Bundle bundle = new Bundle();
        bundle.putInt("notiItem", aNotiId);
        bundle.putString("title", aTitle);
        bundle.putString("webUrl", aWebUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState){
        super.onCreate(aSavedInstanceState);
        if (container == null) {
            // The cast fails unless the host activity implements ContentHost.
            container = (ContentHost)getActivity();
        }
        if (getArguments() != null){
            notiId = getArguments().getInt("notiItem");
            title = getArguments().getString("title");
            webUrl = getArguments().getString("webUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle SavedInstanceState){
        rootView = inflater.inflate(R.layout.drawer_noti_detail_poster, container, false);
        //绑定控件
        Toolbar naviLayout = (Toolbar)rootView.findViewById(R.id.notiPage_posterDetail_toolbar);
        ViewHelper.getInstance().setScaledSize(naviLayout, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(naviLayout);

        ImageView naviLeftBtn = (ImageView) rootView.findViewById(R.id.notiPage_posterDetail_naviLeftBtn);
        ViewHelper.getInstance().setScaledSize(naviLeftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(naviLeftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        ViewHelper.getInstance().setBackgroundRes(naviLeftBtn, R.drawable.ic_back);
        naviLeftBtn.setOnClickListener(clickListener);

        TextView naviMidTv = (TextView) rootView.findViewById(R.id.notiPage_posterDetail_naviMidTv);
        naviMidTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        webView = (WebView) rootView.findViewById(R.id.notiPage_posterDetail_webView);
        webView.setVisibility(View.VISIBLE);

        // title is already filled at this point because onCreate runs before onCreateView.
        naviMidTv.setText(title);
        WebSettings webSettings = webView.getSettings();
        //开启JS
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // The client is set before loadUrl, so the very first load already shows the loading
        // indicator.
        webView.setWebViewClient(new PosterWebViewClient());
        webView.loadUrl(webUrl);
        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if (webUtil != null) {
            webUtil.cancelRequests("getnotificationinfo");
        }
        // Stopping and then destroying releases the WebView; setting the field to null keeps a
        // later pass from touching the destroyed instance.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Only the back button is wired; it pops this fragment off the host.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.notiPage_posterDetail_naviLeftBtn:
                    container.popFragment();
                    break;
            }
        }
    };

    private class PosterWebViewClient extends WebViewClient{

        @Override
        public void onPageFinished(WebView view, String url) {

            // Pairs with the showLoading call in onPageStarted, so the indicator covers the page
            // only while a load is in progress.
            hideLoading();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoading(rootView, R.id.notiPage_posterDetail_rootView);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The base WebViewClient returns false, which lets the WebView follow the link itself;
            // only a true result would reload the original webUrl in place of the requested page.
            boolean result =  super.shouldOverrideUrlLoading(view, url);
            Logger.debug(tag, "result===" + result);
            if (result){
                view.loadUrl(webUrl);
            }
            return result;
        }
    }
}
