/*
 * Mutable record of one audio cache entry, read and written directly through its public fields. A
 * new item starts with status NONE, zero progress and an empty path.
 */
package com.torlelin.lagumarawismerdump3;

/**
 * One entry of an AudioCacheMap. filename is the entry's key (the source URI), path the local
 * copy, retained whether that copy is kept.
 */
public class CacheItem {
    public enum DownloadStatus { NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public DownloadStatus status = DownloadStatus.NONE;
    public boolean retained;
    public String filename;
    public String path = "";
    public int progress;

    CacheItem(String filename) {
        this.filename = filename;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
