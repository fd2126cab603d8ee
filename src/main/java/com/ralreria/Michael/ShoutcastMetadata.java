/*
 * Holds the listener counts, bitrate, on-air status and song title that a stream server reports,
 * parsed from the comma list on its status page. parse gives null for anything it cannot read, and
 * empty gives one shared blank instance.
 */
package com.ralreria.Michael;

/**
 * The status of a SHOUTcast v1 stream server, as its /7.html page reports it.
 */
public class ShoutcastMetadata {
    /**
     * A blank instance with zero counts and an empty title.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    /** 1 when the server has a source connected, 0 when it is offline. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The shared "no metadata" answer; compare with it by identity.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a /7.html page: its body holds "current listeners, status, peak listeners, max
     * listeners, unique listeners, bitrate, song title"; the title may itself hold commas.
     *
     * @return the status, or null when the page does not hold the seven fields
     */
    static ShoutcastMetadata parse(String html) {
        if (html == null) {
            return null;
        }
        // The head goes first, because its title text would otherwise survive the tag stripping
        // and end up in the first field.
        String body = html.replaceAll("(?is)<head>.*?</head>", "").replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,Artist - Song, Live"
        // gives a seventh field of "Artist - Song, Live".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        // Any non-numeric count rejects the whole page.
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
