/*
 * Keeps an ordered list of AudioItem tracks and a current index, which advance and previous move
 * through a sequential or shuffled play order under the repeat mode. PlaylistExpander turns
 * parallel resource arrays into a Playlist, reading .m3u assets for playlist entries. A one-way
 * state machine makes a cancelled or repeated build return null. PlaylistStore writes a Playlist
 * as JSON and reads it back in two steps: load() parses the file, then readPlaylist() turns the
 * parsed JSON into a Playlist. Navigation locks on the Playlist, while order, repeat and state are
 * volatile fields set without the lock.
 */
package com.torlelin.lagumarawismerdump3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with a current track, a play order and a repeat mode. The activity, the
 * AudioService and the playlist managers share instances across threads.
 */
public class Playlist {

    /**
     * Used both as the log tag and as the tag whose log level isDebugEnabled checks.
     */
    private static final String TAG = "Playlist";
    /** The assets folder of the bundled tracks and of the playlist files. */
    static final String ASSET_FOLDER = "audio";
    /**
     * Type value that marks an array entry as a playlist file to expand, rather than as one track.
     */
    private static final String TYPE_PLAYLIST = "playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user skipped; COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** AUTOMATIC: "playlist" entries are expanded into their tracks while building. */
    public enum ExpandTrigger { AUTOMATIC }

    public final String id, name;
    public String folder, description, artwork, category, options;
    /**
     * Volatile, so a change made on one thread is seen by navigation on another. Switching to
     * SHUFFLE reuses any earlier shuffled order until ensureShuffle draws a new one.
     */
    public volatile PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
    public volatile RepeatMode repeat = RepeatMode.OFF;
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the caller's list as given, so any later change the caller makes to
     * that list also shows up here.
     */
    private final List<AudioItem> items;
    /** The current track's index; lastUpdated is carried over when the playlist is expanded again. */
    public int position;
    public long lastUpdated;
    /** The play order while shuffling: the track indices in the order they play. */
    private int[] shuffled;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // An empty list has no current track, so position starts at -1, which isValidIndex
        // rejects. Otherwise it starts at the first track.
        position = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including -1, give null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public synchronized int getCurrentIndex() {
        return position;
    }

    public synchronized void setCurrentIndex(int index) {
        // Any value is accepted. An out-of-range index makes getCurrentItem return null and
        // isTrackPlayable return false.
        position = index;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(position);
    }

