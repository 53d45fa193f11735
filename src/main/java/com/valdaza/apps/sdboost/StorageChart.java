/*
 * Charts how a directory's space splits among its entries. drawChart lists the entries on a worker
 * thread, keeping each listing per directory, then posts to the main thread, which refills
 * mFileStats and runs mDrawChart to build the pie and bind the list. Tapping a directory row
 * charts that directory, and tapping the row for the current directory climbs to its parent. Slice
 * colors are stored per path so list rows can show the matching swatch. mFile, the color map, the
 * cache and the handler are static and shared by every instance.
 */
package com.valdaza.apps.sdboost;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.sdboost.FileStatHelper.FileStat;
import com.valdaza.apps.views.AndroidView;
import com.valdaza.apps.views.PieChartView;
import com.jrummyapps.sdbooster.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StorageChart extends AndroidView {
	
	private static final int[] PIE_CHART_COLORS = { -12680238, -16731290,
			-75392, -81937, -98176, -16745145, -98081,
			-6684928, -13312, -78657, -6750055, -1703834,
			-68992, -3342720, -9719296, -16724992, -4882178,
			-13827989, -39424, -14417813, -8323384 };
	
	/**
	 * Directory charted most recently; the click handler and the row binder compare paths with it
	 * to find the row that stands for the current directory.
	 */
	private static File mFile;
	
	/**
	 * Must run on the main thread after mFileStats is filled, because it replaces the chart views
	 * and rebinds the list.
	 */
	private Runnable mDrawChart = new Runnable() {
		public void run() {
			List<Object[]> graphValues = new ArrayList<Object[]>();

			long totalSize = 0;
			
			for (FileStat stat : mFileStats)
				totalSize += stat.bytes;
			
			for (int i = 0; i < mFileStats.size(); i++) {
				final FileStat fileStat = mFileStats.get(i);
				// The color is picked by list position before sorting and stored by path, so a
				// slice and its list row keep the same color after the sort reorders the slices.
				final int color = PieChartView.getNextColor(i);
				// Each entry's share of the total, for example 250 of 1000 bytes gives 25.0.
				final double percent = ((double) fileStat.bytes / (double) totalSize) * 100d;
				mColorMap.put(fileStat.file.getPath(), color);
				graphValues.add(new Object[] { fileStat.bytes, percent, color });
			}
			
			// Largest entries first
			Collections.sort(graphValues, new Comparator<Object[]>() {
				@Override
				public int compare(Object[] lhs, Object[] rhs) {
					// Element 0 holds the boxed long byte count added above, so these casts depend
					// on that layout.
					long mLhsBytes = (Long) lhs[0], mRhsBytes = (Long) rhs[0];
					if (mLhsBytes > mRhsBytes)
						return -1;
					else if (mLhsBytes < mRhsBytes)
						return 1;
					return 0;
				}
			});
			
			// Side of the square chart: 160dp by default, or the container's height once it has
			// been laid out.
			int height = (int) convertDpToPixel(160, mContext);
			if (mStorageChart.getHeight() != 0)
				height = mStorageChart.getHeight();
			
			Bitmap mBitmap = Bitmap.createBitmap(height, height,
					Bitmap.Config.RGB_565);
			
			PieChartView graph = new PieChartView(mContext);
			
			// Clears the previous chart so repeated draws don't stack pie views.
			mStorageChart.removeAllViews();
			
			for (int i = 0; i < graphValues.size(); i++) {
				double percent = (Double) graphValues.get(i)[1];
				int color = (Integer) graphValues.get(i)[2];
				graph.addSlice(percent, color);
			}
			
			ImageView mImage = new ImageView(mContext);
			graph.setLayoutParams(new ViewGroup.LayoutParams(height, height));
			mImage.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mImage.setBackgroundColor(Color.TRANSPARENT);
			mImage.setImageBitmap(mBitmap);
			
			mStorageChart.addView(graph);
			
			// The list keeps the order of mFileStats; only the slices are sorted.
			mAdapter.setListItems(mFileStats);
			
			mListView.setAdapter(mAdapter);
			
			mStorageChart.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);
			// Undoes the loading state that drawChart set.
			mProgressLayout.setVisibility(View.GONE);
		}
	};
	
	private FileStatAdapter mAdapter = new FileStatAdapter(mContext);
	private static HashMap<String, Integer> mColorMap = new HashMap<String, Integer>();
	private ListView mListView;
	private LinearLayout mProgressLayout;
	private LinearLayout mStorageChart;
	/**
	 * Created when the class first loads and bound to that thread's looper; the posts below rely
	 * on it being the main thread.
	 */
	private static Handler mHandler = new Handler();
	private List<FileStat> mFileStats;
	
	/**
	 * Listings keyed by directory. Each directory is scanned once, and later draws of it reuse the
	 * stored list while the class stays loaded.
	 */
	private static HashMap<File, List<FileStat>> mFileStatCache = new HashMap<File, List<FileStat>>();
	
	public StorageChart(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(
				android.R.id.content).getRootView());
	}
	
	public StorageChart(Context context, ViewGroup rootView) {
		super(context, rootView);
		mListView = (ListView) rootView.findViewById(R.id.chart_list);
		mProgressLayout = (LinearLayout) rootView.findViewById(R.id.progress_layout);
		mStorageChart = (LinearLayout) rootView.findViewById(R.id.chart);
		mFileStats = new ArrayList<FileStat>();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FileStat fileStat = mAdapter.getItem(position);
				if (fileStat.file.isDirectory()) {
					// The row whose path equals the charted directory is the "Parent Folder" row,
					// so tapping it moves up one level.
					if (fileStat.file.getPath().equals(mFile.getPath())) {
						final File parentFile = fileStat.file.getParentFile();
						drawChart(parentFile);
					} else
						drawChart(fileStat.file);
				}
			}
		});
	}
	
	/**
	 * Draws the pie chart.
	 * 
	 * @param file the directory to chart
	 */
	public void drawChart(final File file) {
		// Set before the scan starts so rows and clicks compare against the new directory.
		mFile = file;
		
		mProgressLayout.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		
		new Thread() {
			public void run() {
				Looper.prepare();
				
				// The shared list is refilled on the main thread, where the adapter reads it.
				
				List<FileStat> fileStats = mFileStatCache.get(file);
				
				if (fileStats == null) {
					fileStats = new ArrayList<FileStat>();
					
					// The root has no parent, so no "Parent Folder" row is added there and the
					// chart cannot climb above it. The entry holds the directory itself, which
					// later code recognizes by path.
					if (file.getParent() != null) {
						FileStat parentDir = new FileStat();
						parentDir.file = file;
						fileStats.add(parentDir);
					}
					
					fileStats.addAll(FileStatHelper.getFileStats(mContext, file));
					
					mFileStatCache.put(file, fileStats);
				}
				
				final List<FileStat> result = fileStats;
				
				mHandler.post(new Runnable() {
					public void run() {
						mFileStats.clear();
						// Copies rather than aliasing, so clearing mFileStats on the next draw
						// never empties the cached list.
						mFileStats.addAll(result);
						mDrawChart.run();
					}
				});
			}
		}.start();
	}
	
	private static class FileStatAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<FileStat> mItems;
		
		public FileStatAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Keeps the caller's list itself; with mFileStats, later refills change what the adapter
		 * shows.
		 */
		public void setListItems(List<FileStat> list) {
			mItems = list;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public FileStat getItem(int pos) {
			return mItems.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_file_stat, null);
				holder = new ViewHolder();
				holder.mColor = (ImageView) convertView
						.findViewById(R.id.series_color);
				holder.mName = (TextView) convertView.findViewById(R.id.name);
				holder.mSize = (TextView) convertView.findViewById(R.id.size);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// An out-of-range position returns no view instead of throwing.
			if (position >= mItems.size()) {
				Log.d("IconicListAdapter", "position out of range in adapter");
				return null;
			}
			holder.setItem(mItems.get(position));
			return convertView;
		}
		
		public class ViewHolder {
			private ImageView mColor;
			private TextView mName;
			private TextView mSize;
			private void setItem(FileStat fileStat) {
				// Matches the current-directory entry added by drawChart and shows it as the way
				// up, with a back icon and no size.
				if (fileStat.file.getPath().equals(mFile.getPath())) {
					mName.setText("Parent Folder");
					mSize.setText("");
					mColor.setBackgroundResource(R.drawable.fb_back);
				} else {
					String fileName = fileStat.file.getName();
					if (fileStat.file.isDirectory())
						fileName += "/";
					mName.setText(fileName);
					mSize.setText(fileStat.fileSize);
					
					Object obj = mColorMap.get(fileStat.file.getPath());
					
					// The color comes from the map that mDrawChart filled for the same path.
					if (obj != null && obj instanceof Integer) {
						int color = (Integer) obj;
						mColor.setBackgroundColor(color);
					}
				}
			}
		}
	}
}
