/*
 * Shows every stored schedule in a list, lets the user add one from the action bar, and tracks
 * which rows are selected. onCreate adds the default schedules if the database file is missing,
 * then loads all rows into mSchedules once, and the adapter reads that list directly. Each change
 * is written through ScheduleDatabase by opening it, doing the operation and closing it, and the
 * adapter is then told to redraw. Selection is stored on each ScheduleInfo and in the static
 * sSelectionMode flag, and the listener keeps that flag in step with the multi-select menu.
 */
package com.valdaza.apps.app.manager.schedules;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.menu.ScheduleMultiSelMenu;
import com.valdaza.apps.app.manager.utils.AppManagerHelper;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;
import java.util.List;

public class ScheduleActivity extends SherlockListActivity {
	
	/**
	 * Static, so it can be read outside this activity; the listener sets it true on the first
	 * selection and false once the selection becomes empty.
	 */
	public static boolean sSelectionMode;
	
	private ScheduleMultiSelMenu mMultiSelMenu;
	
	private ListAdapter mAdapter;
	
	public ScheduleDatabase mDatabase;
	
	public List<ScheduleInfo> mSchedules;
	
	/**
	 * Each row holder calls this after its check state changes. It finishes the menu when nothing
	 * is selected, shows the menu on the first selection, and otherwise only refreshes the
	 * selected count.
	 */
	private ScheduleHolder.OnSelectedListener mOnSelectedListener = new ScheduleHolder.OnSelectedListener() {
		
		@Override
		public void onSelected(boolean isChecked, ScheduleInfo scheduleInfo, ScheduleHolder holder) {
			if (getSelected().isEmpty()) {
				sSelectionMode = false;
				mMultiSelMenu.finish();
			}
			else {
				if (!sSelectionMode) {
					sSelectionMode = true;
					mMultiSelMenu.show();
				}
				else {
					mMultiSelMenu.setNumSelectedText();
				}
			}
		}
	};
	
	/**
	 * Scans mSchedules on every call and returns a new list in list order; when nothing is
	 * selected the list is empty rather than null.
	 */
	public List<ScheduleInfo> getSelected() {
		List<ScheduleInfo> selected = new ArrayList<ScheduleInfo>();
		for (ScheduleInfo item : mSchedules) {
			if (item.selected) {
				selected.add(item);
			}
		}
		return selected;
	}
	
	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// request code used when picking a notification sound
			if (requestCode == ScheduleHolder.REQUEST_CODE_NOTIFICATION) {
				// The picked URI can be null, and a null URI is stored as a null sound.
				Uri soundUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				for (ScheduleInfo item : mSchedules) {
					// Only the schedule whose id was recorded when the picker was launched is
					// changed. The id is then reset to -1 so a later result cannot match it again.
					if (item.id == ScheduleHolder.sPickNotificationId) {
						ScheduleHolder.sPickNotificationId = -1;
						if (soundUri == null) {
							item.sound = null;
						}
						else {
							item.sound = soundUri.toString();
						}
						// Each write opens, updates and closes the database, so no connection
						// stays open between events.
						mDatabase.open(false);
						mDatabase.update(item);
						mDatabase.close();
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_WTF);
        super.onCreate(savedInstanceState);
        
        mDatabase = new ScheduleDatabase(this);
        mMultiSelMenu = new ScheduleMultiSelMenu(this);
        mAdapter = new ListAdapter();
        
        // Runs before the query below, so on first launch the defaults are already in the table;
        // passing false leaves an existing database untouched.
        ScheduleHelper.createDefaultSchedules(this, false);
        
        mDatabase.open(false);
        // mSchedules is loaded only here; later additions and edits are applied to this list and
        // to the database separately.
        mSchedules = mDatabase.getSchedules();
        mDatabase.close();
        
        getListView().setAdapter(mAdapter);
        getListView().setDivider(null);
        getListView().setDividerHeight(AndroidView.convertDpToPx(this, 8.0f));
        
        AppManagerHelper.checkPremiumFeature(this, "premium_app_schedules");
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, 1, 0, "Add schedule")
    		.setIcon(R.drawable.ic_action_add)
    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		case 1:
			ScheduleInfo scheduleInfo = ScheduleHelper.getDefaultSchedule(this);
			mDatabase.open(false);
			// The row id returned by the insert becomes the schedule's id, and later updates use
			// it in their where clause.
			scheduleInfo.id = (int) mDatabase.create(scheduleInfo);
			mDatabase.close();
			mSchedules.add(scheduleInfo);
			mAdapter.notifyDataSetChanged();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
    }
    
    private class ListAdapter extends BaseAdapter {
    	
    	private LayoutInflater mInflater;
    	
    	private Context mContext;
    	
    	public ListAdapter() {
    		mContext = ScheduleActivity.this;
    		mInflater = LayoutInflater.from(mContext);
    	}

		@Override
		public int getCount() {
			return mSchedules.size();
		}

		@Override
		public Object getItem(int position) {
			return mSchedules.get(position);
		}

		@Override
		public long getItemId(int position) {
			ScheduleInfo scheduleInfo = (ScheduleInfo) getItem(position);
			return scheduleInfo.hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ScheduleInfo scheduleInfo = (ScheduleInfo) getItem(position);
			// A new row view gets its own holder and the shared selection listener. A recycled
			// view reuses the holder stored in its tag and only reloads the data, so the listener
			// is attached once per view.
			if (view == null) {
				ScheduleHolder holder = new ScheduleHolder(mInflater, mContext, scheduleInfo);
				holder.setOnSelectedListener(mOnSelectedListener);
				view = holder.getRootView();
				view.setTag(holder);
			}
			else {
				ScheduleHolder holder = (ScheduleHolder) view.getTag();
				holder.loadScheduleInfo(scheduleInfo);
			}
			return view;
		}
    	
    }
}
