/*
 * Keeps an in-memory map from source URIs to locally cached audio files and runs downloads,
 * deletions, loads and saves of that map through helper services. Requests arrive through the
 * bound interface or through start intents, and the work is handed to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater or a FileDeleteTask. Helper results come
 * back as local broadcasts to the four inner receivers registered in onCreate. Those receivers
 * update cacheMap, the downloading set and counter, and the load and save bookkeeping, then
 * rebroadcast the outcome under this class's own actions. A static registry keyed by cache
 * filename hands maps to the saver and lets a file selected again reuse its map. Changes and
 * confirmed saves are time-stamped, so saveIfChanged writes only when something changed after the
 * last save.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
*		AudioCacheService
*
* 		Main service to manage Audio Cache. Responsible for:
* 		- Loading cache list
* 		- Saving cached file list
* 		- Selecting which cache file to use
* 		- Broadcasting status changes
* 		- Download audio files
* 		- Delete cached files
*/

public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Start actions accepted by onStartCommand, each selecting one branch there; the START and
     * SET_ITEM branches do nothing beyond getting the service started.
     */
    private static final String LOAD_CACHE_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.action.LOAD_CACHE";
    private static final String SAVE_CACHE_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.action.SAVE_CACHE";
    private static final String START_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.action.START";
    private static final String SET_ITEM_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.action.SET_ITEM";
    private static final String DOWNLOAD_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.action.DOWNLOAD";
    private static final String DELETE_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.action.DELETE";

    // Broadcast Actions

    public static final String DOWNLOADED_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.broadcast.DOWNLOADED";
    /**
     * Each broadcast built in this class adds CATEGORY_DEFAULT, so a client's IntentFilter must
     * list that category for these actions to match.
     */
    public static final String DOWNLOADING_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.broadcast.DOWNLOADING";
    public static final String DELETED_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.broadcast.DELETED";
    public static final String STATUS_CHANGE_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.broadcast.STATUS_CHANGE";
    public static final String LOADED_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.broadcast.LOADED";
    public static final String CANCELLED_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.broadcast.CANCELLED";
    public static final String SAVED_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.broadcast.SAVED";
    public static final String ERROR_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.broadcast.ERROR";
    public static final String ALREADY_IN_CACHE_ACTION = "com.torlelin.lagumarawismerdump3.AudioCache.broadcast.ALREADY_IN_CACHE";

    // Extras for broadcasts

    public static final String FROM_URI_EXTRA = "com.torlelin.lagumarawismerdump3.extra.FROM_URI";
    /**
     * Extra keys shared by the start intents, the helper-service intents and the outgoing
     * broadcasts; FROM_URI and TO_PATH identify an entry by its source URI and its local cache
     * path.
     */
    public static final String TO_PATH_EXTRA = "com.torlelin.lagumarawismerdump3.extra.TO_PATH"; // Cache file path
    public static final String STATUS_EXTRA = "com.torlelin.lagumarawismerdump3.extra.STATUS";
    public static final String AUTOPLAY_INTENT_EXTRA = "com.torlelin.lagumarawismerdump3.extra.AUTOPLAY_INTENT"; // For auto-play
    public static final String FILENAME_EXTRA = "com.torlelin.lagumarawismerdump3.extra.FILENAME";
    public static final String FILE_EXTRA = "com.torlelin.lagumarawismerdump3.extra.FILE";
    public static final String ERROR_MESSAGE_EXTRA = "com.torlelin.lagumarawismerdump3.extra.ERROR_MESSAGE";
    public static final String AUTOPLAY_EXTRA = "com.torlelin.lagumarawismerdump3.extra.AUTOPLAY";
    public static final String MERGE_AND_DELETE_EXTRA = "com.torlelin.lagumarawismerdump3.extra.MERGE_AND_DELETE"; // Merge into current cache, then delete
    public static final String ONLY_IF_CHANGED_EXTRA = "com.torlelin.lagumarawismerdump3.extra.ONLY_IF_CHANGED";
    public static final String OVERWRITE_EXTRA = "com.torlelin.lagumarawismerdump3.extra.OVERWRITE";
    /**
     * Tags download and cancel jobs with the cache file they were started under; the downloader
     * receiver reads it back from each result and compares it with currentFilename to decide
     * whether the result belongs to the map in memory.
     */
    private final static String AUDIO_CACHE_FILENAME_EXTRA = "com.torlelin.lagumarawismerdump3.extra.AUDIO_CACHE_FILENAME";
    /**
     * Registry of maps by cache filename, created lazily on the first registration. Being static,
     * it lives as long as the class stays loaded in the process, so a map registered here can
     * still be found by getMap after this service instance is destroyed and recreated.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * A null map removes the filename's entry. Null or empty filenames are ignored, so no entry is
     * keyed by an empty name.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null when the filename is null or empty, when nothing has been registered yet, or
     * when the name is unknown; switchCache treats null as the signal to create and load a new
     * map.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename); // May return null
            }
        }
        return map;
    }

    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the in-memory cacheMap belongs to. It is empty until switchCache sets
     * it; downloads are tagged with it, and save or load start intents without a filename fall
     * back to it.
     */
    private String currentFilename = ""; // Current cache file
    /**
     * When non-empty, the saver receiver starts loading this file once the pending save ends,
     * whether it was saved, cancelled or failed, and then clears it.
     */
    private String nextFilename = ""; // Cache file to load next
    /**
     * Stops loadCache from starting a second load of the same file; it is reset in onCreate and
     * cleared by the loader receiver when a result for that file arrives.
     */
    private String loadingFilename; // Cache file being loaded
    /**
     * Name of the save in flight. startSaver drops a second request for the same name, and the
     * saver receiver ignores results for any other name.
     */
    private String pendingSaveFilename; // Cache file being saved
    /**
     * URIs with an active download. The set is created lazily and set back to null when it
     * empties, so null and empty both mean no download is in progress.
     */
    private Set<String> downloadingFiles; // In progress download files
    /**
     * Jobs that put the service in the foreground; when a receiver brings it to zero or below, it
     * is clamped to 0, a save is started if needed, and the foreground notification is removed.
     */
    private int activeDownloadCount; // How many downloads in progress
    /**
     * Compared with lastSaveTime in hasPendingChanges. Status changes, a completed load and a
     * merge stamp this field; a confirmed save stamps lastSaveTime.
     */
    private long lastChangeTime; // Time of last change to cache
    private long lastSaveTime; // Time of last save of cache to file
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheInterface.StatusListener listener; // Listener for service-specific status changes
    /**
     * Installed on the active map. It stamps the change time, broadcasts STATUS_CHANGE with the
     * status enum name and the URI, and then passes the change to the listener field when one is
     * set.
     */
    private AudioCacheInterface.StatusListener statusListener = (fromUri, status) -> {
        lastChangeTime = System.currentTimeMillis();

        // Broadcast status change
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILE_EXTRA, fromUri);
        localBroadcastManager.sendBroadcast(intent);

        // Pass status change to listener
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    };
    /**
     * Installed as the active map's delete listener, turning the map's delete results into DELETED
     * or ERROR broadcasts; the error text names the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = (fromUri, toPath, deleted) -> {
        if (deleted) {
            // Need to broadcast delete event
            broadcastDeleted(fromUri, toPath);
        } else {
            // Need to broadcast error because file could not be deleted
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Map used before any file is selected. onCreate keeps it unless it is null or the shared
     * EMPTY map and attaches statusListener; switchCache and the loader receiver replace it later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Used when the last download ends, after a merge, and in onDestroy, so a save starts only
     * when a change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Channel for the download notification; onCreate creates it on Android O and later, where a
     * notification has to name an existing channel to be shown.
     */
    private static final String DEFAULT_CHANNEL_ID = "audio_cache";
    /**
     * SharedPreferences file holding the notfound_ flags that markNotFound writes and preloadFile
     * reads.
     */
    private static final String CACHESVC_PREFS = "AudioCacheService"; // Prefs

    /**
     * Flags a cache file as consumed or missing so preloadFile does not try to merge it again; a
     * null or empty key writes nothing, and apply() commits the flag asynchronously.
     */
    private static void markNotFound(Context c, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = c.getSharedPreferences(CACHESVC_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true); // Mark file as not found
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before starting the saver, so the registry holds this
     * map under the same name that goes out in FILENAME_EXTRA. A request whose name equals
     * pendingSaveFilename is dropped, so repeated saves of one file collapse into one until its
     * result arrives.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(pendingSaveFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                intent.putExtra(FILENAME_EXTRA, filename);
                pendingSaveFilename = filename;
                // startForegroundService lets the saver start while the app is in the background
                // on Android O and later; the platform then requires that service to call
                // startForeground soon after.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * An unknown key gets a fresh map, registered at once, while the file is loaded
     * asynchronously. A known key reuses the registered map and reattaches this service's
     * listeners. In both cases, if merge is set, the current entries are copied into it, and
     * currentFilename changes.
     */
    private void switchCache(String key, boolean merge) {
        // The registry is consulted first, so a file that was selected or saved earlier keeps the
        // map object it had.
        AudioCacheMap newCacheMap = getMap(key);
        if (newCacheMap == null) {
            AudioCacheMap oldCacheMap = cacheMap;
            cacheMap = new AudioCacheMap(mapDeleteListener);
            // The fresh map did not pass through onCreate, so it gets statusListener here; without
            // it, status changes on this map would not stamp lastChangeTime or be broadcast.
            cacheMap.statusListener = statusListener;
            if (merge && oldCacheMap != null) {
                cacheMap.merge(oldCacheMap); // Merge from existing list
            }
            registerMap(key, cacheMap);
            loadCache(key);
        } else {
            newCacheMap.deleteListener = mapDeleteListener;
            newCacheMap.statusListener = statusListener;
            // The identity check keeps the registered map from merging into itself when it is
            // already the active map.
            if (merge && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap); // Merge from existing list
            }
            cacheMap = newCacheMap;
        }
        currentFilename = key;
    }

    /**
     * Both timestamps start at 0, so a service that has recorded no change reports false. A change
     * stamped after the last confirmed save reports true.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused; later callers change only the content text and the progress, so the
     * ongoing, alert-once and no-timestamp settings carry over to each update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Initialise if necessary
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DEFAULT_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name, which can differ from currentFilename when a
     * SAVE_CACHE start intent names another file.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The set removes duplicates, so a URI added here and again by the DOWNLOADING broadcast is
     * stored once.
     */
    private void addDownloading(String fromUri) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(fromUri);
    }

    /**
     * False for a null URI or when no download set exists.
     */
    boolean isDownloading(String fromUri) {
        return downloadingFiles != null && fromUri != null && downloadingFiles.contains(fromUri);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, is cached with its file on disk, or a new
     * download was started. Returns false for a null or empty URI, a missing map, or when
     * NetworkUtils.canDownload() is false.
     */
    public boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (!isDownloading(fromUri)) {
            // Not already being downloaded
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // With overwrite off, an entry marked cached whose file still exists returns at
                // once: status READY, an ALREADY_IN_CACHE broadcast, and the autoplay intent
                // fired. If the file is gone, the code falls through to a fresh download.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    if (new File(toPath).exists()) {
                        // Already in cache and file exists, don't download again unless overwrite forced
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction(ALREADY_IN_CACHE_ACTION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(FROM_URI_EXTRA, fromUri);
                        intent.putExtra(TO_PATH_EXTRA, toPath);
                        localBroadcastManager.sendBroadcast(intent);
                        if (autoplay && autoplayIntent != null) {
                            // A cancelled autoplay PendingIntent is ignored, and the method still
                            // reports success.
                            try {
                                autoplayIntent.send(); // Play the copy now
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                        return true;
                    }
                }
                // When NetworkUtils.canDownload() is false, nothing is queued, no status changes
                // and the method returns false.
                if (NetworkUtils.canDownload()) {
                    // Downloading allowed
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // The job is counted and the service enters the foreground before the
                    // downloader starts, so the receivers can tell when the last running job has
                    // finished.
                    activeDownloadCount++;
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // The new path is stored on the entry before the intent reads it back, so the
                    // map and the downloader use the same destination.
                    String toPath = cacheMap.createPath(fromUri);
                    cacheMap.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(FROM_URI_EXTRA, fromUri);
                    intent.putExtra(TO_PATH_EXTRA, cacheMap.getPath(fromUri));
                    intent.putExtra("com.torlelin.lagumarawismerdump3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(AUTOPLAY_EXTRA, autoplay);
                    // Tags the job with the current cache file so that, after a later switch, its
                    // result can be routed to the file it was started for.
                    intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
                    intent.putExtra("com.torlelin.lagumarawismerdump3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
                    }
                    intent.putExtra(OVERWRITE_EXTRA, false);
                    final ArrayList<String> unacceptableTypes = new ArrayList<>();
                    // The downloader is told to reject text/html responses rather than store them
                    // under the audio path.
                    unacceptableTypes.add("text/html"); // Do not download HTML
                    intent.putStringArrayListExtra("com.torlelin.lagumarawismerdump3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(intent); // Start downloading file
                    // Added after startService so isDownloading answers true for this URI from now
                    // on, and a repeat request for it takes the early-return branch.
                    addDownloading(fromUri); // Remember that we're downloading file
                    result = true;
                }
            }
        } else {
            // A second request for a URI already in progress reports success without starting
            // another job or bumping the counter.
            result = true; // File is already being downloaded
        }
        return result;
    }

    /**
     * Only entries that are QUEUED or DOWNLOADING send a cancel to FileDownloader; the status
     * changes when its CANCELLED broadcast comes back, not here.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.DownloadStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                Intent intent = new Intent("com.torlelin.lagumarawismerdump3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(FROM_URI_EXTRA, fromUri);
                intent.putExtra("com.torlelin.lagumarawismerdump3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the entry was cached and either a delete task started or the file was
     * already gone; an entry with no path also returns true unchanged. Returns false for a missing
     * map, an empty URI, an entry not marked cached, or when NetworkUtils.canDownload() is false.
     */
    public boolean deleteCached(final String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.canDownload() && this.cacheMap.isCached(fromUri)) {
                final String path = this.cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The lambda receives the delete result, so the entry is unmarked and
                        // DELETED is broadcast only once the file is gone; a failed delete leaves
                        // the entry cached and sends an ERROR naming the path.
                        FileDeleteTask deleteTask = new FileDeleteTask(isDeleted -> {
                            if (isDeleted) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        deleteTask.execute(path);
                        return true;
                    }
                    // A cached entry whose file is already missing is reset to not cached and
                    // READY at once, without a DELETED broadcast.
                    this.cacheMap.setCached(fromUri, false);
                    this.cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Selecting the current file does nothing. With a current file set, the old map is registered
     * and saved, then the switch happens without merging; with none, the in-memory entries are
     * merged into the new file's map. An empty name is ignored, and with no map the switch happens
     * without a save.
     */
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    // Already selected - do nothing
                    return;
                } else if (currentFilename != null && currentFilename.length() > 0) {
                    // Save current cache
                    registerMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    // No need to save current cache
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * The loader receiver handles the MERGE_AND_DELETE result: it merges, deletes the source file
     * and flags it not found. The request is skipped for the current file and for files already
     * flagged in preferences.
     */
    public void preloadFile(String filename) {
        // Load the given cache file to merge it into the current one, then delete it
        if (filename.length() > 0) {
            boolean notFound = false;
            // Skip files already marked as not found
            if (filename.length() > 0) {
                // Reads the flag written by markNotFound, so a file merged or missing earlier is
                // not loaded again.
                SharedPreferences prefs = getSharedPreferences(CACHESVC_PREFS, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false); // Was file marked as not found?
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(FILENAME_EXTRA, filename);
                i.putExtra(MERGE_AND_DELETE_EXTRA, true); // Delete file after merged
                startService(i);
            }
        }
    }

    /**
     * These accessors delegate to cacheMap and fall back to false, an empty item, an empty path or
     * no action once the map is gone, as it is after onDestroy.
     */
    public boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public void setStatus(String fromUri, CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * The retained flag is stored as the map's cached flag, the same flag that isCached and
     * deleteCached read.
     */
    public void setRetained(String fromUri, boolean retained) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, retained);
        }
    }

    /**
     * Starts AudioCacheLoader unless a load of the same file is already in flight; loadingFilename
     * stays set until the loader receiver clears it. A queued nextFilename equal to this file is
     * dropped because this load covers it.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(FILENAME_EXTRA, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Helpers that send outcomes to clients with the public FROM_URI, TO_PATH and FILENAME extras.
     */
    void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI_EXTRA, fromUri);
        intent.putExtra(AudioCacheService.TO_PATH_EXTRA, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI_EXTRA, fromUri);
        intent.putExtra(AudioCacheService.TO_PATH_EXTRA, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with an empty FILE extra and no message, for cases where no text is
     * available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE_EXTRA, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE_EXTRA, message);
        intent.putExtra(FILE_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new binder wrapping this service, for clients that call the
     * AudioCacheInterface methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this); // Bound service
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance channel, hidden on the lock screen, without badge, lights or vibration
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps the field-initialised map unless it is missing or the shared EMPTY map, then
        // attaches statusListener so status changes reach broadcasts.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Listen for downloader broadcasts

        if (downloaderReceiver == null) {
            // Each receiver is registered at most once per instance and unregistered in onDestroy;
            // its filter lists the actions its handler checks, plus CATEGORY_DEFAULT.
            IntentFilter filter =
                    new IntentFilter("com.torlelin.lagumarawismerdump3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torlelin.lagumarawismerdump3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torlelin.lagumarawismerdump3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torlelin.lagumarawismerdump3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torlelin.lagumarawismerdump3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listen for saver broadcasts

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.torlelin.lagumarawismerdump3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torlelin.lagumarawismerdump3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torlelin.lagumarawismerdump3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registration also starts the instance with no save in flight, so the first
                // startSaver call is not dropped.
                pendingSaveFilename = "";
            }
        }

        // Listen for loader broadcasts

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.torlelin.lagumarawismerdump3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torlelin.lagumarawismerdump3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torlelin.lagumarawismerdump3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torlelin.lagumarawismerdump3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Listen for updater broadcasts

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelin.lagumarawismerdump3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torlelin.lagumarawismerdump3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torlelin.lagumarawismerdump3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches start intents by action. Missing filename extras default to currentFilename.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(START_ACTION)) {
            // Nothing much to do here
        } else if (action.equals(SAVE_CACHE_ACTION)) {
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);
            // ONLY_IF_CHANGED lets a caller request a save that is skipped when nothing changed
            // after the last confirmed save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(LOAD_CACHE_ACTION)) {
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals(SET_ITEM_ACTION)) {
        } else if (action.equals(DOWNLOAD_ACTION)) {
            // DOWNLOAD start intents carry the same options as enqueueDownload; the autoplay
            // PendingIntent extra may be absent and then arrives as null.
            String uri = intent.getStringExtra(FROM_URI_EXTRA);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(DELETE_ACTION)) {
            String uri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
            deleteCached(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no helper result is handled during teardown. A final
     * save starts if needed, then the listeners are detached so the map, which the static registry
     * may still hold, stops calling back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs while cacheMap is still set because startSaver needs the map; its result
        // broadcast is not handled here since the saver receiver is already removed.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Applies FileDownloader results. A result updates the map in memory when its job was tagged
     * with currentFilename or the URI is tracked there; DOWNLOADED results tagged with another
     * file are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            // Example: a download starts under file A, then selectFile(B) runs; its result carries
            // A, isForCurrent is false, and the active map is updated only if B also tracks that
            // URI.
            boolean isForCurrent = filename != null && filename.equals(currentFilename);
            if ("com.torlelin.lagumarawismerdump3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrent || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra(TO_PATH_EXTRA);
                    cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
                    addDownloading(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(DOWNLOADING_ACTION);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(FROM_URI_EXTRA, fromUri);
                    downloadingIntent.putExtra(TO_PATH_EXTRA, toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.torlelin.lagumarawismerdump3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isDownloading = false;
                    if (isForCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra(TO_PATH_EXTRA);
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);
                        if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false)) {
                            // On completion perform supplied intent
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Decides whether this job is released from the counter: jobs for the
                        // current file are, and a job from another file is when its URI is still
                        // in the downloading set.
                        isDownloading = isForCurrent || isDownloading(fromUri);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        // Clients get DOWNLOADED before the counter check, so the final save and
                        // the foreground stop follow the broadcast.
                        broadcastDownloaded(fromUri, toPath);
                        if (isDownloading) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A job tagged with another cache file goes to AudioCacheUpdater with the file
                    // name, key and path, so that file records the download; the reply is handled
                    // by AudioCacheUpdaterReceiver.
                    if (!isForCurrent) {
                        String toPath = intent.getStringExtra(TO_PATH_EXTRA);
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent =
                                    new Intent("com.torlelin.lagumarawismerdump3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the downloader's extras carries AUTOPLAY and the
                                // autoplay PendingIntent along with the update.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, filename);
                            updateIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.KEY", fromUri);
                            updateIntent.putExtra("com.torlelin.lagumarawismerdump3.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.torlelin.lagumarawismerdump3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrent || cacheMap.isTracked(fromUri))) {
                    // The long byte counts are cast to int for setProgress, so counts above
                    // Integer.MAX_VALUE do not keep their value.
                    long progress = intent.getLongExtra("com.torlelin.lagumarawismerdump3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.torlelin.lagumarawismerdump3.extra.TOTAL_BYTES", 0);
                    String caption = "";
                    String toPath = intent.getStringExtra(TO_PATH_EXTRA);
                    if (toPath != null) {
                        // The caption is the name after the last '/' or, failing that, the last
                        // '\\'. Example: /data/cache/a1.mp3 gives a1.mp3, and a path with no
                        // separator is shown whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            caption = toPath.substring(pos + 1);
                        } else {
                            caption = toPath;
                        }
                    }
                    Notification notification =
                            getNotificationBuilder().setContentText(caption)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                    // Uses the same id as the foreground notification, so progress replaces that
                    // entry instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.torlelin.lagumarawismerdump3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrent || cacheMap.isTracked(fromUri))) {
                    // Cancellations and errors release a job the same way a completed download
                    // does: the URI is dropped from the set, the count goes down, and the last job
                    // triggers the save and the foreground stop.
                    cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
                    if (isForCurrent || isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.torlelin.lagumarawismerdump3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrent || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
                    // A message from the downloader is forwarded unchanged; without one, the
                    // generic error broadcast is sent.
                    String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isForCurrent || isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load adopts the map registered under
     * the loaded file, merges the current entries into it and keeps it under currentFilename, then
     * deletes and forgets the source file. A plain LOADED applies only when it is for the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torlelin.lagumarawismerdump3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The map registered under the loaded file's name becomes cacheMap and
                            // is registered under currentFilename; that file's own registry entry
                            // is removed below, so a later lookup of its name starts a new map.
                            AudioCacheMap newCacheMap = getMap(filename);
                            if (newCacheMap != null) {
                                newCacheMap.deleteListener = mapDeleteListener;
                                newCacheMap.statusListener = statusListener;
                                if (newCacheMap != cacheMap && cacheMap != null) {
                                    newCacheMap.merge(cacheMap); // Merge from existing list
                                }
                                cacheMap = newCacheMap;
                                registerMap(currentFilename, cacheMap);
                                final Context c = AudioCacheService.this;
                                File file = c.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored. The file is flagged not found
                                    // whether or not it still existed, so preloadFile skips it
                                    // from now on.
                                    FileDeleteTask deleteTask = new FileDeleteTask(isDeleted -> {
                                    });
                                    deleteTask.execute(path);
                                }
                                markNotFound(c, filename); // Mark file as not found
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Marks the cache as changed and saves it, so the merged entries are
                                // in the current file now that their old file is deleted.
                                lastChangeTime = System.currentTimeMillis();
                                saveIfChanged();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Loads for a file that is not current do not change the active map.
                        if (filename.equals(currentFilename)) {
                            // switchCache with the same key picks up the registered map,
                            // reattaches the listeners and merges the previous in-memory entries
                            // into it when the two objects differ.
                            switchCache(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.torlelin.lagumarawismerdump3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.torlelin.lagumarawismerdump3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                // A missing file for a merge load is flagged so it is not tried again; for a plain
                // load it is an error only when it is the load in flight.
                if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    markNotFound(AudioCacheService.this, filename); // Mark file as not found
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.torlelin.lagumarawismerdump3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                // Errors from merge loads are not broadcast to clients.
                if (!intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight only. Success stamps lastSaveTime and
     * broadcasts SAVED; each of the three outcomes clears pendingSaveFilename and starts a queued
     * nextFilename load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torlelin.lagumarawismerdump3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // The reply time is used, so any change stamped before the reply arrived
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(SAVED_ACTION);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    pendingSaveFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.torlelin.lagumarawismerdump3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.torlelin.lagumarawismerdump3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with another cache file. SAVED fires
     * any autoplay intent and broadcasts DOWNLOADED. For each outcome, a URI still in the
     * downloading set is also released from the set and the counter, and the last job ends the
     * foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelin.lagumarawismerdump3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.PATH");
                    if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false)) {
                        // On completion perform supplied intent
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // If the downloader receiver already released this URI because the active map
                    // tracked it, only the broadcast is sent, so the counter is not decremented
                    // twice for one job.
                    if (isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.torlelin.lagumarawismerdump3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.torlelin.lagumarawismerdump3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
