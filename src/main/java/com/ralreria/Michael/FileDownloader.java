/*
 * Work is split across threads: onStartCommand runs on the main thread as each intent arrives,
 * while onHandleIntent runs queued intents one by one on the IntentService worker. A download
 * request carries no action; it fetches FROM_URI, checks the HTTP status and content type, streams
 * the body to TO_PATH and names each local broadcast after its stage. cancelTimes is the only
 * state the two threads share; the worker reads it before the copy, after every read and once more
 * at the end.
 */
package com.ralreria.Michael;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one remote file per intent to its TO_PATH, one at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL is noted in
 * onStartCommand, so it reaches a running download and every download of that URL requested
 * before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.ralreria.Michael.";
    /** Bytes between two PROGRESS broadcasts. */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** The TIMESTAMP of the latest CANCEL for each URL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here because this runs on arrival, ahead of queued downloads; a CANCEL without
        // TIMESTAMP is stamped now and so stops every earlier request for that URL.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                    intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL intent is still queued, and onHandleIntent drops it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads; CANCEL and any other action end here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // A request without TIMESTAMP gets 0, so any cancel ever recorded for its URL stops it.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            reply("CANCELLED", intent);
            return;
        }
        reply("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
                return;
            }
            // Parameters are dropped before matching the refused list, so "text/html;
            // charset=UTF-8" is compared as "text/html"; a missing header yields an empty type.
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                error(intent, getString(R.string.download_refused_type, type));
                return;
            }
            // Is -1 when the server sends no length; then done never equals total and progress
            // goes out only every PROGRESS_STEP bytes.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            boolean complete = false;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // The cancel check follows each read and comes before the write, so a cancel stops
                // the copy within one 8192-byte buffer and that buffer is discarded.
                for (int n; (n = in.read(buffer)) >= 0 && !isCancelled(fromUri, timestamp); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With full 8192-byte reads, broadcasts go out at 65536, 131072 and so on,
                    // plus once when done reaches a known total.
                    if (done - reported >= PROGRESS_STEP || done == total) {
                        reported = done;
                        reply("PROGRESS", new Intent(intent).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
                // Checked again because the loop may have ended on a cancel rather than at end of
                // stream; a cancel that lands after the last read also counts.
                complete = !isCancelled(fromUri, timestamp);
            } finally {
                // A cancelled or failed download leaves no partial file behind.
                if (!complete) {
                    target.delete();
                }
            }
            reply(complete ? "DOWNLOADED" : "CANCELLED", intent);
        } catch (IOException | RuntimeException e) {
            // RuntimeExceptions, such as a ClassCastException when the URL is not HTTP, are
            // reported as ERROR instead of escaping the worker.
            error(intent, getString(R.string.download_failed, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        // Only the latest cancel per URL is kept; a cancel stamped 100 stops requests stamped 100
        // or earlier, while one stamped 101 still runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void error(Intent request, String message) {
        // Copies the request, so ERROR_MESSAGE is added to the copy and not to the original
        // intent.
        reply("ERROR", new Intent(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    /** Sends the broadcast with every extra of the request, so AudioCacheService can pass them on. */
    private void reply(String name, Intent request) {
        Intent reply = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
