/*
 * Binds wallet transaction items to list rows, each showing the item's name, a signed amount, the
 * remaining balance and a date. A row and its sub-views are inflated and sized once in a
 * ViewHolder kept as the row's tag, so a recycled row only has its texts and amount color reset.
 * The context and screen width come from the application singleton when the adapter is built and
 * are reused for every row.
 */
package com.valderix.fro.user.userWallet;

import android.content.Context;
import android.graphics.Color;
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

import java.util.ArrayList;

public class CoinWalletAdapter extends BaseAdapter {
    private Context context;
    /**
     * May be null; getCount then reports zero, so the list never asks for a position.
     */
    private ArrayList<ContentData.CoinItem> coinItems;
    private int screenWidth;

    public CoinWalletAdapter(ArrayList<ContentData.CoinItem> coinItems) {
        super();
        // The application context, not an activity, is used both to inflate rows and to format the
        // remaining-balance string.
        this.context = ExpressApplication.getInstance().getAppContext();
        this.coinItems = coinItems;
        // Read once here and passed to every setScaledSize call in ViewHolder, so rows keep the
        // width that was current when the adapter was created.
        this.screenWidth = ExpressApplication.getInstance().screenWidth;
    }

    @Override
    public int getCount() {
        return coinItems == null ? 0 : coinItems.size();
    }

    @Override
    public Object getItem(int position) {
        return coinItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable if the backing list is changed or
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is available for reuse, so a new row is inflated and
        // measured once. A recycled row already carries its holder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.courier_wallet_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ContentData.CoinItem curItem = coinItems.get(position);
        String valueString = "";
        TextView curTv;
        int colorValue;
        // Only isTurnOut equal to 1 gets a minus sign; any other value, including 0, gets a plus.
        // For example, iMoney "12.50" becomes "-12.50" or "+12.50". The two branches differ only
        // in the sign and the color.
        if (curItem.isTurnOut == 1) {
            valueString = "-" + curItem.iMoney;
            curTv = holder.singleValueTv;
            colorValue = Color.parseColor("#ff426a");
        } else {
            valueString = "+" + curItem.iMoney;
            curTv = holder.singleValueTv;
            colorValue = Color.parseColor("#4ab888");
        }
        // The color is set on every bind because a recycled row keeps whatever color its earlier
        // item gave it.
        curTv.setTextColor(colorValue);
        holder.fromDescTv.setText(curItem.iName);
        holder.singleValueTv.setText(valueString);
        // iOverage is placed into the wallet_remaind_split format string instead of being shown
        // raw.
        holder.remainValueTv.setText(context.getString(R.string.wallet_remaind_split, curItem.iOverage));
        // The item's date is converted through DateHelper and shown in the yyyy-MM-dd pattern.
        holder.dateTv.setText(DateHelper.getInstance().convertDateToLocal(curItem.iDate, null, "yyyy-MM-dd"));
        return convertView;
    }

    /**
     * This is a non-static inner class so it can read the adapter's screenWidth. Its constructor
     * only does sizing and lookup, which runs once per inflated row.
     */
    private class ViewHolder{
        private TextView fromDescTv, singleValueTv, remainValueTv, dateTv;

        public ViewHolder(View target) {
            View walletMainItemMainView = target.findViewById(R.id.walletMain_item_mainView);
            // The fixed numbers here and below (160, 54, 400, 190) are layout sizes scaled through
            // ScreenDimens or against screenWidth, not pixel values.
            walletMainItemMainView.setMinimumHeight(ScreenDimens.scaleWidth(160));
            ImageView arrowImv = (ImageView) target.findViewById(R.id.walletMain_item_arrowImv);
            ViewHelper.getInstance().setBackgroundRes(arrowImv,R.drawable.ic_arrow_dark);
            ViewHelper.getInstance().setScaledSize(arrowImv, screenWidth, 54,54);
            ViewHelper.getInstance().setMargins(arrowImv, -1, -1,ScreenDimens.scaledPadding,-1);
            fromDescTv = (TextView) target.findViewById(R.id.walletMain_item_fromDescriTv);
            fromDescTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            ViewHelper.getInstance().setMargins(fromDescTv,ScreenDimens.scaledPadding,-1,-1,-1);
            ViewHelper.getInstance().setScaledSize(fromDescTv,screenWidth,400,-1);
            singleValueTv = (TextView) target.findViewById(R.id.walletMain_item_singleValueTv);
            singleValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            ViewHelper.getInstance().setScaledSize(singleValueTv,screenWidth,190,-1);
            remainValueTv = (TextView) target.findViewById(R.id.walletMain_item_remainValueTv);
            remainValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            ViewHelper.getInstance().setMargins(remainValueTv,ScreenDimens.scaledPadding,-1,-1,-1);
            ViewHelper.getInstance().setScaledSize(remainValueTv,screenWidth,400,-1);
            dateTv = (TextView) target.findViewById(R.id.walletMain_item_dateTv);
            dateTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            ViewHelper.getInstance().setScaledSize(dateTv,screenWidth,190,-1);
        }
    }
}
