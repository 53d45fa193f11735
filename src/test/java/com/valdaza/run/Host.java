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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import java.net.InetAddress;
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
import org.robolectric.shadows.ShadowWifiInfo;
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
	private final Set<Notification> notificationsPrinted = Collections.newSetFromMap(new IdentityHashMap<>());
	private boolean printScreens;
	private int toastsPrinted;
	private int screenNumber;
	private int startId;
	private EditText typed;
	/**
	 * The shortcut the app made last: the intent a CREATE_SHORTCUT activity returned or an
	 * INSTALL_SHORTCUT sent.
	 */
	private Intent madeShortcut;
	private int broadcastsSeen;

	public Host() {
		// unless a test chose a folder of it, the phone's storage is its /sdcard
		if (!android.os.Environment.getExternalStorageDirectory().getPath().startsWith("/sdcard")) {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
			ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		}
		ShadowStatFs.registerStats("/sdcard", 1 << 20, 1 << 20, 1 << 20); // the phone's storage has room (4 GB)
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		// a spinner reports a selection at its next layout, as on a phone
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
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
		String[] lines = System.getProperty("host.steps", "").split("\n");
		List<String> steps = new ArrayList<>(Arrays.asList(lines));
		steps.remove("");
		String action = steps.size() > 1 && steps.get(0).equals("--action") ? steps.get(1) : null;
		if (action != null) steps = steps.subList(2, steps.size());
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		if (steps.size() > 1 && steps.get(0).equals("--activity")) {
			intent = new Intent().setClassName(app(), steps.get(1));
			steps = steps.subList(2, steps.size());
		}
		if (intent == null)
			throw new AssertionError("the manifest has no launcher activity; name one with --activity CLASS");
		if (action != null) intent.setAction(action);
		PhoneApps.install();
		String phoneWallpaper = "/data/system/users/0/wallpaper";
		WallpaperManager.getInstance(app()).setBitmap(BitmapFactory.decodeFile(phoneWallpaper));
		for (String app : new String[] { "com.android.systemui", "com.example.alarmclock", "com.example.weather" })
			new ProcessBuilder("bash", "-c", "exec -a " + app + " sleep 3600").start(); // the phone's running apps
		Host host = new Host();
		joinWifi();
		host.printScreens = true;
		host.open(intent, -1);
		host.settle("start");
		for (String step : steps)
			host.step(step);
	}

	/** Starts the activity as the launcher would and lets it settle. */
	public static Host start(Class<? extends Activity> activity) throws Exception {
		return start(new Intent(app(), activity));
	}

	public static Host start(Intent intent) throws Exception {
		Host host = new Host();
		joinWifi();
		host.open(intent, -1);
		host.settle(null);
		return host;
	}

	/** The phone's Wi-Fi has an address on the network of its DNS pair. */
	private static void joinWifi() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
	}

	/** The phone's device log: the command lines the phone's own tools were asked to run. */
	public static String deviceLog() throws Exception {
		File log = new File(DEVICE_LOG);
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Does one step (tap:TEXT, longtap:TEXT, type:TEXT, menu:TITLE, back, wait:SECONDS), then settles. */
	public Host step(String step) throws Exception {
		int colon = step.indexOf(':');
		String kind = colon < 0 ? step : step.substring(0, colon);
		String text = colon < 0 ? "" : step.substring(colon + 1);
		if (!kind.matches("tap|longtap|type|menu|back|wait|shortcut|notification|slide|boot|alarm|broadcast"))
			throw new IllegalArgumentException("unknown step " + step);
		List<View> layers = layers();
		View root = layers.isEmpty() ? null : layers.get(layers.size() - 1);
		boolean done = true;
		if (kind.equals("wait"))
			for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(text) * 1000);
					System.currentTimeMillis() < end; Thread.sleep(100)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				follow();
			}
		else if (kind.equals("shortcut"))
			done = openShortcut();
		else if (kind.equals("notification"))
			done = tapNotification(text);
		else if (kind.matches("boot|alarm|broadcast"))
			phoneEvent(kind, text);
		else if (root == null)
			done = false;
		else if (kind.endsWith("tap") && text.startsWith("@id/"))
			done = tapById(root, text.substring(4), kind.equals("longtap"));
		else if (kind.endsWith("tap"))
			done = click(root, text, kind.equals("longtap")) || root == layers.get(0) && menu(text);
		else if (kind.equals("menu"))
			done = menu(text);
		else if (kind.equals("slide"))
			done = slide(root, text);
		else if (kind.equals("type"))
			done = type(root, text);
		else if (root == layers.get(0))
			top().onBackPressed();
		else {
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		if (!done && !printScreens) throw new AssertionError("could not " + step + " on:\n" + screen());
		if (!done) System.out.println("(could not " + step + ")");
		settle(step);
		return this;
	}

	/** The visible texts: the top activity's, then those of each dialog or popup over it. */
	public String screen() {
		StringBuilder shown = new StringBuilder();
		for (View layer : layers()) {
			shown.append(shown.length() == 0 ? "[" + top().getClass().getName() + "]\n" : "[over it]\n");
			texts(layer, shown);
		}
		return shown.length() == 0 ? "(no activity)\n" : shown.toString();
	}

	private void open(Intent intent, int request) throws Exception {
		Class<? extends Activity> activityClass;
		try {
			activityClass = Class.forName(component(intent, false)).asSubclass(Activity.class);
		} catch (Exception e) {
			outside.add(intent);
			if (printScreens) System.out.println("(started outside the app: " + intent + ")");
			return;
		}
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
		// The phone's task list as getRunningTasks reports it: one task holding the stack and this activity on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numActivities = stack.size() + 1;
		task.topActivity = new ComponentName(app(), activityClass);
		ActivityManager activityManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setTasks(Collections.singletonList(task));
		stack.add(Robolectric.buildActivity(activityClass, intent).setup());
		requests.add(request);
	}

	private static String component(Intent intent, boolean service) {
		if (intent.getComponent() != null) return intent.getComponent().getClassName();
		PackageManager packageManager = app().getPackageManager();
		ResolveInfo resolved = service ? packageManager.resolveService(intent, 0)
				: packageManager.resolveActivity(intent, 0);
		if (resolved == null) return null;
		return service ? resolved.serviceInfo.name : resolved.activityInfo.name;
	}

	private boolean follow() throws Exception {
		ShadowApplication application = shadowOf(app());
		boolean moved = false;
		List<ShadowActivity.IntentForResult> results = new ArrayList<>();
		for (ShadowActivity.IntentForResult result; (result = application.getNextStartedActivityForResult()) != null; )
			results.add(result);
		for (Intent intent; (intent = application.getNextStartedActivity()) != null; moved = true) {
			int request = -1;
			for (ShadowActivity.IntentForResult result : results)
				if (result.intent.filterEquals(intent)) request = result.requestCode;
			open(intent, request);
		}
		for (int n = stack.size() - 1; n >= 0; n--) {
			if (!stack.get(n).get().isFinishing()) continue;
			moved = true;
			Activity done = stack.get(n).get();
			keepShortcuts(done);
			ActivityController<? extends Activity> finished = stack.remove(n);
			int request = requests.remove(n);
			if (n == stack.size()) finished.pause().stop();
			finished.destroy();
			if (n != stack.size() || n == 0) continue;
			ActivityController<? extends Activity> below = stack.get(n - 1).restart();
			if (request >= 0)
				shadowOf(below.get()).callOnActivityResult(request, shadowOf(done).getResultCode(),
						shadowOf(done).getResultIntent());
			below.resume();
		}
		// Stops first: a stop and a start in one step are a restart, as apps do them.
		for (Intent intent; (intent = application.getNextStoppedService()) != null; moved = true) {
			ServiceController<? extends Service> service = services.remove(component(intent, true));
			if (service != null) service.destroy();
		}
		for (Intent intent; (intent = application.getNextStartedService()) != null; moved = true) {
			String name = component(intent, true);
			ServiceController<? extends Service> service = services.get(name);
			if (service == null && name == null) {
				if (printScreens) System.out.println("(no service for " + intent + ")");
				continue;
			}
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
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

	/**
	 * Plugged into the mains, the phone's battery charges: its power supply files and sticky
	 * BATTERY_CHANGED say so.
	 */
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

	/**
	 * Idles the main looper and lets background threads finish, following what the app starts; then
	 * shows the screen.
	 */
	private void settle(String step) throws Exception {
		for (long calm = 0, end = System.currentTimeMillis() + 20000; calm < 3 && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean busy = follow() || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				Thread thread = entry.getKey(); // an open shell's output reader only waits for the next command
				StackTraceElement[] trace = entry.getValue();
				busy |= !baseline.contains(thread) && thread.getThreadGroup() == Thread.currentThread().getThreadGroup()
						&& !Arrays.toString(trace).contains("root.shell.OpenShell$")
						&& (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED
						|| (thread.getState() == Thread.State.WAITING
						|| thread.getState() == Thread.State.TIMED_WAITING)
						&& waitsInApp(thread, trace));
			}
			calm = busy ? 0 : calm + 1;
			if (busy) Thread.sleep(20);
		}
		if (!printScreens) return;
		System.out.printf("%n== %02d %s%n%s", screenNumber, step, screen());
		List<Toast> shownToasts = shadowOf(app()).getShownToasts();
		for (; toastsPrinted < shownToasts.size(); toastsPrinted++) {
			Toast toast = shownToasts.get(toastsPrinted);
			Object toastText = ReflectionHelpers.getField(Shadow.extract(toast), "text");
			StringBuilder shown = new StringBuilder().append(toastText);
			if (toast.getView() != null) texts(toast.getView(), shown.delete(0, shown.length()));
			System.out.println("toast: " + shown.toString().trim());
		}
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (!notificationsPrinted.add(notification)) continue;
			Object title = notification.extras.get(Notification.EXTRA_TITLE);
			Object content = notification.extras.get(Notification.EXTRA_TEXT);
			boolean titled = notification.extras.containsKey(Notification.EXTRA_TITLE);
			System.out.println("notification: " + (titled ? title + " - " + content : notification.tickerText));
		}
		png(String.format("target/screens/%02d.png", screenNumber++));
	}

	/**
	 * A thread that waits or sleeps inside the app's own code (for a command, say) is still at work;
	 * one that has slept right in its run loop for over 2 s only polls (a refresh every second, say),
	 * while a short pause between two pieces of work (restoring one app after another) is still work.
	 */
	private boolean waitsInApp(Thread thread, StackTraceElement[] trace) {
		if (trace.length > 1 && trace[0].getMethodName().equals("sleep") && trace[1].getMethodName().equals("run")) {
			asleep.putIfAbsent(thread, System.currentTimeMillis());
			if (System.currentTimeMillis() - asleep.get(thread) > 2000) return false;
		} else {
			asleep.remove(thread);
		}
		for (StackTraceElement frame : trace) {
			if (frame.getClassName().startsWith("android.os.Looper")) return false;
			if (frame.getClassName().startsWith("com.valdaza.") || frame.getClassName().startsWith("com.jrummyapps."))
				return true;
		}
		return false;
	}

	/** False for the windows of an activity that an earlier Host started (its screen is gone). */
	private boolean ours(Context context) {
		// A window's decor view has a DecorContext over the application; its window has the activity.
		if (context.getClass().getSimpleName().equals("DecorContext"))
			context = ((Window) ReflectionHelpers.getField(context, "mPhoneWindow")).getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		if (!(context instanceof Activity)) return true;
		for (ActivityController<? extends Activity> controller : stack)
			if (controller.get() == context) return true;
		return false;
	}

	private List<View> layers() {
		List<View> layers = new ArrayList<>();
		if (stack.isEmpty()) return layers;
		Set<View> decors = new HashSet<>();
		for (ActivityController<? extends Activity> controller : stack)
			decors.add(controller.get().getWindow().getDecorView());
		layers.add(top().getWindow().getDecorView());
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View root = windows.getRootView(name);
			if (root != null && !decors.contains(root) && root.isShown() && ours(root.getContext())) layers.add(root);
		}
		return layers;
	}

	private static void texts(View view, StringBuilder shown) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (view instanceof CompoundButton) shown.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
			if (text.length() > 0 || view instanceof CompoundButton) shown.append(text).append('\n');
			else if (view instanceof EditText) shown.append("(").append(hint).append(")\n");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), shown);
	}

	/**
	 * The first view showing the text (a switch shows ON or OFF); with buttons, only one that is itself
	 * clickable (a button before a title).
	 */
	private static View find(View view, String text, boolean buttons) {
		if (view.getVisibility() != View.VISIBLE) return null;
		boolean shows = view instanceof TextView
				&& (text.equalsIgnoreCase(((TextView) view).getText().toString().trim())
				|| text.equalsIgnoreCase(String.valueOf(((TextView) view).getHint())))
				|| text.equalsIgnoreCase(String.valueOf(view.getContentDescription()));
		if (view instanceof Switch) {
			Switch toggle = (Switch) view;
			CharSequence state = toggle.isChecked() ? toggle.getTextOn() : toggle.getTextOff();
			shows |= text.equalsIgnoreCase(String.valueOf(state));
		}
		if (shows && (!buttons || view.isClickable())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text, buttons);
			if (found != null) return found;
		}
		return null;
	}

	/** Clicks the view showing the text, or the list item holding it (also one scrolled out of sight). */
	private boolean click(View root, String text, boolean longClick) {
		View shown = find(root, text, true);
		if (shown == null) shown = find(root, text, false);
		if (shown == null) return item(root, text, longClick) || page(root, text);
		View child = shown;
		for (ViewParent parent = shown.getParent(); parent instanceof View;
				child = (View) parent, parent = parent.getParent()) {
			if (longClick ? child.isLongClickable() : child.isClickable()) break;
			if (parent instanceof AbsSpinner) return ((View) parent).performClick();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				return itemClick(list, child, list.getPositionForView(child), longClick);
			}
		}
		if (child instanceof EditText) {
			child.requestFocus();
			typed = (EditText) child;
		}
		return longClick ? child.performLongClick() : child.performClick() || true;
	}

	private static boolean item(View view, String text, boolean longClick) {
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			Adapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				View item = adapter.getView(i, null, list);
				if (find(item, text, false) == null) continue;
				if (list instanceof AbsSpinner) list.setSelection(i);
				return list instanceof AbsSpinner || itemClick(list, item, i, longClick);
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (item(((ViewGroup) view).getChildAt(i), text, longClick)) return true;
		return false;
	}

	/** Swipes a pager to the page titled with the text, which its title strip draws. */
	private static boolean page(View view, String text) {
		PagerAdapter pages = view instanceof ViewPager ? ((ViewPager) view).getAdapter() : null;
		for (int i = 0; pages != null && i < pages.getCount(); i++)
			if (text.equalsIgnoreCase(String.valueOf(pages.getPageTitle(i)))) {
				((ViewPager) view).setCurrentItem(i);
				return true;
			}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (page(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	private static boolean itemClick(AdapterView<?> list, View item, int position, boolean longClick) {
		long id = list.getAdapter().getItemId(position);
		if (!longClick) return list.performItemClick(item, position, id) || true;
		AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
		if (listener == null) return list.showContextMenuForChild(item);
		return listener.onItemLongClick(list, item, position, id) || true;
	}

	/** Picks an action mode, options menu or action bar item by its title, as the window does. */
	private boolean menu(String title) {
		Activity activity = top();
		View decor = activity.getWindow().getDecorView();
		android.view.ActionMode mode = ReflectionHelpers.getField(decor, "mPrimaryActionMode");
		// an open action mode's bar is over the action bar
		MenuItem picked = mode == null ? null : item(mode.getMenu(), title);
		if (picked != null) return ((MenuBuilder) mode.getMenu()).performItemAction(picked, 0) || true;
		MenuBuilder options = new MenuBuilder(activity);
		options.setCallback(new MenuBuilder.Callback() {
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			public void onMenuModeChange(MenuBuilder menu) {}
		});
		boolean prepared = activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options)
				&& activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options);
		if (!prepared) return false;
		MenuItem option = item(options, title);
		// a collapsed action view opens in the window's own action bar
		if (option != null && option.getActionView() != null) {
			ArrayList<View> found = new ArrayList<>();
			decor.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			for (View view : found)
				if (view.isClickable() && view.isShown()) return view.performClick() || true;
		}
		return option != null && (options.performItemAction(option, 0) || true);
	}

	private static MenuItem item(Menu menu, String title) {
		int separator = title.indexOf('>'); // "Filter>Process type": an item of one submenu, where titles repeat
		if (separator > 0) {
			MenuItem parent = item(menu, title.substring(0, separator));
			if (parent == null || !parent.hasSubMenu()) return null;
			return item(parent.getSubMenu(), title.substring(separator + 1));
		}
		for (int i = 0; i < menu.size(); i++) {
			MenuItem candidate = menu.getItem(i);
			if (title.equalsIgnoreCase(String.valueOf(candidate.getTitle()))) return candidate;
			if (!candidate.hasSubMenu()) continue;
			MenuItem inSubMenu = item(candidate.getSubMenu(), title);
			if (inSubMenu != null) return inSubMenu;
		}
		return null;
	}

	/** Types into the field tapped or typed into last, else into the first empty one. */
	private boolean type(View root, String text) {
		EditText field = typed != null && typed.isShown() ? typed : empty(root);
		if (field == null) return false;
		field.requestFocus();
		field.append(text);
		typed = field;
		return true;
	}

	private static EditText empty(View view) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof EditText && ((EditText) view).getText().length() == 0) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = empty(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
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
		List<View> layers = layers();
		if (layers.isEmpty()) return;
		View base = layers.get(0);
		int width = Math.max(base.getWidth(), 1);
		int height = Math.max(base.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View layer : layers) {
			if (layer != base) canvas.drawColor(0x99000000);
			canvas.save();
			float down = layer == base ? 0 : (bitmap.getHeight() - layer.getHeight()) / 2f;
			canvas.translate((bitmap.getWidth() - layer.getWidth()) / 2f, down);
			layer.draw(canvas);
			canvas.restore();
		}
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
