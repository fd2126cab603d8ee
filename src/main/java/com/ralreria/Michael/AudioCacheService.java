package com.ralreria.Michael;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ralreria.Michael.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The background service for caching audio files. Downloads are handed to the FileDownloader, and the cache maps are
 * loaded, saved and updated through the AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. Progress and
 * results are reported to the UI through local broadcasts.
 */
public class AudioCacheService extends Service implements CacheRequest {
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Shared by every map this service makes current, so deletions are reported to the UI
     * whichever map performed them.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * An empty string means no file; both fields are compared with equals and never hold null
     * here.
     */
    private String currentFile = "";
    private String pendingFile = "";

    private long lastChangeTime;
    private long lastSaveTime;

    private String savingFile;
    private String loadingFile;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private int activeDownloads;
    private Set<String> pendingDownloads;

    /**
     * A static registry of cache maps, keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> mapRegistry;

    /**
     * Adds the map to the registry, or remove it if the parameter is null. Keys should identify the related data item
     * somehow, such as via the filename.
     *
     * @param key The thing to associate the map with
     * @param map The AudioCacheMap
     */
    public static void registerMap(String key, AudioCacheMap map) {
        // Null or empty keys are ignored. The registry is static, so registered maps outlive any
        // one instance of this service.
        if (key != null && key.length() > 0) {
            if (mapRegistry == null) {
                mapRegistry = new ConcurrentHashMap<>();
            }

            if (mapRegistry != null) {
                if (map != null) {
                    mapRegistry.put(key, map);
                } else {
                    mapRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Gets a previously registered AudioCacheMap from the registry.
     *
     * @param key The key identifying the map to retrieve
     * @return The AudioCacheMap associated with the key, or null if one has not been registered with that key.
     */
    public static AudioCacheMap getRegisteredMap(String key) {
        // Returns null for a null or empty key, or before anything has been registered.
        if (key != null && key.length() > 0) {
            if (mapRegistry != null) {
                return mapRegistry.get(key);
            }
        }
        return null;
    }

    /**
     * Handles saving the cache if the lists have changed since they were last saved.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Marks the specified file as not found so that we don't keep trying to load it when there isn't anything to load.
     *
     * @param context  The context of the app (used to get shared preferences)
     * @param filename The filename not to be reloaded
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The preference file name and the "notfound_" prefix must match the lookup in
            // requestMerge; for a filename "a.cache" the key is "notfound_a.cache". apply() writes
            // in the background.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor prefEdit = sharedPreferences.edit();
                if (prefEdit != null) {
                    prefEdit.putBoolean("notfound_" + filename, true);
                    prefEdit.apply();
                }
            }
        }
    }

    /**
     * Should start the AudioCacheSaver background process to save the passed in cache map to the AudioCache for the
     * appropriate filename.
     *
     * @param filename The filename to save to
     * @param theMap   The map to save
     */
    private void startSaving(String filename, AudioCacheMap theMap) {
        if (filename != null && filename.length() > 0 && theMap != null) {
            // Only one save per filename is started while savingFile holds that name. The saver
            // receiver clears it on SAVED, CANCELLED or ERROR, and onCreate and onDestroy reset
            // it. A save for a different name replaces savingFile, so only the latest save's reply
            // is matched.
            if (!filename.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the filename, so the map is registered under that
                // name first, making it reachable through the registry before the saver starts.
                registerMap(filename, theMap);
                saveIntent.putExtra("com.ralreria.Michael.extra.FILENAME", filename);
                savingFile = filename;
                // On Android O and later a service started this way has to promote itself to the
                // foreground within the platform's time limit, or it is stopped.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Switches from one file to another. If no map is registered for filename, a new map is created, registered and
     * loaded. Otherwise the registered map gets this service's listeners and becomes the current map.
     *
     * @param filename         The filename to switch to
     * @param mergeCurrent     If true, the current map is merged into the registered map before switching.
     */
    private void switchToFile(String filename, boolean mergeCurrent) {
        // A missing registry entry means nothing for this file is in memory. A fresh map is
        // registered and made current at once and filled later when the loader replies; the loader
        // receiver then calls back here with mergeCurrent true.
        AudioCacheMap registeredMap = getRegisteredMap(filename);
        if (registeredMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // The registered map may have had its listeners cleared by onDestroy, or may have been
            // created by another service instance, so they are reattached before it becomes
            // current.
            registeredMap.deleteListener = deleteListener;
            registeredMap.statusListener = statusChangeListener;
            if (mergeCurrent) {
                if (cacheMap != null && registeredMap != cacheMap) {
                    registeredMap.merge(cacheMap);
                }
            }
            cacheMap = registeredMap;
        }
        currentFile = filename;
    }

    /**
     * Returns true if the cacheMap has been updated since lists were last updated.
     *
     * @return True if lastChange is more recent than lastSave
     */
    private boolean hasChangedSinceSave() {
        // Both times are wall-clock milliseconds. A change in the same millisecond as the save
        // reply, for example both at 1000, counts as saved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Gets a NotificationBuilder for the progress notification shown while cache files are being downloaded.
     *
     * @return A NotificationCompat.Builder configured for the download progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused; downloadFile resets the content text and the
        // progress each time because the progress handler changes them.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the cache for key.
     *
     * @param filename The filename to save under
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Adds the specified key to the set of pending downloads, so that when its done, its progress notification can be
     * removed. The pendingDownloads set is created on demand.
     *
     * @param key The key to add to the set.
     */
    private void addPendingDownload(String key) {
        // Created on demand and set back to null by the receivers once it becomes empty, so every
        // reader must check for null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Notifies UI that there is an error.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ralreria.Michael.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra means the error is not tied to any key.
        errorIntent.putExtra("com.ralreria.Michael.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Loads the specified filename as the current cached file.
     *
     * @param filename The cache file to load.
     */
    final void loadFile(String filename) {
        // Holds back a second load of the same file while one is running. loadingFile is cleared
        // by the loader receiver when a reply for that file arrives.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.ralreria.Michael.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            // This load satisfies the waiting request, so it must not be started again after a
            // save finishes.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Sets the progress for the specified key.
     *
     * @param key      The key of the file being downloaded
     * @param progress The current progress
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Sets the status for the specified filename
     *
     * @param key    The filename to set status for
     * @param status The new CacheStatus
     */
    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Notifies the UI that a file has been downloaded to the local cache.
     *
     * @param fromPath The remote file path
     * @param toPath   The local file path
     */
    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.ralreria.Michael.AudioCache.broadcast.DOWNLOADED");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", fromPath);
        downloadingIntent.putExtra("com.ralreria.Michael.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Passes the flag for the key item on to the cache map.
     *
     * @param key    The key to set the flag for
     * @param pinned The desired state
     */
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            // Pinning is stored as the map's downloaded flag.
            cacheMap.setDownloaded(key, pinned);
        }
    }

    /**
     * Starts a download for the specified file.
     *
     * @param fromPath  The file to download
     * @param overwrite True if the file should be downloaded even if it is already present
     * @param autoplay  If the file should start playing immediately upon download
     * @param intent    A PendingIntent to be passed in the load intent, and performed when the file has finished
     *                  downloading.
     * @return True if the file will be downloaded or is already present, false otherwise
     */
    public final boolean downloadFile(String fromPath, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A repeated request for a key already in flight reports success without adding a second
        // notification or raising the count.
        if (isPendingDownload(fromPath)) {
            // It is already loading
            return true;
        }

        if (cacheMap != null && fromPath != null && fromPath.length() > 0) {
            if (!overwrite && cacheMap.hasFile(fromPath)) {
                // File may already be downloaded. Make sure the file actually exists on the device.
                String cachedPath = cacheMap.getFilePath(fromPath);
                // A map entry can outlive its file on disk. Only a file that still exists is
                // reported as already cached; otherwise the code falls through and downloads it
                // again.
                if ((new File(cachedPath)).exists()) {
                    cacheMap.setStatus(fromPath, CacheStatus.READY);
                    Intent readyIntent = new Intent();
                    readyIntent.setAction("com.ralreria.Michael.AudioCache.broadcast.ALREADY_IN_CACHE");
                    readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    readyIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", fromPath);
                    readyIntent.putExtra("com.ralreria.Michael.extra.TO_PATH", cachedPath);
                    localBroadcastManager.sendBroadcast(readyIntent);
                    return true;
                }
            }

            // When downloads are not allowed the call returns false and the item's status is not
            // changed.
            if (DownloadPolicy.isDownloadAllowed()) {
                // Set up a progress notification while the download is happening
                Notification progressNotification = getNotificationBuilder().setContentText("")
                        .setProgress(0, 0, true).build();
                // Each download handed to the downloader counts as one active download. The
                // downloader and updater receivers lower the count, and the foreground notification
                // is removed when it reaches zero.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, progressNotification);
                cacheMap.setStatus(fromPath, CacheStatus.QUEUED);
                File cacheRoot = new File(cacheMap.getCacheDirectory());
                cacheRoot.mkdirs();

                // The target path is stored in the map first, so the TO_PATH read back a few lines
                // below is the path just chosen.
                String realTarget = cacheMap.getTargetPath(fromPath);
                cacheMap.setPath(fromPath, realTarget);

                Intent loadIntent = new Intent(this, FileDownloader.class);
                loadIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", fromPath);
                loadIntent.putExtra("com.ralreria.Michael.extra.TO_PATH", cacheMap.getFilePath(fromPath));
                loadIntent.putExtra("com.ralreria.Michael.extra.ACCEPT_HEADER", "audio/*");
                loadIntent.putExtra("com.ralreria.Michael.extra.AUTOPLAY", autoplay);
                // Add the filename so we know what file associated with the download when it completes
                loadIntent.putExtra("com.ralreria.Michael.extra.AUDIO_CACHE_FILENAME", currentFile);
                loadIntent.putExtra("com.ralreria.Michael.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    loadIntent.putExtra("com.ralreria.Michael.extra.AUTOPLAY_INTENT", intent);
                }
                loadIntent.putExtra("com.ralreria.Michael.extra.OVERWRITE", overwrite);
                ArrayList<String> blockedMimeTypes = new ArrayList<>();
                blockedMimeTypes.add("text/html");
                loadIntent.putStringArrayListExtra("com.ralreria.Michael.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);
                startService(loadIntent);
                // Marks the key in flight so a repeat call returns early. The DOWNLOADING
                // broadcast adds it again, and a second add of the same key leaves the set
                // unchanged.
                addPendingDownload(fromPath);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.ralreria.Michael.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", key);
        deletedIntent.putExtra("com.ralreria.Michael.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Asks the loader to load the specified cache file so that it gets merged into the current map and deleted, unless
     * the file was marked as not found or is the current file.
     *
     * @param filename The cache file to merge
     */
    public final void requestMerge(String filename) {
        // The not-found flag persists in shared preferences, so a file once merged or found
        // missing is never requested again. The current file is never merged into itself.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                mergeIntent.putExtra("com.ralreria.Michael.extra.FILENAME", filename);
                mergeIntent.putExtra("com.ralreria.Michael.extra.MERGE_AND_DELETE", true);
                startService(mergeIntent);
            }
        }
    }

    /**
     * Cancels a requested download of key.
     *
     * @param key The path of the file to cancel download for.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheStatus curStatus = cacheMap.getStatus(key);
            // Only queued or running downloads can be cancelled; for any other status nothing is
            // sent.
            if (curStatus == CacheStatus.QUEUED || curStatus == CacheStatus.DOWNLOADING) {
                // Ask the downloader to cancel the download process.
                Intent cancelIntent = new Intent("com.ralreria.Michael.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", key);
                cancelIntent.putExtra("com.ralreria.Michael.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ralreria.Michael.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Downloads the specified file.
     *
     * @param key The file to download.
     * @return True if the file will be downloaded or is already present, false otherwise.
     */
    public final boolean download(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Deletes the file specified by key, if it is cached.
     *
     * @param key The file path to delete
     * @return True if the key was in the cache and was handled.
     */
    public final boolean deleteFile(final String key) {
        // Deletion is also refused when downloads are not allowed, and the call then returns
        // false.
        if (cacheMap != null && key != null && key.length() > 0 &&
                DownloadPolicy.isDownloadAllowed() &&
                cacheMap.hasFile(key)) {
            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                File deleteMe = new File(path);
                if (deleteMe.exists()) {
                    // Deletion runs in the background, so the map is updated only in the callback
                    // and only on success. A true return means the request was taken, not that the
                    // file is gone.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone.
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheStatus.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Gets the cache item for the specified key.
     *
     * @param key The key of the CacheItem to retrieve
     * @return The CacheItem from the cache map, or a default item if there is no cache map.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.getDefault();
    }

    /**
     * Checks whether the specified key has been downloaded.
     *
     * @param key The key to check
     * @return true if the cache map reports the key as downloaded, false otherwise
     */
    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    /**
     * Check if the cache has the specified filename. This is different from isDownloaded.
     *
     * @param key The file name to check
     * @return True if the cache has the specified filename
     */
    public final boolean hasFile(String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }

    /**
     * Gets the path to the local copy of the file.
     *
     * @param key The file key to get the local path for
     * @return The path from the cache map, or an empty string if there is no cache map
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Tells the UI that a file has been loaded.
     *
     * @param filename The filename that got loaded
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.ralreria.Michael.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.ralreria.Michael.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Tells the UI that a specified file load or save operation was cancelled.
     *
     * @param filename The file that got cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.ralreria.Michael.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.ralreria.Michael.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelIntent);
    }

    /**
     * Tells the UI that an audio cache operation has had an error.
     *
     * @param key   The key of the file that caused the error.
     * @param error An error message
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ralreria.Michael.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ralreria.Michael.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.ralreria.Michael.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sets the current file for the cache. If this is not the same as the currently loaded file, the map of the
     * currently loaded file is registered and saved first, so it is still available when switching back to it.
     *
     * @param filename The filename to switch to
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    // Already the loaded file
                    return;
                }
                // With no current file yet, the entries collected so far belong to no file.
                // Switching with merge folds them into the map registered for filename; with none
                // registered, a fresh map is loaded and they are dropped.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // Register and save the outgoing map under its own name before switchToFile
                // replaces cacheMap. Once switched, the old map is reachable only through the
                // registry.
                registerMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Returns true if the specified fromPath is still in the set of pending downloads.
     *
     * @param fromPath The path to check
     * @return true if the path is still in pendingDownloads, false otherwise
     */
    final boolean isPendingDownload(String fromPath) {
        return (pendingDownloads != null && fromPath != null && pendingDownloads.contains(fromPath));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up a download progress notification channel so it can be shown
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id must match the one used by
        // the builder, and low importance keeps the progress notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A shared EMPTY map is replaced so that this service's listeners are never attached to
        // it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter(
                    "com.ralreria.Michael.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.ralreria.Michael.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.ralreria.Michael.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.ralreria.Michael.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.ralreria.Michael.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter(
                    "com.ralreria.Michael.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.ralreria.Michael.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.ralreria.Michael.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // A name left over from an earlier instance would otherwise block the first save
                // for that file.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter(
                    "com.ralreria.Michael.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.ralreria.Michael.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.ralreria.Michael.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.ralreria.Michael.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Likewise, a leftover name would block the first load.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter(
                    "com.ralreria.Michael.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.ralreria.Michael.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.ralreria.Michael.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are unregistered, so this instance never sees the SAVED reply
        // and lastSaveTime stays as it is. savingFile was reset just above, so an in-flight name
        // from earlier cannot make startSaving skip this final save.
        saveIfChanged();

        // The static registry keeps maps alive after the service is gone. Clearing the listeners
        // stops those maps from calling back into this destroyed instance; switchToFile and the
        // merge path attach them again when a map is reused.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ralreria.Michael.AudioCache.action.START")) {
            // Nothing to do, the service is started.
        } else if (action.equals("com.ralreria.Michael.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralreria.Michael.extra.FILENAME");
            // An empty or missing filename falls back to the current file. If both are empty,
            // startSaving does nothing.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ralreria.Michael.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless something changed since the
            // last save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ralreria.Michael.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ralreria.Michael.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.ralreria.Michael.AudioCache.action.SET_ITEM")) {
            // Nothing to do for SET_ITEM.
        } else if (action.equals("com.ralreria.Michael.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.ralreria.Michael.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ralreria.Michael.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ralreria.Michael.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralreria.Michael.extra.AUTOPLAY_INTENT");
            downloadFile(key, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.ralreria.Michael.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.ralreria.Michael.extra.FROM_URI");
            deleteFile(key);
        }

        // The system does not recreate this service after killing it; work resumes only when a
        // caller starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind for later binds instead of onBind.
        return true;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.ralreria.Michael.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while cacheFilename was the current file.
            // Every branch below also accepts an event when the current map already reports the
            // key as downloaded, so one key shared by two cache files still gets its status
            // updated.
            boolean forCurrentFile = (cacheFilename != null && cacheFilename.equals(currentFile));
            if ("com.ralreria.Michael.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath = intent.getStringExtra("com.ralreria.Michael.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0
                        && (forCurrentFile || cacheMap.isDownloaded(fromPath))) {
                    String toPath = intent.getStringExtra("com.ralreria.Michael.extra.TO_PATH");

                    cacheMap.setStatus(fromPath, CacheStatus.DOWNLOADING);
                    addPendingDownload(fromPath);

                    // Tell the UI that it's downloading
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ralreria.Michael.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", fromPath);
                    downloadingIntent.putExtra("com.ralreria.Michael.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.ralreria.Michael.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = intent.getStringExtra("com.ralreria.Michael.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    boolean onCurrent = (forCurrentFile || cacheMap.isDownloaded(fromPath));
                    if (onCurrent) {
                        String toPath = intent.getStringExtra("com.ralreria.Michael.extra.TO_PATH");
                        cacheMap.setDownloaded(fromPath, true);
                        cacheMap.setStatus(fromPath, CacheStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.ralreria.Michael.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralreria.Michael.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Send failed.
                                }
                            }
                        }

                        boolean decrementActiveDownloads = false;
                        boolean pending = isPendingDownload(fromPath);
                        // The count is lowered only for downloads this service counted: those
                        // started for the current file or still in pendingDownloads.
                        if (forCurrentFile || pending) {
                            if (pending) {
                                pendingDownloads.remove(fromPath);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            decrementActiveDownloads = true;
                        }

                        // Tell the UI that it's downloaded
                        broadcastDownloaded(fromPath, toPath);

                        if (decrementActiveDownloads) {
                            // Cancel the progress notification if there aren't any more downloads in flight
                            activeDownloads--;
                            // Clamped at zero so extra completions cannot push the count negative.
                            // The cache is saved before the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A completion for a cache file that is no longer current cannot be written
                    // into cacheMap, so the updater service is asked to mark the item downloaded
                    // inside that saved file instead. The incoming extras are copied first, so
                    // AUTOPLAY and AUTOPLAY_INTENT travel on to the updater; the three explicit
                    // puts that follow then override any copied values with the same names.
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("com.ralreria.Michael.extra.TO_PATH");

                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromPath != null && !fromPath.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Have the updater mark the item as downloaded in the saved cache file.
                            Intent updateIntent = new Intent("com.ralreria.Michael.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.ralreria.Michael.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.ralreria.Michael.extra.KEY", fromPath);
                            updateIntent.putExtra("com.ralreria.Michael.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
                return;
            } else if ("com.ralreria.Michael.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromPath = intent.getStringExtra("com.ralreria.Michael.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0
                        && (forCurrentFile || cacheMap.isDownloaded(fromPath))) {
                    long downloaded = intent.getLongExtra("com.ralreria.Michael.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ralreria.Michael.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ralreria.Michael.extra.TO_PATH");
                    String simpleName = "";
                    if (toPath != null) {
                        // For example "/sdcard/cache/song.mp3" gives "song.mp3", "C:\\a\\b.mp3"
                        // gives "b.mp3", and a path with no separator is shown whole.
                        int pathSplit = toPath.lastIndexOf('/');
                        if (pathSplit < 0) { // Check for MS filesystem as well
                            pathSplit = toPath.lastIndexOf('\\');
                        }
                        if (pathSplit >= 0) {
                            simpleName = toPath.substring(pathSplit + 1);
                        } else {
                            simpleName = toPath;
                        }
                    }
                    Notification progressNotification = getNotificationBuilder().setContentText(simpleName)
                            .setProgress((int) total, (int) downloaded, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being added.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
                return;
            } else if ("com.ralreria.Michael.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.ralreria.Michael.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0
                        && (forCurrentFile || cacheMap.isDownloaded(fromPath))) {
                    cacheMap.setStatus(fromPath, CacheStatus.CANCELLED);

                    // Cancelled and failed downloads end their count and pending entry the same
                    // way as completed ones.
                    if (forCurrentFile || isPendingDownload(fromPath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            } else if ("com.ralreria.Michael.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.ralreria.Michael.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0
                        && (forCurrentFile || cacheMap.isDownloaded(fromPath))) {
                    cacheMap.setStatus(fromPath, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.ralreria.Michael.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ralreria.Michael.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ralreria.Michael.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.ralreria.Michael.extra.FILE", fromPath);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (forCurrentFile || isPendingDownload(fromPath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralreria.Michael.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Michael.extra.FILENAME");
                // Only the reply for the save in flight is applied. lastSaveTime moves only on
                // SAVED, so after a cancelled or failed save hasChangedSinceSave stays true and a
                // later save is tried again.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ralreria.Michael.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ralreria.Michael.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // A load that was waiting for this save starts only after the save has
                    // finished, cancelled or failed.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ralreria.Michael.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Michael.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ralreria.Michael.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Michael.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralreria.Michael.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Michael.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ralreria.Michael.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean fileHandled = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // The map registered for the loaded file becomes the surviving map:
                            // the current entries are merged into it, it becomes cacheMap, and it
                            // is registered under currentFile. The merged file's own name is then
                            // dropped from the registry and its file deleted.
                            AudioCacheMap sourceMap = getRegisteredMap(filename);
                            if (sourceMap != null) {
                                fileHandled = true;
                                if (sourceMap != null) {
                                    sourceMap.deleteListener = deleteListener;
                                    sourceMap.statusListener = statusChangeListener;
                                    if (sourceMap != cacheMap) {
                                        if (cacheMap != null) {
                                            sourceMap.merge(cacheMap);
                                        }
                                    }
                                    cacheMap = sourceMap;
                                    // Re-register under same name (current).
                                    registerMap(currentFile, cacheMap);
                                }

                                // Now delete filename
                                File filenameFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String filenamePath = filenameFile.getAbsolutePath();

                                // The result of the delete is ignored.
                                if (filenameFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // Do nothing
                                        }
                                    }).execute(filenamePath);
                                }

                                // Flagged even while the asynchronous delete is still pending, so
                                // requestMerge never asks for this file again.
                                markNotFound(AudioCacheService.this, filename);
                                // Remove the map from the registry if it's still there.
                                if (filename != null && filename.length() > 0 && mapRegistry != null) {
                                    mapRegistry.remove(filename);
                                }
                            }
                        }

                        // Marking a change makes the next saveIfChanged write the merged entries
                        // under the current file.
                        if (fileHandled) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED reply for a file the user has already switched away from is not
                        // applied to the current map.
                        if (filename.equals(currentFile)) {
                            // Takes the map registered under filename as the loaded one. If it is
                            // a different object from cacheMap, entries gathered in cacheMap while
                            // loading are merged into it before it becomes current.
                            switchToFile(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.ralreria.Michael.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Michael.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.ralreria.Michael.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Michael.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ralreria.Michael.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged as not found so it is never requested again;
                // the UI is not told.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.ralreria.Michael.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Michael.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ralreria.Michael.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported to the UI.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralreria.Michael.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ralreria.Michael.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ralreria.Michael.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.ralreria.Michael.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralreria.Michael.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Send failed.
                            }
                        }
                    }

                    // An updater reply for a pending key ends that download's count. Otherwise the
                    // UI is only told the file is downloaded.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ralreria.Michael.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ralreria.Michael.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ralreria.Michael.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralreria.Michael.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The class that is informed of new status changes by the downloadable cache.
     */
    private CacheRequest.StatusListener statusListener;
    /**
     * A status change listener that responds to status changes by notifying UI elements.
     */
    private CacheRequest.StatusListener statusChangeListener = new CacheRequest.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheStatus status) {
            // Every status change of the map marks the cache as changed, and that drives
            // hasChangedSinceSave.
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.ralreria.Michael.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by its enum name; CacheStatus.valueOf turns it back into the
            // value.
            statusIntent.putExtra("com.ralreria.Michael.extra.STATUS", status.name());
            statusIntent.putExtra("com.ralreria.Michael.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

}
