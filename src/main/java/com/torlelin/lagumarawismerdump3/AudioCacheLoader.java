/*
 * IntentService that loads a named cache file on its worker thread and reports the outcome by
 * local broadcast. The file name comes in AudioCacheService.FILENAME_EXTRA. The loaded map is
 * registered under that same name before LOADED is sent.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME) into a new map, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.torlelin.lagumarawismerdump3.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Sends a local broadcast that carries the extras of request. */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which file the result is for;
        // AudioCacheSaver and AudioCacheUpdater reuse this method.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The action is the prefix plus the result, for example the prefix followed by
        // FILE_NOT_FOUND.
        broadcast(this, BROADCAST + result, intent);
    }
}
