package com.torlelin.lagumarawismerdump3;

/**
 * Callback used by {@link Audio245058} to show the track info of an {@link AudioItem}.
 */
final class Audio245058$16 implements TrackInfoTask.PlaybackCallback {
    final Audio245058 owner;
    final AudioItem item;

    Audio245058$16(Audio245058 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final StationMetadata stationMetadata) {
        owner.showTrackInfo(item, stationMetadata);
    }

    @Override
    public final void onError(String bandcampItemPageHtml, int statusCode) {
        // Only these status codes keep the returned page
        if (statusCode != -3 && statusCode != -1) {
            return;
        }
        owner.lastBadHtml = bandcampItemPageHtml;
    }
}
