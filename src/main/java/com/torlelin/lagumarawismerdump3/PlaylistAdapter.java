/*
 * Binds a Playlist's tracks to RecyclerView rows and sends row gestures back to the two listeners.
 * The playlist can be swapped at any time or be null, and a null playlist shows as an empty list.
 * Each row's tap and long-press handlers are attached once, when the row is created, and they read
 * the row's adapter position only when they fire. This keeps the handlers correct as the row is
 * rebound to other tracks. A context menu gets the adapter's own items first and then whatever the
 * ContextMenuListener adds.
 */
package com.torlelin.lagumarawismerdump3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold. A tap plays the
 * track; a long press opens its context menu, whose items carry the action code as group id and
 * the track position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    /**
     * Receives the adapter position of the tapped row, read at the moment of the tap.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Called for every context menu after the adapter's own items, even for a position with no
     * track, so the listener can add more items.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** Action code and label of the playback and download items. */
    private static final int[][] PLAYBACK_ITEMS = {
            { 14, R.string.audio_context_menu_play },
            { 16, R.string.audio_context_menu_pause },
            { 17, R.string.audio_context_menu_stop },
            { 18, R.string.audio_context_menu_mark_unplayed } };
    /**
     * Same layout as PLAYBACK_ITEMS, but these are added to a track's menu only when the track is
     * downloadable.
     */
    private static final int[][] DOWNLOAD_ITEMS = {
            { 11, R.string.audio_context_menu_download_and_play },
            { 12, R.string.audio_context_menu_download },
            { 13, R.string.audio_context_menu_cancel_download },
            { 19, R.string.audio_context_menu_delete_download } };

    /**
     * Keeps the row's two text views so that binding needs no view lookups.
     */
    static class Row extends RecyclerView.ViewHolder {
        final TextView title, description;

        Row(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null means an empty list: getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every row is rebound, because the new playlist may differ anywhere.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        final Row row = new Row(inflater.inflate(rowLayout, parent, false));
        // The position is read on each tap instead of being captured here, because this row is
        // reused for other positions.
        row.itemView.setOnClickListener(v -> clickListener.onTrackClick(row.getAdapterPosition()));
        row.itemView.setOnCreateContextMenuListener((menu, v, info) -> createContextMenu(menu, row.getAdapterPosition()));
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        row.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Compares against the bound position, so only the row at the playlist's current index is
        // bold. A change of current index shows only once that row is rebound.
        boolean current = playlist.getCurrentIndex() == position;
        row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Builds the menu in a fixed order: playback items, then download items for a downloadable
     * track, then the listener's items.
     */
    private void createContextMenu(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item != null) {
            addItems(menu, PLAYBACK_ITEMS, position);
            if (item.isDownloadable()) {
                addItems(menu, DOWNLOAD_ITEMS, position);
            }
        }
        menuListener.onCreateTrackContextMenu(menu, position);
    }

    private static void addItems(ContextMenu menu, int[][] items, int position) {
        for (int[] item : items) {
            // The group id is the action code and the item id is the position, so a selection
            // handler gets both from the MenuItem; the title is a string resource.
            menu.add(item[0], position, Menu.NONE, item[1]);
        }
    }
}
