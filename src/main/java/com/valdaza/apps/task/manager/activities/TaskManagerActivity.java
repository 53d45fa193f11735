/*
 * Hosts the task list screen with a sliding side menu. onCreate requests the progress window
 * features, builds the sidebar and its three side-menu components, then creates the TaskList and
 * registers two listeners on it before loading tasks. The loader listener drives the action bar
 * progress bar while loading runs. Menu, activity-result, pause, resume and destroy events go to
 * the TaskList first. Because of this, mTaskList and the sidebar fields must be set in onCreate
 * before any of those callbacks can run.
 */
package com.valdaza.apps.task.manager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valdaza.apps.task.manager.R;
import com.valdaza.apps.task.manager.data.IgnoreList;
import com.valdaza.apps.task.manager.data.Minfree;
import com.valdaza.apps.task.manager.data.StartupKiller;
import com.valdaza.apps.task.manager.data.TaskList;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.TaskLoader;

import java.util.List;

public class TaskManagerActivity extends SlidingFragmentActivity {

	private Minfree mMinfreeManager;
	private StartupKiller mStartupKiller;
	private TaskList mTaskList;
	private IgnoreList mIgnoreList;

	/**
	 * Lets the TaskList ask for the action bar menu to be rebuilt, which calls onCreateOptionsMenu
	 * and hands the new menu back to the TaskList.
	 */
	private TaskList.OnUpdateOptionsMenuListener mOnInvalidateOptionsMenuListener = new TaskList.OnUpdateOptionsMenuListener() {

		@Override
		public void onUpdateOptionsMenu() {
			invalidateOptionsMenu();
		}
	};

	private TaskList.OnIgnoreListUpdateListener mOnIgnoreListUpdateListener = new TaskList.OnIgnoreListUpdateListener() {

		@Override
		public void onIgnoreListUpdated() {
			// mIgnoreList is created in setSlidingMenu, which onCreate runs before this listener
			// is registered, so it is set by the time the TaskList reports a change.
			mIgnoreList.load();
		}
	};

	private TaskLoader.OnLoadingTasksListener mOnLoadingTasksListener = new TaskLoader.OnLoadingTasksListener() {

		@Override
		public void onFinished(List<Task> tasks) {
			setSupportProgressBarVisibility(false);
			mTaskList.loadStorageBarFromSettings(false);
		}

		@Override
		public void onProcessingTasks(int tasksProcessed) {

		}

		@Override
		public void onStart() {
			setSupportProgressBarVisibility(true);
		}

		@Override
		public void onTaskAdded(int size, int tasksProcessed, Task task) {
			// Turns the processed fraction into whole percent and then scales it to the window
			// progress range of 0 to 10000. For example, 3 of 12 tasks gives (int) 25.0 = 25,
			// which becomes 2500. The int cast comes before the second multiply, so progress moves
			// in steps of 100.
			setSupportProgress((int) ((double) tasksProcessed / size * 100) * 100);
		}
	};

	private void loadSlidingMenuViews() {
		mMinfreeManager.load();
		mStartupKiller.load();
		// The sidebar ignore list is loaded only when the flag stored under the TaskList key plus
		// this suffix is true. The flag reads as false when absent.
		if (mTaskList.getTaskPrefs().getBoolean(
				mTaskList.getKey() + "__created_default_ignore_list", false)) {
			mIgnoreList.load();
		}
	}

	private void setSlidingMenu() {
		// One parentless sidebar view is shared by the ignore list, minfree and startup
		// components, and it becomes the behind view afterwards.
		View sidebar = View.inflate(this, R.layout.task_manager_slide, null);
		mIgnoreList = new IgnoreList(this, sidebar);
		mMinfreeManager = new Minfree(this, sidebar);
		mStartupKiller = new StartupKiller(this, sidebar);

		setSlidingActionBarEnabled(true);
		setBehindContentView(sidebar);
		setSlidingActionBarEnabled(true);

		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.actionbar_home_width);
		// The behind view scrolls at a quarter of the front view's speed, and full-screen touch
		// mode lets a swipe anywhere open the menu.
		sm.setBehindScrollScale(0.25f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// The home arrow enabled here is the android.R.id.home item that onOptionsItemSelected
		// turns into toggle().
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void loadTasks() {
		mTaskList.loadTasks(mOnLoadingTasksListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The TaskList sees each result first; only results it does not consume reach the
		// superclass.
		if (mTaskList.onActivityResult(requestCode, resultCode, data))
			return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so these calls come
		// ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.applist);

		// The sidebar is built before mTaskList exists. loadSlidingMenuViews runs after the
		// TaskList is created because it reads the TaskList's prefs and key.
		setSlidingMenu();

		mTaskList = new TaskList(this, TaskList.DEFAULT_TASK_LIST_KEY);
		mTaskList.setOnUpdateOptionsMenuListener(mOnInvalidateOptionsMenuListener);
		mTaskList.setOnIgnoreListUpdateListener(mOnIgnoreListUpdateListener);

		loadTasks();
		loadSlidingMenuViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mTaskList.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mTaskList.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The TaskList's items end handling at once. Home toggles the sliding menu, and anything
		// else falls through to the superclass.
		if (mTaskList.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
			case android.R.id.home:
				toggle();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		mTaskList.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mTaskList.onResume();
	}
}
