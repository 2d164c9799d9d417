/*
 * Feeds a ListView of cancel reasons and keeps track of one selected row. Rows are numbered from
 * 1, and the checkbox is ticked only on the row whose index equals selectedIndex. Rows reuse views
 * through a view holder. The selection starts at -1; setSelectedIndex stores a new index and
 * redraws the list. getSelectedId and getSelectedReason read the list at that index, so a row must
 * be selected first.
 */
package com.valderix.fro.user.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;

import java.util.ArrayList;

public class ReasonAdapter extends BaseAdapter{
    /**
     * selectedIndex is -1 until a row is picked; screenWidth is the reference width for scaling
     * each row.
     */
    private int screenWidth,selectedIndex;
    private Context context;
    private ArrayList<ContentData.CancelReason> reasons;

    public ReasonAdapter( Context context,ArrayList<ContentData.CancelReason> reasons) {
        this.context = context;
        screenWidth = ExpressApplication.getInstance().screenWidth;
        this.reasons = reasons;
        selectedIndex = -1;
    }

    /**
     * Needs selectedIndex to be a valid position; with -1, ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public int getSelectedId(){
        return reasons.get(selectedIndex).iId;
    }

    /**
     * notifyDataSetChanged redraws the visible rows, so the tick moves to the new row.
     */
    public void setSelectedIndex(int index){
        this.selectedIndex = index;
        this.notifyDataSetChanged();
    }

    public String getSelectedReason(){
        return reasons.get(selectedIndex).iReason;
    }

    public int getSelectedPosition(){
        return selectedIndex;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list stays empty without reading from it.
        return reasons == null ? 0:reasons.size();
    }

    @Override
    public Object getItem(int position) {
        return reasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id; the real reason id is read through getSelectedId.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReasonViewHolder holder;
        // A recycled row already holds its ViewHolder in its tag, so only newly inflated rows are
        // looked up and scaled.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.user_cancel_reason_item,parent,false);
            holder = new ReasonViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ReasonViewHolder)convertView.getTag();
        }
        // Numbers start at 1, so position 0 with reason "Too slow" shows "(1) Too slow".
        int number = position + 1;
        String reason = "(" + number + ") " + reasons.get(position).iReason;
        holder.reasonTv.setText(reason);

        // Both branches set the checkbox, because a recycled row still carries its old checked
        // state.
        if(selectedIndex == position){
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);
        }
        return convertView;
    }

    private class ReasonViewHolder {
        private CheckBox checkBox;
        private TextView reasonTv;

        /**
         * Sizing and margins are applied once, when each row view is inflated.
         */
        public ReasonViewHolder(View itemView){
            checkBox = (CheckBox)itemView.findViewById(R.id.cancelReason_item_checkBox);
            ViewHelper.getInstance().setScaledSize(checkBox,screenWidth,50,50);
            ViewHelper.getInstance().setMargins(checkBox, ScreenDimens.scaledPadding,-1,-1,-1);
            reasonTv = (TextView)itemView.findViewById(R.id.cancelReason_item_showTv);
            ViewHelper.getInstance().setScaledSize(reasonTv,screenWidth,-1,110);
            ViewHelper.getInstance().setMargins(reasonTv,-1,-1,-1,-1);
            reasonTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        }
    }

}
