/*
 * TagLookup calls this on the main thread when at least one tag is non-empty.
 */
package com.ralreria.Michael;

/**
 * Receives the tags of a file once a lookup has read them.
 */
interface TrackMetadataCallback {
    void onTrackMetadata(TrackMetadata metadata);
}
