/*
 * Drives an audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads, listens for their local broadcasts and for those of Audio245058_PlaylistManager,
 * and keeps the seek bar, time labels, title, buttons and list in step with them. The playlist is
 * either built directly from resource arrays in onCreate or loaded, expanded and saved through the
 * playlist manager service; its results arrive in PlaylistManagerReceiver and reach the playback
 * service through syncServicePlaylist. Shuffle and repeat modes live in a separate preference file
 * and are copied onto every playlist that replaces the current one. onStart binds both services
 * and registers three receivers, and onStop unbinds and unregisters each, so these callbacks
 * arrive only while the screen is started.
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
import android.support.v4.content.ContextCompat;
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
 * Implements the button click listener and both PlaylistAdapter callbacks itself, so
 * refreshPlaylistView passes this same instance to the adapter for track taps and track context
 * menus.
 */
public class Audio245058
        extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.TrackClickListener,
                PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of the screen; in this class only isParentReachable consults it,
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentNavigation activityHelper = new AndromoActivity.ParentNavigation();
	private static boolean initialized = true;
	
	/**
	 * Registered on the local broadcast manager in onStart for the playback service's state,
	 * position, now-playing, track-change and error broadcasts. Every broadcast is ignored unless
	 * the service holds this screen's playlist, so playback started from another list leaves these
	 * controls as they are.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			// The state extra carries a PlaybackState constant name; valueOf throws when the name
			// is null or unknown, so the service must always send a valid name.
			if ("com.torlelin.lagumarawismerdump3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.STATE");
				intent.getIntExtra("com.torlelin.lagumarawismerdump3.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// A new track is starting: show its title, show the pause button and reset the
					// seek bar and elapsed time to zero before position updates arrive.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopProgressBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The seek bar field is cleared in onStop, so it is looked up again here
					// before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopProgressBlinking();
						// The title is blanked only when it currently shows real text; a label
						// already showing the no-track placeholder keeps it.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopProgressBlinking();
						break;
					// Paused starts the elapsed-time blinking set up in the constructor;
					// Preparing, Stopped and Playing stop it again through stopProgressBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change rebinds all list rows, so rows drawn from the playlist pick
				// up the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.torlelin.lagumarawismerdump3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// refreshPlaybackUi sets from the service duration; the label shows the same
					// value formatted.
					int seekPosition = intent.getIntExtra("com.torlelin.lagumarawismerdump3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.torlelin.lagumarawismerdump3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.NOW_PLAYING_TEXT");
				// An empty title falls back to the no-track text. A non-empty one is blanked
				// instead when the service is stopped and the label already shows real text, the
				// same rule as the Stopped case above.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
				        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			} else if (!"com.torlelin.lagumarawismerdump3.broadcast.TRACK_CHANGED".equals(action)
			        && "com.torlelin.lagumarawismerdump3.broadcast.ERROR".equals(action)) {
				// Only a non-null error message replaces the title; a null one leaves the label
				// unchanged.
				String errorMessage = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torlelin.lagumarawismerdump3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.torlelin.lagumarawismerdump3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one while keeping the user's shuffle and repeat choices; a load that finds nothing starts an
	 * expand from the resource arrays; an expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean samePlaylist;
			
			String action = intent.getAction();
			if ("com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service exists and
				// either holds no playlist or holds one matching the old list, so the new list may
				// take its place in the service. Without a service it is false.
				samePlaylist = ((audioService != null) &&
				    ((audioService.getPlaylist() == null) ||
				    audioService.getPlaylist().isSameAs(playlist)));
				// The current modes are captured and copied onto the new playlist, so a stored or
				// expanded file never overrides the user's shuffle and repeat choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder oldPlaylistMode = getShuffleMode();
				// The manager hands over its result through a static slot, the same one
				// savePlaylist and expandPlaylist fill before their requests; null means there is
				// nothing to apply.
				Playlist newPlaylist = Audio245058_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeat = oldRepeatMode;
					playlist.order = oldPlaylistMode;
					// syncServicePlaylist may already give the new list to the service; the
					// samePlaylist step below repeats the handoff when the old list matched.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writing straight back stores the list with the carried-over modes. The
					// expand branch below has no such call because expandPlaylist already asks the
					// manager to save after expanding.
					savePlaylist();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// When the service is paused on this playlist the elapsed time starts blinking
					// again, as it would after a Paused broadcast.
					if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so the playlist is rebuilt from the resource
				// arrays; its result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				samePlaylist = ((audioService != null) &&
				    ((audioService.getPlaylist() == null) ||
				    audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder oldPlaylistMode = getShuffleMode();
				Playlist newPlaylist = Audio245058_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeat = oldRepeatMode;
					playlist.order = oldPlaylistMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not a playlist came back from the expand.
				stopRefreshAnimation();
			}
			else if (!"com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			        && "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must be a PlaylistStatus constant name; a missing extra is
				// ignored, but an unknown name makes valueOf throw.
				String statusName = intent.getStringExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expand failure has a visible effect here: it stops the spinner
						// started by expandPlaylist. Save and load failures leave the screen
						// unchanged.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Reconciles every playlist track with the cache service's records on a background thread and
	 * returns Boolean true when any record changed, so onPostExecute can redraw the list. The
	 * cache connection starts one each time it connects and onStop cancels it; the activity field
	 * must be set before execute, since doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio245058 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Object changed;
			
			Playlist playlist = activity.playlist;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if ((playlist != null) && (activity.cacheService != null))
			{	
				// Both network settings are read once per run and apply to every track in it.
				boolean wifiOnly = NetworkUtils.isWifiOnlyCache();
				boolean cacheEnabled = NetworkUtils.isAutoDownloadEnabled();
				changed = new Boolean(false);
				if (activity.audioService != null)
				{
					// A track can count as the service's current track only when the service plays
					// this same playlist; otherwise isCurrent is computed against
					// AudioItem.empty().
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int n = activity.playlist.size();
					// The loop tests isCancelled on each step, so a cancel from onStop stops it
					// between tracks.
					for (int i = 0; (i < n) && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String trackUrl = track.url;
							boolean isCurrent = track.isSameTrackAs(currentItem);
							// Only URLs the cache service already tracks are reconciled; any track
							// still reaches the current-track update below.
							if (activity.cacheService.isTracked(trackUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
								// A retained entry keeps the flag only if wifi-only caching is on
								// and its cached file name is non-empty and the file exists in the
								// cache path; otherwise the flag is cleared and the result becomes
								// true.
								if (cacheItem.retained)
								{
									boolean exists = (wifiOnly && (activity.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.filename))).exists());
									if (!exists)
									{
										activity.cacheService.setRetained(trackUrl, false);
										changed = new Boolean(true);
									}
								} else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
									boolean retain = (wifiOnly && (activity.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.filename))).exists());
									if (retain) {
										activity.cacheService.setRetained(trackUrl, true);
									} else {
										activity.cacheService.setStatus(trackUrl, CacheItem.DownloadStatus.NONE);
									}
									changed = new Boolean(true);
								}
								CacheItem.DownloadStatus cacheStatus = cacheItem.status;
								// A queued track starts downloading only when auto-download is on
								// and the track is a downloadable non-stream. A track marked
								// playing or streaming that is not the service's current track on
								// this playlist is marked stopped.
								if (cacheEnabled && (cacheStatus == CacheItem.DownloadStatus.QUEUED))
								{
									if (track.isDownloadable() && !track.source.isStream()) {
										activity.cacheService.download(track.url);
									}
								} else if (((cacheStatus == CacheItem.DownloadStatus.PLAYING) || (cacheStatus == CacheItem.DownloadStatus.STREAMING)) && (!samePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(trackUrl, CacheItem.DownloadStatus.STOPPED);
									changed = new Boolean(true);
								}
							}
							// The service's current track then takes a status from the player:
							// STREAMING or PLAYING while it plays, PAUSED while paused, and
							// nothing is set in any other state.
							if (samePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackUrl, CacheItem.DownloadStatus.STREAMING);
									} else {
										activity.cacheService.setStatus(trackUrl, CacheItem.DownloadStatus.PLAYING);
									}
									changed = new Boolean(true);
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(trackUrl, CacheItem.DownloadStatus.PAUSED);
									changed = new Boolean(true);
								}
							}
						}
					}
				}
				else {
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String trackUrl = track.url;
							if (activity.cacheService.isTracked(trackUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
								if (cacheItem.retained)
								{
									boolean exists = (wifiOnly && (activity.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.filename))).exists());
									if (!exists)
									{
										activity.cacheService.setRetained(trackUrl, false);
										changed = new Boolean(true);
									}
								} else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
									boolean retain = (wifiOnly && (activity.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.filename))).exists());
									if (retain) {
										activity.cacheService.setRetained(trackUrl, true);
									} else {
										activity.cacheService.setStatus(trackUrl, CacheItem.DownloadStatus.NONE);
									}
									changed = new Boolean(true);
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
				changed = new Boolean(false);
			}
			return changed;
		}
		
		/**
		 * Runs on the main thread. A cancelled run, an unchanged cache or a missing list view
		 * leaves the list as it is; otherwise every row is rebound.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (isCancelled() || !changed.booleanValue() || (activity.recyclerView == null)) {
				return;
			}
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final void onCancelled() {}
	}
	
	/**
	 * Connection for AudioService; the binder is a ServiceBinder whose reference yields the
	 * service instance.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The service field is set before refreshPlaybackUi so the controls read from the
			// newly connected service.
			audioService = ((AudioService)((ServiceBinder)binder).reference.get());
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			// Hands the list over on connect. A service with no playlist, or an empty one, gets
			// this screen's list without autostart. A service already holding a matching list
			// keeps its own instance, and this screen and the adapter adopt that instance so both
			// share one object.
			if ((playlist != null) && (audioService != null))
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(audioPlaylist))
				{
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// A pending track from the launch intent takes precedence over playOnRefresh, and
				// either request is consumed once. For example, an AutoPlayTrack extra of 3 plays
				// index 3 and then resets autoPlayTrack to -1, so a later reconnect does not
				// replay it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnRefresh = false;
				} else if (playOnRefresh) {
					playTrack(0);
					playOnRefresh = false;
				}
			}
			// The indicators are refreshed even without a playlist, from the stored preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection for AudioCacheService. On connect it selects the shared cache data file, preloads
	 * this screen's own cache file and starts a fresh CacheSyncTask, which onStop cancels.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			cacheService = ((AudioCacheService)((ServiceBinder)binder).reference.get());
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Audio245058_cache.dat");
			// The activity field must be assigned before execute, because doInBackground and
			// onPostExecute read the playlist, services and list view through it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio245058.this;
			cacheTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// serviceHolder is dropped together with the cache binding.
			cacheBound = false;
			serviceHolder = null;
		}
	};
	

	/**
	 * Starts at -1 and onCreate replaces it with AppInfo's default; the share fallbacks pass it to
	 * AppInfo.getLabel.
	 */
	int appLabelRes = -1;
	/**
	 * Code 1, 2 or 3 of a ringtone, notification or alarm request that is waiting for a permission
	 * result, or -1 when none is pending. Set and cleared together with pendingItemPosition.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The track position of the pending request. The sound type is derived from
	 * pendingRequestCode.
	 */
	private int pendingItemPosition = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private StreamType audioStreamType = StreamType.STREAM;
	/**
	 * Created lazily by showToast and reused, so quick successive mode changes update one toast
	 * instead of stacking several.
	 */
	private Toast toast = null;
	
	/**
	 * Created with the activity, so it posts to the main thread; dialog work from lookup callbacks
	 * goes through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * These switches gate the ringtone, notification, alarm and share context entries and the
	 * share options item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. The service connection or
	 * refreshPlaylistView consumes it, whichever first runs with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when the service connects and set to null in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * The list shown by the adapter. Loads, expands and service connects replace it, and isSameAs
	 * comparisons against the service's list decide whether the service's playback belongs to this
	 * screen.
	 */
	private Playlist playlist;
	/**
	 * The view references below are looked up lazily; onStop clears seekBar and trackTitleText so
	 * they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View infoDialogView;
	/**
	 * Texts shown in the track info dialog; showTrackInfo sets them and onSaveInstanceState keeps
	 * them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 shows. It is saved across
	 * recreation and cleared when a lookup ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * True while info dialog 2 is up; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Last stream URL whose station lookup returned no data. differsFromLastFailure makes a
	 * repeated request for that URL show empty station info without a new lookup.
	 */
	volatile String lastFailedUrl;
	/**
	 * Scroll offset of the info dialog's description, saved on recreation and reapplied when the
	 * description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The running info lookup; cancelling progress dialog 3 or destroying the activity cancels it.
	 */
	InfoLookupTask trackInfoTask;
	protected LinearLayoutManager layoutManager;
	private AudioCacheInterface serviceHolder;
	/**
	 * Copy of the title label's text, kept by setTrackTitle. Comparing it with the no-track string
	 * tells a placeholder from a real title.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	/**
	 * Set only when the refresh action is kept in the menu and null otherwise, so the spinner
	 * helpers then change no view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist comes through the manager service rather than straight from the
	 * resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshPlaylistView or the service connection to start track 0; both reset it once
	 * used.
	 */
	private boolean playOnRefresh;
	private boolean activityRetained;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu applies it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	private CacheSyncTask cacheTask;
	/**
	 * Takes bindService's result in onStart and is also set on connect; onStop unbinds only while
	 * it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ProgressBlinkTask progressBlinker;
	
	/**
	 * Each run of the blinker's runnable shows the time label when titleVisible is true and hides
	 * it otherwise, then flips the flag, so the label alternates on every tick.
	 */
	public Audio245058()
	{
		// Blinks the elapsed time while playback is paused.
		progressBlinker = new ProgressBlinkTask(new Runnable()
		{
			public final void run()
			{
				if (currentTimeText != null)
				{
					int visibility = (titleVisible ? View.VISIBLE : View.INVISIBLE);
					currentTimeText.setVisibility(visibility);
					titleVisible = !titleVisible;
				}
			}
		});
	}
	/**
	 * Overwritten by applyToolbarColors before any control is tinted.
	 */
	private int primaryColor = -536870913;
	private int toolbarColor;
	private int accentColor = -536870913;
	/**
	 * bindRequested marks a bindService call for serviceConnection that onStop has not yet undone;
	 * serviceBound is true from onServiceConnected until disconnect or onStop. onStart binds only
	 * when both are false.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean titleVisible = false;
	/**
	 * Polls the service once a second while it plays and reposts itself only while isPlaying is
	 * true, so the chain ends when playback stops; refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if ((audioService != null) && 
			    (seekBar != null))
			{
				int pos = audioService.getPosition();
				// -1 means no position is known; the bar is still given -1, which SeekBar clamps
				// to its minimum, and the label shows 0:00.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * A negative position is ignored; any other is played through playTrack.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry uses its group id as the action and the track position as the item id, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the playlist has a non-null item at the position.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs hasTelephony, so a device reporting no phone type does not
		// list it.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Builds the share text for an item. With a title, the album, artist and year that are present
	 * follow in parentheses in that order, then the URL when the item is shareable; without a
	 * title the URL alone is used. For example title "Song", artist "Band" and year "1999" give
	 * "Song (Band, 1999)". The result always passes through the listening_to format, even for a
	 * null item.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String status = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";
					if (hasAlbum)
					{
						title = title + album;
						if (hasArtist)
						{
							title = title + ", " + artist;
						}
						if (hasYear)
						{
							title = title + ", " + year;
						}
					} else if (hasArtist)
					{
						title = title + artist;
						if (hasYear)
						{
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isShareable())
				{
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.url;
				}
				status = title;
			} else
			{
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					status = item.url;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] { status });
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio245058_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE. This is a different file from getPreferences(MODE_PRIVATE), which
	 * stores the list scroll and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.torlelin.lagumarawismerdump3.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
	 * permission is now granted and a request is pending, it moves on to the storage-permission
	 * step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
					ensureWritePermissionThenSet(pendingRequestCode, pendingItemPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the control buttons by view id. Play, pause and stop go to the service as start
	 * intents; previous and next go to the service only when it holds this playlist, and otherwise
	 * just move the local playlist cursor.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService == null) {
				return;
			}
			// Play hands this screen's playlist to the service first, then asks it to start at the
			// playlist's current index, or 0 without a playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torlelin.lagumarawismerdump3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYER_TYPE", 0);
			startService(intent);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			// isPlaylistPlaying is true only with a non-null service, so audioService can be used
			// here.
			if (isPlaylistPlaying()) {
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
		}
		else if (viewId == R.id.next)
		{
			if (isPlaylistPlaying()) {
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
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles: sequential becomes shuffle, and any other order becomes sequential,
			// each with a toast.
			Playlist.PlaybackOrder shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles off, one track, all tracks, then off again, with a toast naming the
			// new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF: 
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK: 
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS: 
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Decodes the group id as the action and the item id as the track position set by
	 * onCreateTrackContextMenu. Groups 11 to 19 carry download, queue, cancel, play, pause, stop,
	 * rewind and delete actions for items created with those ids; unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		// An item id of -1 is not a track row, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int contextGroupId = item.getGroupId();
		switch (contextGroupId)
		{
			// Ringtone, notification and alarm need the write-settings permission first: without
			// it requestSettingsPermission asks the user, with it ensureWritePermissionThenSet
			// moves on to the storage check.
			case 1: 
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureWritePermissionThenSet(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				return true;
			case 2: 
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureWritePermissionThenSet(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				return true;
			case 3: 
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureWritePermissionThenSet(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				return true;
			// Shares the chosen track's text as plain text; when that text is empty, the app label
			// is shared instead.
			case 4: 
				if (shareEnabled)
				{
					Intent intent = null;
					int messageId;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null)
						{
							String shareText = buildNowPlayingText(shareItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, new Object[] { AppInfo.getLabel(this, appLabelRes) });
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						}
						else
						{
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
			case 14: 
			case 15: 
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Stores the item and shows progress dialog 3; onPrepareDialog then starts the lookup
			// for pendingTrackItem.
			case 6: 
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.source.isStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			// Download then play: builds a PendingIntent asking AudioService to play this
			// position, carrying the playlist id, the manager prefix, the title and a second
			// PendingIntent that reloads the saved playlist, and passes it as the download's
			// autoplay intent. Without a bound cache service the same request goes out as a
			// DOWNLOAD start intent.
			case 11: 
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(position);
					if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.source.isStream())
					{
						// PendingIntents whose intents differ only in extras are treated as one
						// unless their request codes differ; both codes here come from
						// IdGenerator.
						int requestCode = IdGenerator.next();
						Playlist playlistRef = playlist;
						String trackTitle = downloadItem.title;
						Intent serviceIntent = new Intent("com.torlelin.lagumarawismerdump3.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYER_TYPE", 0);
						if (playlistRef != null) {
							serviceIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYLIST_ID", playlistRef.id);
						}
						serviceIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYLIST_MANAGER_PREFIX", Audio245058_PlaylistManager.getActionPrefix());
						if ((trackTitle != null) && !trackTitle.isEmpty()) {
							serviceIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio245058_PlaylistManager.createLoadIntent(this, "Audio245058_playlist.json");
						PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						serviceIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYLIST_LOAD_INTENT", loadPending);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (pendingIntent != null)
						{
							if (cacheService != null) {
								cacheService.enqueueDownload(downloadItem.url, false, true, pendingIntent);
							} else
							{
								Intent dlIntent = new Intent("com.torlelin.lagumarawismerdump3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.FROM_URI", downloadItem.url);
								dlIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.AUTOPLAY", true);
								dlIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(dlIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;
			// Queues a download without autoplay, through the bound cache service or a DOWNLOAD
			// start intent.
			case 12: 
				if (playlist != null)
				{
					AudioItem queueItem = playlist.getItem(position);
					if ((queueItem != null) && queueItem.isDownloadable() && !queueItem.source.isStream())
					{
						if (cacheService != null) {
							cacheService.download(queueItem.url);
						} else
						{
							Intent queueIntent = new Intent("com.torlelin.lagumarawismerdump3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.FROM_URI", queueItem.url);
							queueIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.AUTOPLAY", false);
							startService(queueIntent);
						}
					}
				}
				return true;
			// Cancelling needs the bound cache service; without it this choice changes nothing.
			case 13: 
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem cancelItem = playlist.getItem(position);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.url);
					}
				}
				return true;
			// Pause is sent only when the service holds this playlist and the position is
			// playable; stop below follows the same rule.
			case 16: 
				if (audioService != null)
				{
					if ((playlist != null) && 
					    playlist.isSameAs(audioService.getPlaylist()) && 
					    playlist.isTrackPlayable(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				return true;
			case 17: 
				if (audioService != null)
				{
					if ((playlist != null) && 
					    playlist.isSameAs(audioService.getPlaylist()) && 
					    playlist.isTrackPlayable(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				return true;
			// Rewinds to zero. When the service holds this playlist and the position is playable,
			// the service seeks to 0; the cached progress for the URL is reset when a cache
			// service is bound. The list is redrawn when either happened.
			case 18: 
				if ((audioService != null) && (playlist != null))
				{
					boolean currentlyPlaying = (playlist.isSameAs(audioService.getPlaylist()) && 
					    playlist.isTrackPlayable(position));
					boolean stopTriggered = false;
					if (currentlyPlaying)
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position), 0);
						}
						stopTriggered = true;
					} else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUrl(position), 0);
						stopTriggered = true;
					}
					if (stopTriggered)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				}
				return true;
			// Deletes the cached copy through the bound cache service or a DELETE start intent.
			case 19: 
				if (playlist != null)
				{
					AudioItem toDelete = playlist.getItem(position);
					if (toDelete != null)
					{
						if (cacheService != null) {
							cacheService.deleteCached(toDelete.url);
						} else
						{
							Intent deleteIntent = new Intent("com.torlelin.lagumarawismerdump3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.FROM_URI", toDelete.url);
							startService(deleteIntent);
						}
						return true;
					}
				}
				return true;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Builds the controls and list, restores saved dialog and refresh state, then gets a playlist:
	 * while the manager is already busy it waits for its broadcast, an expandable playlist is
	 * loaded through the manager, and otherwise the list is built at once from the resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio245058_activity_title);
		// The music controls are inflated from a stub into the layout; if inflation yields
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id it has in its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not already cached, and a missing view is skipped.
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The -1 guard keeps a label resource that is already set.
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getDefaultId(this);
		}
		// True when a saved lookup item exists; it shortens the playlist load's maximum age below.
		boolean showTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showTrackInfo = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Spinner and refresh-menu state survive recreation, so an expand still running keeps
			// its progress indicator.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack is -1 when absent; a value of 0 or more is played once both a playlist
			// and a service exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playOnRefresh = false;
		// While the manager is still loading or expanding, no new request is sent and its
		// broadcast delivers the playlist. The refresh flags are recomputed only on a fresh start,
		// since a recreated activity restored them above.
		if (Audio245058_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio245058_track_types, R.array.Audio245058_track_files);
				playlistExpandable = needRefreshAction;
			}
			// refreshMenuItem is still null at this point, so this only records
			// startProgressWhenReady for onCreateOptionsMenu.
			if (Audio245058_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio245058_track_types, R.array.Audio245058_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 0 while track info is open or being fetched, otherwise
				// 86400000 ms, one day; the manager receives it as MAX_AGE_MILLISECS.
				loadPlaylist((showingTrackInfo) || (showTrackInfo) ? 0L : 86400000L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the track arrays with the
				// stored shuffle and repeat modes and shown at once.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.storageKey = "Audio245058/playlist_725794_245788_245058";
				Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this, R.array.Audio245058_track_files, R.array.Audio245058_track_titles, R.array.Audio245058_track_descriptions, R.array.Audio245058_track_types);
				resourceBuilder.trigger = Playlist.ExpandTrigger.AUTOMATIC;
				resourceBuilder.order = getShuffleMode();
				resourceBuilder.repeat = getRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AppInitializer.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the primary color from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	/**
	 * Dialog 2 is the track info sheet, whose view is kept in infoDialogView for
	 * populateTrackInfoViews. Dialog 3 is the lookup progress; cancelling it while a task runs
	 * cancels the task, drops the item and removes the dialog, so the next request creates it
	 * afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: 
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			case 3: 
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default: 
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is always visible in the toolbar.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists, and a spinner requested before
		// the menu existed is applied now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// After the base class handles the delay, the ad is loaded into the same container
		// onCreate used.
		AppInitializer.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running info lookup and drops the service reference before the base class
	 * finishes.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
		case R.id.share: 
		{
		    // Prefers the service's current title and URL, then the playlist's current item, then
		    // the app label, so the shared text is built from whichever source is available first.
		    String status = "";
			if ((audioService != null) && audioService.hasTrack())
			{
				String title = audioService.getTrackTitle();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, new Object[] { title });
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isShareable())
				{
					if (status.length() > 0) {
						status = status + " ";
					}
					status = status + currentItem.url;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				status = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (status.length() == 0) {
				status = getString(R.string.listening_to, new Object[] { AppInfo.getLabel(this, appLabelRes) });
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", status);
			startActivity(intent);
			consumed = true;
			break;
		}
		case R.id.goto_current_track: 
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		// The shuffle items leave consumed false, so the superclass also receives them and its
		// result is returned.
		case R.id.shuffle_mode_on: 
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off: 
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off: 
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all: 
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single: 
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		// Saves the scroll position and player state, then asks the manager to rebuild the
		// playlist and shows the spinner.
		case R.id.refresh: 
			savePlaybackState();
			consumed = true;
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop: 
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
			break;
		default:
			break;
		}
		if (!consumed)
		{
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Scroll position and player state are stored on every pause so refreshPlaylistView can scroll
	 * back later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		activityRetained = false;
	}
	
	/**
	 * Resets both the saved offset and the dialog's scroll view to the top.
	 */
	void resetTrackInfoView()
	{
		trackInfoScrollY = 0;
		View scrollView = (infoDialogView != null ? infoDialogView.findViewById(R.id.scrollview) : null);
		if (scrollView != null) {
			scrollView.scrollTo(0, 0);
		}
	}
	
	/**
	 * Fades the info view in from fully transparent to opaque.
	 */
	void startTrackInfoAnimation()
	{
		if (infoDialogView != null) {
			infoDialogView.setAlpha(0f);
			infoDialogView.animate().alpha(1f);
		}
	}
	
	// Fills the track info dialog's views from the trackInfo fields
	void populateTrackInfoViews()
	{
		{
			// Does nothing unless the dialog is marked showing and its view exists. Each optional
			// section (artist, album, year, station, description) is shown with its heading and
			// divider only when its text is non-empty, and set to GONE otherwise.
			if ((!showingTrackInfo) || (infoDialogView == null)) {
				return;
			}
			TextView titleText = (TextView)infoDialogView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
			View artistLine = infoDialogView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = infoDialogView.findViewById(R.id.album_heading);
			View albumLine = infoDialogView.findViewById(R.id.album_line);
			TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = infoDialogView.findViewById(R.id.year_heading);
			View yearLine = infoDialogView.findViewById(R.id.year_line);
			TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
			View descriptionLine = infoDialogView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)infoDialogView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// Posted rather than applied at once, so the scroll happens after the new
					// description text has been handled.
					final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable()
						{
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * For dialog 3, starts the lookup that matches the item: a stream gets a station lookup unless
	 * its URL failed last time, a local asset is read from the assets, and anything else is
	 * fetched by URL. With no pending item, the progress dialog is removed instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			populateTrackInfoViews();
		}
		else if (id == 3)
		{
			// Kept in a final local so the callbacks still hold the item after pendingTrackItem is
			// cleared.
			final AudioItem toCancel = pendingTrackItem;
			if (toCancel != null)
			{
				if (toCancel.source.isStream())
				{
					// A stream whose previous lookup failed, or whose URL is null, goes straight
					// to empty station info.
					if (differsFromLastFailure(toCancel.url))
					{
						pendingTrackItem = toCancel;
						InfoLookupCallback loadCallback = new InfoLookupCallback()
						{
							public final void notifyResult(Object result)
							{
								StationMetadata metadata = (StationMetadata)result;
								// No data, or the shared empty object, records this URL as failed
								// before the result is passed on.
								if ((metadata == null) || (metadata == StationMetadata.empty())) {
									lastFailedUrl = toCancel.url;
								}
								new Audio245058StationInfoCallback(Audio245058.this, toCancel).onTrackInfo(metadata);
							}
							
							public final void notifyError(int errorId)
							{
								new Audio245058StationInfoCallback(Audio245058.this, toCancel).onError(toCancel.url, errorId);
								showTrackInfo(toCancel, StationMetadata.empty());
							}
						};
						TrackInfoTask streamInfoTask = new TrackInfoTask(loadCallback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { toCancel.url });
						return;
					}
					showTrackInfo(toCancel, StationMetadata.empty());
					return;
				}
				pendingTrackItem = toCancel;
				// Both outcomes clear the task and the pending item before the result or error
				// handler runs.
				InfoLookupCallback loadCallback = new InfoLookupCallback()
				{
					public final void notifyResult(Object result)
					{
						trackInfoTask = null;
						pendingTrackItem = null;
						new Audio245058TrackTagsCallback(Audio245058.this, toCancel).onLoaded((TrackMetadata)result);
					}
					
					public final void notifyError(int errorId)
					{
						trackInfoTask = null;
						pendingTrackItem = null;
						new Audio245058TrackInfoError(Audio245058.this).run();
					}
				};
				if (toCancel.isLocalAsset())
				{
					AssetInfoTask loadAssetInfo = new AssetInfoTask(loadCallback);
					trackInfoTask = loadAssetInfo;
					try
					{
						String assetName = toCancel.url;
						// Assets sit under the playlist folder when one is set; for example folder
						// "music" and URL "a.mp3" open "music/a.mp3".
						String folder = (playlist != null) ? playlist.folder : null;
						if ((folder != null) && !"".equals(folder)) {
							assetName = folder + "/" + assetName;
						}
						loadAssetInfo.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						return;
					}
					catch (IOException xcpt1)
					{
						xcpt1.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio245058BasicTrackInfo(this, toCancel));
						}
						return;
					}
				}
				TrackInfoLoader urlInfoTask = new TrackInfoLoader(loadCallback);
				trackInfoTask = urlInfoTask;
				urlInfoTask.execute(new String[] { toCancel.url });
				return;
			}
			// Posted rather than run now, because the dialog is still being prepared when this
			// method runs.
			if (handler != null) {
				handler.post(new Runnable()
				{
					public final void run()
					{
						removeDialog(3);
						showingTrackInfo = false;
					}
				});
			}
		}
	}
	
	/**
	 * Checks the submenu items matching the stored shuffle and repeat modes; any repeat mode other
	 * than all or one checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				int shuffleMenuItemId = (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleOption = shuffleSubMenu.findItem(shuffleMenuItemId);
				if (shuffleOption != null) {
					shuffleOption.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ALL_TRACKS: 
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK: 
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem repeatOption = repeatSubMenu.findItem(repeatMenuItemId);
				if (repeatOption != null) {
					repeatOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1: 
			// Request codes 1, 2 and 3 map to sound types 1,
			// 2 and 4, which getSoundTypeName names ringtone, notification and alarm.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: 
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: 
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default: 
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the code or outcome, including codes passed to
		// the superclass.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}
	
	/**
	 * Returning to an expandable playlist refreshes it from the manager's last status: an expanded
	 * list is expanded again and a saved one is reloaded when older than one day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AppInitializer.resume();
			PlaylistStatus playlistStatus = Audio245058_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the key
	 * is left out and onCreate reads its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The lookup item is saved only while a lookup is pending, so onCreate can tell from null
		// whether one was in progress.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (infoDialogView != null))
		{
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Re-reads the stream type, binds the playback service unless a bind is already requested or
	 * live, and starts then binds the cache service. Each receiver is created and registered only
	 * when its field is null, matching the nulling in onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		audioStreamType = PodcastPreferences.getStreamType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The bind uses a START-action intent with player type 0 and BIND_AUTO_CREATE, so the
			// service is created if it is not running.
			Intent intent = new Intent("com.torlelin.lagumarawismerdump3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torlelin.lagumarawismerdump3.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Started first, so a download outlives this screen's unbind.
			startService(new Intent("com.torlelin.lagumarawismerdump3.AudioCache.action.START", null, this, AudioCacheService.class));
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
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
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torlelin.lagumarawismerdump3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// The UI is refreshed from whatever service reference remains; fresh state arrives once
		// the connection completes.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable)
		{
			if (!Audio245058_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The sync task is cancelled so its loop stops between tracks after the cache binding goes
		// away.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds again. A bind still waiting
		// for its connection, or one whose service disconnected, is unbound too.
		if (bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again after a restart.
		trackTitleText = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	/**
	 * A selected color of -1 leaves the controls background alone. The contrast color is passed
	 * on, and -1 there makes the theme supply the primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int selected, int contrast)
	{
		if (selected != -1)
		{
			toolbarColor = selected;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(contrast);
	}
	
	@Override
	protected void onUserLeaveHint() {}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Takes the primary color from the argument, or from the toolbar theme for -1. The accent is
	 * the theme's adjustment of the primary, or the primary itself when the theme is missing.
	 * Play, pause, previous, next, title and times use the primary; the shuffle and repeat icons
	 * use the accent.
	 */
	private void applyToolbarColors(int contrastColor)
	{
		int res;
		if (contrastColor == -1)
		{
			res = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (res != 0) {
				primaryColor = ThemeUtils.colorOf(ThemeUtils.themeFor(this, res));
			}
		}
		else
		{
			primaryColor = contrastColor;
		}
		accentColor = primaryColor;
		res = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (res != 0) {
			accentColor = ThemeUtils.adjustedColor(ThemeUtils.themeFor(this, res), primaryColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Before Android 6.0 there is no separate write-settings grant, so the result is true; from
	 * then on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	/**
	 * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasCall = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		
		return hasCall;
	}

	/**
	 * Records the request, then needs WRITE_EXTERNAL_STORAGE. When granted, the sound is set at
	 * once and the request cleared; otherwise a rationale dialog or the system prompt follows and
	 * onRequestPermissionsResult finishes the work. Code 1, 2 or 3 selects ringtone, notification
	 * or alarm.
	 */
	private void ensureWritePermissionThenSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemPosition = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						// The positive button requests the permission under the
						// stored code. Any other button drops the request.
						case DialogInterface.BUTTON_POSITIVE: 
							// Uses the stored code because the click comes later than the call;
							// the same value is sent to onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio245058.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
							return;
						default:
							break;
						}
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Records the request and asks the user to open the write-settings screen for this package;
	 * onActivityResult with code 50 continues or drops it.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemPosition = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE: 
					// Opens the system write-settings page for this package; its result returns
					// with request code 50.
					Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					permissionIntent.setData(Uri.parse("package:com.torlelin.lagumarawismerdump3"));
					startActivityForResult(permissionIntent, 50);
					return;
				default:
					break;
				}
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}
	/**
	 * OK and Cancel share one click listener, which tells them apart by the button argument; the
	 * cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * All tracks and one track use the primary tint, each with its own icon; off and any other
	 * mode use the plain repeat icon with the accent tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
			case ALL_TRACKS: 
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK: 
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default: 
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF: 
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Shuffle only retints the current icon with the primary color; sequential and any other order
	 * reset the icon and use the accent.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode)
			{
			case SEQUENTIAL: 
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE: 
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default: 
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	/**
	 * Pause shows only when the caller reports playing and the service holds this playlist;
	 * otherwise play shows. For example, a playing service with a different playlist still leaves
	 * play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlaylist = (isPlaying) && (isPlaylistPlaying());
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaylist ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Shows a spinner in the refresh item; when the item does not exist yet,
	 * startProgressWhenReady stays true so onCreateOptionsMenu applies it later.
	 */
	private void updateRefreshMenu()
	{
		startProgressWhenReady = true;
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(new ProgressBar(this));
			startProgressWhenReady = false;
		}
	}
	/**
	 * Removes the spinner and any pending request for one.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * state name and current index, in the activity's own preferences; commit writes them
	 * synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null) {
			return;
		}
		int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (positionIndex == -1) {
			positionIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", positionIndex);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	/**
	 * Applies the order to this screen's playlist and to the service's list, stores it under
	 * PLAYLIST_MODE and toasts a non-empty message. The service list is reshuffled only when
	 * isOrderingOf reports it is not an ordering of this screen's playlist.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.order = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE) {
				this.playlist.ensureShuffle();
			}
		}
		Playlist serviceList = null;
		if (this.audioService != null) {
			serviceList = this.audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.order = mode;
			if ((mode == Playlist.PlaybackOrder.SHUFFLE) && ((this.playlist == null) || !serviceList.isOrderingOf(this.playlist))) {
				serviceList.ensureShuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and the playlist, updates the icon and stores it under
	 * REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeat = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * One toast is made on first use and reused; setText then show updates it in place for each
	 * new message.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	/**
	 * Reads REPEAT_MODE with OFF as the default. valueOf throws on an unknown stored name rather
	 * than returning null, so the fallbacks below run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
		    if (this.playlist != null) {
				mode = this.playlist.repeat;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default, with the same valueOf and fallback rules
	 * as getRepeatMode.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (this.playlist != null) {
				mode = this.playlist.order;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * True when the service exists and holds a list that isSameAs this screen's; it does not check
	 * whether audio is actually running.
	 */
	private boolean isPlaylistPlaying()
	{
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
	}
	
	// Carries the service's current track over to a newly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing changes without a service or a new list.
		if ((this.audioService == null) || (newPlaylist == null)) {
			return;
		}
		Playlist svcPlaylist = this.audioService.getPlaylist();
		if (svcPlaylist != null)
		{
			Playlist.isDebugEnabled();
			// If the service still holds the current list, only the state is copied. Otherwise the
			// service list must match the new one by isSameAs, or the method returns without
			// handing the new list over.
			if (!svcPlaylist.isIdenticalTo(this.playlist))
			{
				if (!svcPlaylist.isSameAs(newPlaylist)) {
					return;
				}
				int svcIndex = svcPlaylist.getCurrentIndex();
				// The service's index is kept only when the item there is the service's current
				// item; otherwise that current item is looked up in the new list by item, then by
				// URL, and -1 results if it is absent.
				if ((svcIndex == -1) ||
				    !AudioItem.isSameTrack(svcPlaylist.getItem(svcIndex), this.audioService.getCurrentItem()))
				{
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null)
					{
						svcIndex = newPlaylist.indexOf(currentItem);
						if (svcIndex == -1) {
							svcIndex = newPlaylist.indexOfUrl(currentItem.url);
						}
					} else {
						svcIndex = -1;
					}
				}
				// An index that is not valid in the new list leaves the new list's current index
				// as it was.
				if (newPlaylist.isValidIndex(svcIndex)) {
					newPlaylist.setCurrentIndex(svcIndex);
				}
			}
			// The new list takes the service's playback state before being handed over.
			newPlaylist.state = this.audioService.getState();
		}
		this.audioService.setPlaylist(newPlaylist);
		this.audioService.startIndex = 0;
	}
	
	/**
	 * Asks the manager to load the saved JSON file, passing the maximum acceptable age in
	 * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long demandAgeMillisecs)
	{
		Intent intent = new Intent("com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.action.LOAD", null, this, Audio245058_PlaylistManager.class);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.FILENAME", "Audio245058_playlist.json");
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.MAX_AGE_MILLISECS", demandAgeMillisecs);
		startService(intent);
	}

	/**
	 * The playlist is put in the manager's static slot before the SAVE request, since the intent
	 * itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.action.SAVE", null, this, Audio245058_PlaylistManager.class);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.FILENAME", "Audio245058_playlist.json");
		Audio245058_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager's slot with a playlist built without resources but with the storage key
	 * and current modes, then passes the resource array ids for the manager to fill and asks it to
	 * save afterwards. Starts the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio245058_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio245058/playlist_725794_245788_245058";
		expander.trigger = Playlist.ExpandTrigger.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeat = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio245058_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio245058_track_files);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio245058_track_titles);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio245058_track_descriptions);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio245058_track_types);
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.FILENAME", "Audio245058_playlist.json");
		intent.putExtra("com.torlelin.lagumarawismerdump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}
	/**
	 * Moves the cursor, then plays only when the adapter returns an item at that index and a
	 * service exists. The same play intent also serves as the bind intent when the service is not
	 * yet bound.
	 */
	private void playTrack(int index)
	{
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if ((item != null) && (this.audioService != null))
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.torlelin.lagumarawismerdump3.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi replace the title with the
			// new track's.
			this.trackTitleText = null;
			if (!this.serviceBound)
			{
				this.bindRequested = true;
				bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	/**
	 * Blinking stops only once the time label has been looked up, and the label is then left
	 * visible.
	 */
	private void stopProgressBlinking()
	{
		if ((this.progressBlinker != null) && (this.currentTimeText != null)) {
			this.progressBlinker.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Re-reads the seek bar on each call. Without this screen's playlist in the service, every
	 * control returns to the idle look. Otherwise the bar takes the duration as its maximum, the
	 * title updates only when none is shown, both times are formatted, the one-second updater
	 * starts while playing, and a new listener seeks the service on user drags.
	 */
	private void refreshPlaybackUi()
	{
		this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if (this.seekBar == null) {
			return;
		}
		if ((this.audioService == null) || !isPlaylistPlaying())
		{
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopProgressBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		this.seekBar.setEnabled(true);
		if (this.audioService.hasTrack())
		{
			this.seekBar.setMax(this.audioService.getDuration());
			if ((this.trackTitleText == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
				setTrackTitle(this.audioService.getTrackTitle());
			}
			int pos = this.audioService.getPosition();
			String posTime;
		    if (pos != -1)
			{
				this.seekBar.setProgress(pos);
				posTime = TimeFormatter.format(pos);
			}
			else
			{
				this.seekBar.setProgress(0);
				posTime = "0:00";
			}
			setCurrentTime(posTime);
			int duration = this.audioService.getDuration();
			String totalTime;
		    // A duration of -1 shows 0:00 as the total time.
		    if (duration != -1) {
				totalTime = TimeFormatter.format(duration);
			} else {
				totalTime = "0:00";
			}
			setTotalTime(totalTime);
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressUpdater, 1000L);
			}
		}
		else
		{
			this.seekBar.setProgress(0);
		}
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek, and only while the service holds this playlist; the time
				// label follows the thumb either way.
				if (fromUser) {
					if (audioService != null)
					{
						if (isPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}
			
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {}
		});
		updatePlayPauseButtons(this.audioService.isPlaying());
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
	 * stored first visible row, or the top when none was saved.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio245058));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
		if (savedState != null)
		{
			int position = savedState.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
		// Autoplay needs both a playlist and a service; without them the request waits for the
		// service connection.
		if ((this.playlist == null) || (this.audioService == null)) {
			return;
		}
		// A requested track plays only when the service is stopped or preparing, or is paused on a
		// different playlist. The request is cleared either way.
		if (this.autoPlayTrack >= 0)
		{
			boolean forceRestart = this.playlist.isSameAs(this.audioService.getPlaylist());
			if ((this.audioService.getState() == AudioService.PlaybackState.Stopped) || (this.audioService.isPreparing()) || ((this.audioService.isPaused()) && !forceRestart))
			{
				playTrack(this.autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else
		{
			if (!playOnRefresh) {
				return;
			}
			boolean forceRestart = this.playlist.isSameAs(this.audioService.getPlaylist());
			if ((this.audioService.isPreparing()) || ((this.audioService.isPaused()) && !forceRestart))
			{
				playTrack(0);
			}
		}
		playOnRefresh = false;
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String localizedTypeName = "";
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE: 
			localizedTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION: 
			localizedTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM: 
			localizedTypeName = getString(R.string.alarm_sound);
			break;
		default: 
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return localizedTypeName;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item, a non-stream source
	 * and, for ringtones, telephony, each failure ending in a toast. On success it starts
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String soundName = getSoundTypeName(soundType);
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, new Object[] { soundName });
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (this.playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			{
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.source.isStream())
					{
						String soundName = getSoundTypeName(soundType);
						String errorMessage = getString(R.string.unable_to_set_live_stream, new Object[] { soundName });
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.torlelin.lagumarawismerdump3.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.torlelin.lagumarawismerdump3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						setIntent.putExtra("com.torlelin.lagumarawismerdump3.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Caches the label on first use; nothing is shown if the layout has no such view.
	 */
	private void setCurrentTime(String timeLabel)
	{
		if (this.currentTimeText == null) {
			this.currentTimeText = ((TextView)findViewById(R.id.time_current));
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(timeLabel);
		}
	}

	private void setTotalTime(String timeLabel)
	{
		if (this.totalTimeText == null) {
			this.totalTimeText = ((TextView)findViewById(R.id.time_total));
		}
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(timeLabel);
		}
	}

	/**
	 * statusText is updated even when the label view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String titleLabel)
	{
		this.statusText = titleLabel;
		if (this.trackTitleText == null) {
			this.trackTitleText = ((TextView)findViewById(R.id.track_title));
		}
		if (this.trackTitleText != null) {
			this.trackTitleText.setText(titleLabel);
		}
	}

	/**
	 * A null URL counts as not differing, so it also skips the lookup.
	 */
	private boolean differsFromLastFailure(String fileUrl)
	{
		return (fileUrl != null) && (!fileUrl.equals(this.lastFailedUrl));
	}

	/**
	 * Clears the lookup, then on the handler removes the progress dialog and fills the fields.
	 * With station data, the title gets the station name and the station section lists status,
	 * listeners, peak, maximum and bitrate; otherwise only the title and description remain. It
	 * then marks the dialog showing and opens dialog 2, whose preparation fills the views.
	 */
	void showTrackInfo(final AudioItem toCancel, final StationMetadata metadata)
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler == null) {
			return;
		}
		this.handler.post(new Runnable()
		{
			public final void run()
			{
				removeDialog(3);
				if ((metadata != null) && (metadata != StationMetadata.empty()))
				{
					String newline = System.getProperty("line.separator");
					// Title "Radio" with name "Jazz" gives "Radio", two line separators, then
					// "Jazz"; an empty name leaves the title alone.
					trackInfoTitle = (metadata.getName().length() > 0 ? toCancel.title + newline + newline + metadata.getName() : toCancel.title);
					int id = R.string.metadata_status_offline;
					// Any non-zero online value counts as online.
					if (metadata.online != 0) {
						id = R.string.metadata_status_online;
					}
					trackInfoShoutcast = (getString(id) + newline + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + newline + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }) + newline + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }) + newline + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) }));
				}
				else
				{
					trackInfoTitle = toCancel.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = toCancel.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				differsFromLastFailure(toCancel.url);
			}
		});
	}
}
