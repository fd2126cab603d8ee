/*
 * Connects a live stream metadata lookup for one item to its owner. Metadata goes to
 * owner.showTrackInfo, and some errors keep the returned html in owner.lastBadHtml.
 */
package com.ralreria.Michael;

final class Audio361855TrackInfoCallback implements LiveStreamMetadataTask.TrackInfoCallback {
    final Audio361855 owner;
    final AudioItem item;
    
    Audio361855TrackInfoCallback(Audio361855 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorType) {
        // For any error code other than -3 and -1, lastBadHtml keeps its old value and nothing
        // else happens.
        switch (errorType) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;

        // Ignore all of the other errors.
        default:
            break;
        }
    }
}
