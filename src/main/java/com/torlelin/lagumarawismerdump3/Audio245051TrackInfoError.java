/*
 * Runnable that closes Audio245051's progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.torlelin.lagumarawismerdump3;

import android.widget.Toast;

final class Audio245051TrackInfoError implements Runnable
{
   final Audio245051 audio;

   Audio245051TrackInfoError(Audio245051 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(Audio245051.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
