package com.ralreria.Michael;

import android.widget.Toast;

final class Audio361856$19 implements Runnable {
  final Audio361856 owner;

  Audio361856$19(Audio361856 owner) {
    this.owner = owner;
  }

  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfoState();
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
