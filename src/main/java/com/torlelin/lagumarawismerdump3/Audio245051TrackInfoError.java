package com.torlelin.lagumarawismerdump3;

import android.widget.Toast;

final class Audio245051$19 implements Runnable
{
   final Audio245051 audio;

   Audio245051$19(Audio245051 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
   }
}
