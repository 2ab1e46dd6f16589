/*
 * The two ways a podcast episode can be played, stored in preferences by name.
 */
package com.torlelin.lagumarawismerdump3;

/**
 * How a podcast episode plays: streamed while it plays, or downloaded first.
 */
public enum StreamType
{
    STREAM, DOWNLOAD
}
