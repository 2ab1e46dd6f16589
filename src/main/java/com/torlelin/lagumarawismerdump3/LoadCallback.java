/*
 * Callback for tag loading; implementations must accept null.
 */
package com.torlelin.lagumarawismerdump3;

/**
 * Receives the ID3v1 tag of a track, or null when it has none.
 */
public interface LoadCallback {
    void onLoaded(TrackMetadata m);
}
