package com.ralreria.Michael;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a packaged file.
 */
class AssetMetadataTask extends TrackInfoTask.TagLookup<AssetFileDescriptor> {
    AssetMetadataTask(TrackMetadataCallback callback, Runnable fallback, Runnable error) {
        super(callback, fallback, error);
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
}