    /** True when the position is the current track. */
    public synchronized boolean isTrackPlayable(int index) {
        return index == position && isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        // Returns the first track that isSameTrackAs matches, or -1 when none does.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrackAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Objects.equals lets a null url match a track whose url is also null.
            if (Objects.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist (same id). */
    public boolean isSameAs(Playlist other) {
        // Two distinct instances with the same id count as the same, and so do two null ids.
        return other != null && Objects.equals(id, other.id);
    }

    public boolean isIdenticalTo(Playlist other) {
        // Reference identity only, unlike isSameAs, which compares ids.
        return this == other;
    }

    /** True when the other playlist holds the same tracks, in any order. */
    public boolean isOrderingOf(Playlist other) {
        // Duplicates count. For example, [b, a, a] is not an ordering of [a, b], because the
        // sorted lists differ in length.
        return other != null && sortedUrls().equals(other.sortedUrls());
    }

    private List<String> sortedUrls() {
        List<String> urls = new ArrayList<>();
        for (AudioItem item : items) {
            urls.add(item.url);
        }
        // nullsFirst lets tracks without a url sort without throwing.
        urls.sort(Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        return urls;
    }

    /** Draws a new shuffled play order that starts with the current track. */
    public synchronized void ensureShuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        // With no valid current track (position -1 or an empty list), the order stays as drawn.
        if (isValidIndex(position)) {
            // For example, with four tracks, position 2 and a draw of [3, 0, 2, 1], index 2 swaps
            // with index 0 to give [2, 0, 3, 1]. The current track then comes first, and advance
            // moves to track 0.
            Collections.swap(indices, 0, indices.indexOf(position));
        }
        shuffled = new int[indices.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = indices.get(i);
        }
    }

    private int[] playOrder() {
        // SHUFFLE returns the stored array and draws one only the first time. SEQUENTIAL builds
        // 0..n-1 on every call.
        if (order == PlaybackOrder.SHUFFLE) {
            if (shuffled == null) {
                ensureShuffle();
            }
            return shuffled;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Linear search for where a track index falls in the play order. Gives -1 when it is absent,
     * as for position -1.
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int p = 0; p < playOrder.length; p++) {
            if (playOrder[p] == index) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. MANUAL wraps around; COMPLETED keeps the track with
     * ONE_TRACK and, with OFF, returns false and stays on the last track.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // ONE_TRACK holds only on completion; a MANUAL skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeat == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return true;
        }
        int[] playOrder = playOrder();
        // p is -1 when position is invalid. Then (p + 1) % n is 0, so play starts at the first
        // track of the play order.
        int p = positionOf(playOrder, position);
        // For example, with OFF, three sequential tracks and position 2, p is 2 = n - 1. The
        // method returns false and position stays 2.
        if (reason == AdvanceReason.COMPLETED && repeat == RepeatMode.OFF && p == n - 1) {
            return false;
        }
        // Otherwise it wraps around. With p = 2 and n = 3, (2 + 1) % 3 = 0 gives the first track
        // in play order.
        position = playOrder[(p + 1) % n];
        return true;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public synchronized void previous() {
        int n = items.size();
        if (n > 0) {
            int[] playOrder = playOrder();
            int p = positionOf(playOrder, position);
            // The repeat mode is ignored here. With n = 3 and p = 0, (0 - 1 + 3) % 3 = 2 gives the
            // last track. An invalid position goes to the first track in play order.
            position = playOrder[p < 0 ? 0 : (p - 1 + n) % n];
        }
    }

    /** True when an entry of the arrays is a playlist file, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // Returns at the first playlist-typed entry, so arrays without one give false.
            if (TYPE_PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDebugEnabled() {
        // This follows Android's per-tag log level, so it is false unless the level for TAG has
        // been lowered to DEBUG.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Builds a playlist from the four parallel track arrays. The (Context) form is the screen's:
     * the playlist's id is ownerName and its name storageKey. The (id, name) form is the
     * manager's. With trigger AUTOMATIC, an entry of type "playlist" (an .m3u file among the
     * assets) becomes that file's tracks: a web address is a "file" track, anything else an asset.
     */
    public static class PlaylistExpander {
        /**
         * Settings the caller fills in before build(). They are copied onto the built Playlist,
         * and position only when it is a valid index there.
         */
        public String storageKey, ownerName, description, artwork, category, options;
        /**
         * The (Context) constructor leaves this null. Entries typed playlist are then skipped
         * entirely instead of being expanded.
         */
        public ExpandTrigger trigger;
        public PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeat = RepeatMode.OFF;
        public int position;
        public long lastUpdated;

        private final Context context;
        private final String id, name;
        /**
         * Parallel arrays indexed by the position in files, so the other three must be at least as
         * long as files. With no tracks added, the result is an empty playlist.
         */
        private String[] files = {}, titles = {}, descriptions = {}, types = {};
        /**
         * Build state, kept apart from any PlaylistStore but using its enum. It goes PENDING to
         * RUNNING to DONE or FAILED, or to CANCELLED from PENDING or RUNNING.
         */
        private PlaylistStore.PlaylistStoreState state = PlaylistStore.PlaylistStoreState.PENDING;

        public PlaylistExpander(Context context) {
            this.context = context;
            this.id = null;
            this.name = null;
        }

        public PlaylistExpander(String id, String name) {
            // The (id, name) form takes the application context, so it needs no caller context to
            // read assets.
            this.context = AndromoApplication.getAppContext();
            this.id = id;
            this.name = name;
            this.trigger = ExpandTrigger.AUTOMATIC;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The arrays come from the context passed here, not from the one held by the expander.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier arrays; a second call does not append to them.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist, or null when cancelled or when a playlist file cannot be read. */
        public Playlist build() {
            // Only a PENDING expander can build, so a second build(), or one after cancel(),
            // returns null.
            if (!moveTo(PlaylistStore.PlaylistStoreState.PENDING, PlaylistStore.PlaylistStoreState.RUNNING)) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            try {
                // Cancellation is checked between entries, so cancel() stops expanding early.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (!TYPE_PLAYLIST.equals(types[i])) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.of(types[i])));
                    } else if (trigger == ExpandTrigger.AUTOMATIC) {
                        readPlaylistFile(files[i], descriptions[i], items);
                    }
                }
            } catch (IOException e) {
                // One unreadable playlist file aborts the whole build, and the tracks gathered so
                // far are dropped.
                Log.w(TAG, "Cannot expand playlist " + id, e);
                moveTo(PlaylistStore.PlaylistStoreState.RUNNING, PlaylistStore.PlaylistStoreState.FAILED);
                return null;
            }
            Playlist playlist = new Playlist(id != null ? id : ownerName, name != null ? name : storageKey, items);
            playlist.folder = ASSET_FOLDER;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.options = options;
            playlist.order = order;
            playlist.repeat = repeat;
            playlist.lastUpdated = lastUpdated;
            // An invalid position leaves the constructor's default: 0, or -1 for an empty list.
            if (playlist.isValidIndex(position)) {
                playlist.position = position;
            }
            // If cancel() ran during the build, the state is CANCELLED. This move then fails and
            // the finished playlist is dropped.
            return moveTo(PlaylistStore.PlaylistStoreState.RUNNING, PlaylistStore.PlaylistStoreState.DONE) ? playlist : null;
        }

        private void readPlaylistFile(String file, String entryDescription, List<AudioItem> items) throws IOException {
            // Playlist files are read from the same asset folder as the tracks, as UTF-8.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(ASSET_FOLDER + "/" + file), StandardCharsets.UTF_8))) {
                String title = null;
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma. For example,
                        // "#EXTINF:123,Song A" gives "Song A".
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        boolean web = line.startsWith("http://") || line.startsWith("https://");
                        // Without an #EXTINF title, the last path segment is used. For example,
                        // "music/song.mp3" gives "song.mp3".
                        items.add(new AudioItem(line, title != null ? title : line.substring(line.lastIndexOf('/') + 1),
                                entryDescription, web ? AudioItem.Source.FILE : AudioItem.Source.ASSET));
                        // Cleared so that a title applies only to the track line right after it.
                        title = null;
                    }
                }
            }
        }

