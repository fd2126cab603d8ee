/*
 * Handles metadata for one item by closing the progress dialog and clearing the owner's pending
 * state. It then copies the item's title and description, plus artist, album and year from the
 * metadata, into the owner's fields before refreshing the views and dialog.
 */
package com.ralreria.Michael;

/**
 * Fills the owner's track fields for one item, closes the getting-track-info dialog and shows the track info dialog.
 */
final class Audio361855MetadataCallback implements TrackMetadataCallback {
    final Audio361855 owner;
    final AudioItem item;
    
    Audio361855MetadataCallback(Audio361855 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        owner.removeDialog(Audio361855.GETTING_TRACK_INFO_DIALOG);
        owner.clearTrackInfoState();
        
        owner.trackTitle = item.title;
        // Null metadata blanks the three fields so earlier track values can't carry over.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDialog();
        owner.showDialog(Audio361855.TRACK_INFO_DIALOG);
    }
}
