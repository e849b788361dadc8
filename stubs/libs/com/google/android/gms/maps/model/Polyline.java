// Stand-in for Google Play services Maps: Polyline, a line on the map whose colour, width (px)
// and z-index can be changed after it is added.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final Runnable changed;
    private final List<LatLng> points;
    private int color;
    private float width;
    private float zIndex;

    /** Made by the stand-in GoogleMap.addPolyline; changed redraws the map. */
    public Polyline(PolylineOptions options, Runnable changed) {
        this.changed = changed;
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
        this.zIndex = options.getZIndex();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        changed.run();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        changed.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed.run();
    }
}
