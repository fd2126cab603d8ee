package com.ralreria.Michael;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file at its URL.
 */
class StreamMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataCallback callback;
    private final Runnable fallback;
    private final Runnable error;

    StreamMetadataTask(TrackMetadataCallback callback, Runnable fallback, Runnable error) {
        this.callback = callback;
        this.fallback = fallback;
        this.error = error;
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

    @Override
    protected void onPostExecute(TrackMetadata tags) {
        deliver(tags, callback, fallback, error);
    }
}
