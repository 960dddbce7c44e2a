// Stand-in for the ad SDK's AdView, which no registry here serves: an empty slot that contacts
// nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows no ad: the slot stays empty.
	 */
	public void loadAd(AdRequest request) {
	}
}
