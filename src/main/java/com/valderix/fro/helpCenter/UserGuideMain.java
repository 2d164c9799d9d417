/*
 * Shows the help-center landing screen: a toolbar with back and customer-service buttons, and a
 * list of three help topics between a header image and a blank footer. Tapping a topic opens
 * ModalActivityContainer with the class name of the fragment to show and, where needed, its
 * arguments. The second topic opens GuideItemDetail with topic code 1 and the tapped row's text as
 * its title.
 */
package com.valderix.fro.helpCenter;

import android.content.Intent;
import android.os.Bundle;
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

public class UserGuideMain extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String TAG = UserGuideMain.class.getSimpleName();

    /**
     * Taken from the activity in onCreate and used only to pop this fragment when back is pressed.
     */
    private ContentHost host;
    private View rootView;

    private ImageView headerView;
    private View footerView;
    private ListView listView;

    public static UserGuideMain newInstance() {
        return new UserGuideMain();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (host == null) {
            host = (ContentHost) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.courier_guide_main, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.courierGuide_main_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button button = (Button) rootView.findViewById(R.id.courierGuide_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(button, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(button, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(button, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        button.setOnClickListener(this);

        TextView naviName = (TextView) rootView.findViewById(R.id.courierGuide_main_naviMidTv);
        naviName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        Button rightButton = (Button) rootView.findViewById(R.id.courierGuide_main_naviRightBtn);
        ViewHelper.getInstance().setScaledMargins(rightButton, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().recycleBackground(rightButton);
        rightButton.setOnClickListener(this);

        // Header and footer are created again each time the view is created.
        if (headerView == null) {
            headerView = new ImageView(getContext());
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerView.setLayoutParams(lp);
            ViewHelper.getInstance().setBackgroundImage(headerView, R.drawable.help_center_top);
        }
        if (footerView == null) {
            footerView = new View(getContext());
            // The footer is an empty spacer whose height is 120 scaled by the screen width.
            int footerHeight = ScreenDimens.scaleWidth(120);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(screenWidth, footerHeight);
            footerView.setLayoutParams(lp);
        }

        listView = (ListView) rootView.findViewById(R.id.courierGuide_main_showListView);
        // The header and footer are added before setAdapter, which older platform versions
        // require; because of the header, list positions are one higher than the indexes in items.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.setDividerHeight(ScreenDimens.intScale);
        listView.setOnItemClickListener(this);

        // The order matters, because onItemClick maps list positions 1, 2 and 3 to these three
        // entries.
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.help_user_item0));
        items.add(getString(R.string.help_user_item1));
        items.add(getString(R.string.help_appeal));
        DrawerItemAdapter itemAdapter = new DrawerItemAdapter(getContext(), items);
        listView.setAdapter(itemAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these makes the null checks in onCreateView build new header and footer views
        // for the next list instead of reusing views from the destroyed one.
        headerView = null;
        footerView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.courierGuide_main_naviLeftBtn:
                host.popFragment();
                break;

            case R.id.courierGuide_main_naviRightBtn:
                // Opens the customer-service screen from the right toolbar button.
                CustomServerFragment.start(getActivity(), true);
                break;
        }

    }

    /**
     * The topics sit at positions 1 to 3, and the footer at position 4 falls through to the early
     * return below.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (listView.getAdapter() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ModalActivityContainer.class);

        // Position 0 is the header image
        if (i == 1) {
            intent.putExtra("contentFragment", WebUrlDetail.class.getName());
            intent.putExtra("argument", WebUrlDetail.createArguments(getString(R.string.helpUser_applyCourier)));
        } else if (i == 2) {
            // getAdapter returns the header-wrapping adapter, so getItem takes the same shifted
            // position: position 2 yields items.get(1), the help_user_item1 string, which becomes
            // the detail title.
            String title = (String) listView.getAdapter().getItem(i);
            intent.putExtra("contentFragment", GuideItemDetail.class.getName());
            // Topic code 1 makes GuideItemDetail fetch its questions from the getuserquestion
            // service.
            intent.putExtra("argument", GuideItemDetail.newArguments(title, 1));

        } else if (i == 3) {
            // The appeal screen is opened without an argument extra.
            intent.putExtra("contentFragment", ExpressAppealFragment.class.getName());
        } else {
            return;
        }
        startActivity(intent);
    }
}
