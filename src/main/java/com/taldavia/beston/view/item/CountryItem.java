/*
 * A ListView row for one Country, showing its name and code. It reports LIST_ITEM so
 * ListViewAdapter inflates the list layout for it, and it fills any view it is passed in place,
 * inflating item_country itself only when given null.
 */
package com.taldavia.beston.view.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.model.Country;
import com.taldavia.beston.view.adapter.ListViewAdapter;

public class CountryItem implements Item {

    public Country country;

    public CountryItem(Country country) {
        this.country = country;
    }

    @Override
    public int getViewType() {
        return ListViewAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;

        if (convertView == null) {
            // With a null parent, the layout_ attributes on the root of item_country are not
            // applied.
            view = inflater.inflate(R.layout.item_country, null);
        } else {
            view = convertView;
        }

        TextView nameText = view.findViewById(R.id.name_text);
        TextView codeText = view.findViewById(R.id.code_text);

        String name = country.getName();
        String code = country.getCode();

        nameText.setText(name);
        codeText.setText(code);

        return view;
    }
}
