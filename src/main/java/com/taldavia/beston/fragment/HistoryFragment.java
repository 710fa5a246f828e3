/*
 * Shows the scan history kept in shared preferences as a list, and lets a long press delete one
 * entry. Each entry is a JSON string in the "scan_history" string set of the "BestonPref"
 * preferences. Both onCreateView and onResume decode that set with Gson into scanHistories, which
 * HistoryAdapter displays. A tap opens ProductActivity. A long press shows a delete popup; its
 * click rewrites the stored set without the matching entry, drops the row from the list and fades
 * the row out, and the adapter refreshes only when the fade ends.
 */
package com.taldavia.beston.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.taldavia.beston.R;
import com.taldavia.beston.activity.ProductActivity;
import com.taldavia.beston.model.ScanHistory;
import com.taldavia.beston.view.adapter.HistoryAdapter;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class HistoryFragment extends Fragment implements HistoryAdapter.ItemClickListener,
        HistoryAdapter.ItemLongClickListener {

    private Context context;

    /**
     * Backing list handed to the adapter; onResume clears and refills this same instance rather
     * than replacing it.
     */
    private ArrayList<ScanHistory> scanHistories;
    private HistoryAdapter adapter;
    private ListView historyList;

    private SharedPreferences sharedPreferences;
    /**
     * One popup reused for every long press; its content view's click listener is replaced on each
     * long press.
     */
    private PopupWindow popupWindow;

    /**
     * Played on a deleted row; its end callback refreshes the adapter.
     */
    private Animation fadeOut;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        sharedPreferences = context.getSharedPreferences("BestonPref", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_history, container, false);

        RecyclerView historyRecycleList = (RecyclerView) v.findViewById(R.id.history_recycle_list);
        historyRecycleList.setHasFixedSize(true); //size of RecyclerView won't change
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        historyRecycleList.setLayoutManager(layoutManager);
        scanHistories = new ArrayList<>();
        Gson gson = new Gson();
        // A missing set comes back as null and leaves the list empty; rows appear in the set's
        // iteration order.
        Set<String> list = sharedPreferences.getStringSet("scan_history", null);
        if (list != null) {
            for (String json : list) {
                ScanHistory scanHistory = gson.fromJson(json, ScanHistory.class);
                scanHistories.add(scanHistory);
            }
        }

        adapter = new HistoryAdapter(scanHistories, this, this);
        historyRecycleList.setAdapter(adapter);

        popupWindow = new PopupWindow(getContext());
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setFocusable(true);
        View btn = LayoutInflater.from(getContext()).inflate(R.layout.popup_delete, null);
        popupWindow.setContentView(btn);

        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Refreshing only after the fade lets the row finish animating before the
                // RecyclerView rebinds its rows.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return v;
    }


    @Override
    public void onRecyclerViewItemClick(View v, int position) {
        adapter.getItem(position);
        Intent intent = new Intent(context, ProductActivity.class);
        startActivity(intent);
        // Replaces the default activity transition with a slide.
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onRecyclerViewItemLongClick(View v, int position) {
        // Final so the click listener below can read the long-pressed item.
        final ScanHistory currentItem = adapter.getItem(position);

        popupWindow.showAsDropDown(v, 0, 0, Gravity.END);

        // Set anew on each long press so the listener captures this row's item, position and view.
        popupWindow.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remove the first stored entry with the same product name
                Gson gson = new Gson();
                Set<String> list = sharedPreferences.getStringSet("scan_history", null);
                // The set from getStringSet must not be modified in place, so entries are copied
                // into a new set, which is later written back.
                Set<String> updatedList = new TreeSet<>();
                if (list != null) {
                    updatedList.addAll(list);

                    // Matches by product name and removes only the first match in the TreeSet's
                    // sorted order; breaking right after remove stops iteration over the modified
                    // set before it can throw ConcurrentModificationException.
                    for (String json : updatedList) {
                        ScanHistory scanHistory = gson.fromJson(json, ScanHistory.class);
                        if (TextUtils.equals(scanHistory.getProductName(),
                                currentItem.getProductName())) {
                            updatedList.remove(json);
                            break;
                        }
                    }
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // apply writes in the background; if no set was stored, an empty set is written.
                editor.putStringSet("scan_history", updatedList).apply();

                popupWindow.dismiss();
                // The in-memory row is removed by the position captured at long press, while the
                // stored entry was matched by name.
                scanHistories.remove(position);
                v.startAnimation(fadeOut);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared first because onCreateView already filled the list before the first resume;
        // reloading here picks up entries saved while this screen was away.
        scanHistories.clear();
        Gson gson = new Gson();
        Set<String> list = sharedPreferences.getStringSet("scan_history", null);
        if (list != null) {
            for (String json : list) {
                ScanHistory scanHistory = gson.fromJson(json, ScanHistory.class);
                scanHistories.add(scanHistory);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
