/*
 * Saves one registered map per request on the IntentService worker thread, and its static helpers
 * are shared: AudioCacheUpdater uses save() to write its own map and startForeground() to promote
 * itself the same way. onStartCommand promotes the service before the request is queued, as a
 * service started with startForegroundService must do promptly, and onHandleIntent then writes the
 * map and broadcasts the result.
 */
package com.ralreria.Michael;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file of the app's files and tells
 * AudioCacheService with SAVED or ERROR. It is started with startForegroundService, so it runs in
 * the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map as JSON into the named file of the app's files.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces the file's content rather than appending; the stream is closed
        // even when writing fails.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // The whole JSON is built in memory and written with one call.
            out.write(map.toJson().toString().getBytes("UTF-8"));
        }
    }

    /**
     * Promotes a cache service started with startForegroundService, under the cache's notification
     * channel; the notification goes when the service stops.
     */
    static void startForeground(Service service) {
        // Saver and updater use the same notification id, so while both run they share one
        // notification.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start promotes again, which just posts the same notification once more.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralreria.Michael.extra.FILENAME");
        String result = "SAVED";
        try {
            // With no map registered under the name, toJson is called on null and the
            // NullPointerException ends as ERROR.
            save(this, filename, AudioCacheService.getRegisteredMap(filename));
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        // Only FILENAME goes back, so the receiver matches the reply by file name.
        Intent reply = new Intent("com.ralreria.Michael.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralreria.Michael.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
