/*
 * Closes Audio245058's dialog 3, fills the track info fields from the item's title and description
 * with all other fields empty, and opens dialog 2.
 */
package com.torlelin.lagumarawismerdump3;

// Shows the track info dialog without any track metadata
final class Audio245058BasicTrackInfo implements Runnable {
    final Audio245058 owner;

    final AudioItem item;

    Audio245058BasicTrackInfo(Audio245058 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Leaves the same fields as the callback in Audio245058TrackTagsCallback with null metadata.
     * The only difference is that the animation starts before the fields are filled.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed first so it is gone before dialog 2 appears.
        owner.removeDialog(3);
        owner.resetTrackInfoView();
        owner.startTrackInfoAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Must follow the assignments above, since it renders whatever the fields hold at this
        // point.
        owner.populateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
