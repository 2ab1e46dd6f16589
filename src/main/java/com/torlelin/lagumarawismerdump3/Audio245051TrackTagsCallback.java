/*
 * Receives the tag metadata loaded for one AudioItem, fills Audio245051's track info fields from
 * it and the item, and then opens the info dialog.
 */
package com.torlelin.lagumarawismerdump3;

final class Audio245051TrackTagsCallback implements LoadCallback
{
   final Audio245051 audio;
   final AudioItem item;

   Audio245051TrackTagsCallback(Audio245051 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackMetadata trackInfo)
   {
      // The dialog with id 3 is removed before dialog 2 is shown.
      audio.removeDialog(Audio245051.DIALOG_GETTING_TRACK_INFO);
      audio.resetTrackInfoView();
      // The title always comes from the item, never from the tag, so a tagged file still shows its
      // playlist title.
      audio.trackInfoTitle = item.title;
      // A null result clears the fields to empty strings, so no values from an earlier track stay
      // behind.
      if (!(trackInfo == null))
      {
       audio.trackInfoArtist = trackInfo.artist;
       audio.trackInfoAlbum = trackInfo.album;
       audio.trackInfoYear = trackInfo.year;
      }
      else
      {
       audio.trackInfoArtist = "";
       audio.trackInfoAlbum = "";
       audio.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared on this path, whatever metadata arrived.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      // Here the animation starts after the views are filled; the basic path without metadata
      // starts it before filling them.
      audio.populateTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.startTrackInfoAnimation();
      audio.showDialog(2);
   }

}
