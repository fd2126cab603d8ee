/*
 * Keeps the cache records of one cache file in a concurrent map keyed by remote URL, each a
 * CacheItem with a local file name, a pinned flag, a status and a progress value. Writers go
 * through item(), which stores a default record on first use, while getItem(), hasFile() and
 * isDownloaded() only read and never add one. setPath and setStatus report through the delete and
 * status listeners; merge, toJson and fromJson carry records between maps and the JSON that
 * AudioCacheLoader and AudioCacheSaver read and write.
 */
package com.ralreria.Michael;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by the remote URL. Local copies live in one cache
 * directory under names taken from their URLs.
 */
public class AudioCacheMap {
    /**
     * Told when the map deletes a local copy it replaced.
     */
    interface DeleteListener {
        /**
         * result is what File.delete returned, false when the old copy stayed on disk.
         */
        void onDelete(String key, String path, boolean result);
    }

    /** A map with no records, for places that need one before a file is loaded. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Null on EMPTY and on maps built by fromJson(json, null); setPath then deletes without
     * telling anyone.
     */
    DeleteListener deleteListener;
    /**
     * Set from outside; setStatus calls it only when the status really changes.
     */
    CacheRequest.StatusListener statusListener;
    /**
     * A ConcurrentHashMap rejects null keys, so the writers throw NullPointerException for a null
     * key; the readers check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own folder on external storage, which needs no storage permission.
     */
    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + R.class.getPackage().getName() + "/files/AudioCache").getPath();
    }

    /**
     * Creates and stores a default record on first write, so any setter on an unknown key adds
     * that key.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.getDefault();
            items.put(key, item);
        }
        return item;
    }

    CacheItem getItem(String key) {
        // An unknown or null key gets a default record that is not stored, so reading never grows
        // the map.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.getDefault();
    }

    /**
     * True when the record names a local file, whether or not the download has finished.
     */
    boolean hasFile(String key) {
        return key != null && items.containsKey(key) && items.get(key).fileName.length() > 0;
    }

    boolean isDownloaded(String key) {
        // Only the pinned flag counts as downloaded; the status field is not consulted.
        return key != null && items.containsKey(key) && items.get(key).pinned;
    }

    /**
     * The path of the local copy, or an empty string when there is none.
     */
    String getFilePath(String key) {
        if (!hasFile(key)) {
            return "";
        }
        // Only the file name is stored, so the path is always rebuilt under the current cache
        // directory.
        return new File(getCacheDirectory(), items.get(key).fileName).getPath();
    }

    /**
     * Where a download of the URL goes: its last path segment, made unique by the URL's hash.
     */
    String getTargetPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Records the local copy's path. A different copy recorded before is deleted.
     */
    void setPath(String key, String path) {
        CacheItem item = item(key);
        // Read before the new name is stored; otherwise old would already be the new path and the
        // earlier copy would never be deleted.
        String old = getFilePath(key);
        // Only the name is kept, so a path outside the cache directory is recorded as that name
        // inside it.
        item.fileName = new File(path).getName();
        // The earlier copy is deleted only when it exists and its path differs from the new one.
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            boolean deleted = new File(old).delete();
            if (deleteListener != null) {
                deleteListener.onDelete(key, old, deleted);
            }
        }
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        // Setting the same status again changes nothing and calls no listener.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Takes in the records of another map. Where both hold a key, a finished download wins over
     * one that is not.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // Example: mine not pinned and theirs pinned, theirs replaces mine; both pinned, mine
            // stays; a key only they hold is added. Their record object itself is put in, so both
            // maps then share it.
            if (mine == null || (!mine.pinned && entry.getValue().pinned)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // These field names must match what fromJson reads back.
            json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("pinned", item.pinned)
                    .put("status", item.status.name()).put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json, DeleteListener deleteListener) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = CacheItem.getDefault();
            // Missing fields take defaults: empty name, not pinned, NONE, progress 0. A status
            // name that is not a CacheStatus makes valueOf throw IllegalArgumentException.
            item.fileName = o.optString("fileName", "");
            item.pinned = o.optBoolean("pinned");
            item.status = CacheItem.CacheStatus.valueOf(o.optString("status", CacheItem.CacheStatus.NONE.name()));
            item.progress = o.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
