/*
 * Downloads files on one worker thread, one request at a time, and reports each stage as a
 * broadcast built from the request intent. Cancels are handled in two places. onStartCommand runs
 * on the main thread as each intent arrives and marks the URI in a shared set. The worker loop
 * reads that mark before it starts a queued request and after every read of a running one. Data
 * goes into a ".part" file, which is renamed to the target only after a complete download.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Broadcasts DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The CANCEL action stops the
 * download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.torlelin.lagumarawismerdump3.FileDownloader.";
    private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
    private static final String EXTRA = "com.torlelin.lagumarawismerdump3.extra.";

    /**
     * Concurrent sets, because the main thread changes them in onStartCommand while the worker
     * thread reads and removes entries. Both are keyed by URI.
     */
    private final Set<String> pending = ConcurrentHashMap.newKeySet(); // Queued or running
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    private void send(String result, Intent request) {
        AudioCacheLoader.broadcast(this, PREFIX + "broadcast." + result, request);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
        // This runs as soon as the intent arrives, before the worker reaches it. A cancel can
        // therefore mark a download that is still queued or already running.
        if (!CANCEL_ACTION.equals(intent.getAction())) {
            pending.add(from);
        } else if (pending.contains(from)) {
            cancelled.add(from);
        } else {
            send("CANCELLED", intent); // Nothing to stop
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
        if (CANCEL_ACTION.equals(intent.getAction())) {
            // The cancel intent is handled after the download it targeted, so any mark still left
            // is cleared here.
            cancelled.remove(from); // Its download, if any, has been handled by now
            return;
        }
        String result = "CANCELLED";
        // A mark set while the request was still queued skips the download entirely, and the
        // result stays CANCELLED.
        if (!cancelled.remove(from)) {
            send("DOWNLOADING", intent);
            File file = new File(intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA));
            // Writing to a separate part file keeps TO_PATH from ever holding a partial download.
            File part = new File(file.getPath() + ".part");
            try {
                if (download(intent, from, part)) {
                    if (file.exists() && !intent.getBooleanExtra(AudioCacheService.OVERWRITE_EXTRA, false)) {
                        throw new IOException("File exists: " + file);
                    }
                    if (!part.renameTo(file)) throw new IOException("Cannot write " + file);
                    result = "DOWNLOADED";
                }
            } catch (IOException e) {
                result = "ERROR";
                intent.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, e.toString());
            }
            // This removes the leftover after an error or a cancel. After a successful rename,
            // nothing is left under that name.
            part.delete();
        }
        pending.remove(from);
        send(result, intent);
    }

    /** Returns false when cancelled. */
    private boolean download(Intent intent, String from, File to) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(from).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) c.setRequestProperty("Accept", accept);
            int code = c.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + c.getResponseMessage());
            String type = c.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the bare media type is compared. For example, "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so the refused list must hold lowercase entries.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = Math.max(c.getContentLengthLong(), 0), done = 0, sent = 0;
            // For a 10,485,760-byte body the step is 104,857 bytes. For 1 MB, or an unknown length
            // (total 0), it is 65,536 bytes. The extras stay on the intent, so the final broadcast
            // carries them too.
            long step = Math.max(total / 100, 65536); // PROGRESS every percent (or 64 KB)
            intent.putExtra(EXTRA + "TOTAL_BYTES", total);
            byte[] buffer = new byte[16384];
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The mark is checked after each read and before the write, so a cancel
                    // abandons the part file within one 16 KB buffer.
                    if (cancelled.remove(from)) return false;
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - sent >= step) {
                        sent = done;
                        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        send("PROGRESS", intent);
                    }
                }
            }
            return true;
        } finally {
            c.disconnect();
        }
    }
}
