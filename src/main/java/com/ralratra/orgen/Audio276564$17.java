package com.ralratra.orgen;

/**
 * Fills the track info fields from fetched details and then shows dialog 2 in place of dialog 3.
 */
final class Audio276564$17
  implements TrackDetailsListener
{
  final Audio276564 audio;
  final AudioItem item;

  Audio276564$17(Audio276564 paramAudio, AudioItem paramAudioItem)
  {
    audio = paramAudio;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackDetails(AudioItem paramTrackDetails)
  {
    audio.removeDialog(3);
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    // With null details the text fields are set empty, so the dialog still opens with the item's
    // title and description.
    if (paramTrackDetails != null)
    {
      audio.trackInfoArtist = paramTrackDetails.artist;
      audio.trackInfoAlbum = paramTrackDetails.album;
      audio.trackInfoYear = paramTrackDetails.year;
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
