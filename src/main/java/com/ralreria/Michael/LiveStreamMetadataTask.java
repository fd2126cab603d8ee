/*
 * doInBackground reads its first argument as the stream URL, fetches and parses the server's
 * status page, and onPostExecute hands the result to the TaskCallback. Every failure path returns
 * ShoutcastMetadata.empty(), so the callback gets no separate error signal and must tell an empty
 * answer from real metadata itself.
 */
package com.ralreria.Michael;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the SHOUTcast v1 server a live stream comes from. A server
 * that cannot be reached, or answers with no usable page, gives ShoutcastMetadata.empty().
 */
class LiveStreamMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    /**
     * The other receiver shape, implemented by the Audio36185xTrackInfoCallback classes: onError
     * stores its html (the screens' name for the failed stream's URL) as lastBadHtml. No task is
     * handed one: on a failure they open no dialog, and they never clear lastBadHtml after a good
     * answer as the TaskCallbacks of Audio361855 and Audio361857 do.
     */
    interface TrackInfoCallback {
        void onMetadata(ShoutcastMetadata metadata);

        void onError(String html, int errorType);
    }

    private final TaskCallback callback;

    LiveStreamMetadataTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... streamUrls) {
        try {
            // Only the first URL is used; a malformed one throws MalformedURLException, which the
            // outer catch handles as an IOException.
            URL stream = new URL(streamUrls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast v1 serves the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits on connecting and on each read keep a silent server from holding
            // the background thread indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastMetadata.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops at end of stream, on cancel, or once at least 65536 bytes are
                // buffered; the size check comes before each write, so the page can run past that
                // limit by up to 4095 bytes.
                for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
                // The bytes are decoded as UTF-8 only after reading ends, so a multi-byte
                // character split across reads is still decoded whole.
                ShoutcastMetadata metadata = ShoutcastMetadata.parse(page.toString("UTF-8"));
                return metadata != null ? metadata : ShoutcastMetadata.empty();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        callback.onTaskComplete(metadata);
    }
}
