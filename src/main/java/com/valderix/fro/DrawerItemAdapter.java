/*
 * Supplies the rows of a drawer menu list from a list of CacheItem entries; each row shows an
 * icon, a title and an optional badge. getView inflates a row layout only when no recycled view is
 * given and caches its views in a ViewHolder stored as the view's tag. A reused row is only
 * rebound to new data. The badge's look depends on the item's code and note. The application
 * context and screen width are taken from ExpressApplication when the adapter is built, so the
 * application object must already exist.
 */
package com.valderix.fro;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.cache.CacheItem;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;

public class DrawerItemAdapter extends BaseAdapter {
    private Context context;
    private int screenWidth;

    private ArrayList<CacheItem> items;

    public DrawerItemAdapter(ArrayList<CacheItem> items){
        this.context = ExpressApplication.getInstance().getAppContext();
        this.screenWidth = ExpressApplication.getInstance().screenWidth;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown; getItem, getItemId and getView assume
        // a non-null list and a valid position.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item's code doubles as its row id.
        return items.get(position).getCode();
    }

    /**
     * The holder is a non-static inner class so it can use the adapter's screenWidth and context;
     * its views are scaled once per inflated row, not on every bind.
     */
    private class ViewHolder {
        private ImageView iconView;
        private TextView titleView, numView;
        private int numWidth, numHeight;

        public ViewHolder(View view){
            iconView = (ImageView)view.findViewById(R.id.rootDrawer_item_iconImv);
            ViewHelper.getInstance().setScaledSize(iconView, screenWidth, 54, 54);
            ViewHelper.getInstance().setScaledPadding(iconView, ScreenDimens.scaledPadding, -1, ScreenDimens.scaledPadding, -1);

            titleView = (TextView)view.findViewById(R.id.rootDrawer_item_menuTv);
            ViewHelper.getInstance().setScaledSize(titleView, screenWidth, -1, 100);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

            numView = (TextView)view.findViewById(R.id.rootDrawer_item_numTv);
            // The badge's layout size from the XML is kept here because code 0 and 3 rows shrink
            // the same view to a 10x10 dot, and a recycled row later bound to a code 10 item
            // restores these values.
            numWidth = numView.getLayoutParams().width;
            numHeight = numView.getLayoutParams().height;
            ViewHelper.getInstance().setScaledPadding(numView, -1, -1, ScreenDimens.scaledPadding, -1);
            numView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            numView.setTextColor(context.getResources().getColor(R.color.colorTextLight));
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.app_root_drawer_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        CacheItem item = items.get(position);
        // The item's count value is passed on as the icon's background resource.
        ViewHelper.getInstance().setBackgroundRes(viewHolder.iconView, item.getCount());
        viewHolder.titleView.setText(item.getTitle());

        // codes 0 and 3 show a red dot, code 10 shows the note text
        if(item.getCode() == 0 || item.getCode() == 3){
            // A null or empty note hides the badge entirely.
            if(item.getNote() == null || item.getNote().isEmpty()){
                viewHolder.numView.setVisibility(View.GONE);
            }else{
                ViewHelper.getInstance().setScaledSize(viewHolder.numView, screenWidth, 10, 10);
                viewHolder.numView.setBackgroundResource(R.drawable.bg_circle_red);
                viewHolder.numView.setVisibility(View.VISIBLE);
                // The dot carries no text, which also clears any note left over from a recycled
                // row.
                viewHolder.numView.setText("");
            }
        }else if(item.getCode() == 10 &&
                item.getNote() != null && !item.getNote().isEmpty()){
            // For example, a row first bound to a code 0 item with a note holds a 10x10 red dot.
            // When reused for a code 10 item, its params go back to numWidth and numHeight, and
            // the red background is removed before the note text appears.
            ViewGroup.LayoutParams numParams = viewHolder.numView.getLayoutParams();
            numParams.width = viewHolder.numWidth;
            numParams.height = viewHolder.numHeight;
            viewHolder.numView.setLayoutParams(numParams);
            viewHolder.numView.setMinWidth(ScreenDimens.scaleWidth(100));
            viewHolder.numView.setMinHeight(ScreenDimens.scaleWidth(50));
            viewHolder.numView.setBackgroundResource(0);
            viewHolder.numView.setVisibility(View.VISIBLE);
            viewHolder.numView.setText(item.getNote());
        }else{
            // Every other code, and code 10 without a note, hides the badge.
            viewHolder.numView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
