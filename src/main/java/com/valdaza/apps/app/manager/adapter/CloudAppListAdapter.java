/*
 * Lists cloud-stored apps with a checkbox per row, recycling rows through a ViewHolder kept in
 * each view's tag. getView fills the text, fonts, checked background and click and check listeners
 * from the CloudApp at that position. Icons are loaded once per package name on a worker thread
 * and posted back through a static Handler. Check changes are written into the CloudApp and
 * forwarded to an optional listener.
 */
package com.valdaza.apps.app.manager.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.util.ui.Font;
import com.jrummyapps.appmanager.cloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudAppListAdapter extends BaseAdapter {

    public static interface OnCheckedCloudAppListener {
        public void onChecked(CloudApp cloudApp, boolean isChecked);
    }

    public static interface OnIconClickListener {
        public void onClick(View view, CloudApp cloudApp);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, and
     * icon results are posted to that thread.
     */
    private static final Handler mHandler = new Handler();
    private Context mContext;
    private LayoutInflater mInflater;
    private List<CloudApp> mListItems = new ArrayList<CloudApp>();
    private OnCheckedCloudAppListener mOnCheckedCloudAppListener;
    private OnIconClickListener mOnIconClickListener;
    private Typeface mRobotoRegular;
    private Typeface mRobotoLight;
    /**
     * Maps a package name to true once an icon load has started for it. It is only read and
     * written in getView's call path, before any worker thread starts.
     */
    private HashMap<String, Boolean> mIconLoadHistory = new HashMap<String, Boolean>();

    public CloudAppListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mRobotoRegular = Font.getRobotoRegular(context.getAssets());
        mRobotoLight = Font.getRobotoLight(context.getAssets());
    }

    @Override
    public int getCount() {
        return mListItems.size();
    }

    @Override
    public CloudApp getItem(int position) {
        return mListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so it follows the object rather than its position, and
        // two items with equal hashes share an id.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_item_cloud_app, null);
            holder = new ViewHolder();
            holder.mIconLayout = (RelativeLayout) convertView.findViewById(R.id.icon_placeholder);
            holder.mAppIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.mAppName = (TextView) convertView.findViewById(R.id.app_name);
            holder.mAppVersion = (TextView) convertView.findViewById(R.id.app_version);
            holder.mAppDate = (TextView) convertView.findViewById(R.id.last_modified_date);
            holder.mAppSize = (TextView) convertView.findViewById(R.id.app_size);
            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final CloudApp cloudApp = getItem(position);
        holder.loadIcon(cloudApp);
        holder.mAppName.setText(cloudApp.label);
        holder.mAppVersion.setText(cloudApp.versionName);
        holder.mAppDate.setText(cloudApp.getDateStr());
        holder.mAppSize.setText(cloudApp.getSizeStr(mContext));
        holder.mAppName.setTypeface(mRobotoRegular);
        holder.mAppVersion.setTypeface(mRobotoLight);
        holder.mAppDate.setTypeface(mRobotoLight);
        holder.mAppSize.setTypeface(mRobotoLight);
        holder.mIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnIconClickListener != null) {
                    mOnIconClickListener.onClick(view, cloudApp);
                }
            }
        });
        // The highlight is set only at bind time. Ticking the box does not rebind, so the
        // background changes on the row's next getView.
        if (cloudApp.checked) {
            convertView.setBackgroundResource(R.drawable.list_checked);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        // The new listener is installed before setChecked. If a recycled box's state differs,
        // setChecked fires this listener with the current app, which stores the same value and
        // reports it to mOnCheckedCloudAppListener.
        holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cloudApp.checked = isChecked;
                if (mOnCheckedCloudAppListener != null) {
                    mOnCheckedCloudAppListener.onChecked(cloudApp, isChecked);
                }
            }
        });
        holder.mCheckBox.setChecked(cloudApp.checked);
        return convertView;
    }
    
    /**
     * Keeps the caller's list object itself and does not notify observers, so the caller must
     * trigger a refresh.
     */
    public CloudAppListAdapter setListItems(List<CloudApp> cloudApps) {
        mListItems = cloudApps;
        return this;
    }
    
    public CloudAppListAdapter setOnCheckedCloudAppListener(OnCheckedCloudAppListener listener) {
        mOnCheckedCloudAppListener = listener;
        return this;
    }
    
    public CloudAppListAdapter setOnIconClickListener(OnIconClickListener listener) {
        mOnIconClickListener = listener;
        return this;
    }

    class ViewHolder {

        TextView mAppName;
        TextView mAppVersion;
        TextView mAppDate;
        TextView mAppSize;
        ImageView mAppIcon;
        CheckBox mCheckBox;
        RelativeLayout mIconLayout;
        /**
         * App last bound to this row. Posted icon results compare against it to drop results meant
         * for a previous binding.
         */
        CloudApp mBoundApp;

        /**
         * Shows the default icon at once when no load has started. It then loads off the main
         * thread and posts whatever app.icon holds afterwards, if the row still shows that app.
         */
        void loadIcon(final CloudApp app) {
            mBoundApp = app;
            // A second CloudApp with the same package name finds the entry already true and uses
            // its own icon field, falling back to the default icon while that field is null.
            final Boolean loaded = mIconLoadHistory.get(app.packageName);
            if (loaded != null && loaded) {
                if (app.icon != null) {
                    mAppIcon.setImageDrawable(app.icon);
                } else {
                    mAppIcon.setImageResource(R.drawable.sym_def_app_icon);
                }
            } else {
                mAppIcon.setImageResource(R.drawable.sym_def_app_icon);
                // Marked before the thread starts, so rebinding during the load does not start a
                // second load for the same package.
                mIconLoadHistory.put(app.packageName, true);
                final Thread icons = new Thread() {
                    public void run() {
                        Looper.prepare();
                        // The Box result is assigned here. For other services, the posted runnable
                        // reads whatever app.loadIcon left in app.icon.
                        if(app.cloudService == CloudApp.CloudService.Box) {
                            app.icon = app.loadIconFromBox(mContext, mAppIcon);
                        }
                        else {
                            app.loadIcon(mContext);
                        }
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (mBoundApp != app) {
                                    return;
                                }
                                mAppIcon.setImageDrawable(app.icon);
                            }
                        });
                    }
                };
                icons.start();
            }
        }
    }

}
