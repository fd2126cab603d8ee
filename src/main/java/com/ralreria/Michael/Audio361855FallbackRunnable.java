package com.ralreria.Michael;

/**
 * Used when no metadata is available. It shows dialog 2 with only the item's title and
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
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}
