package com.ralratra.orgen;

/**
 * Shows dialog 2 with only the item's own title and description, leaving the other fields empty.
 */
final class Audio276564$18
  implements Runnable
{
  final Audio276564 audio;
  final AudioItem item;

  Audio276564$18(Audio276564 paramAudio, AudioItem paramAudioItem)
  {
    audio = paramAudio;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    // Here the dialog is prepared before the fields are filled, the reverse of the details
    // listener.
    audio.prepareTrackInfoDialog();
    audio.infoTitle = item.title;
    audio.infoSubtitle = "";
    audio.infoDetails = "";
    audio.infoNotes = "";
    audio.infoExtra = "";
    audio.infoDescription = item.description;
    audio.applyTrackInfo();
    audio.infoLoaded = true;
    audio.showDialog(2);
  }
}
