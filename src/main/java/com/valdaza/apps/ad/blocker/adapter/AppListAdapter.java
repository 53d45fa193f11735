/*
 * Supplies the rows for a list of scanned apps. Each row shows the app's name, icon and provider
 * text, and tapping the icon area opens the shared ad detector's quick-action menu for that app.
 * The list is held by reference, so callers add to the list returned by getListItems and then call
 * notifyDataSetChanged. setListItems must run before the list view queries the adapter.
 */
package com.valdaza.apps.ad.blocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.apps.ad.blocker.data.AdDetector;
import com.valdaza.apps.ad.blocker.types.ScannedApp;
import com.jrummyapps.adblocker.R;

import java.util.List;

public class AppListAdapter extends BaseAdapter {
    private List<ScannedApp> mApps;
    private LayoutInflater mInflater;

    public AppListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Reads the held list directly, so a list must have been set before the adapter is
        // attached to a view.
        return mApps.size();
    }

    @Override
    public ScannedApp getItem(int i) {
        return mApps.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so an app's id changes whenever the list is
        // re-sorted.
        return i;
    }

    public List<ScannedApp> getListItems() {
        return mApps;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and then recycled, and the holder stored as the view tag avoids
        // repeating the view lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_ad_detector, null);

            holder = new ViewHolder();
            holder.mIconPlaceholder = (LinearLayout) convertView.findViewById(R.id.icon_placeholder);
            holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.mName = (TextView) convertView.findViewById(R.id.name);
            holder.mInfo = (TextView) convertView.findViewById(R.id.info);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (position >= mApps.size())
            return null;
        holder.setItem(getItem(position));
        return convertView;

    }

    public void setListItems(List<ScannedApp> list) {
        mApps = list;
    }

    class ViewHolder {
        private ImageView mIcon;
        private LinearLayout mIconPlaceholder;
        private TextView mInfo;
        private TextView mName;

        private void setItem(final ScannedApp app) {
            mName.setText(app.getAppName());
            mIcon.setImageDrawable(app.getAppIcon());
            mInfo.setText(app.getProvidersStr());
            // A fresh listener is attached on every bind, so a recycled row acts on the app it now
            // shows, not the one it first held.
            mIconPlaceholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the static instance, which stays null until an AdDetector has
                    // been constructed.
                    AdDetector.getAdDetector().showActionsAsQuickAction(v, app);
                }
            });
        }
    }

}
