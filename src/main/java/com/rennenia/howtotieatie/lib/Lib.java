package com.rennenia.howtotieatie.lib;

/**
 * Keeps the screen size measured by the screens.
 */
public class Lib {

	public static int screenWidth;
	public static int screenHeight;

	public Lib(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}
}
