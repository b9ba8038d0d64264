package com.ralratra.orgen;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio276564$19
  implements Runnable
{
  final Audio276564 audio;

  Audio276564$19(Audio276564 paramAudio)
  {
    audio = paramAudio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
