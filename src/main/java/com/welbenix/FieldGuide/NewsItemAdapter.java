/*
 * Binds a list of NewsItem objects to rows inflated from the newsrow layout, filling the heading,
 * location, type-and-date, comment and thumbnail views. A recycled convertView is reused;
 * otherwise a new row is inflated. The list given to the constructor is held as mItems and also
 * passed to ArrayAdapter, so positions from the list index the same items. Exceptions during
 * binding are printed, and the row is returned with whatever was set before the failure.
 */
package com.welbenix.FieldGuide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NewsItemAdapter extends ArrayAdapter<NewsItem> {

    ArrayList<NewsItem> mItems;

    public NewsItemAdapter(Context context, int textViewResourceId, ArrayList<NewsItem> items) {
            super(context, textViewResourceId, items);
            mItems = items;
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
        	
        	try
        	{
        		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		// With a null parent the inflater ignores the layout parameters of the root in
        		// newsrow.
        		view = vi.inflate(R.layout.newsrow, null);
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}	
        }

        
        NewsItem p = mItems.get(position);
        if (p != null) {
        	try
        	{
                TextView tt;
                tt = (TextView) view.findViewById(R.id.heading);
                tt.setText(p.mHeading);
                tt = (TextView) view.findViewById(R.id.location);
                tt.setText(p.Location());
                tt = (TextView) view.findViewById(R.id.type);
                // Type and date share one view, separated by a space, so "Walk" and "Sat" show as
                // "Walk Sat".
                tt.setText(p.mType + " " + p.mDate);
                tt = (TextView) view.findViewById(R.id.comment);
                tt.setText(p.mComments);

                // A non-empty thumbnail string enables the image, an empty one clears it. The
                // picture itself comes from mBitmap, which may be null.
                if (p.mThumbnail.length()>0)
                {
	                ImageView imv = (ImageView) view.findViewById(R.id.thumbnail);
	                imv.setImageBitmap(p.mBitmap);
                }
                else
                {
	                ((ImageView) view.findViewById(R.id.thumbnail)).setImageBitmap(null);
                }
             }
        	catch (Exception ex)
        	{
        		// A null mThumbnail throws on length() and lands here, after the text views are
        		// already filled.
        		ex.printStackTrace();
        	}       	
        }

        return view;
	}

}
