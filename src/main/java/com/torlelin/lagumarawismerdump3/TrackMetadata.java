package com.torlelin.lagumarawismerdump3;

import java.nio.charset.StandardCharsets;

/**
 * Artist, album and year of an ID3v1 tag.
 */
public class TrackMetadata {
    public String artist, album, year;

    /**
     * Reads the tag from a file's last 128 bytes: "TAG", title 30, artist 30, album 30, year 4.
     * Returns null when there are fewer than 128 bytes or no tag.
     */
    static TrackMetadata parse(byte[] b) {
        if (b == null || b.length < 128) {
            return null;
        }
        String tag = new String(b, b.length - 128, 128, StandardCharsets.ISO_8859_1);
        if (!tag.startsWith("TAG")) {
            return null;
        }
        TrackMetadata m = new TrackMetadata();
        m.artist = field(tag, 33, 63);
        m.album = field(tag, 63, 93);
        m.year = field(tag, 93, 97);
        return m;
    }

    private static String field(String tag, int from, int to) {
        return tag.substring(from, to).replaceAll("[ \\u0000]+$", "");
    }
}
