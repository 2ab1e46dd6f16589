/*
 * Fills Audio245058's track info fields from loaded tag metadata for one item and opens dialog 2;
 * a null result leaves artist, album and year empty.
 */
package com.torlelin.lagumarawismerdump3;

/**
 * Callback used by {@link Audio245058} to show the track info dialog once the track metadata is loaded.
 */
final class Audio245058TrackTagsCallback implements LoadCallback {
    final Audio245058 owner;

    final AudioItem item;

    Audio245058TrackTagsCallback(Audio245058 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata id3V1Metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfoView();
        // The title comes from the item even when the tag carries one.
        owner.trackInfoTitle = item.title;
        if (id3V1Metadata != null) {
            owner.trackInfoArtist = id3V1Metadata.artist;
            owner.trackInfoAlbum = id3V1Metadata.album;
            owner.trackInfoYear = id3V1Metadata.year;
        } else {
            // Unset ID3 fields
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every call, so a value left by an earlier lookup does not show.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Started after the views are filled, the reverse order of the basic path.
        owner.startTrackInfoAnimation();
        owner.showDialog(2);
    }
}
