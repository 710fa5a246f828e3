/*
 * Backs a ListView of mixed header and list rows, where each row is an Item that fills its own
 * view, and supplies section labels for fast scrolling. getItemViewType returns each Item's view
 * type, which is a RowType ordinal. getView uses that type to choose between the header and list
 * layout ids given at construction, and then hands the new view to the Item. The five-argument
 * constructor builds one section label for every position, so positions and sections share the
 * same index.
 */
package com.taldavia.beston.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.taldavia.beston.view.item.HeaderItem;
import com.taldavia.beston.view.item.Item;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends ArrayAdapter<Item> implements SectionIndexer {

    private int listId;
    private int headerId;
    private String[] sections;
    private LayoutInflater mInflater;

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Because sections holds one label per row, section i begins at row i, and row i belongs to
     * section i.
     */
    @Override
    public int getPositionForSection(int i) {
        return i;
    }

    @Override
    public int getSectionForPosition(int i) {
        return i;
    }

    public enum RowType {
        HEADER_ITEM,
        LIST_ITEM
    }

    /**
     * headerId stays 0 and sections stays null in this form, so getSections returns null.
     */
    public ListViewAdapter(@NonNull Context context, @NonNull ArrayList<Item> items, int listLayoutId) {
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
        listId = listLayoutId;
    }

    public ListViewAdapter(@NonNull Context context, @NonNull ArrayList<Item> items, @NonNull ArrayList<String> headers, int listLayoutId, int headerLayoutId) {
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
        listId = listLayoutId;
        headerId = headerLayoutId;

        List<String> sectionLetters = new ArrayList<>();
        // Starts at -1 so that the first HeaderItem moves it to 0. The items must therefore begin
        // with a HeaderItem, or headers.get(-1) throws, and headers needs at least one entry per
        // HeaderItem. Example: items [H, a, b, H, c] with headers [A, B] give sections [A, A, A,
        // B, B].
        int index = -1;
        for (Item item : items) {
            if (item instanceof HeaderItem) {
                index++;
            }
            String letter = headers.get(index);
            sectionLetters.add(letter);
        }

        sections = new String[sectionLetters.size()];
        sectionLetters.toArray(sections);
    }

    @Override
    public int getViewTypeCount() {
        // Two types, one per RowType constant, so getItemViewType must return 0 or 1.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @NonNull
    @Override
    public View getView(int i, View convertView, @Nullable ViewGroup parent) {
        final int rowType = getItemViewType(i);
        // A fresh layout is inflated on every call and the passed convertView is never reused.
        // Case 0 is the HEADER_ITEM ordinal and case 1 is LIST_ITEM.
        ViewHolder holder = new ViewHolder();

        switch (rowType) {
            // For HeaderItem
            case 0:
                convertView = mInflater.inflate(headerId, parent, false);
                break;
            // For ListItem
            case 1:
                convertView = mInflater.inflate(listId, parent, false);
                break;
        }

        // The method returns convertView and keeps the Item's returned view only in the tag, so an
        // Item must fill the view it is given rather than build a new one.
        holder.view = getItem(i).getView(mInflater, convertView);
        convertView.setTag(holder);
        return convertView;
    }

    private static class ViewHolder {
        public View view;
    }
}
