/*
 * Feeds a ListView with comment rows, one CommentItem per row. setItems keeps its own list, which
 * callers either append to or replace, and getCount and getView read that list by position. Each
 * row view is inflated once and given an ItemViewHolder that sizes its children from ScreenDimens.
 * The row is then reused through the view tag, so getView only rebinds the avatar, name, text and
 * date.
 */
package com.valderix.fro.comment;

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
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter {
    /**
     * Screen width taken from the application, passed as the first argument of ViewHelper.setSize
     * when the avatar is sized at 80 by 80.
     */
    private int imageSize;
    private ArrayList<ContentData.CommentItem> items;
    private Context context;

    public CommentListAdapter(Context aContext, ArrayList<ContentData.CommentItem> anItems) {
        imageSize = ExpressApplication.getInstance().screenWidth;
        context = aContext;
        // isRefresh is false here, but items is still null, so the first branch creates the list
        // anyway.
        setItems(anItems,false);
    }

    /**
     * The list is created on the first call. Later calls append unless isRefresh is true, which
     * clears the list first. A null anItems adds nothing, so setItems(null, true) empties the
     * adapter. Nothing here notifies the ListView of the change.
     */
    public void setItems(ArrayList<ContentData.CommentItem> anItems, boolean isRefresh) {
        if (items == null) {
            items = new ArrayList<>();
        } else if (isRefresh) {
            items.clear();
        }
        if(anItems != null){
            items.addAll(anItems);
        }
    }


    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows the row position rather than the comment.
        return position;
    }

    @Override
    public View getView(int position, View aView, ViewGroup parent) {
        ItemViewHolder itemViewHolder;
        // Recycled rows carry their holder in the view tag, so the lookups and sizing in
        // ItemViewHolder run once per inflated row.
        if (aView == null) {
            aView = LayoutInflater.from(context).inflate(R.layout.comment_list_item, parent, false);
            itemViewHolder = new ItemViewHolder(aView);
            aView.setTag(itemViewHolder);
        } else {
            itemViewHolder = (ItemViewHolder) aView.getTag();
        }
        // A null URL, or one shorter than five characters, falls back to the bundled default
        // avatar. Either request loads into the same ImageView and replaces whatever a recycled
        // row showed.
        ContentData.CommentItem item = items.get(position);
        (item.iAvatarURL != null && item.iAvatarURL.length() >= 5 ? GlideUtil.loadCircleUrl(context, item.iAvatarURL)
                : GlideUtil.loadCircleImage(context).load(Integer.valueOf(R.drawable.common_default_ava))).into(itemViewHolder.avatarImv);

        String userName = null;
        // A null or empty name shows the name_invalid string instead.
        if (item.iName == null || item.iName.isEmpty()) {
            userName = context.getString(R.string.name_invalid);
        } else {
            userName = item.iName;
        }
        itemViewHolder.nameTv.setText(userName);
        itemViewHolder.contentTv.setText(item.iComment);
        // The raw date goes through DateHelper with a null second argument and is shown in
        // yyyy-MM-dd form.
        itemViewHolder.dateTv.setText(DateHelper.getInstance().convertDate(item.iDate,null,"yyyy-MM-dd"));
        return aView;
    }

    /**
     * Looks up each row child once and sets its sizes, margins and text sizes in code from
     * ScreenDimens values, so these override the layout file.
     */
    private class ItemViewHolder {
        private ImageView avatarImv;
        private TextView nameTv;
        private TextView contentTv;
        private TextView dateTv;

        public ItemViewHolder(View aView) {
            // horizontalMargin is used below only as the minimum height of the name and date
            // texts. verticalMargin sets the avatar section's margins and the content text's third
            // margin argument.
            int horizontalMargin = ScreenDimens.scaleWidth(50);
            int verticalMargin = ScreenDimens.scaledPadding;
            //avatar section
            View avatarSection = aView.findViewById(R.id.commonList_item_avaSection);
            avatarSection.setMinimumHeight(ScreenDimens.scaleWidth(180));

            avatarImv = (ImageView) aView.findViewById(R.id.commonList_item_avaImv);
            ViewHelper.getInstance().setSize(avatarImv,imageSize,80,80);
            nameTv = (TextView) aView.findViewById(R.id.commonList_item_nameTv);
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            nameTv.setMinHeight(horizontalMargin);
            ViewHelper.getInstance().setMargins(avatarSection,verticalMargin,-1,verticalMargin,-1);

            //Content section
            View contentSection = aView.findViewById(R.id.commonList_item_contentSection);
            contentSection.setMinimumHeight(ScreenDimens.scaleWidth(180));
            contentTv = (TextView) aView.findViewById(R.id.commonList_item_contentTv);
            ViewHelper.getInstance().setMargins(contentTv,-1,-1,verticalMargin,-1);
            contentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            contentTv.setMinHeight(ScreenDimens.scaleWidth(80));

            //Bottom section

            dateTv = (TextView) aView.findViewById(R.id.commonList_item_dateTv);
            dateTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            dateTv.setMinHeight(horizontalMargin);
        }
    }
}
