/*
 * Feeds a list of equipment pictures, one per drawable resource id, into an adapter view, each row
 * showing a rounded image and a description. Rows are recycled through EquipViewHolder, which
 * sizes the image from the container width once per inflated row, while getView rebinds the image,
 * its tag and the text for the row's position. Tapping an image opens it alone in a
 * PhotoBrowserDialog.
 */
package com.valderix.fro.applyCourier;

import android.content.Context;
import android.graphics.Color;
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
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.PhotoBrowserDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 快递员装备列表适配器
 */

public class CourierEquipAdapter extends BaseAdapter {
    private Context context;
    /**
     * Drawable resource ids, one per row; null gives an empty list.
     */
    private int[] equipIcons;
    private int screenWidth;

    /**
     * Used by the holder to fit three images across the container.
     */
    private int containerWidth;//顶层容器宽度

    public CourierEquipAdapter(Context context, int[] equipIcons, int containerWidth) {
        this.context = context;
        this.equipIcons = equipIcons;
        this.screenWidth = ExpressApplication.getInstance().screenWidth;
        this.containerWidth = containerWidth;
    }

    @Override
    public int getCount() {
        if (equipIcons == null) {
            return 0;
        } else {
            return equipIcons.length;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the resource id boxed as an Integer.
        return equipIcons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EquipViewHolder holder;
        // A row is inflated only when there is none to recycle; the holder is stored as the view's
        // tag so later calls skip the lookups and sizing.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.courier_apply_equip_item, parent, false);
            holder = new EquipViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (EquipViewHolder) convertView.getTag();
        }
        // The resource id is stored on the image view because the holder and its click listener
        // are reused for other positions; the click reads this tag to show the image currently
        // bound.
        holder.picView.setTag(R.id.courierApply_equipPic_itemImv, equipIcons[position]);
        GlideUtil.loadResourceRounded(context, equipIcons[position], 0.1f).into(holder.picView);

        // Only positions 0, 1 and 2 set a description, each from its own string resource.
        switch (position) {
            case 0:
                holder.descriView.setText(context.getString(R.string.courier_equipment_capDescri));
                break;
            case 1:
                holder.descriView.setText(context.getString(R.string.courier_equipment_boxDescri));
                break;
            case 2:
                holder.descriView.setText(context.getString(R.string.courier_equipment_bannerDescri));
                break;
        }
        holder.descriView.setTextColor(Color.parseColor("#3F3F3F"));
        return convertView;
    }

    class EquipViewHolder {
        private ImageView picView;
        private TextView descriView;

        public EquipViewHolder(View convertView) {
            picView = convertView.findViewById(R.id.courierApply_equipPic_itemImv);
            // Three images share the container width after 150 is taken off, e.g. a width of 620
            // gives (620 - 150) / 3 = 156 with integer division.
            int itemImageWidth = (containerWidth - 150) / 3;
            ViewHelper.getInstance().setScaledSize(picView, screenWidth, itemImageWidth, itemImageWidth);
            descriView = convertView.findViewById(R.id.courierApply_equipPic_itemTv);
            ViewHelper.getInstance().setScaledMargins(descriView, -1, 20, -1, 15);

            descriView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeSmall);
            picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //查看快递员装备大图
                    int resurce = (Integer) v.getTag(R.id.courierApply_equipPic_itemImv);
                    // The browser takes a list, so the single id is wrapped and shown at index 0.
                    List<Integer> resourceList = new ArrayList<Integer>();
                    resourceList.add(resurce);
                    PhotoBrowserDialog dialog = new PhotoBrowserDialog(context, null, resourceList, 0);
                    dialog.show();
                }
            });
        }
    }
}
