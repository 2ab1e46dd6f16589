/*
 * IntentService that writes the map AudioCacheService holds under a file name back to that file,
 * and announces the outcome through AudioCacheLoader.broadcast. Each start first puts the service
 * in the foreground with startForeground, a helper that AudioCacheUpdater shares.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file. Broadcasts SAVED, CANCELLED
 * (no map registered) or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.torlelin.lagumarawismerdump3.AudioCacheSaver.broadcast.";
    /**
     * Both services that call startForeground use this id, so each one refreshes the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService: goes to the foreground on AudioCacheService's channel. */
    static void startForeground(Service service) {
        // Posts a notification on the audio_cache channel, titled with the channel name string and
        // using the standard download-done icon.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent is queued for onHandleIntent,
        // so the service enters the foreground promptly after it is started.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // Stays CANCELLED when no map is registered under the name; nothing is written and any
        // existing file is left alone.
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // Both kinds of failure report ERROR; save has already discarded its partial write
                // through failWrite.
                result = "ERROR";
            }
        }
        AudioCacheLoader.broadcast(this, BROADCAST + result, intent);
    }
}
