/*
 * Runnable that closes Audio245058's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.torlelin.lagumarawismerdump3;

import android.widget.Toast;

final class Audio245058TrackInfoError implements Runnable {
    final Audio245058 owner;

    Audio245058TrackInfoError(Audio245058 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
