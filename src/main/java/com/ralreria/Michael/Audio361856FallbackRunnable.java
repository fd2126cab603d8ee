/*
 * Run when file tags cannot be read: removes dialog 3, clears the owner's state, fills the track
 * info fields from the item alone and shows dialog 2 with showingTrackInfo set.
 */
package com.ralreria.Michael;

final class Audio361856FallbackRunnable implements Runnable {
  final Audio361856 owner;
  final AudioItem item;

  Audio361856FallbackRunnable(Audio361856 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows the dialog with title and description only. Artist, album, year and Shoutcast fields are
   * always blank here.
   */
  public final void run() {
    owner.removeDialog(3);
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
    owner.showDialog(2);
  }
}
