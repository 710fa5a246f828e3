/*
 * Shows scan history records in a RecyclerView, one row per ScanHistory with a product image, name
 * and scan date. The adapter keeps the list it was given by reference and reads it live, so edits
 * to that list appear only after the caller notifies the adapter. Each ViewHolder looks up its
 * three views once, when the row is created, and binding only sets their contents. Clicks and long
 * clicks go to the two listener interfaces passed to the constructor, along with the row's current
 * position, which the listener can turn back into a record through getItem.
 */
package com.taldavia.beston.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taldavia.beston.R;
import com.taldavia.beston.model.ScanHistory;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private ArrayList<ScanHistory> scanHistories;
    /**
     * Each adapter keeps its own listeners, so its rows' clicks go to the screen that made it.
     */
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    /**
     * Overwritten by every onCreateViewHolder call, so it only ever holds the most recently
     * created row; onBindViewHolder uses it just to get a Context for Glide, and every row shares
     * the same parent and therefore the same Context.
     */
    public View inflatedView;

    public interface ItemClickListener {
        void onRecyclerViewItemClick(View v, int position);
    }

    public interface ItemLongClickListener {
        void onRecyclerViewItemLongClick(View v, int position);
    }

    public HistoryAdapter(ArrayList<ScanHistory> data, ItemClickListener itemClickListener, ItemLongClickListener itemLongClickListener) {
        this.scanHistories = data;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override
    public int getItemCount() {
        return scanHistories.size();
    }

    @Override
    public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_scan_history, parent, false);

        return new HistoryAdapter.ViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(final HistoryAdapter.ViewHolder holder, int position) {
        ScanHistory scanHistory = scanHistories.get(position);
        String url = scanHistory.getProductImage();

        // Glide loads the URL asynchronously and shows the product2 drawable until the image
        // arrives. Because the target is the holder's ImageView, a new load on a recycled row
        // replaces that row's earlier request.
        Glide.with(inflatedView.getContext()).load(url).placeholder(R.drawable.product2).into(holder.productImg);
        holder.productNameText.setText(scanHistory.getProductName());
        holder.scannedDateText.setText(scanHistory.getDate());
    }

    public ScanHistory getItem(int position) {
        return scanHistories.get(position);
    }

    /**
     * Non-static, so its click handlers can reach the adapter's two listener fields.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView productImg;
        private TextView productNameText;
        private TextView scannedDateText;

        private ViewHolder(View itemView) {
            super(itemView);
            productImg = itemView.findViewById(R.id.scanned_product_img);
            productNameText = itemView.findViewById(R.id.scanned_product_name_text);
            scannedDateText = itemView.findViewById(R.id.scanned_date_text);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at click time, after any inserts or
            // removals, rather than the position it was bound at. While the row is being removed
            // it is RecyclerView.NO_POSITION (-1).
            itemClickListener.onRecyclerViewItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            itemLongClickListener.onRecyclerViewItemLongClick(v, getAdapterPosition());
            // Returning true consumes the long press, so on release the item's click does not
            // also fire (it would open the product page over the delete popup).
            return true;
        }
    }
}
