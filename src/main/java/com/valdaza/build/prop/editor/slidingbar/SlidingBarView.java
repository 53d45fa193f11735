/*
 * Builds the side-panel list for a build.prop editor: a fixed set of known properties read from
 * /system/build.prop, a create-backup entry, and the .prop backups found in the backup directory.
 * Each row is a HashMap, and its keys decide its kind: "title" marks a section header, "property"
 * an editable property, "restore_path" a backup, and a "name" equal to the create-backup string
 * the backup action. getView must run before load, which builds the rows on a worker thread and
 * hands them to the adapter through a Handler. Clicks go to the property editor, to
 * backupBuildProp, or to a dialog that restores, deletes, edits or opens a backup. Property edits,
 * restores and opens are also passed to the shared BuildPropData when one exists.
 */
package com.valdaza.build.prop.editor.slidingbar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.build.prop.editor.BuildProperties;
import com.valdaza.build.prop.editor.actions.PropEditor;
import com.valdaza.build.prop.editor.data.BuildPropData;
import com.valdaza.build.prop.editor.types.Property;
import com.valdaza.build.prop.editor.util.BuildPropLister;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.actions.CopyFile;
import com.valdaza.file.manager.texteditor.TextEditor;
import com.jrummyapps.buildpropeditor.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SlidingBarView
{
	/**
	 * Folder where loadItems looks for backups and where backupBuildProp writes new ones.
	 */
	public static final String BACKUP_DIR = Constants.EXTERNAL_STORAGE
			+ "/romtoolbox/build.prop-backups";
	
	private static final String TAG = "SlidingBarView";
	
	// system properties to modify
	private static final String PROP_LCD_DENSITY = "ro.sf.lcd_density";
	private static final String PROP_CALL_RING_DELAY = "ro.telephony.call_ring.delay";
	private static final String PROP_VM_HEAP = "dalvik.vm.heapsize";
	private static final String PROP_WIFI_SCAN_INTERVAL = "wifi.supplicant_scan_interval";
	private static final String PROP_MAX_EVENTS = "windowsmgr.max_events_per_sec";
	private static final String PROP_PROX_DELAY = "mot.proximity.delay";
	
	/**
	 * Properties should have a name and a property mapped to a name.
	 * Backups and edit options should have a name and a restore/backup path.
	 */
	private List<HashMap<String, Object>> mListItems;
	private SlideListAdapter mAdapter;
	private ListView mListView;
	private Context mContext;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * runnables posted from load's worker thread run on that thread.
	 */
	private Handler mHandler = new Handler();
	
	private PropEditor mPropEditor;
	
	public SlidingBarView(Context context)
	{
		super();
		mContext = context;
		mPropEditor = new PropEditor(context);
		// Registered here, so every edit started through mPropEditor comes back to
		// mOnPropChangedListener, which updates the row and BuildPropData.
		mPropEditor.setOnPropChangedListener(mOnPropChangedListener);
	}
	
	/**
	 * Creates and inflates a new ListView from bp_list.xml.
	 */
	public View getView()
	{
		View view = View.inflate(mContext, R.layout.bp_list, null);
		// Each call makes a new adapter and ListView reference, so load must come after the
		// getView call whose view is on screen. Until load's posted runnable runs, the adapter has
		// no item list.
		mListItems = new ArrayList<HashMap<String, Object>>();
		mAdapter = new SlideListAdapter(mContext);
		mListView = (ListView) view.findViewById(R.id.listview);
		
		return view;
	}
	
	/**
	 * This should be called after the view is returned from getView().
	 */
	public void load()
	{
		new Thread() {
			@Override
			public void run()
			{
				Looper.prepare();
				// File reading and directory listing happen off the Handler's thread; only the
				// adapter and ListView setup is posted back.
				mListItems = loadItems();
				mHandler.post(new Runnable() {
					@Override
					public void run()
					{
						mAdapter.setListItems(mListItems);
						mListView.setAdapter(mAdapter);
						mListView.setOnItemClickListener(mOnItemClickListener);
					}
				});
				
			}
		}.start();
	}
	
	/**
	 * 
	 * @return - A list of objects containing the build.prop's
	 * properties and the backups in the default backup dir.
	 */
	public List<HashMap<String, Object>> loadItems()
	{
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		
		// Each property's name is compared against the table below, so a property missing from
		// this file simply gets no row.
		List<Property> props = BuildPropLister.getProps("/system/build.prop");
		// INTERNAL EDIT FUNCTIONS
		HashMap<String, Object> mitem = new HashMap<String, Object>();
		mitem.put("title", mContext.getString(R.string.m_build_prop_tweaks).toUpperCase());
		data.add(mitem);
		
		// add all properties to BuildPropData if it exists
		BuildPropData bpData = BuildProperties.getBuildPropData();
		if (bpData != null)
		{
			// The full list of parsed properties is given to the shared BuildPropData, not only
			// the few shown here.
			bpData.setPropertyInfo(props);
		}
		
		// Each pair is {label resource text, property name}. Rows appear in this order, not in the
		// file's order.
		String[][] buildProps =
		{
				{
						mContext.getString(R.string.t_props_lcd), PROP_LCD_DENSITY
				},
				{
						mContext.getString(R.string.t_props_ring), PROP_CALL_RING_DELAY
				},
				{
						mContext.getString(R.string.t_props_heap), PROP_VM_HEAP
				},
				{
						mContext.getString(R.string.t_props_wifi), PROP_WIFI_SCAN_INTERVAL
				},
				{
						mContext.getString(R.string.t_props_maxevents), PROP_MAX_EVENTS
				},
				{
						mContext.getString(R.string.t_props_proxdelay), PROP_PROX_DELAY
				} };
		
		for (String[] map : buildProps)
		{
			for (Property prop : props)
			{
				if (prop.getName().equals(map[1]))
				{
					mitem = new HashMap<String, Object>();
					mitem.put("name", map[0]);
					mitem.put("property", prop);
					
					// The break keeps only the first property with a matching name, so a duplicate
					// key in build.prop yields one row.
					data.add(mitem);
					
					// 1 property per string array
					break;
				}
			}
		}
		
		// BACKUP OPTION
		mitem = new HashMap<String, Object>();
		mitem.put("title", mContext.getString(R.string.db_backup).toUpperCase());
		data.add(mitem);
		
		mitem = new HashMap<String, Object>();
		mitem.put("name", mContext.getString(R.string.m_create_backup));
		data.add(mitem);
		
		// RESTORE OPTION
		mitem = new HashMap<String, Object>();
		mitem.put("title", mContext.getString(R.string.db_restore).toUpperCase());
		data.add(mitem);
		
		File[] backups = new File(BACKUP_DIR).listFiles();
		if (backups != null)
		{
			for (File backup : backups)
			{
				String path = backup.getName();
				// backupBuildProp names files after the source path, so a backup of build.prop
				// ends in ".prop". Any other file in the folder is skipped.
				if (!path.endsWith(".prop"))
				{
					continue;
				}
				
				// name getter
				String date;
				try
				{
					// The date part of a backup name uses hyphens only, so the first underscore
					// marks where the encoded path begins. A name with no underscore makes indexOf
					// return -1, which throws here, and the whole file name becomes the label.
					date = path.substring(0, path.indexOf("_"));
				} catch (StringIndexOutOfBoundsException e)
				{
					date = path;
				}
				
				// path getter
				String restorePath = null;
				if (path.indexOf("_") >= 0)
				{
					// Example: a suffix "_system_build.prop" becomes "/system/build.prop". If
					// there is no underscore, restorePath stays null, so isBackup rejects the row
					// and clicks on it do nothing.
					restorePath = path.substring(path.indexOf("_"), path.length());
					restorePath = restorePath.replaceAll("_", "/");
				}
				
				mitem = new HashMap<String, Object>();
				mitem.put("backup_path", backup.getAbsolutePath());
				mitem.put("restore_path", restorePath);
				mitem.put("name", date);
				
				data.add(mitem);
			}
		}
		
		return data;
	}
	
	/**
	 * Copies a backup back to its restore location, sets its
	 * permissions and reloads it if it is the currently loaded file.
	 * Should only be called if the given HashMap represents a backup.
	 * @param backup - containing a file path for it's restore location and the backup location.
	 */
	public void restoreBuildProp(HashMap<String, Object> backup)
	{
		final String restorePath = (String) backup.get("restore_path");
		String backupPath = (String) backup.get("backup_path");
		
		// The backup file is the copy source and the restore path is the destination.
		File restoreFile = new File(backupPath);
		final File saveFile = new File(restorePath);
		
		final CopyFile restoreTask = new CopyFile(mContext, restoreFile, saveFile);
		restoreTask.setOnFinishedListener(new CopyFile.OnFinishedListener()
		{
			@Override
			public void OnFinished(boolean success)
			{
				// set correct permissions
				RootCommands.chmod(saveFile.getAbsolutePath(), "0644");
				
				BuildPropData bpData = BuildProperties.getBuildPropData();
				if (bpData != null && bpData.getPropFile() != null)
				{
					String path = bpData.getPropFile().getAbsolutePath();
					// Reloads only when the restored file is the one BuildPropData currently
					// shows, so the editor matches the file on disk.
					if (path.equals(saveFile.getAbsolutePath()))
					{
						bpData.loadPropFile(saveFile.getAbsolutePath());
					}
				}
			}
		});
		restoreTask.copy();
	}
	
	/**
	 * Copies the given prop file into the backup dir, named by the
	 * current date and its original path, and adds it to the list.
	 */
	public void backupBuildProp(final File prop)
	{
		// Example: /system/build.prop becomes the timestamp followed by "_system_build.prop".
		// loadItems and the callback below reverse this by cutting at the first underscore and
		// turning underscores back into slashes.
		String name = new SimpleDateFormat("MM-dd-yyyy-HH-mm-ss").format(new Date())
				+ prop.getAbsolutePath().replaceAll("/", "_");
		
		final File saveFile = new File(BACKUP_DIR, name);
		final CopyFile copyTask = new CopyFile(mContext, prop, saveFile);
		copyTask.setOnFinishedListener(new CopyFile.OnFinishedListener()
		{
			@Override
			public void OnFinished(boolean success)
			{
				if (success)
				{
					String name = saveFile.getName();
					String date = name.substring(0, name.indexOf("_"));
					
					// path getter
					String restorePath = name.substring(name.indexOf("_"), name.length());
					restorePath = restorePath.replaceAll("_", "/");
					
					// add new backup to list
					HashMap<String, Object> backup = new HashMap<String, Object>();
					backup.put("backup_path", saveFile.getAbsolutePath());
					backup.put("restore_path", restorePath);
					backup.put("name", date);
					// The list is changed in place, so the new row appears at the end without a
					// reload.
					mAdapter.getListItems().add(backup);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		copyTask.copy();
	}
	
	/**
	 * Displays a list of options for the user.
	 * These options include restoring, deleting, editing
	 * or opening the backup.
	 * @param backup - containing a file path for it's restore location and the backup location.
	 */
	public void showRestoreOptions(final HashMap<String, Object> backup)
	{
		String[] restoreOptions =
		{
				mContext.getString(R.string.db_restore),
				mContext.getString(R.string.db_delete),
				mContext.getString(R.string.db_edit),
				mContext.getString(R.string.open) };
		
		new EasyDialog.Builder(mContext)
				.setTitle((String) backup.get("name"))
				.setItems(restoreOptions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// which indexes restoreOptions: 0 restore, 1 delete, 2 edit, 3 open.
						if (which == 0)
						{
							// restore
							restoreBuildProp(backup);
						} else if (which == 1)
						{
							// delete
							String backupPath = (String) backup.get("backup_path");
							File deleteFile = new File(backupPath);
							deleteFile.delete();
							// Removal matches by map equality, which finds the same HashMap the
							// adapter holds.
							mAdapter.getListItems().remove(backup);
							mAdapter.notifyDataSetChanged();
						} else if (which == 2)
						{
							// edit
							String backupPath = (String) backup.get("backup_path");
							Intent intent = new Intent(mContext, TextEditor.class);
							// Opens the backup itself in the text editor, not the file it would
							// restore.
							intent.setData(Uri.parse("file://" + backupPath));
							mContext.startActivity(intent);
						} else if (which == 3)
						{
							// open and reload
							final BuildPropData bpData = BuildProperties.getBuildPropData();
							if (bpData != null)
							{
								// The panel is toggled before the backup is loaded into
								// BuildPropData, so the main view shows the opened backup.
								BuildProperties.toggleSlidingBar();
								bpData.loadPropFile((String) backup.get("backup_path"));
							}
						}
					}
				}).setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			HashMap<String, Object> map = mAdapter.getItem(position);
			// Property rows are checked first. Other rows are told apart by their "name" value and
			// by isBackup. Titles have no "name", so clicking them does nothing.
			if (mAdapter.isProperty(map))
			{
				// property edit click
				Property prop = (Property) map.get("property");
				mPropEditor.edit(prop);
			} else
			{
				Object name = map.get("name");
				if (name != null && name instanceof String)
				{
					String sname = (String) name;
					if (sname.equals(mContext.getString(R.string.m_create_backup)))
					{
						// backup
						File sysPath = new File("/system/build.prop");
						BuildPropData bpData = BuildProperties.getBuildPropData();
						if (bpData != null && bpData.getPropFile() != null)
						{
							sysPath = bpData.getPropFile();
						}
						backupBuildProp(sysPath);
					} else if (mAdapter.isBackup(map))
					{
						// restore options for build prop backups
						showRestoreOptions(map);
					}
				}
			}
			
		}
	};
	
	private PropEditor.OnPropChangedListener mOnPropChangedListener = new PropEditor.OnPropChangedListener() {
		@Override
		public void OnChanged(Property prop, String name, String value)
		{
			// Changes the Property object held in the row, so redrawing the list shows the new
			// name and value without rebuilding the items.
			prop.setName(name);
			prop.setValue(value);
			mAdapter.notifyDataSetChanged();
			
			BuildPropData bpData = BuildProperties.getBuildPropData();
			if (bpData != null)
			{
				bpData.updatePropertyValue(prop);
			}
		}
	};
	
	/**
	 * Finds the first property row whose name matches and copies only the value. Rows with other
	 * names, and non-property rows, are left alone. If there is no match, nothing is redrawn.
	 */
	public void updatePropertyValue(Property prop)
	{
		for (HashMap<String, Object> item : mAdapter.getListItems())
		{
			if (!mAdapter.isProperty(item))
			{
				continue;
			}
			
			Property aProp = (Property) item.get("property");
			if (aProp.getName().equals(prop.getName()))
			{
				aProp.setValue(prop.getValue());
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	private class SlideListAdapter extends BaseAdapter
	{
		/**
		 * Opaque dark grey in ARGB, used as the background of title rows.
		 */
		private static final int TITLE_COLOR = 0xff383838;
		
		private LayoutInflater mInflater;
		
		/**
		 * The same list object that load builds and that backupBuildProp and the delete option
		 * modify.
		 */
		private List<HashMap<String, Object>> mItems;
		
		public SlideListAdapter(Context context)
		{
			super();
			mInflater = LayoutInflater.from(context);
		}
		
		class ViewHolder
		{
			private LinearLayout mInfoLayout;
			private TextView mName;
			private TextView mValue;
			private ImageView mIcon;
			
			/**
			 * @param item - the description of or an actual Property.
			 * It can also be a backup and it's name,
			 * restore path, and backup path.
			 */
			private void setItem(HashMap<String, Object> item)
			{
				// Rows are recycled, so each branch sets the visibility of every view it uses. A
				// title hides both the info layout and the value line.
				if (isTitle(item))
				{
					// don't show layout for titles
					mName.setText((String) item.get("title"));
					mInfoLayout.setVisibility(View.GONE);
					mValue.setVisibility(View.GONE);
					return;
				}
				
				if (isProperty(item))
				{
					Property prop = (Property) item.get("property");
					mName.setText((String) item.get("name"));
					// don't show image
					mInfoLayout.setVisibility(View.GONE);
					mValue.setText(prop.getName() + "=" + prop.getValue());
					mValue.setVisibility(View.VISIBLE);
				} else
				{
					Object name = item.get("name");
					if (name != null && name instanceof String)
					{
						String sname = (String) name;
						// Compared with the same string loadItems stored, so it matches the
						// create-backup row and not a backup, since backup names come from file
						// names.
						if (sname.equals(mContext.getString(R.string.m_create_backup)))
						{
							mName.setText(sname);
							mInfoLayout.setVisibility(View.VISIBLE);
							mIcon.setImageResource(R.drawable.backup);
							mValue.setText("Backup your current build.prop");
							mValue.setVisibility(View.VISIBLE);
							return;
						}
						
						// set all data for restore option
						
						mInfoLayout.setVisibility(View.VISIBLE);
						mIcon.setImageResource(R.drawable.fb_system);
						mName.setText((String) item.get("name"));
						mValue.setText((String) item.get("restore_path"));
						mValue.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		@Override
		public int getCount()
		{
			return mItems.size();
		}
		
		@Override
		public HashMap<String, Object> getItem(int position)
		{
			return mItems.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		public List<HashMap<String, Object>> getListItems()
		{
			return mItems;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				// Inflated once per recycled view. The ViewHolder stored in the tag lets later
				// calls skip findViewById.
				convertView = mInflater.inflate(R.layout.bp_list_prop, null);
				holder = new ViewHolder();
				holder.mInfoLayout = (LinearLayout) convertView.findViewById(R.id.prop_info_layout);
				holder.mIcon = (ImageView) convertView.findViewById(R.id.prop_info);
				holder.mName = (TextView) convertView.findViewById(R.id.prop_name);
				holder.mValue = (TextView) convertView.findViewById(R.id.prop_value);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// If the position is past the current list size, it logs and returns null without
			// binding.
			if (position >= mItems.size())
			{
				Log.w(TAG, "WTF: position out of range in adapter");
				return null;
			}
			
			HashMap<String, Object> item = mItems.get(position);
			holder.setItem(item);
			
			// The background is set on every bind because a recycled view may have been a title
			// row before.
			if (isTitle(item))
			{
				// set title bg color
				convertView.setBackgroundColor(TITLE_COLOR);
			} else
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return convertView;
		}
		
		/**
		 * Backups and editing functions keep track of
		 * their current path and their restore path.
		 * @param item - checked for a restore path.
		 * @return true if item has a restore path
		 */
		public boolean isBackup(HashMap<String, Object> item)
		{
			Object restorePath = item.get("restore_path");
			// Only backup rows from loadItems with an underscore in the name, or rows added by
			// backupBuildProp, have a String restore path.
			return restorePath != null && restorePath instanceof String;
		}
		
		public boolean isProperty(HashMap<String, Object> item)
		{
			Object prop = item.get("property");
			return prop != null && prop instanceof Property;
		}
		
		public boolean isTitle(HashMap<String, Object> item)
		{
			Object title = item.get("title");
			// Only section headers carry a "title" key, so they never match isProperty or
			// isBackup.
			return title != null && title instanceof String;
		}
		
		public void setListItems(List<HashMap<String, Object>> items)
		{
			// Keeps a reference to the caller's list rather than a copy, so later changes to that
			// list show after notifyDataSetChanged.
			mItems = items;
		}
	}
}
