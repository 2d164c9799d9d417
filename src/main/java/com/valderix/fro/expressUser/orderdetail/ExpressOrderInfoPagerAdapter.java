/*
 * Supplies a ViewPager with two data-bound pages built from one order object, which is kept for
 * the adapter's whole life. instantiateItem inflates the sender layout for position 0 and the
 * receiver layout for any other position, and passes both the order and this adapter into each
 * binding so the layouts can reach the public copyOrderCode. It then attaches the page root to the
 * container itself. destroyItem detaches that same view, and isViewFromObject relies on the page
 * view doubling as the key object.
 */
package com.valderix.fro.expressUser.orderdetail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.expressdetail.ExpressReceiverInfoBinding;
import com.valderix.fro.expressdetail.ExpressSenderInfoBinding;
import com.valderix.fro.util.ViewHelper;

/**
 * Two pages of the courier's order detail: 0 is the sender panel, 1 the receiver panel. Both are
 * bound to the same order, and their order-code cards copy the code through this adapter.
 */
public class ExpressOrderInfoPagerAdapter extends PagerAdapter {
    /**
     * Used both for inflating the pages and for looking up the clipboard service.
     */
    private Context context;
    private ContentData.ExpressOrderInfo orderInfo;

    public ExpressOrderInfoPagerAdapter(Context context, ContentData.ExpressOrderInfo orderInfo) {
        this.context = context;
        this.orderInfo = orderInfo;
    }

    @Override
    public int getCount() {
        // Fixed at two, so the pager only ever asks for positions 0 and 1.
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View page;
        if (position == 0) {
            ExpressSenderInfoBinding binding = DataBindingUtil.inflate(inflater, R.layout.express_sender_info, container, false);
            // executePendingBindings forces the values into the views now rather than on the next
            // frame, so the page is filled before it is added.
            binding.setAdapter(this);
            binding.setOrderInfo(orderInfo);
            binding.executePendingBindings();
            page = binding.getRoot();
        } else {
            ExpressReceiverInfoBinding binding = DataBindingUtil.inflate(inflater, R.layout.express_receiver_info, container, false);
            binding.setAdapter(this);
            binding.setOrderInfo(orderInfo);
            binding.executePendingBindings();
            page = binding.getRoot();
        }
        // PagerAdapter leaves adding the view to the adapter; the returned view is the key later
        // handed to destroyItem and isViewFromObject.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check works because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    /**
     * An empty code copies nothing and shows no toast. A missing clipboard service shows the
     * failure toast.
     */
    public void copyOrderCode(String orderCode) {
        if (TextUtils.isEmpty(orderCode)) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            // "Order" is only the clip's label; the pasted text is the code alone.
            clipboardManager.setPrimaryClip(ClipData.newPlainText("Order", orderCode));
            ViewHelper.getInstance().showToastRes(R.string.expressOrderCopySuccessful);
        } else {
            ViewHelper.getInstance().showToastRes(R.string.expressOrderCopyFailed);
        }
    }
}
