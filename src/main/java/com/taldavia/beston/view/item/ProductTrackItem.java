/*
 * A ListView row for one stop in a product's trail, built from a Manufacturer: its name as the
 * title, its creation time as the date, its location, and an image. When the logo URL is
 * non-empty, Glide loads it. When the URL is exactly "", the name is compared with five fixed
 * strings, each of which picks a bundled flag and a bundled photo. Any other name gets the
 * image_holder drawable.
 */
package com.taldavia.beston.view.item;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taldavia.beston.R;
import com.taldavia.beston.model.Manufacturer;
import com.taldavia.beston.view.adapter.ListViewAdapter;

public class ProductTrackItem implements Item {

    public Manufacturer manufacturer;

    public ProductTrackItem(Manufacturer manufacturer) {
        this.manufacturer = manufacturer;
    }

    @Override
    public int getViewType() {
        return ListViewAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_product_track, null);
        } else {
            view = convertView;
        }

        ImageView trackFlag = view.findViewById(R.id.track_flag_icon);
        TextView trackTitle = view.findViewById(R.id.track_title_text);
        TextView trackDate = view.findViewById(R.id.track_date_text);
        TextView trackLocation = view.findViewById(R.id.track_location_text);
        ImageView trackImage = view.findViewById(R.id.track_img);

        trackTitle.setText(manufacturer.getManufacturer_name());
        trackDate.setText(manufacturer.getCreated_at());
        trackLocation.setText(manufacturer.getManufacturer_location());

        String url = manufacturer.getManufacturer_logo();
        // TextUtils.equals handles null, and a null URL is not equal to "", so a null logo takes
        // the else branch and goes to Glide as the URL.
        if (TextUtils.equals(url, "")) {
            // Each name must match exactly, character for character including punctuation; a name
            // that differs in any way, even by a trailing space, falls through to image_holder.
            if (TextUtils.equals(manufacturer.getManufacturer_name(), "百斯顿纯天然食品公司，澳大利亚")) {
                trackFlag.setImageResource(R.drawable.flag_australia);
                Glide.with(view.getContext()).load(R.drawable.p1).into(trackImage);
            } else if (TextUtils.equals(manufacturer.getManufacturer_name(), "阿德莱德国际机场，澳大利亚")) {
                trackFlag.setImageResource(R.drawable.flag_australia);
                Glide.with(view.getContext()).load(R.drawable.p2).into(trackImage);
            } else if (TextUtils.equals(manufacturer.getManufacturer_name(), "新加坡樟宜国际机场，新加坡")) {
                trackFlag.setImageResource(R.drawable.flag_singapore);
                Glide.with(view.getContext()).load(R.drawable.p3).into(trackImage);
            } else if (TextUtils.equals(manufacturer.getManufacturer_name(), "北京首都国际机场，中国")) {
                trackFlag.setImageResource(R.drawable.flag_china);
                Glide.with(view.getContext()).load(R.drawable.p4).into(trackImage);
            } else if (TextUtils.equals(manufacturer.getManufacturer_name(), "北京自贸区仓库C，中国")) {
                trackFlag.setImageResource(R.drawable.flag_china);
                Glide.with(view.getContext()).load(R.drawable.p5).into(trackImage);
            } else {
                // In this branch, and when a logo URL is present, the flag icon is not set, so it
                // keeps whatever image the layout or a passed-in view already held.
                Glide.with(view.getContext()).load(R.drawable.image_holder).into(trackImage);
            }
        } else {
            Glide.with(view.getContext()).load(url).into(trackImage);
        }

        return view;
    }
}
