/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService for playback and a bound AudioCacheService for downloads. onStart
 * binds both services and registers three local broadcast receivers; onStop saves an expandable
 * playlist, unbinds and unregisters, so the receivers hear nothing outside that window. Loading
 * and expanding run in Audio245051_PlaylistManager, whose broadcasts return the result through
 * getCurrentPlaylist before it is handed to the service. Shuffle and repeat modes live in shared
 * preferences and are mirrored into both the activity's playlist and the service's.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control bar buttons and as the adapter's track-click and
 * context-menu listener; refreshList passes this activity for those roles when it builds the
 * PlaylistAdapter.
 */
public class Audio245051 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_SETTINGS_PERMISSION = 50;
	/**
	 * Dialog id of the progress dialog; showing it makes onPrepareDialog start a lookup for
	 * trackInfoItem. The finished track info dialog uses the literal id 2.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Group ids for the track context menu. The item id of every entry is the track position, so
	 * onContextItemSelected reads the action from getGroupId and the track from getItemId. The
	 * values 1 to 3 double as storage-permission request codes.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_MARK_UNPLAYED = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;
	/**
	 * Intent actions for Audio245051_PlaylistManager; loadPlaylist, savePlaylist and
	 * expandPlaylist each send one together with the shared playlist file name.
	 */
	static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.action.LOAD";
	static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.action.SAVE";
	static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.action.EXPAND";
	/**
	 * The play action goes inside the download-and-play PendingIntent; the two cache actions start
	 * AudioCacheService when it is not bound.
	 */
	static final String ACTION_AUDIO_SERVICE_PLAY = "com.torlelin.lagumarawismerdump3.audio.action.PLAY";
	static final String ACTION_AUDIOCACHE_DELETE = "com.torlelin.lagumarawismerdump3.AudioCache.action.DELETE";
	static final String ACTION_AUDIOCACHE_DOWNLOAD = "com.torlelin.lagumarawismerdump3.AudioCache.action.DOWNLOAD";
	private static boolean enabled = true;
	private static AndromoActivity.ParentNavigation reachabilityChecker = new AndromoActivity.ParentNavigation();
	/**
	 * Value -1 means not resolved yet; onCreate fills it once from AppInfo.getDefaultId, and it is
	 * later passed to AppInfo.getLabel for the fallback share text.
	 */
	int defaultAccentColor = -1;
	/**
	 * Track info dialog state. showTrackInfo and the tag callbacks fill these fields,
	 * populateTrackInfoViews renders them, and onSaveInstanceState and onCreate carry them across
	 * recreation so the dialog can be rebuilt.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is non-null while the progress dialog is pending and
	 * is saved in the bundle, so a recreated activity can resume the lookup.
	 */
	AudioItem trackInfoItem;
	InfoLookupTask trackInfoTask;
	/**
	 * URL of a stream whose lookup failed; onPrepareDialog skips the network query for that URL
	 * and shows the item without station data.
	 */
	volatile String lastFailedUrl;
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheInterface serviceHolder;
	private View trackInfoView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Replaced from PodcastPreferences at each onStart.
	 */
	private StreamType playerType = StreamType.STREAM;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * themeColor tints the play, pause and skip controls and the active shuffle and repeat
	 * indicators; themeAccentColor tints inactive indicators. applyThemeColors replaces both
	 * starting values.
	 */
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;
	/**
	 * Last text given to setTrackTitle. It is saved and restored, and it is compared with the
	 * no_track string to decide whether a service title may replace what is shown.
	 */
	private String statusText;
	/**
	 * Refresh menu item. It is null when the menu is not built yet or has no refresh action;
	 * startRefreshAnimation and stopRefreshAnimation swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu then
	 * starts the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is set to true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * serviceBound turns true once playbackConnection connects. serviceBindRequested is set when
	 * bindService is called, so a pending bind is not repeated and onStop knows to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Holds bindService's return value for the cache service and is set true again on connection.
	 */
	private boolean cacheServiceBound;
	/**
	 * Ringtone type (1 to 3) and track position kept across permission dialogs and the settings
	 * screen; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemPosition = -1;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Auto-play requests. autoPlayTrack is the AutoPlayTrack extra of the launching intent (-1 for
	 * none), and pendingAutoPlay asks for track 0. Whichever of onServiceConnected or refreshList
	 * runs with both a playlist and a service consumes them.
	 */
	private boolean pendingAutoPlay;
	private boolean titleBlinkOn = false;
	/**
	 * Main-thread handler created with the activity; lookup callbacks post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * Playback connection. On connect it stores the service, refreshes the controls and reconciles
	 * playlists. If the service already holds a non-empty playlist that isSameAs the activity's,
	 * the activity adopts the service's instance so both use one object. If the service holds none
	 * or an empty one, the activity's playlist is handed over. A service playlist that differs is
	 * left untouched.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Audio245051.this.audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
			Audio245051.this.serviceBound = true;
			Audio245051.this.refreshPlaybackUi();
			// Reconnecting to a paused session of this playlist restarts the blinking time label.
			if (Audio245051.this.audioService != null && Audio245051.this.isPlayingCurrentPlaylist()
					&& Audio245051.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio245051.this.startTitleBlink();
			}
			if (Audio245051.this.playlist != null && Audio245051.this.audioService != null) {
				Playlist playlist = Audio245051.this.audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (Audio245051.this.playlist.isSameAs(playlist)) {
						Audio245051.this.playlist = playlist;
						Audio245051.this.audioService.startIndex = 0;
						Audio245051.this.audioService.setAutoStart(false);
						PlaylistAdapter recyclerAdapter = (PlaylistAdapter) Audio245051.this.recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.setPlaylist(playlist);
						}
					}
				} else {
					Audio245051.this.audioService.setPlaylist(Audio245051.this.playlist);
					Audio245051.this.audioService.startIndex = 0;
					Audio245051.this.audioService.setAutoStart(false);
				}
				// A specific track from the launching intent wins over the track-0 request. Each
				// request is used once.
				if (autoPlayTrack >= 0) {
					Audio245051.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					Audio245051.this.playTrack(0);
					pendingAutoPlay = false;
				}
			}
			Audio245051.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio245051.this.serviceBound = false;
		}
	};
	/**
	 * Cache connection. On connect it points the cache service at its data files and starts a
	 * CacheSyncTask, so download state is reconciled each time the cache service binds.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Audio245051.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
			Audio245051.this.cacheServiceBound = true;
			Audio245051.this.audioCacheService.selectFile("audio_cache.dat");
			Audio245051.this.audioCacheService.preloadFile("Audio245051_cache.dat");
			// The task works on the activity given in this field, so the field must be set before
			// execute().
			Audio245051.this.cacheSyncTask = new CacheSyncTask();
			Audio245051.this.cacheSyncTask.activity = Audio245051.this;
			Audio245051.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Cleared so the next onStart binds again.
			Audio245051.this.cacheServiceBound = false;
			Audio245051.this.serviceHolder = null;
		}
	};

	// Blinks the current-time label while playback is paused
	private ProgressBlinkTask titleBlinkTimer = new ProgressBlinkTask(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTime has looked up the label.
			if (Audio245051.this.currentTimeView != null) {
				TextView view;
				int visibility;
				// Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the label's space, so
				// the layout does not shift while it blinks.
				if (Audio245051.this.titleBlinkOn) {
					view = Audio245051.this.currentTimeView;
					visibility = View.VISIBLE;
				} else {
					view = Audio245051.this.currentTimeView;
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and time label. It reposts itself every 1000 ms
	 * only while isPlaying() is true, so it ends after a pause or stop; refreshPlaybackUi
	 * schedules it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String str;
					// A position of -1 is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						str = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						str = "0:00";
					}
					setCurrentTime(str);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one item: the title, then the non-empty album, artist and year in
	 * parentheses joined by commas, then the URL for a shareable item. For title T, album A, no
	 * artist, year Y and shareable URL U the inner text is "T (A, Y) U". With no title only the
	 * URL is used; with neither, the inner text is empty. The inner text is always wrapped in the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String str = "";
		if (audioItem != null) {
			String str2 = audioItem.title;
			if (str2 != null && str2.length() > 0) {
				String str3 = audioItem.album;
				String str4 = audioItem.artist;
				String str5 = audioItem.year;
				// Each flag is true only for a non-null, non-empty field, so blank fields add no
				// stray commas.
				boolean z = str3 != null && str3.length() > 0;
				boolean z2 = str4 != null && str4.length() > 0;
				boolean z3 = str5 != null && str5.length() > 0;
				if (z || z2 || z3) {
					str2 = str2 + " (";
					if (z) {
						str2 = str2 + str3;
						if (z2) {
							str2 = str2 + ", " + str4;
						}
						if (z3) {
							str2 = str2 + ", " + str5;
						}
					} else if (z2) {
						str2 = str2 + str4;
						if (z3) {
							str2 = str2 + ", " + str5;
						}
					} else if (z3) {
						str2 = str2 + str5;
					}
					str2 = str2 + ")";
				}
				// The title is non-empty on this branch, so a space always separates it from the
				// URL.
				str = audioItem.isShareable() ? (str2.length() > 0 ? str2 + " " : str2) + audioItem.url : str2;
			} else {
				String str6 = audioItem.url;
				if (str6 != null && str6.length() > 0) {
					str = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, new Object[]{str});
	}

	/**
	 * Storage stage of the ringtone path, reached once settings may be written. It stores the
	 * request, then checks storage-write permission. If that is missing, it either shows a
	 * rationale dialog whose OK button asks, or asks directly. The type is the request code, so
	 * onRequestPermissionsResult can finish. With permission granted it maps the menu type to a
	 * RingtoneManager type and calls setRingtoneFromItem.
	 */
	private void handleRingtoneRequest(final int ringtoneType, final int position) {
		pendingRingtoneType = ringtoneType;
		pendingItemPosition = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						// Every path except the positive one clears the pending request, so a stale
						// request cannot be replayed later.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingItemPosition = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							// The stored type is the request code; the stored position stays set
							// for onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio245051.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
							return;
						default:
							pendingRingtoneType = -1;
							pendingItemPosition = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingItemPosition = -1;
					}
				});
				// The request stays pending until the dialog or the permission result clears it.
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			return;
		}
		switch (ringtoneType) {
		case 1:
			setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
			break;
		// Other types do nothing, but the pending request is still cleared below.
		default:
			break;
		}
		pendingRingtoneType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Asks the manager service to read the playlist file. maxAgeMillis is passed on unchanged;
	 * callers pass 86400000 ms, which is 24 hours, or 0. The outcome returns as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Audio245051_PlaylistManager.class);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.FILENAME", "Audio245051_playlist.json");
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Final step of a stream info lookup. It clears the lookup state at once, then on the main
	 * thread closes the progress dialog, fills the trackInfo fields and shows dialog 2. Without
	 * station metadata only the title is set. With metadata, the station name follows the title
	 * after a blank line, and online status, listeners, peak, maximum and bitrate fill the station
	 * section one per line.
	 */
	void showTrackInfo(final AudioItem audioItem, final StationMetadata stationMetadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String str;
					Audio245051.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compared by reference with StationMetadata.empty(), the value the error path
					// and the failed-URL path pass in.
					if (stationMetadata == null || stationMetadata == StationMetadata.empty()) {
						Audio245051.this.trackInfoTitle = audioItem.title;
						str = "";
					} else {
						String property = System.getProperty("line.separator");
						if (stationMetadata.getName().length() > 0) {
							Audio245051.this.trackInfoTitle = audioItem.title + property + property + stationMetadata.getName();
						} else {
							Audio245051.this.trackInfoTitle = audioItem.title;
						}
						str = getString(stationMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stationMetadata.currentListeners), Integer.valueOf(stationMetadata.uniqueListeners)}) + property + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stationMetadata.peakListeners)}) + property + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stationMetadata.maxListeners)}) + property + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stationMetadata.bitrate)});
					}
					Audio245051.this.trackInfoShoutcast = str;
					// Streams carry no artist, album or year here, so populateTrackInfoViews hides
					// those rows.
					Audio245051.this.trackInfoArtist = "";
					Audio245051.this.trackInfoAlbum = "";
					Audio245051.this.trackInfoYear = "";
					Audio245051.this.trackInfoDescription = audioItem.description;
					// The scroll offset is reset so a new dialog opens at the top.
					Audio245051.this.trackInfoScrollY = 0;
					Audio245051.this.showingTrackInfo = true;
					Audio245051.this.showDialog(2);
					Audio245051.this.differsFromLastFailure(audioItem.url);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button: SHUFFLE uses themeColor, while SEQUENTIAL and any other value use
	 * themeAccentColor. The SHUFFLE branch keeps whatever drawable is already set.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
				return;
			case SHUFFLE:
				imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, skipping
	 * either when null. It then redraws the indicator, stores the mode under PLAYLIST_MODE for
	 * getShuffleMode, and shows str as a toast when it is non-empty.
	 */
	private void setShuffleMode(final Playlist.PlaybackOrder shuffleMode, String str) {
		if (playlist != null) {
			playlist.order = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.ensureShuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = shuffleMode;
			// The service's playlist is reshuffled unless isOrderingOf reports that it already
			// follows the activity's playlist. With no activity playlist, it is always reshuffled
			// when shuffling is switched on.
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE && (playlist != null ? !servicePlaylist.isOrderingOf(playlist) : true)) {
				servicePlaylist.ensureShuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences activityPreferences = getActivityPreferences();
		if (activityPreferences != null) {
			SharedPreferences.Editor edit = activityPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (str != null && str.length() > 0) {
			showToast(str);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF show the plain repeat icon. Active
	 * modes are tinted with themeColor and OFF with themeAccentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				return;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				return;
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}

	/**
	 * Sets repeat on the service and on the activity's playlist, redraws the indicator, and stores
	 * the mode under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeat = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences activityPreferences = getActivityPreferences();
		if (activityPreferences != null) {
			SharedPreferences.Editor edit = activityPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (str != null && str.length() > 0) {
			showToast(str);
		}
	}

	/**
	 * One click listener serves both buttons, so callers tell OK from Cancel by the which
	 * argument. The cancel listener covers dismissal by back press or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playing this playlist. Play and pause are never both visible.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		// Both buttons are looked up lazily and kept in fields; a missing view is skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * cache path derived from it.
	 */
	private boolean cachedFileExists(String str) {
		return audioCacheService != null && str != null && str.length() > 0 && new File(audioCacheService.getCachePath(str)).exists();
	}

	/**
	 * False for null. True for any URL other than the last failed one, which lets onPrepareDialog
	 * try a lookup.
	 */
	private boolean differsFromLastFailure(String str) {
		return str != null && !str.equals(lastFailedUrl);
	}

	/**
	 * Settings stage of the ringtone path, used when the app may not modify system settings. It
	 * stores the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package with REQUEST_SETTINGS_PERMISSION, and onActivityResult resumes from the stored
	 * fields. Cancel, any other button and dismissal clear them.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
		pendingRingtoneType = ringtoneType;
		pendingItemPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingItemPosition = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.torlelin.lagumarawismerdump3"));
					startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
					return;
				default:
					pendingRingtoneType = -1;
					pendingItemPosition = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingItemPosition = -1;
			}
		});
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.isDebugEnabled();
				// When isIdenticalTo reports that the service's playlist matches the activity's,
				// no index search is done and only the state is copied.
				if (!current.isIdenticalTo(playlist)) {
					// A service playlist that is not the same as the new one stays in place, and
					// nothing is handed over.
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the service playlist's own index when it still points at the service's
					// current item; otherwise it searches newPlaylist for that item, first by item
					// and then by URL. Example: the service index 4 no longer holds its current
					// item, which newPlaylist has at 2, so newPlaylist's index becomes 2.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			// Also reached when the service has no playlist yet; the new one is then handed over
			// without any index or state change.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, created on first use, and replaces its text for each message; null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio245051_activity_title);
	}

	/**
	 * Parent activities for up-navigation come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reachability is decided by the shared static ParentNavigation checker with the material key.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen: if writing is now allowed and both pending fields
	 * are set, the request continues in handleRingtoneRequest, which clears them; otherwise they
	 * are cleared. Every request code is still passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (!(pendingRingtoneType == -1 || pendingItemPosition == -1)) {
					handleRingtoneRequest(pendingRingtoneType, pendingItemPosition);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons. Play hands the activity's playlist to the service and
	 * sends the play action with the playlist's current index, or 0 without a playlist. Prev and
	 * next go to the service only while it plays this playlist; otherwise they move the activity's
	 * own cursor and redraw the list. Shuffle toggles between two modes, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.torlelin.lagumarawismerdump3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// isPlayingCurrentPlaylist is true only with a non-null audioService, which covers
				// the dereference below.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				default:
					return;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; others go straight to playTrack.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a track's context menu with the position as every entry's item id and the action as
	 * its group id. Track info is offered only for a non-null item, and the ringtone entry also
	 * needs a phone. Each sound and share entry depends on its enabled flag. Nothing is added for
	 * a missing playlist or an invalid position.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioItem = playlist.getItem(i);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(MENU_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(MENU_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(MENU_NOTIFICATION, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(MENU_ALARM, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(MENU_SHARE, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Inflates the control bar into its stub, wires the control buttons to onClick, and sets up
	 * the list. State from a saved bundle is restored first, because it decides the load age. The
	 * playlist then comes one of three ways. An expandable one is loaded from file by the manager
	 * service. A fixed one is built from resources at once. While the manager is already loading
	 * or expanding, nothing new starts and its broadcast delivers the result.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio245051_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			// If inflation gives nothing, the stub is hidden so it takes no space.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultAccentColor == -1) {
			defaultAccentColor = AppInfo.getDefaultId(this);
		}
		boolean restoringTrackInfo;
		// ShowingTrackInfo or a saved GettingTrackInfo item both mark a track info dialog to bring
		// back; LastBad7Html carries lastFailedUrl.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		if (!Audio245051_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio245051_track_types, R.array.Audio245051_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 24 hours (86400000 ms) normally and 0 while a track info dialog
				// is shown or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A fixed playlist takes its tracks from four parallel string arrays; order and
				// repeat come from the stored preferences.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = "Audio245051/playlist_725794_245788_245051";
				Playlist.PlaylistExpander builder2 = builder.withResources(this, R.array.Audio245051_track_files, R.array.Audio245051_track_titles, R.array.Audio245051_track_descriptions, R.array.Audio245051_track_types);
				builder2.trigger = Playlist.ExpandTrigger.AUTOMATIC;
				builder2.order = getShuffleMode();
				builder2.repeat = getRepeatMode();
				builder2.ownerName = getClass().getName();
				playlist = builder2.build();
				refreshList();
				// Saved at once, so the load intent of a download-and-play finds this playlist.
				savePlaylist();
			}
		} else {
			// On a fresh create the flags are computed here; after recreation they already came
			// from the bundle.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio245051_track_types, R.array.Audio245051_track_files);
			}
			if (Audio245051_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys control playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AppInitializer.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 tells applyThemeColors to take the color from the toolbar theme; onToolbarSwatchReady
		// later repeats this with a palette color.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 inflates the track info layout and keeps it in trackInfoView for
	 * populateTrackInfoViews; OK and cancel both clear showingTrackInfo, so the dialog is not
	 * restored. Dialog 3 is an indeterminate progress dialog whose cancellation stops the running
	 * lookup.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Acts only while a lookup runs. The dialog is removed rather than hidden, so
					// the next request builds it anew.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						Audio245051.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the list menu, then keeps or removes the share and refresh items. The refresh item
	 * is kept in refreshMenuItem for the spinner, and a spinner requested earlier starts now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem findItem;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			findItem = menu.findItem(R.id.share);
			if (findItem != null) {
				// SHOW_AS_ACTION_ALWAYS keeps sharing in the toolbar.
				findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (findItem != null) {
					findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					findItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AppInitializer.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info lookup with interruption allowed, and drops the lookup item and the
	 * service reference before teardown.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles menu commands locally and passes anything unhandled to super. Refresh saves the list
	 * position and state before asking the manager to rebuild the playlist. Repeat items need a
	 * playlist. Shuffle items apply the mode but report unhandled, so super sees them too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.share: {
			// Share text comes from the service when it has a track: listening_to with its title,
			// unless that title is the no_track text, followed by the URL of a shareable item.
			// Without a service track the playlist's current item is used. If the text is still
			// empty, the app label fills listening_to.
			String nowPlayingText = "";
			if (audioService != null && audioService.hasTrack()) {
				String currentTitle = audioService.getTrackTitle();
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, new Object[]{currentTitle});
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, new Object[]{AppInfo.getLabel(this, defaultAccentColor)}) : nowPlayingText;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		default:
			handled = false;
			break;
		}
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(menuItem)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the track position from the item id and the action from the group id. Ringtone,
	 * notification and alarm go straight to handleRingtoneRequest when settings may be written,
	 * and through requestWriteSettingsPermission otherwise. Unknown group ids go to super; known
	 * ones return true even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// Id -1 marks an entry with no track position.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case MENU_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					handleRingtoneRequest(MENU_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(MENU_RINGTONE, itemId);
				}
			}
			break;
		case MENU_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					handleRingtoneRequest(MENU_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(MENU_NOTIFICATION, itemId);
				}
			}
			break;
		case MENU_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					handleRingtoneRequest(MENU_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(MENU_ALARM, itemId);
				}
			}
			break;
		case MENU_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						String nowPlayingText = getNowPlayingText(item2);
						String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, new Object[]{AppInfo.getLabel(this, defaultAccentColor)}) : nowPlayingText;
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case MENU_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.source.isStream();
					trackInfoItem = audioItem;
					// onPrepareDialog picks the kind of lookup from trackInfoItem.
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case MENU_PLAY:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isStream()) {
					break;
				}
				// Download and play. A PendingIntent that plays this track is attached to the
				// cache download, so playback can follow the download. It carries the playlist id,
				// the manager's action prefix, the title when present, and a second PendingIntent
				// that loads the playlist file. Each PendingIntent gets its own request code from
				// IdGenerator.next().
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;
				Intent intent4 = new Intent(ACTION_AUDIO_SERVICE_PLAY, null, this, AudioService.class);
				intent4.putExtra("com.torlelin.lagumarawismerdump3.extra.TRACK_INDEX", itemId);
				intent4.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					intent4.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				intent4.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYLIST_MANAGER_PREFIX", Audio245051_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					intent4.putExtra("com.torlelin.lagumarawismerdump3.extra.TITLE", title);
				}
				Intent createLoadIntent = Audio245051_PlaylistManager.createLoadIntent(this, "Audio245051_playlist.json");
				intent4.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), createLoadIntent, 0));
				PendingIntent service = PendingIntent.getService(this, requestCode, intent4, 0);
				if (service != null) {
					// A bound cache service is called directly; otherwise an intent starts it with
					// the same URL and autoplay data.
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.url, false, true, service);
					} else {
						Intent intent6 = new Intent(ACTION_AUDIOCACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
						intent6.putExtra("com.torlelin.lagumarawismerdump3.extra.FROM_URI", audioItem.url);
						intent6.putExtra("com.torlelin.lagumarawismerdump3.extra.AUTOPLAY", true);
						intent6.putExtra("com.torlelin.lagumarawismerdump3.extra.AUTOPLAY_INTENT", service);
						startService(intent6);
					}
					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case MENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isStream()) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.url);
				} else {
					Intent intent = new Intent(ACTION_AUDIOCACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.torlelin.lagumarawismerdump3.extra.FROM_URI", audioItem.url);
					intent.putExtra("com.torlelin.lagumarawismerdump3.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;
		case MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; there is no intent fallback.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) {
					break;
				}
				audioCacheService.cancelDownload(audioItem.url);
			}
			break;
		case MENU_DELETE_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.deleteCached(audioItem.url);
				} else {
					Intent intent2 = new Intent(ACTION_AUDIOCACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("com.torlelin.lagumarawismerdump3.extra.FROM_URI", audioItem.url);
					startService(intent2);
				}
			}
			break;
		case MENU_PAUSE:
			// Pause and stop act only while the service plays this playlist and the position is
			// playable.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isTrackPlayable(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case MENU_STOP:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isTrackPlayable(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case MENU_MARK_UNPLAYED:
			// Resets the stored progress to 0; when this playlist is in the service, playback also
			// seeks to 0. With another playlist playing and no cache service, nothing changes and
			// the list is not redrawn.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isTrackPlayable(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUrl(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Saves the list position and playlist state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Puts the track info scroll back at the top and forgets the saved offset.
	 */
	void resetTrackInfoView() {
		trackInfoScrollY = 0;
		View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
		if (scrollView != null) {
			scrollView.scrollTo(0, 0);
		}
	}

	/**
	 * Fades the track info view in from fully transparent.
	 */
	void startTrackInfoAnimation() {
		if (trackInfoView != null) {
			trackInfoView.setAlpha(0f);
			trackInfoView.animate().alpha(1f);
		}
	}

	// Fills the track info dialog's views from the trackInfo fields
	void populateTrackInfoViews() {
		{
			// There is nothing to fill while the dialog is not meant to show or its view is not
			// inflated.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title shows track_has_no_title.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each section (artist, album, year, station, description) shows its heading,
				// divider and text only for a non-empty field and hides all three otherwise; 0 is
				// VISIBLE and 8 is GONE.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(0);
					}
					if (artistLine != null) {
						artistLine.setVisibility(0);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(0);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(8);
					}
					if (artistLine != null) {
						artistLine.setVisibility(8);
					}
					if (artistText != null) {
						artistText.setVisibility(8);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(0);
					}
					if (albumLine != null) {
						albumLine.setVisibility(0);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(0);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(8);
					}
					if (albumLine != null) {
						albumLine.setVisibility(8);
					}
					if (albumText != null) {
						albumText.setVisibility(8);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(0);
					}
					if (yearLine != null) {
						yearLine.setVisibility(0);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(0);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(8);
					}
					if (yearLine != null) {
						yearLine.setVisibility(8);
					}
					if (yearText != null) {
						yearText.setVisibility(8);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(0);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(0);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(8);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(8);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(8);
					}
				}

				View findViewById = trackInfoView.findViewById(R.id.description_heading);
				View findViewById2 = trackInfoView.findViewById(R.id.description_line);
				TextView textView3 = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (findViewById != null) {
						findViewById.setVisibility(8);
					}
					if (findViewById2 != null) {
						findViewById2.setVisibility(8);
					}
					if (textView3 != null) {
						textView3.setVisibility(8);
					}
				} else {
					if (findViewById != null) {
						findViewById.setVisibility(0);
					}
					if (findViewById2 != null) {
						findViewById2.setVisibility(0);
					}
					if (textView3 != null) {
						textView3.setText(trackInfoDescription);
						textView3.setVisibility(0);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved offset is applied in a posted runnable, after layout, and
							// only in this branch, where a description exists.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Fills dialog 2 from the trackInfo fields each time it shows. Preparing dialog 3 starts the
	 * lookup for trackInfoItem. Streams get a station query unless their URL is lastFailedUrl,
	 * local assets are read through an asset file descriptor, and other items go to
	 * TrackInfoLoader by URL. Each task is kept in trackInfoTask so cancellation, onDestroy and
	 * the callbacks can reach it. Without an item, the progress dialog is removed again.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			populateTrackInfoViews();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem1 = trackInfoItem;
			if (audioItem1 != null) {
				if (audioItem1.source.isStream()) {
					if (differsFromLastFailure(audioItem1.url)) {
						trackInfoItem = audioItem1;
						InfoLookupCallback streamListener = new InfoLookupCallback() {
							@Override
							public final void notifyResult(Object result) {
								new Audio245051StationInfoCallback(Audio245051.this, audioItem1).onTrackInfo((StationMetadata) result);
							}

							// A failed station query still opens the dialog, with empty metadata.
							@Override
							public final void notifyError(int errorId) {
								new Audio245051StationInfoCallback(Audio245051.this, audioItem1).onError(audioItem1.url, errorId);
								showTrackInfo(audioItem1, StationMetadata.empty());
							}
						};
						TrackInfoTask shoutcastInfoTask = new TrackInfoTask(streamListener);
						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(new String[]{audioItem1.url});
						return;
					}
					showTrackInfo(audioItem1, StationMetadata.empty());
					return;
				}
				trackInfoItem = audioItem1;
				InfoLookupCallback fileListener = new InfoLookupCallback() {
					@Override
					public final void notifyResult(Object result) {
						// File results clear the lookup state before the callback builds the
						// dialog.
						trackInfoTask = null;
						trackInfoItem = null;
						new Audio245051TrackTagsCallback(Audio245051.this, audioItem1).onLoaded((TrackMetadata) result);
					}

					@Override
					public final void notifyError(int errorId) {
						trackInfoTask = null;
						trackInfoItem = null;
						new Audio245051TrackInfoError(Audio245051.this).run();
					}
				};
				if (audioItem1.isLocalAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
					trackInfoTask = assetInfoTask;
					try {
						String str = audioItem1.url;
						String str2 = playlist.folder;
						// Folder m and URL a.mp3 give m/a.mp3; a null or empty folder leaves the
						// URL unchanged.
						String path = str2 != null && !"".equals(str2) ? str2 + "/" + str : str;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio245051BasicTrackInfo(this, audioItem1));
						}
						return;
					}
				}
				TrackInfoLoader trackInfoLoader = new TrackInfoLoader(fileListener);
				trackInfoTask = trackInfoLoader;
				trackInfoLoader.execute(new String[]{audioItem1.url});
				return;
			}
			// Removal is posted to the handler rather than done inside the prepare callback.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio245051.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Each time the menu opens, checks the shuffle and repeat submenu entries that match the
	 * stored modes; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem findItem = menu.findItem(R.id.shuffle_mode);
		if (findItem != null) {
			SubMenu subMenu = findItem.getSubMenu();
			if (subMenu != null) {
				MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (findItem2 != null) {
					findItem2.setChecked(true);
				}
			}
		}
		findItem = menu.findItem(R.id.repeat_mode);
		if (findItem != null) {
			SubMenu subMenu = findItem.getSubMenu();
			if (subMenu != null) {
				int i;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					i = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					i = R.id.repeat_mode_all;
					break;
				default:
					i = R.id.repeat_mode_off;
					break;
				}
				findItem = subMenu.findItem(i);
				if (findItem != null) {
					findItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the menu types handleRingtoneRequest used.
		// The pending fields are cleared on every path,
		// including an unrelated request code.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Acts only for expandable playlists. On return to the screen, an EXPANDED status starts a new
	 * expand and a SAVED status a reload with a 24-hour max age; other statuses start nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AppInitializer.resume();
			PlaylistStatus playlistStatus = Audio245051_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a non-configuration instance is being retained; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back: the pending lookup item, the last failed URL, the
	 * track info texts, the dialog flag and scroll offset, the spinner and refresh flags,
	 * expandability and the title text. The scroll offset is read from the live view only while
	 * the dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View findViewById = trackInfoView.findViewById(R.id.scrollview);
			if (findViewById != null) {
				trackInfoScrollY = findViewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Reads the stream type, binds the playback service once per start cycle, starts and binds the
	 * cache service, registers the three local receivers if needed, and refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getStreamType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.torlelin.lagumarawismerdump3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYER_TYPE", 0);
			// serviceBindRequested stops a second bind while
			// the first connection is still pending.
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Started first, so a download outlives this screen's unbind.
			startService(new Intent("com.torlelin.lagumarawismerdump3.AudioCache.action.START", null, this, AudioCacheService.class));
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.torlelin.lagumarawismerdump3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.torlelin.lagumarawismerdump3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding. The sync task is cancelled, both services are unbound, and all receivers are
	 * unregistered. The title view and seek bar fields are cleared so they are looked up again
	 * after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio245051_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so the next onStart binds again, also for a bind still waiting for
		// its connection or one whose service disconnected.
		if (serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * -1 for selected leaves the control bar background as it is; the contrast value, possibly -1,
	 * goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int selected, int contrast) {
		if (selected != -1) {
			toolbarColor = selected;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contrast);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With -1 the base color comes from the theme named by the toolbar_theme attribute, when there
	 * is one; otherwise the given color is used. The accent is adjusted from the base through that
	 * theme, or equals the base without one. The base tints play, pause, prev, next and the text
	 * labels; the accent tints both indicators until the indicator updates retint active modes.
	 */
	private void applyThemeColors(int contrastColor) {
		if (contrastColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				themeColor = ThemeUtils.colorOf(ThemeUtils.themeFor(this, toolbarThemeRes));
			}
		} else {
			themeColor = contrastColor;
		}
		themeAccentColor = themeColor;
		int toolbarThemeRes2 = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeRes2 != 0) {
			themeAccentColor = ThemeUtils.adjustedColor(ThemeUtils.themeFor(this, toolbarThemeRes2), themeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Last step of the ringtone path. It needs mounted external storage, a playlist and a valid
	 * position. Streams are refused, and so is a ringtone on a device without a phone; each
	 * refusal shows a toast naming the sound type. Otherwise SetRingtoneService receives the item,
	 * the playlist folder and the RingtoneManager type, and it reports back through local
	 * broadcasts that SetRingtoneReceiver is registered for.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torlelin.lagumarawismerdump3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.torlelin.lagumarawismerdump3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torlelin.lagumarawismerdump3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String str) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(str);
		}
	}

	/**
	 * Moves the playlist to track i and fetches the item from the adapter. Only when both the item
	 * and the service exist does it hand the playlist over and send the play action with index i.
	 * The title view field is cleared so setTrackTitle looks it up again. If the service is not
	 * bound, the same intent is used to bind it; otherwise the UI is refreshed here.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		AudioItem audioItem = null;
		PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (recyclerAdapter != null) {
			audioItem = (AudioItem) recyclerAdapter.getItem(i);
		}
		if (!(audioItem == null || audioService == null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torlelin.lagumarawismerdump3.extra.TRACK_INDEX", i);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime(String str) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	/**
	 * Always yields audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int i) {
		int i2;
		if (i != RingtoneManager.TYPE_ALARM) {
			switch (i) {
			case RingtoneManager.TYPE_RINGTONE:
				i2 = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				i2 = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + i);
			}
		} else {
			i2 = R.string.alarm_sound;
		}
		return getString(i2);
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and later comparisons
	 * still see the text.
	 */
	private void setTrackTitle(String str) {
		statusText = str;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(str);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and to save the
	 * result to the playlist file. A playlist built with the stored modes, without the arrays, is
	 * set as the manager's current playlist before the service starts. The spinner runs until a
	 * PLAYLIST_EXPANDED broadcast or an expanding error stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, getApplicationContext(), Audio245051_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio245051/playlist_725794_245788_245051";
		builder.trigger = Playlist.ExpandTrigger.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeat = getRepeatMode();
		builder.ownerName = getClass().getName();
		Audio245051_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio245051_track_files);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio245051_track_titles);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio245051_track_descriptions);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio245051_track_types);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.FILENAME", "Audio245051_playlist.json");
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call, or else passes it the current playlist, then scrolls
	 * to the listIndex saved by savePlaybackState (0 if none). With a playlist and a bound service
	 * it also carries out a pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio245051));
			} else {
				PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int i = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(i);
				}
			}
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Auto-play starts only while the service is stopped or preparing, or while it
					// is paused on a different playlist. Music already playing or paused on this
					// playlist is left alone.
					if (audioService.getState() == AudioService.PlaybackState.Stopped || audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					boolean isSamePlaylist2 = playlist.isSameAs(audioService.getPlaylist());
					// The track-0 request is narrower: it starts playback only while the service
					// is preparing or paused on another playlist, not when it is stopped.
					if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist2)) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
		}
	}

	/**
	 * Named preferences hold the shuffle and repeat modes. The list position and playlist state go
	 * to the activity's getPreferences file instead.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.torlelin.lagumarawismerdump3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. The playlist, service and OFF fallbacks apply
	 * only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences activityPreferences = getActivityPreferences();
		// Enum valueOf throws IllegalArgumentException for a stored name that is not a constant.
		Playlist.RepeatMode repeatMode = activityPreferences != null ? Playlist.RepeatMode.valueOf(activityPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeat;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, keyed by PLAYLIST_MODE with a SEQUENTIAL default.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		SharedPreferences activityPreferences = getActivityPreferences();
		Playlist.PlaybackOrder shuffleMode = activityPreferences != null ? Playlist.PlaybackOrder.valueOf(activityPreferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.order;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row as listIndex, using 0 when none is fully visible
	 * (reported as -1). With a playlist it also stores the state name and current index. Nothing
	 * is saved before layoutManager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (findFirstCompletelyVisibleItemPosition == -1) {
				findFirstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
					if (playlist != null) {
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when the service and the playlist both exist and the service's playlist isSameAs
	 * the activity's; most control and broadcast handling depends on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) ? false : true;
	}

	/**
	 * Below API level M no runtime grant is needed to write settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Puts a spinner in the refresh item. Without the item, startProgressWhenReady is set instead,
	 * so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(new ProgressBar(this));
		}
		this.startProgressWhenReady = this.refreshMenuItem == null;
	}

	/**
	 * Sets the seek bar to 0 and the time label to 0:00, looking up the bar if needed.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Also cancels a spinner still waiting for the menu.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Redraws the control bar from the service. With no service, or one playing another playlist,
	 * the bar goes idle: disabled seek bar, zero times, no_track title, play button, no blink and
	 * a redrawn list. Otherwise the bar is sized to the track duration, position and times are
	 * copied (-1 shows 0:00), the per-second updater is scheduled while playing, and a seek
	 * listener is installed.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			int duration;
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The service title replaces the shown text only when nothing meaningful is shown,
				// so text set by broadcasts, such as an error message, is kept.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(this.audioService.getTrackTitle());
				}
				int position = this.audioService.getPosition();
				if (position != -1) {
					this.seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration = this.audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; setProgress calls made by the code report fromUser as
					// false.
					if (fromUser && Audio245051.this.audioService != null) {
						if (Audio245051.this.isPlayingCurrentPlaylist()) {
							Audio245051.this.audioService.seekTo(progress);
						}
						Audio245051.this.setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Publishes the activity's playlist to the manager and asks it to write the playlist file;
	 * completion returns as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Audio245051_PlaylistManager.class);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.FILENAME", "Audio245051_playlist.json");
		Audio245051_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void startTitleBlink() {
		if (this.titleBlinkTimer != null) {
			this.titleBlinkTimer.start();
		}
	}

	/**
	 * Stops the timer and makes the label visible again, so a paused blink never leaves it hidden;
	 * both steps need the label to have been looked up already.
	 */
	private void stopTitleBlink() {
		if (this.titleBlinkTimer != null && this.currentTimeView != null) {
			this.titleBlinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws both indicators from the stored modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.torlelin.lagumarawismerdump3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.torlelin.lagumarawismerdump3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles manager results. LOADED and EXPANDED both replace the activity's playlist with the
	 * manager's, apply the stored modes, sync it to the service and redraw the list. LOADED also
	 * saves it and refreshes the controls; EXPANDED stops the spinner. NOT_LOADED falls back to an
	 * expand from resources. For ERROR, only ERROR_EXPANDING does anything, and it stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean attachToService = true;
			if ("com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced. The new playlist is attached unless
				// there is no service or the service holds a playlist that is not the same as the
				// old one; a service with no playlist gets the new one.
				if (Audio245051.this.audioService == null
						|| Audio245051.this.audioService.getPlaylist() != null && !Audio245051.this.audioService.getPlaylist().isSameAs(Audio245051.this.playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = Audio245051.this.getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = Audio245051.this.getShuffleMode();
				Playlist loaded = Audio245051_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio245051.this.playlist = loaded;
					Audio245051.this.playlist.repeat = repeatMode;
					Audio245051.this.playlist.order = shuffleMode;
					Audio245051.this.syncServicePlaylist(Audio245051.this.playlist);
					Audio245051.this.refreshList();
					Audio245051.this.updateModeIndicators();
					Audio245051.this.savePlaylist();
					if (attachToService) {
						Audio245051.this.audioService.setPlaylist(Audio245051.this.playlist);
						Audio245051.this.audioService.startIndex = 0;
					}
					Audio245051.this.refreshPlaybackUi();
					// Restarts the blink when this playlist is already paused in the service.
					if (Audio245051.this.audioService != null && Audio245051.this.isPlayingCurrentPlaylist()
							&& Audio245051.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio245051.this.startTitleBlink();
					}
				}
				return;
			}
			if ("com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio245051.this.expandPlaylist();
				return;
			}
			if ("com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio245051.this.audioService == null
						|| Audio245051.this.audioService.getPlaylist() != null && !Audio245051.this.audioService.getPlaylist().isSameAs(Audio245051.this.playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = Audio245051.this.getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = Audio245051.this.getShuffleMode();
				Playlist expanded = Audio245051_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio245051.this.playlist = expanded;
					Audio245051.this.playlist.repeat = repeatMode;
					Audio245051.this.playlist.order = shuffleMode;
					Audio245051.this.syncServicePlaylist(Audio245051.this.playlist);
					Audio245051.this.refreshList();
					Audio245051.this.updateModeIndicators();
					if (attachToService) {
						Audio245051.this.audioService.setPlaylist(Audio245051.this.playlist);
						Audio245051.this.audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				Audio245051.this.stopRefreshAnimation();
				return;
			}
			if (!"com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.torlelin.lagumarawismerdump3.Audio245051.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringExtra = intent.getStringExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					switch (PlaylistStatus.valueOf(stringExtra)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio245051.this.stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts into the control bar, but only while the service plays this
	 * playlist; all other broadcasts are ignored. STATE_CHANGED sets buttons, blink and progress
	 * for the new state and redraws the list. POSITION_CHANGED moves the bar,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio245051.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.torlelin.lagumarawismerdump3.broadcast.STATE_CHANGED".equals(action)) {
				String stringExtra = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.STATE");
				intent.getIntExtra("com.torlelin.lagumarawismerdump3.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stringExtra)) {
				case Preparing:
					if (Audio245051.this.audioService != null) {
						Audio245051.this.setTrackTitle(Audio245051.this.audioService.getTrackTitle());
					}
					// While preparing, the pause button is shown because playback is about to
					// start.
					Audio245051.this.updatePlayPauseButtons(true);
					Audio245051.this.stopTitleBlink();
					if (Audio245051.this.seekBar != null) {
						Audio245051.this.seekBar.setProgress(0);
					}
					Audio245051.this.setCurrentTime("0:00");
					break;
				case Stopped:
					Audio245051.this.resetProgress();
					Audio245051.this.updatePlayPauseButtons(false);
					Audio245051.this.stopTitleBlink();
					// After a stop, a real title is blanked, but the no_track text stays.
					if (Audio245051.this.statusText != null
							&& !Audio245051.this.statusText.equals(Audio245051.this.getString(R.string.no_track))) {
						Audio245051.this.setTrackTitle("");
					}
					break;
				case Playing:
					// refreshPlaybackUi also restarts the per-second updater.
					Audio245051.this.refreshPlaybackUi();
					Audio245051.this.updatePlayPauseButtons(true);
					Audio245051.this.stopTitleBlink();
					break;
				case Paused:
					Audio245051.this.updatePlayPauseButtons(false);
					Audio245051.this.startTitleBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = Audio245051.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.torlelin.lagumarawismerdump3.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio245051.this.seekBar != null) {
					int intExtra = intent.getIntExtra("com.torlelin.lagumarawismerdump3.extra.SEEK_POSITION", 0);
					Audio245051.this.seekBar.setProgress(intExtra);
					Audio245051.this.setCurrentTime(TimeFormatter.format(intExtra));
				}
				return;
			}
			if ("com.torlelin.lagumarawismerdump3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stringExtra = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives while the service is
				// stopped blanks a shown title instead, matching the Stopped handling.
				if (stringExtra != null && stringExtra.length() != 0) {
					if (Audio245051.this.audioService != null && Audio245051.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio245051.this.statusText != null
							&& !Audio245051.this.statusText.equals(Audio245051.this.getString(R.string.no_track))) {
						stringExtra = "";
					}
				} else {
					stringExtra = Audio245051.this.getString(R.string.no_track);
				}
				Audio245051.this.setTrackTitle(stringExtra);
				return;
			}
			if (!"com.torlelin.lagumarawismerdump3.broadcast.TRACK_CHANGED".equals(action)
					&& "com.torlelin.lagumarawismerdump3.broadcast.ERROR".equals(action)) {
				String stringExtra = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.ERROR_MESSAGE");
				if (stringExtra != null) {
					Audio245051.this.setTrackTitle(stringExtra);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute.
		 */
		Audio245051 activity;

		/**
		 * Reconciles each tracked playlist item with the disk and the player, stopping early when
		 * cancelled, and returns whether any cache entry changed. With a playback service it also
		 * starts queued downloads and sets playback statuses; without one it only checks retained
		 * and downloaded files.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isWifiOnlyCache();
				boolean downloadAllowed = NetworkUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist plays, items are compared with AudioItem.empty()
					// instead of the service's item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentItem = audioItem.isSameTrackAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A retained entry loses retention when isWifiOnlyCache is false
								// or its file is gone. A downloaded entry that is not retained
								// becomes retained when its file is there, and otherwise drops to
								// NONE.
								if (cacheItem.retained) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.filename))) {
										activity.audioCacheService.setRetained(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
										activity.audioCacheService.setRetained(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
									}
									changed = true;
								}
								CacheItem.DownloadStatus state = cacheItem.status;
								// Queued, downloadable, non-stream items start downloading when
								// isAutoDownloadEnabled is true. An entry marked PLAYING or
								// STREAMING that is not the service's current item becomes
								// STOPPED.
								if (downloadAllowed && state == CacheItem.DownloadStatus.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isStream()) {
										activity.audioCacheService.download(audioItem.url);
									}
								} else if ((state == CacheItem.DownloadStatus.PLAYING || state == CacheItem.DownloadStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; otherwise continue leaves it untouched.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.DownloadStatus newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.DownloadStatus.STREAMING;
									} else {
										newState = CacheItem.DownloadStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.DownloadStatus.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the retained and downloaded checks run; an
					// entry that needs no change is skipped with continue, so it does not set
					// changed.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.retained) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
										continue;
									}
									activity.audioCacheService.setRetained(uri, false);
								} else {
									if (cacheItem.status != CacheItem.DownloadStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
										activity.audioCacheService.setRetained(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the run was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
