/*
 * Checks playback as it is driven through the screens' buttons, rows, options menu and seek bar,
 * and through PLAY intents sent straight to AudioService with a playlist id and a load intent.
 * setUp gives every source a 65000 ms length, turns asset file descriptors into "fd@<offset>"
 * sources, and records each STATE_CHANGED state, or ERROR, in events. After each action the
 * helpers run the started services, so the service has reacted before the asserts. tick moves the
 * main looper's clock forward for every timed step.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through the playlist screens and AudioService. Tracks of Audio245051: Tone A, Tone B (assets), a file on the web, a live stream. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private static final String P = "com.torlelin.lagumarawismerdump3.";
	private final List<String> events = new ArrayList<>();
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// 65000 ms shows as 1:05; tests that need another length set their own provider.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(65000, 0));
		// An asset's descriptor becomes "fd@<offset>", so the asset test can match tone_a.wav by
		// its start offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String state = intent.getStringExtra(P + "extra.STATE");
				// Error broadcasts carry no state extra and are recorded as ERROR, which last()
				// then returns.
				events.add(state != null ? state : "ERROR");
			}
		}, filter);
	}

	@Test
	public void playButtonAndRowTapPlayTheTrackAndTheControlsFollow()
	{
		Audio245051 screen = open(Audio245051.class, null);
		// The play button with no track chosen starts the first row, Tone A, through Preparing to
		// Playing.
		click(screen, R.id.play);
		assertEquals(Arrays.asList("Preparing", "Playing"), events);
		assertEquals("Tone A", text(screen, R.id.track_title));
		row(screen, 1);
		assertEquals("Tone B", text(screen, R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The seek bar's max is the track length, and 65000 ms reads 1:05.
		assertEquals(65000, seekBar(screen).getMax());
		assertEquals("1:05", text(screen, R.id.time_total));
		// After 2000 ms on the looper's clock, the time text and the bar follow the player.
		tick(2000);
		assertEquals("0:02", text(screen, R.id.time_current));
		assertEquals(2000, seekBar(screen).getProgress());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumesWhereItPaused()
	{
		// Both screens run the same steps; events carry over between them, so only the last event
		// is compared.
		for (Class<? extends Activity> type : Arrays.asList(Audio245051.class, Audio245058.class)) {
			Activity screen = open(type, null);
			row(screen, 0);
			tick(3000);
			click(screen, R.id.pause);
			assertEquals("Paused", last());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			View time = screen.findViewById(R.id.time_current);
			int paused = service(screen).getPosition();
			// While paused, the time text blinks: hidden after 500 ms, shown again after another
			// 500.
			tick(500);
			assertEquals(View.INVISIBLE, time.getVisibility());
			tick(500);
			assertEquals(View.VISIBLE, time.getVisibility());
			tick(2000);
			assertEquals(paused, service(screen).getPosition());
			click(screen, R.id.play);
			assertEquals("Playing", last());
			assertEquals(View.VISIBLE, time.getVisibility());
			tick(1000);
			assertTrue(service(screen).getPosition() >= paused + 1000);
			// 3000 ms before the pause plus 1000 ms after resuming read 0:04.
			assertEquals("0:04", text(screen, R.id.time_current));
		}
	}

	@Test
	public void stopFromTheMenuResetsTheControls()
	{
		Audio245058 screen = open(Audio245058.class, null);
		row(screen, 0);
		tick(3000);
		Menu menu = menu(screen);
		screen.onOptionsItemSelected(menu.findItem(R.id.stop));
		TestHost.runStartedServices();
		assertEquals("Stopped", last());
		assertEquals(0, seekBar(screen).getProgress());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeksThePlayer()
	{
		Audio245058 screen = open(Audio245058.class, null);
		row(screen, 0);
		SeekBar bar = seekBar(screen);
		// Calling the listener with fromUser true acts as a drag to 30000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		TestHost.settle();
		assertEquals(30000, service(screen).getPosition());
		assertEquals("0:30", text(screen, R.id.time_current));
	}

	@Test
	public void nextAndPreviousGoThroughTheServiceAndTrackEndsFollowTheRepeatMode()
	{
		// Tracks last 3000 ms, so each tick of 3500 ms runs past the end of one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
		Audio245051 screen = open(Audio245051.class, null);
		row(screen, 0);
		click(screen, R.id.next);
		assertEquals("Tone B", service(screen).getTrackTitle());
		assertEquals("Tone B", text(screen, R.id.track_title));
		// Two steps back from Tone B pass Tone A and wrap to the last row, Live radio.
		click(screen, R.id.prev);
		click(screen, R.id.prev);
		assertEquals("Live radio", text(screen, R.id.track_title));
		Menu menu = menu(screen);
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		// Under repeat all, the end of Live radio wraps to Tone A.
		tick(3500);
		assertEquals("Tone A", service(screen).getTrackTitle());
		assertEquals("Playing", last());
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
		tick(3500);
		assertEquals("Tone A", service(screen).getTrackTitle());
		assertEquals("Playing", last());
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
		// Under repeat off, the end of the last row stops playback.
		row(screen, 3);
		tick(3500);
		assertEquals("Stopped", last());
	}

	@Test
	public void aTrackPlaysFromItsAssetItsUrlOrItsDownloadedCopy() throws IOException
	{
		Audio245051 screen = open(Audio245051.class, null);
		AudioService service = service(screen);
		row(screen, 0);
		long offset;
		// The asset's start offset ties the expected source to tone_a.wav through the transform
		// set in setUp.
		try (AssetFileDescriptor fd = app.getAssets().openFd("audio/tone_a.wav")) {
			offset = fd.getStartOffset();
		}
		assertEquals(DataSource.toDataSource("fd@" + offset), source(service));
		assertFalse(service.isStreaming());
		row(screen, 2);
		String url = service.getCurrentItem().url;
		assertEquals(DataSource.toDataSource(url), source(service));
		assertTrue(service.isStreaming());
		// Marking the url as cached in the audio_cache.dat list makes the same row play the local
		// path instead of streaming.
		AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
		cache.setPath(url, "/data/cache/track1.mp3");
		cache.setCached(url, true);
		row(screen, 2);
		assertEquals(DataSource.toDataSource("/data/cache/track1.mp3"), source(service));
		assertFalse(service.isStreaming());
	}

	@Test
	public void launchIntentWithAutoPlayTrackPlaysItOnceConnected()
	{
		// AutoPlayTrack 1 plays row 1 as soon as the screen has its service, without a tap.
		Audio245051 screen = open(Audio245051.class, new Intent(app, Audio245051.class).putExtra("AutoPlayTrack", 1));
		assertEquals(Arrays.asList("Preparing", "Playing"), events);
		assertEquals("Tone B", text(screen, R.id.track_title));
	}

	@Test
	public void autoPlayTrackOnTheExpandableScreenPlaysOnceItsListArrivesAndLeavesItsOwnMusicAlone()
	{
		Audio245058 screen = open(Audio245058.class, new Intent(app, Audio245058.class).putExtra("AutoPlayTrack", 2));
		assertEquals(Arrays.asList("Preparing", "Playing"), events);
		assertEquals("Tone C", text(screen, R.id.track_title)); // an entry of the expanded playlist file
		events.clear();
		// A second launch with AutoPlayTrack 0 while Tone C plays sends no state change and keeps
		// Tone C.
		Audio245058 again = open(Audio245058.class, new Intent(app, Audio245058.class).putExtra("AutoPlayTrack", 0));
		assertTrue(events.isEmpty());
		assertEquals("Tone C", service(again).getTrackTitle());
	}

	@Test
	public void downloadAutoplayPlaysNowOrAfterTheServiceLoadsThePlaylist() throws IOException
	{
		Audio245051 screen = open(Audio245051.class, null);
		Playlist mine = TestHost.field(screen, "playlist");
		row(screen, 0);
		// The service already holds this screen's list, so index 1 plays at once and no further
		// service is started.
		autoplay(mine.id, 1);
		assertEquals("Tone B", service(screen).getTrackTitle());
		assertNull(shadowOf(app).getNextStartedService());

		Audio245058 other = open(Audio245058.class, null);
		row(other, 0);
		assertEquals("Tone B", text(other, R.id.track_title));
		// Playing in the other screen leaves the service with that screen's list. Next on the
		// first screen then moves only its own list to index 2, with no state change.
		assertFalse(service(screen).getPlaylist().isSameAs(mine));
		events.clear();
		click(screen, R.id.next);
		assertEquals(2, mine.getCurrentIndex());
		assertTrue(events.isEmpty());
		// The service ends up with a list equal to this screen's and plays its index 1.
		autoplay(mine.id, 1);
		assertTrue(service(screen).getPlaylist().isSameAs(mine));
		assertEquals("Tone B", service(screen).getTrackTitle());
		assertEquals(Arrays.asList("Preparing", "Playing"), events);
	}

	@Test
	public void downloadAutoplayOfTheExpandableListPlaysFromTheListItsManagerExpands()
	{
		open(Audio245051.class, null);
		// Here the playlist id is the screen's class name, and the load intent comes from that
		// screen's manager for its json file.
		autoplay(Audio245058_PlaylistManager.createLoadIntent(app, "Audio245058_playlist.json"), Audio245058.class.getName(), 2);
		assertTrue(events.isEmpty()); // no saved list yet: the service waits for it
		Audio245058 screen = open(Audio245058.class, null); // the screen has the list expanded
		assertEquals(Arrays.asList("Preparing", "Playing"), events);
		assertEquals("Tone C", service(screen).getTrackTitle()); // an entry of the expanded playlist file
	}

	@Test
	public void aSourceThatFailsSendsAnErrorShownInTheTitle()
	{
		MediaInfo failing = new MediaInfo(65000, 0);
		// The download track's url fails 1000 ms in, with MEDIA_ERROR_UNKNOWN (1) and
		// MEDIA_ERROR_IO (-1004), the pair the title shows.
		failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		String[] urls = app.getResources().getStringArray(R.array.Audio245051_track_files);
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(urls[2])) ? failing : new MediaInfo(65000, 0));
		// Setting the live stream's url as the source throws, and its message ends the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(urls[3]), new IOException("no route"));
		Audio245051 screen = open(Audio245051.class, null);
		row(screen, 2);
		tick(1000);
		assertEquals("ERROR", last());
		assertEquals("Unable to play Download track (error 1, -1004)", text(screen, R.id.track_title));
		row(screen, 3);
		assertEquals("Unable to play Live radio: no route", text(screen, R.id.track_title));
	}

	@Test
	public void timeFormatterEdges()
	{
		// Minutes are not padded and seconds are cut down, so 59999 ms reads 0:59. Hours appear
		// from 3600000 ms on; 36061000 reads 10:01:01.
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:00", TimeFormatter.format(60000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:01:01", TimeFormatter.format(36061000));
	}

	@Test
	public void advanceFollowsRepeatModeAndShuffleOrder()
	{
		Playlist list = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio245051_track_files,
				R.array.Audio245051_track_titles, R.array.Audio245051_track_descriptions, R.array.Audio245051_track_types).build();
		// Index 3 is the last of four tracks. With the list's starting repeat mode, a completed
		// last track stops, while a manual advance wraps to 0.
		list.setCurrentIndex(3);
		assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.repeat = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK a completed track repeats, but a manual advance still moves on.
		assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());
		list.repeat = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(3);
		assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		// previous from index 0 wraps to the last track.
		list.previous();
		assertEquals(3, list.getCurrentIndex());
		list.order = Playlist.PlaybackOrder.SHUFFLE;
		// Four completed advances in shuffle must visit four different indices; with repeat off,
		// four more advances stop exactly once.
		list.ensureShuffle();
		HashSet<Integer> seen = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
			seen.add(list.getCurrentIndex());
		}
		assertEquals(4, seen.size());
		list.repeat = Playlist.RepeatMode.OFF;
		int stops = 0;
		for (int i = 0; i < 4; i++) {
			stops += list.advance(Playlist.AdvanceReason.COMPLETED) ? 0 : 1;
		}
		assertEquals(1, stops);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent)
	{
		// Each call builds a new activity; the services it started are run before it is returned.
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		TestHost.runStartedServices();
		return screen;
	}

	private void autoplay(String playlistId, int index)
	{
		autoplay(Audio245051_PlaylistManager.createLoadIntent(app, "Audio245051_playlist.json"), playlistId, index);
	}

	private void autoplay(Intent load, String playlistId, int index)
	{
		// The PendingIntent wraps the load intent, so the service can start it when it needs the
		// list for the given id.
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", index)
				.putExtra(P + "extra.PLAYLIST_ID", playlistId)
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		app.startService(play);
		TestHost.runStartedServices();
	}

	private static AudioService service(Activity screen)
	{
		return TestHost.field(screen, "audioService");
	}

	private static DataSource source(AudioService service)
	{
		MediaPlayer player = TestHost.field(service, "player");
		return shadowOf(player).getDataSource();
	}

	private static void row(Activity screen, int index)
	{
		// Rows are the children of the recycler's first child, counted from the top.
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		rows.getChildAt(index).performClick();
		TestHost.runStartedServices();
	}

	private static void click(Activity screen, int id)
	{
		screen.findViewById(id).performClick();
		TestHost.runStartedServices();
	}

	private static Menu menu(Activity screen)
	{
		// The PopupMenu only provides an empty Menu for the screen to fill.
		Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	private static SeekBar seekBar(Activity screen)
	{
		return screen.findViewById(R.id.seekbar);
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void tick(long millis)
	{
		// Moves the main looper's clock forward, running whatever was posted to run within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String last()
	{
		// Throws if no event has been recorded.
		return events.get(events.size() - 1);
	}
}
