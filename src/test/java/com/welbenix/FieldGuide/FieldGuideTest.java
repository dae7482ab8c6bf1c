/*
 * End-to-end Robolectric tests of the FieldGuide activity and the screens it opens. Each test
 * builds the activity, waits through Host.settle for its threads and the main looper, then reads
 * the heading and rows as text through Host.screen and the toasts through Host.toasts. Network
 * answers come from GuideServer on loopback, reached through the http.proxyHost and http.proxyPort
 * properties; stopServer clears these after every test, and unreachable points them at a closed
 * port instead. Before each test the preferences select October, and some tests seed the
 * DataHelper cache first, to see whether a refresh runs or the cache is kept.
 */
package com.welbenix.FieldGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FieldGuideTest {
    /**
     * The promotional row as Host.screen joins its four fields with bars; the news tests expect it
     * straight after the heading.
     */
    private static final String PROMO = "  Paranormal Pro Field Guide | Now available (without ads) "
        + "Pro version adds mapping of site locations.  |   | Touch this entry for more details";
    /**
     * Set only by the tests that start a server, so that stopServer can stop it; it stays null
     * otherwise.
     */
    private HttpServer server;

    @Before
    public void chooseOctober() {
        // commit writes at once, before the activity reads the preferences, so every test sees
        // October instead of the current month.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("useMonthPref", false).putString("listMonthsPref", "October").commit();
    }

    @After
    public void stopServer() {
        // A zero delay closes the port at once. The proxy properties are cleared too, so the next
        // test does not inherit a proxy.
        if (server != null) server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the stand-in, puts the device near Colchester and lets FieldGuide start and refresh. */
    private FieldGuide refreshNearColchester() throws Exception {
        server = Host.serve();
        // The tests expect this point to resolve to Colchester, Essex when the Geocoder has no
        // address.
        Host.locate(51.89, 0.89);
        FieldGuide app = Robolectric.buildActivity(FieldGuide.class).setup().get();
        // Returns only after the refresh threads have ended and their posted UI work has run, so
        // callers see the finished screen.
        Host.settle();
        return app;
    }

    /** Points the proxy at a loopback port where nothing listens. */
    private static void unreachable() throws IOException {
        // Port 0 asks the system for a free port. Closing it straight away leaves a port that
        // refuses connections, so every proxied request fails fast.
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        socket.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
    }

    /**
     * The hash names a county and month, as EssexOctober does in DataHelperTest, and each test
     * picks one so that its refresh finds the cache current or not. A null thumbnail is stored as
     * None.
     */
    private static void cacheOneNewsRow(String hash) {
        new DataHelper(RuntimeEnvironment.getApplication()).insert(FieldGuide.NEWS_VIEW,
            "http://guide-data.example/news/1.html", "Cached story", "Maldon", "Essex", "Quay",
            "Sighting", "1 May", hash, "Seen from the quay.", null, null);
    }

    /**
     * The screen is read straight after the click with no settle, so a test relies on the button
     * filling the list on the main thread.
     */
    private static List<String> press(FieldGuide app, int button) {
        app.findViewById(button).performClick();
        return Host.screen(app);
    }

    @Test
    public void startShowsTheMainScreenWithTheCachedNews() throws Exception {
        cacheOneNewsRow("October");
        // No server is started and no location is set, so the screen can only come from the seeded
        // row.
        ActivityController<FieldGuide> controller = Robolectric.buildActivity(FieldGuide.class).setup();
        FieldGuide app = controller.get();
        Host.settle();

        for (int id : new int[] { R.id.btnNews, R.id.btnFind, R.id.btnCal, R.id.btnGallery }) {
            assertEquals(View.VISIBLE, app.findViewById(id).getVisibility());
        }
        assertEquals(Arrays.asList("Paranormal News", PROMO,
            "  Cached story | Maldon (Essex) Quay | Sighting 1 May | Seen from the quay."), Host.screen(app));
        assertTrue(Host.toasts().contains("Requesting Current Location... "));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one network request must exist while the activity runs, and none after destroy,
        // so the listener must be removed during the lifecycle's end.
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void refreshFillsTheCacheForTheCountyFoundAndTheMonthChosen() throws Exception {
        FieldGuide app = refreshNearColchester();

        // The Geocoder has no address here, so the geocoding stand-in answers.
        assertEquals("Colchester", app.Town);
        assertEquals("Essex", app.County);
        // false here means rows hashed EssexOctober were written, from the county found and the
        // chosen month.
        assertFalse(new DataHelper(app).checkData("October", "Essex"));
        assertTrue(Host.toasts().contains("Fetching completed ok."));
        List<String> screen = Host.screen(app);
        // Five lines: the heading, the promotion and three news rows.
        assertEquals(5, screen.size());
        assertEquals(PROMO, screen.get(1));
        assertEquals("  Lights seen over the marsh | Maldon (Essex) Blackwater estuary | Sighting 2 December"
            + " | Walkers report pale lights moving low over the water.", screen.get(2));
    }

    @Test
    public void anUnreachableServerOrAFeedThatFailsMidwayKeepsTheCacheAndWarns() throws Exception {
        // EssexMay does not match an October check, so starting tries to fetch, and the closed
        // proxy port makes that fail.
        cacheOneNewsRow("EssexMay");
        unreachable();
        ActivityController<FieldGuide> controller = Robolectric.buildActivity(FieldGuide.class).setup();
        FieldGuide app = controller.get();
        Host.settle();

        assertTrue(Host.toasts().contains(
            "Problems contacting the Paranormal Database... using previous cached data"));
        // The heading, the promotion and the one cached story show that the old cache is still
        // listed.
        assertEquals(3, Host.screen(app).size());
        assertTrue(Host.screen(app).get(2).startsWith("  Cached story |"));

        // The news and the sites come, then the month's events fail.
        server = Host.serve();
        // HttpServer picks the longest matching context, so only this path answers 500 while news
        // and sites still come from the catch-all handler.
        server.createContext("/guide/month.php", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // The test relies on a resume starting a new refresh, this time through the running
        // server.
        controller.pause().resume();
        Host.settle();

        // Toasts add up over the whole test, so this shows that no refresh in this test completed.
        assertFalse(Host.toasts().contains("Fetching completed ok."));
        // The news fetched before the failure is not shown, so a refresh that fails partway must
        // leave the cached list as it was.
        assertEquals(3, Host.screen(app).size());
        assertTrue(Host.screen(app).get(2).startsWith("  Cached story |"));
    }

    /**
     * Makes Geocoder.getFromLocation return one UK address whatever the coordinates, and records
     * whether any call ran on the main thread.
     */
    @Implements(Geocoder.class)
    public static class ShadowAddressGeocoder {
        static boolean onTheMainThread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // |= keeps a single main-thread call visible even if later calls come from other
            // threads.
            onTheMainThread |= Looper.myLooper() == Looper.getMainLooper();
            Address address = new Address(Locale.UK);
            address.setLocality("Maldon");
            // The district goes in SubAdminArea and the county in AdminArea; the test below
            // expects County to be taken from AdminArea.
            address.setSubAdminArea("Maldon District");
            address.setAdminArea("Essex");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = ShadowAddressGeocoder.class)
    public void theGeocodersAddressComesFirst() throws Exception {
        FieldGuide app = refreshNearColchester();

        // Maldon rather than Colchester shows that the Geocoder's address was used before the
        // server's geocode answer.
        assertEquals("Maldon", app.Town);
        assertEquals("Essex", app.County);
        // The Geocoder lookup must run on a worker thread, never on the main looper.
        assertFalse(ShadowAddressGeocoder.onTheMainThread);
    }

    @Test
    public void withNoAddressTheHeadingsSayItAndTheMonthIsAskedForEveryCounty() throws Exception {
        // With the proxy closed and the Geocoder empty, no town or county can be found.
        unreachable();
        Host.locate(51.89, 0.89);
        FieldGuide app = Robolectric.buildActivity(FieldGuide.class).setup().get();
        Host.settle();

        // The find screen is the NO_LOCATION_FOUND heading alone, with no rows.
        assertEquals(Arrays.asList(FieldGuide.NO_LOCATION_FOUND), press(app, R.id.btnFind));
        server = Host.serve();
        // The server starts only now, and fetchCalendar is called directly, while the county is
        // still unknown.
        app.fetchCalendar();
        List<String> screen = press(app, R.id.btnCal);
        assertEquals("Paranormal Items for October", screen.get(0));
        // The heading plus three rows, the last from Norfolk: without a county, October events of
        // every county are requested.
        assertEquals(4, screen.size());
        assertTrue(screen.get(3).startsWith("  Castle ghost night | Norwich (Norfolk)"));
    }

    @Test
    public void newsButtonShowsTheNews() throws Exception {
        FieldGuide app = refreshNearColchester();
        // Switching to the gallery first proves that the news button brings the news list back,
        // not just that it is still showing.
        press(app, R.id.btnGallery);

        List<String> screen = press(app, R.id.btnNews);
        assertEquals("Paranormal News", screen.get(0));
        assertEquals(PROMO, screen.get(1));
        assertEquals(5, screen.size());
    }

    @Test
    public void findButtonShowsTheCountysSites() throws Exception {
        List<String> screen = press(refreshNearColchester(), R.id.btnFind);

        // The two spaces between Sites and near are part of the expected heading.
        assertEquals("Paranormal Sites  near Colchester, Essex", screen.get(0));
        assertEquals(4, screen.size());
        assertEquals("  The grey lady of the priory | Colchester (Essex) St Botolph's Priory | Ghost   "
            + "| A woman in grey walks the ruined nave.", screen.get(1));
    }

    @Test
    public void calendarButtonShowsTheMonthsEvents() throws Exception {
        List<String> screen = press(refreshNearColchester(), R.id.btnCal);

        assertEquals("Paranormal Items for October near Colchester, Essex", screen.get(0));
        // The heading plus two Essex events for October.
        assertEquals(3, screen.size());
        assertTrue(screen.get(1).startsWith("  Ghost walk of old Colchester | Colchester (Essex) Castle Park"
            + " | Walk 31 October |"));
    }

    @Test
    public void galleryButtonShowsThePicturesWithTheirThumbnails() throws Exception {
        FieldGuide app = refreshNearColchester();
        List<String> screen = press(app, R.id.btnGallery);

        assertEquals("Paranormal Gallery near Colchester, Essex", screen.get(0));
        assertEquals(3, screen.size());
        assertTrue(screen.get(1).startsWith("  The grey lady | Colchester (Essex)"));
        // Every gallery item is checked, so one failed download among them would show a different
        // width.
        for (NewsItem item : app.newsitems) {
            assertEquals(48, item.mBitmap.getWidth()); // the stand-in's thumbnail, not a placeholder
        }
        // A null convertView makes the adapter inflate a new row for position 0.
        View row = app.getListAdapter().getView(0, null, app.getListView());
        ImageView thumbnail = row.findViewById(R.id.thumbnail);
        assertSame(app.newsitems.get(0).mBitmap, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        // The row, reused for an item with no thumbnail, shows none.
        app.newsitems.add(new NewsItem(0, "x", "No picture", "", "", "", "", "", "", "", null));
        // Passing that row back as convertView makes the adapter reuse it for the last item.
        app.getListAdapter().getView(app.newsitems.size() - 1, row, app.getListView());
        // The test expects a BitmapDrawable with a null bitmap here, not a missing drawable.
        assertNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }

    @Test
    public void openingALinkRowViewsItsHref() throws Exception {
        FieldGuide app = refreshNearColchester();
        press(app, R.id.btnFind);
        // Position 0 is the first site row; the clicked view is passed as null, so the click must
        // work from the position alone.
        app.getListView().performItemClick(null, 0, 0);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The row's href becomes the data of an ACTION_VIEW intent.
        assertEquals("http://guide-data.example/sites/201.html", intent.getDataString());
    }

    @Test
    public void openingAPictureRowShowsItsBitmapInDisplayPicture() throws Exception {
        FieldGuide app = refreshNearColchester();
        press(app, R.id.btnGallery);
        // Position 1 is chosen so that the bitmap shown must be the one at index 1 of newsitems,
        // not a fixed one.
        app.getListView().performItemClick(null, 1, 1);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DisplayPicture.class.getName(), intent.getComponent().getClassName());
        // The intent captured from FieldGuide starts DisplayPicture, as the system would after
        // startActivity.
        DisplayPicture picture = Robolectric.buildActivity(DisplayPicture.class, intent).setup().get();
        ImageView view = picture.findViewById(R.id.displayView);
        assertSame(app.newsitems.get(1).mBitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
        // DisplayPicture must set RESULT_OK while it starts.
        assertEquals(Activity.RESULT_OK, shadowOf(picture).getResultCode());
    }

    @Test
    public void aboutShowsTheAboutDialog() throws Exception {
        cacheOneNewsRow("October");
        FieldGuide app = Robolectric.buildActivity(FieldGuide.class).setup().get();
        // RoboMenu is an in-memory menu, so the options menu can be built and an item selected
        // without a window.
        RoboMenu menu = new RoboMenu(app);
        app.onCreateOptionsMenu(menu);
        // The item is found by R.string.strAbout, so the menu items are expected to use those
        // string ids as their item ids.
        app.onOptionsItemSelected(menu.findItem(R.string.strAbout));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("About", shadowOf(dialog).getTitle());
        assertEquals("Paranormal Field Guide (c)2011 guide-data.example", shadowOf(dialog).getMessage());
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void settingsChooseTheMonthAndCountyOfTheNextRefresh() throws Exception {
        FieldGuide app = refreshNearColchester();
        RoboMenu menu = new RoboMenu(app);
        app.onCreateOptionsMenu(menu);
        app.onOptionsItemSelected(menu.findItem(R.string.strSettings));
        Intent intent = shadowOf(app).getNextStartedActivity();
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();

        PreferenceScreen screen = settings.getPreferenceScreen();
        // Four preferences: the month toggle and list, then the location toggle and county list.
        assertEquals(4, screen.getPreferenceCount());
        ((CheckBoxPreference) screen.findPreference("useMonthPref")).setChecked(false);
        ((ListPreference) screen.findPreference("listMonthsPref")).setValue("December");
        ((CheckBoxPreference) screen.findPreference("useLocationPref")).setChecked(false);
        ((ListPreference) screen.findPreference("listCountiesPref")).setValue("Norfolk");
        // Delivering Settings' result code to FieldGuide's onActivityResult takes the place of
        // returning from the screen, and starts the refresh that settle then waits for.
        shadowOf(app).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        Host.settle();

        // With location off and Norfolk chosen, the heading says "in Norfolk" rather than naming a
        // nearby town, and only Norfolk's December event is listed.
        assertEquals(Arrays.asList("Paranormal Items for December in Norfolk", "  Ghost tales in the close"
            + " | Norwich (Norfolk) Cathedral close | Talk 14 December | Winter tales of the city's haunts."),
            press(app, R.id.btnCal));
        List<String> sites = press(app, R.id.btnFind);
        assertEquals("Paranormal Sites  in Norfolk", sites.get(0));
        // The heading plus one Norfolk site.
        assertEquals(2, sites.size());
    }
}
