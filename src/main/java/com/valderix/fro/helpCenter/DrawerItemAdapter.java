/*
 * Supplies a list of strings to a list view as drawer rows, and only each row's title text changes
 * with the position. Rows are recycled. The first inflation of a row builds an ItemHolder, which
 * sizes the icon, number and title views once and is stored as the view's tag. Later calls for a
 * reused row only look up that holder and set the new title.
 */
package com.valderix.fro.helpCenter;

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
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;

public class DrawerItemAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds the application's screenWidth, read once in the constructor. It is passed to every
     * setScaledSize call in ItemHolder as the reference width.
     */
    private int themeColor;

    /**
     * Held by reference, not copied, so changes to the caller's list show on the next refresh. A
     * null list makes getCount report zero rows.
     */
    private ArrayList<String> items;

    public DrawerItemAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        themeColor = ExpressApplication.getInstance().screenWidth;
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only identifies the same string while the list
        // keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        // Only a freshly inflated row pays for the one-time sizing in ItemHolder. A recycled row
        // already carries its holder as its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.app_root_drawer_item, parent, false);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        String titleString = items.get(position);
        holder.titleView.setText(titleString);
        return convertView;
    }

    private class ItemHolder {
        private TextView titleView;

        public ItemHolder(View itemView) {
            // The icon and number views get fixed images and scaled sizes once per inflated row.
            // The holder keeps no reference to them because they never change with the position.
            ImageView iconImv = (ImageView) itemView.findViewById(R.id.rootDrawer_item_iconImv);
            ViewHelper.getInstance().setBackgroundRes(iconImv, R.drawable.ic_rating_yes);
            ViewHelper.getInstance().setScaledSize(iconImv, themeColor, 54, 54);
            ViewHelper.getInstance().setScaledPadding(iconImv, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);

            TextView numberTv = (TextView) itemView.findViewById(R.id.rootDrawer_item_numTv);
            ViewHelper.getInstance().setScaledSize(numberTv, themeColor, 50, 50);
            ViewHelper.getInstance().setScaledPadding(numberTv, -1, -1, ScreenDimens.scaledPadding, -1);
            numberTv.setBackgroundResource(R.drawable.ic_arrow_dark_selector);

            titleView = (TextView) itemView.findViewById(R.id.rootDrawer_item_menuTv);
            ViewHelper.getInstance().setScaledSize(titleView, themeColor, -1, 110);
            // The size is applied as raw pixels, so ScreenDimens.dp30 must already be a pixel
            // value.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        }
    }
}
