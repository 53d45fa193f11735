/*
 * Shows the recorded history of app actions from AppActionsDatabase as a list, newest first, with
 * a delete button on each row and a detail dialog for each action. load reads every row on a
 * background thread, parses each into an ActionItem, sorts them by time and posts the finished
 * list through sHandler, which replaces mHistory and refreshes the adapter. ListAdapter draws each
 * ActionItem with a status icon, relative time and app count, and its delete button removes the
 * row from both mHistory and the database. Clicking a row that is not in progress opens
 * showDetails, which rebuilds the per-package success and failure lines; a menu entry clears the
 * whole history.
 */
package com.valdaza.apps.app.manager.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.actions.AppAction;
import com.valdaza.apps.app.manager.actions.AppActionsDatabase;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.main.Util;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.appmanager.details.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppActionsHistory extends BaseListView implements AdapterView.OnItemClickListener {

	/**
	 * Rows currently shown; load swaps its contents on sHandler's thread, while the delete button
	 * and clearAllHistory remove from it directly.
	 */
	private List<ActionItem> mHistory = new ArrayList<ActionItem>();
	private ListAdapter mAdapter;
	/**
	 * Opened and closed around each use rather than held open.
	 */
	private AppActionsDatabase mDatabase;
	// Roboto Fonts
	private Typeface mRobotoRegular;
	private Typeface mRobotoThin;
	private Typeface mRobotoLight;

	private static final String TAG = "AppActionsHistory";

	/**
	 * One database row in parsed form: packages keeps the stored entry order, map holds each
	 * package's success flag and appNames the name stored with it, when there was one.
	 */
	class ActionItem {

		public int id;
		public AppAction.Action action;
		public String actionName;
		public String state;
		public long time;
		public String dateAgo;
		public List<String> packages;
		public HashMap<String, Boolean> map;
		public HashMap<String, String> appNames;

		public ActionItem(int id, AppAction.Action action, String state, long time, List<String> packages,
				HashMap<String, Boolean> map, HashMap<String, String> appNames) {
			super();
			this.id = id;
			this.action = action;
			this.state = state;
			this.time = time;
			this.packages = packages;
			this.map = map;
			this.appNames = appNames;
			// The relative time is fixed at construction, so a row's time text only changes on the
			// next load.
			dateAgo = getDateAgo(time);
			// An action named A_B is shown as A B.
			actionName = action.toString().replaceAll("_", " ");
		}
	}

	class ListAdapter extends BaseAdapter {

		class ViewHolder {
			ImageView imageView;
			RelativeLayout deleteButton;
			ImageView deleteIcon;
			TextView title;
			TextView summary;
			TextView countText;
		}

		LayoutInflater mInflater = LayoutInflater.from(getContext());

		@Override
		public int getCount() {
			return mHistory.size();
		}

		@Override
		public ActionItem getItem(int position) {
			return mHistory.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mHistory.get(position).id;
		}

		/**
		 * Recycles convertView through the ViewHolder tag, so every field below is set on each
		 * call to overwrite what the previous row left there.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View retval;

			ActionItem item = getItem(position);

			if (convertView == null) {
				holder = new ViewHolder();
				retval = mInflater.inflate(R.layout.app_action_history_row, null);
				holder.imageView = (ImageView) retval.findViewById(R.id.icon);
				holder.deleteButton = (RelativeLayout) retval.findViewById(R.id.delete_button);
				holder.deleteIcon = (ImageView) retval.findViewById(R.id.delete_icon);
				holder.title = (TextView) retval.findViewById(R.id.name);
				holder.summary = (TextView) retval.findViewById(R.id.summary);
				holder.countText = (TextView) retval.findViewById(R.id.num_packages);
				retval.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				retval = convertView;
			}

			// show the success icon for completed actions, the failure icon
			// otherwise
			if (item.state.equals("completed")) {
				holder.imageView.setImageResource(R.drawable.success);
			} else {
				// This covers every other state, canceled and in_progress included.
				holder.imageView.setImageResource(R.drawable.failure);
			}

			// Set the name of the action
			holder.title.setText(item.actionName);

			// Set the summary of the action. this shows either started or
			// completed
			// depending on the state of the action
			if (item.state.equals("completed")) {
				// Completed rows say how long ago they finished; every other state uses the
				// started wording with the same time.
				holder.summary.setText(getString(R.string.completed_ago, item.dateAgo));
			} else {
				holder.summary.setText(getString(R.string.started_ago, item.dateAgo));
			}

			// Set the number of packages affected
			if (item.state.equals("canceled")) {
				holder.countText.setText(R.string.cancelled);
				holder.countText.setTextColor(Color.RED);
			} else {
				// Worked counts: 1 gives "1 app", 3 gives "3 apps", and 0 gives "0 app", since the
				// s is added only above one.
				int packageCount = item.packages.size();
				holder.countText.setText(String.format("%d app", packageCount) + (packageCount > 1 ? "s" : ""));
				holder.countText.setTextColor(Color.WHITE);
			}

			// fonts
			holder.title.setTypeface(mRobotoRegular, Typeface.BOLD);
			holder.summary.setTypeface(mRobotoThin);
			holder.countText.setTypeface(mRobotoLight);

			// set listener for the delete button
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is replaced on every getView, so a recycled row deletes the
					// item it currently shows; the row leaves the screen before the database
					// delete by id runs.
					mHistory.remove(item);
					notifyDataSetChanged();

					mDatabase.open(false);
					mDatabase.delete(item.id);
					mDatabase.close();

					// Deleting the last row switches the view to the empty-history message.
					if (mHistory.isEmpty()) {
						setCenterMessage(getString(R.string.empty_history));
					}
				}
			});

			return retval;
		}

	}

	public AppActionsHistory(Activity activity) {
		super(activity);
		mHistory = new ArrayList<AppActionsHistory.ActionItem>();
		mAdapter = new ListAdapter();
		mDatabase = new AppActionsDatabase(getContext());

		// Roboto Fonts
		mRobotoRegular = Font.getRobotoRegular(getAssets());
		mRobotoThin = Font.getRobotoThin(getAssets());
		mRobotoLight = Font.getRobotoLight(getAssets());

		mListView.setAdapter(mAdapter);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Formats time relative to now at minute granularity with abbreviated units.
	 */
	private String getDateAgo(long time) {
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	/**
	 * Builds one dialog line per stored package in saved order; a package with no stored flag
	 * counts as failed, and one with no stored name shows its package name.
	 */
	private void showDetails(ActionItem item) {
		List<EasyDialog.ListItem> sUninstalled = new ArrayList<EasyDialog.ListItem>();
		Drawable defaultAppIcon = getDrawable(R.drawable.sym_def_app_icon);

		List<AppInfo> installedAppList = AppLoader.getTheAppList();
		for (String pkg : item.packages) {

			boolean checked = false;
			Object obj_state = item.map.get(pkg);
			if (obj_state != null && obj_state instanceof Boolean) {
				checked = (Boolean) obj_state;
			}

			String appName = pkg;
			Object obj_appName = item.appNames.get(pkg);
			if (obj_appName != null && obj_appName instanceof String) {
				appName = (String) obj_appName;
			}

			Drawable icon = defaultAppIcon;

			// Find the current app name and icon
			if (installedAppList != null) {
				for (AppInfo info : installedAppList) {
					if (info.packageName.equals(pkg)) {
						icon = info.getAppIcon(getResources(), getPackageManager());
						appName = info.getAppName(getPackageManager());
					}
				}
			}

			EasyDialog.ListItem li = new EasyDialog.ListItem();
			li.icon = icon;
			li.label = appName;
			li.subLabel = checked ? getString(R.string.success) : getString(R.string.failed);
			li.subLabelColor = checked ? Color.GREEN : Color.RED;
			sUninstalled.add(li);
		}

		// The items get no click listener, so the dialog only lists results.
		new EasyDialog.Builder(mContext).setTitle(item.actionName).setIcon(AppAction.getActionDrawableId(item.action))
				.setItems(sUninstalled, null)
				.setPositiveButton(R.string.db_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * The database is wiped first, then the in-memory list, so storage and screen both end up
	 * empty.
	 */
	public void clearAllHistory() {
		mDatabase.open(false);
		mDatabase.deleteAll();
		mDatabase.close();
		mHistory.clear();
		mAdapter.notifyDataSetChanged();
		setCenterMessage(getString(R.string.empty_history));
	}

	public interface OnLoadListener {
		void onStart();

		void onFinished();
	}

	/**
	 * The default listener toggles the activity's progress bar, and does nothing when
	 * getSherlockActivity returns null.
	 */
	public void load() {
		load(new OnLoadListener() {
			@Override
			public void onStart() {
				SherlockActivity activity = getSherlockActivity();
				if (activity != null) {
					activity.setSupportProgressBarVisibility(true);
				}
			}

			@Override
			public void onFinished() {
				SherlockActivity activity = getSherlockActivity();
				if (activity != null) {
					activity.setSupportProgressBarVisibility(false);
				}
			}
		});
	}

	/**
	 * onStart runs on the caller's thread, and the list stays hidden behind the progress view
	 * until the posted result arrives.
	 */
	public void load(final OnLoadListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		showProgress();
		hideList();

		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				final List<ActionItem> actionItems = new ArrayList<ActionItem>();

				// Columns are read by position: id, action name, packages string, state and time.
				mDatabase.open(false);
				Cursor cursor = mDatabase.fetchAll();
				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {
					// keep the cursor on row i even when a previous row was skipped
					cursor.moveToPosition(i);
					try {
						int Id = cursor.getInt(0);
						String action = cursor.getString(1);
						String packages = cursor.getString(2);
						String state = cursor.getString(3);
						long time = cursor.getLong(4);
						AppAction.Action trueActionItem = null;

						// Stored action names are matched against each enum value's toString; a
						// row whose name matches none is skipped.
						for (AppAction.Action a : AppAction.Action.values()) {
							if (a.toString().equals(action)) {
								trueActionItem = a;
								break;
							}
						}

						if (trueActionItem == null) {
							continue;
						}

						HashMap<String, Boolean> uninstalled = new HashMap<String, Boolean>();
						HashMap<String, String> appNames = new HashMap<String, String>();
						List<String> pkgs = new ArrayList<String>();

						// entries are "package:success[:appName]" separated by ';'
						String[] allData = packages.split(";");
						// Example: "com.a:true:App A;com.b:false" gives com.a succeeded with name
						// App A and com.b failed with no stored name. Only the exact text true
						// counts as success, entries with fewer than two parts are dropped, and a
						// name containing a colon splits into more than three parts and is not
						// kept.
						for (String data : allData) {
							String[] uninstData = data.split(":");
							if (uninstData.length >= 2) {
								uninstalled.put(uninstData[0], uninstData[1].equals("true"));
								pkgs.add(uninstData[0]);
								if (uninstData.length == 3) {
									appNames.put(uninstData[0], uninstData[2]);
								}
							}
						}

						cursor.moveToNext();

						actionItems.add(new ActionItem(Id, trueActionItem, state, time, pkgs, uninstalled, appNames));
					} catch (Exception e) {
						// Any failure in a row, such as a null packages column, is logged and only
						// that row is left out.
						Log.e(TAG, "Failed loading row " + i, e);
					}
				}

				cursor.moveToFirst();
				cursor.close();

				mDatabase.close();

				// Orders by time descending so the newest action comes first; equal times keep
				// their cursor order because the sort is stable.
				Collections.sort(actionItems, new Comparator<ActionItem>() {

					@Override
					public int compare(ActionItem item, ActionItem item2) {
						if (item.time == item2.time) {
							return 0;
						} else if (item.time > item2.time) {
							return -1;
						} else {
							return 1;
						}
					}

				});

				// The parsed list is handed over in one post, so mHistory is replaced on
				// sHandler's thread and never changed from the worker.
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onFinished();
						}

						mHistory.clear();
						mHistory.addAll(actionItems);

						mAdapter.notifyDataSetChanged();

						hideProgress();

						if (mHistory.isEmpty()) {
							setCenterMessage(getString(R.string.empty_history));
						} else {
							showList();
						}
					}
				});

			}
		};
		thread.start();
	}

	public void onCreateOptionsMenu(Menu menu) {
		// Item id 1 is what onOptionsItemSelected matches to clear the history.
		MenuItem clearAll = menu.add(0, 1, 0, R.string.clear_all_history);
		clearAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows still in_progress only show a toast; every other state opens the detail dialog.
		if (!mAdapter.getItem(position).state.equals("in_progress")) {
			// If the action has been completed
			showDetails(mAdapter.getItem(position));
		} else {
			// If the action is in progress
			Util.showLongToast(getApplicationContext(), getString(R.string.tst_action_is_still_running));
		}
	}

	/**
	 * Returns false for any other id so the caller can handle it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			clearAllHistory();
			return true;
		}
		return false;
	}
}
