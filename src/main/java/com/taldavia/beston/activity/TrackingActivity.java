/*
 * Lists the tracking stops of a product passed as JSON in the "product" intent extra. From the
 * list it opens a map for one stop, a map of the whole route, or a web page for the product's URL.
 * trackingItems and route are filled in the same loop, so a row's position matches its place in
 * the route.
 */
package com.taldavia.beston.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taldavia.beston.R;
import com.taldavia.beston.model.Tracking;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.view.adapter.ListViewAdapter;
import com.taldavia.beston.view.item.Item;
import com.taldavia.beston.view.item.TrackingItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingActivity extends AppBaseActivity {
    private TextView title, viewTrackingBtn, viewMoreBtn;
    private ListView trackingList;
    private ArrayList<Item> trackingItems;
    private ArrayList<Tracking> route;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);

        // Icons Fonts
        Typeface imFont = FontManager.getTypeface(this, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.back_btn), imFont);

        title = (TextView) findViewById(R.id.title);

        trackingItems = new ArrayList<>();
        route = new ArrayList<>();
        // If the extra is missing, both lists stay empty and url stays null.
        String productString = getIntent().getStringExtra("product");
        if (productString != null) {
            try {
                // getString, getJSONArray and getJSONObject throw JSONException on a missing key
                // or wrong type, and the catch below ends parsing but keeps what was already
                // added. For example, if the third of five trackings is not an object, two rows
                // appear. If product_url is missing, url stays null and no rows appear.
                JSONObject product = new JSONObject(productString);
                url = product.getString("product_url");
                String productName = product.getString("name");
                title.setText(productName);
                JSONArray trackings = product.getJSONArray("trackings");
                for (int i = 0; i < trackings.length(); i++) {
                    JSONObject trackingObject = trackings.getJSONObject(i);
                    Gson gson = new Gson();
                    // Each element is turned back into a JSON string and mapped by Gson onto a
                    // Tracking.
                    Tracking tracking = gson.fromJson(String.valueOf(trackingObject), Tracking.class);
                    TrackingItem trackingItem = new TrackingItem(tracking);
                    trackingItems.add(trackingItem);
                    route.add(tracking);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Tracking list
        ListViewAdapter listViewAdapter = new ListViewAdapter(this, trackingItems, R.layout.item_tracking);
        trackingList = (ListView) findViewById(R.id.tracking_list);
        trackingList.setAdapter(listViewAdapter);
        trackingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row at this position is the TrackingItem built above. Its tracking is handed
                // over through AppController rather than through the intent.
                TrackingItem trackingItem = (TrackingItem) trackingList.getItemAtPosition(position);
                AppController.getInstance().setSelectedTracking(trackingItem.tracking);
                Intent intent = new Intent(TrackingActivity.this, MapActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        viewTrackingBtn = (TextView) findViewById(R.id.view_tracking_btn);
        viewTrackingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole route is handed over through AppController. The "to" extra with the
                // value "ViewRoute" tells this launch apart from the single-stop launch, which
                // sets no extra.
                AppController.getInstance().setSelectedTrackingRoute(route);
                Intent intent = new Intent(TrackingActivity.this, MapActivity.class);
                intent.putExtra("to", "ViewRoute");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        viewMoreBtn = (TextView) findViewById(R.id.view_more_btn);
        viewMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TrackingActivity.this, BaseFragmentActivity.class);
                intent.putExtra("Fragment", "ProductWebViewFragment");
                // url is null when the product extra was absent or its product_url could not be
                // read.
                intent.putExtra("url", url);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide runs in the direction opposite to the one used when opening screens from here.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
