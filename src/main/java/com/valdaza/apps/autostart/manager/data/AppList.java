/*
 * Lists installed apps with their broadcast receivers, loading them on worker threads through
 * PackageLister and applying each result on the main thread through one shared static Handler.
 * loadReceivers fetches either every receiver or those for one action, caches the full set in
 * mAllPackages, copies the chosen set into mPackages, and then builds the adapter's own list from
 * it without system apps unless they are shown. Search, the system-apps toggle and restore all
 * then work on that adapter list in place. After the first completed load, a polling thread
 * refreshes the static running-process list every minute until onDestroy clears its flag.
 * ListAdapter draws each row through a ViewHolder and sends clicks back here, where receiver
 * toggles, details and quick actions go to ActionManager.
 */
package com.valdaza.apps.autostart.manager.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.autostart.manager.actions.ActionManager;
import com.valdaza.apps.autostart.manager.types.ApplicationPackage;
import com.valdaza.apps.autostart.manager.types.Receiver;
import com.valdaza.apps.autostart.manager.util.PackageLister;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.autostartmanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Each constructor call registers the new instance in sAppList. Nothing loads until loadReceivers
 * or loadLastQuery is called.
 */
public class AppList extends BaseListView {
	/**
	 * The last query and the system-apps choice are stored in default SharedPreferences under
	 * these keys.
	 */
	public static final String		PREF_LAST_QUERY			= "asm_last_query";
	public static final String		PREF_SHOW_SYSTEM_APPS	= "asm_show_system_apps";

	private static final String		TAG						= "ActionList";

	/**
	 * Passed to setWebViewUrl by showHelp. The font color is set to white inside the markup
	 * itself.
	 */
	private static final String		HELP_HTML				= "<html><body><font color=\"#FFFFFFFF\" size=\"3\"><b>What is a broadcast receiver?<b/><br><br>"
																	+ "Android documentation describes a broadcast receiver as follows:<br><br>\"A broadcast receiver is a component that responds to system-wide broadcast announcements. "
																	+ "Many broadcasts originate from the system-for example, a broadcast announcing that the screen has turned off, the battery is low, or a picture was captured. "
																	+ "Applications can also initiate broadcasts-for example, to let other applications know that some data has been downloaded to the device and is available for them to use. "
																	+ "Although broadcast receivers don't display a user interface, they may create a status bar notification to alert the user when a broadcast event occurs. "
																	+ "More commonly, though, a broadcast receiver is just a \"gateway\" to other components and is intended to do a very minimal amount of work. "
																	+ "For instance, it might initiate a service to perform some work based on the event.<br><br>"
																	+ "A broadcast receiver is implemented as a subclass of BroadcastReceiver and each broadcast is delivered as an Intent object. "
																	+ "For more information, see the BroadcastReceiver class.\"<br><br><br>"
																	+ "How Auto Start Manager works:"
																	+ "<br><br>"
																	+ "Auto Start Manager enables you, the user, to disable any broadcast receiver for any app. "
																	+ "When you click on an application in the list it will display all the broadcast receivers the app has registered. "
																	+ "If you click on the checkbox it will either enable or disable that broadcast receiver. "
																	+ "Once a broadcast receiver is disabled, the app will no longer receiver the events triggered by Android. "
																	+ "Please be careful when disabling receivers, activities or other services for an app. "
																	+ "The developer enabled the broadcast receiver for a reason and if you're not exactly sure what it does please disable the receiver with caution.</font></body></html>";

	/**
	 * Menu item ids created in onCreateOptionsMenu and matched in onOptionsItemSelected, so each
	 * must be distinct.
	 */
	private static final int		MENU_SEARCH				= 3;
	private static final int		MENU_REFRESH			= 4;
	private static final int		MENU_HELP				= 5;
	private static final int		MENU_RESTORE_ALL		= 6;
	private static final int		MENU_TOGGLE_SYSTEM_APPS	= 7;
	private static final int		MENU_TOGGLE_EXPAND_VIEW	= 8;

