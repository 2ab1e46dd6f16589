/*
 * Builds the status-page URL from the stream URL's scheme, host and port, then reads the whole
 * page. It strips the markup and parses the seven comma-separated fields into a StationMetadata.
 * The task's result is that object or an Integer error code.
 */
package com.torlelin.lagumarawismerdump3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a Shoutcast v1 station: fetches /7.html of the stream's server, whose body is
 * "current,status,peak,max,unique,bitrate,title". Result a StationMetadata; errors -1 (could
 * not fetch) and -3 (could not read).
 */
public class TrackInfoTask extends InfoLookupTask<String> {

    /**
     * Receives either a station's metadata or an error code together with the URL it concerns.
     */
    public interface PlaybackCallback {
        void onTrackInfo(StationMetadata m);

        void onError(String url, int code);
    }

    public TrackInfoTask(InfoLookupCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        StringBuilder page = new StringBuilder();
        try {
            URL stream = new URL(urls[0]);
            // Keeps the stream's scheme, host and port but replaces the path. A URL with no
            // explicit port gives -1, and the new URL then uses the scheme's default port.
            URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 is treated like a failed connection and gives -1.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return -1;
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                // readLine drops the line breaks, so the body becomes one line before it is split.
                for (String line; (line = in.readLine()) != null; ) {
                    page.append(line);
                }
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
        // Markup is removed and the split is limited to 7 parts, so commas inside the title stay
        // in the last field: "5,1,10,100,7,128,A, B" gives the title "A, B".
        String[] f = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the body is not in the expected format.
        if (f.length < 7) {
            return -3;
        }
        try {
            StationMetadata m = new StationMetadata(f[6].trim());
            // The page's field order differs from the object's: field 1 is the status, stored in
            // online, and field 4 is the unique listener count. For example, 5,1,10,100,7,128
            // gives current 5, online 1, peak 10, max 100, unique 7 and bitrate 128.
            m.currentListeners = Integer.parseInt(f[0].trim());
            m.online = Integer.parseInt(f[1].trim());
            m.peakListeners = Integer.parseInt(f[2].trim());
            m.maxListeners = Integer.parseInt(f[3].trim());
            m.uniqueListeners = Integer.parseInt(f[4].trim());
            m.bitrate = Integer.parseInt(f[5].trim());
            return m;
        } catch (NumberFormatException e) {
            // A count that is not a number also gives -3.
            return -3;
        }
    }
}
