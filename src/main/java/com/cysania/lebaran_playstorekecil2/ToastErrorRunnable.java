/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, which tells
 * the user the track info could not be retrieved.
 */
package com.cysania.lebaran_playstorekecil2;

import android.widget.Toast;

final class ToastErrorRunnable
  implements Runnable
{
  final Audioplayer_1588808438_cec2871c1f activity;

  ToastErrorRunnable(Audioplayer_1588808438_cec2871c1f activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
