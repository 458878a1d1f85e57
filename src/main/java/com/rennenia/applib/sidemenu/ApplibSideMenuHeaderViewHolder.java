/*
 * Plain holder, with public fields and no behavior, for a side-menu header's label, image and
 * container views.
 */
package com.rennenia.applib.sidemenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ApplibSideMenuHeaderViewHolder {
    public TextView headerLabel;
    public ImageView headerImage;
    public View headerContainer;
}
