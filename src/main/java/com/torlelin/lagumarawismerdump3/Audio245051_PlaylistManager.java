package com.torlelin.lagumarawismerdump3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that performs background tasks like loading, expanding and saving the playlist
 */
public class Audio245051_PlaylistManager extends IntentService {

    /**
     * Prefix for the preference file and the action names. Persisted status and queued intents
     * rely on these exact strings, so changing them orphans the stored status.
     */
    private static final String NAME_PREFIX = "com.torlelin.lagumarawismerdump3.Audio245051.";
    private static final String PREFS_NAME = NAME_PREFIX + "PlaylistManager";
    /**
     * Status is stored by enum name. getStatus reads it back with valueOf, which throws on a name
     * that is no longer a constant, so renaming PlaylistStatus values breaks reading an older
     * stored status.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Default value for maximum age of persisted playlist file in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000 = ONE DAY
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    public static final String EXTRA_PREFIX = "com.torlelin.lagumarawismerdump3.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String ACTION_PREFIX = NAME_PREFIX + "PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Static, so every instance of this service and the UI code in the same process share one
     * current playlist. It is held in memory only and is never written to the preferences.
     */
    private static Playlist playlist;

    private LocalBroadcastManager lbm;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel request, this is never cleared in this class. Every later load or
     * expand on the same instance therefore takes the cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * The same field holds the store for both loading and saving, which is why onDestroy checks
     * for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    // --------------------------------------------------------------------
    // Constructor

    /**
     * Constructor must be called with the name of the worker thread
     */
    public Audio245051_PlaylistManager() {
        // Names the IntentService worker thread; every action runs on it one at a time, in arrival
        // order.
        super(Audio245051_PlaylistManager.class.getSimpleName());
    }

    // --------------------------------------------------------------------
    // In process static methods

    /**
     * Return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * Set the current playlist
     *
     * @param newPlaylist The playlist to set as current
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Return the current status of the playlist
     */
    static PlaylistStatus getStatus(ContextWrapper activity) {
        // Falls back to UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /**
         * Restore status from shared preferences
         * This allows the app to maintain status across activity restarts
         */
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Return true if one of the "expanding" statuses is set
     *
     * @param activity The calling activity
     */
    static boolean isExpanding(ContextWrapper activity) {
        boolean isExpandingFlag = false;
        // Reads the persisted value, so this reflects the last status written by any instance, not
        // necessarily a task still running.
        switch (getStatus(activity)) {
            case EXPANDING:
                isExpandingFlag = true;
                break;
            default:
                break;
        }
        return isExpandingFlag;
    }

    /**
     * Return true if one of the "loading or expanding" statuses is set
     *
     * @param activity The calling activity
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        boolean isLoadingOrExpandingFlag = false;
        switch (getStatus(activity)) {
            case LOADING:
            case EXPANDING:
                isLoadingOrExpandingFlag = true;
                break;
            default:
                break;
        }
        return isLoadingOrExpandingFlag;
    }

    /**
     * Return true if one of the "saving or expanding" statuses is set
     *
     * @param activity The calling activity
     */
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        boolean isSavingOrExpandingFlag = false;
        switch (getStatus(activity)) {
            case SAVING:
            case EXPANDING:
                isSavingOrExpandingFlag = true;
                break;
            default:
                break;
        }
        return isSavingOrExpandingFlag;
    }