        /**
         * Check-and-set under the expander's lock, so build() and cancel() on different threads
         * cannot both change the state from the same starting value.
         */
        private synchronized boolean moveTo(PlaylistStore.PlaylistStoreState from, PlaylistStore.PlaylistStoreState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        /**
         * DONE and FAILED are final, so cancelling after the build has ended has no effect.
         */
        public synchronized void cancel() {
            if (isPending() || isRunning()) {
                state = PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }

        public synchronized boolean isPending() {
            return state == PlaylistStore.PlaylistStoreState.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == PlaylistStore.PlaylistStoreState.RUNNING;
        }

        public synchronized boolean isCancelled() {
            return state == PlaylistStore.PlaylistStoreState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON, with the save time in "timestamp", in the app's files directory,
     * and loads it back.
     */
    public static class PlaylistStore {
        /**
         * Also used by PlaylistExpander for its own build state.
         */
        public enum PlaylistStoreState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /** Written from other threads: CANCELLED stops a load that has not finished. */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /** The save time of the file, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set only by a load() that reaches DONE; readPlaylist reads from it.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        /**
         * Form for saving; the other constructor is for loading.
         */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        private void finish(PlaylistStoreState end) {
            // Keeps CANCELLED, so a cancel from another thread is not overwritten by DONE or
            // FAILED.
            if (state != PlaylistStoreState.CANCELLED) {
                state = end;
            }
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is bad. */
        public void load(Context context, String filename) throws IOException {
            // A store loads only once: when it is not PENDING (including after cancel), the call
            // returns without error and does nothing.
            if (state != PlaylistStoreState.PENDING) {
                return;
            }
            state = PlaylistStoreState.RUNNING;
            try (FileInputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked after every 8 KB chunk. A cancelled load parses nothing
                // and returns normally, leaving the state CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // A file without "timestamp" throws JSONException here and ends as FAILED.
                    timestamp = json.getLong("timestamp");
                    finish(PlaylistStoreState.DONE);
                }
            } catch (IOException | JSONException e) {
                finish(PlaylistStoreState.FAILED);
                // FileNotFoundException is an IOException and passes through unchanged, so callers
                // can tell a missing file apart. JSON errors are wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist that load() read. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Requires a load() that completed, since only that sets json.
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // "type" is required and throws when missing, while the text fields may come
                    // back null.
                    AudioItem item = new AudioItem(text(t, "url"), text(t, "title"), text(t, "description"),
                            AudioItem.Source.of(t.getString("type")));
                    item.album = text(t, "album");
                    item.artist = text(t, "artist");
                    item.year = text(t, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(text(json, "id"), text(json, "name"), items);
                p.folder = text(json, "folder");
                p.description = text(json, "description");
                p.artwork = text(json, "artwork");
                p.category = text(json, "category");
                p.options = text(json, "options");
                // Position, lastUpdated and state are not stored. A read playlist therefore starts
                // at its first track, Stopped. A bad order or repeat name throws
                // IllegalArgumentException, which is wrapped below.
                p.order = PlaybackOrder.valueOf(json.getString("order"));
                p.repeat = RepeatMode.valueOf(json.getString("repeat"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        private static String text(JSONObject o, String key) {
            // A missing key or JSON null gives null. Other values come back as text; for example,
            // a numeric year 1999 reads as "1999".
            return o.isNull(key) ? null : o.optString(key);
        }

        /** Writes the playlist; a save is not cancelled. */
        public void save(Context context, String filename) throws IOException {
            // State is set to RUNNING whatever it was before, even CANCELLED.
            state = PlaylistStoreState.RUNNING;
            // FileOutputStream truncates any existing file with this name.
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.source.type())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // The same value goes into the file and into the field, so a later load reports
                // this exact time.
                timestamp = System.currentTimeMillis();
                // org.json drops keys whose value is null, so null fields are absent from the
                // file, and text() reads them back as null.
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("category", playlist.category).put("options", playlist.options)
                        .put("order", playlist.order.name()).put("repeat", playlist.repeat.name())
                        .put("tracks", tracks);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                state = PlaylistStoreState.DONE;
            } catch (IOException | JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
