/*
 * Renders coupon items as RecyclerView rows, formatting each coupon's value by its type and
 * showing invalid coupons faded and unclickable. Each holder applies its scaled sizes once when it
 * is created. Binding then fills the texts and stores the item as a tag on the row's root view,
 * but only when the coupon is valid. The holder's single click handler reads that tag and passes
 * the item to the listener given through setClickListener, so clicks on invalid rows never reach
 * it.
 */
package com.valderix.fro.user.coupon;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData.CouponItem;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private CouponClickListener clickListener;

    public CouponAdapter(Context context, ArrayList<CouponItem> items, boolean isSelectMode) {
        this.context = context;
        this.items = items;
        this.isSelectMode = isSelectMode;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called with a null list.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CouponViewHolder viewHolder = (CouponViewHolder) holder;
        CouponItem item = items.get(position);

        // stripTrailingZeros alone can give scientific form, for example BigDecimal 50.00 becomes
        // 5E+1. toPlainString turns that back into "50" after the currency symbol.
        if (item.iType == 1) {
            viewHolder.valueText
                    .setText("\uffe5" + new BigDecimal(item.iValue).stripTrailingZeros().toPlainString());
        } else if (item.iType == 2) {
            // A discount of zero or less shows the free text instead of a discount figure.
            if (new BigDecimal(item.iValue).floatValue() <= 0) {
                viewHolder.valueText.setText(context.getString(R.string.user_coupon_free));
            } else {
                // The value is scaled by ten before it fills the discount string: BigDecimal 0.85
                // times 10 is 8.50, shown as "8.5".
                String discount = new BigDecimal(item.iValue).multiply(new BigDecimal(10))
                        .stripTrailingZeros().toPlainString();
                viewHolder.valueText.setText(context.getString(R.string.user_coupon_discount, discount));
            }
        } else if (item.iType == 3) {
            viewHolder.valueText.setText(item.iValue + "");
        }
        // The validity line joins the start and expiry values with a hyphen after the label.
        viewHolder.dateText.setText(context.getString(R.string.user_coupon_expiredDate) + ":"
                + item.iStartTime + "-" + item.iExpiredTime);
        // A null or empty source hides the line. Visibility is set in both branches because
        // holders are recycled between rows.
        if (item.iSource == null || item.iSource.isEmpty()) {
            viewHolder.sourceText.setVisibility(View.GONE);
        } else {
            viewHolder.sourceText.setVisibility(View.VISIBLE);
            // Type 3 shows the source alone in a fixed accent color. Other types prefix a label
            // and reset the color to black, which also undoes the accent on a recycled row.
            if (item.iType == 3) {
                viewHolder.sourceText.setText(item.iSource);
                viewHolder.sourceText.setTextColor(Color.parseColor("#FFAB70"));
            } else {
                viewHolder.sourceText.setText(context.getString(R.string.user_coupon_src) + "："
                        + item.iSource);
                viewHolder.sourceText.setTextColor(Color.BLACK);
            }
        }
        // Only valid coupons carry their item as the root view's tag, which makes them clickable
        if (item.iIsValid == 1) {
            viewHolder.invalidImage.setVisibility(View.GONE);
            viewHolder.rootView.setTag(R.id.userCoupon_item_couponValueTv, item);
            viewHolder.validView.setAlpha(1);
            viewHolder.rootView.setEnabled(true);
        } else {
            viewHolder.invalidImage.setVisibility(View.VISIBLE);
            viewHolder.validView.setAlpha(0.25f);
            // The tag must be cleared here. Otherwise a recycled row now showing an invalid coupon
            // would still hold a previous valid item and pass it on when clicked.
            viewHolder.rootView.setTag(R.id.userCoupon_item_couponValueTv, null);
            viewHolder.rootView.setEnabled(false);
        }
    }

    public void setClickListener(CouponClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row its layout params and
        // leaves attaching to RecyclerView.
        View inflateView = LayoutInflater.from(context)
                .inflate(R.layout.user_coupon_item, parent, false);
        return new CouponViewHolder(inflateView);
    }


    public interface CouponClickListener {
        void onCouponClick(CouponItem item);
    }

    /**
     * Used to inflate rows and look up strings during binding.
     */
    private Context context;
    /**
     * The caller's list is kept by reference, so later changes to it show only after the adapter
     * is notified.
     */
    private ArrayList<CouponItem> items;
    private boolean isSelectMode;

    private class CouponViewHolder extends RecyclerView.ViewHolder {
        private View rootView, validView;
        private TextView valueText, dateText, sourceText;
        private ImageView invalidImage;

        public CouponViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.userCoupon_item_rootView);
            // The listener is set once per holder and reads the tag at click time, so it always
            // acts on whatever the latest bind stored.
            rootView.setOnClickListener(v -> {
                if (v.getTag(R.id.userCoupon_item_couponValueTv) == null) {
                    return;
                }

                CouponItem couponItem = (CouponItem) v.getTag(R.id.userCoupon_item_couponValueTv);
                if (CouponAdapter.this.clickListener != null) {
                    CouponAdapter.this.clickListener.onCouponClick(couponItem);
                }
            });

            // The scaled size is in pixels, hence COMPLEX_UNIT_PX here and for the other text
            // sizes.
            int valueTextSize = ViewHelper.getInstance().scaleDimen(38);
            valueText = (TextView) itemView
                    .findViewById(R.id.userCoupon_item_couponValueTv);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
            valueText.setMinWidth(ScreenDimens.scaleWidth(100));
            valueText.setMinHeight(ScreenDimens.scaleWidth(150));
            ViewHelper.getInstance().setScaledMargins(valueText, 30, -1, 30, -1);

            View couponRightView = itemView.findViewById(R.id.userCoupon_item_rightView);
            ViewHelper.getInstance().setScaledMargins(couponRightView, -1, -1, 30, -1);

            dateText = (TextView) itemView.findViewById(R.id.userCoupon_item_dateTv);
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

            sourceText = (TextView) itemView.findViewById(R.id.userCoupon_item_srcDescriTv);
            sourceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

            validView = itemView.findViewById(R.id.userCoupon_item_validView);
            invalidImage = (ImageView) itemView.findViewById(R.id.userCoupon_item_invalidImv);
            ViewHelper.getInstance().setBackgroundRes(invalidImage, R.drawable.user_coupon_invalid);
            ViewHelper.getInstance().setScaledMargins(invalidImage, -1, -1, 30, -1);
            ViewHelper.getInstance().setScaledSize(invalidImage,
                    ExpressApplication.getInstance().screenWidth, 116, 40);
            // The invalid marker is drawn rotated 45 degrees across the row.
            invalidImage.setRotation(45);
        }
    }
}
