/*
 * Fetches only the end of a remote audio file with an HTTP suffix Range request and passes those
 * bytes to TrackMetadata.parse. The task's result is a TrackMetadata, null when there is no tag,
 * or the Integer -1 when the fetch fails. tail() copes with servers that ignore the Range header
 * and send the whole body.
 */
package com.torlelin.lagumarawismerdump3;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Reads the ID3v1 tag of an audio file on http(s) from its last 128 bytes. Result a
 * TrackMetadata, or null when the file has no tag; error -1 when it cannot be fetched.
 */
public class TrackInfoLoader extends InfoLookupTask<String> {

    public TrackInfoLoader(InfoLookupCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(urls[0]).openConnection();
            // A suffix range asks for the last 128 bytes, which is where an ID3v1 tag sits.
            c.setRequestProperty("Range", "bytes=-128");
            // Asks for the raw bytes, so the tail is the file's own bytes and not a compressed
            // form of them.
            c.setRequestProperty("Accept-Encoding", "identity");
            try {
                int code = c.getResponseCode();
                if (code == 416) { // shorter than the suffix asked for: no room for a tag
                    return null;
                }
                // Any other error status counts as a failed fetch.
                if (code >= 400) {
                    return -1;
                }
                // 206 gives the last 128 bytes; a server that ignores Range sends the whole file
                try (InputStream in = c.getInputStream()) {
                    // parse returns null when fewer than 128 bytes arrive or when they do not
                    // start with TAG.
                    return TrackMetadata.parse(tail(in));
                }
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /** The last 128 bytes (or fewer) of a stream. */
    static byte[] tail(InputStream in) throws IOException {
        // Leaves room for 8 KB of new data after a carried 128-byte tail.
        byte[] buf = new byte[8192 + 128];
        int n = 0;
        for (int r; (r = in.read(buf, n, buf.length - n)) > 0; ) {
            n += r;
            // When the buffer fills, its last 128 bytes move to the front and reading continues
            // after them, so memory use stays fixed however long the body is. For example, a
            // 10,000-byte body fills 8,320 bytes, keeps bytes 8,192 to 8,319, and then reads the
            // remaining 1,680 bytes after them.
            if (n == buf.length) {
                System.arraycopy(buf, n - 128, buf, 0, 128);
                n = 128;
            }
        }
        // Returns the final 128 bytes, or all of them when the stream was shorter; n = 300 gives
        // bytes 172 to 299.
        return Arrays.copyOfRange(buf, Math.max(0, n - 128), n);
    }
}
