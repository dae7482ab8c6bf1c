/*
 * Shows the Bitmap passed as the "BitmapImage" parcelable extra in the display layout's image
 * view, and reports RESULT_OK with the launching intent to the caller.
 */
package com.welbenix.FieldGuide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

public class DisplayPicture extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.display);
        Intent intent = getIntent();
        // A missing extra gives null, which leaves the image view empty.
        Bitmap  bmp = (Bitmap)intent.getParcelableExtra("BitmapImage");
        ImageView imagev = (ImageView)findViewById(R.id.displayView) ;
        imagev.setImageBitmap(bmp);
   		setResult(RESULT_OK,getIntent());    	
    }
}
