/*
 * Describes one side-menu row, with its icon, text, text color and whether a divider follows,
 * which ApplibSideMenuAdapter reads when binding rows. Items are created with Builder and stay
 * mutable through setters. Two factory methods prepare the premium and rate-us rows, and both
 * place a divider below.
 */
package com.rennenia.applib.sidemenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.rennenia.applib.R;
import com.rennenia.applib.utils.CustomTypefaceSpan;

public class ApplibSideMenuItem {
    boolean itemHasSeparatorBelow;
    int itemTextColor;
    CharSequence itemText;
    Drawable itemIcon;

    private ApplibSideMenuItem() {

    }

    private ApplibSideMenuItem(Drawable icon, CharSequence text, int textColor, boolean hasSeparatorBelow){

        itemIcon = icon;
        itemText = text;
        itemHasSeparatorBelow = hasSeparatorBelow;
        itemTextColor = textColor;

    }

    public boolean isItemHasSeparatorBelow() {
        return itemHasSeparatorBelow;
    }

    /**
     * The adapter reads these fields only when a row is bound, so a change appears after the list
     * is refreshed.
     */
    public void setItemHasSeparatorBelow(boolean itemHasSeparatorBelow) {
        this.itemHasSeparatorBelow = itemHasSeparatorBelow;
    }

    public int getItemTextColor() {
        return itemTextColor;
    }

    public void setItemTextColor(int itemTextColor) {
        this.itemTextColor = itemTextColor;
    }

    public CharSequence getItemText() {
        return itemText;
    }

    public void setItemText(CharSequence itemText) {
        this.itemText = itemText;
    }

    public Drawable getItemIcon() {
        return itemIcon;
    }

    public void setItemIcon(Drawable itemIcon) {
        this.itemIcon = itemIcon;
    }

    public static class Builder {
        private CharSequence             text;
        private Drawable                 icon;
        private boolean                  hasSeparator;
        /**
         * Opaque dark grey in ARGB unless setTextColor is called.
         */
        private int                      textColor = 0xFF212121;

        public Builder(Context c, int iconResID, int textResId) {
            icon = ContextCompat.getDrawable(c, iconResID);
            text = c.getResources().getString(textResId);
        }

        public Builder(Drawable icon, CharSequence text) {
            this.icon = icon;
            this.text = text;
        }

        public Builder setHasSeparatorBelow(boolean hasSeparatorBelow) {
            this.hasSeparator = hasSeparatorBelow;
            return this;
        }

        public Builder setIconColorFilter(int color) {
            // mutate() gives this drawable its own state, so the filter does not reach other
            // drawables loaded from the same resource. mutate() returns the same drawable, so the
            // builder's own icon is the one tinted.
            Drawable icon = this.icon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public ApplibSideMenuItem build() {
            return new ApplibSideMenuItem(icon, text, textColor, hasSeparator);
        }

        public static Builder createPremiumItem(Context context) {
            // Places a divider below this row.
            return (new Builder(context, R.drawable.applib_ic_premium, R.string.applib_sidemenu_premium_button)).setHasSeparatorBelow(true);
        }

        public static Builder createRateUsItem(Context context) {
            // The label is followed by ' OOOOO', and the spans below cover only that appended
            // part, from the label's length to the end, leading space included. A 6-character
            // label gets spans over positions 6 to 12.
            String label = context.getString(R.string.applib_sidemenu_rateus_button);
            SpannableStringBuilder stars = new SpannableStringBuilder(label);
            int flags = 0;
            int start = stars.length();

            stars.append(" OOOOO");

            // Loaded from assets on every call to this method.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "Blackstar-normal.otf");
            stars.setSpan(new CustomTypefaceSpan("", font), start, stars.length(), flags);

            ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.stars_color));
            stars.setSpan(fcs, start, stars.length(), flags);

            // The appended part is drawn at 1.3 times the size of the surrounding text.
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.3f);
            stars.setSpan(sizeSpan, start, stars.length(), flags);

            Drawable icon = ContextCompat.getDrawable(context, R.drawable.applib_ic_rate_us);
            // The styled text is passed in as the item's CharSequence, so the spans travel with it
            // to the TextView.
            return (new Builder(icon, stars)).setHasSeparatorBelow(true);
        }

    }
}
