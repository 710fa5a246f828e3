// Stand-in for the Baidu Map SDK, written for this project; not the vendor's code.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        boolean onPolylineClick(Polyline polyline);
    }

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private InfoWindow shownInfoWindow;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private boolean loaded;
    private boolean loadedCallbackCalled;
    private float maxZoomLevel;
    private float minZoomLevel;
    private LatLng[] framedSpan;

    BaiduMap() {
    }

    public void clear() {
        overlays.clear();
        shownInfoWindow = null;
    }

    /**
     * The overlay is only recorded for the read-back getters and nothing is drawn, unlike the SDK,
     * which shows each added overlay on the map.
     */
    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlays.add(overlay);
        return overlay;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        callMapLoadedOnce();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        shownInfoWindow = infoWindow;
    }

    /**
     * The limits are only stored for the two getters and no zoom is clamped, unlike the SDK's map,
     * which keeps its zoom between them.
     */
    public void setMaxAndMinZoomLevel(float max, float min) {
        maxZoomLevel = max;
        minZoomLevel = min;
    }

    /** Called by OverlayManager.zoomToSpan: the map now shows this span. */
    public void frame(LatLng southwest, LatLng northeast) {
        framedSpan = new LatLng[] {southwest, northeast};
    }

    // Read-back members for tests.

    public List<Marker> getMarkers() {
        List<Marker> markers = new ArrayList<Marker>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker) markers.add((Marker) overlay);
        }
        return markers;
    }

    public List<Polyline> getPolylines() {
        List<Polyline> polylines = new ArrayList<Polyline>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Polyline) polylines.add((Polyline) overlay);
        }
        return polylines;
    }

    public InfoWindow getShownInfoWindow() {
        return shownInfoWindow;
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public float getMinZoomLevel() {
        return minZoomLevel;
    }

    public LatLng[] getFramedSpan() {
        return framedSpan == null ? null : framedSpan.clone();
    }

    /** What a user's tap on a marker does. */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** Called by TextureMapView when it is first laid out. */
    void onMapViewLaidOut() {
        loaded = true;
        callMapLoadedOnce();
    }

    private void callMapLoadedOnce() {
        if (loaded && !loadedCallbackCalled && mapLoadedCallback != null) {
            loadedCallbackCalled = true;
            mapLoadedCallback.onMapLoaded();
        }
    }
}
