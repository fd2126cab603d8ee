/*
 * Receives the tags read for a file track and fills the owner's track info fields from the item
 * and the tags, then shows the track info dialog with showingTrackInfo set.
 */
package com.ralreria.Michael;

final class Audio361857MetadataCallback implements TrackMetadataCallback {
  final Audio361857 owner;
  final AudioItem item;

  Audio361857MetadataCallback(Audio361857 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata metadata) {
    // The getting-track-info dialog goes first; the track info dialog is shown at the end.
    owner.removeDialog(Audio361857.DIALOG_GETTING_TRACK_INFO);
    owner.clearTrackInfoState();
    owner.trackInfoTitle = item.title;
    // Null metadata means no tags were read, so artist, album and year are blank.
    if (metadata != null) {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // File tags carry no Shoutcast data, so that field is always blank here.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoDialog();
    owner.showDialog(Audio361857.DIALOG_TRACK_INFO);
  }
}
