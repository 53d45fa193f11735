package com.valdaza.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start command's host (run.sh), not part of the app: under Robolectric, inside the phone
 * sandbox, it starts an activity, follows every activity, dialog and service the app starts, does
 * steps as a person would (tap:TEXT, longtap:TEXT, type:TEXT, menu:TITLE, back, wait:SECONDS; tap:@id/NAME,
 * slide:@id/NAME=N, shortcut, notification:TEXT) and after each prints the screen's texts, new toasts and
 * notifications and writes target/screens/NN.png.
 * Tests use start(), step(), screen() and deviceLog().
 * Other steps are what the phone does: boot, alarm (the app's alarms fire), broadcast:ACTION[=PACKAGE].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
	public static final String DEVICE_LOG = "/data/local/tmp/device.log";
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requests = new ArrayList<>();
	/** The intents the app started for outside apps (the market, a browser, a share target). */
	public final List<Intent> outside = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Set<Thread> baseline = new HashSet<>(Thread.getAllStackTraces().keySet());
	private final Map<Thread, Long> asleep = new HashMap<>();
	private final Set<Notification> notes = Collections.newSetFromMap(new IdentityHashMap<>());
	private boolean show;
	private int toasts, shot, startId;
	private EditText typed;
	/** The shortcut the app made last: the intent a CREATE_SHORTCUT activity returned or an INSTALL_SHORTCUT sent. */
	private Intent madeShortcut;
	private int broadcastsSeen;

	public Host() {
		if (!android.os.Environment.getExternalStorageDirectory().getPath().startsWith("/sdcard")) { // unless a test chose a folder of it,
			ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard")); // the phone's storage is its /sdcard
			ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		}
		ShadowStatFs.registerStats("/sdcard", 1 << 20, 1 << 20, 1 << 20); // the phone's storage has room (4 GB)
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a spinner reports a selection at its next layout, as on a phone
		sendBatteryChanged();
	}

	/** The phone's sticky battery broadcast, as its /sys/class/power_supply files tell the battery and the plug. */
	private static void sendBatteryChanged() {
		List<String> statuses = Arrays.asList("Unknown", "Charging", "Discharging", "Not charging", "Full");
		int statusIndex = statuses.indexOf(powerSupply("battery/status"));
		int status = Math.max(BatteryManager.BATTERY_STATUS_UNKNOWN, statusIndex + 1);
		int plugged = powerSupply("usb/online").equals("1") ? BatteryManager.BATTERY_PLUGGED_USB : 0;
		plugged = powerSupply("ac/online").equals("1") ? BatteryManager.BATTERY_PLUGGED_AC : plugged;
		Intent batteryChanged = new Intent(Intent.ACTION_BATTERY_CHANGED);
		batteryChanged.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(powerSupply("battery/capacity")));
		batteryChanged.putExtra(BatteryManager.EXTRA_SCALE, 100);
		batteryChanged.putExtra(BatteryManager.EXTRA_STATUS, status);
		batteryChanged.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		batteryChanged.putExtra(BatteryManager.EXTRA_TECHNOLOGY, powerSupply("battery/technology"));
		app().sendStickyBroadcast(batteryChanged);
	}

	private static String powerSupply(String file) {
		try {
			return new String(Files.readAllBytes(Paths.get("/sys/class/power_supply", file))).trim();
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	public static void main(String[] args) {
		System.setProperty("host.steps", String.join("\n", args));
		JUnitCore.main(Host.class.getName());
	}

	@Test
	public void run() throws Exception {
		List<String> a = new ArrayList<>(Arrays.asList(System.getProperty("host.steps", "").split("\n")));
		a.remove("");
		String action = a.size() > 1 && a.get(0).equals("--action") ? a.get(1) : null;
		if (action != null) a = a.subList(2, a.size());
		Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		if (a.size() > 1 && a.get(0).equals("--activity")) {
			i = new Intent().setClassName(app(), a.get(1));
			a = a.subList(2, a.size());
		}
		if (i == null) throw new AssertionError("the manifest has no launcher activity; name one with --activity CLASS");
		if (action != null) i.setAction(action);
		PhoneApps.install();
		String phoneWallpaper = "/data/system/users/0/wallpaper";
		WallpaperManager.getInstance(app()).setBitmap(BitmapFactory.decodeFile(phoneWallpaper));
		for (String app : new String[] { "com.android.systemui", "com.example.alarmclock", "com.example.weather" })
			new ProcessBuilder("bash", "-c", "exec -a " + app + " sleep 3600").start(); // the phone's running apps
		Host h = new Host();
		h.show = true;
		h.open(i, -1);
		h.settle("start");
		for (String s : a) h.step(s);
	}

	/** Starts the activity as the launcher would and lets it settle. */
	public static Host start(Class<? extends Activity> c) throws Exception {
		return start(new Intent(app(), c));
	}

	public static Host start(Intent i) throws Exception {
		Host h = new Host();
		h.open(i, -1);
		h.settle(null);
		return h;
	}

	/** The phone's device log: the command lines the phone's own tools were asked to run. */
	public static String deviceLog() throws Exception {
		File f = new File(DEVICE_LOG);
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Does one step (tap:TEXT, longtap:TEXT, type:TEXT, menu:TITLE, back, wait:SECONDS), then settles. */
	public Host step(String s) throws Exception {
		int c = s.indexOf(':');
		String k = c < 0 ? s : s.substring(0, c), t = c < 0 ? "" : s.substring(c + 1);
		if (!k.matches("tap|longtap|type|menu|back|wait|shortcut|notification|slide|boot|alarm|broadcast"))
			throw new IllegalArgumentException("unknown step " + s);
		List<View> l = layers();
		View root = l.isEmpty() ? null : l.get(l.size() - 1);
		boolean done = true;
		if (k.equals("wait"))
			for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(t) * 1000); System.currentTimeMillis() < end; Thread.sleep(100)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				follow();
			}
		else if (k.equals("shortcut"))
			done = openShortcut();
		else if (k.equals("notification"))
			done = tapNotification(t);
		else if (k.matches("boot|alarm|broadcast"))
			phoneEvent(k, t);
		else if (root == null)
			done = false;
		else if (k.endsWith("tap") && t.startsWith("@id/"))
			done = tapById(root, t.substring(4), k.equals("longtap"));
		else if (k.endsWith("tap"))
			done = click(root, t, k.equals("longtap")) || root == l.get(0) && menu(t);
		else if (k.equals("menu"))
			done = menu(t);
		else if (k.equals("slide"))
			done = slide(root, t);
		else if (k.equals("type"))
			done = type(root, t);
		else if (root == l.get(0))
			top().onBackPressed();
		else {
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		if (!done && !show) throw new AssertionError("could not " + s + " on:\n" + screen());
		if (!done) System.out.println("(could not " + s + ")");
		settle(s);
		return this;
	}

	/** The visible texts: the top activity's, then those of each dialog or popup over it. */
	public String screen() {
		StringBuilder b = new StringBuilder();
		for (View v : layers()) {
			b.append(b.length() == 0 ? "[" + top().getClass().getName() + "]\n" : "[over it]\n");
			texts(v, b);
		}
		return b.length() == 0 ? "(no activity)\n" : b.toString();
	}

	private void open(Intent i, int request) throws Exception {
		Class<? extends Activity> k;
		try {
			k = Class.forName(component(i, false)).asSubclass(Activity.class);
		} catch (Exception e) {
			outside.add(i);
			if (show) System.out.println("(started outside the app: " + i + ")");
			return;
		}
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
		// The phone's task list as getRunningTasks reports it: one task holding the stack and this activity on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numActivities = stack.size() + 1;
		task.topActivity = new ComponentName(app(), k);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		stack.add(Robolectric.buildActivity(k, i).setup());
		requests.add(request);
	}

	private static String component(Intent i, boolean service) {
		if (i.getComponent() != null) return i.getComponent().getClassName();
		ResolveInfo r = service ? app().getPackageManager().resolveService(i, 0) : app().getPackageManager().resolveActivity(i, 0);
		return r == null ? null : service ? r.serviceInfo.name : r.activityInfo.name;
	}

	private boolean follow() throws Exception {
		ShadowApplication a = shadowOf(app());
		boolean moved = false;
		List<ShadowActivity.IntentForResult> results = new ArrayList<>();
		for (ShadowActivity.IntentForResult r; (r = a.getNextStartedActivityForResult()) != null; ) results.add(r);
		for (Intent i; (i = a.getNextStartedActivity()) != null; moved = true) {
			int request = -1;
			for (ShadowActivity.IntentForResult r : results) if (r.intent.filterEquals(i)) request = r.requestCode;
			open(i, request);
		}
		for (int n = stack.size() - 1; n >= 0; n--) {
			if (!stack.get(n).get().isFinishing()) continue;
			moved = true;
			Activity done = stack.get(n).get();
			keepShortcuts(done);
			ActivityController<? extends Activity> c = stack.remove(n);
			int request = requests.remove(n);
			if (n == stack.size()) c.pause().stop();
			c.destroy();
			if (n != stack.size() || n == 0) continue;
			ActivityController<? extends Activity> p = stack.get(n - 1).restart();
			if (request >= 0) shadowOf(p.get()).callOnActivityResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			p.resume();
		}
		// Stops first: a stop and a start in one step are a restart, as apps do them.
		for (Intent i; (i = a.getNextStoppedService()) != null; moved = true) {
			ServiceController<? extends Service> c = services.remove(component(i, true));
			if (c != null) c.destroy();
		}
		for (Intent i; (i = a.getNextStartedService()) != null; moved = true) {
			String n = component(i, true);
			ServiceController<? extends Service> c = services.get(n);
			if (c == null && n == null) {
				if (show) System.out.println("(no service for " + i + ")");
				continue;
			}
			if (c == null) services.put(n, c = Robolectric.buildService(Class.forName(n).asSubclass(Service.class), i).create());
			c.withIntent(i).startCommand(0, ++startId);
		}
		return moved;
	}

	/** What the phone itself does: boot, alarm (the time of every alarm passes), broadcast:ACTION[=PACKAGE]. */
	private void phoneEvent(String kind, String argument) throws Exception {
		if (kind.equals("boot"))
			boot();
		else if (kind.equals("alarm"))
			fireAlarms(Long.MAX_VALUE / 2);
		else
			broadcast(systemBroadcast(argument), true);
		if (argument.equals(Intent.ACTION_POWER_CONNECTED))
			chargeBattery();
	}

	/** ACTION, or ACTION=PACKAGE for a package action about an app of the phone. */
	private static Intent systemBroadcast(String argument) throws Exception {
		String[] actionAndPackage = argument.split("=", 2);
		if (actionAndPackage[0].equals(ConnectivityManager.CONNECTIVITY_ACTION)) { // a new network gives its DNS
			byte[] networkDns = Files.readAllBytes(Paths.get("stubs/device/fs/data/local/tmp/props"));
			Files.write(Paths.get("/data/local/tmp/props"), networkDns, StandardOpenOption.APPEND);
		}
		Intent intent = new Intent(actionAndPackage[0]);
		if (actionAndPackage.length > 1)
			intent.setData(Uri.fromParts("package", actionAndPackage[1], null));
		return intent;
	}

	/** Plugged into the mains, the phone's battery charges: its power supply files and sticky BATTERY_CHANGED say so. */
	private static void chargeBattery() throws Exception {
		Files.write(Paths.get("/sys/class/power_supply/battery/status"), "Charging\n".getBytes());
		Files.write(Paths.get("/sys/class/power_supply/ac/online"), "1\n".getBytes());
		sendBatteryChanged();
	}

	/**
	 * A reboot: the kernel's files get their stock values back, the app's activities and services end
	 * and its alarms are gone; then BOOT_COMPLETED reaches its manifest receivers and the alarms they set
	 * for the boot's first minutes fire.
	 */
	private void boot() throws Exception {
		restoreKernelFiles();
		sendBatteryChanged();
		closeApp();
		AlarmManager alarmManager = app().getSystemService(AlarmManager.class);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
			alarmManager.cancel(alarm.operation);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), false);
		fireAlarms(Duration.ofMinutes(5).toMillis());
	}

	/** Writes the stand-in's stock values (stubs/device/fs) back into the bound /sys folders and /proc/sys. */
	private static void restoreKernelFiles() throws Exception {
		Path stock = Paths.get("stubs/device/fs");
		List<Path> stockFiles = new ArrayList<>();
		for (String folder : new String[] { "sys", "proc/sys" })
			try (Stream<Path> walk = Files.walk(stock.resolve(folder))) {
				walk.filter(Files::isRegularFile).forEach(stockFiles::add);
			}
		for (Path stockFile : stockFiles) {
			String kernelFile = "/" + stock.relativize(stockFile);
			byte[] stockValue = Files.readAllBytes(stockFile);
			// the sandbox makes cpu1..cpu3 as copies of cpu0
			for (int cpu = 0; cpu < 4 && (cpu == 0 || kernelFile.contains("/cpu0/")); cpu++)
				Files.write(Paths.get(kernelFile.replace("/cpu0/", "/cpu" + cpu + "/")), stockValue);
		}
	}

	/** Ends the app's activities and services, as a reboot does. */
	private void closeApp() {
		for (int index = stack.size() - 1; index >= 0; index--) {
			ActivityController<? extends Activity> controller = stack.get(index);
			controller.get().finish();
			if (index == stack.size() - 1)
				controller.pause().stop();
			controller.destroy();
		}
		stack.clear();
		requests.clear();
		for (ServiceController<? extends Service> service : services.values())
			service.destroy();
		services.clear();
	}

	/** Fires the alarms due within the given time as the phone's AlarmManager does; a repeating one is set again. */
	private static void fireAlarms(long withinMillis) {
		ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			boolean elapsedClock = alarm.type >= AlarmManager.ELAPSED_REALTIME_WAKEUP;
			long now = elapsedClock ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
			if (alarm.triggerAtTime - now <= withinMillis)
				alarms.fireAlarm(alarm);
		}
	}

	/** Sends a system broadcast as the phone does: to the app's enabled manifest receivers and those it registers. */
	private static void broadcast(Intent intent, boolean toRegistered) throws Exception {
		PackageManager packageManager = app().getPackageManager();
		int allReceivers = PackageManager.GET_RECEIVERS | PackageManager.MATCH_DISABLED_COMPONENTS;
		Set<String> manifestReceivers = new HashSet<>();
		for (ActivityInfo receiver : packageManager.getPackageInfo(app().getPackageName(), allReceivers).receivers)
			manifestReceivers.add(receiver.name);
		Intent toThisApp = new Intent(intent).setPackage(app().getPackageName());
		for (ResolveInfo enabled : packageManager.queryBroadcastReceivers(toThisApp, 0)) {
			Class<?> receiverClass = Class.forName(enabled.activityInfo.name);
			((BroadcastReceiver) receiverClass.getDeclaredConstructor().newInstance()).onReceive(app(), intent);
		}
		for (ShadowApplication.Wrapper registered : new ArrayList<>(shadowOf(app()).getRegisteredReceivers())) {
			boolean ofManifest = manifestReceivers.contains(registered.broadcastReceiver.getClass().getName());
			boolean matches = registered.intentFilter.match(app().getContentResolver(), intent, false, "Host") >= 0;
			if (toRegistered && !ofManifest && matches)
				registered.broadcastReceiver.onReceive(registered.context, intent);
		}
	}

	/** Idles the main looper and lets background threads finish, following what the app starts; then shows the screen. */
	private void settle(String step) throws Exception {
		for (long calm = 0, end = System.currentTimeMillis() + 20000; calm < 3 && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean busy = follow() || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				Thread t = e.getKey(); // an open shell's output reader only waits for the next command
				busy |= !baseline.contains(t) && t.getThreadGroup() == Thread.currentThread().getThreadGroup()
						&& !Arrays.toString(e.getValue()).contains("root.shell.OpenShell$")
						&& (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED
						|| (t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING) && waitsInApp(t, e.getValue()));
			}
			calm = busy ? 0 : calm + 1;
			if (busy) Thread.sleep(20);
		}
		if (!show) return;
		System.out.printf("%n== %02d %s%n%s", shot, step, screen());
		List<Toast> t = shadowOf(app()).getShownToasts();
		for (; toasts < t.size(); toasts++) {
			StringBuilder b = new StringBuilder().append((Object) ReflectionHelpers.getField(Shadow.extract(t.get(toasts)), "text"));
			if (t.get(toasts).getView() != null) texts(t.get(toasts).getView(), b.delete(0, b.length()));
			System.out.println("toast: " + b.toString().trim());
		}
		for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (notes.add(n)) System.out.println("notification: " + (n.extras.containsKey(Notification.EXTRA_TITLE)
						? n.extras.get(Notification.EXTRA_TITLE) + " - " + n.extras.get(Notification.EXTRA_TEXT) : n.tickerText));
		png(String.format("target/screens/%02d.png", shot++));
	}

	/**
	 * A thread that waits or sleeps inside the app's own code (for a command, say) is still at work;
	 * one that has slept right in its run loop for over 2 s only polls (a refresh every second, say),
	 * while a short pause between two pieces of work (restoring one app after another) is still work.
	 */
	private boolean waitsInApp(Thread t, StackTraceElement[] st) {
		if (st.length > 1 && st[0].getMethodName().equals("sleep") && st[1].getMethodName().equals("run")) {
			asleep.putIfAbsent(t, System.currentTimeMillis());
			if (System.currentTimeMillis() - asleep.get(t) > 2000) return false;
		} else asleep.remove(t);
		for (StackTraceElement f : st) {
			if (f.getClassName().startsWith("android.os.Looper")) return false;
			if (f.getClassName().startsWith("com.valdaza.") || f.getClassName().startsWith("com.jrummyapps.")) return true;
		}
		return false;
	}

	/** False for the windows of an activity that an earlier Host started (its screen is gone). */
	private boolean ours(Context c) {
		// A window's decor view has a DecorContext over the application; its window has the activity.
		if (c.getClass().getSimpleName().equals("DecorContext")) c = ((Window) ReflectionHelpers.getField(c, "mPhoneWindow")).getContext();
		while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
		if (!(c instanceof Activity)) return true;
		for (ActivityController<? extends Activity> a : stack) if (a.get() == c) return true;
		return false;
	}

	private List<View> layers() {
		List<View> l = new ArrayList<>();
		if (stack.isEmpty()) return l;
		Set<View> decors = new HashSet<>();
		for (ActivityController<? extends Activity> c : stack) decors.add(c.get().getWindow().getDecorView());
		l.add(top().getWindow().getDecorView());
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		for (String n : g.getViewRootNames()) {
			View v = g.getRootView(n);
			if (v != null && !decors.contains(v) && v.isShown() && ours(v.getContext())) l.add(v);
		}
		return l;
	}

	private static void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence s = ((TextView) v).getText(), h = ((TextView) v).getHint();
			if (v instanceof CompoundButton) b.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ");
			if (s.length() > 0 || v instanceof CompoundButton) b.append(s).append('\n');
			else if (v instanceof EditText) b.append("(").append(h).append(")\n");
		}
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
	}

	private static View find(View v, String t) {
		View b = find(v, t, true);
		return b != null ? b : find(v, t, false);
	}

	/** The first view showing t (a switch shows ON or OFF); with buttons, only one that is itself clickable (a button before a title). */
	private static View find(View v, String t, boolean buttons) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if ((v instanceof TextView && (t.equalsIgnoreCase(((TextView) v).getText().toString().trim()) || t.equalsIgnoreCase(String.valueOf(((TextView) v).getHint())))
				|| t.equalsIgnoreCase(String.valueOf(v.getContentDescription()))
				|| v instanceof Switch && t.equalsIgnoreCase(String.valueOf(((Switch) v).isChecked() ? ((Switch) v).getTextOn() : ((Switch) v).getTextOff())))
				&& (!buttons || v.isClickable())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), t, buttons);
			if (r != null) return r;
		}
		return null;
	}

	/** Clicks the view showing t, or the list item holding it (also one scrolled out of sight). */
	private boolean click(View root, String t, boolean longClick) {
		View v = find(root, t, true);
		if (v == null) v = find(root, t, false);
		if (v == null) return item(root, t, longClick) || page(root, t);
		View child = v;
		for (ViewParent p = v.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
			if (longClick ? child.isLongClickable() : child.isClickable()) break;
			if (p instanceof AbsSpinner) return ((View) p).performClick();
			if (p instanceof AdapterView) return itemClick((AdapterView<?>) p, child, ((AdapterView<?>) p).getPositionForView(child), longClick);
		}
		if (child instanceof EditText) child.requestFocus();
		if (child instanceof EditText) typed = (EditText) child;
		return longClick ? child.performLongClick() : child.performClick() || true;
	}

	private static boolean item(View v, String t, boolean longClick) {
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> av = (AdapterView<?>) v;
			Adapter a = av.getAdapter();
			for (int i = 0; i < a.getCount(); i++) {
				View item = a.getView(i, null, av);
				if (find(item, t, false) == null) continue;
				if (av instanceof AbsSpinner) av.setSelection(i);
				return av instanceof AbsSpinner || itemClick(av, item, i, longClick);
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (item(((ViewGroup) v).getChildAt(i), t, longClick)) return true;
		return false;
	}

	/** Swipes a pager to the page titled t, which its title strip draws. */
	private static boolean page(View v, String t) {
		android.support.v4.view.PagerAdapter a = v instanceof android.support.v4.view.ViewPager ? ((android.support.v4.view.ViewPager) v).getAdapter() : null;
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (t.equalsIgnoreCase(String.valueOf(a.getPageTitle(i)))) {
				((android.support.v4.view.ViewPager) v).setCurrentItem(i);
				return true;
			}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (page(((ViewGroup) v).getChildAt(i), t)) return true;
		return false;
	}

	private static boolean itemClick(AdapterView<?> av, View item, int pos, boolean longClick) {
		long id = av.getAdapter().getItemId(pos);
		if (!longClick) return av.performItemClick(item, pos, id) || true;
		AdapterView.OnItemLongClickListener l = av.getOnItemLongClickListener();
		return l != null ? l.onItemLongClick(av, item, pos, id) || true : av.showContextMenuForChild(item);
	}

	/** Picks an action mode, options menu or action bar item by its title, as the window does. */
	private boolean menu(String t) {
		Activity a = top();
		android.view.ActionMode mode = ReflectionHelpers.getField(a.getWindow().getDecorView(), "mPrimaryActionMode");
		MenuItem picked = mode == null ? null : item(mode.getMenu(), t); // an open action mode's bar is over the action bar
		if (picked != null) return ((MenuBuilder) mode.getMenu()).performItemAction(picked, 0) || true;
		MenuBuilder m = new MenuBuilder(a);
		m.setCallback(new MenuBuilder.Callback() {
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			public void onMenuModeChange(MenuBuilder menu) {}
		});
		if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m) || !a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m)) return false;
		MenuItem i = item(m, t);
		if (i != null && i.getActionView() != null) { // a collapsed action view opens in the window's own action bar
			ArrayList<View> l = new ArrayList<>();
			a.getWindow().getDecorView().findViewsWithText(l, t, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			for (View v : l) if (v.isClickable() && v.isShown()) return v.performClick() || true;
		}
		return i != null && (m.performItemAction(i, 0) || true);
	}

	private static MenuItem item(Menu m, String t) {
		int c = t.indexOf('>'); // "Filter>Process type": an item of one submenu, where titles repeat
		MenuItem p = c > 0 ? item(m, t.substring(0, c)) : null;
		if (c > 0) return p != null && p.hasSubMenu() ? item(p.getSubMenu(), t.substring(c + 1)) : null;
		for (int i = 0; i < m.size(); i++) {
			MenuItem r = m.getItem(i);
			if (t.equalsIgnoreCase(String.valueOf(r.getTitle()))) return r;
			if (r.hasSubMenu() && (r = item(r.getSubMenu(), t)) != null) return r;
		}
		return null;
	}

	/** Types into the field tapped or typed into last, else into the first empty one. */
	private boolean type(View root, String t) {
		EditText e = typed != null && typed.isShown() ? typed : empty(root);
		if (e == null) return false;
		e.requestFocus();
		e.append(t);
		typed = e;
		return true;
	}

	private static EditText empty(View v) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof EditText && ((EditText) v).getText().length() == 0) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText r = empty(((ViewGroup) v).getChildAt(i));
			if (r != null) return r;
		}
		return null;
	}

	/** Keeps the shortcuts that INSTALL_SHORTCUT broadcasts made so far, then the one a finished activity returned. */
	private void keepShortcuts(Activity finished) {
		List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
		for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++)
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcasts.get(broadcastsSeen).getAction()))
				keepShortcut(broadcasts.get(broadcastsSeen));
		if (finished != null) keepShortcut(shadowOf(finished).getResultIntent());
	}

	private void keepShortcut(Intent made) {
		Intent shortcut = made == null ? null : made.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		if (shortcut != null) madeShortcut = shortcut;
	}

	/** Opens the shortcut the app made last, as a tap on it on the home screen does. */
	private boolean openShortcut() throws Exception {
		keepShortcuts(null);
		if (madeShortcut == null) return false;
		open(new Intent(madeShortcut), -1);
		return true;
	}

	/** Taps the notification whose title or text holds the text: sends its content intent. */
	private boolean tapNotification(String text) throws Exception {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			Object title = notification.extras.get(Notification.EXTRA_TITLE);
			Object content = notification.extras.get(Notification.EXTRA_TEXT);
			String shown = title + "\n" + content + "\n" + notification.tickerText;
			if (!shown.contains(text) || notification.contentIntent == null) continue;
			notification.contentIntent.send();
			return true;
		}
		return false;
	}

	/** The resource id of the app's view id NAME, else of Android's. */
	private static int idNamed(String name) {
		int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
		return id != 0 ? id : app().getResources().getIdentifier(name, "id", "android");
	}

	/** The first shown view with the id (list rows share ids; a hidden one is skipped). */
	private static View shownWithId(View view, int id) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view.getId() == id) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shownWithId(((ViewGroup) view).getChildAt(i), id);
			if (found != null) return found;
		}
		return null;
	}

	/** The view itself where it takes the tap, else the first shown view in it that does (a strip's thumbnail). */
	private static View tappableIn(View view, boolean longClick) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (longClick ? view.isLongClickable() : view.isClickable()) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = tappableIn(((ViewGroup) view).getChildAt(i), longClick);
			if (found != null) return found;
		}
		return null;
	}

	/** Taps the view whose id is named NAME, where it shows no text (a thumbnail, a PIN field). */
	private boolean tapById(View root, String idName, boolean longClick) {
		View named = shownWithId(root, idNamed(idName));
		View target = named == null ? null : tappableIn(named, longClick);
		if (target == null) return false;
		if (target instanceof EditText) {
			target.requestFocus();
			typed = (EditText) target;
		}
		if (longClick) return target.performLongClick();
		target.performClick();
		return true;
	}

	/** Moves the seek bar @id/NAME to N as a finger does: its listener sees the touch, fromUser and the lift. */
	private static boolean slide(View root, String target) {
		int equals = target.indexOf('=');
		if (!target.startsWith("@id/") || equals < 0) return false;
		View found = shownWithId(root, idNamed(target.substring(4, equals)));
		if (!(found instanceof SeekBar)) return false;
		int progress = Integer.parseInt(target.substring(equals + 1));
		ReflectionHelpers.callInstanceMethod(found, "onStartTrackingTouch");
		ReflectionHelpers.callInstanceMethod(found, "setProgressInternal", ClassParameter.from(int.class, progress),
				ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
		ReflectionHelpers.callInstanceMethod(found, "onStopTrackingTouch");
		return true;
	}

	private void png(String path) throws Exception {
		List<View> l = layers();
		if (l.isEmpty()) return;
		View base = l.get(0);
		Bitmap bmp = Bitmap.createBitmap(Math.max(base.getWidth(), 1), Math.max(base.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		for (View v : l) {
			if (v != base) c.drawColor(0x99000000);
			c.save();
			c.translate((bmp.getWidth() - v.getWidth()) / 2f, v == base ? 0 : (bmp.getHeight() - v.getHeight()) / 2f);
			v.draw(c);
			c.restore();
		}
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
