/*
 * Shows tracking data on a Baidu map, either a whole route or a single location, depending on the
 * "to" extra. The data comes from a selection held by AppController, which is cleared as soon as
 * it is read. onCreate parses the coordinates into marker options collected in clusterOptions, and
 * adds a polyline for routes. Once the map reports it has loaded, onMapLoaded adds those markers
 * through an OverlayManager, fits the camera to them and limits the zoom. Tapping a marker shows
 * its location title in a small info window, and the map view is kept in step with the activity
 * lifecycle.
 */
package com.taldavia.beston.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.taldavia.beston.R;
import com.taldavia.beston.model.Tracking;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends AppBaseActivity implements BaiduMap.OnMapLoadedCallback {

    private TextureMapView mapView;
    private BaiduMap map;
    /**
     * These options are filled in onCreate and read later by the OverlayManager in onMapLoaded,
     * which uses them both to add markers and to fit the camera.
     */
    private ArrayList<OverlayOptions> clusterOptions;
    /**
     * Horizontal padding of the marker info-window button, set from AppController.getPixel(10).
     */
    private int padding;
    /**
     * Vertical offset passed to the info window, set from AppController.getPixel(30) and applied
     * as -margin.
     */
    private int margin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        padding = AppController.getPixel(10);
        margin = AppController.getPixel(30);

        Typeface font = FontManager.getTypeface(this, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.back_btn), font);

        TextView title = (TextView) findViewById(R.id.title);

        mapView = (TextureMapView) findViewById(R.id.map_view);
        map = mapView.getMap();
        // Starts from an empty map, so only overlays added by this activity are drawn.
        map.clear();

        clusterOptions = new ArrayList<>();
        double latitude, longitude;

        String to = getIntent().getStringExtra("to");
        // A "to" of "ViewRoute" shows the whole selected route; any other value, or no extra,
        // shows the single selected tracking point.
        if (TextUtils.equals(to, "ViewRoute")) {
            title.setText(getString(R.string.view_track));

            ArrayList<Tracking> route = AppController.getInstance().getSelectedTrackingRoute();

            ArrayList<LatLng> points = new ArrayList<>();
            List<Integer> colorValues = new ArrayList<>();
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_location_simple);
            // The route is read first and the shared selection is then replaced with an empty
            // list, so opening the map again without a new selection would show no points.
            AppController.getInstance().setSelectedTrackingRoute(new ArrayList<Tracking>());

            for (int i = 0; i < route.size(); i++) {
                Tracking track = route.get(i);
                String latStr = track.getLatitude();
                String lngStr = track.getLongitude();
                // Entries with an empty or null latitude or longitude are skipped. Any other text
                // goes straight to parseDouble, which throws NumberFormatException if it is not a
                // number.
                if (!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(lngStr)) {
                    latitude = Double.parseDouble(latStr);
                    longitude = Double.parseDouble(lngStr);
                    LatLng positionLatLng = new LatLng(latitude, longitude);
                    points.add(positionLatLng);

                    // Route markers are only collected here; they reach the map when onMapLoaded
                    // adds them.
                    OverlayOptions option = new MarkerOptions().position(positionLatLng).icon(bitmap).title(track.getLocation());
                    clusterOptions.add(option);

                    // One primary-colour entry is added per parsed point, so colorValues and
                    // points always have the same length.
                    colorValues.add(getResources().getColor(R.color.colorPrimary));
                }
            }
            // The line is drawn only when at least two points parsed; the map rejects a shorter one.
            if (points.size() > 1) {
                OverlayOptions ooPolyline = new PolylineOptions().width(5).colorsValues(colorValues).points(points);

                map.addOverlay(ooPolyline);
            }
        } else {
            title.setText(getString(R.string.view_location));
            Tracking track = AppController.getInstance().getSelectedTracking();
            // The single selection is cleared the same way, replaced by a new Tracking after being
            // read.
            AppController.getInstance().setSelectedTracking(new Tracking());

            String latStr = track.getLatitude();
            String lngStr = track.getLongitude();
            if (!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(lngStr)) {
                latitude = Double.parseDouble(latStr);
                longitude = Double.parseDouble(lngStr);
                LatLng positionLatLng = new LatLng(latitude, longitude);
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_location);

                OverlayOptions option = new MarkerOptions().position(positionLatLng).icon(bitmap).title(track.getLocation());
                clusterOptions.add(option);
                // Unlike the route markers, this marker is added to the map right away and is also
                // kept in clusterOptions for the camera fit in onMapLoaded.
                map.addOverlay(option);
            }
        }

        map.setOnMapLoadedCallback(this);

        // Each tap builds a new, non-clickable button labelled with the marker's title and shows
        // it as the map's info window, anchored at the marker's position.
        map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Button button = new Button(MapActivity.this);
                button.setClickable(false);
                button.setBackgroundResource(android.R.drawable.screen_background_light);
                button.setTextColor(getResources().getColor(R.color.textBlack));
                button.setPadding(padding, 0, padding, 0);
                button.setText(marker.getTitle());
                // The -margin value is the window's y offset from the marker position.
                InfoWindow infoWindow = new InfoWindow(button, marker.getPosition(), -margin);
                map.showInfoWindow(infoWindow);
                return false;
            }
        });
    }

    @Override
    public void onMapLoaded() {
        // This manager exists to add clusterOptions to the map and to zoom to their span; it is
        // not registered as the map's marker listener, so the listener set in onCreate still
        // handles taps.
        OverlayManager overlayManager = new OverlayManager(map) {
            @Override
            public List<OverlayOptions> getOverlayOptions() {
                return clusterOptions;
            }

            // These overrides are required by OverlayManager and do nothing beyond returning
            // false.
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }

            @Override
            public boolean onPolylineClick(Polyline polyline) {
                return false;
            }
        };

        overlayManager.addToMap();
        // The camera is fitted to the overlays first, and then the zoom is limited to the range 4
        // to 18.
        overlayManager.zoomToSpan();
        map.setMaxAndMinZoomLevel(18.0f, 4.0f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view needs the activity's resume, pause and destroy calls, and each one is
        // forwarded after the matching super call.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides the screen out to the right as the activity finishes.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private LatLng getCenter(ArrayList<LatLng> points) {
        LatLng centerPoint;
        double centerLat, centerLng;

        if (points.size() == 1) {
            centerPoint = points.get(0);
        } else {
            LatLng point = points.get(0);
            double maxLat = point.latitude;
            double minLat = maxLat;
            double minLng = point.longitude;
            double maxLng = minLng;

            for (int i = 0; i < points.size(); i++) {
                point = points.get(i);
                if (point.latitude > maxLat) {
                    maxLat = point.latitude;
                } else if (point.latitude < minLat) {
                    minLat = point.latitude;
                }
                if (point.longitude < minLng) {
                    minLng = point.longitude;
                } else if (point.longitude > maxLng) {
                    maxLng = point.longitude;
                }
            }

            if (maxLat == minLat) {
                centerLat = maxLat;
            } else if (maxLat > 0 && minLat < 0) {
                centerLat = maxLat + minLat;
            } else {
                centerLat = minLat + (maxLat - minLat) / 2;
            }

            if (minLng == maxLng) {
                centerLng = minLng;
            } else if (minLng > 0 && maxLng < 0) {
                centerLng = minLng + maxLng;
            } else {
                centerLng = minLng + (maxLng - minLng) / 2;
            }

            centerPoint = new LatLng(centerLat, centerLng);
        }

        return centerPoint;
    }

}
