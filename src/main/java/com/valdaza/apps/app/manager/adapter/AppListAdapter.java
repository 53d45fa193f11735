package com.valdaza.apps.app.manager.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valdaza.apps.app.manager.appicon.AppIconLoader;
import com.valdaza.apps.app.manager.data.AppList;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.utils.AppPrefs;
import com.valdaza.apps.util.main.Prefs;
import com.valdaza.apps.util.ui.Font;

import java.util.List;

/**
 * Adapter that shows a list of {@link AppInfo} items, styled according to
 * its {@link AdapterPrefs}.
 */
public class AppListAdapter extends BaseAdapter {

    /**
     * Receives the adapter, the clicked view and the item it belongs to.
     */
    public interface OnIconClickListener {
        void onClick(AppListAdapter listAdapter, View view, AppInfo appInfo);
    }

    /**
     * Handler created on the thread that loads this class.
     */
    protected static final Handler mHandler = new Handler();

    /**
     * An {@link OnIconClickListener} for this adapter.
     */
    protected OnIconClickListener mOnIconClickListener;

    /**
     * This will hold all app-specific data.
     */
    protected List<AppInfo> mApps;

    /**
     * The instance of {@link AdapterPrefs} for this
     * <code>AppListAdapter</code> to use.
     */
    protected AdapterPrefs mAdapterPrefs;

	protected AppIconLoader mAppIconLoader;
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected PackageManager mPackageManager;
	protected Typeface mRobotoRegular, mRobotoLight, mRobotoThin;
	/**
	 * This is a boxed Boolean that loadFonts unboxes, so every constructor must set it before
	 * calling loadFonts.
	 */
	protected Boolean mUseFonts;
	
	/**
	 * <p>
	 * Constructs a new <code>AppListAdapter</code> using the default
	 * {@link AdapterPrefs} supplied by the constructor of
	 * {@link AdapterPrefs}.
	 *
	 * @see AppListAdapter#AppListAdapter(Context, AdapterPrefs)
	 */
	public AppListAdapter(Context cm) {
        // Uses the field defaults of AdapterPrefs: detailed grid, dark theme, gradient items.
        this(cm, new AdapterPrefs());
	}
	
	/**
	 * <p>
	 * Constructs a new <code>AppListAdapter</code> using the specified
	 * {@link AdapterPrefs}.
	 * 
	 * @param cpm
	 *            The context.
	 * @param prefs
	 *            A <code>AdapterPrefs</code> instance.
	 */
	public AppListAdapter(Context cpm, AdapterPrefs prefs) {
        // The font flag comes from Prefs, defaulting to true, not from prefs.useFonts. mApps stays
        // null until setListItems is called, so getCount returns 0 until then.
        Prefs p = new Prefs(cpm);
		mUseFonts = p.getBoolean("use_custom_fonts_in_app_manager", true);
		mAppIconLoader = new AppIconLoader(cpm);
		mInflater = LayoutInflater.from(cpm);
		mPackageManager = cpm.getPackageManager();
		mAdapterPrefs = prefs;
		mContext = cpm;
        loadFonts();
	}

    /**
     * <p>
    * Constructs a new <code>AppListAdapter</code> using the specified app
    * prefs name to pass into a new <code>AppPrefs</code> in order to obtain
    * the {@link AdapterPrefs}.
    * 
    * @param context
    *            The context.
    * @param prefsName
    *            The name of the app prefs file.
    */
	public AppListAdapter(Context context, String prefsName) {
        this(context, new AppPrefs(context, prefsName).getAdapterPrefs());
	}

