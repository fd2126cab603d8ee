/*
 * Reads the tags of an asset slice on the lookup's background step and always closes the
 * descriptor afterwards. read() keeps the descriptor in a field before starting the lookup, so
 * onCancelled can close it even when doInBackground never runs. Tags are read by readTags from the
 * lookup base; any runtime failure yields null.
 */
package com.ralreria.Michael;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged file.
 */
class AssetMetadataTask extends TrackInfoTask.TagLookup<AssetFileDescriptor> {
    /**
     * Set by read() before execute, so close() has it on both the finished and the cancelled path.
     */
    private AssetFileDescriptor descriptor;

    AssetMetadataTask(TrackMetadataCallback callback, Runnable fallback, Runnable error) {
        super(callback, fallback, error);
    }

    /**
     * Reads the tags of this opened asset. The lookup closes it, also when it is cancelled before
     * it runs.
     */
    void read(AssetFileDescriptor descriptor) {
        this.descriptor = descriptor;
        execute(descriptor);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length limit the retriever to this asset's bytes within the packaged
            // file.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
                    descriptors[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure alike.
            close();
        }
    }

    @Override
    protected void onCancelled() {
        close();
    }

    private void close() {
        try {
            descriptor.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
