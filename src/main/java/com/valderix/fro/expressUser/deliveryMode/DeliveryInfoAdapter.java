/*
 * Feeds a ListView with delivery methods, one checkbox row per DeliveryInfo, and tracks the
 * selection by method id. The owning screen passes the starting id to the constructor and calls
 * setSelectedMethodId when a row is tapped. Each redraw ticks the row whose iMethodId matches and
 * records that row as selectedInfo, which getSelectedInfo hands back.
 */
package com.valderix.fro.expressUser.deliveryMode;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;

public class DeliveryInfoAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<DeliveryInfo> items;
    /**
     * Set by setSelectedMethodId, and by getView drawing the row whose id matches selectedMethodId.
     * It stays null until either has happened, or when no row matches.
     */
    private DeliveryInfo selectedInfo;
    private int screenWidth;
    /**
     * Stays -1 until the constructor or setSelectedMethodId sets it.
     */
    private int selectedMethodId = -1;
    public DeliveryInfo getSelectedInfo() { return selectedInfo;  }

    /**
     * Scans items from the front, so when several rows share methodId the first one becomes
     * selectedInfo. With no match, selectedInfo stays null while the id is still stored.
     */
    public void setSelectedMethodId(int methodId){
        this.selectedMethodId = methodId;
        this.selectedInfo = null;
        if(items != null){
            for(DeliveryInfo info : items){
                if(info.iMethodId == methodId){
                    this.selectedInfo = info;
                    break;
                }
            }
        }
        // The redraw updates the ticks to the newly tapped row.
        this.notifyDataSetChanged();
    }

    /**
     * Does not set selectedInfo. It is filled in only when getView draws the matching row, so
     * getSelectedInfo returns null before that.
     */
    public DeliveryInfoAdapter(Context context, ArrayList<DeliveryInfo> items, int selectedMethodId){
        this.context = context;
        screenWidth = ExpressApplication.getInstance().screenWidth;
        this.items = items;
        this.selectedMethodId = selectedMethodId;
    }

    @Override
    public int getCount() {
        if(items == null)
            return 0;

        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes when the list above it changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Rows are recycled. A new view gets a ViewHolder stored in its tag and a reused view gets
        // that holder back, so lookup and scaling run once per view.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.courier_delivery_mode_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }

        DeliveryInfo info = items.get(i);
        // Method id 3 shows the car number after the type: iMethod "Van" with iCarNumber "A1"
        // gives "Van, A1". Every other id shows iMethod alone.
        String labelName = info.iMethodId == 3? info.iMethod + ", " + info.iCarNumber : info.iMethod;
        holder.label.setText((labelName));

        // Both branches set the check state because a recycled view still carries the previous
        // row's tick.
        if(selectedMethodId == info.iMethodId){
            this.selectedInfo = info;
            holder.checkBox.setChecked(true);
        }else {
            holder.checkBox.setChecked(false);
        }
        holder.checkBox.setTag(info.iMethodId);
        return view;
    }

    private class ViewHolder {
        private CheckBox checkBox;
        private TextView label;

        public ViewHolder(View parentView) {
                checkBox = (CheckBox) parentView.findViewById(R.id.deliveryMode_item_checkBox);
                ViewHelper.getInstance().setScaledSize(checkBox, screenWidth, 50, 50);
                ViewHelper.getInstance().setMargins(checkBox, ScreenDimens.scaledPadding, -1, -1, -1);
                // No listener is attached, so setChecked in getView triggers nothing; selection
                // changes arrive only through setSelectedMethodId.
                checkBox.setOnCheckedChangeListener(null);

                label = (TextView) parentView.findViewById(R.id.deliveryMode_item_showTv);
                ViewHelper.getInstance().setScaledSize(label, screenWidth, -1, 110);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        }
    }
}
