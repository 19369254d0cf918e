/*
 * A list adapter for the navigation drawer that shows a fixed array of NavItem entries. Each
 * entry's title is resolved from a string resource. The first row shows its icon while every other
 * row hides it, and the row at selectedPosition is drawn in bold. Rows are recycled through a view
 * holder stored in each row's tag.
 */
package org.solrefen.mycpd.navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.solrefen.mycpd.R;

public class NavDrawerAdapter extends BaseAdapter {
    private NavItem[] items;
    private Context context;
    /**
     * Defaults to 0, so the first item is bold until setSelectedPosition is called. The setter
     * does not refresh rows itself; a change appears when getView runs again.
     */
    private int selectedPosition;

    public NavDrawerAdapter(Context context, NavItem[] items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Compares by reference, which is exact for enum constants. Returns -1 when the item is not in
     * the array.
     */
    public int indexOf(NavItem navItem) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == navItem) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.length;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {

        // Positions at or past the end, and a null array, return null instead of throwing.
        if (items == null || position >= items.length) {
            return null;
        }

        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View oView = view;

        // Only a newly inflated row gets a holder. A recycled row already carries one in its tag.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            oView = inflater.inflate(R.layout.item_nav_drawer, viewGroup, false);

            NavItemViewHolder holder = new NavItemViewHolder();
            holder.icon = (ImageView) oView.findViewById(R.id.home_image);
            holder.title = (TextView) oView.findViewById(R.id.title);

            oView.setTag(holder);
        }

        NavItemViewHolder holder = (NavItemViewHolder) oView.getTag();
        // Icon visibility and typeface are set on every call, because a recycled row still holds
        // the values from its previous position. INVISIBLE keeps the icon's space, so titles stay
        // aligned.
        if (i == 0) { //we have a special case for the 1st drawer item icon
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        holder.title.setText(items[i].getTitle(context));

        if (selectedPosition == i) {
            holder.title.setTypeface(null, Typeface.BOLD);
        } else {
            holder.title.setTypeface(null, Typeface.NORMAL);
        }

        return oView;
    }

    public enum NavItem {
        Dashboard(R.string.title_mycpd),
        MyActivities(R.string.title_my_activities),
        HotTopics(R.string.title_hot_topics),
        Advice(R.string.title_advice_case_studies),
        GmpFramework(R.string.title_gmp_framework),
        Settings(R.string.title_settings),
        About(R.string.title_about);

        private int titleRes;

        private NavItem(int titleRes) {
            this.titleRes = titleRes;
        }

        /**
         * The title is looked up from the given context on each call, so it follows that context's
         * current resources.
         */
        public String getTitle(Context context) {
            return context.getString(titleRes);
        }
    }

    private class NavItemViewHolder {
        public ImageView icon;
        public TextView title;
    }
}
