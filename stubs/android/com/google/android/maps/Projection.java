// Stand-in for the Google Maps add-on's com.google.android.maps.Projection: a flat projection at a
// fixed scale, with the map's centre in the middle of the view. Nothing is fetched or drawn.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    /** Microdegrees per pixel. */
    static final int SCALE = 100;
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint point, Point out) {
        if (out == null) out = new Point();
        out.x = mapView.getWidth() / 2 + (point.longitudeE6 - mapView.center.longitudeE6) / SCALE;
        out.y = mapView.getHeight() / 2 - (point.latitudeE6 - mapView.center.latitudeE6) / SCALE;
        return out;
    }
}
