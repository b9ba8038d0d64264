/*
 * When track details arrive, this listener closes dialog 3 and clears the pending item and the
 * task. It fills Audio276564's track-info fields from the item's title and description and the
 * details' artist, album and year, resets the scroll and shows dialog 2.
 */
package com.ralratra.orgen;

final class Audio276564_TrackDetailsListener
  implements TrackDetailsListener
{
  final Audio276564 audio;
  final AudioItem item;

  Audio276564_TrackDetailsListener(Audio276564 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(AudioItem details)
  {
    audio.removeDialog(3);
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    // A null result still opens the info dialog, with blank artist, album and year.
    if (details != null)
    {
      audio.trackInfoArtist = details.artist;
      audio.trackInfoAlbum = details.album;
      audio.trackInfoYear = details.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    // showingTrackInfo is set only after the fields hold the new values.
    audio.showingTrackInfo = true;
    audio.trackInfoTask = null;
    audio.showDialog(2);
  }
}
