/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.rennenia.applib.utils;

public class BaseFragment {

}
