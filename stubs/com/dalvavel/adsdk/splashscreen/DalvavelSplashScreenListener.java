// Stand-in for the Dalvavel ad SDK's DalvavelSplashScreenListener: hears how a full-screen ad request ended.
package com.dalvavel.adsdk.splashscreen;

public interface DalvavelSplashScreenListener {

	void onLoadRequestComplete(DalvavelSplashScreen dalvavelSplashScreen);

	void onLoadRequestError(DalvavelSplashScreen dalvavelSplashScreen, DalvavelError dalvavelError);
}
