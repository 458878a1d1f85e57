package com.rennenia.applib.logic;

/**
 * Apps For You default list (shown when the server gave none) is defined in this interface.
 */
public interface AppsForYouConfig {

	/**
	 * Names of the apps
	 */
	public abstract String[] getAppsNames();

	/**
	 * Short descriptions of the apps
	 */
	public abstract String[] getAppsDescriptions();

	/**
	 * Store links of the apps
	 */
	public abstract String[] getAppsLinks();

	/**
	 * Drawable ids of the apps' icons
	 */
	public abstract int[] getAppsIconIDs();

}
