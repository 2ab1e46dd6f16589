/*
 * Passes the station metadata for one AudioItem to Audio245051.showTrackInfo, and records the URL
 * of certain failed lookups in lastFailedUrl.
 */
package com.torlelin.lagumarawismerdump3;

final class Audio245051StationInfoCallback implements TrackInfoTask.PlaybackCallback
{
   final Audio245051 audio;
   final AudioItem item;

   Audio245051StationInfoCallback(Audio245051 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(StationMetadata metadata)
   {
      // Passes the item captured at construction, so the dialog shows the track the lookup was
      // started for.
      audio.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String url, int errorCode)
   {
      // Only codes -3 and -1 record the failing URL. Any other code is ignored.
      if ((errorCode == -3) || (errorCode == -1)) {
         audio.lastFailedUrl = url;
      }
   }
}
