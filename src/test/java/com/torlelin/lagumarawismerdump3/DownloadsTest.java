/*
 * Drives the cache and download path end to end. Each test opens a playlist screen and points its
 * row 2 at a local HTTP server. It then picks context items on that row and checks the broadcasts,
 * the notification, the files and the saved cache list. setUp resets the broadcast manager and the
 * in-memory list, records every cache and downloader broadcast as a short event string, and starts
 * a server that sends a fixed 200000-byte body. The server can hold a /slow response halfway until
 * the release latch opens. tearDown opens the latch, stops the server and resets the same shared
 * state, so no test sees another test's receivers or list.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest
{
	private static final String PKG = "com.torlelin.lagumarawismerdump3.";
	private static final CacheItem.DownloadStatus DOWNLOADED = CacheItem.DownloadStatus.DOWNLOADED;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts received since setUp or the last clear, in arrival order, in the form the
	 * receiver in setUp builds.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * The body of every response; filled from a seeded Random so each run sends the same bytes,
	 * which are compared whole against the downloaded file.
	 */
	private final byte[] audio = new byte[200000];
	/**
	 * Holds a /slow response after its first 40000 bytes; the cancel test opens it, and tearDown
	 * always does, so no handler is left waiting.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Progress value of the download notification when FileDownloader.DOWNLOADED arrived, or -1 if
	 * no notification was posted.
	 */
	private int progressShown = -1;
	private HttpServer server;
	private String base;
	private ActivityController<Audio245051> controller;
	private Audio245051 screen;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		// Resetting must come before registering, or it would drop this test's own receiver along
		// with those of earlier tests.
		newProcess();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
				"AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.DOWNLOADED",
				"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
				"AudioCacheLoader.broadcast.ERROR" }) {
			filter.addAction(PKG + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String event = intent.getAction().substring(PKG.length()).replace("broadcast.", "");
				String file = intent.getStringExtra(AudioCacheService.FILE_EXTRA);
				String message = intent.getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA);
				events.add((file == null || file.isEmpty() ? event : event + " " + file) + (message == null ? "" : ": " + message));
				if (event.equals("FileDownloader.DOWNLOADED")) { // the PROGRESS notification, before the service takes it away
					Notification n = downloadNotification();
					progressShown = n == null ? -1 : n.extras.getInt(Notification.EXTRA_PROGRESS);
				}
			}
		}, filter);
		new Random(1).nextBytes(audio);
		// Port 0 lets the system pick a free port, which is read back when base is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .html are served as text/html and all others as audio/mpeg, so
			// /page.html gets a 200 with a type the downloader refuses.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// Paths starting with /missing get a 404 with the same audio type and body, so that
			// refusal can come only from the status. The declared length is always the full 200000
			// bytes.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 40000 bytes are written and flushed at once, so a /slow download has
				// begun before it stalls.
				out.write(audio, 0, 40000);
				out.flush();
				if (path.startsWith("/slow")) {
					// Waits 10 seconds at most, so a /slow response whose latch is never opened
					// still ends.
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(audio, 40000, audio.length - 40000);
			} catch (InterruptedException | java.io.IOException e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() throws Exception
	{
		// Opens the latch first, so a handler still waiting in a /slow response can finish before
		// the server stops.
		release.countDown();
		server.stop(0);
		newProcess();
	}

	/** As in a new process: no receivers left by earlier tests' screens and services, no cache list in memory. */
	private static void newProcess() throws Exception
	{
		// Clears the broadcast manager's static instance, so the next getInstance builds one with
		// no receivers.
		Field lbm = LocalBroadcastManager.class.getDeclaredField("instance");
		lbm.setAccessible(true);
		lbm.set(null, null);
		// Drops the list held in memory under audio_cache.dat, so the next cache service has to
		// load it from its file.
		AudioCacheService.registerMap("audio_cache.dat", null);
	}

	/** Opens the screen with the cache service bound and its cache loaded; its download row points at the test server. */
	private String open(String file)
	{
		controller = Robolectric.buildActivity(Audio245051.class).setup();
		screen = controller.get();
		TestHost.settle();
		// The bound service as the screen holds it; tests that rebind read the field again.
		cache = TestHost.field(screen, "audioCacheService");
		// Row 2 is the row every test acts on; its url is replaced so that downloads go to this
		// test's server under the given path.
		String url = base + file;
		((Playlist) TestHost.field(screen, "playlist")).getItem(2).url = url;
		TestHost.adopt(cache); // the screen's saved copy of its playlist is written here
		return url;
	}

	private Notification downloadNotification()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
	}

	private void select(int group, int position)
	{
		// Row views are the children of the recycler's first child, so position counts the shown
		// rows from the top.
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The row's view fills a menu built here with its own context items, as a long press
		// would.
		rows.getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The first item whose group id matches is handed to the screen; a group missing from
			// the menu fails the test.
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no context item " + group);
	}

	@Test
	public void downloadFetchesIntoCacheWithProgressAndSavesTheList() throws Exception
	{
		String url = open("/files/track1.mp3");
		// Drops the events of loading the cache, so only the download's events are compared.
		events.clear();
		select(12, 2);
		TestHost.runStartedServices();
		// The first remove proves at least one progress broadcast; removeIf then drops the rest,
		// so the remaining order can be compared exactly.
		assertTrue(events.remove("FileDownloader.PROGRESS")); // once or more, as the bytes arrive
		events.removeIf(e -> e.equals("FileDownloader.PROGRESS"));
		assertEquals(Arrays.asList("FileDownloader.DOWNLOADED", "AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED", "AudioCache.SAVED"), events);
		assertTrue(progressShown >= 65536);
		assertTrue(cache.isCached(url));
		assertEquals(DOWNLOADED, cache.getItem(url).status);
		File file = new File(cache.getCachePath(url));
		// The copy is stored in audio/ under the app's files directory, named after the url's last
		// path segment.
		assertEquals(new File(app.getFilesDir(), "audio/track1.mp3"), file);
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		// Reloading from disk shows that the list file holds the status and cached flag, not only
		// the service's memory.
		assertEquals(DOWNLOADED, AudioCacheMap.load(app, "audio_cache.dat").getItem(url).status);
		assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(url));
	}

	@Test
	public void downloadAndPlayPlaysTheCopyAndMarkUnplayedRewinds()
	{
		// Every source reports a 60000 ms length, so playback can run through the 1500 ms the test
		// waits.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		String url = open("/files/track1.mp3");
		select(11, 2);
		TestHost.runStartedServices();
		AudioService player = TestHost.field(screen, "audioService");
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		// The player's source is the downloaded file's path rather than the url, so it does not
		// stream.
		assertEquals(DataSource.toDataSource(cache.getCachePath(url)),
				shadowOf((MediaPlayer) TestHost.field(player, "player")).getDataSource());
		assertFalse(player.isStreaming());

		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(player.getPosition() >= 1500);
		// Progress is stored for row 2 and for tone_a.wav, the key of row 0, before group 18 is
		// picked on both rows. Afterwards the player is back near 0 and both stored values are 0.
		cache.setProgress(url, 1500);
		cache.setProgress("tone_a.wav", 700);
		select(18, 2);
		select(18, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(player.getPosition() < 100);
		assertEquals(0, cache.getItem(url).progress);
		assertEquals(0, cache.getItem("tone_a.wav").progress);

		// Switching to row 0 first means that the next group 11 choice on row 2 must change the
		// track. Since that row is already cached, one run of the started services is enough.
		select(14, 0);
		TestHost.runStartedServices();
		assertEquals("Tone A", player.getTrackTitle());
		select(11, 2); // already downloaded: its copy plays at once
		TestHost.runStartedServices();
		assertEquals("Download track", player.getTrackTitle());
	}

	@Test
	public void downloadAndPlayWhileTheServiceHoldsTheOtherScreensListPlaysTheCopy()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<Audio245058> other = Robolectric.buildActivity(Audio245058.class).setup();
		TestHost.runStartedServices();
		((ViewGroup) ((ViewGroup) other.get().findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0).performClick();
		TestHost.runStartedServices(); // Audio245058 is not stopped: Robolectric would destroy the playing service on its unbind
		String url = open("/files/track1.mp3");
		// The playing service now holds the Audio245058 list, yet group 11 on row 2 of this screen
		// must still switch to that row and play its local copy.
		select(11, 2);
		TestHost.runStartedServices();
		AudioService player = TestHost.field(screen, "audioService");
		assertEquals("Download track", player.getTrackTitle());
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(DataSource.toDataSource(cache.getCachePath(url)),
				shadowOf((MediaPlayer) TestHost.field(player, "player")).getDataSource());
	}

	@Test
	public void refusedDownloadLeavesNoNotificationAndTheNextDownloadIsSaved() throws Exception
	{
		open("/files/track1.mp3");
		select(12, 2);
		TestHost.runStartedServices();
		select(12, 2); // already downloaded
		// Choosing the download again on a cached row must leave no notification behind.
		assertNull(downloadNotification());
		events.clear();
		// A download asked of the service directly after that must still reach the list file.
		cache.download(base + "/files/other.mp3");
		TestHost.runStartedServices();
		assertTrue(events.contains("AudioCache.SAVED"));
		assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(base + "/files/other.mp3"));
	}

	@Test
	public void eachScreenStartsTheCacheServiceBeforeBindingIt()
	{
		for (Class<? extends android.app.Activity> type : Arrays.asList(Audio245051.class, Audio245058.class)) {
			Robolectric.buildActivity(type).setup();
			Intent first = shadowOf(app).getNextStartedService();
			// Started intents come out in order; intents for other services are skipped until the
			// first one for AudioCacheService, which must carry the START action.
			while (!first.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
				first = shadowOf(app).getNextStartedService();
			}
			assertEquals(PKG + "AudioCache.action.START", first.getAction());
			TestHost.runStartedServices();
		}
	}

	@Test
	public void cancelWhileDownloadingKeepsNoFile() throws Exception
	{
		// The /slow path makes the server stall after 40000 bytes, so the download stays in
		// progress until the latch opens.
		String url = open("/slow.mp3");
		select(12, 2);
		// The first intent started after the choice is the downloader request. The service is
		// built from it by hand, so its work runs on its own thread while the test polls.
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		downloader.onStartCommand(request, 0, 1); // runs on the service's worker thread, as on a device
		// Polls for at most 50 settle rounds until the cache marks the url DOWNLOADING, so the
		// cancel arrives mid-transfer.
		for (int i = 0; i < 50 && cache.getItem(url).status != CacheItem.DownloadStatus.DOWNLOADING; i++) {
			TestHost.settle();
		}
		select(13, 2);
		// The cancel intent reaches the same downloader as start id 2. The latch then lets the
		// server send the rest, which the cancelled download must not keep.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		release.countDown();
		for (int i = 0; i < 50 && !events.contains("FileDownloader.CANCELLED"); i++) {
			TestHost.settle();
		}
		assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getItem(url).status);
		assertFalse(cache.isCached(url));
		String path = cache.getCachePath(url);
		// Neither the final file nor a .part file beside it may remain.
		assertFalse(new File(path).exists() || new File(path + ".part").exists());
		assertFalse(events.contains("FileDownloader.DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheFileOrJustUnmarksAGoneOne()
	{
		String url = open("/files/track1.mp3");
		select(12, 2);
		TestHost.runStartedServices();
		File file = new File(cache.getCachePath(url));
		assertTrue(file.exists());
		events.clear();
		// Group 19 on the downloaded row deletes the file and unmarks the entry, with exactly one
		// DELETED broadcast.
		select(19, 2);
		TestHost.settle();
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		assertEquals(Arrays.asList("AudioCache.DELETED"), events);

		cache.setRetained(url, true); // marked, but its file is gone
		// events is not cleared here, so an entry whose file is already gone must be unmarked
		// without a second DELETED broadcast.
		select(19, 2);
		TestHost.settle();
		assertFalse(cache.isCached(url));
		assertEquals(Arrays.asList("AudioCache.DELETED"), events);
	}

	@Test
	public void cacheSurvivesRestartTakesInOldListAndRecordsDownloadsForAnother() throws Exception
	{
		// An older list file named after the screen holds one cached entry whose file really
		// exists.
		File oldCopy = new File(app.getFilesDir(), "old.mp3");
		Files.write(oldCopy.toPath(), audio);
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(base + "/files/old.mp3", oldCopy.getPath());
		old.setCached(base + "/files/old.mp3", true);
		old.save(app, "Audio245051_cache.dat");
		String url = open("/files/track1.mp3");
		// Opening takes the old entry into the service's list and removes the old list file.
		assertTrue(cache.isCached(base + "/files/old.mp3"));
		assertFalse(app.getFileStreamPath("Audio245051_cache.dat").exists());
		assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(base + "/files/old.mp3")); // saved, not only in memory
		select(12, 2);
		TestHost.runStartedServices();

		// Destroying the screen and clearing the in-memory list make the next service load
		// audio_cache.dat from disk, as the LOADED event and the new instance show.
		controller.pause().stop().destroy();
		AudioCacheService.registerMap("audio_cache.dat", null); // the next process starts with nothing in memory
		AudioCacheService first = cache;
		events.clear();
		open("/files/track1.mp3");
		assertNotSame(first, cache);
		assertTrue(events.contains("AudioCache.LOADED"));
		assertTrue(cache.isCached(url));
		assertTrue(cache.isCached(base + "/files/old.mp3"));

		String other = base + "/files/other.mp3";
		cache.download(other);
		cache.selectFile("other.dat"); // the download finishes for a list no longer selected
		events.clear();
		TestHost.runStartedServices();
		assertTrue(events.contains("AudioCache.DOWNLOADED"));
		// The finished download is absent from the list now selected but recorded in
		// audio_cache.dat on disk.
		assertFalse(cache.isTracked(other));
		assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(other));
	}

	@Test
	public void aDownloadStartedBeforeTheCacheListIsChosenIsKeptInIt()
	{
		// The service is built on its own, with no screen bound and no list chosen yet.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String url = base + "/files/early.mp3";
		// download returns true before any list is chosen, and the finished file still ends up in
		// the list chosen afterwards.
		assertTrue(service.download(url));
		service.selectFile("audio_cache.dat");
		TestHost.runStartedServices();
		assertTrue(events.contains("AudioCache.DOWNLOADED"));
		assertTrue(service.isCached(url));
	}

	@Test
	public void cacheSyncUnmarksAGoneFileAndStartsAQueuedDownload()
	{
		String listed = "http://localhost:8000/files/track1.mp3"; // the row's address in the data
		AudioCacheMap kept = new AudioCacheMap(null); // the list an earlier service left in memory
		kept.setPath(listed, new File(app.getFilesDir(), "gone.mp3").getPath());
		kept.setCached(listed, true);
		kept.setStatus(listed, DOWNLOADED);
		AudioCacheService.registerMap("audio_cache.dat", kept);
		String url = open("/files/track1.mp3");
		// The list in memory claims that the data's url is cached in a file that does not exist,
		// and opening must unmark it. listed and url differ because open rewrote the row's url.
		assertFalse(cache.isCached(listed));

		// A QUEUED entry is started once the screen binds the service again after stop and start.
		cache.setStatus(url, CacheItem.DownloadStatus.QUEUED);
		controller.pause().stop().start().resume(); // (Robolectric reports an unbind as a disconnect: one restart only)
		TestHost.settle();
		TestHost.runStartedServices();
		assertTrue(events.contains("AudioCache.DOWNLOADED"));
		// The field is read again after the rebind, since the screen may now hold another service
		// instance.
		cache = TestHost.field(screen, "audioCacheService");
		assertTrue(cache.isCached(url));
		assertTrue(new File(cache.getCachePath(url)).exists());
	}

	@Test
	public void refusedDownloadsGiveErrorsAndNoNetworkQueuesNothing()
	{
		// /page.html comes back as text/html, so the error message names that content type.
		String url = open("/page.html");
		events.clear();
		select(12, 2);
		TestHost.runStartedServices();
		assertTrue(events.contains("AudioCache.ERROR " + url + ": java.io.IOException: Unacceptable content type text/html"));

		// /missing.mp3 gets a 404, and the entry's status becomes ERROR.
		url = open("/missing.mp3");
		events.clear();
		select(12, 2);
		TestHost.runStartedServices();
		assertTrue(events.contains("AudioCache.ERROR " + url + ": java.io.IOException: HTTP 404 Not Found"));
		assertEquals(CacheItem.DownloadStatus.ERROR, cache.getItem(url).status);

		url = open("/files/track1.mp3");
		// With no active network, the choice starts no service, adds no entry and posts no
		// notification.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		select(12, 2);
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(cache.isTracked(url));
		assertNull(downloadNotification());
	}

	@Test
	public void mapMergeKeepsOrReplacesFilesAndPathsAreNew() throws Exception
	{
		File mine = new File(app.getFilesDir(), "a.mp3");
		Files.write(mine.toPath(), audio);
		List<String> deleted = new ArrayList<>();
		// The listener records each file the map deletes as uri, path and success flag.
		AudioCacheMap map = new AudioCacheMap((uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
		map.setPath("a", mine.getPath());
		map.setPath("b", "/x/b.mp3");
		map.setCached("b", true);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("a", "/x/new.mp3");
		other.setStatus("b", DOWNLOADED);
		other.setStatus("c", CacheItem.DownloadStatus.QUEUED);
		// Here a path from the other list replaces this one and its old local file is deleted (a).
		// An entry carrying only a status keeps this list's path and cached flag (b). A new key is
		// added (c).
		map.merge(other);
		// The deletion is checked only after settling, so it may run after merge returns.
		TestHost.settle();
		assertEquals(Arrays.asList("a " + mine.getPath() + " true"), deleted);
		assertFalse(mine.exists());
		assertEquals("/x/new.mp3", map.getPath("a"));
		assertEquals("/x/b.mp3", map.getPath("b"));
		assertTrue(map.isCached("b"));
		assertEquals(DOWNLOADED, map.getStatus("b"));
		assertEquals(CacheItem.DownloadStatus.QUEUED, map.getStatus("c"));

		String dir = map.getDirectory();
		new File(dir).mkdirs();
		assertEquals(dir + "/my_song.mp3", map.createPath("http://h/files/my%20song.mp3?x=1"));
		Files.write(new File(dir, "my_song.mp3").toPath(), audio);
		map.setPath("d", dir + "/1_my_song.mp3");
		// my_song.mp3 exists on disk and entry d holds 1_my_song.mp3, so the next free name is
		// 2_my_song.mp3.
		assertEquals(dir + "/2_my_song.mp3", map.createPath("http://h/other/my%20song.mp3"));
		// A url with no file name gets the name audio.
		assertEquals(dir + "/audio", map.createPath("http://h/"));
	}

	@Test
	public void loaderReportsMissingAndUnreadableListsAndSkipsAMissingOldList() throws Exception
	{
		open("/files/track1.mp3");
		// With no list files at all, loading reports a missing file, a cache error and a second
		// missing file, in that order. events was not cleared, so this is everything since setUp.
		assertEquals(Arrays.asList("AudioCacheLoader.FILE_NOT_FOUND", "AudioCache.ERROR", "AudioCacheLoader.FILE_NOT_FOUND"), events);
		controller.pause().stop().destroy();

		// Five bytes the loader cannot read as a list take the place of audio_cache.dat.
		Files.write(app.getFileStreamPath("audio_cache.dat").toPath(), new byte[] { 0, 0, 0, 1, 0 });
		AudioCacheService.registerMap("audio_cache.dat", null);
		events.clear();
		open("/files/track1.mp3");
		assertEquals(Arrays.asList("AudioCacheLoader.ERROR", "AudioCache.ERROR"), events); // the missing old list is not asked for again
	}
}
