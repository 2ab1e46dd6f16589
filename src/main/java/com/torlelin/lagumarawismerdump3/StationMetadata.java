/*
 * Holds a station's name plus the listener counts and bitrate from its status page; TrackInfoTask
 * fills the public fields after construction.
 */
package com.torlelin.lagumarawismerdump3;

/**
 * Status of a Shoutcast station, as its /7.html page gives it.
 */
public class StationMetadata {
    /**
     * A single shared instance with an empty name and every count at zero.
     */
    private static final StationMetadata EMPTY = new StationMetadata("");

    private final String name;
    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    public StationMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static StationMetadata empty() {
        return EMPTY;
    }
}
