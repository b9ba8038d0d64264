package com.ralratra.orgen;

/**
 * Receives the result of a track info request for one item and passes it to the activity for
 * display.
 */
final class Audio276564_StreamInfoListener
  implements HtmlFetchTask.Listener
{
  final Audio276564 audio;
  final AudioItem item;

  Audio276564_StreamInfoListener(Audio276564 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(ShoutcastInfo info)
  {
    // The item this listener was made for is passed along with the info, so the activity can pair
    // the result with its track.
    audio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -3 and -1 keep the message
    if ((code == -3) || (code == -1))
    {
      // Any other error code is dropped, so lastBadHtml keeps its earlier value.
      audio.lastBadHtml = url;
      return;
    }
  }
}
