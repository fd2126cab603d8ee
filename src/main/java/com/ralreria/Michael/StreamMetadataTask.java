/*
 * Reads the artist, album and year tags of a URL in the background with MediaMetadataRetriever,
 * and lets TagLookup route the result on the main thread.
 */
package com.ralreria.Michael;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file at its URL.
 */
class StreamMetadataTask extends TrackInfoTask.TagLookup<String> {
    StreamMetadataTask(TrackMetadataCallback callback, Runnable fallback, Runnable error) {
        super(callback, fallback, error);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
