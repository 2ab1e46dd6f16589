/*
 * IntentService that marks one key as downloaded in a cache file and saves the change, running in
 * the foreground while it works. It prefers the map AudioCacheService has registered, so the live
 * map and the file both get the update. Otherwise it reads the file, or starts an empty map when
 * the file does not exist.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves that file. Broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.torlelin.lagumarawismerdump3.AudioCacheUpdater.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // A missing file is not an error: the update starts a new map, and save then
                // creates the file. Other read errors fall through to ERROR.
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Path, retained flag and status are all set before save, so the saved entry is
            // complete; setStatus also calls the map's statusListener when one is set.
            map.setPath(key, intent.getStringExtra("com.torlelin.lagumarawismerdump3.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        AudioCacheLoader.broadcast(this, PREFIX + "broadcast." + result, intent);
    }
}
