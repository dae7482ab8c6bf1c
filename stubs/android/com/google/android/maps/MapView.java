// Stand-in for the Google Maps add-on's com.google.android.maps.MapView, which no package registry
// serves: a plain view with no tiles. When drawn it hands the canvas to each of its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    GeoPoint center = new GeoPoint(0, 0);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    /**
     * Both setSatellite and setStreetView do nothing here, whereas the add-on's MapView switches
     * what its map shows.
     */
    public void setSatellite(boolean on) {
    }

    public void setStreetView(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false, getDrawingTime());
        }
    }
}
