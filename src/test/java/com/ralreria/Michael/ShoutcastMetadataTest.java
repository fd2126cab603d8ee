/*
 * Checks ShoutcastMetadata.parse on a status page body of seven comma-separated fields: current
 * listeners, status, peak, max, unique listeners, bitrate and song title. The title is everything
 * after the sixth comma, commas included, and may be empty. Only six fields, or non-numeric
 * leading fields, give null.
 */
package com.ralreria.Michael;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Reading a SHOUTcast v1 status page (/7.html).
 */
public class ShoutcastMetadataTest {
    @Test
    public void readsTheSevenFieldsAndRefusesShortOrGarbledPages() {
        ShoutcastMetadata on = ShoutcastMetadata.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,32,2,128,Band - Song, live</body></html>");
        assertEquals("3 1 7 32 2 128 Band - Song, live", on.currentListeners + " " + on.status + " " + on.peakListeners
                + " " + on.maxListeners + " " + on.uniqueListeners + " " + on.bitrate + " " + on.getSongTitle());
        ShoutcastMetadata off = ShoutcastMetadata.parse("<html><body>0,0,5,32,0,64,</body></html>");
        assertEquals("0 0 ", off.currentListeners + " " + off.status + " " + off.getSongTitle());
        assertNull(ShoutcastMetadata.parse("<html><body>3,1,7,32,2,128</body></html>"));
        assertNull(ShoutcastMetadata.parse("<html><body>Not found, try, the, front, page, please, thanks</body></html>"));
    }
}
