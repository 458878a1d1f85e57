/*
 * Holds one shared constant, the base host address string used across this package.
 */
package com.rennenia.applib.a4u;

public final class A4UCommons {
	/**
	 * host link
	 */
	public static final String HOST_LINK = "http://a4u.example";
}
