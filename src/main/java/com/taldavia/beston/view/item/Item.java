/*
 * Contract for a ListViewAdapter row: it returns its RowType ordinal and fills the view it is
 * handed.
 */
package com.taldavia.beston.view.item;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
    int getViewType();

    View getView(LayoutInflater inflater, View convertView);
}
