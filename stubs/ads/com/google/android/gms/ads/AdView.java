/*
 * Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView), which is not
 * served as a jar. Only what Meteo and tab.xml use; no ad is fetched: loadAd shows a plain grey
 * placeholder where the banner would be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.LTGRAY);
	}
}
