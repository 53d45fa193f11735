/*
 * Shows and edits a queue of ZIP files to flash through a recovery, then hands their install paths
 * to RomInstaller. The constructors call initialize(), which finds the views and wires the header
 * switches, the drag-sort list and the bottom bar. A caller must then call one of the setAdapter
 * methods, because only they create mInstallPackages, the list that every listener reads and
 * changes. ZIPs come from a file picker, the finished-downloads table, or a root search of the
 * sdcard. Swiping an item out of the list can be undone through a MessageBar, and the two header
 * switches set the backup and wipe flags passed to the install.
 */
package com.valdaza.apps.rom.installer.content;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.devspark.appmsg.AppMsg;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.FilePickerDialog;
import com.valdaza.apps.filebrowser.FileBrowser;
import com.valdaza.apps.filebrowser.FileListAdapter;
import com.valdaza.apps.quickaction.ActionItem;
import com.valdaza.apps.quickaction.QuickAction;
import com.valdaza.apps.quickaction.QuickAction3D;
import com.valdaza.apps.rom.installer.installer.RomInstaller;
import com.valdaza.apps.rom.installer.util.RomPrefs;
import com.valdaza.apps.rom.installer.util.RomUtils;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.util.download.DownloadDatabase;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.MD5Checksum;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.valdaza.apps.views.MessageBar;
import com.jrummyapps.rominstaller.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jraf.android.backport.switchwidget.Switch;

public class RomInstallQueue extends AndroidView {

	protected DragSortListView mListView;
	protected TextView mTitleRomPreInstallation, mTitleInstallQueue;

	private ListAdapter mAdapter;
	private LayoutInflater mInflater;
	private RomInstaller mRomInstaller;
	
	/**
	 * The queue in install order, shared by the adapter, the drag, remove and undo listeners and
	 * the install button; it is null until setAdapter runs.
	 */
	private List<InstallPackage> mInstallPackages;
	
	private LinearLayout mLayoutAddZip, mLayoutInstall;
	private RelativeLayout mLayoutBackupRom, mLayoutWipeData;
	private TextView mTextBackupRom, mTextWipeData;
	private Switch mSwitchBackupRom, mSwitchWipeData;
	private TextView mTutorialText;
	
	private Typeface mRobotoLight, mRobotoRegular;
	/**
	 * Inflated from its own layout and added as the list's header, so list positions from item
	 * clicks are one higher than queue indices.
	 */
	private View mListViewHeader;
	
	/**
	 * Written on the UI thread by the search dialog's cancel button and read by the search worker
	 * thread, hence volatile.
	 */
	private volatile boolean mCancelSearch = false;
	private MessageBar mMessageBar;
	
	/**
	 * Undo handler: the token is the Bundle built in mRemoveListener, holding the removed package
	 * and its former index. If the queue has since shrunk so that the old index is past the end,
	 * the package is appended. For example, removing index 2 of [A,B,C] and then removing A leaves
	 * [B]; undoing C gives pos 2 >= count 1, so C is put back at index 1.
	 */
	private MessageBar.OnMessageClickListener mOnMessageClickListener = new MessageBar.OnMessageClickListener() {
		@Override public void onMessageClick(Parcelable token) {
			Bundle b = (Bundle) token;
			InstallPackage ip = b.getParcelable("install_package");
			int pos = b.getInt("position");
			int count = mInstallPackages.size();
			if (count == 0)
				mInstallPackages.add(ip);
			else {
				if(pos >= count) {
					mInstallPackages.add(count, ip);
				} else
					mInstallPackages.add(pos, ip);
			}
			 	
			notifyDataSetChanged();
		}
	};

	/**
	 * Name and path of one queued ZIP. Equality and hash are Object's, so removing an instance
	 * from the queue matches only that exact object, even if another entry has the same path.
	 */
	public static class InstallPackage implements Parcelable {

		public String displayName, path;
 
		public InstallPackage(String name, String path) {
			this.displayName = name;
			this.path = path;
		}
		
