// Stand-in for the Dalvavel ad SDK's AdDisplay: the banner view. It loads no ad, so it stays empty.
package com.dalvavel.adsdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdDisplay extends FrameLayout {

	private final String placementHash;

	private final SetAdSize adSize;

	public AdDisplay(Context context, String placementHash, SetAdSize adSize) {
		super(context);
		this.placementHash = placementHash;
		this.adSize = adSize;
	}

	public void refreshAd() {
		// no ad to load
	}
}
