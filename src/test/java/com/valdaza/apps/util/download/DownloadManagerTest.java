/*
 * Exercises the download path end to end: send() builds a Downloader, lets it start
 * DownloadService, calls onStartCommand on a Robolectric-built service with that intent and
 * returns the id of the ongoing notification. end() then runs the main looper one task at a time
 * until a notification appears at one of the three ids after it, and records the highest progress
 * seen in the progress field. status() reads the first row of the download database. Before each
 * test, stats for /sdcard are registered and both the target file and its partial file are
 * deleted, so every test starts with nothing downloaded.
 */
package com.valdaza.apps.util.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.valdaza.run.Host;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	/**
	 * SERVED holds the bytes the tests expect behind SERVER, so downloads are compared with files
	 * read from there.
	 */
	private static final String SERVER = "http://downloads.example/files/";
	private static final File SERVED = new File("stubs/server/downloads.example/files");
	private static final String PATH = "/sdcard/Download/sample.txt";
	/**
	 * The partial file is the target path plus Downloader's extension; the resume and cancel tests
	 * prepare it before sending.
	 */
	private static final File PARTIAL = new File(PATH + Downloader.DOWNLOAD_EXTENSION);

	/**
	 * Highest EXTRA_PROGRESS seen by end(); JUnit builds a new instance for each test, so it
	 * starts at 0 every time.
	 */
	private int progress;

	@Before
	public void emptyDownloadFolder() {
		// Registers stats for /sdcard with the same figure for total, free and available blocks.
		ShadowStatFs.registerStats("/sdcard", 1 << 20, 1 << 20, 1 << 20);
		new File(PATH).delete();
		PARTIAL.delete();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static byte[] sample() throws Exception {
		return Files.readAllBytes(new File(SERVED, "sample.txt").toPath());
	}

	/** Sends a download to DownloadService as the app does; returns the id of its ongoing notification. */
	private static int send(String url, String md5) {
		new Downloader("Sample", url, PATH, md5).sendToService(RuntimeEnvironment.getApplication()).download();
		// Takes the service intent the Downloader just started from the shadow application's
		// queue.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// onStartCommand itself, so that the main looper runs nothing the download posts before the look below
		Robolectric.buildService(DownloadService.class, sent).create().get().onStartCommand(sent, 0, 1);
		// The ongoing flag tells the progress notification apart from any others; the first one
		// found gives the id.
		for (StatusBarNotification n : notifications().getActiveNotifications())
			if ((n.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0) return n.getId();
		throw new AssertionError("no ongoing notification");
	}

	/** Runs the main looper task by task until the download's last notification (cancelled, finished or failed) is up. */
	private Notification end(int id) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Caps the wait at 60 seconds of wall time; an idle looper sleeps 10 ms so background
		// download threads can post more tasks.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
			if (main.isIdle()) Thread.sleep(10);
			else main.runOneTask();
			Notification ongoing = notifications().getNotification(id);
			if (ongoing != null) progress = Math.max(progress, ongoing.extras.getInt(Notification.EXTRA_PROGRESS));
			// The final notification is looked for at id+1 to id+3 after every task, so the loop
			// returns as soon as any of them is posted.
			for (int k = 1; k <= 3; k++)
				if (notifications().getNotification(id + k) != null) return notifications().getNotification(id + k);
		}
		throw new AssertionError("the download did not end");
	}

	private static String status() {
		// get(0) takes the first row the database returns and throws if none is recorded.
		return DownloadDatabase.getDownloads(new DownloadDatabase(RuntimeEnvironment.getApplication()), null).get(0).status;
	}

	@Test
	public void downloadSentToTheServiceIsFetchedShownAndRecorded() throws Exception {
		Notification n = end(send(SERVER + "sample.txt", null));
		// 100 shows the ongoing notification reached full progress before the final one replaced
		// it.
		assertEquals(100, progress);
		assertEquals("Download finished", n.extras.getString(Notification.EXTRA_TEXT));
		assertArrayEquals(sample(), Files.readAllBytes(new File(PATH).toPath()));
		assertEquals("FINISHED", status());
	}

	@Test
	public void cancellingFromTheNotificationStopsTheDownload() throws Exception {
		// the partial file is a pipe: the download goes on until the test reads it
		PARTIAL.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("mkfifo", PARTIAL.getPath()).start().waitFor());
		int id = send(SERVER + "sample.txt", null);
		Downloader d;
		// Spins until the Downloader for this id is registered and its download info shows at
		// least one attempt.
		while ((d = Downloader.getDownloaderById(id)) == null || d.getCurrentDownloadInfo() == null
				|| d.getCurrentDownloadInfo().numberOfTimesTried == 0) Thread.sleep(10); // it has asked the server
		// Tapping the ongoing notification brings up a confirmation dialog.
		Host h = new Host().step("notification:Sample");
		assertTrue(h.screen(), h.screen().contains("Cancel the download of Sample?"));
		h.step("tap:Yes");
		// Reading the pipe releases the blocked writer; it yields no bytes, so nothing was written
		// before the cancel.
		assertEquals(0, Files.readAllBytes(PARTIAL.toPath()).length);
		assertEquals("Cancelled download", end(id).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("CANCELLED", status());
		assertFalse(new File(PATH).exists());
		while (Downloader.getDownloaders().contains(d)) Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals(Downloader.Actions.DOWNLOAD_CANCELLED)).count());
	}

	@Test
	public void missingFileEndsInTheErrorPath() throws Exception {
		assertEquals("Download failed", end(send(SERVER + "missing.txt", null)).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("FAILED", status());
		assertFalse(new File(PATH).exists());
	}

	@Test
	public void finishedNotificationOpensTheListOfDownloads() throws Exception {
		end(send(SERVER + "sample.txt", null));
		// The finished notification opens the downloads list, whose row shows the title, the
		// status in parentheses and the path.
		String screen = new Host().step("notification:Download finished").screen();
		assertTrue(screen, screen.contains("Sample (FINISHED)\n" + PATH));
	}

	@Test
	public void resumesWithRangeFollowsRedirectAndSkipsByChecksum() throws Exception {
		byte[] sample = sample();
		// Seeds the partial file with the first 20 bytes; the server log line below shows the
		// request asked for bytes=20- and got 206, so only the rest was fetched.
		Files.write(PARTIAL.toPath(), Arrays.copyOf(sample, 20));
		end(send(SERVER + "sample.txt", null));
		assertArrayEquals(sample, Files.readAllBytes(new File(PATH).toPath()));
		String log = new String(Files.readAllBytes(new File("target/server/server.log").toPath()));
		assertTrue(log.contains("downloads.example/files/sample.txt bytes=20- -> 206"));

		new File(PATH).delete(); // moved.txt answers 302 to https
		assertEquals("Download finished", end(send(SERVER + "moved.txt", null)).extras.getString(Notification.EXTRA_TEXT));
		assertArrayEquals(sample, Files.readAllBytes(new File(PATH).toPath()));

		// MD5 of the sample as 32 hex digits, zero-padded by %032x; the file at PATH already holds
		// those bytes, so a missing URL still ends in Download finished.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(sample)));
		assertEquals("Download finished", end(send(SERVER + "missing.txt", md5)).extras.getString(Notification.EXTRA_TEXT));
	}
}