		/**
		 * Display name is the text after the last separator, e.g. "/sdcard/rom.zip" gives
		 * "rom.zip". A path with no separator gets lastIndexOf -1, +1 = 0, so the whole path is
		 * used.
		 */
		public InstallPackage(String path) {
			this.displayName = path.substring(path.lastIndexOf(File.separator)+1);
			this.path = path;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The write order, name then path, must match the read order in CREATOR.createFromParcel.
		 */
		@Override
		public void writeToParcel(Parcel p, int flags) {
			p.writeString(displayName);
			p.writeString(path);
		}
		
		public static final Parcelable.Creator<InstallPackage> CREATOR
	 	= new Parcelable.Creator<InstallPackage>() {
			public InstallPackage createFromParcel(Parcel p) {
				String displayName = p.readString();
				String path = p.readString();
				return new InstallPackage(displayName, path);
			}
 
        	public InstallPackage[] newArray(int size) {
            	return new InstallPackage[size];
        	}
    	};
	}

	public RomInstallQueue(Activity act) {
		this(act, AndroidView.getRootView(act));
	}
	
	public RomInstallQueue(Context context, ViewGroup root) {
		super(context, root);
		initialize();
	}
	
	/**
	 * The layout is inflated without attaching it to root, and the inflated view becomes this
	 * view's root.
	 */
	public RomInstallQueue(Activity act, LayoutInflater inflater, ViewGroup root) {
		this(act, (ViewGroup) inflater.inflate(R.layout.rom_install_queue, root, false));
	}

	/**
	 * Header widgets are looked up on mListViewHeader, not on the root. The list, Add ZIP and
	 * Install bars are looked up on the root. Must run before the other initialize steps, which
	 * use these fields.
	 */
	private void findViews() {
		mInflater = LayoutInflater.from(getContext());
		mListViewHeader = mInflater.inflate(R.layout.rom_install_queue_header, null, false);
		
		mLayoutBackupRom = (RelativeLayout) mListViewHeader.findViewById(R.id.ll_backup_rom);
		mLayoutWipeData = (RelativeLayout) mListViewHeader.findViewById(R.id.ll_wipe_data);
		mTextBackupRom = (TextView) mListViewHeader.findViewById(R.id.title_backup_rom);
		mTextWipeData = (TextView) mListViewHeader.findViewById(R.id.title_wipe_data);
		mTitleRomPreInstallation = (TextView) mListViewHeader.findViewById(R.id.title_preinstall);
		mTitleInstallQueue = (TextView) mListViewHeader.findViewById(R.id.title_install_queue);
		mSwitchBackupRom = (Switch) mListViewHeader.findViewById(R.id.switch_backup);
		mSwitchWipeData = (Switch) mListViewHeader.findViewById(R.id.switch_wipe);
		mTutorialText = (TextView) mListViewHeader.findViewById(R.id.tutorial_text);
		
		mListView = (DragSortListView) findViewById(android.R.id.list);
		mLayoutAddZip = (LinearLayout) findViewById(R.id.ll_add_zip);
		mLayoutInstall = (LinearLayout) findViewById(R.id.ll_install);
		
		mRobotoLight = Font.getRobotoLight(getAssets());
		mRobotoRegular = Font.getRobotoRegular(getAssets());
	}
	
	private String getTutorialText() {
		return "<font color=\"#888888\">You don't have any <strong>ZIP</strong>s listed to install.<br>" +
				"Click on <strong><b><font color=\"#dbdbdb\">'ADD ZIP'</font></b></strong> to start.</font>";
	}
	
