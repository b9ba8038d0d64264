package com.ralratra.orgen;

/**
 * Receives the result of a track info request for one item and passes it to the activity for
 * display.
 */
final class Audio276564$16
  implements HtmlFetchTask.Listener
{
  final Audio276564 audio;
  final AudioItem item;

  Audio276564$16(Audio276564 paramAudio, AudioItem paramAudioItem)
  {
    audio = paramAudio;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(ShoutcastInfo paramTrackInfo)
  {
    audio.showTrackInfo(item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the message
    if ((paramInt == -3) || (paramInt == -1))
    {
      // Any other error code is dropped, so lastBadHtml keeps its earlier value.
      audio.lastBadHtml = paramString;
      return;
    }
  }
}