	/**
	 * Time in milliseconds that the polling thread sleeps between running-process refreshes (60000
	 * ms is one minute).
	 */
	private static final int		UPDATE_TASKS_DELAY		= 60000;

	private Context					mContext;
	private ListAdapter				mAdapter;
	private EasyDialog				mPbarDialog;
	private PackageLister			mPackageLister;
	private ActionManager			mCommander;
	/**
	 * mAllPackages caches the unfiltered result of getAllReceivers, and mPackages holds the set
	 * for the current action. The adapter gets a separate list built from mPackages, so clearing
	 * the adapter list leaves mPackages intact.
	 */
	private List<ApplicationPackage>	mAllPackages, mPackages;

	private static AppList sAppList;
	/**
	 * The constructor replaces this with a new empty list, and the poller's posts change its
	 * contents on the Handler thread. ViewHolder.setRunningIndicator reads it on every bind.
	 */
	private static List<ActivityManager.RunningAppProcessInfo> sRunningApps;
	public static AppList getAppList() {
		return sAppList;
	}
	public static List<ActivityManager.RunningAppProcessInfo> getRunningApps() {
		return sRunningApps;
	}
	/**
	 * Serves as both the start-once guard in loadReceivers and the polling loop's condition.
	 */
	private boolean					mUpdateRunningApps;
	/**
	 * Created with no Looper argument when the class is initialized, so it posts to that thread's
	 * Looper. Every runnable posted here touches views or dialogs.
	 */
	private static final Handler	mHandler	= new Handler();

	private SharedPreferences		mPrefs;
	private boolean					mShowSystemApps;
	private String					mAction;
	/**
	 * Written only in runnables posted to mHandler, and reset to zero by restoreAll's worker
	 * before any restore starts.
	 */
	private int						mNumRestored;


