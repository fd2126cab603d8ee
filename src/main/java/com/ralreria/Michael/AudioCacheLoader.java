/*
 * Runs each request on the IntentService worker thread, one at a time. load() reads the whole file
 * into memory in 8 KB chunks, decodes it as UTF-8 and builds the map with AudioCacheMap.fromJson;
 * onHandleIntent registers that map and sends a local broadcast whose action ends in the result
 * name. AudioCacheUpdater also calls load() directly when a file has no registered map.
 */
package com.ralreria.Michael;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files into an AudioCacheMap, registers the map under the file's
 * name and tells AudioCacheService with LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map kept in the named file of the app's files (the JSON of AudioCacheMap.toJson).
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 only at the end of the stream; a read of 0 bytes just loops again.
            for (int n; (n = in.read(buffer)) >= 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The map gets no delete listener, so copies deleted by setPath on it are not
            // reported.
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")), null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralreria.Michael.extra.FILENAME");
        String result;
        try {
            // The service takes the loaded map from the registry.
            AudioCacheService.registerMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        // Example: a successful load broadcasts the action ending in broadcast.LOADED.
        Intent reply = new Intent("com.ralreria.Michael.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralreria.Michael.extra.FILENAME", filename);
        // Passed back unchanged, false when the request did not carry it, so the receiver knows
        // what to do with the loaded map.
        reply.putExtra("com.ralreria.Michael.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ralreria.Michael.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
