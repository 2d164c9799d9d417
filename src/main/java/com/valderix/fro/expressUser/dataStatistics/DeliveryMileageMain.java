/*
 * Lists the delivery methods passed in by the caller and opens a detail screen for a tapped entry.
 * A caller builds the arguments with createArguments and sets them on the fragment. onCreate reads
 * the list back and caches the host activity. onCreateView then inflates and sizes the views,
 * toggles an empty placeholder by list size and binds a DeliveryMileageAdapter to the ListView.
 * onItemClick hands the tapped DeliveryInfo to DeliveryMileageDetail.newInstance and asks the host
 * to swap it in, while the back button pops this fragment.
 */
package com.valderix.fro.expressUser.dataStatistics;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.deliveryMode.DeliveryInfo;

import java.util.ArrayList;

public class DeliveryMileageMain extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {     // 配送方式界面
    private String tag = DeliveryMileageMain.class.getSimpleName();
    private ContentHost		activity;                                       //通讯,内容

    private DeliveryMileageAdapter adapter;                                     //列表内容适配器,可用资源列表
    private ListView listView;                                                  //可用列表资源
    /**
     * Filled only from the arguments in onCreate, and null when no arguments were set.
     */
    public ArrayList<DeliveryInfo> deliveryList;                                //可用资源列表

    private ContentData.LoginUserInfo userInfo;                                 //当前用户信息

    /**
     * Returns only the Bundle, so the caller must pass it to setArguments; the "methodList" key
     * must match the one read in onCreate.
     */
    public static Bundle createArguments(ArrayList<DeliveryInfo> list) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("methodList", list);
        return args;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.deliveryMode_main_naviLeftBtn){
                activity.popFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*  通讯, 获取传递的可用快递资源列表
         */
        if (this.activity == null) {
            // Cast once; a host activity that does not implement ContentHost fails here, and
            // onClick and onItemClick depend on this reference.
            this.activity = (ContentHost) this.getActivity();
        }

        if (getArguments() != null) {
            deliveryList = getArguments().getParcelableArrayList("methodList");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View topView = inflater.inflate(R.layout.courier_delivery_main, container, false);

        Toolbar appBar = topView.findViewById(R.id.deliveryMode_main_toolbar);
        ViewHelper.getInstance().setSize(appBar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(appBar);

        // 返回
        Button statusBack = topView.findViewById(R.id.deliveryMode_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(statusBack, R.drawable.ic_back);
        ViewHelper.getInstance().setSize(statusBack, screenWidth,
                64, 64);
        ViewHelper.getInstance().setMargins(statusBack, ScreenDimens.scaledMargin,
                -1, ScreenDimens.scaledMargin, -1);
        statusBack.setOnClickListener(this);
        Button statusRight = topView.findViewById(R.id.deliveryMode_main_naviRightBtn);
        // The right toolbar button and, further down, the confirm button are hidden, so back is
        // the only toolbar action on this screen.
        statusRight.setVisibility(View.GONE);

        TextView naviText = topView.findViewById(R.id.deliveryMode_main_naviMidTv);
        naviText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        Button selectOkBtn = topView.findViewById(R.id.deliveryMode_main_selectOkBtn);

        listView = topView.findViewById(R.id.deliveryMode_main_showListView);
        ViewHelper.getInstance().setSize(listView, screenWidth,
                630, -1);
        listView.setDividerHeight(ScreenDimens.intScale);
        listView.setOnItemClickListener(this);

        // ListView空否
        View emptyView = topView.findViewById(R.id.deliveryMode_main_emptyView);
        ImageView imvEmpty = topView.findViewById(R.id.deliveryMode_main_empty);
        ViewHelper.getInstance().setBackgroundImage(imvEmpty, R.drawable.common_empty_imv);
        ViewHelper.getInstance().setSize(imvEmpty, screenWidth,
                282, 338);
        View uiLayer = topView.findViewById(R.id.deliveryMode_main_matchUitlView);
        // Returning true consumes every touch on this layer, so touches never reach the views
        // beneath it.
        uiLayer.setOnTouchListener((view, motionEvent) -> {
            return true;        // 拦截底层触碰
        });

        /*  获取当前用户信息
         */
        if (userInfo == null) {
            // Fetched from the session only while null, so a recreated view keeps the earlier
            // value.
            userInfo = SessionUtil.getInstance().getLoginUserInfo();
        }

        naviText.setText(getString(R.string.commentList_courier_mileage));
        selectOkBtn.setVisibility(View.GONE);

        /*  显示可用快递资源
         */
        if(deliveryList != null && deliveryList.size() > 0){
            // Visibility is set by hand from the list size: a null or empty list shows the
            // placeholder, and one or more items hide it.
            emptyView.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.VISIBLE);
        }
        // The adapter is built even for a null or empty list, so the ListView has an adapter once
        // this method returns.
        adapter = new DeliveryMileageAdapter(getContext(), deliveryList);
        listView.setAdapter(adapter);

        return topView;
    }

    /**
     * These lifecycle overrides only delegate to BaseFragment.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (listView.getAdapter() == null)
            return;
        // Position i indexes the adapter's items, and the cast assumes the adapter returns
        // DeliveryInfo objects.
        DeliveryInfo selectedItem = (DeliveryInfo) adapter.getItem(i);
        DeliveryMileageDetail deliveryDetail = DeliveryMileageDetail.newInstance(selectedItem);
        // The detail fragment takes this one's place through the host; its back button pops it and
        // returns to this list.
        activity.replaceFragment(deliveryDetail, true, true, false);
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
    public void onPause() {
        super.onPause();
    }

}
