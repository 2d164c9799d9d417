/*
 * Shows the user's notification list in a fragment and lets the user clear it or open one
 * notification. On view creation it sizes the toolbar and list, then either redraws from the
 * already loaded notiList or requests "getnotificationlist" behind a touch-blocking overlay.
 * onSuccess and onError both hide that overlay; onSuccess also refills notiList and rebuilds the
 * adapter. After a confirmation dialog, the clear button sends "clearnotification", and success
 * empties the list. Arguments from newInstance can name a notification to open at once; onResume
 * does that jump once and then resets the target.
 */
package com.valderix.fro.notiPage;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class NotiPageMain extends BaseFragment implements WebUtil.ResultListener{

    private String TAG=NotiPageMain.class.getSimpleName();
    private View rootView;

    private TextView leftLineView;
    private ListView listView;
    private ImageView emptyView;
    private Button rightButton;
    /**
     * Computed in onViewCreated and passed to the adapter as the width of each row's time column.
     */
    private int leftMargin;
    /**
     * Set after the first successful list fetch. It outlives view recreation, so the page redraws
     * without refetching, and it gates the clear button.
     */
    private boolean loaded;

    /**
     * Reused across loads: cleared and refilled rather than replaced, and handed by reference to
     * each new adapter.
     */
    private ArrayList<ContentData.NotiItemEntity> notiList;

    /**
     * Host activity, cast in onCreate; used for back navigation and for opening detail pages.
     */
    private ContentHost container;

    /**
     * Full-size overlay shown while a request runs and hidden again in both onSuccess and onError.
     */
    private View utilView;


    /**
     * -1 means no pending jump; onResume acts on any other value once and then sets it back to -1.
     */
    private int jumpNotiId=-1;
    private String jumpWebUrl;

    /**
     * Stores the target id and url under the keys that onCreate reads back; a target id of -1
     * means no jump.
     */
    public static NotiPageMain newInstance(int targetNotiId,String iUrl){
        NotiPageMain fragment=new NotiPageMain();
        Bundle args=new Bundle();
        args.putInt("jumpNotiId",targetNotiId);
        args.putString("jumpWebUrl",iUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the overlay and loading indicator before the request; the result callbacks hide both.
     */
    private void loadNotiListWithLoading(){
        utilView.setVisibility(View.VISIBLE);
        this.showLoading(rootView,R.id.notiPage_main_matchParentUtilView);

        HashMap<String,String> params=new HashMap<>();
        webUtil.sendRequest("getnotificationlist",params,null,true,true,this);
    }

    /**
     * Sends the clear request with empty params; the local list is emptied only when onSuccess
     * reports "clearnotification".
     */
    private void clearNotiList(){
        utilView.setVisibility(View.VISIBLE);
        this.showLoading(rootView,R.id.notiPage_main_matchParentUtilView);
        HashMap<String,String> params=new HashMap<>();
        webUtil.sendRequest("clearnotification",params,null,true,true,this);
    }

    /**
     * Builds a new adapter each time instead of updating the old one. The empty image is the
     * opposite of the clear button and side line: only the image shows for an empty or null list,
     * and only the other two for a non-empty one.
     */
    private void refreshNotiViews(){
        NotiItemAdapter itemAdapter=new NotiItemAdapter(notiList,leftMargin);
        listView.setAdapter(itemAdapter);
        if(notiList!=null&&notiList.size()>0){
            emptyView.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
            leftLineView.setVisibility(View.VISIBLE);

        }else{
            emptyView.setVisibility(View.VISIBLE);
            leftLineView.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }
    }


    private View.OnClickListener navClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.notiPage_main_naviLeftBtn:
                    container.popFragment();
                    break;
                case R.id.notiPage_main_naviRightBtn:
                    // The dialog opens only after a load has completed and the list holds at least
                    // one item; otherwise the tap does nothing.
                    if(loaded&&notiList!=null&&notiList.size()!=0){
                        CommonAlertDialog clearWarnDialog=new CommonAlertDialog(getActivity(),false,null,
                                getString(R.string.notiPage_clear_warn),
                                getString(R.string.cancel),getString(R.string.certain));

                        // onLeftClick does nothing here; only onRightClick starts the clear
                        // request.
                        clearWarnDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                            @Override
                            public void onLeftClick() {

                            }

                            @Override
                            public void onRightClick() {
                                clearNotiList();
                            }
                        });
                        clearWarnDialog.show();
                    }
                    break;
            }
        }
    };

    /**
     * Public reload that skips the overlay and loading indicator, unlike loadNotiListWithLoading;
     * the result still passes through onSuccess or onError.
     */
    public void refresh(){
        HashMap<String,String> params=new HashMap<>();
        webUtil.sendRequest("getnotificationlist",params,null,true,true,this);
    }

    @Override
    public void onError(String AFunctionName, int AResultStatus, int ASubStatus, String AErrorMsg) {
        utilView.setVisibility(View.GONE);
        this.hideLoading();
        ErrorHandler.showError(AResultStatus,AErrorMsg);
    }

    @Override
    public void onSuccess(String AFunctionName, String aJSONString) {
        Logger.log(TAG,"aJSONString___"+aJSONString);
        utilView.setVisibility(View.GONE);
        this.hideLoading();
        Gson gson=new Gson();
        // Only the list call is parsed and sets loaded; a null or empty iNotifiList leaves
        // notiList empty rather than null.
        if(AFunctionName.equals("getnotificationlist")){
            ResultData.getNotiListResult getnotificationlist=gson.fromJson(aJSONString,ResultData.getNotiListResult.class);
            loaded=true;
            if(notiList==null){
                notiList=new ArrayList<>();
            }else{
                notiList.clear();
            }
            if(getnotificationlist.iNotifiList!=null&&getnotificationlist.iNotifiList.size()>0){
                notiList.addAll(getnotificationlist.iNotifiList);
            }
            this.refreshNotiViews();
        }else if (AFunctionName.equals("clearnotification")){
            if(notiList==null){
                notiList=new ArrayList<>();
            }else{
                notiList.clear();
            }
            this.refreshNotiViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ContentHost, or this cast throws ClassCastException.
        if(container==null){
            container= (ContentHost) getActivity();
        }
        // Without arguments the defaults stay: jumpNotiId -1 and jumpWebUrl null.
        if(getArguments()!=null){
            jumpNotiId=getArguments().getInt("jumpNotiId",-1);
            jumpWebUrl=getArguments().getString("jumpWebUrl","");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.drawer_noti_main,container,false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the two requests this page sends when its view is torn down, since both callbacks
        // touch views of that layout.
        if(webUtil!=null){
            webUtil.cancelRequests("getnotificationlist",
                    "clearnotification");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the poster detail for the notification id given in the arguments, then resets id
        // and url so a later resume does not jump again.
        if(jumpNotiId!=-1){
            BaseFragment fragment= NotiDetailPoster.newInstance("",jumpNotiId,jumpWebUrl);
            container.replaceFragment(fragment,true,true,false);
            jumpNotiId=-1;
            jumpWebUrl="";
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar=rootView.findViewById(R.id.notiPage_main_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar,screenWidth,-1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        ImageView leftBtn=rootView.findViewById(R.id.notiPage_main_naviLeftBtn);
        ViewHelper.getInstance().setScaledSize(leftBtn,screenWidth,64,64);
        ViewHelper.getInstance().setMargins(leftBtn, ScreenDimens.scaledMargin,-1,ScreenDimens.scaledMargin,-1);
        ViewHelper.getInstance().setBackgroundRes(leftBtn,R.drawable.ic_back);
        leftBtn.setOnClickListener(navClickListener);


        TextView midTv=rootView.findViewById(R.id.notiPage_main_naviMidTv);
        midTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp40);

        rightButton=rootView.findViewById(R.id.notiPage_main_naviRightBtn);
        rightButton.setMinWidth(ScreenDimens.scaleWidth(50));
        ViewHelper.getInstance().setMargins(rightButton, ScreenDimens.scaledMargin,-1,ScreenDimens.scaledMargin,-1);
        ViewHelper.getInstance().recycleBackground(rightButton);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        rightButton.setOnClickListener(navClickListener);

        // Places a 680-unit-wide design block centred, plus 110 units. If designWidth were 750,
        // this gives (750-680)/2+110 = 145 design units, which scaleWidth turns into pixels.
        leftMargin= ScreenDimens.scaleWidth((ScreenDimens.designWidth-680)/2+110);
        // The vertical line sits 9 design units to the right of the time column's edge.
        int leftLineMargin=leftMargin+ScreenDimens.scaleWidth(9);
        leftLineView=rootView.findViewById(R.id.notiPage_main_leftLineTv);
        ViewHelper.getInstance().setScaledSize(leftLineView,screenWidth,1,-1);
        ViewHelper.getInstance().setMargins(leftLineView,leftLineMargin,-1,-1,-1);

        listView=rootView.findViewById(R.id.notiPage_main_listView);
        emptyView=rootView.findViewById(R.id.notiPage_main_empty);
        ViewHelper.getInstance().setBackgroundImage(emptyView,R.drawable.common_empty_imv);
        ViewHelper.getInstance().setScaledSize(emptyView,screenWidth,282,338);

        utilView=rootView.findViewById(R.id.notiPage_main_matchParentUtilView);
        // The overlay swallows all touches while a request is running
        utilView.setOnTouchListener((AView, AEvent) -> true);

        listView.setOnItemClickListener((adapterView, view1, i, l) -> {
            ContentData.NotiItemEntity item= (ContentData.NotiItemEntity) adapterView.getAdapter().getItem(i);
            // Only items with iIsClick 1 open a page. iType 200 goes to the poster page with its
            // URL; any other type goes to the plain detail page.
            if(item.iIsClick==1){
                BaseFragment targetFragment;
                if(item.iType==200){
                    targetFragment=NotiDetailPoster.newInstance(item.iTitle,item.iNotifiId,item.iURL);
                }else{
                    targetFragment=NotiDetailPage.newInstance(item.iTitle,item.iNotifiId);
                }
                container.replaceFragment(targetFragment,true,true,false);
            }
        });

        // When the view is recreated after a successful load, the list is redrawn from memory
        // without a new request.
        if(loaded){
            this.refreshNotiViews();
        }else{
            this.loadNotiListWithLoading();
        }
    }
}
