/*
 * A ListView row for one Region, showing only its name in item_region and applying the icomoon
 * font to the region_go view. The constructor copies name and code out of the Region once, so a
 * later change to the Region object's fields does not reach this row. code is copied but is not
 * drawn.
 */
package com.taldavia.beston.view.item;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.model.Region;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.view.adapter.ListViewAdapter;

public class RegionItem implements Item {

    public Region region;
    public String name;
    public String code;

    /**
     * region must be non-null, because its getters are called here.
     */
    public RegionItem(Region region) {
        this.region = region;
        this.name = region.getName();
        this.code = region.getCode();
    }

    @Override
    public int getViewType() {
        return ListViewAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_region, null);
        } else {
            view = convertView;
        }

        // This runs on every fill, so both new and passed-in views get the font on region_go.
        Typeface imFont =  FontManager.getTypeface(view.getContext(),"fonts/icomoon.ttf");
        FontManager.markAsIconContainer(view.findViewById(R.id.region_go), imFont);

        TextView nameText = view.findViewById(R.id.region_name_text);

        nameText.setText(name);

        return view;
    }
}
