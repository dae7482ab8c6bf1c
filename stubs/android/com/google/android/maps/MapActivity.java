// Stand-in for the Google Maps add-on's com.google.android.maps.MapActivity, which no package
// registry serves: a plain Activity, with the add-on's abstract isRouteDisplayed.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
