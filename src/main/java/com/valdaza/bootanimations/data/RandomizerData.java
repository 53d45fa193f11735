/*
 * Loads the boot animations saved for the randomizer from RandomBootsDatabase on a background
 * thread. Rows whose file no longer exists are deleted from the database and skipped. The rest are
 * sorted with ServerData.BootComparator and handed to mHandler, which binds them to the list or
 * shows the empty-state instructions. load must run first, because it creates the database, list,
 * adapter and views that the thread, handler and click listener use. Tapping a row opens
 * BootAnimationActions in randomizer mode.
 */
package com.valdaza.bootanimations.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.bootanimations.actions.BootAnimationActions;
import com.valdaza.bootanimations.adapters.BootListAdapter;
import com.valdaza.bootanimations.db.RandomBootsDatabase;
import com.valdaza.bootanimations.types.BootAnimation;
import com.jrummyapps.bootanimations.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RandomizerData {

	private static final String TAG = "RandomzierData";
	private Context mContext;
	private ViewGroup mRootView;

	public static final String KEY_RANDOMIZE_ENABLED = "ba_randomize_enabled";
	public static final String KEY_NEXT_BOOT_ID = "ba_next_boot_id";

	private List<BootAnimation> mBootAnims;
	public BootListAdapter mAdapter;

	private RandomBootsDatabase mDatabase;

	private LinearLayout mEmptyListLayout;
	private ListView mListView;
	private ProgressBar mListViewProgress;
	private TextView mListViewText;

	public RandomizerData(Context context, ViewGroup rootView) {
		this.mContext = context;
		this.mRootView = rootView;
	}

	private void loadList() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mDatabase.open(false);
				Cursor cursor = mDatabase.fetchAll();
				// An empty table still sends LOAD_LIST, so the empty-state instructions appear
				// instead of a blank list.
				if (cursor.getCount() == 0) {
					cursor.close();
					mDatabase.close();
					mHandler.sendEmptyMessage(LOAD_LIST);
					return;
				}
				cursor.moveToFirst();
				do {
					// columns: id, icon, name, file path
					int id = cursor.getInt(RandomBootsDatabase.INDEX_ROWID);
					byte[] data = cursor.getBlob(RandomBootsDatabase.INDEX_ICON);
					String name = cursor.getString(RandomBootsDatabase.INDEX_NAME);
					String filePath = cursor.getString(RandomBootsDatabase.INDEX_PATH);
					// The icon blob is decoded at full size (inSampleSize 1), with a 12 * 1024 =
					// 12288 byte scratch buffer for decoding.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					options.inPurgeable = true;
					options.inDither = false;
					options.inInputShareable = true;
					options.inTempStorage = new byte[12 * 1024];
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,
							data.length, options);
					BitmapDrawable icon = new BitmapDrawable(mContext.getResources(),
							bmp);
					File boot = new File(filePath);
					// A missing file removes its row from the database, so it stops being offered.
					// Its icon was already decoded but is discarded.
					if (!boot.exists()) {
						Log.i(TAG, "Removed " + name
								+ " from randomizer. (DOESN'T EXISTS!)");
						mDatabase.deleteBootAnimation(id);
					} else {
						BootAnimation anim = new BootAnimation();
						anim.setName(name);
						anim.setIcon(icon);
						// The file path doubles as the summary, so each row shows where its
						// animation lives.
						anim.setSummary(filePath);
						anim.setPath(filePath);
						anim.setId(id);
						anim.setDownloadStatus(BootAnimation.DownloadStatus.Downloaded);
						mBootAnims.add(anim);
					}
				} while (cursor.moveToNext());
				cursor.moveToFirst();
				cursor.close();
				mDatabase.close();
				// Sorting happens after the cursor and database are closed and before the main
				// thread is notified, so the list is shown already ordered.
				Collections.sort(mBootAnims, new ServerData.BootComparator());
				mHandler.sendEmptyMessage(LOAD_LIST);
			}
		}.start();
	}

	/**
	 * Created while this object is constructed, so messages arrive on the looper of the
	 * constructing thread, and the list and views are touched only there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_LIST:
				// The adapter gets its own copy, so it no longer shares a list with mBootAnims.
				List<BootAnimation> bootAnims = new ArrayList<BootAnimation>();
				bootAnims.addAll(mBootAnims);
				mAdapter.setListItems(bootAnims);
				mListView.setAdapter(mAdapter);
				setEmptyList(bootAnims.isEmpty());
				break;
			}
		}
	};

	/**
	 * LOAD_LIST is the only message the handler acts on.
	 */
	private static final int LOAD_LIST = 0;

	public void load() {
		mDatabase = new RandomBootsDatabase(mContext);
		mBootAnims = new ArrayList<BootAnimation>();
		mAdapter = new BootListAdapter(mContext);
		mListView = (ListView) mRootView.findViewById(R.id.listview);
		mEmptyListLayout = (LinearLayout) mRootView
				.findViewById(R.id.empty_listview_layout);
		mListViewProgress = (ProgressBar) mRootView
				.findViewById(R.id.listview_progress);
		mListViewText = (TextView) mRootView.findViewById(R.id.listview_emptytext);
		// The items carry icons decoded from the database and no icon URL is set on them, so cache
		// mode keeps the adapter from using the image loader.
		mAdapter.setLoadFromCache(true);
		mAdapter.setShowDownloadIndicator(false);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(mOnItemClickListener);
		// Called last, because the worker thread and the handler rely on every field set above.
		loadList();
	}

	/**
	 * Each view changes only when its visibility differs from the target, so the appear and
	 * disappear animations play only on real transitions. For example, calling setEmptyList(true)
	 * twice animates once.
	 */
	public void setEmptyList(boolean isEmptyList) {
		if (isEmptyList) {
			
			// The empty layout's text becomes randomizer instructions, at a smaller size and
			// top-aligned, in place of the larger text showProgress uses.
			mListViewText.setText(mContext.getString(R.string.ba_randomizer_instructions));
			mListViewText.setTextSize(14);
			mListViewText.setPadding(25, 30, 25, 0);
			mListViewText.setGravity(Gravity.TOP);
			
			if (mListView.getVisibility() != View.GONE) {
				mListView.startAnimation(AnimationUtils.loadAnimation(mContext,
						R.anim.disappear));
				mListView.setVisibility(View.GONE);
			}
			if (mListViewProgress.getVisibility() != View.GONE) {
				mListViewProgress.setVisibility(View.GONE);
			}
			if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
				mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.appear));
				mEmptyListLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (mEmptyListLayout.getVisibility() != View.GONE) {
				mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.disappear));
				mEmptyListLayout.setVisibility(View.GONE);
			}
			if (mListView.getVisibility() != View.VISIBLE) {
				mListView.startAnimation(AnimationUtils.loadAnimation(mContext,
						R.anim.appear));
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows the spinner inside the empty layout at text size 20; the list view's visibility is
	 * left as it is.
	 */
	public void showProgress() {
		mListViewText.setTextSize(20);
		if (mListViewProgress.getVisibility() != View.VISIBLE) {
			mListViewProgress.setVisibility(View.VISIBLE);
		}
		if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
			mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(
					mContext, R.anim.appear));
			mEmptyListLayout.setVisibility(View.VISIBLE);
		}
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {
			// The position indexes the adapter's own list, which is the list the rows were drawn
			// from.
			BootAnimation bootAnim = mAdapter.getListItems().get(position);
			BootAnimationActions baa = new BootAnimationActions(mContext);
			baa.setFromRandomizer(true);
			baa.show(bootAnim);
		}
	};
}
