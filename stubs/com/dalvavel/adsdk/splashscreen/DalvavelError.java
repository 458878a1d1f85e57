// Stand-in for the Dalvavel ad SDK's DalvavelError: why a full-screen ad did not load.
package com.dalvavel.adsdk.splashscreen;

public enum DalvavelError {
	NO_AD_AVAILABLE
}
