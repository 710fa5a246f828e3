// Stand-in for the Baidu Map SDK, written for this project; not the vendor's code.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    private List<LatLng> points = new ArrayList<LatLng>();

    /** Width and colours only change how the line is drawn; nothing is drawn here. */
    public PolylineOptions width(int width) {
        return this;
    }

    public PolylineOptions colorsValues(List<Integer> colorsValues) {
        return this;
    }

    /** A line needs two points at least; fewer are refused, as the map does. */
    public PolylineOptions points(List<LatLng> points) {
        if (points.size() < 2) {
            throw new IllegalArgumentException("a polyline needs at least two points");
        }
        this.points = new ArrayList<LatLng>(points);
        return this;
    }

    @Override
    Overlay createOverlay() {
        return new Polyline(points);
    }
}
