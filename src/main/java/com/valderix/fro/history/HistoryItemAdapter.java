/*
 * Renders delivery-history entries in a RecyclerView and turns taps and long presses on a row into
 * calls on an OnHistoryItemListener. Each holder sizes its views once when it is created, from
 * listWidth and screen-scaled sizes, so binding only has to fill in content. onBindViewHolder sets
 * the addresses, date, price, avatar, status and image grid, then stores the row position as the
 * root view's tag. The click and long-click handlers read that tag back and look the item up in
 * the adapter's own list. pageType, set through setPageType, chooses the role-specific labels and
 * status texts.
 */
package com.valderix.fro.history;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;

public class HistoryItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter's own list, filled by copying from the list given to setItems. A caller's later
     * changes to its own list show up only after setItems is called again.
     */
    private ArrayList<ContentData.HistoryItem> items;
    private Context context;
    /**
     * Pixel width of each row's root view; inside the holder, the content width is this minus two
     * scaled 20-unit margins.
     */
    private int listWidth;
    private OnHistoryItemListener itemListener;
    /**
     * Compared only against HistoryMain.COURIER_ROLE; until setPageType is called it is 0, the
     * same value as HistoryMain.USER_ROLE.
     */
    private int pageType;
    /**
     * Read once per adapter and used as the reference width for every setScaledSize call and for
     * the popup's horizontal offset.
     */
    private int screenWidth = ExpressApplication.getInstance().screenWidth;

    public HistoryItemAdapter(Context context, ArrayList<ContentData.HistoryItem> items, int listWidth) {
        this.context = context;
        // At construction items is still null, so setItems creates a new list and copies into it;
        // a null list would throw in addAll.
        setItems(items, true);
        this.listWidth = listWidth;
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }


    /**
     * Holder whose constructor does all sizing, styling and listener wiring once per inflated row
     * view.
     */
    private class HistoryItemHolder extends RecyclerView.ViewHolder {
        private ImageView avatarImage;
        private TextView nameDescriptionView, nameView, priceView, mailingAddressView, receiveAddressView, dateView, statusView;
        private View itemView;
        private GridView imageGridView;
        /**
         * The status text colors and background as inflated. onBindViewHolder restores them before
         * each bind because statusText recolors the view for some codes, and a recycled row would
         * otherwise keep the previous item's styling.
         */
        private ColorStateList defaultStatusColors;
        private Drawable defaultStatusBackground;

        public HistoryItemHolder(View view) {
            super(view);
            int smallMargin = ScreenDimens.scaleWidth(20);
            int tinyMargin = ScreenDimens.scaleWidth(10);
            // Example: with listWidth 680 and scaleWidth(20) returning 20, displayWidth is 680 -
            // 20 - 20 = 640.
            int displayWidth = listWidth - smallMargin - smallMargin;
            View v0 = view.findViewById(R.id.history_item_nameView);
            ViewHelper.getInstance().setSize(v0, displayWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            avatarImage = (ImageView) view.findViewById(R.id.history_item_avaImv);
            ViewHelper.getInstance().setScaledSize(avatarImage, screenWidth, 80, 80);
            nameDescriptionView = (TextView) view.findViewById(R.id.history_item_nameDescriTv);
            nameDescriptionView.setBackgroundResource(R.drawable.bg_round_rect_gray_fill);
            ViewHelper.getInstance().setScaledSize(nameDescriptionView, screenWidth, 90, 35);
            nameDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp18);
            ViewHelper.getInstance().setScaledMargins(nameDescriptionView, 10, ViewGroup.LayoutParams.MATCH_PARENT, 20, ViewGroup.LayoutParams.MATCH_PARENT);
            nameView = (TextView) view.findViewById(R.id.history_item_nameTv);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            TextView priceDescriTextView = (TextView) view.findViewById(R.id.history_item_priceDescriTv);
            priceDescriTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp18);
            priceView = (TextView) view.findViewById(R.id.history_item_priceTv);
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);

            View line1 = view.findViewById(R.id.history_item_line1);
            ViewHelper.getInstance().setTiledBackground(line1, R.drawable.user_pay_dot_line, true, false);
            // The dotted separator spans the content width and is ScreenDimens.intScale tall.
            ViewHelper.getInstance().setScaledSize(line1, screenWidth, displayWidth, ScreenDimens.intScale);
            ViewHelper.getInstance().setScaledMargins(line1, ViewGroup.LayoutParams.MATCH_PARENT, 20, ViewGroup.LayoutParams.MATCH_PARENT, 20);
            View line2 = view.findViewById(R.id.history_item_line2);
            ViewHelper.getInstance().setTiledBackground(line2, R.drawable.user_pay_dot_line, true, false);
            ViewHelper.getInstance().setScaledSize(line2, screenWidth, displayWidth, ScreenDimens.intScale);
            ViewHelper.getInstance().setScaledMargins(line2, ViewGroup.LayoutParams.MATCH_PARENT, 20, ViewGroup.LayoutParams.MATCH_PARENT, 20);
            View mailingAddrLayout = view.findViewById(R.id.history_item_mailingAddrView);
            ViewHelper.getInstance().setSize(mailingAddrLayout, displayWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView addrIcon = (ImageView) view.findViewById(R.id.history_item_mailingAddrIcon);
            ViewHelper.getInstance().setScaledSize(addrIcon, screenWidth, 32, 32);
            ViewHelper.getInstance().setBackgroundRes(addrIcon, R.drawable.ic_start_address);
            ViewHelper.getInstance().setScaledPadding(addrIcon, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, tinyMargin, ViewGroup.LayoutParams.MATCH_PARENT);
            mailingAddressView = (TextView) view.findViewById(R.id.history_item_mailingAddrTv);
            mailingAddressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            View receiveAddrLayout = view.findViewById(R.id.history_item_receiveAddView);
            ViewHelper.getInstance().setSize(receiveAddrLayout, displayWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewHelper.getInstance().setScaledPadding(receiveAddrLayout, ViewGroup.LayoutParams.MATCH_PARENT, tinyMargin, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView receiveAddrIcon = (ImageView) view.findViewById(R.id.history_item_receiveAddrIcon);
            ViewHelper.getInstance().setScaledSize(receiveAddrIcon, screenWidth, 32, 32);
            ViewHelper.getInstance().setBackgroundRes(receiveAddrIcon, R.drawable.ic_end_address);
            ViewHelper.getInstance().setScaledPadding(receiveAddrIcon, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, tinyMargin, ViewGroup.LayoutParams.MATCH_PARENT);
            receiveAddressView = (TextView) view.findViewById(R.id.history_item_receiveAddrTv);
            receiveAddressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            imageGridView = (GridView) view.findViewById(R.id.history_item_gridView);
            ViewHelper.getInstance().setSize(imageGridView, displayWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewHelper.getInstance().setScaledMargins(imageGridView, ViewGroup.LayoutParams.MATCH_PARENT, 20, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            View bomLayout = view.findViewById(R.id.history_item_bomView);
            ViewHelper.getInstance().setSize(bomLayout, displayWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            TextView dateDescriTextView = (TextView) view.findViewById(R.id.history_item_dateDescriTv);
            dateDescriTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            dateView = (TextView) view.findViewById(R.id.history_item_dateValueTv);
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            TextView statusDescriTextView = (TextView) view.findViewById(R.id.history_item_statusDescriTv);
            statusDescriTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            statusView = (TextView) view.findViewById(R.id.history_item_statusValueTv);
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            ViewHelper.getInstance().setScaledSize(statusView, screenWidth, 120, 50);
            // Captured after sizing but before any bind has touched the view, so these are the
            // layout's own defaults.
            defaultStatusColors = statusView.getTextColors();
            defaultStatusBackground = statusView.getBackground();

            View topFrameView = view.findViewById(R.id.history_item_topFrameView);
            ViewHelper.getInstance().setSize(topFrameView, ViewGroup.LayoutParams.MATCH_PARENT, smallMargin);
            View bomFrameView = view.findViewById(R.id.history_item_bomFrameView);
            ViewHelper.getInstance().setSize(bomFrameView, ViewGroup.LayoutParams.MATCH_PARENT, smallMargin);

            // This field hides RecyclerView.ViewHolder.itemView; it is the root found by id, and
            // it is the view that carries the position tag and both listeners.
            itemView = view.findViewById(R.id.history_item_rootView);
            ViewHelper.getInstance().setSize(itemView, listWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            itemView.setOnClickListener((v) -> {
                // The tag is null until onBindViewHolder has run for this row, so taps before the
                // first bind are ignored.
                if (v.getTag() == null) return;
                int pos = (int) v.getTag();
                ContentData.HistoryItem item = getItem(pos);
                if (itemListener != null) itemListener.onItemClick(item);
            });
            // long press shows a popup button for deleting the entry
            itemView.setOnLongClickListener((v) -> {
                if (v.getTag() == null) return false;
                int pos = (int) v.getTag();
                ContentData.HistoryItem item = getItem(pos);
                // A fresh PopupWindow and Button are built on every long press; nothing is cached
                // between presses.
                PopupWindow popupWindow = new PopupWindow(context);
                Button popupBtn = new Button(context);
                popupBtn.setBackgroundResource(R.drawable.common_white_btn);
                popupBtn.setTextColor(Color.BLACK);
                popupBtn.setText(context.getString(R.string.history_clear_item));
                int popWidth = ScreenDimens.scaleWidth(200);
                int popHeight = ScreenDimens.scaleWidth(80);
                popupBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
                popupBtn.setLayoutParams(new ViewGroup.LayoutParams(popWidth, popHeight));
                popupBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        popupWindow.dismiss();
                        // Hands over the position and item captured when the long press happened;
                        // HistoryMain finds the item again in its full list rather than trusting
                        // the position.
                        if (itemListener != null) itemListener.onDeliveryDelete(pos, item);
                    }
                });
                popupWindow.setContentView(popupBtn);
                // A background drawable is set, here fully transparent, so that with
                // setOutsideTouchable the popup can be dismissed by touching outside it.
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                popupWindow.setWidth(popWidth);
                popupWindow.setHeight(popHeight);
                popupWindow.setOutsideTouchable(true);
                // The popup sits below the mailing-address row with an x offset of screenWidth/2 -
                // popWidth/2; for example, with 1080 and 200 it is 440 px right of the anchor's
                // left edge.
                popupWindow.showAsDropDown(mailingAddrLayout, screenWidth / 2 - popWidth / 2, 0);
                // Tints the row while the popup is open; the dismiss listener clears the tint
                // whether the popup closes through the button or through an outside touch.
                itemView.setBackgroundColor(Color.parseColor("#30AEAEAE"));
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        itemView.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
                return true;
            });
        }
    }

    /**
     * Maps a status code to a string resource. For codes 5, -1 and -2 it also sets the view's text
     * color and background; codes 1 to 4 leave the defaults that onBindViewHolder restored. Any
     * other code returns an empty string. iIsRefused is read only in the courier branch of code 5.
     */
    private String statusText(TextView statusView, int statusCode, int iIsRefused) {
        switch (statusCode) {
            case 1:
                return context.getString(R.string.Order_Status_UnPay);
            case 2:
                return context.getString(R.string.Order_Status_UnPick);
            case 3:
                return context.getString(R.string.Order_Status_Deliverying);
            case 4:
                return context.getString(R.string.Order_Status_UnComment);
            case 5:
                // Code 5 differs by role only on the courier page, where the refused flag picks
                // between the two texts and styles.
                if (pageType == HistoryMain.COURIER_ROLE) {
                    //1:已退回
                    if(iIsRefused == 1) {
                        statusView.setTextColor(Color.parseColor("#49C690"));
                        statusView.setBackgroundResource(R.drawable.bg_rect_green);
                        return context.getString(R.string.Order_Status_haveBacked);
                    } else {
                        statusView.setTextColor(Color.parseColor("#FFAB70"));
                        statusView.setBackgroundResource(R.drawable.bg_rect_orange);
                        return context.getString(R.string.Order_Status_SignedCommented);
                    }
                } else {
                    statusView.setTextColor(Color.parseColor("#FFAB70"));
                    statusView.setBackgroundResource(R.drawable.bg_rect_orange);
                    return context.getString(R.string.Order_Status_SignedCommented);
                }
            case -1:
                // Code -1 gets the same gray styling for both roles; only the text depends on
                // pageType.
                statusView.setTextColor(Color.parseColor("#3F3F3F"));
                statusView.setBackgroundResource(R.drawable.bg_rect_gray);
                if (pageType == HistoryMain.COURIER_ROLE) {
                    return context.getString(R.string.OrderCourier_Status_haveCancel);
                } else return context.getString(R.string.Order_Status_waitRefund);
            case -2:
                // Code -2 is styled and labelled per role: gray cancel text for couriers, green
                // refund text otherwise.
                if (pageType == HistoryMain.COURIER_ROLE) {
                    statusView.setTextColor(Color.parseColor("#3F3F3F"));
                    statusView.setBackgroundResource(R.drawable.bg_rect_gray);
                    return context.getString(R.string.OrderCourier_Status_haveCancel);
                } else {
                    statusView.setTextColor(Color.parseColor("#49C690"));
                    statusView.setBackgroundResource(R.drawable.bg_rect_green);
                    return context.getString(R.string.Order_Status_refundFinish);
                }
        }
        return "";
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        HistoryItemHolder h = (HistoryItemHolder) holder;
        ContentData.HistoryItem item = items.get(pos);
        h.mailingAddressView.setText(item.iSenderAddr);
        h.receiveAddressView.setText(item.iReceiverAddr);

        String dateText = item.iDate;
        // DateHelper reformats the raw date into the "yyyy-MM-dd HH:mm" pattern before display.
        dateText = DateHelper.getInstance().convertDateToLocal(dateText, null, "yyyy-MM-dd HH:mm");
        h.dateView.setText(dateText);

        // The reset must come before statusText, which may override these values; after it, codes
        // 1 to 4 always show the default style.
        h.statusView.setTextColor(h.defaultStatusColors);
        h.statusView.setBackgroundDrawable(h.defaultStatusBackground);
        String statusText = statusText(h.statusView, item.iSignStatus, item.iIsRefused);
        h.statusView.setText(statusText);
        // Price is iPostage followed by the currency string. Next, the avatar is loaded as a
        // circle from iCourierImg when its trimmed length is over 5; otherwise the default picture
        // is shown.
        h.priceView.setText(item.iPostage + context.getString(R.string.yuan));
        (item.iCourierImg != null && item.iCourierImg.trim().length() > 5
                ? GlideUtil.loadCircleUrl(context, item.iCourierImg)
                : GlideUtil.loadCircleImage(context).load(Integer.valueOf(R.drawable.common_default_pic))).into(h.avatarImage);
        h.nameView.setText(item.iCourierName + "");
        // On the courier page the counterpart label is the user string; on any other page it is
        // the courier string.
        if (pageType == HistoryMain.COURIER_ROLE) h.nameDescriptionView.setText(context.getString(R.string.history_order_user));
        else h.nameDescriptionView.setText(context.getString(R.string.history_order_courier));
        // A null or blank image list hides the grid. Otherwise the list is split on commas, so
        // "a.jpg,b.jpg" gives two cells, and a new ImageGridAdapter is attached on each bind.
        if (item.iOrderImgList == null || item.iOrderImgList.trim().length() == 0) {
            h.imageGridView.setVisibility(View.GONE);
        } else {
            h.imageGridView.setVisibility(View.VISIBLE);
            String[] imageUrls = item.iOrderImgList.split(",");
            ImageGridAdapter imageGridAdapter = new ImageGridAdapter(context, imageUrls);
            h.imageGridView.setAdapter(imageGridAdapter);
        }
        // Set last, so a row's tag always matches the position whose data was just bound; the
        // click handlers depend on it.
        h.itemView.setTag(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent for layout params, but not attached, because RecyclerView
        // attaches the row itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.drawer_history_item, viewGroup, false);
        HistoryItemHolder itemHolder = new HistoryItemHolder(itemView);
        return itemHolder;
    }

    public void setItemListener(HistoryItemAdapter.OnHistoryItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Copies the elements of list into the adapter's own list. The first call creates that list
     * whatever clear is; later calls clear it first when clear is true and append when it is
     * false. The caller must still call a notify method.
     */
    public void setItems(ArrayList<ContentData.HistoryItem> list, boolean clear) {
        if (items == null) items = new ArrayList<>();
        else if (clear) items.clear();
        items.addAll(list);
    }

    public void setPageType(int role) {
        this.pageType = role;
    }

    /**
     * Uses the adapter's own copy; an index outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public ContentData.HistoryItem getItem(int pos) {
        return items.get(pos);
    }

    /**
     * onItemClick fires on a tap of a bound row; onDeliveryDelete fires after the popup's delete
     * button is pressed.
     */
    public interface OnHistoryItemListener {
        void onItemClick(ContentData.HistoryItem item);

        void onDeliveryDelete(int position, ContentData.HistoryItem item);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever items before it are
        // removed.
        return position;
    }
}
