/*
 * Robolectric tests for the two playlist screens, Audio245051 (tracks from array resources) and
 * Audio245058 (tracks loaded from a saved JSON file or expanded, then saved), and for their
 * IntentService playlist managers and the Playlist play order. setUp clears both managers' static
 * playlists and records every local broadcast from either manager into broadcasts, which events()
 * turns into short status words. Screens start manager work as started-service intents, and
 * TestHost.runStartedServices runs it. Tests therefore interleave activity lifecycle calls,
 * runStartedServices and events() or nextManagerAction() in a fixed order. Both helpers consume
 * shared queues, so each assertion sees only what happened since the last one.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest
{
	/**
	 * Action prefix of the Audio245058 manager; replacing "58" with "51" gives Audio245051's
	 * prefix.
	 */
	private static final String MANAGER = "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.";
	/**
	 * Extra-name prefix shared by both managers' STATUS, FILENAME and MAX_AGE_MILLISECS extras.
	 */
	private static final String EXTRA = "com.torlelin.lagumarawismerdump3.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every manager broadcast received since the last clear, in arrival order; only tests and
	 * close() empty it.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		// Both managers hold their playlist in static state that would otherwise carry over from
		// an earlier test and change which broadcasts appear.
		Audio245058_PlaylistManager.setLoadedPlaylist(null);
		Audio245051_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(MANAGER + "broadcast." + b);
			// Registers the same five broadcasts under the Audio245051 prefix, so one receiver
			// hears both managers.
			filter.addAction(MANAGER.replace("58", "51") + "broadcast." + b);
		}
		// The category is added to the filter as well, so the recorded broadcasts match even when
		// they carry Intent.CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
		}, filter);
	}

	@Test
	public void plainScreenListsArrayTracksAtSavedRow()
	{
		// The stored row 2 must come back as the first fully visible row after setup.
		app.getSharedPreferences("Audio245051", 0).edit().putInt("listIndex", 2).commit();
		ActivityController<Audio245051> controller = Robolectric.buildActivity(Audio245051.class).setup();
		Audio245051 screen = controller.get();
		assertEquals(Arrays.asList("Tone A", "A 440 Hz tone", "Tone B", "A 660 Hz tone", "Download track",
				"A track to download", "Live radio", "A live stream"), TestHost.texts(screen.findViewById(R.id.recycler)));
		LinearLayoutManager layout = TestHost.field(screen, "layoutManager");
		assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());
		layout.scrollToPosition(1); // leaving stores the row in view
		TestHost.settle();
		// Pausing stores the row now in view: 1, replacing the 2 written before.
		controller.pause();
		assertEquals(1, app.getSharedPreferences("Audio245051", 0).getInt("listIndex", -1));
	}

	@Test
	public void expandableScreenExpandsSavesThenLoadsFreshOrExpandsStale() throws Exception
	{
		ActivityController<Audio245058> first = Robolectric.buildActivity(Audio245058.class).setup();
		Audio245058 screen = first.get();
		// No playlist file exists yet, so the manager reports NOT_FOUND, expands the list and
		// saves it to Audio245058_playlist.json.
		TestHost.runStartedServices();
		assertEquals(Arrays.asList("NOT_FOUND", "EXPANDED", "SAVED"), events());
		List<String> rows = TestHost.texts(screen.findViewById(R.id.recycler));
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Tone B", "Tone A", "Tone C", "Remote track", "Live radio")));
		// After expansion, no row titled "More tracks" may remain.
		assertFalse(rows.contains("More tracks"));
		File file = new File(app.getFilesDir(), "Audio245058_playlist.json");
		assertTrue(file.exists());
		close(first);
		ActivityController<Audio245058> again = Robolectric.buildActivity(Audio245058.class).setup();
		TestHost.runStartedServices();
		assertEquals(Arrays.asList("LOADED", "SAVED"), events()); // FRESH, then the screen writes it back
		assertEquals(5, ((Playlist) TestHost.field(again.get(), "playlist")).size());
		close(again);

		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Backdates the saved timestamp by one day and one minute, past the age the screen
		// accepts. The next load reports STALE and falls back to expanding.
		Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000).toString().getBytes("UTF-8"));
		Robolectric.buildActivity(Audio245058.class).setup();
		TestHost.runStartedServices();
		assertEquals(Arrays.asList("STALE", "EXPANDED", "SAVED"), events());
	}

	@Test
	public void refreshOnlyOnExpandableScreenShowsProgressUntilPlaylistArrives()
	{
		Audio245051 plain = Robolectric.buildActivity(Audio245051.class).setup().get();
		assertNull(menu(plain).findItem(R.id.refresh));
		// The refresh item exists only on Audio245058; Audio245051's menu returns null for it.
		Audio245058 screen = Robolectric.buildActivity(Audio245058.class).setup().get();
		TestHost.runStartedServices();
		Menu menu = menu(screen);
		broadcasts.clear();
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// While the refresh runs, the item shows an action view as its progress indicator. Once
		// the playlist broadcast arrives, the view is cleared.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		TestHost.runStartedServices();
		assertEquals(Arrays.asList("EXPANDED", "SAVED"), events());
		assertNull(menu.findItem(R.id.refresh).getActionView());
		// the manager finds no playlist to expand: ERROR_EXPANDING, and the progress stops
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// Runs after refresh is selected but before the queued EXPAND is handled, so the handler
		// finds no playlist.
		Audio245058_PlaylistManager.setLoadedPlaylist(null);
		broadcasts.clear();
		TestHost.runStartedServices();
		assertEquals(Arrays.asList("ERROR_EXPANDING"), events());
		assertNull(menu.findItem(R.id.refresh).getActionView());
	}

	@Test
	public void leavingSavesUnlessBusyAndComingBackExpandsOrReloadsByStatus()
	{
		ActivityController<Audio245058> controller = Robolectric.buildActivity(Audio245058.class).setup();
		TestHost.runStartedServices();
		// Stopping with a loaded playlist queues a SAVE.
		controller.pause().stop();
		assertEquals(MANAGER + "action.SAVE", nextManagerAction());
		controller.restart().start().resume();
		assertEquals(MANAGER + "action.LOAD", nextManagerAction()); // status SAVED: reload
		// Writes the status straight into the manager's preferences, so the next resume branches
		// on it.
		setStatus("EXPANDED");
		controller.pause().stop().restart().start().resume();
		assertEquals(MANAGER + "action.SAVE", nextManagerAction());
		assertEquals(MANAGER + "action.EXPAND", nextManagerAction());
		setStatus("EXPANDING");
		// With status EXPANDING, stopping queues no SAVE and restarting queues nothing either.
		controller.pause().stop().restart();
		assertNull(nextManagerAction());
	}

	@Test
	public void managerErrorPathsAndCancel() throws Exception
	{
		for (Class<? extends IntentService> type : Arrays.asList(Audio245058_PlaylistManager.class, Audio245051_PlaylistManager.class)) {
			// The simple names are Audio245058_PlaylistManager and Audio245051_PlaylistManager.
			// Characters 9 to 10 are "58" or "51", so the prefix matches the type being tested.
			String prefix = MANAGER.replace("58", type.getSimpleName().substring(9, 11));
			// setUp left no playlist held and these intents carry no FILENAME. Each action
			// therefore ends in its ERROR broadcast.
			handle(type, new Intent(prefix + "action.LOAD"));
			handle(type, new Intent(prefix + "action.SAVE"));
			handle(type, new Intent(prefix + "action.EXPAND"));
			assertEquals(Arrays.asList("ERROR_LOADING", "ERROR_SAVING", "ERROR_EXPANDING"), events());
			broadcasts.clear();
			IntentService manager = Robolectric.buildIntentService(type).create().get();
			// CANCEL is delivered through onStartCommand on the same instance. Later work on that
			// instance reports CANCELLED even though a playlist is now present.
			manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
			Playlist playlist = new Playlist.PlaylistExpander(app).build();
			Audio245058_PlaylistManager.setLoadedPlaylist(playlist);
			Audio245051_PlaylistManager.setCurrentPlaylist(playlist);
			// The manager is typed IntentService, whose onHandleIntent is protected. Reflection
			// calls the override directly on the instance that received CANCEL.
			Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "x.json"));
			handle.invoke(manager, new Intent(prefix + "action.EXPAND"));
			assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), events());
			broadcasts.clear();
			// Resets both static playlists so the next loop turn starts from the same error state.
			Audio245051_PlaylistManager.setCurrentPlaylist(null);
			Audio245058_PlaylistManager.setLoadedPlaylist(null);
		}
	}

	@Test
	public void loadAcceptsFilesWithinTheAgeLimitOnly() throws Exception
	{
		Audio245058_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander(app).build());
		// Writes p.json with a real timestamp field that the loop below rewrites.
		handle(Audio245058_PlaylistManager.class, new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
		File file = new File(app.getFilesDir(), "p.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		long day = 86400000L, now = System.currentTimeMillis();
		// Each case is {timestamp, MAX_AGE_MILLISECS or null, expected status}. A day old minus a
		// minute with a one-day limit is FRESH. One second past a day is STALE. A timestamp in the
		// future is STALE. A limit of 0 accepts ten days old. Without the extra, a
		// day-plus-one-second-old file is STALE.
		Object[][] cases = { { now - day + 60000, day, "FRESH" }, { now - day - 1000, day, "STALE" }, { now + 60000, day, "STALE" },
				{ now - 10 * day, 0L, "FRESH" }, { now - day - 1000, null, "STALE" } };
		for (Object[] c : cases) {
			// JSONObject.put replaces the previous case's timestamp, so every case reuses the same
			// file contents.
			Files.write(file.toPath(), json.put("timestamp", c[0]).toString().getBytes("UTF-8"));
			Intent load = new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", "p.json");
			if (c[1] != null) {
				load.putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) c[1]);
			}
			handle(Audio245058_PlaylistManager.class, load);
			// readStatus reads the status the last LOAD left in the manager's preferences.
			assertEquals(c[2], Audio245058_PlaylistManager.readStatus(app).name());
		}
	}

	@Test
	public void shuffleButtonAndSubmenuSwitchOrderStoreShowAndPlayShuffled()
	{
		Audio245051 screen = Robolectric.buildActivity(Audio245051.class).setup().get();
		ImageView button = screen.findViewById(R.id.indicator_shuffle);
		// A click with the default order switches to SHUFFLE, stores it, toasts and tints the
		// button with the screen's themeColor field.
		button.performClick();
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(tint(screen, "themeColor"), button.getColorFilter());
		Menu menu = menu(screen);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		// the service plays the list in its shuffled order: next walks all tracks, not in list order
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioService service = TestHost.field(screen, "audioService");
		boolean otherOrder = false;
		// A single shuffle can match list order by chance. Up to ten rounds are tried, and each
		// reselects shuffle for a new order.
		for (int round = 0; round < 10 && !otherOrder; round++) {
			screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < 4; i++) {
				screen.findViewById(R.id.next).performClick();
				TestHost.runStartedServices();
				order.add(service.getPlaylist().getCurrentIndex());
				assertEquals(AudioService.PlaybackState.Playing, service.getState());
			}
			// Four clicks over the four tracks must visit four different indexes.
			assertEquals(4, new java.util.HashSet<>(order).size());
			// The order counts as unshuffled if it is a rotation of 0..3. For example, [2,3,0,1]
			// is found inside 0,1,2,3,0,1,2, while [2,0,3,1] is not.
			otherOrder = Collections.indexOfSubList(Arrays.asList(0, 1, 2, 3, 0, 1, 2), order) < 0;
		}
		assertTrue(otherOrder);
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(tint(screen, "themeAccentColor"), button.getColorFilter());
		assertTrue(menu(screen).findItem(R.id.shuffle_mode_off).isChecked());
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, ((Playlist) TestHost.field(screen, "playlist")).order);
	}

	@Test
	public void repeatButtonCyclesAndSubmenuSetsMode()
	{
		Audio245058 screen = Robolectric.buildActivity(Audio245058.class).setup().get();
		TestHost.runStartedServices();
		ImageView button = screen.findViewById(R.id.indicator_repeat);
		// Starting from OFF, clicks cycle ONE_TRACK, ALL_TRACKS, OFF, each with its own toast.
		// Only ONE_TRACK shows the repeat-one icon.
		Object[][] steps = { { "ONE_TRACK", R.string.repeating_current_song }, { "ALL_TRACKS", R.string.repeating_all_songs }, { "OFF", R.string.repeat_is_off } };
		for (Object[] step : steps) {
			button.performClick();
			assertEquals(step[0], prefs().getString("REPEAT_MODE", null));
			assertEquals(step[0], ((Playlist) TestHost.field(screen, "playlist")).repeat.name());
			assertEquals(screen.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
			assertEquals(step[0].equals("ONE_TRACK") ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
					shadowOf(button.getDrawable()).getCreatedFromResId());
		}
		// The submenu choices below must not add any toast, so the count taken here is compared at
		// the end.
		int toasts = ShadowToast.shownToastCount();
		Menu menu = menu(screen);
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void prevNextMoveOnlyThisListWhileServiceHoldsAnotherAndGotoToasts()
	{
		Audio245058 screen = Robolectric.buildActivity(Audio245058.class).setup().get();
		screen.findViewById(R.id.next).performClick(); // the playlist has not arrived yet
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		TestHost.runStartedServices();
		Playlist other = list51();
		AudioService service = TestHost.field(screen, "audioService");
		// The service now holds Audio245051's list, so prev and next on this screen move only the
		// screen's own playlist.
		service.setPlaylist(other);
		Playlist playlist = TestHost.field(screen, "playlist");
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.next).performClick();
		assertEquals(2, playlist.getCurrentIndex());
		screen.findViewById(R.id.prev).performClick();
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(0, other.getCurrentIndex());
		// Moving through a list the service does not play starts no manager work.
		assertNull(nextManagerAction());
		screen.onOptionsItemSelected(menu(screen).findItem(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void advanceFollowsRepeatAndShuffleOrder()
	{
		// Audio245051's list has four tracks, so index 3 is the last.
		Playlist playlist = list51();
		playlist.setCurrentIndex(3);
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED)); // OFF: the list ends
		assertEquals(3, playlist.getCurrentIndex());
		// A manual advance ignores repeat OFF and wraps from 3 to 0.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeat = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeat = Playlist.RepeatMode.ALL_TRACKS;
		playlist.order = Playlist.PlaybackOrder.SHUFFLE;
		playlist.ensureShuffle();
		List<Integer> order = new ArrayList<>();
		// With ALL_TRACKS, eight completions run one shuffled round and then repeat it. After the
		// loop the current track is the first of a third round.
		for (int i = 0; i < 8; i++) {
			order.add(playlist.getCurrentIndex());
			assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		}
		assertEquals(order.subList(0, 4), order.subList(4, 8)); // the same shuffled round again
		assertEquals(4, new java.util.HashSet<>(order).size());
		// From the start of a round, previous steps back to the last track of the round before,
		// order[3].
		playlist.previous();
		assertEquals((int) order.get(3), playlist.getCurrentIndex());
		playlist.repeat = Playlist.RepeatMode.OFF;
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED)); // last of the shuffled round
	}

	private Playlist list51()
	{
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		// The owner name ties the built list to Audio245051 rather than the expander's default.
		builder.ownerName = Audio245051.class.getName();
		return builder.withResources(app, R.array.Audio245051_track_files, R.array.Audio245051_track_titles,
				R.array.Audio245051_track_descriptions, R.array.Audio245051_track_types).build();
	}

	private SharedPreferences prefs()
	{
		// Shared preferences where the screens store PLAYLIST_MODE and REPEAT_MODE.
		return app.getSharedPreferences("com.torlelin.lagumarawismerdump3.AudioActivity", 0);
	}

	private static PorterDuffColorFilter tint(Activity screen, String colour)
	{
		// Reads the screen's colour field by name and builds the SRC_IN filter the shuffle button
		// is expected to carry.
		return new PorterDuffColorFilter((Integer) TestHost.field(screen, colour), PorterDuff.Mode.SRC_IN);
	}

	private Menu menu(Activity screen)
	{
		// A PopupMenu supplies an empty Menu. Calling onCreate then onPrepare fills it and sets
		// the checked items from the current modes.
		Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void close(ActivityController<?> controller)
	{
		// Services run after destroy so the stop-time SAVE completes. broadcasts is then cleared
		// so the next events() starts empty.
		controller.pause().stop().destroy();
		TestHost.runStartedServices();
		broadcasts.clear();
	}

	private void handle(Class<? extends IntentService> type, Intent intent)
	{
		// A new service instance per intent, so no cancel flag or other state is shared between
		// calls.
		Robolectric.buildIntentService(type, intent).create().handleIntent();
	}

	private void setStatus(String status)
	{
		// The manager's preferences file is MANAGER without its trailing dot.
		app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit().putString("STATUS", status).commit();
	}

	/** The action of the next intent started for the playlist manager, skipping the others. */
	private String nextManagerAction()
	{
		// Consumes the shared started-service queue. Intents for other services are skipped and
		// lost, and the result is null once the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getAction() != null && intent.getAction().startsWith(MANAGER)) {
				return intent.getAction();
			}
		}
		return null;
	}

	/** The manager's broadcasts so far, each as its status or the end of its action name. */
	private List<String> events()
	{
		TestHost.settle();
		// broadcasts is not cleared here, so callers clear it between checks.
		List<String> events = new ArrayList<>();
		for (Intent intent : broadcasts) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			String action = intent.getAction();
			// For example, a broadcast carrying STATUS "ERROR_EXPANDING" gives that word, while
			// …broadcast.PLAYLIST_SAVED without a status gives SAVED.
			events.add(status != null ? status : action.substring(action.lastIndexOf('_') + 1));
		}
		return events;
	}
}
