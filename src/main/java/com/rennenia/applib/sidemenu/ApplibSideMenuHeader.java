/*
 * Holds the background color, text color, text, icon and text size of a side-menu header, created
 * through Builder. Builder resolves the icon and text from resources when given a Context, and
 * otherwise takes them as given.
 */
package com.rennenia.applib.sidemenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ApplibSideMenuHeader {
    int backgroundColor;
    int itemTextColor;
    CharSequence itemText;
    Drawable itemIcon;
    int textSize;

    private ApplibSideMenuHeader() {

    }

    private ApplibSideMenuHeader(int bgColor, int textColor, CharSequence text, Drawable icon){

        backgroundColor = bgColor;
        itemTextColor = textColor;
        itemText = text;
        itemIcon = icon;
        // -1 marks that no text size was given.
        textSize = -1;

    }

    private ApplibSideMenuHeader(int bgColor, int textColor, CharSequence text, Drawable icon, int textSize){

        backgroundColor = bgColor;
        itemTextColor = textColor;
        itemText = text;
        itemIcon = icon;
        this.textSize = textSize;

    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getItemTextColor() {
        return itemTextColor;
    }

    public CharSequence getItemText() {
        return itemText;
    }

    public Drawable getItemIcon() {
        return itemIcon;
    }

    public int getTextSize() {
        return textSize;
    }

    public static class Builder {
        private CharSequence             text;
        private Drawable                 icon;
        /**
         * ARGB values: an opaque black background and opaque white text unless they are set.
         */
        private int                      bgColor = 0xFF000000;
        private int                      textColor = 0xFFFFFFFF;
        private int                      textSize;

        public Builder(Context c, int iconResID, int textResId) {
            icon = c.getResources().getDrawable(iconResID);
            text = c.getResources().getString(textResId);
            textSize = -1;
        }

        /**
         * textSizeResId is stored as given; it is not resolved through resources.
         */
        public Builder(Context c, int iconResID, int textResId, int textSizeResId) {
            icon = c.getResources().getDrawable(iconResID);
            text = c.getResources().getString(textResId);
            textSize = textSizeResId;
        }

        public Builder(Drawable icon, CharSequence text) {
            this.icon = icon;
            this.text = text;
            textSize = -1;
        }

        public Builder setBackgroundColor(int bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        public Builder setIconColorFilter(int color) {
            // Applies the color filter directly to the held drawable with SRC_IN, so the icon's
            // shape takes the given color.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public ApplibSideMenuHeader build() {
            // Either constructor leaves textSize equal to the builder's value, since the first one
            // sets -1 itself.
            return textSize == -1 ? new ApplibSideMenuHeader(bgColor, textColor, text, icon ) : new ApplibSideMenuHeader(bgColor, textColor, text, icon, textSize );
        }
    }
}
