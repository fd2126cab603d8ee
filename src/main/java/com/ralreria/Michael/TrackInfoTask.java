/*
 * Base AsyncTask for track-info lookups. TagLookup shares tag reading and result routing with
 * subclasses such as StreamMetadataTask. A subclass's doInBackground sets a retriever's source and
 * calls readTags, which always releases the retriever. onPostExecute then runs on the main thread
 * and sends the result to exactly one of three places: the error runnable, the fallback or the
 * callback.
 */
package com.ralreria.Michael;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup; the screens keep the running one to cancel it. Cancelled lookups deliver
 * nothing.
 */
abstract class TrackInfoTask<P, Result> extends AsyncTask<P, Void, Result> {
    /**
     * A lookup of a file's tags. The tags go to the callback, a file without tags to the fallback,
     * a failed lookup (null) to the error runnable.
     */
    abstract static class TagLookup<P> extends TrackInfoTask<P, TrackMetadata> {
        private final TrackMetadataCallback callback;
        private final Runnable fallback;
        private final Runnable error;

        TagLookup(TrackMetadataCallback callback, Runnable fallback, Runnable error) {
            this.callback = callback;
            this.fallback = fallback;
            this.error = error;
        }

        /**
         * Reads artist, album and year from a retriever whose source is set, then releases it.
         */
        static TrackMetadata readTags(MediaMetadataRetriever retriever) {
            // Missing tags become empty strings through tag, so the TrackMetadata fields are never
            // null here.
            try {
                return new TrackMetadata(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
            } finally {
                try {
                    // Release runs even when extraction throws; its own exception is swallowed, so
                    // it cannot replace the result or the original error.
                    retriever.release();
                } catch (Exception e) {
                    // Nothing left to free.
                }
            }
        }

        private static String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            return value != null ? value.trim() : "";
        }

        @Override
        protected void onPostExecute(TrackMetadata tags) {
            // Null means the background step failed. A result whose three tags are all empty goes
            // to the fallback, and a tag of only spaces counts as empty after trimming.
            if (tags == null) {
                error.run();
            } else if (tags.artist.isEmpty() && tags.album.isEmpty() && tags.year.isEmpty()) {
                fallback.run();
            } else {
                callback.onTrackMetadata(tags);
            }
        }
    }
}
