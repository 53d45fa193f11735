package com.valdaza.apps.app.manager.backup;

import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.UserDictionary;

import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Where the phone data is exported to, and the kinds of data by their export id.
 */
public class BackupConsts {

	public static final String DIR = AppUtils.DEFAULT_BACKUP_DIR + "/Phone_Data";

	/** The export ids 1 to 8 index these; the file of an id is NAMES[id] + "_export.xml" */
	public static final String[] NAMES = { null, "bookmarks", "calllogs", "messages", "userdictionary",
			"playlists", "settings", null, "contacts" };

	public static final Uri[] URIS = { null, Uri.parse("content://browser/bookmarks"), CallLog.Calls.CONTENT_URI,
			Uri.parse("content://sms"), UserDictionary.Words.CONTENT_URI,
			MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, Settings.System.CONTENT_URI, null,
			ContactsContract.Data.CONTENT_URI };

}