	/**
	 * <p>
	 * Constructs a new <code>AppListAdapter</code> using the <code>AppPrefs</code>,
	 * list of items and {@link AdapterPrefs} already set in the specified
	 * {@link AppList}.
	 * 
	 * @param appList
	 *            A <code>AppList</code> instance.
	 */
    public AppListAdapter(AppList appList) {
        // Same font flag as the other constructor, but read through the AppList's prefs.
        mUseFonts = appList.getAppPrefs().getBoolean("use_custom_fonts_in_app_manager", true);
        mAppIconLoader = new AppIconLoader(appList.getContext());
        mInflater = LayoutInflater.from(appList.getContext());
        mPackageManager = appList.getPackageManager();
        mAdapterPrefs = appList.getAppPrefs().getAdapterPrefs();
        mContext = appList.getContext();
        // Shares the AppList's own list rather than a copy taken here, so changes to that list
        // show up after notifyDataSetChanged.
        mApps = appList.getListItems();
        loadFonts();
	}

    /**
     * When fonts are off, all three typefaces fall back to Typeface.DEFAULT, so callers never see
     * a null typeface.
     */
    private void loadFonts() {
        if (mUseFonts) {
            AssetManager assets = mContext.getAssets();
            mRobotoRegular = Font.getRobotoRegular(assets);
            mRobotoLight = Font.getRobotoLight(assets);
            mRobotoThin = Font.getRobotoThin(assets);
        } else {
            mRobotoRegular = Typeface.DEFAULT;
            mRobotoLight = Typeface.DEFAULT;
            mRobotoThin = Typeface.DEFAULT;
        }
    }

    public AdapterPrefs getAdapterPrefs() {
        return mAdapterPrefs;
    }

    /**
     * <p>
     * Returns the size of the list, 0 if null.
     */
	@Override
	public int getCount() {
        return (mApps == null) ? 0 : mApps.size();
	}

    /**
     * <p>
     * Returns the item at the specified position if it exists, or
     * <code>null</code>.
     */
	@Override
	public AppInfo getItem(int position) {
        // Only the upper bound is checked. A negative position still goes to List.get.
        return (mApps == null || position >= mApps.size()) ? null : mApps.get(position);
	}

    /**
     * <p>
     * Returns the specified position as the id of this item.
     */
	@Override
	public long getItemId(int position) {
        // Ids follow positions, so the same app gets a new id if the list is reordered.
        return position;
	}
	
	/**
	 * Retrieves the list of items associated with this adapter.
	 * 
	 * @return The list items.
	 */
	public List<AppInfo> getListItems() {
		return mApps;
	}

    /**
     * <p>
     * Reuses the <code>convertView</code> only when its id matches the
     * current list style; otherwise a new view holder is created.
     * 
     * @see AppViewHolder
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder appViewHolder;
        // A recycled view is reused only if its id equals this hash of the current style.
        // Otherwise, for example after setAdapterPrefs switches from a list style to a grid style,
        // a new holder and view are built.
        int listResource = mAdapterPrefs.appListStyle.hashCode();
		if (convertView == null || convertView.getId() != listResource) {
			appViewHolder = new AppViewHolder(this);
            convertView = appViewHolder.getConvertView();
		} else {
			appViewHolder = (AppViewHolder) convertView.getTag();
		}
		// getItem can return null for a position past the end, and that null is passed to the
		// holder as is.
		appViewHolder.setAppInfo(getItem(position));
		appViewHolder.setListItem();
		return convertView;
	}

    /**
     * <p>
     * Sets the appearance of this <code>AppListAdapter</code> using the
     * specified {@link AdapterPrefs}.
     *
     * @param adapterPrefs
     *            A <code>AdapterPrefs</code> instance.
     */
    public void setAdapterPrefs(AdapterPrefs adapterPrefs) {
        mAdapterPrefs = adapterPrefs;
        notifyDataSetChanged();
    }

    /**
     * <p>
     * Sets the list of items for this <code>AppListAdapter</code> to draw
     * from. Does not call <code>notifyDataSetChanged</code> automatically.
     * 
     * @param items
     *            The list of items.
     */
    public void setListItems(List<AppInfo> items) {
        mApps = items;
	}

    /**
     * <p>
     * Sets the {@link OnIconClickListener} to be associated with all items in
     * this <code>AppListAdapter</code>.
     * 
     * @param onClickListener
     *            The {@link OnIconClickListener}.
     */
    public void setOnIconClickListener(OnIconClickListener onClickListener) {
        mOnIconClickListener = onClickListener;
	}

}
