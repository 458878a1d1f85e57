// Stand-in for the Dalvavel ad SDK's DalvavelAd: an ad the SDK has already loaded. None ever is here.
package com.dalvavel.adsdk;

public class DalvavelAd {
}
