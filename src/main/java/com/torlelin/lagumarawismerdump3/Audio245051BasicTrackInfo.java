/*
 * Runnable that closes Audio245051's progress dialog, fills the track info fields from an
 * AudioItem alone with every other field empty, and opens dialog 2.
 */
package com.torlelin.lagumarawismerdump3;

final class Audio245051BasicTrackInfo implements Runnable
{
   final Audio245051 audio;
   final AudioItem item;

   Audio245051BasicTrackInfo(Audio245051 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // This path has no metadata. Title and description come from the item, and every other
      // detail field is set to empty.
      audio.removeDialog(Audio245051.DIALOG_GETTING_TRACK_INFO);
      audio.resetTrackInfoView();
      audio.startTrackInfoAnimation();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      // Populating reads the fields assigned above, so it must come after them; showingTrackInfo
      // is set before showDialog(2) opens the dialog.
      audio.populateTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
