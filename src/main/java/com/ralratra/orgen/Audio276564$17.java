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
  public final void onTrackDetails(TrackDetails paramTrackDetails)
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.infoTitle = item.title;
    // With null details the text fields are set empty, so the dialog still opens with the item's
    // title and description.
    if (paramTrackDetails != null)
    {
      audio.infoSubtitle = paramTrackDetails.subtitle;
      audio.infoDetails = paramTrackDetails.details;
      audio.infoNotes = paramTrackDetails.notes;
    }
    else
    {
      audio.infoSubtitle = "";
      audio.infoDetails = "";
      audio.infoNotes = "";
    }
    audio.infoExtra = "";
    audio.infoDescription = item.description;
    audio.applyTrackInfo();
    // infoLoaded is set only after applyTrackInfo has run on the new values.
    audio.infoLoaded = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
