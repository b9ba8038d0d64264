package com.ralratra.orgen;

/**
 * Shows dialog 2 with only the item's own title and description, leaving the other fields empty.
 */
final class Audio276564_ItemInfoDisplay
  implements Runnable
{
  final Audio276564 audio;
  final AudioItem item;

  Audio276564_ItemInfoDisplay(Audio276564 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed before dialog 2 opens.
    audio.removeDialog(3);
    audio.pendingItem = null;
    // Here the task is cleared before the fields are filled, the reverse of the details
    // listener.
    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;
    // Fields the item lacks are set empty, so values from an earlier track never show.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The text starts again from its top.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
