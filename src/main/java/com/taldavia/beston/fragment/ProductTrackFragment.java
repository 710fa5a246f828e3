/*
 * Shows a product's route as a list of five hard-coded stops, each a Manufacturer wrapped in a
 * ProductTrackItem, below a header row that cannot be clicked. Tapping a stop stores that one
 * Manufacturer in the AppController singleton and opens MapActivity. The track button stores the
 * whole stop list and opens MapActivity with the route extra, and the play icon opens
 * VideoActivity. When the fragment is shown again, it measures its root view after layout and
 * tells the host ProductActivity whether the toolbar may scroll, so the host must be a
 * ProductActivity.
 */
package com.taldavia.beston.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.activity.MapActivity;
import com.taldavia.beston.activity.ProductActivity;
import com.taldavia.beston.activity.VideoActivity;
import com.taldavia.beston.model.Manufacturer;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.view.adapter.ListViewAdapter;
import com.taldavia.beston.view.item.Item;
import com.taldavia.beston.view.item.ProductTrackItem;

import java.util.ArrayList;

public class ProductTrackFragment extends Fragment {
    /**
     * Static, so it is shared by every instance; it is copied from AppController in onCreateView
     * and read only by the layout check in updateToolbarBehaviour.
     */
    private static int SCREEN_HEIGHT;
    private Context context;
    /**
     * Holds the same Manufacturer objects as the list rows, in the same order; the track button
     * hands this list on as the whole route.
     */
    private ArrayList<Manufacturer> manufacturers;
    /**
     * Root view kept for updateToolbarBehaviour; it is null until onCreateView has run, so the
     * toolbar check depends on the view having been created first.
     */
    private View v;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as the Context for the adapter, the fonts and every Intent
        // started here.
        context = getActivity();
    }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            v = inflater.inflate(R.layout.fragment_product_track, container, false);
            // Refreshed on each view creation, before any layout listener can read it.
            SCREEN_HEIGHT = AppController.SCREEN_HEIGHT;
            ArrayList<Item> trackItems = new ArrayList<>();
            // Both lists are rebuilt on every onCreateView, so recreating the view does not add
            // the stops twice.
            manufacturers = new ArrayList<>();
            Manufacturer manufacturer = new Manufacturer();
            manufacturer.setManufacturer_name("示例企业，澳大利亚");
            manufacturer.setCreated_at("2017/02/02 12:15");
            manufacturer.setManufacturer_location("示例农场");
            manufacturer.setManufacturer_logo("");
            manufacturer.setManufacturer_location_latitude("-35.1112883");
            manufacturer.setManufacturer_location_longitude("139.2478578");
            // Each stop goes into manufacturers and, wrapped, into trackItems, so the route order
            // matches the row order.
            manufacturers.add(manufacturer);
            ProductTrackItem item = new ProductTrackItem(manufacturer);
            trackItems.add(item);

        Manufacturer manufacturer1 = new Manufacturer();
        manufacturer1.setManufacturer_name("阿德莱德国际机场，澳大利亚");
        manufacturer1.setCreated_at("2017/02/05 16:02");
        manufacturer1.setManufacturer_location("阿德莱德国际机场，澳大利亚");
        manufacturer1.setManufacturer_logo("");
        manufacturer1.setManufacturer_location_latitude("-34.9461513");
        manufacturer1.setManufacturer_location_longitude("138.5310491");
        manufacturers.add(manufacturer1);
        ProductTrackItem item1 = new ProductTrackItem(manufacturer1);
        trackItems.add(item1);

            Manufacturer manufacturer3 = new Manufacturer();
            manufacturer3.setManufacturer_name("新加坡樟宜国际机场，新加坡");
            manufacturer3.setCreated_at("2017/02/06 14:13");
            manufacturer3.setManufacturer_location("新加坡樟宜国际机场，新加坡");
            manufacturer3.setManufacturer_logo("");
            manufacturer3.setManufacturer_location_latitude("1.3656563");
            manufacturer3.setManufacturer_location_longitude("103.9901682");
            manufacturers.add(manufacturer3);
            ProductTrackItem item3 = new ProductTrackItem(manufacturer3);
            trackItems.add(item3);

            Manufacturer manufacturer4 = new Manufacturer();
            manufacturer4.setManufacturer_name("北京首都国际机场，中国");
            manufacturer4.setCreated_at("2017/02/07 12:15");
            manufacturer4.setManufacturer_location("北京首都国际机场，中国");
            manufacturer4.setManufacturer_logo("");
            manufacturer4.setManufacturer_location_latitude("40.0798573");
            manufacturer4.setManufacturer_location_longitude("116.6009234");
            manufacturers.add(manufacturer4);
            ProductTrackItem item4 = new ProductTrackItem(manufacturer4);
            trackItems.add(item4);

            Manufacturer manufacturer5 = new Manufacturer();
            manufacturer5.setManufacturer_name("北京自贸区仓库C，中国");
            manufacturer5.setCreated_at("2017/02/02 12:15");
            manufacturer5.setManufacturer_location("北京自贸区仓库C，中国");
            manufacturer5.setManufacturer_logo("");
            manufacturer5.setManufacturer_location_latitude("40.0145553");
            manufacturer5.setManufacturer_location_longitude("116.9723379");
            manufacturers.add(manufacturer5);
            ProductTrackItem item5 = new ProductTrackItem(manufacturer5);
            trackItems.add(item5);

            // The adapter renders each item with the item_product_track row layout.
            ListViewAdapter adapter = new ListViewAdapter(context, trackItems, R.layout.item_product_track);
            final ListView trackList = (ListView) v.findViewById(R.id.track_list);
            trackList.setAdapter(adapter);
            trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position i counts the header as position 0, and getItemAtPosition maps
                    // it back to the adapter row, so i = 1 returns the first stop. The header is
                    // never delivered here because it was added as not selectable.
                    ProductTrackItem item = (ProductTrackItem) trackList.getItemAtPosition(i);
                    // The chosen stop reaches MapActivity through the AppController singleton, not
                    // through the Intent.
                    AppController.getInstance().setSelectedManufacturer(item.manufacturer);
                    Intent intent = new Intent(context, MapActivity.class);
                    startActivity(intent);
                    // The transition override must follow startActivity to apply to that launch.
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });
            // Inflated with no parent, because the ListView takes ownership of it as a header.
            View header = inflater.inflate(R.layout.product_track_header, null, false);

            // Passing false as isSelectable keeps the header from triggering the row click
            // listener.
            trackList.addHeaderView(header, null, false);
            // The play icon is drawn with a glyph from this icon font.
            Typeface imFont = FontManager.getTypeface(context, "fonts/icomoon.ttf");
            FontManager.markAsIconContainer(v.findViewById(R.id.play_icon), imFont);



            TextView trackBtn = (TextView) v.findViewById(R.id.track_btn);
            trackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment's own list is stored, so MapActivity receives every stop in
                    // route order.
                    AppController.getInstance().setSelectedTrack(manufacturers);
                    Intent intent = new Intent(context, MapActivity.class);
                    // The "to" extra set to "ViewRoute" marks a whole-route view. A single stop
                    // opened from a row carries no such extra.
                    intent.putExtra("to", "ViewRoute");
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });

            TextView playIcon = (TextView) v.findViewById(R.id.play_icon);
            // Opens the video screen, sliding it in from the top while the current screen stays in
            // place.
            playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, VideoActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.stay);
                }
            });
            return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            ((ProductActivity)getActivity()).turnOnToolbarScrolling();
        } else {
            updateToolbarBehaviour();
        }
    }


    /**
     * Defers the check until the next layout pass, so v.getHeight() reflects the laid-out size
     * rather than zero.
     */
    private void updateToolbarBehaviour(){
        // Add listener to check if toolbar needs to stay open
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so it runs once per call; otherwise it would
                // fire on every later layout pass and stack up with each show.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int viewBottom = 0;
                // Content bottom is the view height plus the app bar height. For example, 900 +
                // 200 = 1100 is below a 1920 screen, so the content fits and scrolling is turned
                // off. With 1800 + 200 = 2000, the content reaches past the screen and scrolling
                // stays on.
                viewBottom += v.getHeight() + ((ProductActivity)getActivity()).APP_BAR_HEIGHT;
                if ( viewBottom < SCREEN_HEIGHT) {
                    ((ProductActivity) getActivity()).turnOffToolbarScrolling();
                } else {
                    ((ProductActivity) getActivity()).turnOnToolbarScrolling();
                }
            }
        });
    }
}
