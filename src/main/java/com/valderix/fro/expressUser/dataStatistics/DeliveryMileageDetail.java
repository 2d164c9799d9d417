/*
 * Shows one delivery method's details as a fragment. newInstance packs a DeliveryInfo into the
 * arguments, and onCreate unpacks it and caches the host activity. onCreateView then inflates the
 * layout, sizes each view through ViewHelper and ScreenDimens, and fills the image and texts from
 * that DeliveryInfo. The back button's click reaches onClick, which pops this fragment through the
 * host. onCreate must run before onCreateView and onClick, since both read the fields it sets.
 */
package com.valderix.fro.expressUser.dataStatistics;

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
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.deliveryMode.DeliveryInfo;

public class DeliveryMileageDetail extends BaseFragment implements View.OnClickListener {     // 配送方式界面
    private String tag = DeliveryMileageDetail.class.getSimpleName();
    /**
     * Host cast from getActivity in onCreate and used by onClick to pop this fragment; a host
     * activity that does not implement ContentHost fails at that cast.
     */
    private ContentHost		activity;                                       //通讯,内容


    /**
     * Stays null when no arguments were set, and then onCreateView leaves every view with its
     * inflated defaults.
     */
    private DeliveryInfo deliveryInfo;                                       //准备显示的配送方式

    /**
     * Stores the item under the "mSelectedItem" key, which onCreate reads back, so both keys must
     * change together; creating the fragment with the plain constructor skips the arguments and
     * leaves deliveryInfo null.
     */
    public static DeliveryMileageDetail newInstance(DeliveryInfo deliveryInfo) {
        DeliveryMileageDetail fragment = new DeliveryMileageDetail();
        Bundle args = new Bundle();
        args.putParcelable("mSelectedItem", deliveryInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.deliveryDetail_main_naviLeftBtn){
            activity.popFragment();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*  通讯, 获取传递的内容
         */
        if (this.activity == null) {
            // The null check keeps an already assigned host instead of casting again.
            this.activity = (ContentHost) this.getActivity();
        }
        if (getArguments() != null) {
            deliveryInfo = getArguments().getParcelable("mSelectedItem");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View topView = inflater.inflate(R.layout.courier_delivery_detail, container, false);

        Toolbar appBar = topView.findViewById(R.id.deliveryDetail_main_toolbar);
        ViewHelper.getInstance().setSize(appBar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(appBar);

        Button statusBack = topView.findViewById(R.id.deliveryDetail_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(statusBack, R.drawable.ic_back);
        ViewHelper.getInstance().setSize(statusBack, screenWidth,
                64, 64);
        ViewHelper.getInstance().setMargins(statusBack, ScreenDimens.scaledMargin,
                -1, ScreenDimens.scaledMargin, -1);
        statusBack.setOnClickListener(this);

        TextView naviText = topView.findViewById(R.id.deliveryDetail_main_naviMidTv);
        naviText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        ImageView deliveryImage = topView.findViewById(R.id.deliveryDetail_main_showImv);
        ViewHelper.getInstance().setSize(deliveryImage, screenWidth,
                600, 442);
        ViewHelper.getInstance().setScaledMargins(deliveryImage, -1,
                20, -1, 20);

        TextView deliveryName = topView.findViewById(R.id.deliveryDetail_main_nameTv);
        ViewHelper.getInstance().setSize(deliveryName, screenWidth,
                600, -1);
        deliveryName.setMinHeight(ScreenDimens.scaleWidth(80));
        deliveryName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        TextView usedDay = topView.findViewById(R.id.deliveryDetail_main_usedDayTv);
        ViewHelper.getInstance().setSize(usedDay, screenWidth,
                600, -1);
        usedDay.setMinHeight(ScreenDimens.scaleWidth(80));
        ViewHelper.getInstance().setScaledMargins(usedDay, -1,
                5, -1, 5);
        usedDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        TextView moneyValue = topView.findViewById(R.id.deliveryDetail_main_moneyTv);
        ViewHelper.getInstance().setSize(moneyValue, screenWidth,
                600, -1);
        moneyValue.setMinHeight(ScreenDimens.scaleWidth(80));
        moneyValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        Button useDeliveryBtn = topView.findViewById(R.id.deliveryDetail_main_bomNoteButton);
        ViewHelper.getInstance().setSize(useDeliveryBtn, screenWidth,
                600, 100);
        useDeliveryBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

        /*  加载内容
         */
        if(deliveryInfo != null){
            // The image source is chosen by iMethodId: ids 1 and 2 each load a fixed bundled
            // drawable, id 3 uses iCarPic, and any other id loads nothing, leaving the image view
            // as inflated.
            if(deliveryInfo.iMethodId == 1){
                // Integer.valueOf selects Glide's resource-id overload of load.
                GlideUtil.loadDefaultImage(getContext()).load(Integer.valueOf(R.drawable.courier_delivey_public)).into(deliveryImage);
            }else if(deliveryInfo.iMethodId == 2){
                GlideUtil.loadDefaultImage(getContext()).load(Integer.valueOf(R.drawable.courier_delivey_moto)).into(deliveryImage);
            }else if(deliveryInfo.iMethodId == 3){
                // A null iCarPic, or one shorter than five characters such as "abc" (length 3), is
                // treated as absent, and the default picture is shown instead of attempting a
                // load.
                if(deliveryInfo.iCarPic == null || deliveryInfo.iCarPic.length() < 5){
                    GlideUtil.loadFragmentDefault(this).load(Integer.valueOf(R.drawable.common_default_pic)).into(deliveryImage);
                }else{
                    GlideUtil.loadFragmentUrlWithLoading(this, deliveryInfo.iCarPic).into(deliveryImage);
                }
            }
            naviText.setText(deliveryInfo.iMethodName);
            // For id 3 the car number is appended after a comma, so name "A" and number "B1" give
            // "A, B1"; other ids show the name alone.
            deliveryName.setText(deliveryInfo.iMethodId == 3 ? deliveryInfo.iMethodName + ", " + deliveryInfo.iCarNumber:deliveryInfo.iMethodName);
            // Prefixing with "" turns the counts into strings before they are formatted into the
            // string resources.
            usedDay.setText(getString(R.string.deliveryMode_used_allDays, "" + deliveryInfo.iCountDis));
            moneyValue.setText(getString(R.string.deliveryMode_get_allMoney, "" + deliveryInfo.iCountIncome));
        }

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