    // --------------------------------------------------------------------
    // Static methods

    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, Audio245051_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, so a load started through this intent never reports STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Convenience method for broadcasting error status messages to multiple receivers.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as set just before the call, so receivers can tell which step failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        lbm.sendBroadcast(broadcast);
    }

    /**
     * Set the status of the playlist
     */
    private void setStatus(PlaylistStatus newStatus) {
        /**
         * Save the status of the playlist to a field
         * This (in combination with persisting to a shared preference) allows
         * the app to access the status from the user interface process and maintain status across activity lifecycle
         */
        status = newStatus;
        // commit() writes synchronously, so the stored status is updated before the next broadcast
        // goes out.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // --------------------------------------------------------------------
    // Service methods

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before loadFile, so time spent reading the file does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // On cancel or failure without an exception, null is returned. A failure is
                // ERROR_LOADING; on cancel the caller decides from the cancel flags what to report.
                if (!store.isCancelled() && !store.isFailed()) {
                    // Example: timestamp 1,000 and now 86,401,000 give age 86,400,000. With the
                    // one-day default that is not stale, because only a strictly greater age
                    // counts.
                    final long age = now - store.timestamp;
                    boolean isStale = false;

                    /**
                     * If maxAgeMillisecs == 0 then no application of max age restriction
                     */
                    if (maxAgeMilliSecs > 0) {
                        if (age < 0) {
                            /**
                             * Shouldn't be possible for stamp to be greater than now, but if the clock is off
                             * on the device where the file was saved then it's possible.
                             * Let's consider this stale anyway!
                             */
                            isStale = true;
                        } else if (age > maxAgeMilliSecs) {
                            isStale = true;
                        }
                    }

                    if (!isStale) {
                        loadedPlaylist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the static playlist is replaced in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Must stay ahead of the IOException catch because it is a subclass; a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        boolean errorFlag = false;

        // A null playlist, a null filename or an empty filename all end in ERROR_SAVING plus an
        // error broadcast, with nothing written.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);

                    /**
                     * All good. Saved to persistent storage.
                     */
                    setStatus(PlaylistStatus.SAVED);

                    /**
                     * Broadcast the newly saved playlist status to the UI
                     */
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audio245051_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    lbm.sendBroadcast(broadcast);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    errorFlag = true;
                }
            }
        } else {
            errorFlag = true;
        }

        if (errorFlag) {
            /**
             * An error occurred saving the playlist
             * Failed to save
             */
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Save errors never carry a playlist id.
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager.
        lbm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in progress activities
        if (status != PlaylistStatus.SAVING) {
            // Never cancel loading if in the middle of saving.
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist loadedPlaylist = null;
                // Set before the filename check, so every failure path below overwrites LOADING
                // with a final status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day, not unlimited; pass 0 explicitly to disable the
                // age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Also sees cancel flags on a store or expander left from an earlier intent.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    /**
                     * A filename was not provided
                     * Failed to load
                     */
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers STALE, NOT_FOUND and ERROR_LOADING. The status extra tells
                // receivers which case applies.
                if (loadedPlaylist != null) {
                    /**
                     * All good. Loaded a valid playlist.
                     */
                    if (loadedPlaylist != null) {
                        /**
                         * Broadcast the newly loaded playlist status to the UI
                         */
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audio245051_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        playlist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        lbm.sendBroadcast(broadcast);
                    }

                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audio245051_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    lbm.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /**
                 * Create and fill the playlist expanded playlist from the initial, usually smaller, playlist
                 * Also broadcast the newly expanded playlist status to the UI
                 */
                setStatus(PlaylistStatus.EXPANDING);

                // Read the shared static once, so a setCurrentPlaylist call during expansion
                // cannot swap the source halfway.
                final Playlist refPlaylist = playlist;
                if (refPlaylist == null) {
                    // No current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;

                // 0 is not a valid resource id, and getStringArray throws
                // Resources.NotFoundException for it. Callers must supply all four array ids.
                final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. Save is then still attempted, and
                // savePlaylist reports ERROR_SAVING.
                final boolean saveNewPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                final Resources res;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, refPlaylist.id);
                    return;
                } else if (refPlaylist != null) {
                    if ((res = this.getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(refPlaylist.id, refPlaylist.name);
                        if (expander != null) {
                            final String[] playlistFiles = res.getStringArray(playlistFilesResId);
                            final String[] playlistTitles = res.getStringArray(playlistTitlesResId);
                            final String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResId);
                            final String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResId);

                            // Copies the playback state, so the expanded playlist resumes at the
                            // same position and in the same modes.
                            expander.position = refPlaylist.position;
                            expander.repeat = refPlaylist.repeat;
                            expander.order = refPlaylist.order;
                            expander.lastUpdated = refPlaylist.lastUpdated;
                            expandedPlaylist =
                                    expander
                                            .addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
                                            .build();
                        }
                    }
                }

                // The cancel check comes before the success check, so a cancelled expansion is
                // never published even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    // The expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, refPlaylist.id);
                    return;
                } else if (expandedPlaylist != null) {
                    /**
                     * All good. Loaded a valid playlist.
                     */
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist. The static playlist is
                    // switched to it just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        /**
                         * Broadcast the newly expanded playlist status to the UI
                         */
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audio245051_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        lbm.sendBroadcast(broadcast);
                    }

                    if (saveNewPlaylist) {
                        // Runs after the EXPANDED broadcast. Its SAVED or ERROR_SAVING status then
                        // replaces EXPANDED in the preferences.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    /**
                     * An error occurred expanding the Playlist
                     * Failed to expand
                     */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, refPlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /**
                 * Save the playlist to a persistent file
                 */
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this intent is reached; if none is set,
                // the result is ERROR_SAVING.
                final Playlist refPlaylist = playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(refPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            /**
             * Check if a cancel was requested
             */
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. Cancelling here
            // takes effect without waiting behind queued work.
            if (ACTION_CANCEL.equals(action)) {
                /**
                 * Set the cancelled flag to make cancellation more responsive (than waiting for onDestroy)
                 * Cancel any in progress activities
                 * Finally stop processing by calling stopSelf
                 * Note: onDestroy will ALSO be called and do more cleanup of in progress tasks
                 */
                cancelled = true;
                if (store != null) {
                    // Unlike onDestroy, this marks the store cancelled whatever the status,
                    // including during SAVING.
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued through super; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
