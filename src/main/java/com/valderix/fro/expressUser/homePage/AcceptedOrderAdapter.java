/*
 * Shows a list of accepted orders in a RecyclerView through data binding. onCreateViewHolder
 * inflates the item layout with DataBindingUtil, and the holder's constructor then sets text
 * sizes, padding, margins and icons once for each created view, scaled by ScreenDimens.
 * onBindViewHolder only puts a new order into the existing binding, so that layout work is not
 * repeated on every rebind. The holder also opens an order detail fragment, which needs the
 * adapter's context to be a ContentHost.
 */
package com.valderix.fro.expressUser.homePage;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.orderdetail.ExpressOrderDetailFragment;
import com.valderix.fro.expressdetail.ExpressAcceptedOrderItemBinding;
import com.valderix.fro.util.ViewHelper;

import java.util.List;

public class AcceptedOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the caller's own list, not a copy; getItemCount and onBindViewHolder read it
     * directly, so the caller must notify the adapter when it changes.
     */
    private List<ContentData.ExpressAcceptedOrder> acceptedOrders;
    private Context context;

    AcceptedOrderAdapter(Context context, List<ContentData.ExpressAcceptedOrder> orders) {
        this.context = context;
        this.acceptedOrders = orders;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only ever creates AcceptedOrderViewHolder, so this check guards the
        // cast below.
        if (holder instanceof AcceptedOrderViewHolder) {
            AcceptedOrderViewHolder vh = (AcceptedOrderViewHolder) holder;
            // getBinding finds a binding because onCreateViewHolder inflated the view through
            // DataBindingUtil, which attaches the binding to its root view.
            ExpressAcceptedOrderItemBinding binding = DataBindingUtil.getBinding(vh.itemView);
            ContentData.ExpressAcceptedOrder acceptedOrder = acceptedOrders.get(position);
            binding.setAcceptedOrder(acceptedOrder);
            binding.setListener(vh);
            // Only the last row is marked selectable: with 3 orders, position 2 gets true and
            // positions 0 and 1 get false.
            binding.setSelectable(position == getItemCount() - 1);
            // Applies the bindings now instead of on the next frame, so the row is measured with
            // this order's values rather than those left from its previous use.
            binding.executePendingBindings();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView adds the view itself; only the root is
        // kept, and onBindViewHolder fetches the binding back from it.
        return new AcceptedOrderViewHolder(
                DataBindingUtil.inflate(LayoutInflater.from(context),
                        R.layout.express_item_accepted_order, parent, false).getRoot());
    }

    @Override
    public int getItemCount() {
        return acceptedOrders.size();
    }

    public class AcceptedOrderViewHolder extends RecyclerView.ViewHolder {
        AcceptedOrderViewHolder(View itemView) {
            super(itemView);
            int screenWidth = ExpressApplication.getInstance().screenWidth;
            float scale = ScreenDimens.widthScale;
            // normalMargin comes from the same scaleWidth(60) call as dp60, so both hold the same
            // pixel value under two names.
            int dp60 = ScreenDimens.scaleWidth(60),
                    dp25 = ScreenDimens.scaleWidth(25),
                    normalMargin = ScreenDimens.scaleWidth(60);

            TextView postageHintTv = itemView.findViewById(R.id.acceptedPostageHintTv),
                    postageTv = itemView.findViewById(R.id.acceptedPostageTv),
                    postageUnitTv = itemView.findViewById(R.id.acceptedPostageUnitTv);
            postageHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            // The large postage text is scaled straight from widthScale: with a scale of 1.5 it
            // becomes 75 px.
            postageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 50);
            postageUnitTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);

            ViewHelper.getInstance().setScaledPadding(postageHintTv, dp60, dp60, -1, -1);
            ViewHelper.getInstance().setScaledMargins(postageTv, 10, 0, 0, 0);

            TextView tagTv = itemView.findViewById(R.id.acceptedOrderTagTv);
            tagTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 20);
            tagTv.setPadding(dpToPx(16), dpToPx(3), dpToPx(16), dpToPx(3));
            ViewHelper.getInstance().setScaledMargins(tagTv, 20, 0, 0, 0);

            TextView tv = itemView.findViewById(R.id.acceptedOrderGoodTypeTv);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 20);
            // Caps the goods-type label width at 210 scaled units; at widthScale 2 that is 420 px.
            tv.setMaxWidth(dpToPx(210));
            tv.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
            ViewHelper.getInstance().setScaledPadding(tv, dp25, 0, dp60, 0);

            tv = itemView.findViewById(R.id.acceptedOrderStatusTv);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            // Integer division: with normalMargin at 90 px, each of the two middle values becomes
            // 30 px.
            ViewHelper.getInstance().setScaledPadding(tv, -1, normalMargin / 3, normalMargin / 3, -1);

            tv = itemView.findViewById(R.id.acceptedStartTv);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            // The third value, dp60 + normalMargin, is twice scaleWidth(60); the destination view
            // below gets the same padding so both address lines align.
            ViewHelper.getInstance().setScaledPadding(tv, dp60, dp25, dp60 + normalMargin, 0);

            tv = itemView.findViewById(R.id.acceptedDestinationTv);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            ViewHelper.getInstance().setScaledPadding(tv, dp60, dp25, dp60 + normalMargin, 0);

            TextView distanceHintTv = itemView.findViewById(R.id.acceptedDistanceHintTv),
                    distanceTv = itemView.findViewById(R.id.acceptedDistanceTv),
                    pickTimeHintTv = itemView.findViewById(R.id.acceptedPickTimeHintTv),
                    pickTimeTagTv = itemView.findViewById(R.id.acceptedPickTimeTagTv),
                    pickTimeTv = itemView.findViewById(R.id.acceptedPickTimeTv);
            pickTimeHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            distanceHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            distanceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            pickTimeTagTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 20);
            pickTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            ViewHelper.getInstance().setScaledPadding(distanceHintTv, 0, dp25, 0, 0);
            ViewHelper.getInstance().setScaledPadding(pickTimeTv, 0, 0, dp60, 0);
            pickTimeTagTv.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));

            ImageView iv = itemView.findViewById(R.id.acceptedGoIv);
            View dotView = itemView.findViewById(R.id.acceptedNewsDot);
            ViewHelper.getInstance().setSize(iv, dp60, dp60);
            ViewHelper.getInstance().setScaledPadding(iv, -1, -1, normalMargin, -1);
            ViewHelper.getInstance().setScaledSize(dotView, screenWidth, 12, 12);

            // setCompoundDrawables draws each drawable at its own bounds, so setBounds must run
            // before it or the icon has no size. Both icons share this square, e.g. 51 px at
            // widthScale 1.5.
            int hintDrawableSize = dpToPx(34);
            Drawable hintDrawable = DrawableUtils.getDrawableRes(pickTimeTv.getContext(), R.drawable.ic_start_address);
            hintDrawable.setBounds(0, 0, hintDrawableSize, hintDrawableSize);
            // tv was reused for other views above, so the start address view is looked up again
            // before its icon is set.
            tv = itemView.findViewById(R.id.acceptedStartTv);
            tv.setCompoundDrawables(hintDrawable, null, null, null);

            // A separate drawable is loaded for the end address, with its own bounds set the same
            // way.
            hintDrawable = DrawableUtils.getDrawableRes(tv.getContext(), R.drawable.ic_end_address);
            hintDrawable.setBounds(0, 0, hintDrawableSize, hintDrawableSize);
            tv = itemView.findViewById(R.id.acceptedDestinationTv);
            tv.setCompoundDrawables(hintDrawable, null, null, null);

            Space bottomSpace = itemView.findViewById(R.id.acceptedBomSpace);
            View bottomLine = itemView.findViewById(R.id.acceptedBomLine);
            ViewHelper.getInstance().setSize(bottomSpace, -1, normalMargin);
            ViewHelper.getInstance().setSize(bottomLine, -1, dpToPx(10));
        }

        /**
         * Truncates toward zero rather than rounding: widthScale 1.5 and dp 3 give 4.5, which
         * becomes 4.
         */
        private int dpToPx(float dp) {
            return (int) (ScreenDimens.widthScale * dp);
        }

        /**
         * The cast throws ClassCastException unless the adapter's context implements ContentHost.
         * The detail fragment receives only the position passed in.
         */
        public void openOrderDetail(int position) {
            ((ContentHost) context).replaceFragment(ExpressOrderDetailFragment.newInstance(position), true, true, false);
        }
    }
}
