// Stand-in for the Baidu Map SDK, written for this project; not the vendor's code.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener {
    private final BaiduMap map;
    private final List<Overlay> addedOverlays = new ArrayList<Overlay>();

    public OverlayManager(BaiduMap map) {
        this.map = map;
    }

    public abstract List<OverlayOptions> getOverlayOptions();

    /**
     * A second call adds the options again beside the overlays of the first; the SDK's
     * OverlayManager first removes the overlays it added before.
     */
    public void addToMap() {
        List<OverlayOptions> options = getOverlayOptions();
        if (options == null) return;
        for (OverlayOptions option : options) {
            addedOverlays.add(map.addOverlay(option));
        }
    }

    public void zoomToSpan() {
        double minLat = Double.MAX_VALUE, minLng = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        boolean anyMarker = false;
        for (Overlay overlay : addedOverlays) {
            if (!(overlay instanceof Marker)) continue;
            LatLng p = ((Marker) overlay).getPosition();
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
            anyMarker = true;
        }
        if (anyMarker) map.frame(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
    }
}
