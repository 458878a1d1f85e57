/*
 * Holds an app ID, its concept phrases mapped to relevance, and a rank.
 */
package com.rennenia.applib.recom;

import java.util.HashMap;

public class AppRank
{
    int AppId;
    HashMap<String,Float> contepts;
    float rank;

    public AppRank(int AppId)
    {
        this.AppId=AppId;
        this.contepts=new HashMap<String,Float>();
    }
}
