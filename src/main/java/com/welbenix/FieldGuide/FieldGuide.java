/*
 * Shows a four-tab list of news, local sites, month calendar and gallery items read from a local
 * cache through DataHelper, and refreshes that cache from XML feeds on a background thread.
 * onCreate wires the tab buttons, starts network location updates and shows the cached news.
 * onResume calls fetchItems, which takes month and county from preferences or the device location
 * and, when dh.checkData returns true, downloads all four feeds, tagging each row with
 * County+Month. The worker then posts to messageHandler so the list is rebuilt on the UI thread.
 * Each show method sets CurrentView and the heading, and populateList reloads newsitems from the
 * cache for that view.
 */
package com.welbenix.FieldGuide;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FieldGuide extends ListActivity {
	private static final boolean DEBUG = false;
	/**
	 * These four view numbers serve both as CurrentView and as the key passed to dh.insert and
	 * dh.fetchFirst, so a row stored with key 2 appears only on the calendar tab.
	 */
	public static int NEWS_VIEW = 0;
	public static int LOCAL_VIEW = 1;
	public static int CALENDAR_VIEW = 2;
	public static int GALLERY_VIEW = 3;
	public static int LIST_SUB_VIEW = 0;
	public static int MAP_SUB_VIEW = 1;
	/**
	 * Also used as a sentinel County value: fetchCalendar and fetchGallery drop the county filter
	 * when County equals it, and the show methods leave out the location suffix.
	 */
	public static String NO_LOCATION_FOUND = "Location not available";
	public static String baseURL = "http://guide-data.example";
	public DataHelper dh;
	public NewsItemAdapter listadapter;
	public ArrayList<NewsItem> newsitems;
	/**
	 * Set to true just before the worker thread starts, and cleared either by messageHandler after
	 * the list is shown or by the worker itself when checkData returns false.
	 */
	private boolean running = false;
	public int CurrentView = NEWS_VIEW; 
	public int CurrentSubView = LIST_SUB_VIEW; 
	public Location CurrentLocation = null;
	public Double Lat = 0.0;
	public Double Lng = 0.0;
	/**
	 * The query URLs end in "query=" so callers append the encoded county or month directly, e.g.
	 * monthURL + "October".
	 */
	public String newsURL = baseURL + "/guide/news.php";
	public String localURL = baseURL + "/guide/county.php?query=";
	public String monthURL = baseURL + "/guide/month.php?query=";
	public String galleryURL = baseURL + "/guide/gallery.php?query=";
	public String thumbURL = baseURL + "/thumbs/";
	/**
	 * County, Month and Town are written by the worker thread and read by the show methods on the
	 * UI thread; County + Month also forms the cache tag, e.g. "Essex" + "October" gives
	 * "EssexOctober".
	 */
	public String County = "";
	public String Month = "";
	public String Town = "";
	private LocationListener locationListener;
	/**
	 * Created as a field on the main thread, so handleMessage runs on the UI thread; it always
	 * switches to the news tab, whichever tab was open, then allows the next refresh.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {	
			showNews();
			running = false;
		}									
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		// The adapter keeps this same list, and populateList clears and refills it in place, so
		// the reference must never be replaced.
		newsitems = new ArrayList<NewsItem>();
		dh = new DataHelper(this);
		ImageButton startButton = (ImageButton)findViewById(R.id.btnNews);
		startButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showNews();
			}
		});
		ImageButton findButton = (ImageButton)findViewById(R.id.btnFind);
		findButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showLocalItems();
			}
		});
		ImageButton calendarButton = (ImageButton)findViewById(R.id.btnCal);
		calendarButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showCalendar();
			}
		});
		ImageButton galleryButton = (ImageButton)findViewById(R.id.btnGallery);
		galleryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showGallery();
			}
		});
		listadapter = new NewsItemAdapter(this,R.layout.main,newsitems);
		setListAdapter(listadapter);
		
		// The listener only records the newest fix; the last known location gives a value at once,
		// which may be null, and GetAddress skips geocoding while it is null.
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
		    public void onLocationChanged(Location location) {
		    	CurrentLocation = location;
		    }

		    public void onStatusChanged(String provider, int status, Bundle extras) {}

		    public void onProviderEnabled(String provider) {}

		    public void onProviderDisabled(String provider) {}
		};
		showTextOnScreen("Requesting Current Location... ");
		// A minimum time and distance of 0 asks for every network update the provider delivers.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		CurrentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// show the news list
		showNews();
	}

	/**
	 * fetchItems only starts an asynchronous refresh, so the cached news is shown straight away if
	 * the list is still empty.
	 */
	protected void onResume() {
		fetchItems();
		if (newsitems.isEmpty()) {
			showNews();
		}
		listadapter.notifyDataSetChanged();
		super.onResume();
	}

	protected void onDestroy() {
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}

	private void fetchItems() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Calendar rightNow = Calendar.getInstance();  
        // check the preferences
        if (prefs.getBoolean("useMonthPref", true) == true) {
            Month = String.format(Locale.US, "%tB", rightNow);
        } else {
    		Month = prefs.getString("listMonthsPref", "January");
        }
		// With location turned off the fix is dropped, so GetAddress does nothing and the county
		// from preferences (default "Essex") is kept; Town is cleared so headings show "in
		// County".
		if (prefs.getBoolean("useLocationPref", true) == false) {
			CurrentLocation = null;
	        County = prefs.getString("listCountiesPref", "Essex");
	        Town = "";
		}
        // locate and update the data in the background
    	Thread t = new Thread() {
			@Override
			public void run() {
				GetAddress();
				// On this early return no message is posted, so the list is not rebuilt.
				if (dh.checkData(Month,County) == false) {
					// the cache already holds this county and month
					running = false;
					return;
				}
	        	showTextOnScreen("Testing Network... ");
				if (testConnection()) {
		        	showTextOnScreen("Contacting the Paranormal Database... ");
					try {
			        	showTextOnScreen("Fetching news items... ");
			        	fetchNews();
			        	showTextOnScreen("Fetching local items... ");
						fetchLocalItems();
			        	showTextOnScreen("Fetching calendar items... ");
						fetchCalendar();
			        	showTextOnScreen("Fetching gallery items... ");
						fetchGallery();
						// all the new items are in: drop the previous ones
						dh.deleteHash(County + Month, true);
						showTextOnScreen("Fetching completed ok.");
						// running is still true here because messageHandler has not yet been sent
						// anything, so this nested call re-reads the preferences and the month but
						// starts no second thread.
						fetchItems();
					} catch (Exception e) {
						// drop the new items and display a warning to say we're using cached content
						dh.deleteHash(County + Month, false);
						showTextOnScreen("Problems contacting the Paranormal Database... using previous cached data");
						e.printStackTrace();
					}
				}else{
		        	showTextOnScreen("Problems contacting the Paranormal Database... using previous cached data");
				}
				// show the fetched items
				messageHandler.sendMessage(Message.obtain(messageHandler)); 
			}
    	};
		// The guard is checked and set on the calling thread before start, so repeated onResume
		// calls during a download do not queue another download.
		if (running == false) {
			// don't run it again if it is already running
			running = true;
			t.start();
		}
	}
		
	/**
	 * Fills County and Town from the current fix, first with the platform Geocoder and then with
	 * the web lookup, and finally falls back to the NO_LOCATION_FOUND sentinel.
	 */
	private void GetAddress() {
		if (CurrentLocation != null) {
			showTextOnScreen("Determining Location... ");
			double lat = CurrentLocation.getLatitude();
			double lng = CurrentLocation.getLongitude();
	    	Geocoder geocoder = new Geocoder(FieldGuide.this, Locale.getDefault());
			try {
		        List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
		        int i = addresses.size();
				// The loop runs from the last result to the first, so values from the first
				// address are written last and win; with maxResults 1 there is at most one.
				while(i > 0) {
					i--;
		        	Address address = addresses.get(i);
		    		if (address.getSubAdminArea() != null) {
		    			// Town is taken from getLocality only when the sub-admin area is present,
		    			// and the locality itself may still be null.
		    			Town = address.getLocality(); 
		    		}
		    		if (address.getAdminArea() != null) {
		    			County = address.getAdminArea(); 
		    		}
				}	    	
			} catch (IOException e1) {
		        // After an IOException, Town is "", so the check below always tries the web
		        // lookup.
		        County = NO_LOCATION_FOUND;
		        Town = "";
			}
			// Runs when either value is still null or "", e.g. when the Geocoder returned no
			// addresses at all.
			if (Town == "" || County == "" || Town == null || County == null) {
				// try to determine address from Google maps
				GetAddress(lat,lng);
			}
			// If the web lookup also leaves a gap, the sentinel makes fetchCalendar and
			// fetchGallery query by month only, while fetchLocalItems still sends the sentinel
			// text as the county.
			if (Town == "" || County == "" || Town == null || County == null) {
		        County = NO_LOCATION_FOUND;
		        Town = "";
			}
		}
	}
	
    /**
     * Queries the public geocoding web service for XML and walks its start tags. Key holds the
     * text of the most recent long_name, and a following type tag decides where it goes:
     * "locality" sets Town, and "administrative_area_level_2" sets County and ends the scan. A
     * type tag therefore applies to the long_name before it. All exceptions are printed and
     * swallowed, so County and Town keep their earlier values and the caller's second check
     * decides.
     */
    private void GetAddress(double lat, double lng) {
		String strLat = Double.toString(lat);
		String strLng = Double.toString(lng);
		try {
			URL url = new URL("http://maps.googleapis.com/maps/api/geocode/xml?latlng="+ strLat + "," + strLng +"&sensor=true");
			InputStream input = url.openStream();
	        //the pull parser factory
	        XmlPullParserFactory factory;
	        //the pull parser itself
	        XmlPullParser xpp;
	        //start the parser factory
	        factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(false);
	        //prepare the parser
	        xpp = factory.newPullParser();
	        xpp.setInput(input,null);
			// The first next() moves past START_DOCUMENT so the loop starts at the root element;
			// the fetch methods below do the same.
			xpp.next();
            int eventType = xpp.getEventType();
            String Key = "";
	        while (eventType!= XmlPullParser.END_DOCUMENT){
	            if (eventType == XmlPullParser.START_TAG){
	                final String strTag = xpp.getName();
	                if (strTag.equalsIgnoreCase("long_name")){
	                	Key = xpp.nextText();
	                }
	                if (strTag.equalsIgnoreCase("type")){
	                	String Value = xpp.nextText();
	                	try {
		                	if (Value.equalsIgnoreCase("locality")) {
		                		Town = Key;
		                	}
		                	if (Value.equalsIgnoreCase("administrative_area_level_2")) {
		                		County = Key;
		                		// This break leaves the while loop, so the first level-2 area
		                		// found wins and the stream is closed normally.
		                		break;
		                	}
	                	} catch (Exception e) {
		            		e.printStackTrace();
		            	}
	                }
	             }
	            eventType = xpp.next();
			 } 	
			input.close();
	    } catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
    		e.printStackTrace();
    	}
	}

    private void showHeader() {
    	showAd();
    }
    
    /**
     * Hides the header image and shows the ad view; it runs on every heading change and every list
     * refill.
     */
    private void showAd() {
    	AdView adView = (AdView)findViewById(R.id.adView);
    	ImageView headerView = (ImageView)findViewById(R.id.headerView);
    	headerView.setVisibility(View.GONE);
    	adView.setVisibility(View.VISIBLE);
    }
	
	/**
	 * Settings and DisplayPicture are both started with request code 0 and only the result code is
	 * checked, so coming back with RESULT_CANCELED, as the back key gives, reruns fetchItems so
	 * that changed preferences are picked up.
	 */
	protected void onActivityResult(int requestCode, int resultCode,Intent intent) {
	   if (resultCode == RESULT_CANCELED) {
		   fetchItems();
	   }
	}

	/**
	 * Opens and closes the news feed once; any exception, including an unreachable host, makes it
	 * return false.
	 */
	private boolean testConnection() {
		boolean connected = false;
        try {
        	URL url = new URL(newsURL);
    		InputStream input = url.openStream();
    		input.close();
    		connected = true;
    	} catch (Exception e) {
			e.printStackTrace();
		}
		return connected;
	}
	
	@SuppressWarnings("deprecation")
	protected void fetchNews() throws IOException, XmlPullParserException {
        try {
    		URL url = new URL(newsURL);
    		InputStream input = url.openStream();
    		final int key = NEWS_VIEW;
	        //the pull parser factory
	        XmlPullParserFactory factory;
	        //the pull parser itself
	        XmlPullParser xpp;
	        //start the parser factory
	        factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(false);
	        //prepare the parser
	        xpp = factory.newPullParser();
	        xpp.setInput(input,null);
			xpp.next();
            int eventType = xpp.getEventType();
	        while (eventType!= XmlPullParser.END_DOCUMENT){
	            if (eventType == XmlPullParser.START_TAG){
	                final String title = xpp.getName();
	                if (title.equalsIgnoreCase("Item")){
                        //get the data
                        final String href = xpp.getAttributeValue(null,"href");
                        final String heading = xpp.getAttributeValue(null,"Heading");
                        final String town = xpp.getAttributeValue(null,"Town");
                        final String county = xpp.getAttributeValue(null,"County");
                        final String location = xpp.getAttributeValue(null,"Location");
                        final String type = xpp.getAttributeValue(null,"Type");
                        final String date = xpp.getAttributeValue(null,"Date");
                        final String comments = xpp.getAttributeValue(null,"Comments");
                        final String thumbnail = xpp.getAttributeValue(null,"Thumbnail");    
						String countyMonth = County + Month;
						// save the values to the database
						dh.insert(key, href, heading, town, county, location, type, date, countyMonth, comments, thumbnail, null);
	                } 
	             }
	            eventType = xpp.next();
			 }	 
			
			//everything went well
			input.close();
	    } catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}
	}
	
	@SuppressWarnings("deprecation")
	protected void fetchLocalItems() throws IOException, XmlPullParserException {
        try {
        	// Spaces become '+' for the query string, e.g. "West Sussex" gives "West+Sussex".
        	String query = County.replaceAll(" ","+");
    		URL url = new URL(localURL + query);
    		InputStream input = url.openStream();
    		final int key = LOCAL_VIEW;
	        //the pull parser factory
	        XmlPullParserFactory factory;
	        //the pull parser itself
	        XmlPullParser xpp;
	        //start the parser factory
	        factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(false);
	        //prepare the parser
	        xpp = factory.newPullParser();
	        xpp.setInput(input,null);
			xpp.next();
            int eventType = xpp.getEventType();
	        while (eventType!= XmlPullParser.END_DOCUMENT){
	            if (eventType == XmlPullParser.START_TAG){
	                final String title = xpp.getName();
	                if (title.equalsIgnoreCase("Item")){
                        //get the data
                        final String href = xpp.getAttributeValue(null,"href");
                        final String heading = xpp.getAttributeValue(null,"Heading");
                        final String town = xpp.getAttributeValue(null,"Town");
                        final String county = xpp.getAttributeValue(null,"County");
                        final String location = xpp.getAttributeValue(null,"Location");
                        final String type = xpp.getAttributeValue(null,"Type");
                        final String date = xpp.getAttributeValue(null,"Date");
                        final String comments = xpp.getAttributeValue(null,"Comments");
                        final String thumbnail = xpp.getAttributeValue(null,"Thumbnail");    
						String countyMonth = County + Month;
						// save the values to the database
						dh.insert(key, href, heading, town, county, location, type, date, countyMonth, comments, thumbnail, null);
	                } 
	             }
	            eventType = xpp.next();
			 }	 
			
			//everything went well
			input.close();
	    } catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}
	}

	@SuppressWarnings("deprecation")
	protected void fetchCalendar() throws IOException, XmlPullParserException {
		String tmpCounty = County;
        try {
    		URL url;
    		// With the sentinel county the request is month only, e.g. monthURL + "October";
    		// otherwise "&county=" and the encoded county are added.
    		if (NO_LOCATION_FOUND.equals(tmpCounty)) {
    			url = new URL(monthURL + Month);
    		} else {
    			String query = tmpCounty.replaceAll(" ","+");
    			url = new URL(monthURL + Month + "&county=" + query);
    		}
    		InputStream input = url.openStream();
    		final int key = CALENDAR_VIEW;
	        //the pull parser factory
	        XmlPullParserFactory factory;
	        //the pull parser itself
	        XmlPullParser xpp;
	        //start the parser factory
	        factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(false);
	        //prepare the parser
	        xpp = factory.newPullParser();
	        xpp.setInput(input,null);
			xpp.next();
            int eventType = xpp.getEventType();
	        while (eventType!= XmlPullParser.END_DOCUMENT){
	            if (eventType == XmlPullParser.START_TAG){
	                final String title = xpp.getName();
	                if (title.equalsIgnoreCase("Item")){
                        //get the data
                        final String href = xpp.getAttributeValue(null,"href");
                        final String heading = xpp.getAttributeValue(null,"Heading");
                        final String town = xpp.getAttributeValue(null,"Town");
                        final String county = xpp.getAttributeValue(null,"County");
                        final String location = xpp.getAttributeValue(null,"Location");
                        final String type = xpp.getAttributeValue(null,"Type");
                        final String date = xpp.getAttributeValue(null,"Date");
                        final String comments = xpp.getAttributeValue(null,"Comments");
                        final String thumbnail = xpp.getAttributeValue(null,"Thumbnail");    
						String countyMonth = County + Month;
						// save the values to the database
						dh.insert(key, href, heading, town, county, location, type, date, countyMonth, comments, thumbnail, null);
	                } 
	             }
	            eventType = xpp.next();
			 }	 
			
			//everything went well
			input.close();
	    } catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}
	}

	@SuppressWarnings("deprecation")
	protected void fetchGallery() throws IOException, XmlPullParserException {
		String tmpCounty = County;
        try {
    		URL url;
    		// Builds the same month-or-county query as fetchCalendar, but against galleryURL.
    		if (NO_LOCATION_FOUND.equals(tmpCounty)) {
    			url = new URL(galleryURL + Month);
    		} else {
    			String query = tmpCounty.replaceAll(" ","+");
    			url = new URL(galleryURL + Month + "&county=" + query);
    		}
    		InputStream input = url.openStream();
    		final int key = GALLERY_VIEW;
	        //the pull parser factory
	        XmlPullParserFactory factory;
	        //the pull parser itself
	        XmlPullParser xpp;
	        //start the parser factory
	        factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(false);
	        //prepare the parser
	        xpp = factory.newPullParser();
	        xpp.setInput(input,null);
			xpp.next();
            int eventType = xpp.getEventType();
	        while (eventType!= XmlPullParser.END_DOCUMENT){
	            if (eventType == XmlPullParser.START_TAG){
	                final String title = xpp.getName();
	                if (title.equalsIgnoreCase("Item")){
                        //get the data
                        final String href = xpp.getAttributeValue(null,"href");
                        final String heading = xpp.getAttributeValue(null,"Heading");
                        final String town = xpp.getAttributeValue(null,"Town");
                        final String county = xpp.getAttributeValue(null,"County");
                        final String location = xpp.getAttributeValue(null,"Location");
                        final String type = xpp.getAttributeValue(null,"Type");
                        final String date = xpp.getAttributeValue(null,"Date");
                        final String comments = xpp.getAttributeValue(null,"Comments");
                        final String thumbnail = xpp.getAttributeValue(null,"Thumbnail");    
                        // Each thumbnail is downloaded in turn during the parse; getImageData
                        // returns null on failure, so the row is still stored, just without image
                        // bytes.
                        byte[] bImage = getImageData(thumbURL + thumbnail);
						String countyMonth = County + Month;
						// save the values to the database
						dh.insert(key, href, heading, town, county, location, type, date, countyMonth, comments, thumbnail, bImage);
	                } 
	             }
	            eventType = xpp.next();
			 }	 
			
			//everything went well
			input.close();
	    } catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// String resource ids double as menu item ids, so onOptionsItemSelected can switch on the
		// same constants.
		menu.add(0,R.string.strAbout, 0, R.string.strAbout).setIcon(R.drawable.ic_menu_help);
		menu.add(0,R.string.strSettings, 0, R.string.strSettings).setIcon(R.drawable.ic_menu_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.strSettings:
			Intent iSettings = new Intent(this, Settings.class);
			startActivityForResult(iSettings,0);
		    break;
		case R.string.strAbout:
			AlertDialog aboutDialog = new AlertDialog.Builder(this).create();
			aboutDialog.setTitle("About");
			aboutDialog.setMessage("Paranormal Field Guide (c)2011 guide-data.example");
			aboutDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				   return;
				}});
			aboutDialog.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView theListView, View theItem, int pos, long id) {
		super.onListItemClick(theListView, theItem, pos, id);
		NewsItem ni = newsitems.get(pos);
		if (ni.mHref.startsWith("http")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ni.mHref));
            startActivity(intent);
		}
		else {
			Intent intent = new Intent(this,DisplayPicture.class);
			intent.putExtra("BitmapImage", ni.mBitmap);
            startActivityForResult(intent, 0);
		}
        return ;
	}	
	
	/**
	 * Safe to call from the worker thread because the toast is posted with runOnUiThread; each
	 * call adds a long toast to the queue.
	 */
	private void showTextOnScreen(final String t) {
    	runOnUiThread(new Runnable() {
    		public void run() {
            	Toast.makeText(FieldGuide.this, t, Toast.LENGTH_LONG).show(); 
    		}
    	});
	}
	
	private void showNews() {
		CurrentView = NEWS_VIEW; 
		CurrentSubView = LIST_SUB_VIEW; 
		String heading = "Paranormal News"; 
		setListHeading(heading);
		populateList();			
	}

	/**
	 * CurrentSubView is left unchanged here. With County "Essex" and Town "Colchester" the heading
	 * is "Paranormal Sites  near Colchester, Essex", with two spaces because the base text ends in
	 * one; with the sentinel county the heading is only the sentinel text.
	 */
	private void showLocalItems() {
		String heading;
		CurrentView = LOCAL_VIEW; 
		heading = "Paranormal Sites ";
		if (!NO_LOCATION_FOUND.equals(County)) {
			if (Town == "") {
				heading += " in " + County;
			} else {
				heading += " near " + Town + ", " + County;
			}
		} else {
			heading = County; 
		}
		setListHeading(heading);
		populateList();			
	}

	private void showCalendar() {
		CurrentView = CALENDAR_VIEW; 
		CurrentSubView = LIST_SUB_VIEW; 
		// For example "Paranormal Items for October in Essex" when Town is "".
		String heading = "Paranormal Items for " + Month; 
		if (!NO_LOCATION_FOUND.equals(County)) {
			if (Town == "") {
				heading += " in " + County;
			} else {
				heading += " near " + Town + ", " + County;
			}
		}
		setListHeading(heading);
		populateList();			
	}

	private void showGallery() {
		CurrentView = GALLERY_VIEW; 
		CurrentSubView = LIST_SUB_VIEW; 
		String heading = "Paranormal Gallery"; 
		if (!NO_LOCATION_FOUND.equals(County)) {
			if (Town == "") {
				heading += " in " + County;
			} else {
				heading += " near " + Town + ", " + County;
			}
		}
		setListHeading(heading);
		populateList();			
	}

	/**
	 * Clears newsitems, moves the cache to the first row for CurrentView, and while column 0 is
	 * not null reads one NewsItem per row until fetchNext returns false. On the news tab a fixed
	 * entry is added first, reusing the first row's key. An empty cache gives an empty list with
	 * no fixed entry. An exception stops the fill part way, but the adapter is still refreshed.
	 */
	private void populateList() {
		try {
			newsitems.clear();
			dh.fetchFirst(CurrentView);
			if (dh.fetchValue(0) != null) {
				NewsItem ni;
		    	if(CurrentView == NEWS_VIEW) {
		    		int key = dh.fetchInt(1);
	    			String href = "https://market.android.com/details?id=com.welbenix.FieldGuidePro";
	    			String heading = "Paranormal Pro Field Guide";
	    			String town = "Now available";
	    			String county = "without ads";
	    			String location = "Pro version adds mapping of site locations. ";
	    			String type = "";
	    			String date = "";
	    			String comments = "Touch this entry for more details";
	    			String thumbnail = " ";
	    	        Bitmap bitmap = null;
	    			ni = new NewsItem(key,href,heading,town,county,location,type,date,comments,thumbnail,bitmap);
	    	        newsitems.add(ni);
		    	}
				do {
		    		// Column indexes follow the order of the dh.insert arguments: 1 key, 2 href
		    		// through 8 date, 9 the County+Month tag, 10 comments, 11 thumbnail and 12 the
		    		// image.
		    		int key = dh.fetchInt(1);
	    			String href = dh.fetchValue(2);
	    			String heading = dh.fetchValue(3);
	    			String town = dh.fetchValue(4);
	    			String county = dh.fetchValue(5);
	    			String location = dh.fetchValue(6);
	    			String type = dh.fetchValue(7);
	    			String date = dh.fetchValue(8);
	    			String countyMonth = dh.fetchValue(9);
	    			String comments = dh.fetchValue(10);
	    			String thumbnail = dh.fetchValue(11);
	    	        Bitmap bitmap = dh.fetchBitmap(12);
	    			ni = new NewsItem(key,href,heading,town,county,location,type,date,comments,thumbnail,bitmap);
	    	        newsitems.add(ni);
				} while (dh.fetchNext());
			}
		} catch (Exception e) {
    		e.printStackTrace();
    	}
		showAd();
		listadapter.notifyDataSetChanged();		
	}

	/**
	 * Any failure while styling the heading is printed and ignored, so the list refill that
	 * follows still runs.
	 */
	private void setListHeading(String text) {
		try {
			showHeader();
			TextView heading = (TextView)findViewById(R.id.heading);
			heading.setTypeface(Typeface.DEFAULT_BOLD);
			heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			heading.setText(text,TextView.BufferType.NORMAL);
		} catch (Exception e) {
    		e.printStackTrace();
    	}					
	}
	
    /**
     * 50 * 1024 = 51200 bytes, used both as the stream buffer size and as the chunk size in copy.
     */
    private static final int IO_BUFFER_SIZE = 50 * 1024;
    
	/**
	 * Downloads the whole image into memory, writes the same bytes to a fixed file path that each
	 * call overwrites, and returns them. It returns null on any failure, including when the file
	 * cannot be created, which is attempted before the download.
	 */
	private static byte[] getImageData(String src) {
        byte[] data;
        try {
    		URL url = new URL(src);
        	String fileName = "/sdcard/photo-tmp.jpg";
            FileOutputStream fos = new FileOutputStream(fileName); 
            BufferedOutputStream bfs = new BufferedOutputStream(fos);
            // save the file to local directory
            InputStream in = new BufferedInputStream(url.openStream(),IO_BUFFER_SIZE);
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            OutputStream out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            copy(in, out);
            // The buffered stream may still hold up to 51200 bytes that have not reached
            // dataStream, so it must be flushed before toByteArray or the image would be cut
            // short.
            out.flush();
            data = dataStream.toByteArray();
            bfs.write(data,0,data.length);
            bfs.flush();
            in.close();
            out.close();
            bfs.close();
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
        }
        return (data);
	}

    /**
     * Copies until read returns -1, writing exactly the count just read so a short last chunk is
     * not padded; neither stream is closed here, so the caller closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }
    
}
