/*
 * Reads the podcast stream-type setting from the app's default shared preferences.
 */
package com.torlelin.lagumarawismerdump3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast playback settings, in the default shared preferences.
 */
public final class PodcastPreferences
{
    static final String KEY_STREAM_TYPE = "podcast_stream_type";

    private PodcastPreferences() {}

    /** The chosen StreamType, STREAM when none is set. */
    public static StreamType getStreamType(Context context)
    {
        // A stored value must be the name of a StreamType constant; any other string makes valueOf
        // throw IllegalArgumentException.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
