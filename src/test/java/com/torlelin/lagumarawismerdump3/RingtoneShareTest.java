/*
 * Robolectric tests of the row context menu on both playlist screens and of the share actions.
 * Setting a sound goes through permission checks (storage permission with an optional rationale
 * dialog, and the write-settings screen) before the screens start SetRingtoneService. The
 * service's local broadcasts are recorded in results. select() opens a row's context menu and
 * picks the item of a group: 1 ringtone, 2 notification, 3 alarm, 4 share. startedSoundType() and
 * sent() then read what the screen started. A local HttpServer serves a downloadable track to test
 * both the success path and the failure path of the service.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Set a track as ringtone, notification or alarm sound from the row menu; share from the row and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest
{
	private static final String SERVICE = "com.torlelin.lagumarawismerdump3.SetRingtoneService.";
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each service broadcast's action with SERVICE stripped, such as RINGTONE_SET or ERROR.
	 */
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp()
	{
		// Storage starts mounted in every test; one test removes it and then mounts it again.
		ShadowEnvironment.setExternalStorageState("mounted");
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { results.add(intent.getAction().substring(SERVICE.length())); }
		}, filter);
	}

	@Test
	public void setsBundledTrackAsEachSoundTypeOnBothScreens() throws Exception
	{
		shadowOf(app).grantPermissions(STORAGE);
		String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
		String[] folders = { "Ringtones", "Notifications", "Alarms" };
		String[] settings = { "ringtone", "notification_sound", "alarm_alert" };
		Map<String, ByteArrayOutputStream> copies = new HashMap<>();
		// MediaStore inserts get ids; ids 1 to 19 each write into a byte buffer keyed by their
		// URI, so the copied audio can be compared.
		for (int id = 1; id < 20; id++) {
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
			shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> copies.computeIfAbsent(uri.toString(), k -> new ByteArrayOutputStream()));
		}
		for (Activity screen : new Activity[] { open(Audio245051.class), open(Audio245058.class) }) {
			for (int group = 1; group <= 3; group++) {
				select(screen, group, 1);
				TestHost.runStartedServices();
				assertEquals("RINGTONE_SET", results.get(results.size() - 1));
				List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
				ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
				for (int i = 0; i < 3; i++) {
					// Exactly the flag of the chosen group is true in the inserted row.
					assertEquals(flags[i], i == group - 1, row.getAsBoolean(flags[i]));
				}
				assertEquals(folders[group - 1], row.getAsString("relative_path"));
				// Row 1 differs between the screens: tone_b.wav on Audio245051, tone_a.wav on
				// Audio245058.
				String file = screen instanceof Audio245051 ? "tone_b.wav" : "tone_a.wav";
				assertEquals(file, row.getAsString("_display_name"));
				try (InputStream asset = app.getAssets().open("audio/" + file)) {
					// The system setting holds the inserted URI. The bytes written through that
					// URI must equal the bundled asset.
					assertArrayEquals(asset.readAllBytes(), copies.get(Settings.System.getString(app.getContentResolver(), settings[group - 1])).toByteArray());
				}
			}
		}
	}

	@Test
	public void writeSettingsScreenFirstThenGrantResumesAndRefusalDrops()
	{
		shadowOf(app).grantPermissions(STORAGE);
		for (Activity screen : new Activity[] { open(Audio245051.class), open(Audio245058.class) }) {
			setCanWriteSettings(false);
			// Writing settings is refused, so confirming the dialog opens the write-settings
			// screen with request code 50 and starts no service yet.
			select(screen, 2, 0);
			confirm();
			ShadowActivity.IntentForResult settingsScreen = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.intent.getAction());
			assertEquals(50, settingsScreen.requestCode);
			assertNull(startedSoundType());
			setCanWriteSettings(true);
			// The result code is RESULT_CANCELED in both rounds. Whether the pending set resumes
			// depends only on whether writing is now allowed: type 2 here, nothing below.
			shadowOf(screen).receiveResult(settingsScreen.intent, Activity.RESULT_CANCELED, null);
			assertEquals(Integer.valueOf(2), startedSoundType());

			setCanWriteSettings(false);
			select(screen, 3, 0);
			confirm();
			settingsScreen = shadowOf(screen).getNextStartedActivityForResult();
			shadowOf(screen).receiveResult(settingsScreen.intent, Activity.RESULT_CANCELED, null);
			assertNull(startedSoundType());
			// After the refusal the screen forgets the row, leaving pendingItemPosition at -1.
			assertEquals(Integer.valueOf(-1), TestHost.field(screen, "pendingItemPosition"));
		}
	}

	@Test
	public void storagePermissionRationaleRequestThenGrantSetsAndRefusalDoesNot()
	{
		Audio245058 screen = open(Audio245058.class);
		// With a rationale wanted, the screen shows a dialog first and requests the permission
		// after confirm.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		select(screen, 3, 1);
		confirm();
		grant(screen, 3, 0);
		// The alarm group 3 starts the service with sound type 4, while groups 1 and 2 give types
		// 1 and 2.
		assertEquals(Integer.valueOf(4), startedSoundType());
		shadowOf(app).denyPermissions(STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
		Audio245051 other = open(Audio245051.class);
		for (int code = 1; code <= 2; code++) {
			select(other, code, 0);
			grant(other, code, 0);
			assertEquals(Integer.valueOf(code), startedSoundType());
			shadowOf(app).denyPermissions(STORAGE);
		}
		select(other, 1, 0);
		// A result of -1 denies the request, and no service starts.
		grant(other, 1, -1);
		assertNull(startedSoundType());
	}

	/** Answers the screen's storage permission request with code as the system does. */
	private void grant(Activity screen, int code, int result)
	{
		// The permission request shows up as an activity started for result whose request code is
		// the group.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(code, request.requestCode);
		// A result of 0 means granted. The shadow permission is granted only then, so the screen's
		// own check agrees with the result array.
		if (result == 0) {
			shadowOf(app).grantPermissions(STORAGE);
		}
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { STORAGE })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
	}

	@Test
	public void refusalsToastAndServiceFailureBroadcastsError() throws Exception
	{
		shadowOf(app).grantPermissions(STORAGE);
		Audio245058 screen = open(Audio245058.class);
		// A live stream row refuses to be a notification sound with a toast, before any permission
		// step.
		select(screen, 2, row(screen, "Live radio"));
		assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState("removed");
		select(screen, 3, 0);
		assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState("mounted");
		ContextMenuBuilder menu = menu(screen, 0);
		// With no phone radio, choosing the ringtone item toasts. Rebuilding the menu leaves out
		// group 1 (index -1).
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		screen.onContextItemSelected(menu.getItem(index(menu, 1)));
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, index(menu(screen, 0), 1));
		assertNull(startedSoundType());

		// Port 0 picks a free port. Only /files/track1.mp3 answers 200 with three bytes; any other
		// path gets 404 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/files/track1.mp3");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? 3 : -1);
			if (found) {
				exchange.getResponseBody().write(new byte[] { 1, 2, 3 });
			}
			exchange.close();
		});
		server.start();
		try {
			Audio245051 other = open(Audio245051.class);
			Playlist playlist = TestHost.field(other, "playlist");
			for (String path : new String[] { "/files/track1.mp3", "/files/gone.mp3" }) {
				// Row 2 of Audio245051 is the download track. Pointing its url at the local server
				// makes the service fetch it.
				playlist.getItem(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
				select(other, 2, 2);
				TestHost.runStartedServices();
			}
			// The found file sets the notification sound; the 404 ends in the ERROR broadcast.
			assertEquals(List.of("RINGTONE_SET", "ERROR"), results);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void shareFromRowGivesTitleAlbumArtistYearAndStreamAddress()
	{
		Audio245058 screen = open(Audio245058.class);
		Playlist playlist = TestHost.field(screen, "playlist");
		AudioItem item = playlist.getItem(0);
		assertEquals("Listening to Tone B", shareRow(screen, 0));
		item.album = "Live";
		item.artist = "Band";
		item.year = "1999";
		// Album, artist and year appear in brackets in that order; missing parts are left out with
		// their commas.
		assertEquals("Listening to Tone B (Live, Band, 1999)", shareRow(screen, 0));
		item.album = null;
		assertEquals("Listening to Tone B (Band, 1999)", shareRow(screen, 0));
		item.artist = null;
		assertEquals("Listening to Tone B (1999)", shareRow(screen, 0));
		item.title = "";
		// An empty title falls back to the track's file name.
		assertEquals("Listening to tone_b.wav", shareRow(screen, 0));
		// A live stream adds its address after the title.
		assertEquals("Listening to Live radio http://localhost:8000/live", shareRow(screen, row(screen, "Live radio")));
		Audio245051 other = open(Audio245051.class);
		assertEquals("Listening to Live radio http://localhost:8000/live", shareRow(other, 3));
	}

	@Test
	public void shareFromOptionsMenuPrefersServiceTrackThenPlaylistThenAppLabel()
	{
		Audio245051 screen = open(Audio245051.class);
		Playlist playlist = TestHost.field(screen, "playlist");
		playlist.getItem(0).album = "Live";
		// The album set on this screen's row 0 does not appear. Audio245058's screen, whose row 0
		// is Tone B, gives the same text.
		assertEquals("Listening to Tone A", shareOptions(screen));
		Audio245058 other = open(Audio245058.class);
		assertEquals("Listening to Tone A", shareOptions(other));
		playlist.setCurrentIndex(3);
		assertEquals("Listening to Live radio http://localhost:8000/live", shareOptions(screen));
		// With no current track the text uses the app label.
		playlist.setCurrentIndex(-1);
		assertEquals("Listening to Lagu Marawis", shareOptions(screen));
		((Playlist) TestHost.field(other, "playlist")).getItem(0).album = "Live";
		assertEquals("Listening to Tone B (Live)", shareOptions(other));
	}

	private static <T extends Activity> T open(Class<T> type)
	{
		T screen = Robolectric.buildActivity(type).setup().get();
		// Runs the queued manager work so Audio245058's playlist has arrived before the test uses
		// it.
		TestHost.runStartedServices();
		return screen;
	}

	/** The position of the track with this title in the screen's playlist. */
	private static int row(Activity screen, String title)
	{
		Playlist playlist = TestHost.field(screen, "playlist");
		int i = 0;
		// Assumes the title is present; nothing bounds the search.
		while (!title.equals(playlist.getItem(i).title)) {
			i++;
		}
		return i;
	}

	private static ContextMenuBuilder menu(Activity screen, int position)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((ViewGroup) list.getChildAt(0)).getChildAt(position).createContextMenu(menu);
		return menu;
	}

	private static int index(ContextMenuBuilder menu, int group)
	{
		// Returns the first item of the group, or -1 when the menu has no item in it.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return i;
			}
		}
		return -1;
	}

	/** Opens a row's context menu (long press) and picks its item of the group. */
	private static void select(Activity screen, int group, int position)
	{
		ContextMenuBuilder menu = menu(screen, position);
		screen.onContextItemSelected(menu.getItem(index(menu, group)));
	}

	private static void confirm()
	{
		// Presses the positive button of the most recent dialog, the one the screen showed for the
		// set request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle();
	}

	private void setCanWriteSettings(boolean allowed)
	{
		// MODE_ERRORED makes the write-settings check fail for this app's uid and package.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The sound type of the next set request the screens started (the others are dropped), or null. */
	private Integer startedSoundType()
	{
		// Consumes the started-service queue; intents for other services are dropped. A missing
		// RINGTONE_TYPE reads as 0.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				return intent.getIntExtra(SERVICE + "RINGTONE_TYPE", 0);
			}
		}
		return null;
	}

	private static String shareRow(Activity screen, int position)
	{
		select(screen, 4, position);
		return sent(screen);
	}

	private static String shareOptions(Activity screen)
	{
		// A bare menu item with the share id is enough for onOptionsItemSelected to share.
		MenuItem share = new android.widget.PopupMenu(screen, null).getMenu().add(0, R.id.share, 0, "");
		screen.onOptionsItemSelected(share);
		return sent(screen);
	}

	private static String sent(Activity screen)
	{
		// Consumes the next started activity, which must be the ACTION_SEND intent carrying the
		// text.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
