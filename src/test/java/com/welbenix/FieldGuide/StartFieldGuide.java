/*
 * Runs the app once against the local server and prints its toasts and then its screen lines;
 * nothing is asserted, so it passes unless starting or settling throws.
 */
package com.welbenix.FieldGuide;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts FieldGuide as its host would: the guide data stand-in is served, the device has a
 * location near Chelmsford, the app goes through its lifecycle and refreshes, and its screen and
 * toasts are printed. Run with: mvn test -Dtest=StartFieldGuide
 */
@RunWith(RobolectricTestRunner.class)
public class StartFieldGuide {
    @Test
    public void start() throws Exception {
        HttpServer server = Host.serve();
        Host.locate(51.74, 0.47);
        FieldGuide app = Robolectric.buildActivity(FieldGuide.class).setup().get();
        // settle waits for the refresh before anything is printed, so the output shows the final
        // screen and every toast.
        Host.settle();
        for (String toast : Host.toasts()) {
            System.out.println("Toast: " + toast);
        }
        for (String line : Host.screen(app)) {
            System.out.println(line);
        }
        server.stop(0);
    }
}
