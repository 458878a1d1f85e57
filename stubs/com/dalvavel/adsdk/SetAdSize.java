// Stand-in for the Dalvavel ad SDK's SetAdSize: the size (in pixels) a banner is asked for.
package com.dalvavel.adsdk;

public class SetAdSize {

	public final int width;

	public final int height;

	public SetAdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
