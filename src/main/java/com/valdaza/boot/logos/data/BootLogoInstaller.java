/*
 * Installs, backs up, restores, downloads and shares boot logo images, and drives the preview
 * screen and its action bar menu for one selected logo. The static operations show a progress
 * dialog, run the BootLogoUtils call on a new thread, and post the result back through a Handler
 * made on the calling thread, which dismisses the dialog and toasts success or failure. An
 * instance keeps the logo map set by setBootLogo, and the menu handlers read it. setBootLogo must
 * run before the menu is built for the favorite and share items to appear.
 */
package com.valdaza.boot.logos.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.download.DownloadInfo;
import com.valdaza.apps.util.download.Downloader;
import com.valdaza.boot.logos.util.BootLogoUtils;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.rebooter.RebootHelper;
import com.jrummyapps.bootlogochanger.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class BootLogoInstaller {

	/**
	 * Menu item ids; onOptionsItemSelected switches on these values, so each must stay distinct.
	 */
	private static final int MENU_INSTALL = 1;
	private static final int MENU_FAVORITE = 2;
	private static final int MENU_SHARE = 3;
	private static final int MENU_BACKUP = 4;
	private static final int MENU_RESTORE = 5;
	private static final int MENU_REBOOTER = 6;

	/**
	 * The no-argument Handler binds to the caller's looper, so this, like the install and restore
	 * methods, must be called on the UI thread for the dismissal and toast to run there.
	 */
	public static void backupCurrentBootLogo(final Context context) {
		final Handler handler = new Handler();
		final EasyDialog dialog = new EasyDialog.Builder(context)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.dm_performing_backup).show();
		new Thread() {

			public void run() {
				Looper.prepare();
				final boolean success = BootLogoUtils.backupBootLogo(context);
				handler.post(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
						int tstMessage = success ? R.string.tst_backup_complete
								: R.string.tst_backup_failed;
						Toast.makeText(context, tstMessage, Toast.LENGTH_LONG)
								.show();
					}
				});
			}
		}.start();
	}

	/**
	 * Returns null when the "filename" entry would resolve outside the boot logo directory.
	 */
	public static File getDownloadFile(HashMap<String, String> bootLogo) {
		String filename = bootLogo.get("filename");
		return getFileInBootLogoDirectory(filename);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so a name like "../x.png" lands outside the
	 * base and yields null. The trailing separator stops a sibling directory such as "logos2" from
	 * passing a prefix check for "logos". An IOException also yields null.
	 */
	private static File getFileInBootLogoDirectory(String filename) {
		File file = new File(BootLogoUtils.BOOT_LOGO_DIRECTORY, filename);
		try {
			String base = new File(
					BootLogoUtils.BOOT_LOGO_DIRECTORY)
					.getCanonicalPath();
			if (file.getCanonicalPath().startsWith(base + File.separator)) {
				return file;
			}
		} catch (IOException e) {
		}
		return null;
	}

	public static void installBootLogo(final Context context,
			final String bootLogoPath) {
		final Handler handler = new Handler();
		final EasyDialog dialog = new EasyDialog.Builder(context)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.dm_installing).show();
		new Thread() {

			public void run() {
				Looper.prepare();
				final boolean success = BootLogoUtils.installBootLogo(context,
						bootLogoPath);
				handler.post(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
						int tstMessage = success ? R.string.tst_install_complete
								: R.string.tst_install_failed;
						Toast.makeText(context, tstMessage, Toast.LENGTH_LONG)
								.show();
					}
				});
			}
		}.start();
	}

	/**
	 * An invalid file name stops with a toast before any file access. A file that is already
	 * downloaded is installed straight from the directory; otherwise it is downloaded there with a
	 * progress dialog, and installation runs from the downloaded path when the download finishes.
	 */
	public static void installBootLogo(final Context context,
			HashMap<String, String> bootLogo) {
		String title = bootLogo.get("title");
		String url = bootLogo.get("url");
		String filename = bootLogo.get("filename");

		final File tmp = getFileInBootLogoDirectory(filename);

		if (tmp == null) {
			Toast.makeText(context, "Invalid boot logo file name",
					Toast.LENGTH_LONG).show();
			return;
		}

		if (tmp.exists()) {
			installBootLogo(context, tmp.getAbsolutePath());
		} else {
			Downloader d = new Downloader(title, url, tmp.getAbsolutePath(),
					null);
			d.setDownloadListener(new Downloader.DownloadListener() {

				@Override
				public void onDownloadCancelled(DownloadInfo downloadInfo) {
					Toast.makeText(context, "Download cancelled",
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void onErrored(DownloadInfo info, int errorCode) {
					Toast.makeText(context,
							"Error downloading. Error code " + errorCode,
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFinished(DownloadInfo info, boolean success) {
					BootLogoInstaller.installBootLogo(context, info.downloadPath);
				}

				@Override
				public void onStart(DownloadInfo info, int activeDownloads,
						List<DownloadInfo> downloads) {
				}

				@Override
				public void onUpdate(DownloadInfo downloadInfo,
						int activeDownloads) {
				}
			}).showProgressDialog(context).download();
		}
	}

	public static void restoreBootLogoBackup(final Context context) {
		final Handler handler = new Handler();
		final EasyDialog dialog = new EasyDialog.Builder(context)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.dm_performing_restore)
				.show();
		new Thread() {

			public void run() {
				Looper.prepare();
				final boolean success = BootLogoUtils
						.restoreBootLogoBackup(context);
				handler.post(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
						int tstMessage = success ? R.string.tst_restore_complete
								: R.string.tst_restore_failed;
						Toast.makeText(context, tstMessage, Toast.LENGTH_LONG)
								.show();
					}
				});
			}
		}.start();
	}

	private Context mContext;

	private RelativeLayout mBackground;

	private ImageView mBootLogoPreview;

	private HashMap<String, String> mBootLogo;

	private MenuItem mMenuItemFavorite;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private DisplayImageOptions mImageOptions;

	/**
	 * Searches the activity's content root, so the activity must already have set a layout
	 * containing preview_layout and preview.
	 */
	public BootLogoInstaller(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content)
				.getRootView());
	}

	public BootLogoInstaller(Context context, ViewGroup rootView) {
		mContext = context;
		mBackground = (RelativeLayout) rootView
				.findViewById(R.id.preview_layout);
		mBootLogoPreview = (ImageView) rootView.findViewById(R.id.preview);

		// Initialises the shared ImageLoader singleton again; the grid adapter calls init on the
		// same instance.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		mImageOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();
	}

	/**
	 * Reads the current state before changing it. A favorite is removed and its item relabelled to
	 * add; any other logo is saved and relabelled to remove. Returns early without a BootLogos
	 * instance or a selected logo, and notifies the list adapter so the list shows the change.
	 */
	private void toggleFavorite() {
		BootLogos bootLogos = BootLogos.getBootLogos();
		if (bootLogos == null || mBootLogo == null) {
			return;
		}
		boolean isFavorite = bootLogos.isFavorite(mBootLogo);
		int favoriteTextResourceId = isFavorite ? R.string.m_favorite
				: R.string.m_remove_favorite;
		mMenuItemFavorite.setTitle(mContext.getString(favoriteTextResourceId));
		if (isFavorite) {
			bootLogos.removeFromFavorites(mBootLogo);
		} else {
			bootLogos.saveToFavorites(mBootLogo);
		}
		bootLogos.mAdapter.notifyDataSetChanged();
	}

	public void onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_INSTALL, 0, mContext.getString(R.string.db_install))
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_BACKUP, 0, mContext.getString(R.string.db_backup))
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_REBOOTER, 0,
				mContext.getString(R.string.title_rebooter)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// The favorite item appears only when both a BootLogos instance and a selected logo exist,
		// and its title matches the current state; the share item appears only once the logo's
		// file exists locally.
		BootLogos bootLogos = BootLogos.getBootLogos();
		if (bootLogos != null && mBootLogo != null) {
			boolean isFavorite = bootLogos.isFavorite(mBootLogo);
			int favoriteTextResourceId = isFavorite ? R.string.m_remove_favorite
					: R.string.m_favorite;
			menu.add(0, MENU_FAVORITE, 0, mContext.getString(favoriteTextResourceId))
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			mMenuItemFavorite = menu.findItem(MENU_FAVORITE);
		}
		File downloadFile = mBootLogo != null ? getDownloadFile(mBootLogo)
				: null;
		if (downloadFile != null && downloadFile.exists()) {
			menu.add(0, MENU_SHARE, 0, mContext.getString(R.string.db_share))
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INSTALL:
			installBootLogo(mContext, mBootLogo);
			return true;
		case MENU_FAVORITE:
			toggleFavorite();
			return true;
		// getDownloadFile returns null for a rejected name, and then nothing is shared.
		case MENU_SHARE:
			File shareFile = getDownloadFile(mBootLogo);
			if (shareFile != null) {
				ShareFile sf = new ShareFile(mContext, shareFile);
				sf.share();
			}
			return true;
		case MENU_BACKUP:
			backupCurrentBootLogo(mContext);
			return true;
		case MENU_RESTORE:
			restoreBootLogoBackup(mContext);
			return true;
		case MENU_REBOOTER:
			new RebootHelper(mContext).showOptions(BootLogos.REBOOT_OPTIONS);
			return true;
		}
		return false;
	}

	/**
	 * Stores the map for the menu handlers, then loads its "icon" URL into the preview. The
	 * preview stays invisible until the load succeeds, and on success the surrounding layout takes
	 * the image's top-left pixel colour.
	 */
	public void setBootLogo(HashMap<String, String> bootLogo) {
		mBootLogo = bootLogo;
		String icon = bootLogo.get("icon");
		imageLoader.displayImage(icon, mBootLogoPreview, mImageOptions,
				new ImageLoadingListener() {

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						mBootLogoPreview.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						mBootLogoPreview.setVisibility(View.VISIBLE);
						int color = loadedImage.getPixel(0, 0);
						mBackground.setBackgroundColor(color);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						mBootLogoPreview.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						mBootLogoPreview.setVisibility(View.INVISIBLE);
					}

				});
	}

}
