package com.ralreria.Michael;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and shows a long toast. owner serves as the toast's Context.
 */
final class Audio361855ErrorRunnable implements Runnable {
    final Audio361855 owner;
    
    Audio361855ErrorRunnable(Audio361855 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio361855.GETTING_TRACK_INFO_DIALOG);
        owner.clearTrackInfoState();
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
