/*
 * Shows every component of one package in a multi-choice list, ticked when enabled, and toggles a
 * component with a root pm command when it is tapped. load reads the package info on a worker
 * thread. On the main thread it then fills the items in the order activities, services, receivers,
 * providers, and reports to the OnLoadListener. onItemClick needs mPackageName, which load sets.
 */
package com.valdaza.apps.app.manager.data;

import android.app.Activity;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;

import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.util.ComponentInfoUtil.PackageDetails;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.dialogs.EasyDialogListAdapter;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the activities, services, receivers and providers of one package, ticked when enabled.
 * A tap freezes or defrosts that component with pm disable or pm enable.
 */
public class ComponentFreezer extends BaseListView implements AdapterView.OnItemClickListener {

	public interface OnLoadListener {
		void onStart(String appName);
		void onFinished(PackageDetails packageDetails);
	}

	private List<ListItem> mItems = new ArrayList<ListItem>();
	private EasyDialogListAdapter mAdapter;
	private String mPackageName;

	public ComponentFreezer(Activity activity) {
		super(activity);
		mAdapter = new EasyDialogListAdapter(activity, mItems, EasyDialogListAdapter.TYPE_MULTI_CHOICE);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	private void addComponents(PackageManager pm, ComponentInfo[] components, int typeId) {
		if (components == null) return;
		for (ComponentInfo ci : components) {
			// The label is the simple class name, so com.example.ui.MainActivity shows
			// MainActivity. A name with no dot is kept whole because lastIndexOf gives -1. The
			// tick comes from the component's current enabled state, with ci.enabled passed along.
			ListItem item = new ListItem(ci.name.substring(ci.name.lastIndexOf('.') + 1),
					AppUtils.isComponentEnabled(pm, ci.packageName, ci.name, ci.enabled));
			item.subLabel = getString(typeId);
			// The full class name is kept for the pm command.
			item.data = ci.name;
			mItems.add(item);
		}
	}

	public void load(final OnLoadListener listener, final String packageName) {
		mPackageName = packageName;
		final PackageManager pm = getPackageManager();
		showProgress();
		new Thread() {
			@Override
			public void run() {
				final PackageDetails details = new PackageDetails();
				try {
					// GET_DISABLED_COMPONENTS makes frozen components appear too, so they can be
					// defrosted.
					details.packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES
							| PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS
							| PackageManager.GET_PROVIDERS | PackageManager.GET_DISABLED_COMPONENTS);
				} catch (PackageManager.NameNotFoundException e) {
					// An unknown package shows the not-found message, and the listener is never
					// called.
					sHandler.post(new Runnable() {
						public void run() {
							showEmptyList(R.string.dm_app_not_found);
						}
					});
					return;
				}
				final PackageInfo pi = details.packageInfo;
				details.appName = pi.applicationInfo.loadLabel(pm).toString();
				details.appIcon = pi.applicationInfo.loadIcon(pm);
				sHandler.post(new Runnable() {
					public void run() {
						listener.onStart(details.appName);
						addComponents(pm, pi.activities, R.string.component_activity);
						addComponents(pm, pi.services, R.string.component_service);
						addComponents(pm, pi.receivers, R.string.component_receiver);
						addComponents(pm, pi.providers, R.string.component_provider);
						mAdapter.notifyDataSetChanged();
						hideProgress();
						showList();
						listener.onFinished(details);
					}
				});
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ListItem item = mItems.get(position);
		final boolean checked = item.checked;
		final String component = mPackageName + "/" + item.data;
		new Thread() {
			@Override
			public void run() {
				// A ticked (enabled) component is disabled, and an unticked one is enabled. The
				// name is single-quoted for the shell. The tick flips only after the command
				// succeeds, on the main thread, so a failure leaves the list as it was.
				if (Root.executeAsRoot("pm " + (checked ? "disable" : "enable") + " '" + component + "'").success()) {
					sHandler.post(new Runnable() {
						public void run() {
							item.checked = !checked;
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}.start();
	}

}
