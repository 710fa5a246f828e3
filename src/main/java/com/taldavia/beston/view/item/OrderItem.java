/*
 * A ListView row for one ordered product, showing its name, a quantity line and an image loaded by
 * Glide, plus the icomoon font applied to the order_go view. The four string fields are set once
 * by the constructor and read each time the row is filled.
 */
package com.taldavia.beston.view.item;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taldavia.beston.R;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.view.adapter.ListViewAdapter;

public class OrderItem implements Item {

    public String product;
    public String name;
    public String quantity;
    public String image;

    public OrderItem(String product, String name, String quantity, String image) {
        this.product = product;
        this.name = name;
        this.quantity = quantity;
        this.image = image;
    }

    @Override
    public int getViewType() {
        return ListViewAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_order, null);
        } else {
            view = convertView;

        }

        // This runs on every fill, not only after inflation, so a view that is passed in also gets
        // the font on order_go.
        Typeface imFont = FontManager.getTypeface(view.getContext(), "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(view.findViewById(R.id.order_go), imFont);

        TextView nameText = view.findViewById(R.id.order_name_text);
        TextView quantityText = view.findViewById(R.id.order_quantity_text);
        ImageView orderImage = view.findViewById(R.id.order_img);

        nameText.setText(name);
        // The quantity string is appended to a fixed label prefix as it is; a null quantity would
        // show as the text "null".
        quantityText.setText("数量：" + quantity);
        // Glide shows image_holder until the image at the URL has loaded.
        Glide.with(view.getContext()).load(image).placeholder(R.drawable.image_holder).into(orderImage);

        return view;
    }
}
