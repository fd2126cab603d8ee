/*
 * Receives the outcome of a live stream lookup for one item: metadata goes to the owner's
 * showTrackInfo, and an error keeps the returned HTML only for two codes.
 */
package com.ralreria.Michael;

final class Audio361856TrackInfoCallback implements LiveStreamMetadataTask.TrackInfoCallback {
  final Audio361856 owner;
  final AudioItem item;

  Audio361856TrackInfoCallback(Audio361856 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(ShoutcastMetadata metadata) {
    // The owner shows the dialog from the stream metadata and the item.
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the returned HTML in owner.lastBadHtml. Every other code is
    // ignored.
    switch (errorCode) {
      case -3:
      case -1:
        owner.lastBadHtml = html;
    }
  }
}
