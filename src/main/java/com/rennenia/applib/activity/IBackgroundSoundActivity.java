package com.rennenia.applib.activity;

/**
 * Screens playing background sound implement this interface.
 */
public interface IBackgroundSoundActivity {

	/**
	 * Raw resource id of the sound played in a loop on this screen
	 */
	public abstract int getBackgroundSoundID();

}
