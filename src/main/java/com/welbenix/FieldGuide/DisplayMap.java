/*
 * Shows a map centred on coordinates passed as the "Lat" and "Lng" intent extras, and the inner
 * MapOverlay draws a flag bitmap at that point. onCreate reads the extras and installs the flag
 * overlay, and onStart animates to the passed point. onResume adds and enables a MyLocationOverlay
 * and, when it already has a fix, animates to the device position instead; onPause removes and
 * disables it. Degrees are scaled to integer microdegrees for GeoPoint. The DataHelper opened in
 * onCreate is closed in onDestroy.
 */
package com.welbenix.FieldGuide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class DisplayMap extends MapActivity {
	private Location CurrentLocation = null;
	private MapView mapView;
	private MapController mapController;
	List<Overlay> overlays;
	private Double Lat;
	private Double Lng;
	public DataHelper dh;
	public ArrayList<NewsItem> newsitems;	
	private Criteria criteria;
	private MyLocationOverlay myLocationOverlay;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout);
		newsitems = new ArrayList<NewsItem>();
		dh=new DataHelper(this);

		mapView = (MapView) findViewById(R.id.mapView);
		mapController =  mapView.getController();
		mapView.setSatellite(false);
		mapView.setStreetView(false);	
		// A missing extra defaults to 0, so the map centres on latitude 0, longitude 0.
		Lat = this.getIntent().getDoubleExtra("Lat", 0);
		Lng = this.getIntent().getDoubleExtra("Lng", 0);

		overlays = mapView.getOverlays();
		// Clearing first makes the flag overlay the only one before the location overlay is added
		// in onResume.
		overlays.clear();
		MapOverlay mapOverlay = new MapOverlay();
		overlays.add(mapOverlay);

        // Get criteria for providers
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		mapView.invalidate();

	}
	
	@Override
    public void onStart() {
        super.onStart();
		updateWithNewLocation(Lat,Lng);

        
    }

	@Override
	public void onResume() {
		super.onResume();
		// A fresh overlay is made on each resume because onPause removes the previous one from the
		// list.
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		overlays.add(myLocationOverlay);
		myLocationOverlay.enableMyLocation();
		// getLastFix can be null just after enabling; updateWithNewLocation then does nothing and
		// the map stays on the passed point.
		Location location = myLocationOverlay.getLastFix();
		updateWithNewLocation(location);

	}

	@Override
	public void onPause() {
		super.onPause();
		overlays.remove(myLocationOverlay);
		myLocationOverlay.disableMyLocation();
	}
	
	@Override
    public void onStop() {
        super.onStop();

        

    }

	@Override
	public void onDestroy() {
		dh.close();
		super.onDestroy();
	}

	private void updateWithNewLocation(Location location) {
		if (location != null) {
			mapView.invalidate();
			updateWithNewLocation(location.getLatitude(),location.getLongitude());
		}
	}
	
	private void updateWithNewLocation(Double Lat, Double Lng) {
		
		// GeoPoint takes microdegrees: 51.5 becomes 51500000, and intValue truncates any fraction
		// toward zero.
		Double latitude = Lat*1e6;
		Double longitude = Lng*1e6;
		
		GeoPoint geoPoint = new GeoPoint(latitude.intValue(),longitude.intValue());
		
		mapController.animateTo(geoPoint);		
	}

	class MapOverlay extends Overlay {

        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long time)
        {
                super.draw(canvas, mapView, shadow);

        		Double latitude = Lat*1e6;
        		Double longitude = Lng*1e6;

                GeoPoint geoPoint = new GeoPoint(latitude.intValue(),longitude.intValue());

                // convert point to pixels         

                Point screenPts = new Point();

                mapView.getProjection().toPixels(geoPoint, screenPts);

                // The flag resource is decoded again on every draw call.
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.flag);

                // The bitmap's top-left corner is placed 5 pixels left of and 25 pixels above the
                // projected point.
                canvas.drawBitmap(bmp, screenPts.x-5, screenPts.y-25, null);         

                // For this form of draw, returning true asks the map to redraw right away.
                return true;

        }     

}



}
