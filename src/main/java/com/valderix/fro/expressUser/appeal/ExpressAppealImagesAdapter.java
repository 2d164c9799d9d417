/*
 * Holds the appeal photo paths and shows each as a rounded thumbnail in a horizontal list with a
 * delete button. Tapping a thumbnail opens a browser over full-size versions of all paths,
 * starting at that index. Deleting removes the path, redraws the list and calls
 * OnImagesChangedListener so the fragment can update its add button. addItem redraws but does not
 * call the listener, so callers refresh their own state after adding.
 */
package com.valderix.fro.expressUser.appeal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.PhotoBrowserDialog;

import java.util.ArrayList;
import java.util.List;

public class ExpressAppealImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = "ExpressAppealImagesAdapter";
    /**
     * Created empty in the constructor; getPaths returns this same list, so callers see and can
     * change its live contents.
     */
    private List<String> paths;
    private OnImagesChangedListener listener;
    /**
     * Reused across taps and refilled from paths with full-size URLs on each thumbnail click.
     */
    private ArrayList<String> previewPaths;
    private Context context;
    /**
     * Design size of an item, scaled by screen width. The item is 15 taller and the photo 15
     * smaller on each side, so 135 gives a 135 by 150 item holding a 120 by 120 photo.
     */
    private int imageSize = 135;
    /**
     * Read when a holder is created and when it binds, so a change affects only holders created or
     * bound afterwards.
     */
    private boolean deletable = true;


    public ExpressAppealImagesAdapter(Context context,
                                      OnImagesChangedListener listener) {
        paths = new ArrayList<>();
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return paths == null ? 0 : paths.size();
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        ImageButton deleteBtn;

        public ImageViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.expressAppealPhotoIv);
            deleteBtn = (ImageButton) itemView.findViewById(R.id.expressAppealDeletePhotoBtn);

            //resize parent layout
            int screenWidth = ExpressApplication.getInstance().screenWidth;
            ViewHelper.getInstance().setScaledSize(itemView, screenWidth, imageSize, imageSize + 15);
            ViewHelper.getInstance().setScaledSize(photoView, screenWidth, imageSize - 15, imageSize - 15);
            ViewHelper.getInstance().setScaledSize(deleteBtn, screenWidth, 30, 30);
            ViewHelper.getInstance().setScaledMargins(itemView, 0, 0, 20, 0);
            if (deletable) {
                deleteBtn.setVisibility(View.VISIBLE);
                deleteBtn.setEnabled(true);
            } else {
                deleteBtn.setVisibility(View.INVISIBLE);
                deleteBtn.setEnabled(false);
            }

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageViewHolder viewHolder = (ImageViewHolder) holder;
        Logger.debug(TAG, "Item: " + position + "-" + paths.get(position));
        GlideUtil.loadUrlRounded(viewHolder.photoView.getContext(),
                paths.get(position), 0.1f).into(viewHolder.photoView);

        viewHolder.photoView.setOnClickListener(view -> {
            //跳转图片预览
            if (previewPaths == null) {
                previewPaths = new ArrayList<>();
            } else {
                previewPaths.clear();
            }
            for (int i = 0; i < paths.size(); i++) {
                previewPaths.add(ViewHelper.getInstance().imageUrlForSize(paths.get(i),
                        ViewHelper.getInstance().sizeFull));
            }

            PhotoBrowserDialog photoBrowserDialog = new PhotoBrowserDialog(context, null, previewPaths, position);
            photoBrowserDialog.show();
        });

        if (deletable) {
            // Removes the path at the position this holder was bound to, redraws every item, then
            // notifies the listener.
            viewHolder.deleteBtn.setOnClickListener(view -> {
                paths.remove(position);
                notifyDataSetChanged();
                if (listener != null) listener.onImagesChanged();
            });
        }

    }

    public void addItem(String path) {
        paths.add(path);
        notifyDataSetChanged();
    }

    /**
     * Appends the items, after clearing the existing paths when reset is true; null or empty items
     * add nothing. Unlike addItem, it doesn't tell the adapter, so the view is not redrawn here.
     */
    public void setItems(List<String> items, boolean reset) {
        if (paths == null) paths = new ArrayList<>();
        else if (reset) paths.clear();
        if (items != null && items.size() > 0) paths.addAll(items);
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.express_fragment_appeal_image_item, parent, false));
    }

    public final List<String> getPaths() {
        return paths;
    }

    /**
     * Non-positive values fall back to the default of 135, and the size applies only to holders
     * created afterwards.
     */
    public void setImageSize(int imageSize) {
        this.imageSize = imageSize <= 0 ? 135 : imageSize;
    }

    public interface OnImagesChangedListener {
        void onImagesChanged();
    }
}
