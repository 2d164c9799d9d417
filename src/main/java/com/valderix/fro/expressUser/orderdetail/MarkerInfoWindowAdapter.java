/*
 * Gives AMap one inflated info-window view that is reused for every marker, and fills only its
 * title from the marker passed in.
 */
package com.valderix.fro.expressUser.orderdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.valderix.fro.R;

public class MarkerInfoWindowAdapter implements AMap.InfoWindowAdapter {
    private View view;
    private TextView titleView;

    public MarkerInfoWindowAdapter(Context context){
        view = LayoutInflater.from(context).inflate(R.layout.express_orderdetail_window_map_info, null);
        titleView = (TextView)view.findViewById(R.id.titleTv);
    }
    @Override
    public View getInfoContents(Marker marker) {
        // getInfoWindow always returns the full custom view, so no separate contents view is
        // supplied.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        titleView.setText(marker.getTitle());
        return view;
    }
}
