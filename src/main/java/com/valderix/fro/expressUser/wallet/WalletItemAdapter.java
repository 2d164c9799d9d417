/*
 * Binds a list of wallet items to ListView rows, one row per item, each showing a description, a
 * signed amount, the remaining balance and a date. getView inflates a row only when no recycled
 * view is offered. It keeps the looked-up TextViews in a ViewHolder stored as the row's tag, so a
 * recycled row skips both the lookups and the one-time sizing. The list is kept as given and read
 * again on every getCount and getView call.
 */
package com.valderix.fro.expressUser.wallet;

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
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;

public class WalletItemAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ContentData.WalletItem> items;
    /**
     * Screen width is read once when the adapter is built and used as the scaling base for every
     * setScaledSize call in ViewHolder.
     */
    private int scale;

    public WalletItemAdapter(Context context, ArrayList<ContentData.WalletItem> list) {
        this.context = context;
        scale = ExpressApplication.getInstance().screenWidth;
        this.items = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView asks for no rows and getItem and getView
        // are never reached.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a freshly inflated row builds a ViewHolder and so runs the sizing code; a recycled
        // row reuses the holder from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.courier_wallet_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ContentData.WalletItem item = items.get(position);
        String amountDescri = "";
        String amount = "";
        // The sign follows iIsTurnOut: 1 gives a leading "-", and anything else gives "+". For
        // example, iMoney 5 shows as "-5" for an expense and "+5" for an income.
        if (item.iIsTurnOut == 1) {
            amountDescri = item.iName + context.getString(R.string.wallet_expend);
            amount = "-" + item.iMoney;

        } else {
            amountDescri = item.iName + context.getString(R.string.wallet_income);
            amount = "+" + item.iMoney;
        }
        // Types 3, 8 and 9 show only the item name. Other types show the name, the expense or
        // income suffix and the payment method in parentheses. For example, an income with code 2
        // gives iName + wallet_income + "(" + wxPay + ")". For a code outside 1 to 5, the
        // parenthesised part is left off.
        if (item.iType == 3 || item.iType == 8 || item.iType == 9) {
            holder.amountDescriTv.setText(item.iName);
        } else {
            String payWay = "";
            if (item.iTransactionType == 1) {
                payWay = "(" + context.getString(R.string.aliPay) + ")";

            } else if (item.iTransactionType == 2) {
                payWay = "(" + context.getString(R.string.wxPay) + ")";

            } else if (item.iTransactionType == 3) {
                payWay = "(" + context.getString(R.string.walletPay) + ")";

            } else if (item.iTransactionType == 4) {
                payWay = "(" + context.getString(R.string.coinPay) + ")";

            } else if (item.iTransactionType == 5) {
                payWay = "(" + context.getString(R.string.froPay) + ")";
            }
            holder.amountDescriTv.setText(amountDescri + payWay);
        }
        holder.amountTv.setText(amount);
        holder.remainTv.setText(context.getString(R.string.wallet_remaind_split, item.iOverage));
        // The list shows only the day, while WalletDetailPage formats the same iDate with time
        // included.
        holder.dateTv.setText(DateHelper.getInstance().convertDateToLocal(item.iDate, null, "yyyy-MM-dd"));
        return convertView;
    }

    /**
     * Styles and sizes its views once per inflated row, using the adapter's scale field as the
     * width base.
     */
    private class ViewHolder {
        private TextView amountDescriTv;
        private TextView amountTv;
        private TextView remainTv;
        private TextView dateTv;

        public ViewHolder(View root) {
            root.findViewById(R.id.walletMain_item_mainView).setMinimumHeight(ScreenDimens.scaleWidth(160));
            ImageView arrowImv = root.findViewById(R.id.walletMain_item_arrowImv);
            ViewHelper.getInstance().setBackgroundRes(arrowImv, R.drawable.ic_arrow_dark);
            ViewHelper.getInstance().setScaledSize(arrowImv, scale, 54, 54);
            ViewHelper.getInstance().setScaledPadding(arrowImv, -1, -1, ScreenDimens.scaledPadding, -1);

            amountDescriTv = root.findViewById(R.id.walletMain_item_fromDescriTv);
            amountDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            ViewHelper.getInstance().setScaledPadding(amountDescriTv, ScreenDimens.scaledPadding, -1, -1, -1);
            ViewHelper.getInstance().setScaledSize(amountDescriTv, scale, 400, -1);

            amountTv = root.findViewById(R.id.walletMain_item_singleValueTv);
            amountTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            ViewHelper.getInstance().setScaledSize(amountTv, scale, 190, -1);

            remainTv = root.findViewById(R.id.walletMain_item_remainValueTv);
            remainTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            ViewHelper.getInstance().setScaledPadding(remainTv, ScreenDimens.scaledPadding, -1, -1, -1);
            ViewHelper.getInstance().setScaledSize(remainTv, scale, 400, -1);

            dateTv = root.findViewById(R.id.walletMain_item_dateTv);
            dateTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            ViewHelper.getInstance().setScaledSize(dateTv, scale, 190, -1);
        }
    }

}
