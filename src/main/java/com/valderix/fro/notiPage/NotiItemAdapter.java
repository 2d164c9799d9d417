/*
 * Feeds a ListView with notification rows built from a list of NotiItemEntity. getView inflates
 * the row layout only when no recycled view is offered and caches the child views in a ViewHolder
 * stored as the view tag. Every call then rebinds the title, a two-line time and date text, and an
 * unread marker. The ViewHolder constructor applies screen-scaled sizes using the outer adapter's
 * screenWidth and itemWidth, so the constructor sets those before any row exists.
 */
package com.valderix.fro.notiPage;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.ViewHelper;

import java.util.List;

public class NotiItemAdapter extends BaseAdapter{
    /**
     * Stored as passed, not copied; may be null, which getCount treats as zero rows.
     */
    private List<ContentData.NotiItemEntity> notiItems;
    /**
     * Width applied to each row's time column when its ViewHolder is built.
     */
    private int itemWidth;
    private int screenWidth;
    private LayoutInflater inflater;
    /**
     * Application context from the app singleton, used here to read the two text colors for the
     * time spans.
     */
    private Context context=ExpressApplication.getInstance().getAppContext();


    public NotiItemAdapter(List<ContentData.NotiItemEntity> notiItems, int itemWidth){
        this.notiItems=notiItems;
        this.itemWidth=itemWidth;
        this.screenWidth= ExpressApplication.getInstance().screenWidth;
        this.inflater=(LayoutInflater)ExpressApplication.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        // A null list gives an empty list view instead of a NullPointerException.
        if(notiItems==null)return 0;
        return notiItems.size();
    }

    @Override
    public Object getItem(int i) {
        return notiItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids do not follow an item if the list changes
        // order.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder=null;
        // Inflate only when there is no recycled row; the holder keeps the lookups and the
        // one-time sizing with the view.
        if(view==null){
            view=inflater.inflate(R.layout.drawer_noti_item, viewGroup, false);
            holder=new ViewHolder(view);

            view.setTag(holder);
        }else{
            holder=(ViewHolder)view.getTag();
        }
        ContentData.NotiItemEntity item=notiItems.get(i);
        holder.titleView.setText(item.iTitle);
        String timeStr=DateHelper.getInstance().convertDateToLocal(item.iDate,null,"H:mm\nyyyy-M-d");
        // First line (time) and second line (date) get different colors and sizes
        String[] times=timeStr.split("\n");
        Spannable showTime=new SpannableString(timeStr);
        // times[0] is the text before the newline. A time part of length 4 gives spans over 0..4
        // for the first line, and over 4 to the end, newline included, for the rest.
        showTime.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorTextDark)),
                0,times[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        showTime.setSpan(new AbsoluteSizeSpan(ScreenDimens.dp26),0,times[0].length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        showTime.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorTextLight)),
                times[0].length(),timeStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        showTime.setSpan(new AbsoluteSizeSpan(ScreenDimens.dp18),times[0].length(),timeStr.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.timeView.setText(showTime);
        // An iUnread of 1 gives a red dot and a bold title; any other value gives the plain dot
        // and normal weight. Both branches set both properties because a recycled row still
        // carries the previous item's styling.
        if(item.iUnread==1){
            holder.iconView.setBackgroundResource(R.drawable.app_drawer_noti_dot_red);
            holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }else{
            holder.iconView.setBackgroundResource(R.drawable.app_drawer_noti_dot);
            holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        return view;
    }

    /**
     * Inner, non-static class so it can read the adapter's screenWidth and itemWidth; its sizing
     * runs once per inflated row.
     */
    class ViewHolder{
        private ImageView iconView;
        private TextView titleView;
        private TextView timeView;

        public ViewHolder(View root){
            iconView=root.findViewById(R.id.notiPage_item_mapIcon);
            ViewHelper.getInstance().setScaledSize(iconView, screenWidth,18,18);
            titleView=root.findViewById(R.id.notiPage_item_contentTv);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
            // The minimum height scales as 60 per 320 of screen width: 1080 px wide gives
            // 1080*60/320 = 202 after integer division.
            titleView.setMinHeight(screenWidth*60/320);
            titleView.setPadding(ScreenDimens.scaleWidth(30),0,0,0);
            timeView=root.findViewById(R.id.notiPage_item_timeTv);
            ViewHelper.getInstance().setSize(timeView,itemWidth,-1);
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
        }
    }
}
