/*
 * Shows each string of a list as one row of the failed-message layout, sized from the
 * application's screen width. The adapter keeps its own reference to the backing list and reads
 * each row's text from it by position. A ViewHolder is built once per inflated row and scales that
 * row's views. It is stored in the row's tag, so recycled rows reuse it.
 */
package com.valderix.fro.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class FailedMessageAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    private ArrayList<String> items;
    private int screenWidth;

    public FailedMessageAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screenWidth = ExpressApplication.getInstance().screenWidth;
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        this.items = (ArrayList<String>) objects;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String msgRandomString = items.get(position);
        // Only fresh rows are inflated and scaled; a recycled convertView keeps its holder and
        // sizes, and only its text is replaced below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_msg_list_fail_item, null);
            convertView.setTag(new ViewHolder(convertView, position));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.textView.setText(msgRandomString);
        return convertView;
    }

    class ViewHolder {
        private TextView textView;

        public ViewHolder(View convertView, int position) {
            View layout = convertView.findViewById(R.id.common_item_utilView);
            // Scaling runs once in the holder constructor, so a recycled row keeps the sizes it
            // got when it was first inflated.
            ViewHelper.getInstance().setScaledSize(layout, screenWidth, -1, 120);

            textView = ((TextView) convertView.findViewById(R.id.common_item_textTv));
            ViewHelper.getInstance().setScaledSize(textView, screenWidth, 550, 90);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        }
    }
}
