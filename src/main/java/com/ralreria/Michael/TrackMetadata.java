/*
 * Holds the three tag strings that a TagLookup reads; readTags fills them with trimmed values that
 * are never null.
 */
package com.ralreria.Michael;

/**
 * Tags read from an audio file.
 */
public class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
