package com.rennenia.applib.activity;

/**
 * Base of the app's inner screens: BaseActivity's defaults (ad banner only,
 * no splash, no side menu, back closes the screen) are all they need.
 */
public class ParentActivity extends BaseActivity {

}
