/*
 * Runs each SET_DOWNLOADED request on the IntentService worker thread after promoting itself to
 * the foreground in onStartCommand. It takes the registered map for the file, or reads the file
 * with AudioCacheLoader.load when none is registered, records the path, the pinned flag and the
 * DOWNLOADED status in that order, writes the whole map back with AudioCacheSaver.save and
 * broadcasts the result with every extra of the request.
 */
package com.ralreria.Michael;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH inside the cache file AUDIO_CACHE_FILENAME, which
 * is not AudioCacheService's current file, and replies SAVED or ERROR with the request's extras.
 * The map registered for that file is updated when there is one, so a later save of it keeps the
 * mark. It is started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.ralreria.Michael.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is dropped without a reply.
            return;
        }
        String filename = intent.getStringExtra("com.ralreria.Michael.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralreria.Michael.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            if (map == null) {
                // A missing file throws FileNotFoundException, an IOException, so the request ends
                // as ERROR rather than creating a new file.
                map = AudioCacheLoader.load(this, filename);
            }
            // setPath goes first: it creates the record and deletes an earlier copy whose path
            // differs.
            map.setPath(key, intent.getStringExtra("com.ralreria.Michael.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // A failure here leaves the file unchanged, while a registered map already holds the
            // new values.
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.ralreria.Michael.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and PATH included, go back so the receiver can tell which
        // download was recorded.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
