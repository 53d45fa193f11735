/*
 * Lists one package's activities, receivers and services under section titles and lets the user
 * tap a row to enable or disable that component. load(String) fetches package info, including
 * disabled components, and passes it to load(PackageInfo). That method builds the rows on a worker
 * thread and posts back through the handler to bind the adapter. Each row is a HashMap: a title
 * row holds only a String under the title key, while a component row holds its type, info, enabled
 * flag, class, package/class path and display name. A click flips the flag at once, calls
 * ActionManager.setComponentState on a worker thread, and restores the flag if the result is not a
 * success.
 */
package com.valdaza.apps.autostart.manager.data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.autostart.manager.actions.ActionManager;
import com.valdaza.apps.autostart.manager.types.Receiver;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.autostartmanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvancedFreezer extends BaseListView {
	
	private static final String TAG = AdvancedFreezer.class.getSimpleName();
	
	/**
	 * Keys of the per-row HashMaps; KEY_TITLE is set only on section title rows.
	 */
	private static final String KEY_DISPLAY_NAME = "display_name";
	private static final String KEY_CLASS_PATH = "cls_path";
	private static final String KEY_CLASS = "cls";
	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_INFO = "info";
	private static final String KEY_TYPE = "type";
	private static final String KEY_TITLE = "title";
	
	/**
	 * Values stored under KEY_TYPE to record which kind of component a row describes.
	 */
	private static final String ACTIVITY = "activity";
	private static final String RECEIVER = "receiver";
	private static final String SERVICE = "service";
	
	private OnLoadListener mOnLoadListener;
	/**
	 * Bound to the looper of the thread that constructs this object; worker threads post their UI
	 * work through it.
	 */
	private Handler mHandler = new Handler();
	private ListAdapter mAdapter;
	private PackageManager mPm;
	/**
	 * Filled by the loader thread and handed to the adapter as the same list object; load only
	 * appends and never clears it.
	 */
	private List<HashMap<String, Object>> mListItems;

	/**
	 * Implement this callback to be notified when loading starts and 
	 * when loading finishes
	 */
	public interface OnLoadListener {
		
		/**
		 * Called when load starts
		 */
		public void OnStart();
		
		/**
		 * Called when load finishes
		 */
		public void OnFinished();
	}
	
	public AdvancedFreezer(Activity activity) {
		// Uses the root view of the activity's content as the view given to BaseListView.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}
	
	public AdvancedFreezer(Context context, ViewGroup headerView) {
		super(context, headerView);
		
		mContext = context;
		mAdapter = new ListAdapter(context);
		mPm = context.getPackageManager();
		mListItems = new ArrayList<HashMap<String, Object>>();
		
		mListView.setFastScrollEnabled(true);
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> item = mAdapter.getItem(position);
			// Title rows have no enabled flag or path, so clicks on them are ignored.
			if (item.get(KEY_TITLE) != null 
					&& item.get(KEY_TITLE) instanceof String) {
				// This is a title, not a list item!
				return;
			}
			
			// The old state is kept so the failure branch can put it back.
			boolean state = (Boolean) item.get(KEY_ENABLED);
			final boolean newState = !state;
			final String clsPath = (String) item.get(KEY_CLASS_PATH);
			final String name = (String) item.get(KEY_DISPLAY_NAME);
				
			// Change state of check box immediately... (Then change back if failed)
			item.put(KEY_ENABLED, newState);
			mAdapter.notifyDataSetChanged();
			
			new Thread() {
				
				@Override
				public void run() {
					Looper.prepare();
					// clsPath has the form "package/class" that was built in load.
					final Shell.CommandResult result = ActionManager.setComponentState(newState, clsPath);
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// Runs on the handler's thread; on success only a toast is shown,
							// because the row already holds the new state.
							if (result.success()) {
								if (newState) {
									Toast.makeText(mContext, mContext.getString(R.string.tst_enabled, name), Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(mContext, mContext.getString(R.string.tst_disabled, name), Toast.LENGTH_LONG).show();
								}
							} else {
								// Change checkbox back to original state
								item.put(KEY_ENABLED, state);
								mAdapter.notifyDataSetChanged();
								Toast.makeText(mContext, mContext.getString(R.string.tst_failed_to_change, name), Toast.LENGTH_LONG).show();
							}
						}

					});
				}
				
			}.start();
		}
		
	};
	
	/**
	 * Loads components from PackageInfo into view
	 * @param packageInfo - PackageInfo to load their components
	 */
	public void load(PackageInfo packageInfo) {
		// Progress is shown and the listener told before the worker starts, and OnFinished is
		// called from the posted runnable.
		showProgress();
		
		if (mOnLoadListener != null) mOnLoadListener.OnStart();
		
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				
				// The application label is used in display names and in the error message if
				// nothing loads.
				String appName = packageInfo.applicationInfo.loadLabel(mPm).toString();
				
				ActivityInfo[] activities = packageInfo.activities;
				ActivityInfo[] receivers = packageInfo.receivers;
				ServiceInfo[] services = packageInfo.services;
				String packageName = packageInfo.packageName;
				
				// A null array means that section, title included, is left out entirely.
				if (activities != null) {
					// Add a title
					HashMap<String, Object> title = new HashMap<String, Object>();
					title.put(KEY_TITLE, "Activities");
					mListItems.add(title);
					
					// Add Activities
					for (ActivityInfo ai : activities) {
						HashMap<String, Object> listItem = new HashMap<String, Object>();
						String cls = ai.name;
						// For package "com.example.app" and class "com.example.app.MainActivity"
						// the path is "com.example.app/com.example.app.MainActivity".
						String cls_path = packageName + "/" + cls;
						// The state is worked out from the package manager, the names and the
						// enabled attribute declared for the component.
						boolean enabled = Receiver.isComponentEnabled(mPm, packageName, cls, ai.enabled);
						String displayName = cls;
						// Removes the package prefix and puts the app label in parentheses, so
						// with label "Demo" the display name becomes "(Demo).MainActivity";
						// classes outside the package keep their full name.
						if (displayName.startsWith(packageName)) {
							displayName = "(" + appName + ")" + cls.substring(packageName.length(), cls.length());
						}
						
						listItem.put(KEY_TYPE, ACTIVITY);
						listItem.put(KEY_INFO, ai);
						listItem.put(KEY_ENABLED, enabled);
						listItem.put(KEY_CLASS, cls);
						listItem.put(KEY_CLASS_PATH, cls_path);
						listItem.put(KEY_DISPLAY_NAME, displayName);
						mListItems.add(listItem);
					}
				}

				if (receivers != null) {
					// Add a title
					HashMap<String, Object> title = new HashMap<String, Object>();
					title.put(KEY_TITLE, "Receivers");
					mListItems.add(title);
					
					// Add Receivers
					for (ActivityInfo ai : receivers) {
						HashMap<String, Object> listItem = new HashMap<String, Object>();
						String cls = ai.name;
						String cls_path = packageName + "/" + cls;
						// Receivers use the same row layout as activities, with only the type
						// value differing.
						boolean enabled = Receiver.isComponentEnabled(mPm, packageName, cls, ai.enabled);
						String displayName = cls;
						if (displayName.startsWith(packageName)) {
							displayName = "(" + appName + ")" + cls.substring(packageName.length(), cls.length());
						}
						
						listItem.put(KEY_TYPE, RECEIVER);
						listItem.put(KEY_INFO, ai);
						listItem.put(KEY_ENABLED, enabled);
						listItem.put(KEY_CLASS, cls);
						listItem.put(KEY_CLASS_PATH, cls_path);
						listItem.put(KEY_DISPLAY_NAME, displayName);
						mListItems.add(listItem);
					}
				}
				
				if (services != null) {
					// Add a title
					HashMap<String, Object> title = new HashMap<String, Object>();
					title.put(KEY_TITLE, "Services");
					mListItems.add(title);
					
					// Add Services
					for (ServiceInfo ai : services) {
						HashMap<String, Object> listItem = new HashMap<String, Object>();
						String cls = ai.name;
						String cls_path = packageName + "/" + cls;
						// ServiceInfo also exposes name and enabled, so services follow the same
						// path as the other two sections.
						boolean enabled = Receiver.isComponentEnabled(mPm, packageName, cls, ai.enabled);
						String displayName = cls;
						if (displayName.startsWith(packageName)) {
							displayName = "(" + appName + ")" + cls.substring(packageName.length(), cls.length());
						}
						
						listItem.put(KEY_TYPE, SERVICE);
						listItem.put(KEY_INFO, ai);
						listItem.put(KEY_ENABLED, enabled);
						listItem.put(KEY_CLASS, cls);
						listItem.put(KEY_CLASS_PATH, cls_path);
						listItem.put(KEY_DISPLAY_NAME, displayName);
						mListItems.add(listItem);
					}
				}

				// Views are touched only inside this posted runnable, not on the worker thread.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (mOnLoadListener != null) mOnLoadListener.OnFinished();
						
						// With no rows at all, the empty view shows an error that names the app.
						showEmptyList(mListItems.isEmpty(), mContext.getString(R.string.tv_error_loading, appName));
						// Must come before setAdapter, because getCount reads this list and fails
						// while it is still unset.
						mAdapter.setListItems(mListItems);
						mListView.setAdapter(mAdapter);
						mListView.setOnItemClickListener(mOnItemClickListener);
					}

				});
			}
			
		}.start();
	}
	
	/***
	 * Loads components into view
	 * @param packageName - name of package to load their components
	 */
	public void load(String packageName) {
		PackageInfo packageInfo;
		try {
			// GET_DISABLED_COMPONENTS is needed so that components already disabled are listed and
			// can be turned back on.
			packageInfo = mPm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | 
					PackageManager.GET_RECEIVERS | 
					PackageManager.GET_SERVICES | 
					PackageManager.GET_DISABLED_COMPONENTS);
			if (packageInfo != null) {
				load(packageInfo);
				return;
			}
		} catch (PackageManager.NameNotFoundException e) { /* apk not installed, can't get info */ }
		// Reached when the package is not installed or no info came back; the message then names
		// the package, since no label could be loaded.
		showEmptyList(mListItems.isEmpty(), mContext.getString(R.string.tv_error_loading, packageName));
	}
	
	/**
	 * Sets the load listener
	 * @param listener - OLL implementation
	 */
	public void setOnLoadListener(OnLoadListener listener) {
		this.mOnLoadListener = listener;
	}
	
	/**
	 * Holds list items (section titles and components) so that the user
	 * can toggle each component between enabled and disabled
	 */
	private static class ListAdapter extends BaseAdapter {
		
		/**
		 * Opaque dark grey ARGB value for title row backgrounds.
		 */
		private static final int TITLE_COLOR = 0xff404040;
		
		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> mListItems;
		
		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new view gets a ViewHolder stored in its tag, and a reused view
			// gets its holder back from that tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dialog_list_item, null);
				holder = new ViewHolder();
				
				holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.mLabel = (TextView) convertView.findViewById(R.id.label);
				holder.mSubLabel = (TextView) convertView.findViewById(R.id.sublabel);
				holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				holder.mRadioButton = (RadioButton) convertView.findViewById(R.id.radiobutton);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Guard for a position past the end of the list; the row is logged and null is
			// returned.
			if (position >= mListItems.size()) {
				Log.i(TAG, "WTF: position out of range in adapter");
				return null;
			}
			
			HashMap<String, Object> item = getItem(position);
			if (holder.isTitle(item)) {
				// The background is reset for component rows, because a recycled view may still
				// carry the title color.
				convertView.setBackgroundColor(TITLE_COLOR);
			} else {
				convertView.setBackgroundColor(0);
			}
			
			holder.setItem(item);
			
			return convertView;
		}
		
		public void setListItems(List<HashMap<String, Object>> listItems) {
			this.mListItems = listItems;
		}
		
		class ViewHolder {
			private ImageView mIcon;
			private TextView mLabel;
			private TextView mSubLabel;
			private CheckBox mCheckBox;
			private RadioButton mRadioButton;
			
			public boolean isTitle(HashMap<String, Object> item) {
				// The KEY_TITLE is only used to signify a title, if it is not
				// set for this item, then this is not a title...
				if (item.get(KEY_TITLE) != null 
						&& item.get(KEY_TITLE) instanceof String) {
					return true;
				}
				// Nope, this is just a normal list item
				return false;
			}
			
			/**
			 * Hides the icon, sub-label and radio button every time, then shows either a title
			 * label with no checkbox or the display name with a checkbox taken from the enabled
			 * flag.
			 */
			public void setItem(HashMap<String, Object> item) {
				mIcon.setVisibility(View.GONE);
				mSubLabel.setVisibility(View.GONE);
				mRadioButton.setVisibility(View.GONE);
				if (isTitle(item)) {
					mCheckBox.setVisibility(View.GONE);
					mLabel.setText((String) item.get(KEY_TITLE));
				} else {
					String name = (String) item.get(KEY_DISPLAY_NAME);
					mCheckBox.setVisibility(View.VISIBLE);
					mLabel.setText(name);
					mCheckBox.setChecked((Boolean) item.get(KEY_ENABLED));
				}
			}
		}
	}
	
}
