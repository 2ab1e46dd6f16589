/*
 * Tests the track info of both playlist screens against a local HTTP server. The server gives
 * station status pages, one file that answers a tail Range request, one that ignores Range, and
 * 404 for everything else. Each test opens a screen, runs the services it started, and rewrites a
 * playlist item's url or description through reflection. It then picks Track info from the row's
 * context menu and reads the texts in the dialog's scroll view. trackInfo waits on the screen's
 * trackInfoTask and then settles the main looper, so the dialog read afterwards holds the lookup's
 * result. The hold latch keeps a station request open, so a running lookup can be cancelled.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** "Track info" from the track context menu of both playlist screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Tests that loop over SCREENS run the same steps on both screens and switch their
	 * expectations by screen class where the two differ.
	 */
	private static final List<Class<? extends Activity>> SCREENS = List.of(Audio245051.class, Audio245058.class);
	/** A file whose ID3v1 tag has trailing spaces (artist) and NULs (album). */
	private static final byte[] TAGGED = tagged(4096);
	/**
	 * The lines expected after the title for TAGGED: each label followed by its value, with the
	 * artist's trailing spaces and the album's trailing NULs trimmed.
	 */
	private static final List<String> TAG_SHOWN = List.of("Artist", "Test Artist", "Album", "Best Of", "Year", "1999");

	private HttpServer server;
	/**
	 * Counts requests for /7.html, so a test can prove the station page was fetched only once.
	 */
	private final AtomicInteger stationHits = new AtomicInteger();
	/**
	 * Read on the server's handler thread, hence volatile.
	 */
	private volatile String stationPage;
	/**
	 * A count of 0 lets station requests through at once; a test that sets a latch of 1 keeps each
	 * station request waiting up to 10 s, until the latch is counted down.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);

	@Before
	public void startServer() throws Exception
	{
		// Port 0 takes a free port, and address() reads it back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = {};
			int code = 200;
			// The live-radio tests point the item at /stream on this server and expect the station
			// data from this page.
			if (path.equals("/7.html")) {
				stationHits.incrementAndGet();
				try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { return; }
				body = stationPage.getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/ranged.mp3") && "bytes=-128".equals(exchange.getRequestHeaders().getFirst("Range"))) {
				code = 206;
				body = Arrays.copyOfRange(TAGGED, TAGGED.length - 128, TAGGED.length);
			} else if (path.endsWith("ed.mp3")) {
				body = TAGGED; // a server that ignores Range sends the whole file
			} else {
				code = 404;
			}
			// A length of -1 means no body, which the 404 case needs; the headers must be sent
			// before the body is written.
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		// Releases any station request still waiting, so no handler thread is left blocked on the
		// latch when the server stops.
		hold.countDown();
		server.stop(0);
	}

	@Test
	public void liveStreamShowsStationDataFrom7Html()
	{
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = open(type).get();
			item(screen, "Live radio").url = address("/stream");
			// Screen 51 is given an online field of 1 and screen 58 a field of 0. The fields are
			// read in order out of the HTML around them: 5 listeners, the online flag, peak 10,
			// max 100, 4 unique, 128 kbps. The rest, "Radio, Test", keeps its comma and becomes
			// the title's second line.
			String online = type == Audio245051.class ? "1" : "0";
			stationPage = "<html><body>5," + online + ",10,100,4,128,Radio, Test</body></html>";
			assertEquals(List.of("Live radio\n\nRadio, Test", "Station",
					(online.equals("1") ? "Station is online" : "Station is offline")
							+ "\nListeners: 5 (4 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
					"Description", "A live stream"), trackInfo(screen, "Live radio"));
		}
	}

	@Test
	public void failingStationShowsBasicInfoAndIsNotFetchedAgain() throws Exception
	{
		List<String> basic = List.of("Live radio", "Description", "A live stream");
		for (Class<? extends Activity> type : SCREENS) {
			ActivityController<? extends Activity> controller = open(type);
			int closedPort;
			// A port that was bound and then closed has no listener, so the lookup fails at once.
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				closedPort = socket.getLocalPort();
			}
			item(controller.get(), "Live radio").url = "http://127.0.0.1:" + closedPort + "/stream";
			assertEquals("unreachable", basic, trackInfo(controller.get(), "Live radio"));

			// Screen 51 gets a page with no numbers and screen 58 a page whose second field is not
			// a number; both must fall back to the basic info.
			stationPage = type == Audio245051.class ? "<html>nothing here</html>" : "1,x,3,4,5,6,Radio";
			stationHits.set(0);
			item(controller.get(), "Live radio").url = address("/stream");
			assertEquals("unreadable", basic, trackInfo(controller.get(), "Live radio"));
			// Asking again, on this screen and after it is recreated, must not fetch the station
			// again, so stationHits ends at 1 and the failure is remembered past recreation.
			assertEquals(basic, trackInfo(controller.get(), "Live radio"));
			controller.recreate();
			// Delivers the intents that the recreated screen started.
			TestHost.runStartedServices();
			// The recreated screen has its own playlist, so the url is set again.
			item(controller.get(), "Live radio").url = address("/stream");
			assertEquals(basic, trackInfo(controller.get(), "Live radio"));
			assertEquals(1, stationHits.get());
		}
	}

	@Test
	public void assetShowsItsId3v1TagOrOnlyTheBasics()
	{
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = open(type).get();
			assertEquals(List.of("Tone A", "Artist", "Test Artist", "Album", "Test Album", "Year", "2024",
					"Description", "A 440 Hz tone"), trackInfo(screen, "Tone A"));
			// Tone B has no tag, so only the title and the description appear.
			assertEquals(List.of("Tone B", "Description", "A 660 Hz tone"), trackInfo(screen, "Tone B"));
		}
	}

	@Test
	public void fileOnUrlShowsTheTagOfItsLast128Bytes()
	{
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = open(type).get();
			String title = type == Audio245051.class ? "Download track" : "Remote track";
			// 51's server answers the Range request, 58's sends the whole file
			item(screen, title).url = address(type == Audio245051.class ? "/ranged.mp3" : "/tagged.mp3");
			// Only the title and the six tag lines after it are compared.
			List<String> shown = trackInfo(screen, title);
			assertEquals(title, shown.get(0));
			assertEquals(TAG_SHOWN, shown.subList(1, 7));
		}
	}

	@Test
	public void failedLookupToastsAndUnopenableAssetShowsBasicInfo()
	{
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = open(type).get();
			String title = type == Audio245051.class ? "Download track" : "Remote track";
			item(screen, title).url = address("/missing.mp3");
			// A 404 shows no info dialog at all, so shownInfo is empty, and a toast appears
			// instead.
			assertEquals(List.of(), trackInfo(screen, title));
			assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

			// An asset name that cannot be opened still shows the title and description, unlike a
			// failed url, which shows nothing.
			item(screen, "Tone B").url = "missing.wav";
			assertEquals(List.of("Tone B", "Description", "A 660 Hz tone"), trackInfo(screen, "Tone B"));
		}
	}

	@Test
	public void cancelStopsTheLookupAndRotationKeepsTheDialog() throws Exception
	{
		for (Class<? extends Activity> type : SCREENS) {
			ActivityController<? extends Activity> controller = open(type);
			Activity screen = controller.get();
			// This station request is held open, so the task is still running when the progress
			// dialog is cancelled.
			hold = new CountDownLatch(1);
			stationPage = "5,1,10,100,4,128,Radio";
			item(screen, "Live radio").url = address("/stream");
			chooseTrackInfo(screen, "Live radio");
			// Read before cancelling, because the screen clears this field once the task ends, as
			// checked below.
			AsyncTask<?, ?, ?> task = TestHost.field(screen, "trackInfoTask");
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			progress.cancel();
			hold.countDown();
			// A cancelled AsyncTask reaches FINISHED only after doInBackground returns and its
			// completion is posted to the main looper; this waits up to 100 settles for that.
			for (int i = 0; i < 100 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
				TestHost.settle();
			}
			assertTrue(task.isCancelled());
			assertNull(TestHost.field(screen, "trackInfoTask"));
			// No info dialog follows the cancel: the latest dialog is still the cancelled progress
			// dialog.
			assertEquals(progress, ShadowDialog.getLatestDialog());
			assertFalse(progress.isShowing());

			StringBuilder longText = new StringBuilder();
			// Eighty lines make the text taller than the scroll view, so there is room to scroll
			// 300 pixels.
			for (int i = 0; i < 80; i++) {
				longText.append("Line ").append(i).append('\n');
			}
			item(screen, "Tone A").description = longText.toString();
			List<String> shown = trackInfo(screen, "Tone A");
			ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
			scroll.scrollTo(0, 300);
			assertEquals(300, scroll.getScrollY());
			controller.recreate();
			TestHost.settle();
			// After recreation the dialog must show again with the same texts and its scroll
			// offset of 300.
			assertEquals(shown, shownInfo());
			scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
			assertEquals(300, scroll.getScrollY());
		}
	}

	@Test
	public void rotationDuringAnAssetLookupBeforeTheListIsLoadedAgainShowsTheTrack()
	{
		ActivityController<Audio245058> controller = Robolectric.buildActivity(Audio245058.class).setup();
		TestHost.runStartedServices();
		CountDownLatch busy = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so this blocker holds the lookup in the queue
		// until busy counts down, which happens only in finally.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { // the lookup waits behind this
			try { busy.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
		});
		try {
			chooseTrackInfo(controller.get(), "Tone A");
			controller.recreate(); // the expandable list is loaded again in the background
			Audio245058 screen = controller.get();
			// the system's restore of the progress dialog (Robolectric's showDialog keeps none to restore)
			screen.onPrepareDialog(3, screen.onCreateDialog(3));
			TestHost.settle();
			// The lookup is still queued behind the blocker at this point, so only the basic info
			// is expected, without the tag that Tone A shows elsewhere.
			assertEquals(List.of("Tone A", "Description", "A 440 Hz tone"), shownInfo());
		} finally {
			busy.countDown();
		}
	}

	@Test
	public void id3v1TagNeedsTagAndRoom()
	{
		// 4096 bytes without the TAG marker give null.
		byte[] noTag = new byte[4096];
		assertNull(TrackMetadata.parse(noTag));
		// The last 127 bytes, one short of the 128-byte block, give null.
		assertNull(TrackMetadata.parse(Arrays.copyOfRange(TAGGED, TAGGED.length - 127, TAGGED.length)));
	}

	private static ActivityController<? extends Activity> open(Class<? extends Activity> type)
	{
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		TestHost.runStartedServices();
		return controller;
	}

	private String address(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static AudioItem item(Activity screen, String title)
	{
		Playlist playlist = TestHost.field(screen, "playlist");
		// The first item with this title is returned; a title that is not in the playlist fails
		// the test.
		for (int i = 0; i < playlist.size(); i++) {
			if (title.equals(playlist.getItem(i).title)) {
				return playlist.getItem(i);
			}
		}
		throw new AssertionError(title + " not in the playlist");
	}

	/** Long-presses the row showing this title and picks "Track info" from its context menu. */
	private static void chooseTrackInfo(Activity screen, String title)
	{
		// The recycler's first child is its column of rows, so each child of that column is one
		// row.
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Every row whose visible texts include the title adds its entries to the same menu,
			// and the first matching entry is the one chosen.
			if (TestHost.texts(rows.getChildAt(i)).contains(title)) {
				rows.getChildAt(i).createContextMenu(menu);
			}
		}
		for (int i = 0; i < menu.size(); i++) {
			MenuItem entry = menu.getItem(i);
			if (entry.getGroupId() == 6 && entry.getTitle().toString().equals("Track info")) {
				screen.onContextItemSelected(entry);
				return;
			}
		}
		throw new AssertionError("no Track info for " + title);
	}

	/** Picks "Track info", waits for the lookup and returns the texts the info dialog shows. */
	private static List<String> trackInfo(Activity screen, String title)
	{
		chooseTrackInfo(screen, title);
		AsyncTask<?, ?, ?> task = TestHost.field(screen, "trackInfoTask");
		// With no task in the field nothing is waited on, and the looper is only settled.
		if (task != null) {
			try {
				// get() waits for doInBackground; onPostExecute still has to run on the main
				// looper, hence the settle after it.
				task.get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		TestHost.settle();
		return shownInfo();
	}

	private static List<String> shownInfo()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.findViewById(R.id.scrollview);
		// A dialog that is not showing, or a latest dialog without R.id.scrollview, gives an empty
		// list.
		return dialog.isShowing() && view != null ? TestHost.texts(view) : List.of();
	}

	private static byte[] tagged(int size)
	{
		byte[] file = new byte[size];
		// ID3v1 places the fields in the last 128 bytes: TAG at 0, title at 3, artist at 33, album
		// at 63 and year at 93. Bytes left unwritten stay 0, so "Best Of" is followed by NULs.
		String[][] fields = { { "TAG", "0" }, { "Title", "3" }, { "Test Artist   ", "33" }, { "Best Of", "63" }, { "1999", "93" } };
		for (String[] field : fields) {
			byte[] text = field[0].getBytes(StandardCharsets.ISO_8859_1);
			// For a size of 4096, the artist starts at 4096 - 128 + 33 = 4001.
			System.arraycopy(text, 0, file, size - 128 + Integer.parseInt(field[1]), text.length);
		}
		return file;
	}
}
