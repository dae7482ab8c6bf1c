/*
 * Holds one listed item's text fields and optional bitmap, which NewsItemAdapter reads directly;
 * Location() joins town, county in brackets and location, so "Ely", "Cambs", "Quay" gives "Ely
 * (Cambs) Quay".
 */
package com.welbenix.FieldGuide;

import android.graphics.Bitmap;

public class NewsItem {
	public String mHref="";
    public String mHeading="";
    public String mTown="";
    public String mCounty="";
    public String mLocation="";
    public String mType="";
    public String mDate="";
    public String mComments="";
    public String mThumbnail="";
    public Bitmap mBitmap = null;

    public NewsItem(int key, String href, String heading, String town, String county, String location, String type, String date, String comments, String thumbnail, Bitmap bitmap)
    {
    	mHref = href;
        mHeading = heading;
        mTown = town;
        mCounty = county;
        mLocation = location;
        mType = type;
        mDate = date;
        mComments = comments;
        mThumbnail = thumbnail;
        mBitmap = bitmap;
    }

    public String Location()
    {
    	// The constructor replaces the empty defaults, so a null field shows up here as the text
    	// "null".
    	return mTown + " (" + mCounty + ") " + mLocation;
    }

}
