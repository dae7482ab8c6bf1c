/*
 * Shows preferences loaded from R.xml.preferences, which the framework stores in the default
 * shared preferences. The result is set to RESULT_CANCELED at creation, and this code never
 * changes it.
 */
package com.welbenix.FieldGuide;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Settings extends PreferenceActivity
{
        int pos = 0;
        @Override
        protected void onCreate(Bundle savedInstanceState) 
        {              
        	
                super.onCreate(savedInstanceState);
                setResult(Activity.RESULT_CANCELED);     

        	    addPreferencesFromResource(R.xml.preferences);
        	  
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                prefs.edit().commit();
        	        
        }

}
