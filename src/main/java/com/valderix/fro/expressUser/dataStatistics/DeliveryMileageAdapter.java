/*
 * Feeds a list widget one row per delivery method, showing the method's name and its distance in
 * KM from the DeliveryInfo list given at construction. getView inflates a row layout only when it
 * is not handed a recycled view, and stores a MileageViewHolder in the view's tag so that recycled
 * rows skip the view lookups. The holder sizes the row's views once, scaling them against the
 * screen width read in the constructor.
 */
package com.valderix.fro.expressUser.dataStatistics;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.expressUser.deliveryMode.DeliveryInfo;
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;

/**
 * Description：配送模式列表适配
 */

public class DeliveryMileageAdapter extends BaseAdapter {
    private Context context;
    private int itemWidth;
    private ArrayList<DeliveryInfo> deliveryList; //配送列表

    public DeliveryMileageAdapter(Context context, ArrayList<DeliveryInfo> deliveryList) {
        this.context = context;
        // Read once here; each holder uses it as the reference width for scaled sizes.
        itemWidth = ExpressApplication.getInstance().screenWidth;
        this.deliveryList = deliveryList;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the widget never calls getItem or getView, which index
        // the list directly.
        if (deliveryList == null)
            return 0;
        else
            return deliveryList.size();
    }

    @Override
    public Object getItem(int i) {
        return deliveryList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow row order rather than the items
        // themselves.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MileageViewHolder holder = null;

        // A null view means nothing to recycle: inflate a row and attach a new holder to it as its
        // tag.
        if (view == null) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.courier_delivery_mileage_item, viewGroup, false);
            holder = new MileageViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (MileageViewHolder) view.getTag();
        }

        DeliveryInfo deliveryInfo = deliveryList.get(i);

        // Method id 3 appends the car number after a comma, so name "A" with car "B" shows "A, B";
        // every other id shows the name alone.
        String displayName = deliveryInfo.iMethodId == 3 ? (deliveryInfo.iMethodName + ", " + deliveryInfo.iCarNumber) : deliveryInfo.iMethodName;

        holder.nameTv.setText(displayName);
        // The distance value is concatenated unformatted, followed by "KM".
        holder.mileageTv.setText(deliveryInfo.iCountDis + "KM");

        return view;
    }

    private class MileageViewHolder {
        private TextView nameTv;
        private TextView mileageTv;

        public MileageViewHolder(View view) {
            ImageView arrowImv = (ImageView) view.findViewById(R.id.deliveryMileage_item_arrowImv);
            ViewHelper.getInstance().setScaledSize(arrowImv, itemWidth, 50, 50);

            mileageTv = (TextView) view.findViewById(R.id.deliveryMileage_item_mileageTv);
            mileageTv.setMinWidth(ScreenDimens.scaleWidth(100));
            mileageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            ViewHelper.getInstance().setScaledPadding(mileageTv, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);

            nameTv = (TextView) view.findViewById(R.id.deliveryMileage_item_nameTv);
            ViewHelper.getInstance().setScaledSize(nameTv, itemWidth, ViewGroup.LayoutParams.MATCH_PARENT, 110);
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        }
    }
}