	private void initializeBottomBar() {
		mLayoutAddZip.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				showDownloadsDialog();
				return true;
			}
		});
		
		mLayoutAddZip.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showAddZipQuickAction();
			}
		});

		// Install: an empty queue only shows a notice. Otherwise each queued path is mapped
		// through RomUtils.getInstallPath into an array taken at click time, so later queue edits
		// do not change this install. If no recovery is saved, or the "picked_recovery" flag is
		// unset, the user is asked to pick one first and the install runs from that callback.
		mLayoutInstall.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final RomPrefs prefs = new RomPrefs(getContext());
				final String currentRecovery = prefs.getCurrentRecovery();
				final boolean backup = mSwitchBackupRom.isChecked();
				final boolean wipe = mSwitchWipeData.isChecked();
				int size = mInstallPackages.size();
				if (size == 0) {
					AppMsg msg = AppMsg.makeText(getActivity(), "PLEASE ADD ZIPS FIRST", AppMsg.STYLE_INFO);
					msg.setDuration(AppMsg.LENGTH_LONG);
					msg.setParent(getRootView());
					msg.show();
				} else {
					final String[] zips = new String[size];
					for (int i = 0; i < size; i++) {
						zips[i] = RomUtils.getInstallPath(mInstallPackages.get(i).path);
					}
					if (currentRecovery == null || !prefs.getBoolean("picked_recovery", false)) {
						prefs.pickRecovery(new RomPrefs.PickRecoveryListener() {
							@Override public void onPicked(String recovery) {
								mRomInstaller.installZips(recovery, backup, wipe, false, zips);
							}
						}, -1);
					} else
						mRomInstaller.installZips(currentRecovery, backup, wipe, false, zips);
				}
			}
		});
	}
	
	private void initializeDragSortListView() {
		mListView.setVerticalScrollBarEnabled(false);

		DragSortController controller = new DragSortController(mListView);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		// Dragging starts as soon as the handle is touched, and items are removed by flinging them
		// sideways.
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);
		
		mListView.setFloatViewManager(controller);
		mListView.setOnTouchListener(controller);
		mListView.setDragEnabled(true);
		mListView.setDividerHeight(0);
		mListView.setDropListener(mDropListener);
		mListView.setRemoveListener(mRemoveListener);
		
		mListView.setDividerHeight(convertDpToPx(3.0f));
		// Shows a file info dialog for the clicked ZIP. Any exception, including an out-of-range
		// index, is caught and shown in an error dialog instead.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// position 0 is the list header
					final InstallPackage ip = mInstallPackages.get(position - 1);
					final File f = new File(ip.path);
					StringBuilder msg = new StringBuilder();
					msg.append("<b><font color=\"#0099cc\">PATH:</font></b> <small>"+f.getAbsolutePath());
					msg.append("</small><br><br>");
					msg.append("<b><font color=\"#0099cc\">SIZE:</font></b> <small>"+FileUtil.formatFileSize(f.length()));
					msg.append("</small><br><br>");
					msg.append("<b><font color=\"#0099cc\">DATE:</font></b> <small>"+FileListAdapter.DATE_FORMAT.format(f.lastModified()));
					msg.append("</small><br><br>");
					// The checksum is computed over the whole file before the dialog opens.
					msg.append("<b><font color=\"#0099cc\">MD5Sum:</font></b> <small>"+MD5Checksum.getMD5Checksum(f.getAbsolutePath()));
					msg.append("</small><br><br>");
					msg.append("<b><font color=\"#0099cc\">INSTALL PATH:</font></b> <small>"+RomUtils.getInstallPath(f.getAbsolutePath()));
					EasyDialog dialog = new EasyDialog.Builder(mContext, EasyDialog.THEME_JB)
						.setIcon(R.drawable.ic_file_zip)
						.setTitle(ip.displayName)
						.setMessage(msg.toString())
						.setNegativeButton("Remove", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface di, int pos) {
								di.dismiss();
								// Removes this exact instance, found by identity, so a duplicate
								// entry with the same path stays in the queue.
								mInstallPackages.remove(ip);
								notifyDataSetChanged();
							}
						})
						.setPositiveButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
						.create();
					// The message is set again as spanned HTML after create() so that the font and
					// bold tags render instead of showing as raw text.
					dialog.getMessageText().setText(Html.fromHtml(msg.toString()), TextView.BufferType.SPANNABLE);
					dialog.show();
				} catch (Exception e) {
					new EasyDialog.Builder(mContext)
						.setTitle("ERROR")
						.setIcon(R.drawable.ic_action_warning)
						.setMessage("EXCEPTION:\n\n"+e.getMessage())
						.show();
				}
			}
		});
		// One MessageBar per view, so a new removal replaces the pending undo (see clearMessages
		// in mRemoveListener).
		mMessageBar = new MessageBar(getActivity());
		mMessageBar.setOnClickListener(mOnMessageClickListener);
	}
	
	private void initializeHeaderView() {
		final String off = getString(R.string.db_no).toUpperCase();
		final String on = getString(R.string.db_yes).toUpperCase();

		mSwitchBackupRom.setTextOn(on);
		mSwitchBackupRom.setTextOff(off);
		
		mSwitchWipeData.setTextOn(on);
		mSwitchWipeData.setTextOff(off);
		
		mTitleRomPreInstallation.setTypeface(mRobotoRegular, Typeface.BOLD);
		mTitleInstallQueue.setTypeface(mRobotoRegular, Typeface.BOLD);
		
		mSwitchBackupRom.setTypeface(mRobotoLight);
		mSwitchWipeData.setTypeface(mRobotoLight);
		mTextBackupRom.setTypeface(mRobotoLight);
		mTextWipeData.setTypeface(mRobotoLight);
		mTutorialText.setTypeface(mRobotoLight);
		
		// Tapping anywhere on the row flips its switch, so the whole row acts as the toggle.
		mLayoutBackupRom.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				mSwitchBackupRom.setChecked(!mSwitchBackupRom.isChecked());
			}
		});
		
		mLayoutWipeData.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				mSwitchWipeData.setChecked(!mSwitchWipeData.isChecked());
			}
		});
		
		// The header is added during construction, before any setAdapter call, which older
		// ListView versions require.
		mListView.addHeaderView(mListViewHeader);
	}
	
	/**
	 * Refreshes the list and shows the tutorial text only when the queue exists and is empty.
	 * While mInstallPackages is still null the tutorial stays hidden.
	 */
	private void notifyDataSetChanged() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		if (mInstallPackages != null && mInstallPackages.isEmpty()) {
			mTutorialText.setText(Html.fromHtml(getTutorialText()));
			mTutorialText.setVisibility(View.VISIBLE);
		} else {
			mTutorialText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * from and to are queue indices. Removing first shifts the later items down, so inserting at
	 * "to" leaves the item exactly there. For example, [A,B,C] with drop(0,2) becomes [B,C] and
	 * then [B,C,A]. The item count does not change, so the tutorial text is left as it is and only
	 * the adapter is refreshed.
	 */
	private DragSortListView.DropListener mDropListener = new DragSortListView.DropListener() {
		@Override public void drop(int from, int to) {
			if (from != to) {
				InstallPackage item = (InstallPackage) mAdapter.getItem(from);
				mInstallPackages.remove(item);
				mInstallPackages.add(to, item);
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * The item and its index are saved in a Bundle before removal so that the MessageBar can
	 * return them to mOnMessageClickListener for undo. clearMessages drops any earlier undo before
	 * the new one is shown.
	 */
	private DragSortListView.RemoveListener mRemoveListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			InstallPackage item = (InstallPackage) mAdapter.getItem(which);
			Bundle bundle = new Bundle();
			bundle.putParcelable("install_package", item);
			bundle.putInt("position", which);
			mInstallPackages.remove(item);
			notifyDataSetChanged();
			mMessageBar.clearMessages();
			mMessageBar.show("Removed " + item.displayName, "UNDO",
					R.drawable.ic_messagebar_undo, bundle);
		}
	};
	
	private void showAddZipQuickAction() {
		QuickAction3D qa = new QuickAction3D(getContext());

		ActionItem filepicker = new ActionItem();
		filepicker.setIcon(getContext().getResources().getDrawable(R.drawable.ic_action_folder_open));
		filepicker.setTitle(R.string.file_picker);
		qa.addActionItem(filepicker);
		
		ActionItem downloads = new ActionItem();
		downloads.setIcon(getContext().getResources().getDrawable(R.drawable.ic_action_download));
		downloads.setTitle(R.string.downloads);
		qa.addActionItem(downloads);
		
		ActionItem search = new ActionItem();
		search.setIcon(getContext().getResources().getDrawable(R.drawable.ic_action_search));
		search.setTitle(R.string.find_zips);
		qa.addActionItem(search);
		
		qa.show(mLayoutAddZip);
		// pos follows the order the items were added above: 0 is the file picker, 1 the downloads,
		// 2 the search.
		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (pos) {
				
				case 0:
					FilePickerDialog.FilePickListener fpl = new FilePickerDialog.FilePickListener() {
						@Override public void onPicked(FilePickerDialog fpd, View v, File zip) {
							// A file that is not a valid ZIP leaves the picker open and shows the
							// alert inside the picker's own view.
							if (!FileUtil.isValidZip(zip.getAbsolutePath())) {
								AppMsg msg = AppMsg.makeText(getActivity(), "Invalid ZIP file", AppMsg.STYLE_ALERT);
								msg.setParent(fpd.getRootView());
								msg.show();
								return;
							}
							final InstallPackage ip = new InstallPackage(zip.getAbsolutePath());
							fpd.mCloseListener.onClose();
							mInstallPackages.add(ip);
							notifyDataSetChanged();
						}
					};
					FilePickerDialog.pick(getContext(), Root.getSdcardPath(), fpl, false,
							new RomPrefs(getContext()).getFilePickerExtensions());
					break;
					
				case 1:
					showDownloadsDialog();
					break;

				case 2:
					findFlashableZips();
					break;
				}
			}
		});
	}
	
	/**
	 * Loads finished downloads on a worker thread and lists only those whose file still exists on
	 * disk. The dialog work is posted through sHandler, and the progress dialog is dismissed there
	 * in every case. A long press on Add ZIP also opens this.
	 */
	private void showDownloadsDialog() {
		final EasyDialog progressDialog = new EasyDialog.Builder(getContext())
			.setMessage(R.string.please_wait)
			.show();
		new Thread() {
			@Override public void run() {
				Looper.prepare();
				final List<DownloadDatabase.DownloadDatabaseInfo> downloads = DownloadDatabase
						.getDownloads(new DownloadDatabase(getContext()), "FINISHED");
				final Drawable zipIcon = getContext().getResources().getDrawable(R.drawable.ic_file_zip);
				final List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
				for (DownloadDatabase.DownloadDatabaseInfo dldbi : downloads) {
					File tmp = new File(dldbi.dlPath);
					if (tmp.exists()) {
						EasyDialog.ListItem li = new EasyDialog.ListItem(zipIcon, dldbi.name);
						li.data = dldbi;
						li.checked = false;
						items.add(li);
					}
				}
				sHandler.post(new Runnable() {
					@Override public void run() {
						progressDialog.dismiss();
						if (items.isEmpty()) {
							AppMsg msg = AppMsg.makeText(getActivity(), "NO DOWNLOADS FOUND", AppMsg.STYLE_INFO);
							msg.setDuration(AppMsg.LENGTH_LONG);
							msg.setParent(getRootView());
							msg.show();
						} else {
							final EasyDialog dialog = new EasyDialog.Builder(getContext())
								.setTitle(R.string.downloads)
								.setIcon(R.drawable.ic_action_download)
								.setMultiChoiceItems(items, new DialogInterface.OnMultiChoiceClickListener() {
									// Empty on purpose: the OK handler reads each ListItem's
									// checked flag, not these events.
									@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {}
								})
								.setNegativeButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
								.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
									// Appends every checked download in list order and does not
									// check for paths already queued, then refreshes once.
									@Override public void onClick(DialogInterface dialog, int which) {
										for (EasyDialog.ListItem item : items) {
											if (item.checked) {
												DownloadDatabase.DownloadDatabaseInfo dldbi = (DownloadDatabase.DownloadDatabaseInfo) item.data;
												InstallPackage ip = new InstallPackage(dldbi.dlPath);
												mInstallPackages.add(ip);
											}
										}
										notifyDataSetChanged();
										dialog.dismiss();
									}
								})
								.create();
							dialog.getTitleIcon().setColorFilter(getContext().getResources()
									.getColor(R.color.holo));
							dialog.show();
						}
					}
				});
			}
		}.start();
	}
		
	/**
	 * Runs a root find for "*.zip" under the sdcard path on a worker thread, keeps those RomUtils
	 * accepts as flashable, sorts them by name, and offers them in a FileBrowser dialog. The
	 * progress dialog can be closed only through its cancel button, which sets mCancelSearch.
	 */
	public void findFlashableZips() {
		mCancelSearch = false;
		final EasyDialog progressDialog = new EasyDialog.Builder(mContext)
		.setTitle(R.string.please_wait)
		.setCancelable(false)
		.setCanceledOnTouchOutside(false)
		.setMessage("Finding flashable ZIPs...")
		.setIndeterminateHorizontalProgress(getString(R.string.loading))
		.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				mCancelSearch = true;
				dialog.dismiss();
			}
		})
		.show();
		new Thread() {
			@Override public void run() {
				Looper.prepare();
				
				// The flag is reset before the dialog is shown, so a cancel pressed before this
				// thread starts is kept.
				final List<File> zips = RootCommands.find(mContext, Root.getSdcardPath(), "*.zip");
				final List<FileInfo> flashableZips = new ArrayList<FileInfo>();
				for (File f : zips) {
					if (RomUtils.isFlashableZip(f.getAbsolutePath())) {
						// A file whose FileInfo cannot be built is skipped without notice.
						try {
							flashableZips.add(new FileInfo(f.getAbsolutePath()));
						} catch (Exception e) {}
						// Cancellation is checked only after each flashable match, after the sort,
						// and once more on the UI thread, so a cancelled search never opens the
						// results dialog.
						if (mCancelSearch) return;
					}
				}

				Collections.sort(flashableZips, new FileInfo.FileNameComparator());
				if (mCancelSearch) return;
				
				sHandler.post(new Runnable() {
					@Override public void run() {
						if (mCancelSearch) return;
						progressDialog.dismiss();
						if (flashableZips.isEmpty()) {
							Toast.makeText(mContext, "No flashable ZIPs found on your SDcard", Toast.LENGTH_LONG).show();
						} else {
							ViewGroup vg = (ViewGroup) LayoutInflater.from(mContext)
									.inflate(R.layout.dialog_file_picker, null, false);
							final FileBrowser browser = new FileBrowser(mContext, vg);
							browser.setShowDirectoryButtons(false);
							browser.updateListView(flashableZips, "", false);
							final EasyDialog fileDialog = new EasyDialog.Builder(mContext)
								.setIcon(R.drawable.ic_action_folder_open)
								.setTitle("Flashable Zips")
								.setView(browser.getRootView())
								.setNegativeButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
								.create();
							// The title icon is tinted only on API 8 (FROYO) and later.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) fileDialog.getTitleIcon().setColorFilter(0xFF0099CC);
							browser.setFilePickListener(new FileBrowser.FilePickListener() {
								// Picking one file queues it and closes the dialog, so each search
								// adds at most one ZIP.
								@Override public void onPicked(FileBrowser b, View v, FileInfo file) {
									InstallPackage ip = new InstallPackage(file.path);
									mInstallPackages.add(ip);
									notifyDataSetChanged();
									fileDialog.dismiss();
								}
							});

							browser.setCloseListener(new FileBrowser.CloseListener() {
								@Override public void onClose() {
									fileDialog.dismiss();
								}
							});
							fileDialog.show();
						}
					}
				});
			}
		}.start();

	}
	
	/**
	 * Reads mInstallPackages directly and holds no copy, so any change to the queue must be
	 * followed by notifyDataSetChanged.
	 */
	class ListAdapter extends BaseAdapter {

		class ViewHolder {
			TextView titleText;
		}

		@Override
		public int getCount() {
			return mInstallPackages.size();
		}

		@Override
		public Object getItem(int position) {
			return mInstallPackages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// InstallPackage keeps Object's hashCode, so an id follows the instance and not its
			// position or path.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position,  View convertView, ViewGroup parent) {
			InstallPackage item = (InstallPackage) getItem(position);
			View v = convertView;
			// A new row is inflated only when no recycled view is given, and its ViewHolder saves
			// the later findViewById.
			if (v == null) {
				v = mInflater.inflate(R.layout.list_item_handle_right, null);
				ViewHolder holder = new ViewHolder();
				holder.titleText = (TextView) v.findViewById(R.id.text);
				v.setTag(holder);
			}

			Object tag = v.getTag();
			if (tag instanceof ViewHolder) {
				ViewHolder holder = (ViewHolder) tag;
				holder.titleText.setText(item.displayName);
				holder.titleText.setTypeface(mRobotoLight);
			}
			return v;
		}
	}
	
	/**
	 * Order matters: findViews fills the fields that the next three steps use, and mRomInstaller
	 * must exist before the Install button can be pressed.
	 */
	protected void initialize() {
		mRomInstaller = new RomInstaller(getContext());
		mRomInstaller.connectToRomManager();
		findViews();
		initializeHeaderView();
		initializeDragSortListView();
		initializeBottomBar();
	}
	
	/**
	 * Must be called by the owner to let RomInstaller release its connection, because this view
	 * has no lifecycle of its own.
	 */
	public void onDestroy() {
		if (mRomInstaller != null)
			mRomInstaller.onDestroy();
	}
	
	/**
	 * Replaces any queue with a new empty one and a new adapter, so the tutorial text appears.
	 * Returns this for chaining.
	 */
	public RomInstallQueue setAdapter() {
		mInstallPackages = new ArrayList<InstallPackage>();
		mAdapter = new ListAdapter();
		mListView.setAdapter(mAdapter);
		notifyDataSetChanged();
		return this;
	}
	
	public RomInstallQueue setAdapter(InstallPackage... installPackages) {
		mInstallPackages = new ArrayList<InstallPackage>();
		// Copied into an ArrayList because Arrays.asList is fixed-size, and the queue must grow
		// and shrink.
		mInstallPackages.addAll(Arrays.asList(installPackages));
		mAdapter = new ListAdapter();
		mListView.setAdapter(mAdapter);
		notifyDataSetChanged();
		return this;
	}

}
