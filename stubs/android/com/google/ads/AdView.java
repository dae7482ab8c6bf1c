// Stand-in for the ad SDK's com.google.ads.AdView, which no package registry serves: a plain,
// empty view inflated from the layout. It loads and shows no ads.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
