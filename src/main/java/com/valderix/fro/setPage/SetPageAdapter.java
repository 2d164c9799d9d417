/*
 * Feeds a list of SetPageItem to a ListView, one row per item using the user_setpage_item layout.
 * Rows are recycled: a ViewHolder is built and scaled once per inflated row and stored as the
 * row's tag, and getView only rebinds data. The item id picks the row style: ids 6, 4 and 8 show a
 * description with a chosen text colour, and any other id shows only the title. Because recycled
 * rows keep their earlier state, each branch sets the icon, indicator and description visibility
 * itself.
 */
package com.valderix.fro.setPage;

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
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;

public class SetPageAdapter extends BaseAdapter {

    private Context context;
    private int screenWidth;
    /**
     * The caller's list is stored by reference, so SetPageUser can change an item's badge and then
     * call notifyDataSetChanged to redraw it.
     */
    private ArrayList<SetPageItem> items;

    public SetPageAdapter(Context context, ArrayList<SetPageItem> items) {
        this.context = context;
        // Read once at construction; all ViewHolder scaling uses this value.
        screenWidth = ExpressApplication.getInstance().screenWidth;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the ListView never calls getItem or getItemId, which
        // assume a non-null list.
        if(items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the item's own id, not its position; SetPageUser.onItemClick switches on
        // this value.
        return items.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if(view == null) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it twice.
            view = LayoutInflater.from(context).inflate(R.layout.user_setpage_item,
                    viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        SetPageItem item = items.get(i);
        viewHolder.titleView.setText(item.getTitle());
        // Id 6 shows its description in dark grey and hides the indicator.
        if(item.getId() == 6) {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.arrowIcon.setVisibility(View.GONE);
            viewHolder.descriptionView.setVisibility(View.VISIBLE);
            viewHolder.descriptionView.setText(item.getDescription());
            viewHolder.descriptionView.setTextColor(Color.parseColor("#3F3F3F"));
        } else if (item.getId() == 4) {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.descriptionView.setText(item.getDescription());
            viewHolder.descriptionView.setVisibility(View.VISIBLE);
            viewHolder.descriptionView.setTextColor(Color.parseColor("#3F3F3F"));
            // Any non-null badge shows the indicator; SetPageUser sets "NEW" on this row when the
            // server reports a newer version code, and a null badge hides it.
            if (item.getBadge() != null) {
                viewHolder.arrowIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.arrowIcon.setVisibility(View.GONE);
            }
        } else if(item.getId() == 8) {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.descriptionView.setText(item.getDescription());
            viewHolder.descriptionView.setVisibility(View.VISIBLE);
            viewHolder.arrowIcon.setVisibility(View.GONE);
            // Id 8 requires a non-null badge: "0" colours the description red, "1" green, and
            // anything else dark grey, with case ignored.
            if(item.getBadge().equalsIgnoreCase("0")) {
                viewHolder.descriptionView.setTextColor(Color.parseColor("#F86464"));
            } else if(item.getBadge().equalsIgnoreCase("1")){
                viewHolder.descriptionView.setTextColor(Color.parseColor("#49C690"));
            } else {
                viewHolder.descriptionView.setTextColor(Color.parseColor("#3F3F3F"));
            }
        } else {
            // Every other id shows only the icon and title; hiding the description keeps a
            // recycled row's old text from showing.
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.arrowIcon.setVisibility(View.GONE);
            viewHolder.descriptionView.setVisibility(View.GONE);
        }
        return view;
    }


    /**
     * An inner (non-static) class, so the constructor can read the adapter's screenWidth.
     */
    private class ViewHolder {

        private ImageView icon;
        private TextView titleView;
        private TextView descriptionView;
        private ImageView arrowIcon;

        public ViewHolder(View itemView) {

            // Icon
            icon = (ImageView) itemView.findViewById(R.id.setMain_item_iconImv);
            // The icon background is set once per inflated row, because getView never changes it.
            icon.setBackgroundResource(R.drawable.ic_arrow_dark_selector);
            ViewHelper.getInstance().setScaledSize(icon, screenWidth, 54, 54);
            ViewHelper.getInstance().setMargins(icon, -1, -1, ScreenDimens.scaledPadding, -1);

            // Title
            titleView = (TextView) itemView.findViewById(R.id.setMain_item_titleTv);
            // Text sizes are set in raw pixels from the precomputed ScreenDimens values.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            ViewHelper.getInstance().setScaledSize(titleView, screenWidth, -1, 110);
            ViewHelper.getInstance().setMargins(titleView, ScreenDimens.scaledPadding, -1, -1, -1);

            // Description
            View descriLayout = itemView.findViewById(R.id.setMain_item_descriLayout);
            ViewHelper.getInstance().setScaledMargins(descriLayout, -1, -1, 20, -1);
            descriptionView = (TextView) itemView.findViewById(R.id.setMain_item_descriTv);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

            // Orange indicator
            arrowIcon = (ImageView) itemView.findViewById(R.id.setMain_item_orangeImv);
            // The indicator is 15 by 15 design units, shown only where getView makes it visible.
            ViewHelper.getInstance().setScaledSize(arrowIcon, screenWidth, 15, 15);
            ViewHelper.getInstance().setScaledMargins(arrowIcon, 10, -1, -1, -1);
        }
    }

}
