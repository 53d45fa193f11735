package com.valdaza.apps.filebrowser;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.liberty.toolboxprp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a FileBrowser: icon, name, size and date of each FileInfo.
 */
public class FileListAdapter extends BaseAdapter {

	/**
	 * "hh" gives hours 1 to 12, followed by the AM/PM marker.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"MMM dd, yyyy hh:mm:ss a");

	private Context mContext;
	private List<FileInfo> mFiles = new ArrayList<FileInfo>();

	public FileListAdapter(Context context) {
		mContext = context;
	}

	public void setFiles(List<FileInfo> files) {
		mFiles = files;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public FileInfo getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = LayoutInflater.from(mContext).inflate(
				R.layout.list_item_file_detailed, parent, false);
		FileInfo file = mFiles.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		if (file.isDirectory) icon.setImageResource(R.drawable.ic_folder_normal);
		else if (file.filename.toLowerCase().endsWith(".zip"))
			icon.setImageResource(R.drawable.ic_file_zip);
		else icon.setImageResource(R.drawable.ic_file_regular);
		((TextView) convertView.findViewById(R.id.file_name)).setText(file.filename);
		((TextView) convertView.findViewById(R.id.file_info)).setText(file.isDirectory ? ""
				: Formatter.formatFileSize(mContext, file.size));
		((TextView) convertView.findViewById(R.id.file_date)).setText(
				DATE_FORMAT.format(file.lastModified));
		return convertView;
	}
}
