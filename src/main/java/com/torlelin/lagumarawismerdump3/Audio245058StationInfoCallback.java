/*
 * Ties one AudioItem to a station lookup for Audio245058. On success the info is shown; codes -3
 * and -1 leave the URL in lastFailedUrl.
 */
package com.torlelin.lagumarawismerdump3;

/**
 * Callback used by {@link Audio245058} to show the station info of an {@link AudioItem} and to
 * record the station URL whose lookup failed.
 */
final class Audio245058StationInfoCallback implements TrackInfoTask.PlaybackCallback {
    final Audio245058 owner;
    final AudioItem item;

    Audio245058StationInfoCallback(Audio245058 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final StationMetadata stationMetadata) {
        // The metadata goes through unchanged, together with the item captured at construction.
        owner.showTrackInfo(item, stationMetadata);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only codes -3 and -1 record the failing URL. Any other code is ignored.
        if (statusCode != -3 && statusCode != -1) {
            return;
        }
        // Overwrites any earlier URL, so only the latest failure is kept.
        owner.lastFailedUrl = url;
    }
}
