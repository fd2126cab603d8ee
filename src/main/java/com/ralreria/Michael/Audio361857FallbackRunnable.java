/*
 * Run when file tags cannot be read: removes the getting-track-info dialog, clears the owner's
 * state, fills the track info fields from the item alone and shows the track info dialog with
 * showingTrackInfo set.
 */
package com.ralreria.Michael;

final class Audio361857FallbackRunnable implements Runnable {
  final Audio361857 owner;
  final AudioItem item;

  Audio361857FallbackRunnable(Audio361857 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows the dialog with title and description only. Artist, album, year and Shoutcast fields are
   * always blank here.
   */
  public final void run() {
    owner.removeDialog(Audio361857.DIALOG_GETTING_TRACK_INFO);
    owner.clearTrackInfoState();
    // Here the dialog is refreshed before the fields are filled; the metadata callback refreshes
    // it after updateTrackInfoViews.
    owner.refreshTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio361857.DIALOG_TRACK_INFO);
  }
}
