/*
 * Prepares the device and the network for FieldGuide, then reads back what the app showed. The
 * loopback server, /sdcard and a last known network location are set up before the activity is
 * built. settle is called after it, because the screen is final only once the app's worker threads
 * have ended and the main looper is idle. The toasts and list rows then come back as plain
 * strings, in the format the tests compare against.
 */
package com.welbenix.FieldGuide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import guidedata.GuideServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for the launcher and the tests: the phone's storage, its location, the servers. */
final class Host {
    /** Starts the guide data and geocoding stand-in, and gives the phone its /sdcard. */
    static HttpServer serve() throws Exception {
        // Made before the app starts; an existing folder is left as it is.
        new File("/sdcard").mkdirs();
        return GuideServer.start();
    }

    /** Gives the device a last known NETWORK location. */
    static void locate(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);
        // Only NETWORK_PROVIDER gets a location, so code asking the GPS provider finds none.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Runs the main looper until the threads that FieldGuide started have ended. */
    static void settle() throws InterruptedException {
        while (true) {
            boolean working = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // A thread counts as FieldGuide's only when its own class is nested in FieldGuide,
                // such as an anonymous Thread subclass. A plain Thread running a Runnable from
                // FieldGuide is not counted.
                working |= t.isAlive() && t.getClass().getEnclosingClass() == FieldGuide.class;
            }
            // Looper work is drained first, since ending threads post results to it. The loop
            // sleeps only while threads run and the looper is idle, and returns once both are
            // quiet.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
            } else if (working) {
                Thread.sleep(10);
            } else {
                return;
            }
        }
    }

    /** The texts of the toasts shown so far. */
    static List<String> toasts() {
        List<String> texts = new ArrayList<String>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast shadow keeps its text in a field named text, which is read by reflection.
            texts.add(ReflectionHelpers.<String>getField(Shadow.extract(toast), "text"));
        }
        return texts;
    }

    /** The heading, then each list row as its views show it. */
    static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<String>();
        lines.add(((TextView) activity.findViewById(R.id.heading)).getText().toString());
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row for every position, so each line reflects the
            // adapter's data and not a recycled view.
            android.view.View row = list.getAdapter().getView(i, null, list);
            // Two spaces, then four fields joined by " | " — the same format as PROMO and the
            // expected rows in FieldGuideTest.
            lines.add("  " + text(row, R.id.heading) + " | " + text(row, R.id.location) + " | "
                + text(row, R.id.type) + " | " + text(row, R.id.comment));
        }
        return lines;
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
