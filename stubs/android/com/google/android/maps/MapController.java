// Stand-in for the Google Maps add-on's com.google.android.maps.MapController: moves its map's
// centre at once, with no animation.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }
}
