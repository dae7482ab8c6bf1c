package com.welbenix.FieldGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FieldGuideTest {
    @Test
    public void startShowsTheMainScreenWithTheCachedNews() throws Exception {
        String month = String.format(Locale.US, "%tB", Calendar.getInstance());
        new DataHelper(RuntimeEnvironment.getApplication()).insert(FieldGuide.NEWS_VIEW,
            "http://guide-data.example/news/1.html", "Cached story", "Maldon", "Essex", "Quay",
            "Sighting", "1 May", month, "Seen from the quay.", null, null);

        FieldGuide app = Robolectric.buildActivity(FieldGuide.class).setup().get();
        Host.settle();

        for (int id : new int[] { R.id.btnNews, R.id.btnFind, R.id.btnCal, R.id.btnGallery }) {
            assertEquals(View.VISIBLE, ((ImageButton) app.findViewById(id)).getVisibility());
        }
        assertEquals(Arrays.asList("Paranormal News",
            "  Paranormal Pro Field Guide | Now available (without ads) Pro version adds mapping of site locations.  |   | Touch this entry for more details",
            "  Cached story | Maldon (Essex) Quay | Sighting 1 May | Seen from the quay."), Host.screen(app));
        assertTrue(Host.toasts().contains("Requesting Current Location... "));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }
}
