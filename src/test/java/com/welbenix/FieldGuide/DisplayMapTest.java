/*
 * Checks DisplayMap together with the map classes it uses. Launched with Lat and Lng extras, the
 * map must be centred there with the flag drawn at that centre. After a pause and a resume it must
 * hold two overlays and be centred on the device's last known location.
 */
package com.welbenix.FieldGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DisplayMapTest {
    /**
     * Renders the map onto an offscreen bitmap of its own size and returns Robolectric's text
     * record of the draw calls, so overlay drawing can be checked as a string.
     */
    private static String drawn(MapView map) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void theMapCentresOnTheExtrasWithTheFlagAndMovesToTheDeviceFix() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayMap.class)
            .putExtra("Lat", 51.89).putExtra("Lng", 0.89);
        ActivityController<DisplayMap> controller = Robolectric.buildActivity(DisplayMap.class, intent).setup();
        MapView map = controller.get().findViewById(R.id.mapView);
        Point middle = new Point(map.getWidth() / 2, map.getHeight() / 2);

        // The extras times a million give the microdegrees 51890000 and 890000, which must project
        // to the view's middle.
        assertEquals(middle, map.getProjection().toPixels(new GeoPoint(51890000, 890000), null));
        // The test expects the flag bitmap's top-left corner 5 pixels left of and 25 pixels above
        // the centre point.
        assertTrue(drawn(map).contains("drawable/flag at (" + (middle.x - 5) + "," + (middle.y - 25) + ")"));

        // Index 1 is expected to be the location overlay, and the cast fails the test if it is
        // not.
        MyLocationOverlay myLocation = (MyLocationOverlay) map.getOverlays().get(1);
        // The new location is set before the pause, so the following resume is what must move the
        // map to 52.63, 1.30.
        Host.locate(52.63, 1.30);
        controller.pause();
        assertNull(myLocation.getLastFix()); // pausing disables the overlay that resuming enabled
        controller.resume();
        assertEquals(2, map.getOverlays().size());
        assertEquals(middle, map.getProjection().toPixels(new GeoPoint(52630000, 1300000), null));
    }
}
