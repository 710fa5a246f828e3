/*
 * Renders a section header row. getViewType reports HEADER_ITEM, so the adapter recycles these
 * rows only among themselves, and getView fills a reused or newly inflated item_header layout with
 * the stored text.
 */
package com.taldavia.beston.view.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.view.adapter.ListViewAdapter;

/**
 * Section row of a list, showing its text (e.g. a letter of the country list).
 */
public class HeaderItem implements Item {

    private String text;

    public HeaderItem(String text) {
        this.text = text;
    }

    @Override
    public int getViewType() {
        return ListViewAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;

        // A recycled view keeps its layout and only has its text reset.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_header, null);
        } else {
            view = convertView;
        }

        TextView headerText = view.findViewById(R.id.header_text);
        headerText.setText(text);

        return view;
    }
}
