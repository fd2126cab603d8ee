package com.ralreria.Michael;

/**
 * Used when no metadata is available. It shows the track info dialog with only the item's title and
 * description, and blanks every other field.
 */
final class Audio361855FallbackRunnable implements Runnable {
    final Audio361855 owner;
    final AudioItem item;
    
    Audio361855FallbackRunnable(Audio361855 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio361855.GETTING_TRACK_INFO_DIALOG);
        owner.clearTrackInfoState();
        owner.refreshTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio361855.TRACK_INFO_DIALOG);
    }
}
