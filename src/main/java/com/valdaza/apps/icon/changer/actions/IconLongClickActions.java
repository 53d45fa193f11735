/*
 * Shows a long-press menu for one icon pack described by a string map, using its "name" as the
 * title and its "url" to find the local download path. The menu always has Favorite and Install,
 * plus Share when the file is already downloaded or Download when it is not. Each menu item stores
 * its label's string resource id as data, and the click handler dispatches on that id. Install and
 * Download act only when the premium flag is on; otherwise the disabled-feature listener, if one
 * is set, is told.
 */
package com.valdaza.apps.icon.changer.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.icon.changer.activities.ThemeInstallerActivity;
import com.valdaza.apps.icon.changer.data.StatusBarIcons;
import com.valdaza.apps.icon.changer.data.ThemeInstaller;
import com.valdaza.apps.icon.changer.util.PremiumFeatures;
import com.valdaza.apps.util.download.DownloadInfo;
import com.valdaza.apps.util.download.Downloader;
import com.valdaza.file.manager.actions.ShareFile;
import com.jrummyapps.thememanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IconLongClickActions extends IconAction {
	
	public IconLongClickActions(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}
	
	public IconLongClickActions(Context context, int themeId) {
		super(context, themeId);
	}
	
	/**
	 * Whether the download exists is checked once, when the menu is built, so the menu offers
	 * Share or Download, never both.
	 */
	private static List<EasyDialog.ListItem> getListItems(Context context,
			HashMap<String, String> iconInfo) {
		List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		String url = iconInfo.get("url");
		File localFile = new File(ThemeInstaller.getDownloadPath(url));
		
		Resources res = context.getResources();
		
		EasyDialog.ListItem favorite = new EasyDialog.ListItem();
		favorite.icon = res.getDrawable(R.drawable.favorite);
		favorite.label = context.getString(R.string.db_favorite);
		// The resource id doubles as the action key matched in showLongClickOptions.
		favorite.data = R.string.db_favorite;
		items.add(favorite);
		
		EasyDialog.ListItem install = new EasyDialog.ListItem();
		install.icon = res.getDrawable(R.drawable.tb_add);
		install.label = context.getString(R.string.db_install);
		install.data = R.string.db_install;
		items.add(install);
		
		if (localFile.exists()) {
			EasyDialog.ListItem share = new EasyDialog.ListItem();
			share.icon = res.getDrawable(R.drawable.tb_send);
			share.label = context.getString(R.string.db_share);
			share.data = R.string.db_share;
			items.add(share);
			
		} else {
			EasyDialog.ListItem download = new EasyDialog.ListItem();
			download.icon = res.getDrawable(R.drawable.download);
			download.label = context.getString(R.string.db_download);
			download.data = R.string.db_download;
			items.add(download);
		}

		return items;
	}
	
	public void showLongClickOptions(final HashMap<String, String> iconInfo) {
		final List<EasyDialog.ListItem> listItems = getListItems(mContext, iconInfo);
		String title = iconInfo.get("name");
		
		new EasyDialog.Builder(mContext, mThemeId)
			.setCanceledOnTouchOutside(true)
			.setCancelable(true)
			.setTitle(title)
			.setItems(listItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
					// which indexes the same list the dialog was built from, so positions line up
					// with the items.
					EasyDialog.ListItem listItem = listItems.get(which);
					Object obj = listItem.data;
					// Items whose data is not an Integer action id are ignored.
					if (obj == null || !(obj instanceof Integer)) return;
					int action = (Integer) obj;
					if (action == R.string.db_favorite) {
						// The favorite is saved to the shared StatusBarIcons instance, and nothing
						// happens if no instance exists.
						StatusBarIcons data = StatusBarIcons.getStatusBarIcons();
						if (data != null) {
							data.saveToFavorites(iconInfo);
						}
						
					} else if (action == R.string.db_install) {
						if (PremiumFeatures.ENABLE_STATUSBAR_ICON_CHANGER) {
							Intent intent = new Intent(mContext, ThemeInstallerActivity.class);
							// The whole map goes to the installer screen as a serializable extra.
							intent.putExtra("icon_pack", iconInfo);
							mContext.startActivity(intent);
						} else if (PremiumFeatures.mOnDisabledFeatureClickedListener != null) {
							PremiumFeatures.mOnDisabledFeatureClickedListener.onDisabledFeatureClicked(PremiumFeatures.PremiumFeature.StatusBarIconInstaller);
						}
						
					} else if (action == R.string.db_download) {
						if (PremiumFeatures.ENABLE_STATUSBAR_ICON_CHANGER) {
							String url = iconInfo.get("url");
							String localSavePath = ThemeInstaller.getDownloadPath(iconInfo.get("url"));
							String filename = "";
							// The filename is the part after the last slash, or the whole URL
							// when there is none; if the URL is missing, filename stays empty.
							try {
								filename = url.substring(url.lastIndexOf("/") + 1);
							} catch (Exception ignored) {}
							// The file is saved to the same path getListItems checks, so the next
							// long press offers Share instead of Download.
							DownloadInfo info = new DownloadInfo(filename, url, localSavePath, null);
							Downloader d = new Downloader(info);
							d.showProgressDialog(mContext, false, false)
							.download();
						} else if (PremiumFeatures.mOnDisabledFeatureClickedListener != null) {
							PremiumFeatures.mOnDisabledFeatureClickedListener.onDisabledFeatureClicked(PremiumFeatures.PremiumFeature.StatusBarIconInstaller);
						}

					} else if (action == R.string.db_share) {
						// Share is only listed when this file existed at the time the menu was
						// built.
						String localSavePath = ThemeInstaller.getDownloadPath(iconInfo.get("url"));
						ShareFile share = new ShareFile(mContext, new File(localSavePath));
						share.share();
					
					}
				}
			}).show();
	}
}