	private TextWatcher				mSearchListener		= new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every edit passes the whole current text, so the list is refiltered from mPackages
			// on each keystroke.
			searchApps(s.toString());
		}
	};

	/**
	 * Turns row events from ListAdapter into ActionManager calls and list redraws.
	 */
	private ListAdapter.OnViewClickListener			mOnViewClickListener		= new ListAdapter.OnViewClickListener() {
		@Override
		public void OnGetReceiverInfo(Receiver receiver) {
			mCommander.showDetails(receiver);
		}

		@Override
		public void OnIconClicked(View v, ApplicationPackage app) {
			mCommander.showQuickAction(v, app);
		}

		@Override
		public void OnItemClicked(ApplicationPackage applicationPackage) {
			// Only the flag changes here. The receiver rows are built or hidden by
			// ViewHolder.setReceivers when the redraw rebinds the row.
			applicationPackage.setExpandView(!applicationPackage.isExpandView());
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void OnLongClick(ApplicationPackage app) {
			mCommander.showLongClickOptions(app);
		}

		@Override
		public void OnToggleReceiver(final CheckBox checkBox, final Receiver receiver) {
			// The box flips at once, before the command runs. OnFinished then either keeps the
			// flip by changing the receiver's stored state, or redraws from the unchanged state.
			checkBox.setChecked(!checkBox.isChecked());
			mCommander.toggleReceiver(receiver, new ActionManager.OnToggleReceiverListener() {
				@Override
				public void OnFinished(Receiver receiver, boolean success) {
					if (success) {
						// The new state is the opposite of the stored one. For example, a receiver
						// stored as enabled becomes disabled and the disabled toast is shown.
						boolean enabled = !receiver.isEnabled();
						receiver.setEnabled(enabled);
						mAdapter.notifyDataSetChanged();
						if (enabled) {
							Toast.makeText(mContext, mContext.getString(R.string.tst_enabled, receiver.getCls()), Toast.LENGTH_LONG)
									.show();
						} else {
							Toast.makeText(mContext, mContext.getString(R.string.tst_disabled, receiver.getCls()), Toast.LENGTH_LONG)
									.show();
						}

					} else {
						// The redraw turns the box back to the receiver's unchanged state.
						mAdapter.notifyDataSetChanged();
						Toast.makeText(mContext, R.string.tst_failed_change_receiver, Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void OnStart(Receiver receiver) {
				}
			});
		}
	};

	/**
	 * Each callback posts its work to mHandler. This keeps the four steps in the order they were
	 * called and keeps every dialog change on the Handler thread.
	 */
	private PackageLister.OnLoadListener	mOnLoadListener	= new PackageLister.OnLoadListener() {
		@Override
		public void OnFinished() {
			// Posted like the other callbacks, so it runs after onBegin has shown the dialog.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mPbarDialog != null) {
						mPbarDialog.dismiss();
					}
				}
			});
		}

		@Override
		public void OnProgressUpdate(int position, Drawable icon, final String appName) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mPbarDialog != null) {
						mPbarDialog.incrementProgressBy(1, appName);
					}
				}
			});
		}

		@Override
		public void OnStart(final int size) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mPbarDialog != null) {
						// The bar gets size steps starting at 0 before rebuild. For example, 120
						// apps gives a bar of 120 that OnProgressUpdate advances one step per app.
						mPbarDialog.getBuilder().setHorizontalProgress(size, 0, "");
						mPbarDialog.rebuild();
					}
				}
			});
		}

		@Override
		public void onBegin() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showProgress();
					hideList();
					// A load started while another runs (a new action picked) takes over its dialog.
					if (mPbarDialog != null) {
						mPbarDialog.dismiss();
					}
					// Starts as an indeterminate bar, because the app count is only known once
					// OnStart arrives.
					mPbarDialog = new EasyDialog.Builder(mContext).setTitle(R.string.please_wait)
							.setIndeterminateProgress(R.string.loading).setIndeterminateHorizontalProgress("").show();
				}
			});
		}
	};

	public AppList(Activity activity) {
		// Uses the root view above the activity's content frame as the layout root.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}

	public AppList(Context context, ViewGroup layoutRoot) {
		super(context, layoutRoot);
		AppList.sAppList = this;
		mContext = context;
		mAdapter = new ListAdapter(mContext);
		mPackageLister = new PackageLister(mContext);
		mCommander = new ActionManager(context);
		// This replaces any running list held from an earlier instance with an empty one until the
		// first poll.
		sRunningApps = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false, so system apps stay hidden until the user turns them on.
		mShowSystemApps = mPrefs.getBoolean(PREF_SHOW_SYSTEM_APPS, false);
		setFastScrollEnabled(true);
		mPackageLister.setOnLoadListener(mOnLoadListener);
	}



	/**
	 * Runs off the main thread, fetching running processes and then sleeping one minute. Clearing
	 * mUpdateRunningApps only takes effect at the next loop test, so the thread can live up to a
	 * minute longer. An interrupt is printed and the loop goes on.
	 */
	private void updateRunningTasks() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				while (mUpdateRunningApps) {
					try {
						final List<ActivityManager.RunningAppProcessInfo> runningApps = mPackageLister.getRunningApps();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The contents are replaced rather than the field being
								// reassigned, so a list obtained earlier from getRunningApps also
								// sees the new processes.
								sRunningApps.clear();
								sRunningApps.addAll(runningApps);
								mAdapter.notifyDataSetChanged();
							}
						});
						Thread.sleep(UPDATE_TASKS_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Clears the expand flag on every current row. Each row's receiver views then hide on the
	 * redraw.
	 */
	public void collapseAll() {
		for (ApplicationPackage applicationPackage : mAdapter.getListItems()) {
			applicationPackage.setExpandView(false);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Dropping both caches makes loadReceivers query PackageLister again instead of filtering the
	 * cached list, for the same action as before.
	 */
	public void doRefresh() {
		mAllPackages = null;
		mPackages = null;
		loadReceivers(mAction);
	}

	public void expandAll() {
		// Before the first load the adapter has no list, so nothing is expanded.
		if (mAdapter.getListItems() == null) {
			return;
		}
		for (ApplicationPackage applicationPackage : mAdapter.getListItems()) {
			applicationPackage.setExpandView(true);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * @return the action used to load receivers
	 */
	public String getAction() {
		return mAction;
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * @return true if all application list items are expanded
	 */
	public boolean isAllExpanded() {
		// An empty list returns true, because no row is found collapsed.
		for (ApplicationPackage applicationPackage : mAdapter.getListItems()) {
			if (!applicationPackage.isExpandView()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if more application list items are expanded than collapsed
	 */
	public boolean isMoreExpanded() {
		if (mAdapter.getListItems() == null) {
			return false;
		}
		// For example, 3 expanded and 2 collapsed gives true. A 2 and 2 tie gives false, so
		// toggleExpandView then expands all.
		int collapsed = 0;
		int expanded = 0;
		for (ApplicationPackage applicationPackage : mAdapter.getListItems()) {
			if (applicationPackage.isExpandView()) {
				expanded++;
			} else {
				collapsed++;
			}
		}
		return expanded > collapsed;
	}

	/**
	 * Easy check to see if we're showing system apps or not
	 * 
	 * @return true if we're showing system apps, false otherwise
	 */
	public boolean isShowingSystemApps() {
		return mShowSystemApps;
	}

	public void loadLastQuery() {
		// With nothing saved the default is null, which loadReceivers treats like an empty action
		// and loads every receiver.
		loadReceivers(mPrefs.getString(PREF_LAST_QUERY, null));
	}

	public void loadReceivers(final String action) {
		// Set before the worker starts, so getAction reports the new action at once.
		mAction = action;
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					// Saved before the load runs, so loadLastQuery repeats this action even when
					// the load throws.
					saveLastQuery(mAction);
					// An empty or null action means every receiver. The full list is fetched only
					// when no cache exists, and mPackages gets its own copy so later edits leave
					// the cache unchanged.
					if (TextUtils.isEmpty(mAction)) {
						if (mAllPackages == null || mAllPackages.isEmpty()) {
							mAllPackages = mPackageLister.getAllReceivers();
						}
						mPackages = new ArrayList<ApplicationPackage>();
						mPackages.clear();
						mPackages.addAll(mAllPackages);
					} else {
						// if we've already got the entire list of
						// packages and their corresponding receivers,
						// filter this list to speed our search up
						if (mAllPackages == null || mAllPackages.isEmpty()) {
							// With no cache, PackageLister is asked directly for packages with
							// receivers for this action.
							mPackages = mPackageLister.getBroadcastReceivers(mAction);
						} else {
							mPackages = mPackageLister.filterPackagesForBroadcastReceivers(mAllPackages, mAction);
						}
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// A fresh list is made on each load. For example, 10 packages with 3
							// system apps, shown with system apps hidden, gives 7 rows. With none
							// left, the empty view shows the no-receivers text.
							List<ApplicationPackage> list = new ArrayList<ApplicationPackage>();
							if (mShowSystemApps) {
								list.addAll(mPackages);
							} else {
								for (ApplicationPackage app : mPackages) {
									if (!app.isSystemApp()) {
										list.add(app);
									}
								}
							}
							showEmptyList(list.isEmpty(), mContext.getString(R.string.tv_no_receivers));
							mAdapter.setListItems(list);
							mAdapter.setOnViewClickListener(mOnViewClickListener);
							// The adapter is set again on every load, after its list is in place,
							// because getCount reads that list.
							mListView.setAdapter(mAdapter);
							// The polling thread is started on the first completed load only. The
							// flag is set here on the main thread, so later loads and refreshes do
							// not start a second poller. It is set before the start, which the poller's
							// loop tests.
							if (!mUpdateRunningApps) {
								mUpdateRunningApps = true;
								updateRunningTasks();
							}
						}
					});
				} catch (final Exception ex) {
					// Any exception from the loading steps is logged and shown as an error dialog
					// with its message.
					Log.e(TAG, "Error loading packages", ex);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							new EasyDialog.Builder(getContext()).setTitle("ERROR").setMessage("Error: " + ex.getMessage()).show();
						}
					});
				}
			}
		}.start();
	}

	public void onCreateOptionsMenu(Menu menu) {
		// The search item uses a collapsible EditText as its action view, fed into
		// mSearchListener.
		MenuItem searchMenuItem = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, mContext.getString(R.string.tb_search));
		searchMenuItem.setIcon(R.drawable.ic_action_search_dark)
				.setActionView(R.layout.collapsible_edittext)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

		final EditText searchText = (EditText) searchMenuItem.getActionView();
		searchText.addTextChangedListener(mSearchListener);
		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			// Clearing the text fires onTextChanged with "", which refills the list with every
			// entry of mPackages that the system-apps setting allows.
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchText.setText("");
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				searchText.requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard up when search opens, so the user can type at once.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				return true;
			}
		});

		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, mContext.getString(R.string.a_refresh))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(Menu.NONE, MENU_RESTORE_ALL, Menu.NONE, mContext.getString(R.string.a_restore_all))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// The toggle titles are chosen from the current state, so they name the action a tap will
		// perform.
		menu.add(Menu.NONE, MENU_TOGGLE_SYSTEM_APPS, Menu.NONE,
				mContext.getString(isShowingSystemApps() ? R.string.a_hide_system_apps : R.string.a_show_system_apps))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(Menu.NONE, MENU_TOGGLE_EXPAND_VIEW, Menu.NONE, mContext.getString(isMoreExpanded() ? R.string.a_collapse_all
				: R.string.a_expand_all)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, mContext.getString(R.string.a_help)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	public void onDestroy() {
		// Only clears the polling flag. The poller exits at its next loop test, which can be up to
		// one minute away.
		mUpdateRunningApps = false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_REFRESH:
				doRefresh();
				return true;
			case MENU_HELP:
				showHelp();
				return true;
			case MENU_RESTORE_ALL:
				restoreAll();
				return true;
			case MENU_TOGGLE_SYSTEM_APPS:
				toggleSystemApps();
				// The title is read after the toggle. For example, once system apps are shown, the
				// item offers to hide them.
				item.setTitle(mContext.getString(isShowingSystemApps() ? R.string.a_hide_system_apps : R.string.a_show_system_apps));
				return true;
			case MENU_TOGGLE_EXPAND_VIEW:
				toggleExpandView();
				item.setTitle(mContext.getString(isMoreExpanded() ? R.string.a_collapse_all : R.string.a_expand_all));
				return true;
			default:
				// Unknown ids return false, so other handlers can still act on them.
				return false;
		}
	}

	/**
	 * Restores only the rows currently in the adapter, which reflect the search and system-apps
	 * filters, rather than all of mPackages.
	 */
	public void restoreAll() {
		final List<ApplicationPackage> packages = mAdapter.getListItems();
		if (packages == null) {
			return;
		}
		final EasyDialog dialog = new EasyDialog.Builder(mContext).setTitle(R.string.please_wait).setMessage(R.string.dm_restoring_receivers)
				.setHorizontalProgress(packages.size(), 0, "").show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mNumRestored = 0;
				// One count per package. Each count goes down on the Handler thread after that
				// package's results are tallied, so await returns only once mNumRestored is final.
				// For example, 4 packages need 4 completions.
				final CountDownLatch restored = new CountDownLatch(packages.size());
				for (final ApplicationPackage applicationPackage : packages) {
					try {
						// Pauses 50 ms between restore requests. An interrupt simply ends the
						// pause early.
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					mCommander.restoreDefaultStates(applicationPackage, new ActionManager.OnRestoreDefaultStateListener() {
						@Override
						public void OnComplete(ApplicationPackage app, final List<HashMap<String, Object>> restoreList) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mAdapter.notifyDataSetChanged();
									dialog.incrementProgress(applicationPackage.getAppName());
									// A map counts only when its success entry is a Boolean true.
									// For example, entries of true, false and missing add 1 to the
									// total.
									for (HashMap<String, Object> map : restoreList) {
										Object success = map.get("success");
										if (success != null && success instanceof Boolean) {
											if ((Boolean) success) {
												mNumRestored++;
											}
										}
									}
									restored.countDown();
								}
							});
						}
					});
				}
				// The final dismiss and toast are posted once every package's restore has been counted.
				try {
					restored.await();
				} catch (InterruptedException e) {
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						Toast.makeText(mContext, mContext.getString(R.string.tst_restored_receivers, mNumRestored), Toast.LENGTH_LONG)
								.show();
					}
				});
			}
		}.start();

	}

	/**
	 * commit writes synchronously, and loadReceivers calls this from its worker thread.
	 */
	public void saveLastQuery(String query) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(PREF_LAST_QUERY, query);
		editor.commit();
	}

	/**
	 * Filters the current adapter list in place by case-insensitive substring on the app name,
	 * drawn from mPackages, leaving system apps out while they are hidden. An empty string matches
	 * every entry. Before the first load the adapter has no list, and nothing happens.
	 */
	public void searchApps(String searchStr) {
		List<ApplicationPackage> items = mAdapter.getListItems();
		if (items == null || mPackages == null) {
			return;
		}
		// This is the adapter's own list, built in loadReceivers. mPackages is left intact, so a
		// shorter search term can match more apps again.
		items.clear();
		// For example, typing "MAIL" becomes "mail" and matches an app named "Email".
		searchStr = searchStr.toLowerCase();
		for (ApplicationPackage app : mPackages) {
			if ((mShowSystemApps || !app.isSystemApp()) && app.getAppName().toLowerCase().contains(searchStr)) {
				items.add(app);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Changes show system apps value
	 * 
	 * @param value update show system apps value
	 */
	public void setShowSystemApps(boolean value) {
		mShowSystemApps = value;
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(PREF_SHOW_SYSTEM_APPS, value);
		editor.commit();
		// Before the first load there is no list to rebuild, but the preference is still saved.
		if (mAdapter != null && mAdapter.getListItems() != null && mPackages != null) {
			if (value) {
				List<ApplicationPackage> listItems = mAdapter.getListItems();
				listItems.clear();
				listItems.addAll(mPackages);
			} else {
				List<ApplicationPackage> listItems = mAdapter.getListItems();
				listItems.clear();
				for (ApplicationPackage applicationPackage : mPackages) {
					if (!applicationPackage.isSystemApp()) {
						listItems.add(applicationPackage);
					}
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	public void showHelp() {
		// HELP_HTML is given to setWebViewUrl as the page content, shown with a Close button.
		new EasyDialog.Builder(mContext).setIcon(R.drawable.ic_launcher_auto_start_manager).setTitle(R.string.a_help)
				.setWebViewUrl(HELP_HTML).setPositiveButton(R.string.db_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public void toggleExpandView() {
		// A tie counts as not more expanded. For example, 2 expanded and 2 collapsed expands
		// everything.
		if (isMoreExpanded()) {
			collapseAll();
		} else {
			expandAll();
		}
	}

	public void toggleSystemApps() {
		setShowSystemApps(!mShowSystemApps);
	}

	/**
	 * Holds the same list object that AppList edits in place through getListItems, so each such
	 * edit has to be followed by notifyDataSetChanged. setListItems must run before the adapter is
	 * attached.
	 */
	public static class ListAdapter extends BaseAdapter {
		/**
		 * An inner class, so it reads the adapter's listener and context. It also reads AppList's
		 * static running list.
		 */
		class ViewHolder {
			private RelativeLayout	mAppLayout;
			private ImageView		mCollapseIcon;
			private ImageView		mIcon;
			private LinearLayout	mIconLayout;
			private LinearLayout	mLayout;
			private TextView		mRunning;
			private TextView		mSummary;

			private TextView		mTitle;
			public void setAppName(String appName) {
				mTitle.setText(appName);
			}

			public void setIcon(Drawable icon) {
				mIcon.setImageDrawable(icon);
			}

			/**
			 * Binds every part of a row each time, because rows are recycled between apps.
			 */
			public void setItem(ApplicationPackage item) {
				setIcon(item.getAppIcon());
				setAppName(item.getAppName());
				setSummary(item);
				setRunningIndicator(item);
				setReceivers(item);
				setListeners(item);
			}

			/**
			 * Listeners are bound on every bind, so a recycled row reports its current app.
			 * Nothing is bound while the adapter has no listener.
			 */
			public void setListeners(final ApplicationPackage applicationPackage) {
				if (mOnViewClickListener != null) {
					mIconLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mOnViewClickListener.OnIconClicked(mIconLayout, applicationPackage);
						}
					});
					mAppLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mOnViewClickListener.OnItemClicked(applicationPackage);
						}
					});
					mAppLayout.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							mOnViewClickListener.OnLongClick(applicationPackage);
							return true;
						}
					});
				}
			}

			/**
			 * Expanded rows rebuild their receiver views from scratch on each bind, one per
			 * receiver. For example, 5 receivers give 5 inflated rows.
			 */
			public void setReceivers(final ApplicationPackage item) {
				List<Receiver> patterns = item.getReceivers();
				if (item.isExpandView()) {
					mCollapseIcon.setImageResource(R.drawable.expanded);
					mLayout.setVisibility(View.VISIBLE);
					mLayout.removeAllViews();
					for (final Receiver receiver : patterns) {
						LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = layoutInflater.inflate(R.layout.asm_receiver_item, mLayout, false);
						final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
						TextView title = (TextView) view.findViewById(R.id.title);
						TextView summary = (TextView) view.findViewById(R.id.summary);
						LinearLayout iconLayoutHolder = (LinearLayout) view.findViewById(R.id.icon_placeholder);
						// The summary shows the receiver's default state, while the checkbox shows
						// its current state.
						String state = mContext.getString(receiver.getDefaultEnabledState() ? R.string.enabled : R.string.disabled);

						view.setClickable(true);
						title.setSelected(true);
						checkBox.setChecked(receiver.isEnabled());
						title.setText(receiver.getReceiverDisplayName());
						summary.setText(mContext.getString(R.string.receiver_info, receiver.getIntentFilters().size(), state));

						if (mOnViewClickListener != null) {
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The row passes its own checkbox, so the toggle can flip it
									// before the command finishes.
									mOnViewClickListener.OnToggleReceiver(checkBox, receiver);
								}
							});
							iconLayoutHolder.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mOnViewClickListener.OnGetReceiverInfo(receiver);
								}
							});
						}
						mLayout.addView(view);
					}
				} else if (mLayout.getVisibility() != View.GONE) {
					mCollapseIcon.setImageResource(R.drawable.collapsed);
					mLayout.setVisibility(View.GONE);
				}
			}

			public void setRunningIndicator(ApplicationPackage item) {
				if (sRunningApps != null) {
					boolean isRunning = false;
					for (ActivityManager.RunningAppProcessInfo process : sRunningApps) {
						// Matches only when a process name equals the package name exactly. For
						// example, a process named "pkg:remote" does not mark "pkg" as running.
						if (process.processName.equals(item.getPackageName())) {
							isRunning = true;
							break;
						}
					}
					mRunning.setVisibility(isRunning ? View.VISIBLE : View.GONE);
				} else {
					mRunning.setVisibility(View.GONE);
				}
			}

			/**
			 * Counts enabled and disabled receivers. For example, 2 disabled and 3 enabled gives
			 * both phrases joined by a comma and turns the text yellow.
			 */
			public void setSummary(ApplicationPackage item) {
				List<Receiver> patterns = item.getReceivers();
				StringBuilder summary = new StringBuilder();
				int disabled = 0, enabled = 0;
				for (Receiver pattern : patterns) {
					if (pattern.isEnabled()) {
						enabled++;
					} else {
						disabled++;
					}
				}
				if (disabled == 1) {
					summary.append(mContext.getString(R.string.one_disabled_receiver_found));
				} else if (disabled > 1) {
					summary.append(mContext.getString(R.string.num_disabled_receivers_found, disabled));
				}
				if (disabled >= 1 && enabled >= 1) {
					summary.append(", ");
				}
				if (enabled == 1) {
					summary.append(mContext.getString(R.string.one_enabled_receiver_found));
				} else if (enabled > 1) {
					summary.append(mContext.getString(R.string.num_enabled_receivers_found, enabled));
				}
				// With no receivers, only " found" is written, and the text color is left as the
				// last bind set it.
				summary.append(" " + mContext.getString(R.string.found));
				mSummary.setText(summary.toString());
				if (enabled > 0 && disabled > 0) {
					mSummary.setTextColor(mContext.getResources().getColor(R.color.asm_yellow));
				} else if (enabled == 0 && disabled > 0) {
					mSummary.setTextColor(mContext.getResources().getColor(R.color.asm_red));
				} else if (disabled == 0 && enabled > 0) {
					mSummary.setTextColor(mContext.getResources().getColor(R.color.asm_green));
				}
			}

		}

		/**
		 * Implemented by AppList's mOnViewClickListener. The adapter calls it only when one has
		 * been set.
		 */
		interface OnViewClickListener {
			void OnGetReceiverInfo(Receiver pattern);

			void OnIconClicked(View view, ApplicationPackage application);

			void OnItemClicked(ApplicationPackage applicationPackage);

			void OnLongClick(ApplicationPackage applicationPackage);

			void OnToggleReceiver(CheckBox checkBox, Receiver pattern);
		}

		private List<ApplicationPackage>	mPackages;
		private OnViewClickListener			mOnViewClickListener;

		private LayoutInflater				mInflater;

		private Context						mContext;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			// Throws if setListItems has not run yet. loadReceivers sets the list before
			// setAdapter for this reason.
			return mPackages.size();
		}

		@Override
		public ApplicationPackage getItem(int position) {
			return mPackages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row positions double as ids, so ids are not stable across filtering.
			return position;
		}

		public List<ApplicationPackage> getListItems() {
			return mPackages;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.asm_list_item, parent, false);
				holder = new ViewHolder();
				holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.mCollapseIcon = (ImageView) convertView.findViewById(R.id.collapse_icon);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mSummary = (TextView) convertView.findViewById(R.id.summary);
				holder.mRunning = (TextView) convertView.findViewById(R.id.running);
				holder.mLayout = (LinearLayout) convertView.findViewById(R.id.receivers);
				holder.mIconLayout = (LinearLayout) convertView.findViewById(R.id.icon_placeholder);
				holder.mAppLayout = (RelativeLayout) convertView.findViewById(R.id.app_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A position past the end of the list is logged and returns null instead of a view.
			if (position < mPackages.size()) {
				holder.setItem(mPackages.get(position));
			} else {
				Log.i(TAG, "WTF: position out of range in adapter");
				return null;
			}
			return convertView;
		}

		public void setListItems(List<ApplicationPackage> packages) {
			// Keeps the caller's list object itself, which is why in-place edits in AppList reach
			// the adapter.
			mPackages = packages;
		}

		public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
			mOnViewClickListener = onViewClickListener;
		}
	}

}
