package com.ralreria.Michael;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a packaged file.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataCallback callback;
    private final Runnable fallback;
    private final Runnable error;

    AssetMetadataTask(TrackMetadataCallback callback, Runnable fallback, Runnable error) {
        this.callback = callback;
        this.fallback = fallback;
        this.error = error;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
                    descriptors[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                descriptors[0].close();
            } catch (java.io.IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata tags) {
        deliver(tags, callback, fallback, error);
    }
}
