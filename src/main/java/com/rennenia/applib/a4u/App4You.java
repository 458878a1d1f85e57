/*
 * Describes one entry of the app list: name, description, store link and an icon given as a bitmap
 * or a resource id, while the no-argument form marks a placeholder loading cell through progress.
 */
package com.rennenia.applib.a4u;

import android.graphics.Bitmap;

/**
 * Wrapper of application to display in A4U list.
 */
public class App4You {
	public Bitmap icon;
	public int imageID;
	public String appName;
	public String appDescr;
	public String appLink;
	public boolean progress = false;

	/** used to init Loading cell. **/
	public App4You() {
		progress = true;
	}

	public App4You(String appName, String appDescr, String appLink, Bitmap icon) {
		super();
		this.appName = appName;
		this.appDescr = appDescr;
		this.appLink = appLink;
		this.icon = icon;
	}

	public App4You(String title, String appDescr, String appLink, int imageId) {
		super();
		this.appName = title;
		this.appDescr = appDescr;
		this.appLink = appLink;
		this.imageID = imageId;
	}

	/**
	 * Returns the text after "?id=" in the link, so "...details?id=a.b" gives "a.b"; with no
	 * marker, a marker at index 0, or a null link, the app name is returned.
	 */
	public String getPackageFromLink() {
		String packageName = appName;
		try {
			int idx = appLink.indexOf("?id=");
			if (idx > 0) {
				packageName = appLink.substring(idx + 4);
			}
		} catch (Exception e) {
			packageName = appName;
		}
		return packageName;
	}

}
