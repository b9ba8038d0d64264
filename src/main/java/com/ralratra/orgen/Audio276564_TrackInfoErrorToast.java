/*
 * Closes dialog 3 of the given Audio276564 and shows a long toast saying track info could not be
 * fetched.
 */
package com.ralratra.orgen;

import android.widget.Toast;

final class Audio276564_TrackInfoErrorToast
  implements Runnable
{
  final Audio276564 audio;

  Audio276564_TrackInfoErrorToast(Audio276564 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
