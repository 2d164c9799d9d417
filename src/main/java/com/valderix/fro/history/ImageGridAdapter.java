/*
 * Supplies a GridView with one square, rounded ImageView per URL in a comma-split array. Each cell
 * keeps its holder in a keyed view tag, so recycled views skip the holder setup. A URL whose
 * trimmed length is over 5 is loaded from the network; anything shorter, or null, shows the
 * default picture.
 */
package com.valderix.fro.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
    private Context context;
    private String[] imageUrls;

    public ImageGridAdapter(Context context, String[] imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    /**
     * Maps every URL through imageUrlForSize with sizeFull; with no URLs the list is empty.
     */
    public ArrayList<String> getLoadedUrls() {
        ArrayList<String> loadedUrls = new ArrayList<>();
        if (getCount() == 0) return loadedUrls;
        for (String url : imageUrls) {
            String imgUrl = ViewHelper.getInstance().imageUrlForSize(url, ViewHelper.getInstance().sizeFull);
            loadedUrls.add(imgUrl);
        }
        return loadedUrls;
    }

    @Override
    public int getCount() {
        if (imageUrls == null) return 0;
        return imageUrls.length;
    }

    @Override
    public Object getItem(int position) {
        return imageUrls[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageGridHolder h;
        if (convertView == null) {
            // New cells use the application context, and the holder is stored under a resource id
            // that serves only as the tag key.
            convertView = new ImageView(ExpressApplication.getInstance().getAppContext());
            h = new ImageGridHolder(convertView);
            convertView.setTag(R.id.history_item_bomFrameView, h);
        } else
            h = (ImageGridHolder) convertView.getTag(R.id.history_item_bomFrameView);
        String url = imageUrls[position];
        (url != null && url.trim().length() > 5
                ? GlideUtil.loadUrlRounded(context, url, 0.1f)
                : GlideUtil.loadResourceRounded(context, R.drawable.common_default_pic, 0.1f)).into(h.imageView);
        return convertView;
    }

    class ImageGridHolder {
        private ImageView imageView;

        public ImageGridHolder(View view) {
            imageView = (ImageView) view;
            // Each cell is a square, scaleWidth(100) on both sides.
            int itemWidth = ScreenDimens.scaleWidth(100);
            imageView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
        }
    }
}
