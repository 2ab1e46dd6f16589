/*
 * Declares the listener that AudioCacheMap calls when an entry's download status changes.
 */
package com.torlelin.lagumarawismerdump3;

public interface AudioCacheInterface {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.DownloadStatus status);
    }
}
