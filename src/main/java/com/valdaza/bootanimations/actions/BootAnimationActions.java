/*
 * Builds and runs the per-animation action menu. getItems picks the entries from the two source
 * flags and the animation's download status, show lists them in an EasyDialog, and a tap goes
 * through handleAction, which calls the matching method here or opens a helper dialog. Several
 * actions delegate to the shared ServerData instance or to the static
 * BootAnimationActivity.sRandomizer list, and skip that step when it is null. Install and zip
 * preview first download a missing zip and continue in the listener's OnFinished. Call
 * setFromLocal and setFromRandomizer before show or getItems, because the flags are read while the
 * list is built.
 */
package com.valdaza.bootanimations.actions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.bootanimations.activities.BootAnimationActivity;
import com.valdaza.bootanimations.activities.BootAnimationPreviewActivity;
import com.valdaza.bootanimations.data.RandomizerData;
import com.valdaza.bootanimations.data.ServerData;
import com.valdaza.bootanimations.db.RandomBootsDatabase;
import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.bootanimations.types.BootAnimation.DownloadStatus;
import com.valdaza.bootanimations.util.DownloadUtil;
import com.valdaza.download.util.Downloader;
import com.jrummyapps.bootanimations.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BootAnimationActions {
	
	/**
	 * Menu entry identifiers: getItems stores each one in ListItem.data, and handleAction switches
	 * on it.
	 */
	public enum BootAnimAction {
		Install,
		Preview,
		Details,
		Create_GIF,
		ZipViewer,
		Download,
		Cancel_Download,
		Favorite,
		Delete,
		Randomize,
		Remove_From_Randomizer,
		Set_As_Next,
		Configure;
	}
	
	private static final String TAG = "BootAnimActions";
	
	/**
	 * Keys of the temporary maps in getItems, which are turned into ListItem objects before being
	 * returned.
	 */
	private static final String KEY_ACTION = "action";
	private static final String KEY_ICON = "icon";
	private static final String KEY_TITLE = "label";
	
	private Context mContext;
	private int mThemeId;
	
	/**
	 * Set through setFromLocal and setFromRandomizer; when true they hide entries that getItems
	 * leaves out for those screens.
	 */
	private boolean isFromLocal;
	private boolean isFromRandomizer;
	
	public BootAnimationActions(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}
	
	public BootAnimationActions(Context context, int themeId) {
		mContext = context;
		mThemeId = themeId;
	}
	
	/**
	 * Writes the icon as PNG bytes, the name and the path as a new randomizer row, then builds a
	 * separate BootAnimation carrying the new row id so the on-screen randomizer list, if one
	 * exists, can show it.
	 */
	public void addToRandomizer(BootAnimation bootanimation) {
		RandomBootsDatabase database = new RandomBootsDatabase(mContext);
		database.open(false);
		
		// First convert icon to bytes
		BitmapDrawable icon = (BitmapDrawable) bootanimation.getIcon();
		// The icon must be a BitmapDrawable for the cast above; its bitmap is compressed at
		// quality 100 into this stream.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			icon.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Failed getting icon for "+bootanimation.getName(), e);
		}
		byte[] array = baos.toByteArray();
		
		String name = bootanimation.getName();
		String path = bootanimation.getPath();
		
		BootAnimation ba = new BootAnimation();
		ba.setIcon(bootanimation.getIcon());
		ba.setName(bootanimation.getName());
		// The path doubles as the summary, so the randomizer list shows where the file lives.
		ba.setSummary(bootanimation.getPath());
		ba.setPath(bootanimation.getPath());
		ba.setSizeStr(bootanimation.getSizeStr());
		// Marked Downloaded so that getItems offers the GIF, Configure and zip viewer entries for
		// randomizer items.
		ba.setDownloadStatus(DownloadStatus.Downloaded);
		// The row id returned by the database is narrowed to int; removeFromRandomizer and
		// setAsNext later rely on this id.
		ba.setId((int) database.createBootAnimation(array, name, path, -1L));
		// The database is closed before the UI list is touched; the row stays even when no
		// randomizer list is showing.
		database.close();
		
		// Update list
		RandomizerData data = BootAnimationActivity.sRandomizer;
		if (data != null) {
			List<BootAnimation> list = data.mAdapter.getListItems();
			list.add(ba);
			// Re-sorting with the server list's comparator places the new entry in order instead
			// of at the end.
			Collections.sort(list, new ServerData.BootComparator());
			data.mAdapter.notifyDataSetChanged();
			// Keeps the empty-state view in step with the list after the insert.
			data.setEmptyList(list.isEmpty());
		}
	}
	
	/**
	 * Does nothing when no downloader is attached, for example when no download is running.
	 */
	public void cancelDownload(BootAnimation bootanimation) {
		Downloader downloader = bootanimation.getDownloader();
		if (downloader != null)
			downloader.stopDownload();
	}
	
	/**
	 * Delete, download and explore all delegate to ServerData and are skipped when getBootAnimData
	 * returns null.
	 */
	public void deleteBootAnimation(BootAnimation bootanimation) {
		ServerData data = ServerData.getBootAnimData();
		if (data != null)
			data.deleteBootAnimation(bootanimation);
	}
	
	public void downloadBootAnimation(BootAnimation bootanimation) {
		ServerData data = ServerData.getBootAnimData();
		if (data != null)
			data.downloadBootAnimation(bootanimation);
	}
	
	public void exploreBootAnimation(BootAnimation bootanimation) {
		ServerData data = ServerData.getBootAnimData();
		if (data != null)
			data.exploreBootAnimation(bootanimation);
	}
	
	/**
	 * Entries are added in a fixed order. Example: a Downloaded animation from the server list,
	 * with both flags false, gives 9 entries: Install, Preview, Favorite, Delete, Add to
	 * Randomizer, Create GIF, Configure, ZipViewer, Details. The same animation shown from the
	 * randomizer gives 8: Remove, Set as Next, Install, Preview, Create GIF, Configure, ZipViewer,
	 * Details.
	 */
	public List<ListItem> getItems(BootAnimation bootanimation) {
		final List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		
		// Randomizer-only entries go first, so they head the menu.
		if (isFromRandomizer) {
			// Remove from Randomizer
			HashMap<String, Object> ba = new HashMap<String, Object>();
			ba.put(KEY_ICON, R.drawable.tb_cancel);
			ba.put(KEY_TITLE, mContext.getString(R.string.db_remove));
			ba.put(KEY_ACTION, BootAnimAction.Remove_From_Randomizer);
			items.add(ba);
			
			// Set as Next Animation
			ba = new HashMap<String, Object>();
			ba.put(KEY_ICON, R.drawable.next);
			ba.put(KEY_TITLE, mContext.getString(R.string.db_set_as_next));
			ba.put(KEY_ACTION, BootAnimAction.Set_As_Next);
			items.add(ba);
		}
		
		// Install from anywhere
		HashMap<String, Object> ba = new HashMap<String, Object>();
		ba.put(KEY_ICON, R.drawable.tb_add);
		ba.put(KEY_TITLE, mContext.getString(R.string.db_install));
		ba.put(KEY_ACTION, BootAnimAction.Install);
		items.add(ba);
		
		// Preview from anywhere
		ba = new HashMap<String, Object>();
		ba.put(KEY_ICON, R.drawable.fb_video);
		ba.put(KEY_TITLE, mContext.getString(R.string.db_preview));
		ba.put(KEY_ACTION, BootAnimAction.Preview);
		items.add(ba);
		
		// Favorite
		if (!isFromLocal && !isFromRandomizer) {
			ba = new HashMap<String, Object>();
			// The title stays the same, but the icon switches to the cancel image when the
			// animation is already a favorite; toggleFavorite decides which way to go.
			ba.put(KEY_ICON, bootanimation.isFavorite() ? 
					R.drawable.tb_cancel : R.drawable.favorite);
			ba.put(KEY_TITLE, mContext.getString(R.string.db_favorite));
			ba.put(KEY_ACTION, BootAnimAction.Favorite);
			items.add(ba);
		}
		
		// The three status checks are exclusive because the status has one value; any other status
		// adds none of these entries.
		if (bootanimation.getDownloadStatus() == DownloadStatus.Normal) {
			// Download Boot
			ba = new HashMap<String, Object>();
			ba.put(KEY_ICON, R.drawable.download);
			ba.put(KEY_TITLE, mContext.getString(R.string.db_download));
			ba.put(KEY_ACTION, BootAnimAction.Download);
			items.add(ba);
		}
		if (bootanimation.getDownloadStatus() == DownloadStatus.Downloading) {
			// Cancel Download
			ba = new HashMap<String, Object>();
			ba.put(KEY_ICON, R.drawable.tb_cancel);
			ba.put(KEY_TITLE, mContext.getString(R.string.db_cancel_download));
			ba.put(KEY_ACTION, BootAnimAction.Cancel_Download);
			items.add(ba);
		}
		if (bootanimation.getDownloadStatus() == DownloadStatus.Downloaded) {
			// Delete is offered only for server-list items, never for local or randomizer ones.
			if (!isFromLocal && !isFromRandomizer) {
				// Delete Boot
				ba = new HashMap<String, Object>();
				ba.put(KEY_ICON, R.drawable.tb_delete);
				ba.put(KEY_TITLE, mContext.getString(R.string.db_delete));
				ba.put(KEY_ACTION, BootAnimAction.Delete);
				items.add(ba);
			}
			
			// An item already in the randomizer cannot be added again from its own menu.
			if (!isFromRandomizer) {
				// Add to Randomizer
				ba = new HashMap<String, Object>();
				ba.put(KEY_ICON, R.drawable.shuffle);
				ba.put(KEY_TITLE, mContext.getString(R.string.db_add_to_randomizer));
				ba.put(KEY_ACTION, BootAnimAction.Randomize);
				items.add(ba);
			}
			
			// Boot to GIF
			ba = new HashMap<String, Object>();
			ba.put(KEY_ICON, R.drawable.fb_image);
			ba.put(KEY_TITLE, mContext.getString(R.string.db_create_gif));
			ba.put(KEY_ACTION, BootAnimAction.Create_GIF);
			items.add(ba);
			
			// Configure
			ba = new HashMap<String, Object>();
			ba.put(KEY_ICON, R.drawable.fb_system);
			ba.put(KEY_TITLE, mContext.getString(R.string.db_desc_txt_editor));
			ba.put(KEY_ACTION, BootAnimAction.Configure);
			items.add(ba);
			
			// Explore
			ba = new HashMap<String, Object>();
			ba.put(KEY_ICON, R.drawable.fb_zip);
			ba.put(KEY_TITLE, mContext.getString(R.string.db_zip_viewer));
			ba.put(KEY_ACTION, BootAnimAction.ZipViewer);
			items.add(ba);
		}
		
		// View Details
		ba = new HashMap<String, Object>();
		ba.put(KEY_ICON, R.drawable.fb_properties);
		ba.put(KEY_TITLE, mContext.getString(R.string.db_details));
		ba.put(KEY_ACTION, BootAnimAction.Details);
		items.add(ba);
		
		// Each map becomes a ListItem whose data field carries the action, which show's click
		// handler reads back by index.
		List<ListItem> listItems = new ArrayList<ListItem>();
		for (HashMap<String, Object> item : items) {
			BootAnimAction action = (BootAnimAction) item.get(KEY_ACTION);
			String title = (String) item.get(KEY_TITLE);
			Drawable icon = null;
			Object value = item.get(KEY_ICON);
			// Only Integer values are resolved as drawable resources; anything else leaves the
			// entry without an icon.
			if (value instanceof Integer)
				icon = mContext.getResources().getDrawable((Integer) value);
			ListItem li = new ListItem(icon, title);
			li.data = action;
			listItems.add(li);
		}
		
		return listItems;
	}
	
	/**
	 * Shows the preview in a web view dialog whose Install button goes the same way as the menu's
	 * Install entry.
	 */
	public void gifPreview(final BootAnimation bootanimation) {
		String url = bootanimation.getPreviewUrl();
		// previewBootAnimation calls this only after the URL is known to start with http, so it is
		// non-null here. A URL not ending in html is treated as a bare image and wrapped in a
		// minimal page that centers it.
		if (!url.endsWith("html")) {
			url = "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\"><head><meta http-equiv=\"Content-Type\" " +
						"content=\"text/html; charset=utf-8\" /><style type=\"text/css\">* {margin : 0px;padding : 0px;}" +
						".picture {display : block;margin : 0px auto;}</style></head><body><img src=\"" +
						bootanimation.getPreviewUrl() + "\" alt=\"\" class=\"picture\" /></body></html>";
		}
		
		new EasyDialog.Builder(mContext, mThemeId)
		.setWebViewUrl(url)
		.setWebViewBackgroundColor(0xff292929)
		.setTitle(bootanimation.getName())
		.setIcon(bootanimation.getIcon())
		.setCanceledOnTouchOutside(true)
		.setCancelable(true)
		.setPositiveButton(R.string.db_install, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Dismisses this dialog first, then routes through handleAction so installing
				// behaves exactly as from the menu.
				handleAction(BootAnimAction.Install, bootanimation);
			}
		})
		.setNegativeButton(R.string.db_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}
	
	/**
	 * Dispatches one menu action; an action with no case here does nothing.
	 */
	public void handleAction(BootAnimAction action, BootAnimation bootanimation) {
		switch (action) {
			case Download :
				downloadBootAnimation(bootanimation);
				break;
			case Cancel_Download :
				cancelDownload(bootanimation);
				break;
			case Delete :
				deleteBootAnimation(bootanimation);
				break;
			case Details :
				BootAnimationDetails details = new BootAnimationDetails(mContext, mThemeId);
				details.show(bootanimation);
				break;
			case Create_GIF :
				// Needs an Activity context, because the context is cast to Activity here.
				BootAnimationToGIF toGIF = new BootAnimationToGIF((Activity) mContext, mThemeId);
				toGIF.show(bootanimation);
				break;
			case Install :
				// Install from anywhere
				installBootAnimation(bootanimation);
				break;
			case Preview :
				// When previews are disabled, the pro-feature listener is told instead; if it is
				// null too, nothing happens.
				if (FeatureHelper.ENABLE_PREVIEWS)
					// Preview from anywhere
					previewBootAnimation(bootanimation);
				else if (FeatureHelper.mOnProFeatureClickedListener != null)
					FeatureHelper.mOnProFeatureClickedListener.OnProFeatureClicked();
				break;
			case ZipViewer :
				exploreBootAnimation(bootanimation);
				break;
			case Randomize :
				// Add to Randomizer
				if (FeatureHelper.ENABLE_BOOT_RANDOMIZER)
					addToRandomizer(bootanimation);
				else if (FeatureHelper.mOnProFeatureClickedListener != null)
					FeatureHelper.mOnProFeatureClickedListener.OnProFeatureClicked();
				break;
			case Remove_From_Randomizer :
				// Remove from Randomizer
				removeFromRandomizer(bootanimation);
				break;
			case Set_As_Next :
				// Set as Next Animation
				setAsNext(bootanimation);
				break;
			case Favorite :
				toggleFavorite(bootanimation);
				break;
			case Configure :
				new BootAnimationEditor(mContext, mThemeId).show(bootanimation);
				break;
		}
	}
	
	/**
	 * If the zip is already on disk it installs at once. Otherwise it downloads to getZipFile's
	 * path, and only OnFinished marks the item Downloaded, refreshes the server list and installs.
	 * Abort, cancel and error leave the status unchanged and install nothing.
	 */
	public void installBootAnimation(BootAnimation bootanimation) {
		File zipFile = bootanimation.getZipFile();
		final BootAnimation ba = bootanimation;
		if (!zipFile.exists()) {
			DownloadUtil downloadUtil = new DownloadUtil(mContext, mThemeId);
			downloadUtil.setDownloadListener(new DownloadUtil.DownloadListener() {
				@Override
				public void OnAborted() {}
				@Override
				public void OnCancelled() {}
				@Override
				public void OnDownloadError(String message) {}
				@Override
				public void OnFinished(String path) {
					ba.setDownloadStatus(BootAnimation.DownloadStatus.Downloaded);
					ServerData serverData = ServerData.getBootAnimData();
					if (serverData != null)
						serverData.mAdapter.notifyDataSetChanged();
					new BootAnimationInstaller(mContext, mThemeId).install(ba);
				}
			});
			downloadUtil.download(bootanimation.getName(), bootanimation.getAnimUrl(),
					bootanimation.getZipFile().getAbsolutePath());
		} else
			new BootAnimationInstaller(mContext, mThemeId).install(bootanimation);
	}
	
	/**
	 * Without an http preview URL it goes straight to zipPreview; otherwise it offers a two-entry
	 * choice between GIF preview and zip preview.
	 */
	public void previewBootAnimation(final BootAnimation bootanimation) {
		String previewUrl = bootanimation.getPreviewUrl();
		if (previewUrl == null || !previewUrl.startsWith("http"))
			zipPreview(bootanimation);
		else {
			new EasyDialog.Builder(mContext, mThemeId)
			.setIcon(bootanimation.getIcon())
			.setTitle(bootanimation.getName())
			.setItems(
					new Drawable[] {
							mContext.getResources().getDrawable(R.drawable.fb_image),
							mContext.getResources().getDrawable(R.drawable.fb_zip)
					},
					new String[] {
						mContext.getString(R.string.db_gif_preview),
						mContext.getString(R.string.db_zip_preview)
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Index 0 is the GIF entry and index 1 the zip entry, matching the
							// order of the drawable and string arrays.
							if (which == 0)
								gifPreview(bootanimation);
							else
								zipPreview(bootanimation);
						}
					}
			)
			.show();
		}
	}
	
	/**
	 * Deletes the database row by the id set in addToRandomizer, then removes the item from the
	 * visible list if one exists.
	 */
	public void removeFromRandomizer(BootAnimation bootanimation) {
		RandomBootsDatabase database = new RandomBootsDatabase(mContext);
		database.open(false);
		database.deleteBootAnimation(bootanimation.getId());
		database.close();
		
		// Update list
		RandomizerData data = BootAnimationActivity.sRandomizer;
		if (data != null) {
			List<BootAnimation> list = data.mAdapter.getListItems();
			// List.remove matches through equals, so the list entry must equal the passed
			// animation for it to disappear.
			list.remove(bootanimation);
			data.mAdapter.notifyDataSetChanged();
			data.setEmptyList(list.isEmpty());
		}
	}
	
	public void setAsNext(BootAnimation bootanimation) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = preferences.edit();
		// Stores the randomizer row id under this preference key; commit writes it synchronously
		// before the confirmation toast appears.
		editor.putInt("ba_next_boot_id", bootanimation.getId());
		editor.commit();
		Toast.makeText(mContext, mContext.getString(R.string.tst_ba_set_as_next, bootanimation.getName()),
				Toast.LENGTH_LONG).show();
	}

	public void setFromLocal(boolean isFromLocal) {
		this.isFromLocal = isFromLocal;
	}
	
	public void setFromRandomizer(boolean isFromRandomizer) {
		this.isFromRandomizer = isFromRandomizer;
	}
	
	/**
	 * The items are built once and captured as final, so the click index always refers to the same
	 * list that was displayed.
	 */
	public void show(final BootAnimation bootanimation) {
		final List<ListItem> items = getItems(bootanimation);
		
		new EasyDialog.Builder(mContext, mThemeId)
		.setCanceledOnTouchOutside(true)
		.setCancelable(true)
		.setIcon(bootanimation.getIcon())
		.setTitle(bootanimation.getName())
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The action is read before the dialog is dismissed, then dispatched.
				BootAnimAction action = (BootAnimAction) items.get(which).data;
				dialog.dismiss();
				handleAction(action, bootanimation);
			}
		})
		.show();
	}
	
	/**
	 * Skipped when no ServerData exists; otherwise it flips the favorite state through ServerData,
	 * which handles the saving.
	 */
	public void toggleFavorite(BootAnimation bootanimation) {
		final ServerData serverData = ServerData.getBootAnimData();
		if (serverData == null)
			return;
		if (bootanimation.isFavorite())
			serverData.removeFromFavorites(bootanimation);
		else
			serverData.saveToFavorites(bootanimation);
	}
	
	/**
	 * Works like installBootAnimation: it downloads a missing zip first and opens the preview
	 * activity only from OnFinished. An existing zip opens immediately, passed as a file URI with
	 * a compressed MIME type.
	 */
	public void zipPreview(BootAnimation bootanimation) {
		File zipFile = bootanimation.getZipFile();
		final BootAnimation ba = bootanimation;
		if (!zipFile.exists()) {
			DownloadUtil downloadUtil = new DownloadUtil(mContext, mThemeId);
			downloadUtil.setDownloadListener(new DownloadUtil.DownloadListener() {
				@Override
				public void OnAborted() {}
				@Override
				public void OnCancelled() {}
				@Override
				public void OnDownloadError(String message) {}
				@Override
				public void OnFinished(String path) {
					ba.setDownloadStatus(BootAnimation.DownloadStatus.Downloaded);
					ServerData serverData = ServerData.getBootAnimData();
					if (serverData != null)
						serverData.mAdapter.notifyDataSetChanged();
					Intent intent = new Intent(mContext, BootAnimationPreviewActivity.class);
					intent.setDataAndType(Uri.fromFile(ba.getZipFile()), "application/x-compressed");
					mContext.startActivity(intent);
				}
			});
			downloadUtil.download(bootanimation.getName(), bootanimation.getAnimUrl(),
					bootanimation.getZipFile().getAbsolutePath());
		} else {
			final Intent intent = new Intent(mContext, BootAnimationPreviewActivity.class);
			intent.setDataAndType(Uri.fromFile(bootanimation.getZipFile()), "application/x-compressed");
			mContext.startActivity(intent);
		}
	}
	
}
