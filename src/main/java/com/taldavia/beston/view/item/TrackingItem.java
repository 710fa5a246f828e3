/*
 * A ListView row for one Tracking event, showing its label, its info text and a detail line made
 * of the date and the location. The constructor copies the values it needs from the Tracking once,
 * so getView reads only this item's own fields. longitude and latitude are copied but are not
 * drawn.
 */
package com.taldavia.beston.view.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.model.Tracking;
import com.taldavia.beston.view.adapter.ListViewAdapter;

public class TrackingItem implements Item {

    private String label;
    private String info;
    private String date;
    private String location;
    private String longitude;
    private String latitude;

    public Tracking tracking;

    public TrackingItem(Tracking tracking) {
        this.tracking = tracking;
        this.label = tracking.getLabel();
        this.info = tracking.getInfo();
        this.location = tracking.getLocation();
        this.longitude = tracking.getLongitude();
        this.latitude = tracking.getLatitude();
        // A null date becomes "" because getView calls isEmpty on it, which would throw on null.
        this.date = tracking.getDate() == null ? "" : tracking.getDate();
    }

    @Override
    public int getViewType() {
        return ListViewAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_tracking, null);
        } else {
            view = convertView;
        }

        TextView labelText = (TextView) view.findViewById(R.id.tracking_label_text);
        TextView infoText = (TextView) view.findViewById(R.id.tracking_info_text);
        TextView detailText = (TextView) view.findViewById(R.id.tracking_detail_text);

        labelText.setText(label);
        infoText.setText(info);

        // The newline is added only when there is a date, so the location never sits below a blank
        // line. Example: date "D" and location "L" give "D\nL", and an empty date gives just "L";
        // a null location would append the text "null".
        String detail = date;
        if (!detail.isEmpty()) {
            detail += "\n";
        }
        detail += location;

        detailText.setText(detail);

        return view;
    }
}
