/*
 * Runs the CPU control screens on a phone whose kernel settings are plain files, and checks those
 * files after each action. write seeds a file, such as the governor, before a screen opens, and
 * read returns the file's trimmed text, so assertions compare bare values. CPU is a format string
 * for each core's cpufreq folder, filled with a core index from 0 to 3. The steps boot, broadcast
 * and alarm replay system events, so settings saved for boot and profiles stored in
 * ProfilesDatabase can be checked after them.
 */
package com.valdaza.apps.cpu.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.jrummyapps.cpucontrol.R;
import com.valdaza.apps.cpu.control.activities.CpuControlActivity;
import com.valdaza.apps.cpu.control.activities.KernelTweaksActivity;
import com.valdaza.apps.cpu.control.activities.KernelTweaksLite;
import com.valdaza.apps.cpu.control.data.CpuProfiles;
import com.valdaza.apps.cpu.control.data.ProfilesDatabase;
import com.valdaza.apps.cpu.control.receivers.TimeReceiver;
import com.valdaza.apps.cpu.control.service.CpuProfilesService;
import com.valdaza.apps.cpu.control.util.PremiumFeatures;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartCpuSliders;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartKernelTweaks;
import com.valdaza.run.Host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CpuControlTest {

	private static final String CPU = "/sys/devices/system/cpu/cpu%d/cpufreq/", GOV = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
	private static final String SCHEDULER = "/sys/block/mmcblk0/queue/scheduler";

	@After
	public void unlock() {
		// The chained assignment sets all three flags to true. They are static, so a change made
		// during one test would otherwise carry over into the next.
		PremiumFeatures.ENABLE_CPU_PROFILES = PremiumFeatures.ENABLE_FLOATING_CPU_INFO = PremiumFeatures.ENABLE_SAVE_BENCHMARK_DATA = true;
	}

	private static String read(String path) throws Exception {
		// trim drops the newline that these files end with: "ondemand\n" reads as "ondemand".
		return new String(Files.readAllBytes(Paths.get(path))).trim();
	}

	private static void write(String path, String text) throws Exception {
		Files.write(Paths.get(path), text.getBytes());
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Switches the ViewPager page directly, then a zero wait lets the new page settle before the
	 * next step.
	 */
	private static Host page(Host h, int page) throws Exception {
		((ViewPager) h.top().findViewById(R.id.pager)).setCurrentItem(page);
		return h.step("wait:0");
	}

	@Test
	public void slidersSetTheCpuAndBootSetsItAgain() throws Exception {
		write(GOV, "ondemand");
		// Slider positions are steps in the phone's frequency list; position 4 for max and
		// position 1 for min must give 1026000 and 384000 on every core.
		Host h = Host.start(StartCpuSliders.class).step("slide:@id/Seek_Max=4").step("slide:@id/Seek_Min=1");
		// Tapping the current governor or scheduler opens a choice, and the second tap picks from
		// it. Set on boot stores the settings to be applied again after a boot.
		h.step("tap:ondemand").step("tap:powersave").step("tap:cfq").step("tap:noop").step("tap:Set on boot");
		for (int i = 0; i < 4; i++) {
			assertEquals("1026000", read(String.format(CPU, i) + "scaling_max_freq"));
			assertEquals("384000", read(String.format(CPU, i) + "scaling_min_freq"));
		}
		assertEquals("powersave", read(GOV));
		// the phone's kernel lists the schedulers, the chosen one in brackets
		for (int i = 0; i < 100 && !read(SCHEDULER).equals("[noop] deadline cfq"); i++) h.step("wait:0.1");
		assertEquals("[noop] deadline cfq", read(SCHEDULER));

		h.step("boot"); // the kernel starts with the stand-in's stock values
		// The same poll after the boot, because the saved scheduler is also written later.
		for (int i = 0; i < 100 && !read(SCHEDULER).equals("[noop] deadline cfq"); i++) h.step("wait:0.1");
		assertEquals("1026000", read(String.format(CPU, 3) + "scaling_max_freq"));
		assertEquals("powersave", read(GOV));
		assertEquals("[noop] deadline cfq", read(SCHEDULER));
		// A fresh screen must read the scheduler back and show noop on a line of its own.
		assertTrue(Host.start(StartCpuSliders.class).screen().contains("\nnoop\n"));
	}

	@Test
	public void profileIsAddedAppliedEditedExportedDeletedAndImported() throws Exception {
		write(GOV, "ondemand");
		write(SCHEDULER, "noop deadline [cfq]");
		// The scheduler is set to deadline before the profile is made, and after screen off it
		// must still read deadline. Page 1 holds the profiles.
		Host h = page(Host.start(CpuControlActivity.class).step("tap:cfq").step("tap:deadline"), 1);
		// The profile's condition goes from Charging (full) to Screen off, with governor powersave
		// and slider steps 3 and 2, which the list shows as Max 810 and Min 594.
		h.step("tap:Add profile").step("tap:Charging (full)").step("tap:Screen off").step("tap:ondemand").step("tap:powersave")
				.step("slide:@id/Pro_Max=3").step("slide:@id/Pro_Min=2").step("tap:Save").step("tap:Profiles enabled");
		assertTrue(h.screen(), h.screen().contains("Max:\n810\nMin:\n594\n"));
		// The screen-off broadcast plus a one-second wait lets the enabled profile take effect.
		h.step("broadcast:android.intent.action.SCREEN_OFF").step("wait:1");
		assertEquals("powersave", read(GOV));
		assertEquals("noop [deadline] cfq", read(SCHEDULER));

		// Edit switches the condition to Screen on. The profiles are exported before the only one
		// is deleted, so the import has something to bring back.
		h.step("longtap:Screen off").step("tap:Edit").step("tap:Screen off").step("tap:Screen on").step("tap:Save");
		h.step("menu:Export Profiles").step("longtap:Screen on").step("tap:Delete");
		assertTrue(h.screen(), h.screen().contains("No profiles"));
		// The import picks the last name that getExports returns.
		String[] exports = CpuProfiles.getExports();
		h.step("menu:Import Profiles").step("tap:" + exports[exports.length - 1]);
		assertEquals("Imported the database", ShadowToast.getTextOfLatestToast());
		assertTrue(h.screen().contains("Screen on\nMax:"));
	}

	@Test
	public void timeAlarmAppliesTheTimeProfile() throws Exception {
		write(GOV, "ondemand");
		// The four numbers after the governor are start hour, start minute, end hour and end
		// minute, as the midnight test fills them. 0:00 to 23:59 covers nearly any time the test
		// runs.
		new ProfilesDatabase(app()).open(true).createProfile(50, 1, CpuProfiles.IDTIME, 1242000, 192000, "conservative", 0, 0, 23, 59, 0);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("profiles_enabled", true).commit();
		Host h = Host.start(CpuControlActivity.class);
		// The time alarm is delivered by calling onReceive directly, and the one-second wait lets
		// the profile apply.
		new TimeReceiver().onReceive(app(), new Intent(TimeReceiver.ACTION_TIME));
		h.step("wait:1");
		assertEquals("conservative", read(GOV));
		assertEquals("1242000", read(String.format(CPU, 2) + "scaling_max_freq"));
	}

	@Test
	public void nightTimeProfileRunsOverMidnight() throws Exception {
		write(GOV, "ondemand");
		Calendar now = Calendar.getInstance();
		// Minutes since midnight, from 0 to 1439.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// from 31 minutes on until 30 minutes on, so the window runs over midnight and holds the time now
		int start = (minute + 31) % 1440, end = (minute + 30) % 1440;
		new ProfilesDatabase(app()).open(true).createProfile(50, 1, CpuProfiles.IDTIME, 1242000, 192000, "conservative",
				start / 60, start % 60, end / 60, end % 60, 0);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("profiles_enabled", true).commit();
		Host h = Host.start(CpuControlActivity.class);
		new TimeReceiver().onReceive(app(), new Intent(TimeReceiver.ACTION_TIME));
		h.step("wait:1");
		assertEquals("conservative", read(GOV));
	}

	@Test
	public void exitStopsTheProfilesService() {
		ServiceController<CpuProfilesService> service = Robolectric.buildService(CpuProfilesService.class,
				new Intent(CpuProfilesService.ACTION_EXIT)).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy(); // the receiver goes once
	}

	@Test
	public void chargingProfilesFollowThePlug() throws Exception {
		ProfilesDatabase db = new ProfilesDatabase(app()).open(true);
		// Two charging profiles, one per power source, with different governors, so the resulting
		// governor shows which profile was applied.
		db.createProfile(60, 1, CpuProfiles.IDAC, 1512000, 192000, "performance", 50, 0, 0, 0, 0);
		db.createProfile(50, 1, CpuProfiles.IDUSB, 1512000, 192000, "interactive", 50, 0, 0, 0, 0);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("profiles_enabled", true).commit();
		Host h = Host.start(CpuControlActivity.class);
		// The service is started and given a zero wait before the power event is sent.
		app().startService(new Intent(app(), CpuProfilesService.class));
		h.step("wait:0");
		h.step("broadcast:android.intent.action.ACTION_POWER_CONNECTED"); // the mains
		assertEquals("performance", read(GOV));
	}

	@Test
	public void kernelTweaksWriteVoltagesSysctlAndGovernorTunables() throws Exception {
		write(GOV, "ondemand");
		// Tapping a frequency step and sliding the voltage bar sets that step's voltage. Apply
		// writes the whole table to the core's file.
		Host h = Host.start(StartKernelTweaks.class).step("tap:1512 MHz").step("slide:@id/voltage_seekbar=40");
		h.step("menu:Apply").step("wait:1");
		assertTrue(read(String.format(CPU, 3) + "UV_mV_table").startsWith("1000 1200 1150"));
		// On page 1, tapping Disabled turns the OOM-kill setting on, and Apply writes it both to
		// sysctl.conf and to the live /proc value.
		page(h.step("tap:Disabled"), 1).step("menu:Apply").step("wait:1");
		assertTrue(read("/system/etc/sysctl.conf").contains("\nvm.oom_kill_allocating_task = 1"));
		assertEquals("1", read("/proc/sys/vm/oom_kill_allocating_task"));
		// The governor tunables page edits the value in a text box: typing 5 after the existing 90
		// gives 905, which reaches the ondemand file as it is.
		page(h, 2).step("tap:up threshold").step("tap:90").step("type:5").step("tap:Ok").step("wait:1");
		assertEquals("905", read("/sys/devices/system/cpu/cpufreq/ondemand/up_threshold"));
	}

	@Test
	public void cpuInfoFloatingWindowsAndBenchmark() throws Exception {
		// Page 3 is the CPU info page; Live shows the kernel version, each core's frequency and
		// the battery state.
		Host h = page(Host.start(KernelTweaksActivity.class), 3).step("tap:Live");
		assertTrue(h.screen().contains("2.6.35.10-g931a37e"));
		assertTrue(h.screen().contains("cpu3: 1026MHz"));
		assertTrue(h.screen().contains("Battery Level: 85%\nTechnology: Li-ion\n"));
		assertTrue(h.step("menu:Floating CPU Info").screen().contains("[over it]\nCPU Info\nX\n"));
		// Page 2 of the main screen runs the benchmark, and Save results writes the shown result
		// to /sdcard/linpack.txt.
		h = page(Host.start(CpuControlActivity.class), 2).step("menu:Run").step("menu:Save results");
		assertTrue(h.screen().contains(" MFLOPS"));
		assertTrue(read("/sdcard/linpack.txt").contains(" MFLOPS"));
		assertTrue(page(h, 0).step("menu:Floating CPU Sliders").screen().contains("[over it]\nCPU Sliders\nX\n"));
	}

	@Test
	public void perflockModuleIsFetchedAndInsertedOnlyForAKnownKernel() throws Exception {
		String log = Host.deviceLog(), version = read("/proc/version");
		Host.start(CpuControlActivity.class).step("menu:Disable Perflock").step("tap:Yes").step("wait:2");
		assertTrue(Host.deviceLog().substring(log.length()).matches("insmod /.*/files/perflock_disable3510.ko perflock_notifier_call_addr=0xc00a3f10\n"));
		try {
			// Any other version must fail before a command runs, so the log stays exactly as it
			// was. finally puts the original text back with the newline that read had trimmed.
			write("/proc/version", version.replace("2.6.35.10", "3.4.0"));
			log = Host.deviceLog();
			Host.start(CpuControlActivity.class).step("menu:Disable Perflock").step("tap:Yes");
			assertEquals("Failed disabling perflock", ShadowToast.getTextOfLatestToast());
			assertEquals(log, Host.deviceLog());
		} finally {
			write("/proc/version", version + "\n");
		}
	}

	@Test
	public void litePurchaseLeavesItLocked() throws Exception {
		// The lite edition: going through the unlock purchase must still show the unlock prompt
		// when a premium feature is opened.
		Host h = Host.start(KernelTweaksLite.class);
		h.step("menu:Unlock Features").step("tap:Unlock all features");
		page(h, 3).step("menu:Floating CPU Info");
		assertTrue(h.screen().contains("[over it]\nUnlock Features\n"));
	}
}
