/*
 * Runs playlist work on a background worker, one queued intent at a time: it loads a stored
 * playlist, expands the loaded one with tracks from string-array resources, or saves it. The
 * current playlist lives in a static field shared with callers through the static getter and
 * setter. Every step writes a status both to a volatile field and to SharedPreferences, so the
 * static query methods can read the status without touching the service. Results go out as local
 * broadcasts. A cancel intent is caught in onStartCommand on the main thread, before it is queued,
 * and flags the running store or expander.
 */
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
 * The constant string prefix returned by getActionPrefix matches the ACTION_ and BROADCAST_ names
 * below; the EXTRA_ keys use a shorter prefix without the Audio245058 segment.
 */
public class Audio245058_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.torlelin.lagumarawismerdump3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torlelin.lagumarawismerdump3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.torlelin.lagumarawismerdump3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torlelin.lagumarawismerdump3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlelin.lagumarawismerdump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlelin.lagumarawismerdump3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.torlelin.lagumarawismerdump3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlelin.lagumarawismerdump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.torlelin.lagumarawismerdump3.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Used only when a load intent carries no max-age extra; createLoadIntent always sets one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours

    /**
     * Static, so it outlives a single service instance; the worker thread replaces it after a
     * successful load or expand, and the static getters and setters read and write it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These four fields are volatile because the worker thread writes them and onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio245058_PlaylistManager() {
        super("Audio245058_PlaylistManager");
    }

    // Builds an intent that loads the given playlist file without an age limit.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio245058_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of zero turns off the age check, because loadPlaylist accepts any timestamp when
        // maxAgeMillisecs is zero or less.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the store loads and its timestamp passes the age check;
     * otherwise it returns null after recording why in the status. For example, with
     * maxAgeMillisecs 86400000 and a timestamp 3600000 ms old, age is 3600000 and the result is
     * FRESH; at 90000000 ms old, or with a timestamp in the future (negative age), it is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // Returns null; a failed load is ERROR_LOADING, and a cancelled one is checked
                // and reported by the caller.
                if (store.isCancelled() || store.isFailed()) {
                    if (store.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - store.timestamp;
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    playlist = store.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about a fresh playlist; a stale one is dropped
                    // without notice.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, because every path through the try returns.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any
     * ContextWrapper. With no stored value it gives UNKNOWN. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.torlelin.lagumarawismerdump3.Audio245058.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and goes to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                // The status becomes SAVED before the broadcast goes out, so a receiver that reads
                // it sees the final state.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // This return is what keeps a successful save from reaching the error path; an
                // IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field and the preference together. commit() writes synchronously, so readStatus
     * in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status field is attached so receivers can tell which kind of failure happened.
     * The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These three helpers decide only from the last persisted status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, because every broadcast in onHandleIntent goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel store or expander work that is still going on, unless a save is in progress.
        if (status != PlaylistStatus.SAVING && store != null
                && (store.isPending() || store.isRunning())) {
            // The state is set directly here, while the expander is stopped through its cancel
            // method.
            store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread. Intents are handled one at a time, in the order
     * they arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is recorded before the filename is validated, so isLoadingOrExpanding
            // reports true at once. An empty filename then overwrites it with ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after the load and takes precedence, so a playlist that was
            // read anyway is discarded and CANCELLED_LOADING is reported.
            if (cancelled || (store != null && store.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // A receiver that calls getLoadedPlaylist on this broadcast then gets the new
                    // playlist.
                    loadedPlaylist = playlist; // Set before broadcasting!
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status extra carries whatever loadPlaylist recorded, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Expanding works on the playlist from an earlier load or expand. With none loaded,
            // the final else reports ERROR_EXPANDING with neither filename nor id.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;
            Playlist playlist = loadedPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // Each of these resource ids names a string array, read with a default of 0 when
                // the extra is absent.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME); // May be null!
                // An empty filename forces saving off. A null filename keeps the extra's value,
                // and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before any resource is read, so a cancel that came in during an earlier
                // load stops the expand with no work done.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The arrays go to addTracks in this order: files, titles,
                                // descriptions, track types.
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                // The loaded playlist's metadata is copied so the built playlist
                                // keeps it alongside the new tracks.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;
                                expander.options = playlist.options;
                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).
                                                build();
                            }
                        }
                    }
                }
                // A cancelled expander wins over any result it built; otherwise a built playlist
                // counts as success, and a null one as an error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expansion before loadedPlaylist is replaced and
                    // before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist; // Set before broadcasting!
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {

            // The playlist saved is whatever loadedPlaylist holds at this point, which may be the
            // expanded one. A null playlist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancellation is handled in onStartCommand.

        }
    }

    /**
     * Runs on the main thread when an intent is delivered, before it is queued. This lets a cancel
     * reach work that is already running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is an instance field, so it affects later intents handled by this same
            // service instance.
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is passed on like any other, so it is queued too; onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
