/*
 * Adapts a list of RootAppInfo entries for a list view, with each row showing an app's name,
 * description and icon. Each row also has a download button that passes its entry to the
 * OnClickListener given at construction. setAppInfos replaces the backing list, and getView binds
 * rows from it, reusing recycled views through the ViewHolder kept in each view's tag.
 */
package com.valdaza.apps.rom.toolbox.cross_promo;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.rom.toolbox.cross_promo.models.RootAppInfo;
import com.valdaza.liberty.toolboxprp.R;
import com.jrummyapps.android.view.ViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * BaseAdapter to display a list of cross-promotional apps
 *
 */

public class AppListAdapter extends BaseAdapter {

	/**
	 * The adapter owns this list, and setAppInfos copies entries into it, so later changes to the
	 * caller's list don't reach it.
	 */
	private final ArrayList<RootAppInfo> appInfos = new ArrayList<>();
	private OnClickListener clickListener;

	public interface OnClickListener {
		void onClick(RootAppInfo appInfo);
	}

	public AppListAdapter(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return appInfos.size();
	}

	@Override
	public RootAppInfo getItem(int position) {
		return appInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs are not stable once the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view is expected to carry its ViewHolder as its tag, which spares repeating
		// the view lookups.
		final ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
			holder = new ViewHolder(view);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final RootAppInfo rootAppInfo = getItem(position);
		final ImageView appIcon = holder.find(R.id.app_icon);
		final TextView appName = holder.find(R.id.app_name);
		final TextView appInfo = holder.find(R.id.app_info);

		// Set app name and description
		appName.setText(rootAppInfo.getAppName());
		appInfo.setText(rootAppInfo.getDescription());

		// Set app icon
		Picasso.with(parent.getContext())
				.load(rootAppInfo.getIconUri())
				.placeholder(R.drawable.ic_image_gray_50dp)
				.into(appIcon);

		// Set the download button
		TextView downloadBtn = holder.find(R.id.download_tv);
		// A new listener is set on every bind so that a recycled row reports the entry it now
		// shows, not the one it first showed.
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onClick(rootAppInfo);
			}
		});
		downloadBtn.setBackgroundResource(R.drawable.bg_button_effect_download);

		return view;
	}

	public void setAppInfos(@NonNull ArrayList<RootAppInfo> appInfos) {
		this.appInfos.clear();
		this.appInfos.addAll(appInfos);
	}
}
