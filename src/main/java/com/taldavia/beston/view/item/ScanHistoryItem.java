/*
 * A ListView row for one ScanHistory record, showing the same three fields under the same view ids
 * as the rows of HistoryAdapter: the product image, the product name and the scan date, laid out
 * with item_scan_history.
 */
package com.taldavia.beston.view.item;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taldavia.beston.R;
import com.taldavia.beston.model.ScanHistory;
import com.taldavia.beston.view.adapter.ListViewAdapter;

public class ScanHistoryItem implements Item {

    public ScanHistory scanHistory;

    public ScanHistoryItem(ScanHistory scanHistory) {
        this.scanHistory = scanHistory;
    }

    @Override
    public int getViewType() {
        return ListViewAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_scan_history, null);
        } else {
            view = convertView;
        }

        ImageView productImg = view.findViewById(R.id.scanned_product_img);
        TextView productName = view.findViewById(R.id.scanned_product_name_text);
        TextView scannedDate = view.findViewById(R.id.scanned_date_text);

        String url = scanHistory.getProductImage();
        // Only a URL that is exactly "" is swapped for the bundled image_holder. A null URL is not
        // equal to "" under TextUtils.equals, so it goes to Glide as it is. Unlike HistoryAdapter,
        // no placeholder is shown while a real URL loads.
        if (TextUtils.equals(url, "")) {
            Glide.with(view.getContext()).load(R.drawable.image_holder).into(productImg);
        } else {
            Glide.with(view.getContext()).load(url).into(productImg);
        }
        productName.setText(scanHistory.getProductName());
        scannedDate.setText(scanHistory.getDate());

        return view;
    }
}
