/*
 * Error path of the track info lookup: removes the getting-track-info dialog, clears the owner's
 * track info state and shows a long toast.
 */
package com.ralreria.Michael;

import android.widget.Toast;

final class Audio361857ErrorRunnable implements Runnable {
  final Audio361857 owner;

  Audio361857ErrorRunnable(Audio361857 owner) {
    this.owner = owner;
  }

  public final void run() {
    owner.removeDialog(Audio361857.DIALOG_GETTING_TRACK_INFO);
    owner.clearTrackInfoState();
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
