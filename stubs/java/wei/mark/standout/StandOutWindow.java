package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for StandOut's StandOutWindow (not part of the app): a Service that shows each window id
 * as a floating window through the WindowManager: a title bar (drag it to move the window, X closes
 * it at once) above a body that the subclass fills in createAndAttachView. While windows are open,
 * the persistent notification shows. Hiding, resizing, tiling and the drop-down menu are not
 * provided: their flags are accepted and have no effect.
 */
public abstract class StandOutWindow extends Service {

	public static final int DEFAULT_ID = 0;
	private static final String CHANNEL = "standout";

	public static class StandOutFlags {
		public static final int FLAG_DECORATION_SYSTEM = 1;
		public static final int FLAG_BODY_MOVE_ENABLE = 1 << 1;
		public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 2;
		public static final int FLAG_WINDOW_BRING_TO_FRONT_ON_TAP = 1 << 3;
		public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 4;
		public static final int FLAG_WINDOW_PINCH_RESIZE_ENABLE = 1 << 5;
		public static final int FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE = 1 << 6;
		public static final int FLAG_WINDOW_EDGE_TILE_ENABLE = 1 << 7;
	}

	/** An entry of the window's drop-down menu, which this stand-in does not show. */
	public static class DropDownListItem {
	}

	/** Window parameters; an x or y of Integer.MIN_VALUE + 1 places the window automatically. */
	public static class LayoutParams extends WindowManager.LayoutParams {

		public LayoutParams(int id, int w, int h, int xpos, int ypos, int minWidth, int minHeight) {
			super(w, h, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
					FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			gravity = Gravity.TOP | Gravity.LEFT;
			int auto = Integer.MIN_VALUE + 1;
			x = xpos == auto ? 50 * (id % 5) : xpos;
			y = ypos == auto ? 50 * (id % 5) : ypos;
		}
	}

	/** A shown window: the title bar and the body frame. */
	public class Window extends LinearLayout {

		public final int id;
		private StandOutWindow.LayoutParams mParams;

		Window(final int id) {
			super(StandOutWindow.this);
			this.id = id;
			setOrientation(VERTICAL);
			setBackgroundColor(0xff333333);
			LinearLayout bar = new LinearLayout(getContext());
			TextView title = new TextView(getContext());
			title.setText(getTitle(id));
			title.setPadding(12, 8, 12, 8);
			bar.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			TextView close = new TextView(getContext());
			close.setText("X");
			close.setPadding(12, 8, 12, 8);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close(id);
				}
			});
			bar.addView(close);
			bar.setOnTouchListener(new View.OnTouchListener() {
				private float mLastX, mLastY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						mParams.x += (int) (event.getRawX() - mLastX);
						mParams.y += (int) (event.getRawY() - mLastY);
						mWindowManager.updateViewLayout(Window.this, mParams);
					}
					mLastX = event.getRawX();
					mLastY = event.getRawY();
					return true;
				}
			});
			addView(bar);
			FrameLayout body = new FrameLayout(getContext());
			addView(body, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
			createAndAttachView(id, body);
			mParams = getParams(id, this);
		}
	}

	private static int sUniqueId = 1;
	private HashMap<Integer, Window> mWindows = new HashMap<Integer, Window>();
	private WindowManager mWindowManager;

	public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
		return new Intent(context, cls).putExtra("id", id);
	}

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(getShowIntent(context, cls, id));
	}

	protected abstract void createAndAttachView(int id, FrameLayout frame);

	protected abstract String getAppName();

	protected abstract int getAppIcon();

	protected abstract LayoutParams getParams(int id, Window window);

	protected int getFlags(int id) {
		return 0;
	}

	protected String getTitle(int id) {
		return getAppName();
	}

	protected int getThemeStyle() {
		return 0;
	}

	protected Animation getShowAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	}

	protected Animation getHideAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	}

	protected Intent getPersistentNotificationIntent(int id) {
		return null;
	}

	protected String getPersistentNotificationTitle(int id) {
		return getAppName() + " Running";
	}

	protected String getPersistentNotificationMessage(int id) {
		return "";
	}

	protected int getHiddenIcon() {
		return getAppIcon();
	}

	protected Intent getHiddenNotificationIntent(int id) {
		return null;
	}

	protected String getHiddenNotificationTitle(int id) {
		return getAppName() + " Hidden";
	}

	protected String getHiddenNotificationMessage(int id) {
		return "";
	}

	protected List<DropDownListItem> getDropDownItems(int id) {
		return null;
	}

	protected void onReceiveData(int id, int requestCode, Bundle data,
			Class<? extends StandOutWindow> fromCls, int fromId) {
	}

	/** An id that no open window of this service has. */
	protected int getUniqueId() {
		while (mWindows.containsKey(sUniqueId)) sUniqueId++;
		return sUniqueId;
	}

	protected boolean isExistingId(int id) {
		return mWindows.containsKey(id);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (getThemeStyle() != 0) setTheme(getThemeStyle());
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) show(intent.getIntExtra("id", DEFAULT_ID));
		return START_NOT_STICKY;
	}

	/** Shows the window with this id, creating it first when it is not open. */
	public void show(int id) {
		if (mWindows.containsKey(id)) return;
		Window window = new Window(id);
		// The body, not the window: Robolectric cannot animate a view whose parent is the window's root.
		window.getChildAt(1).startAnimation(getShowAnimation(id));
		mWindows.put(id, window);
		mWindowManager.addView(window, window.mParams);
		getNotificationManager().notify(getClass().getName(), 0, buildNotification(id));
	}

	/** Closes the window with this id; the service stops with its last window. */
	public void close(int id) {
		final Window window = mWindows.remove(id);
		if (window == null) return;
		mWindowManager.removeView(window);
		if (mWindows.isEmpty()) {
			getNotificationManager().cancel(getClass().getName(), 0);
			stopSelf();
		}
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	private Notification buildNotification(int id) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getNotificationManager().createNotificationChannel(
					new NotificationChannel(CHANNEL, getAppName(), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(getAppIcon()).setContentTitle(getPersistentNotificationTitle(id))
				.setContentText(getPersistentNotificationMessage(id));
		Intent intent = getPersistentNotificationIntent(id);
		if (intent != null) builder.setContentIntent(PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return builder.build();
	}
}
