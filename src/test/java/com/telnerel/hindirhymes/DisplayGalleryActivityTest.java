/*
 * Robolectric tests for DisplayGalleryActivity drive the real activity through taps on its
 * carousel and check where each tap leads. A rhyme already unpacked on external storage goes
 * straight to MediaPlayerActivity. A rhyme that is not goes through download, unzip and playback.
 * Before each test a local HttpServer is set up as the HTTP proxy, so the fields status and zip
 * decide every answer and requests records each URL asked for. Each test sets those fields before
 * tapping, then calls finishDownload so the background work and its posts to the main thread have
 * run before anything is asserted.
 */
package com.telnerel.hindirhymes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.carouseldemo.controls.Carousel;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisplayGalleryActivityTest {

	/**
	 * Filled on the server's own thread and read by the test thread, hence the synchronized add;
	 * it holds full URLs because proxied requests carry the absolute URL.
	 */
	private final List<String> requests = new ArrayList<>();
	private HttpServer server;
	/**
	 * Response body for every request; it must be set before any tap that reaches the server,
	 * since the handler reads its length.
	 */
	private byte[] zip;
	private int status = 200;

	@Before
	public void startMediaServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			synchronized (requests) {
				requests.add(exchange.getRequestURI().toString());
			}
			// An empty body, as in the 404 case, gives length 0, which HttpServer sends as a
			// chunked reply with nothing in it.
			exchange.sendResponseHeaders(status, zip.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(zip);
			}
		});
		server.start();
		// Only the http.* properties are set, so plain-HTTP URLs of any host, such as
		// media.example, are sent to this server and never resolved, while HTTPS URLs would not be
		// proxied.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopMediaServer() {
		server.stop(0);
		// Cleared so that later tests in the same JVM don't route through a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void startsFromTheLauncherWithTheGivenItemSelected() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The manifest's launcher entry must name this activity; the same intent, with id 5, then
		// starts it.
		assertEquals(DisplayGalleryActivity.class.getName(), launcher.getComponent().getClassName());

		ActivityController<DisplayGalleryActivity> controller =
				Robolectric.buildActivity(DisplayGalleryActivity.class, launcher.putExtra("id", 5)).setup();
		Carousel carousel = controller.get().findViewById(R.id.carousel);
		// The 18 pictures come from the carousel's Items attribute, and the id extra becomes the
		// selected position.
		assertEquals(18, carousel.getAdapter().getCount());
		assertEquals(5, carousel.getSelectedItemPosition());
		assertTrue(carousel.getSelectedView().isSelected());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "HindiRhymes").isDirectory());
		// The lock last acquired is the activity's; pause must release it and resume must acquire
		// this same object again.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		controller.pause();
		assertFalse(wakeLock.isHeld());
		controller.resume();
		assertTrue(wakeLock.isHeld());
	}

	@Test
	public void tapOnAStoredRhymeOpensThePlayer() throws Exception {
		// Position 1 is looked up under HindiRhymes/aalopalak, and an empty file is enough for the
		// activity to skip the download.
		File video = new File(Environment.getExternalStorageDirectory(), "HindiRhymes/aalopalak/aalopalak.mp4");
		video.getParentFile().mkdirs();
		video.createNewFile();
		DisplayGalleryActivity activity = Robolectric.buildActivity(DisplayGalleryActivity.class).setup().get();

		tap(activity, 1);

		assertPlayerOpened(activity, video);
		// No request and no dialog show that the stored file was played without touching the
		// network.
		assertTrue(requests.isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void tapOnARhymeNotStoredDownloadsUnzipsAndPlays() throws Exception {
		zip = zip("bandar.mp4", "video bytes");
		DisplayGalleryActivity activity = openAt(2);

		tap(activity, 2);
		// The progress dialog is already up right after the tap, before the background work is
		// allowed to finish.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Downloading", shadowOf((AlertDialog) dialog).getTitle());
		finishDownload();

		File folder = new File(Environment.getExternalStorageDirectory(), "HindiRhymes");
		// The URL is built from the name of the rhyme at position 2, bandar.
		assertTrue(requests.contains("http://media.example/apps/AndroidRhymes/hindi/bandar.zip"));
		File video = new File(folder, "bandar/bandar.mp4");
		// The single entry is unpacked into the rhyme's own folder, and the downloaded zip is
		// removed afterwards.
		assertEquals("video bytes", new String(Files.readAllBytes(video.toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(folder, "bandar.zip").exists());
		assertFalse(dialog.isShowing());
		assertPlayerOpened(activity, video);
	}

	@Test
	public void failedDownloadShowsToastAndOpensNoPlayer() throws Exception {
		File rhyme = new File(Environment.getExternalStorageDirectory(), "HindiRhymes/bandar");
		DisplayGalleryActivity activity = openAt(2);

		status = 404;
		zip = new byte[0];
		tap(activity, 2);
		finishDownload();
		assertEquals("Download Failed.Please Try Later.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		status = 200;
		// Random bytes don't compress, so with seed 1 the archive stays near 100000 bytes and
		// cutting it in half lands inside the entry's data.
		byte[] video = new byte[100000];
		new Random(1).nextBytes(video);
		byte[] whole = zip("bandar.mp4", video);
		zip = Arrays.copyOf(whole, whole.length / 2);
		tap(activity, 2);
		finishDownload();
		// A broken archive must leave no partial rhyme folder behind.
		assertFalse(rhyme.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tapWithNoNetworkShowsToastAndFetchesNothing() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		DisplayGalleryActivity activity = openAt(2);

		tap(activity, 2);
		// Still drained, so any work the tap queued has run before the empty-requests check.
		finishDownload();

		assertEquals("Internet Not Present.Please Try Later.", ShadowToast.getTextOfLatestToast());
		assertTrue(requests.isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cancelOnTheDownloadDialogKeepsThePlayerClosed() throws Exception {
		zip = zip("bandar.mp4", "video bytes");
		DisplayGalleryActivity activity = openAt(2);

		tap(activity, 2);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Cancel is pressed before the background work may finish, so even though the zip is
		// valid, the result must not open the player.
		dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		finishDownload();

		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void zipEntryOutsideTheRhymeFolderIsNotWritten() throws Exception {
		// The entry name climbs one level, so if unpacked as given into HindiRhymes/bandar it
		// would land as HindiRhymes/x.mp4.
		zip = zip("../x.mp4", "escaped");
		DisplayGalleryActivity activity = openAt(2);

		tap(activity, 2);
		finishDownload();

		File folder = new File(Environment.getExternalStorageDirectory(), "HindiRhymes");
		assertFalse(new File(folder, "x.mp4").exists());
	}

	/** Opens the gallery at item id; tapping the selected picture needs no scrolling, whose frames would wait on the clock. */
	private static DisplayGalleryActivity openAt(int id) {
		// Tests pass the same id here and to tap, so the tapped picture is always the selected
		// one.
		return Robolectric.buildActivity(DisplayGalleryActivity.class, new Intent().putExtra("id", id)).setup().get();
	}

	/** Taps the carousel's picture at position, as a finger would. */
	private static void tap(Activity activity, int position) {
		Carousel carousel = activity.findViewById(R.id.carousel);
		// Gallery keeps children only for visible positions, so the child index is offset by the
		// first visible one: with position 1 first on screen, position 2 is child 1.
		View picture = carousel.getChildAt(position - carousel.getFirstVisiblePosition());
		float x = picture.getLeft() + picture.getWidth() / 2f;
		float y = picture.getTop() + picture.getHeight() / 2f;
		// Down and up share one time and point, so the Gallery sees a tap rather than a scroll or
		// fling.
		long now = SystemClock.uptimeMillis();
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Waits for the download task's background work, then runs what it posts to the screen. */
	private static void finishDownload() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order, so this countdown runs only after the
		// work queued ahead of it, which is where the download's background work has to be for the
		// wait to mean anything.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The 30-second bound fails the test instead of hanging it.
		assertTrue(done.await(30, TimeUnit.SECONDS));
		// The main looper then runs what the task posted, such as the dialog dismissal, the toast
		// or the player start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertPlayerOpened(Activity activity, File video) {
		// getNextStartedActivity removes the intent it returns, so a second call would see the
		// next start or null.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(video.getAbsolutePath(), started.getStringExtra("path"));
	}

	private static byte[] zip(String entry, String content) throws Exception {
		return zip(entry, content.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] zip(String entry, byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream writes the zip's central directory, so the bytes are taken only after
		// the try block; the entry uses the default DEFLATED method.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(content);
		}
		return bytes.toByteArray();
	}
}
