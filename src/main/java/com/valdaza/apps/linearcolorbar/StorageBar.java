package com.valdaza.apps.linearcolorbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.liberty.toolboxprp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Linear colour bar drawn into the root view's R.id.linear_colorbar group. It shows the space the
 * listed items use (apps, or processes for memory), the rest of the used space and the free space
 * of one storage or of the RAM, with a label line under it.
 */
public class StorageBar {

	public enum StorageBarType {
		Internal_Storage_Bar, External_Storage_Bar, System_Storage_Bar, Memory_Storage_Bar
	}

	private static final int[] COLORS = { 0xff0099cc, 0xffff8800, 0xff99cc00 };

	private Context mContext;
	private StorageBarType mType;
	private BarView mBar;
	private TextView mLabel;

	public StorageBar(Context context, ViewGroup rootView, StorageBarType type) {
		mContext = context;
		mType = type;
		ViewGroup container = (ViewGroup) rootView.findViewById(R.id.linear_colorbar);
		container.removeAllViews();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mBar = new BarView(context);
		mLabel = new TextView(context);
		mLabel.setTextSize(12f);
		layout.addView(mBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (12 * context.getResources().getDisplayMetrics().density)));
		layout.addView(mLabel);
		container.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** The mount point the bar measures, or /proc/meminfo for the memory bar. */
	public String getPath() {
		switch (mType) {
			case External_Storage_Bar: return Environment.getExternalStorageDirectory().getPath();
			case System_Storage_Bar: return Environment.getRootDirectory().getPath();
			case Memory_Storage_Bar: return "/proc/meminfo";
			default: return Environment.getDataDirectory().getPath();
		}
	}

	public StorageBarType getStorageBarType() {
		return mType;
	}

	public void setStorageBarType(StorageBarType type) {
		mType = type;
	}

	public void hideStorageChartLabel() {
		mLabel.setVisibility(View.GONE);
	}

	public void showStorageChartLabel() {
		mLabel.setVisibility(View.VISIBLE);
	}

	public boolean isStorageChartLabelVisible() {
		return mLabel.getVisibility() == View.VISIBLE;
	}

	/** @param used bytes the listed apps take on this storage */
	public void updateStorageUsage(long used) {
		File file = new File(getPath());
		long total = file.getTotalSpace();
		setUsage("Apps", used, total, file.getUsableSpace());
	}

	/** @param used bytes of RAM the listed processes take */
	public void updateMemoryUsage(long used) {
		long total = 0, free = 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\\s+");
				if (fields.length < 2) continue;
				long bytes = Long.parseLong(fields[1]) * 1024;
				if (fields[0].equals("MemTotal:")) total = bytes;
				else if (fields[0].equals("MemFree:") || fields[0].equals("Buffers:")
						|| fields[0].equals("Cached:")) free += bytes;
			}
			reader.close();
		} catch (IOException e) {
		} catch (NumberFormatException e) {
		}
		setUsage("Processes", used, total, free);
	}

	private void setUsage(String usedLabel, long used, long total, long free) {
		long other = Math.max(0, total - free - used);
		mBar.setValues(new long[] { used, other, free });
		mLabel.setText(usedLabel + ": " + Formatter.formatShortFileSize(mContext, used) + "   Other: "
				+ Formatter.formatShortFileSize(mContext, other) + "   Free: "
				+ Formatter.formatShortFileSize(mContext, free));
	}

	private static class BarView extends View {

		private Paint mPaint = new Paint();
		private long[] mValues = new long[0];

		BarView(Context context) {
			super(context);
		}

		void setValues(long[] values) {
			mValues = values;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			long sum = 0;
			for (long v : mValues) sum += v;
			if (sum <= 0) return;
			float x = 0;
			for (int i = 0; i < mValues.length; i++) {
				float w = getWidth() * (float) mValues[i] / sum;
				mPaint.setColor(COLORS[i]);
				canvas.drawRect(x, 0, x + w, getHeight(), mPaint);
				x += w;
			}
		}
	}
}
