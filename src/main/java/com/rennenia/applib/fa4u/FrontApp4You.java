/*
 * Holds one promoted app entry: its package name, the link to open and the bitmap to show, all set
 * once in the constructor and only read afterwards.
 */
package com.rennenia.applib.fa4u;

import android.graphics.Bitmap;

public class FrontApp4You {

    private String link;
    private Bitmap image;
    private String packageName;

    public FrontApp4You(String pkg, String link, Bitmap image) {
        packageName = pkg;
        this.link = link;
        this.image = image;
    }

    public String getLink() {
        return link;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getPackageName() {
        return packageName;
    }
}
