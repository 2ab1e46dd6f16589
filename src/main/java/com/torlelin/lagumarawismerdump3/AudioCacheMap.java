/*
 * Maps each source URI to its CacheItem and stores the map in a private file through AtomicFile.
 * Setters create entries; getters answer from CacheItem.empty() for unknown URIs; setStatus
 * notifies statusListener. merge folds another map into this one and deletes files whose entries
 * are replaced. createPath hands out unused file names under files/audio. cachedPath is how
 * playback finds a downloaded copy.
 */
package com.torlelin.lagumarawismerdump3;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache list: source URI -> CacheItem. Stored in a private file as a count followed by
 * (uri, path, retained, status name) records.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called synchronously from setStatus, on the thread that changes the status; null means
     * nobody is told.
     */
    public AudioCacheInterface.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * A ConcurrentHashMap, so entries can be read and changed from several threads without
     * locking; iteration sees a weakly consistent view.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri) {
        // Creates the entry on the first write; getters use items.get so that a lookup never adds
        // an entry.
        return items.computeIfAbsent(uri, CacheItem::new);
    }

    public boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An entry whose retained flag is false counts as not cached, even when it has a path.
        return item != null && item.retained;
    }

    public void setCached(String uri, boolean cached) {
        item(uri).retained = cached;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets CacheItem.empty(), so callers receive its path and status instead of
        // null.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public CacheItem.DownloadStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.DownloadStatus status) {
        item(uri).status = status;
        // Called after the status is stored, so the listener can read the new value back.
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public String getDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio").getPath();
    }

    /** A path in getDirectory() named after the URI's last segment, used by no file and no entry. */
    public String createPath(String uri) {
        // The last path segment becomes the file name. A URI ending in "/My Song (live).mp3" gives
        // My_Song__live_.mp3, because every character other than word characters, dot and dash
        // becomes an underscore.
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^\\w.-]", "_");
        // The replacement keeps the length, so the name is empty only when the URI has no usable
        // last segment; it then falls back to audio.
        if (name.isEmpty()) name = "audio";
        File dir = new File(getDirectory());
        File file = new File(dir, name);
        // Prefixes a counter until the name is free both on disk and among the entries, for
        // example song.mp3, then 1_song.mp3, then 2_song.mp3.
        for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++) {
            file = new File(dir, n + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        // A linear scan over every entry, run once for each candidate name.
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) return true;
        }
        return false;
    }

    /**
     * Copies the entries of other into this map; they replace this map's. An entry of other
     * without a file keeps this map's file; a file of this map that other's entry replaces is
     * deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem theirs = e.getValue();
            CacheItem mine = items.put(e.getKey(), theirs);
            // Nothing to reconcile when the URI is new here or both entries point at the same
            // file.
            if (mine == null || mine.path.equals(theirs.path)) continue;
            if (theirs.path.isEmpty()) {
                // The incoming entry has no file yet, so it takes over the existing download and
                // its retained flag instead of losing track of them.
                theirs.path = mine.path;
                theirs.retained = mine.retained;
            } else if (new File(mine.path).exists()) {
                String uri = e.getKey(), path = mine.path;
                // The old file is deleted in the background; deleteListener receives the URI, the
                // old path and whether the delete succeeded.
                new FileDeleteTask(deleted -> {
                    if (deleteListener != null) deleteListener.onDeleted(uri, path, deleted);
                }).execute(path);
            }
        }
    }

    /** The downloaded copy of a URL in the app's cache list (audio_cache.dat), or null. */
    static String cachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        // Only retained entries give a path; anything else means the caller plays from the source.
        return map != null && map.isCached(uri) ? map.getPath(uri) : null;
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // AtomicFile.openRead restores the backup left by an interrupted write before reading.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new AtomicFile(context.getFileStreamPath(filename)).openRead()))) {
            // The leading count says how many records follow, and a count of 0 or less gives an
            // empty map. A file that ends early throws EOFException, which is an IOException.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.retained = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown name; the cache services
                // report it as ERROR.
                item.status = CacheItem.DownloadStatus.valueOf(in.readUTF());
            }
        }
        return map;
    }

    void save(Context context, String filename) throws IOException {
        // A snapshot of the values, so the count written matches the number of records written
        // even if entries change meanwhile.
        List<CacheItem> list = new ArrayList<>(items.values());
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream fos = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
            out.writeInt(list.size());
            for (CacheItem item : list) {
                // Fields are written in the order load reads them back.
                out.writeUTF(item.filename);
                out.writeUTF(item.path);
                out.writeBoolean(item.retained);
                out.writeUTF(item.status.name());
            }
            out.flush();
            // finishWrite makes the new file current only after every record is flushed; on
            // failure failWrite discards it and the old file stays.
            file.finishWrite(fos);
        } catch (IOException e) {
            file.failWrite(fos);
            throw e;
        }
    }
}
