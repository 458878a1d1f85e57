/*
 * Backs a side-menu list with a SparseArray of items keyed by menu ID. List positions map to keys
 * through keyAt, so rows follow ascending ID order, and each row takes its text, color, font, icon
 * and divider from its item. Clicks are debounced and then passed to onItemSideMenuClicked with
 * the row's ID. Adding or removing items changes the array given to the constructor and refreshes
 * the list.
 */
package com.rennenia.applib.sidemenu;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennenia.applib.R;

public class ApplibSideMenuAdapter extends BaseAdapter {

    private SparseArray<ApplibSideMenuItem> items;
    private LayoutInflater mInflater;

    private Typeface font;

    private class ViewHolder {
        TextView text;
        View divider;
    }

    @SuppressWarnings("deprecated")
    public ApplibSideMenuAdapter(Activity ac, SparseArray<ApplibSideMenuItem> list) {
        mInflater = ac.getLayoutInflater();
        // Loaded from assets once here and reused for every row.
        font = Typeface.createFromAsset(ac.getAssets(), "Roboto-Regular.ttf");
        items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ApplibSideMenuItem getItem(int position) {
        return items.get(items.keyAt(position));
    }

    @Override
    public long getItemId(int position) {
        return items.keyAt(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when no recycled view is offered; the ViewHolder kept in the tag
        // avoids repeating the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.applib_sidemenu_item, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.menu_elem_tv);
            holder.divider = convertView.findViewById(R.id.menu_elem_divider_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ApplibSideMenuItem item = getItem(position);
        holder.divider.setVisibility(item.isItemHasSeparatorBelow() ? View.VISIBLE : View.GONE);
        holder.text.setText(item.getItemText());
        holder.text.setTextColor(item.getItemTextColor());
        holder.text.setTypeface(font);
        holder.text.setCompoundDrawablesWithIntrinsicBounds(item.getItemIcon(), null, null, null);
        // A new listener is created on each bind, with the long ID cast back to int, so its
        // debounce state starts fresh whenever the row is rebound.
        holder.text.setOnClickListener(new OnMenuItemClickListener((int)getItemId(position)));

        return convertView;
    }

    private class OnMenuItemClickListener implements View.OnClickListener {

        OnMenuItemClickListener(int id) {
            menuId = id;
        }

        private int menuId = -1;
        private long lastClick = -1L;
        @Override
        public void onClick(View v) {
            // A click within 1500 ms of the last accepted click on the same listener is ignored.
            if(System.currentTimeMillis() - lastClick > 1500) {
                lastClick = System.currentTimeMillis();
                onItemSideMenuClicked(menuId);
            }
        }
    }

    /**
     * Does nothing here; a subclass can override it to act on the clicked menu ID.
     */
    public void onItemSideMenuClicked(int menuId) {

    }

    public void removeMenuItem(int menuId) {
        items.remove(menuId);
        notifyDataSetChanged();
    }

    public void addMenuItem(int menuId, ApplibSideMenuItem item) {
        // put replaces any item already stored under that ID.
        items.put(menuId, item);
        notifyDataSetChanged();
    }
}
