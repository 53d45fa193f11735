/*
 * Runs the task manager against real processes: each app is a bash sleep renamed with exec -a to a
 * package name, so the task list and the kill commands see it. Tests cover listing and sorting,
 * ending tasks as root with an ignore list, the side menu's minfree presets and lists, refused su,
 * minfree and killing at boot, app actions and details, the settings, the floating window, and
 * multi-select. endApps runs after each test to clear the TaskLoader static fields, end the
 * sleeps, remove the su denial marker and restore the minfree file, so no test sees another's
 * state.
 */
package com.valdaza.apps.task.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.task.manager.activities.TaskManagerActivity;
import com.valdaza.apps.task.manager.data.Minfree;
import com.valdaza.apps.task.manager.receivers.BootReceiver;
import com.valdaza.apps.task.manager.util.TaskLoader;
import com.valdaza.apps.task.manager.util.TaskPrefs;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartTaskManager;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

	private static final File MINFREE = new File(Minfree.MINFREE);
	/**
	 * While this file exists su is refused, as refusedSuLeavesMinfree relies on.
	 */
	private static final File SU_DENIED = new File("/data/local/tmp/su_denied");
	/**
	 * Every process a test starts, destroyed in endApps.
	 */
	private final List<Process> apps = new ArrayList<Process>();
	private final Context app = RuntimeEnvironment.getApplication();

	/** Starts one of the phone's app processes: a sleep named like a package. */
	private Process startApp(String name) throws Exception {
		// exec replaces bash, so the process's pid is the sleep's and its name is the package
		// name; 600 seconds outlasts any test.
		Process p = new ProcessBuilder("bash", "-c", "exec -a " + name + " sleep 600").start();
		apps.add(p);
		return p;
	}

	private TaskPrefs prefs() {
		// A fresh TaskPrefs over the application's preferences each time.
		return new TaskPrefs(app);
	}

	private static String minfree() throws Exception {
		return new String(Files.readAllBytes(MINFREE.toPath())).trim();
	}

	@After
	public void endApps() throws Exception {
		// the loader singleton would keep this test's application and preferences
		ReflectionHelpers.setStaticField(TaskLoader.class, "instance", null);
		ReflectionHelpers.setStaticField(TaskLoader.class, "theTaskLoader", null);
		for (Process p : apps) p.destroy();
		SU_DENIED.delete();
		// Puts back the minfree values, in pages, that refusedSuLeavesMinfree compares against.
		Files.write(MINFREE.toPath(), "1536,2048,4096,5120,5632,6144\n".getBytes());
	}

	@Test
	public void listsSortsAndRefreshesThePhonesTasks() throws Exception {
		startApp("com.example.game");
		startApp("com.example.mail");
		// Sorted by name, the first Ascending tap lists mail before game, which is descending
		// order.
		Host h = Host.start(StartTaskManager.class).step("wait:2").step("menu:Name").step("menu:Ascending");
		String s = h.screen();
		assertTrue(s, s.contains("kB") && s.indexOf("com.example.mail") < s.indexOf("com.example.game"));
		h.step("menu:Ascending");
		// The second tap restores ascending order, game before mail.
		assertTrue(h.screen().indexOf("com.example.game") < h.screen().indexOf("com.example.mail"));
		startApp("com.example.news");
		// An app started later must show after waiting, without a manual refresh.
		assertTrue(h.step("wait:6").screen().contains("com.example.news"));
	}

	@Test
	public void endsOneTaskAndAllButTheIgnoredAsRoot() throws Exception {
		Process game = startApp("com.example.game"), mail = startApp("com.example.mail"), news = startApp("com.example.news");
		prefs().setKillWithRoot(true);
		prefs().setString(TaskPrefs.KEY_TASK_ITEM_CLICK_ACTION, "kill_task");
		prefs().setBoolean("main_task_list__created_default_ignore_list", true);
		prefs().addTaskToIgnoreList("com.example.mail");
		String log = Host.deviceLog();
		Host h = Host.start(StartTaskManager.class).step("wait:2").step("tap:com.example.news").step("wait:1");
		assertFalse(news.isAlive());
		assertTrue(game.isAlive());
		h.step("menu:End all").step("wait:2");
		assertFalse(game.isAlive());
		// The device log is the failure message, showing which kills ran if the ignored app died.
		assertTrue(Host.deviceLog().substring(log.length()), mail.isAlive());
		// Root kills are issued as killall with the package name.
		assertTrue(Host.deviceLog().substring(log.length()).contains("killall com.example.game"));
		assertFalse(h.screen().contains("com.example.game"));
	}

	@Test
	public void sideMenuSetsMinfreeAndKeepsItsLists() throws Exception {
		prefs().addPackagesToStartupKiller("com.example.game");
		prefs().setBoolean("main_task_list__created_default_ignore_list", true);
		prefs().addTaskToIgnoreList("com.example.mail");
		Host h = Host.start(StartTaskManager.class).step("wait:1");
		((TaskManagerActivity) h.top()).toggle(); // the home button opens the side menu
		h.step("tap:Apply at boot")
				.step("tap:Moderate: 6, 8, 16, 40, 50, 60 MB").step("wait:1");
		// The Moderate preset is converted from MB to 4096-byte pages: 40 MB is 40 * 1048576 /
		// 4096 = 10240, and 6 MB is 1536.
		assertEquals("1536,2048,4096,10240,12800,15360", minfree());
		// Apply at boot also saves the written value for the boot receiver.
		assertEquals("1536,2048,4096,10240,12800,15360", prefs().getString("saved_minfree_value", null));
		assertTrue(h.screen().contains("Now (MB): 6, 8, 16, 40, 50, 60"));
		// Tapping the names in the side menu removes them from the ignore and startup killer
		// lists.
		h.step("tap:com.example.mail").step("tap:com.example.game");
		assertEquals("[]", prefs().getIgnoreList().toString());
		assertEquals("[]", prefs().getStartupKillerPackageList().toString());
	}

	@Test
	public void refusedSuLeavesMinfree() throws Exception {
		SU_DENIED.createNewFile();
		// Closing the root shell makes the next su request start a new one, which sees the denial
		// marker.
		Root.closeRootShell();
		// The failed apply must leave the file at the values endApps writes.
		assertFalse(Minfree.applyMinfreeValues("1,2,3,4,5,6").success());
		assertEquals("1536,2048,4096,5120,5632,6144", minfree());
	}

	@Test
	public void bootAppliesMinfreeAndKillsTheListedApps() throws Exception {
		Process game = startApp("com.example.game"), mail = startApp("com.example.mail");
		prefs().addPackagesToStartupKiller("com.example.game");
		prefs().setBoolean(TaskPrefs.BootKillerPrefs.KEY_KILL_AS_ROOT, true);
		prefs().setString("saved_minfree_value", "1536,2048,4096,20480,25600,30720");
		BootReceiver.setBootReceiverState(app);
		Host.start(StartTaskManager.class).step("boot");
		assertFalse(game.isAlive());
		assertTrue(mail.isAlive());
		// The saved value, 80 MB in its fourth field as 20480 pages, is written at boot.
		assertEquals("1536,2048,4096,20480,25600,30720", minfree());
	}

	@Test
	public void tapOnAnAppsTaskOpensItsActionsAndLongTapItsDetails() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.game";
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.sourceDir = "/data/app/com.example.game.apk";
		// Registers the package with the shadow package manager, so the task resolves to an
		// installed app.
		shadowOf(app.getPackageManager()).installPackage(info);
		// Marks the details tutorial as already shown.
		prefs().setBoolean("showed_app_details_tutorial", true);
		Process game = startApp("com.example.game");
		Host h = Host.start(StartTaskManager.class).step("wait:2").step("tap:com.example.game");
		assertTrue(h.screen(), h.screen().contains("[over it]\ncom.example.game\nBack up app and data\n"));
		String details = h.step("back").step("longtap:com.example.game").screen();
		// The details name the real sleep process by its pid.
		assertTrue(details, details.contains("Package: com.example.game\n")
				&& details.contains("Process: com.example.game (pid " + game.pid() + ")"));
	}

	@Test
	public void settingsScreenChangesHowTasksShowAndEnd() throws Exception {
		Process game = startApp("com.example.game");
		startApp("com.android.phone");
		String log = Host.deviceLog();
		Host h = Host.start(StartTaskManager.class).step("wait:2");
		assertTrue(h.screen(), h.screen().contains("com.android.phone"));
		// Sets tap to end a task, turns on ending as root and turns off system processes; wait:6
		// gives the list time to refresh.
		h.step("menu:Preferences").step("tap:Task item click action").step("tap:End task").step("tap:Save")
				.step("tap:End tasks as root").step("tap:Show system processes").step("back").step("wait:6");
		assertFalse(h.screen(), h.screen().contains("com.android.phone"));
		h.step("tap:com.example.game").step("wait:1");
		assertFalse(game.isAlive());
		assertTrue(Host.deviceLog().substring(log.length()).contains("killall com.example.game"));
	}

	@Test
	public void floatingWindowListsTasksAndATapEndsOne() throws Exception {
		Process game = startApp("com.example.game");
		prefs().setKillWithRoot(true);
		Host h = Host.start(StartTaskManager.class).step("wait:2").step("menu:Floating task manager").step("tap:Ok")
				.step("wait:2");
		String s = h.screen();
		// After the "[over it]" marker comes the window's title, its X close button, then the task
		// list.
		assertTrue(s, s.substring(s.indexOf("[over it]")).matches("(?s)\\[over it\\]\nTask Manager\nX\n.*com.example.game.*"));
		h.step("tap:com.example.game").step("wait:1");
		assertFalse(game.isAlive());
	}

	@Test
	public void endsTheSelectedTasksAndFiltersByProcessType() throws Exception {
		Process game = startApp("com.example.game"), mail = startApp("com.example.mail"), news = startApp("com.example.news");
		startApp("com.android.phone");
		prefs().setKillWithRoot(true);
		Host h = Host.start(StartTaskManager.class).step("wait:2");
		// Filtering out system processes drops com.android.phone, and the simple list drops the
		// memory sizes.
		h.step("menu:Filter>Process type").step("tap:System process").step("tap:Filter").step("menu:Simple list");
		String s = h.screen();
		assertTrue(s, s.endsWith("com.example.game\ncom.example.mail\ncom.example.news\nTask Manager\n") && !s.contains("kB"));
		h.step("menu:Multi select").step("tap:com.example.game").step("tap:com.example.news").step("menu:End tasks");
		// Polls up to 50 times, 0.1 s apart, until the selected tasks have been killed.
		for (int i = 0; i < 50 && news.isAlive(); i++) h.step("wait:0.1");
		assertFalse(game.isAlive() || news.isAlive());
		assertTrue(mail.isAlive());
	}
}
