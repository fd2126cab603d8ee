/*
 * Names the four kinds of playlist entry and maps text from a track types array onto them.
 */
package com.ralreria.Michael;

/**
 * Kind of a playlist entry, as named in a screen's track types array.
 */
public enum TrackType {
    /** A file packaged under the playlist's asset folder. */
    ASSET,
    /** An audio file at an http(s) URL; it can be streamed or downloaded. */
    REMOTE_FILE,
    /** A live stream at an http(s) URL; its status comes from the stream server. */
    LIVE_STREAM,
    /** An RSS 2.0 feed whose items become remote-file tracks when the playlist is expanded. */
    PODCAST_FEED;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * Reads a type name from a track types array; an unknown or empty name counts as an asset.
     */
    static TrackType parse(String name) {
        // Matching ignores case and surrounding spaces, so " podcast_feed " gives PODCAST_FEED.
        // Null is treated as empty, matches no constant and falls through to ASSET.
        for (TrackType type : values()) {
            if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return type;
            }
        }
        return ASSET;
    }
}
