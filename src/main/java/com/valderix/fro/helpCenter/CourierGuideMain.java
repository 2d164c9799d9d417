/*
 * Builds a help-center list with a toolbar, an image header, a blank footer spacer and three text
 * items, and opens the tapped item's screen in a new ModalActivityContainer. The toolbar's left
 * button pops this fragment from the hosting ContentHost, and its right button starts the customer
 * service screen. Taps are mapped by list position, with the header counted as position 0, either
 * to a GuideItemDetail built with the item title and a type number or to the appeal fragment.
 */
package com.valderix.fro.helpCenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.customServer.CustomServerFragment;
import com.valderix.fro.expressUser.appeal.ExpressAppealFragment;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class CourierGuideMain extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ContentHost host;
    private ListView listView;
    private ImageView headerView;
    private View footerView;

    public static CourierGuideMain newInstance() {
        return new CourierGuideMain();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            // Back pops this fragment through the host taken from the activity in onCreate.
            case R.id.courierGuide_main_naviLeftBtn:
                host.popFragment();
                break;
            case R.id.courierGuide_main_naviRightBtn:
                CustomServerFragment.start(getActivity(), false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must implement ContentHost; otherwise this cast throws
        // ClassCastException.
        if (host == null)
            host = (ContentHost) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.courier_guide_main, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.courierGuide_main_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);
        Button naviLeft = (Button) rootView.findViewById(R.id.courierGuide_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(naviLeft, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(naviLeft, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(naviLeft, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        naviLeft.setOnClickListener(this);
        TextView naviMid = (TextView) rootView.findViewById(R.id.courierGuide_main_naviMidTv);
        naviMid.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        Button naviRight = (Button) rootView.findViewById(R.id.courierGuide_main_naviRightBtn);
        ViewHelper.getInstance().setMargins(naviRight, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        naviRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().recycleBackground(naviRight);
        naviRight.setOnClickListener(this);
        // Header and footer are created with each view; onDestroyView drops the old ones.
        if (headerView == null) {
            headerView = new ImageView(getContext());
            // Header and footer get AbsListView.LayoutParams because they are laid out as children
            // of the ListView.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerView.setLayoutParams(layoutParams);
            ViewHelper.getInstance().setBackgroundImage(headerView, R.drawable.help_center_top);
        }
        if (footerView == null) {
            footerView = new View(getContext());
            // The footer is an empty spacer, 120 scaled units tall, that leaves room below the
            // last item.
            int height = ScreenDimens.scaleWidth(120);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(screenWidth, height);
            footerView.setLayoutParams(layoutParams);
        }
        listView = (ListView) rootView.findViewById(R.id.courierGuide_main_showListView);
        // Header and footer are added before setAdapter, as older Android versions throw when a
        // header is added afterwards; ListView then wraps the adapter so that positions include
        // the header.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.setDividerHeight(ScreenDimens.intScale);
        listView.setOnItemClickListener(this);
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.help_courier_item0));
        items.add(getString(R.string.help_courier_item1));
        items.add(getString(R.string.help_appeal));
        DrawerItemAdapter courierTitleAdapter = new DrawerItemAdapter(getContext(), items);
        listView.setAdapter(courierTitleAdapter);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A View can have only one parent, so the header and footer held by the destroyed ListView
        // are dropped here and rebuilt for the next view.
        headerView = null;
        footerView = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getAdapter() returns the header-wrapping adapter, so getItem(1) yields the first string,
        // while the header (0) and footer (4) yield null.
        if (listView.getAdapter() == null)
            return;
        Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
        String title = (String) listView.getAdapter().getItem(position);
        // Positions 1 and 2 open GuideItemDetail with type 3 and 2; position 3 opens the appeal
        // fragment with no arguments; the header and footer reach the final else and start
        // nothing.
        if (position == 1) {
            intent.putExtra("contentFragment", GuideItemDetail.class.getName());
            Bundle argument = GuideItemDetail.newArguments(title, 3);
            intent.putExtra("argument", argument);
        } else if (position == 2) {
            intent.putExtra("contentFragment", GuideItemDetail.class.getName());
            Bundle argument = GuideItemDetail.newArguments(title, 2);
            intent.putExtra("argument", argument);
        } else if (position == 3) {
            intent.putExtra("contentFragment", ExpressAppealFragment.class.getName());
        } else {
            return;
        }
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
