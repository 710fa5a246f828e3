/*
 * Parses the "orders" extra as a JSON array and turns each entry into an OrderItem. Each item
 * holds that entry's product object as JSON text, plus its name, quantity and image. Tapping a row
 * hands that product JSON to TrackingActivity in the "product" extra.
 */
package com.taldavia.beston.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taldavia.beston.R;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.view.adapter.ListViewAdapter;
import com.taldavia.beston.view.item.Item;
import com.taldavia.beston.view.item.OrderItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The products of a scanned order ("orders" extra: the order_info JSON array). Tapping one opens
 * its tracking.
 */
public class OrderActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        Typeface imFont = FontManager.getTypeface(this, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.back_btn), imFont);

        ArrayList<Item> orderItems = new ArrayList<>();
        try {
            // Each entry needs a product object and name, quantity and image fields. A malformed
            // array, or an entry missing one of them, ends parsing there; items built before it
            // are still listed.
            JSONArray orders = new JSONArray(getIntent().getStringExtra("orders"));
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // The product object is turned back into a string so it can travel as an Intent
                // extra.
                orderItems.add(new OrderItem(order.getJSONObject("product").toString(),
                        order.getString("name"), order.getString("quantity"), order.getString("image")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ListViewAdapter listViewAdapter = new ListViewAdapter(this, orderItems, R.layout.item_order);
        final ListView orderList = (ListView) findViewById(R.id.order_list);
        orderList.setAdapter(listViewAdapter);
        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row's item back through the ListView, which returns the adapter's item
                // for that position.
                OrderItem orderItem = (OrderItem) orderList.getItemAtPosition(position);
                Intent intent = new Intent(OrderActivity.this, TrackingActivity.class);
                intent.putExtra("product", orderItem.product);
                startActivity(intent);
                // Slides in from the left, the mirror of the right-hand slide this screen uses on
                // back.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
