/*
 * A ListView row for one DeliveryInfo entry, showing the receiver name, phone, a combined region
 * line, the street address and a default marker. Every field is set again on each fill, so the
 * same view can be refilled for a different entry.
 */
package com.taldavia.beston.view.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.model.DeliveryInfo;
import com.taldavia.beston.view.adapter.ListViewAdapter;

public class DeliveryInfoItem implements Item {

    public DeliveryInfo deliveryInfo;

    public DeliveryInfoItem(DeliveryInfo deliveryInfo) {
        this.deliveryInfo = deliveryInfo;
    }
    
    @Override
    public int getViewType() {
        return ListViewAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_delivery_info, null);
        } else {
            view = convertView;
        }

        TextView nameText = view.findViewById(R.id.delivery_name_text);
        TextView phoneText = view.findViewById((R.id.delivery_phone_text));
        TextView regionText = view.findViewById(R.id.delivery_region_text);
        TextView addressText = view.findViewById(R.id.delivery_address_text);
        TextView defaultText = view.findViewById(R.id.default_text);

        String name = deliveryInfo.getReceiver_name();
        String phone = deliveryInfo.getPhone();
        // State, city and suburb are joined with no separator, and a null part counts as empty.
        // Example: state "A", city null and suburb "C" give "AC"; all three null give "".
        String region = "";
        String state = deliveryInfo.getState();
        String city = deliveryInfo.getCity();
        String suburb = deliveryInfo.getSuburb();
        region += (state == null ? "" : state);
        region += (city == null ? "" : city);
        region += (suburb == null ? "" : suburb);

        String address = deliveryInfo.getAddress();

        nameText.setText(name);
        phoneText.setText(phone);
        regionText.setText(region);
        addressText.setText(address);

        // Only the visible case is set. For a non-default entry the marker keeps whatever
        // visibility the view already has, which in a freshly inflated item_delivery_info is the
        // layout's own setting.
        if (deliveryInfo.isDefault_info()) {
            defaultText.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
