/*
 * Static checks run before downloading: whether any network is connected, and whether the cache
 * directory can be used.
 */
package com.torlelin.lagumarawismerdump3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class NetworkUtils {
    /** A network connection is up. */
    public static boolean canDownload() {
        ConnectivityManager cm = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so that case returns false.
        return info != null && info.isConnected();
    }

    /** The storage of the download cache is available: its directory exists (or can be made) and is writable. */
    public static boolean isWifiOnlyCache() {
        File dir = new File(AudioCacheMap.EMPTY.getDirectory());
        // mkdirs is tried only when the directory is missing. A plain file at that path makes both
        // checks fail, so the result is false.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** Queued downloads may start now: a connection is up. */
    public static boolean isAutoDownloadEnabled() {
        // Same result as canDownload; no other condition is checked.
        return canDownload();
    }
}
