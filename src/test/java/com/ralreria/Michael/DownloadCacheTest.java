/*
 * Robolectric tests of the download cache as the three screens and AudioCacheService use it. Each
 * test clears AudioCacheService's static map registry before and after, calls Host's remote setup,
 * mounts external storage, runs AsyncTasks inline and gives every media source a 1000 ms decoder.
 * Helpers build row context menus, read row status text, listen for cache broadcasts and write
 * empty local copies into a cache map. The tests then follow URLs through download, play, delete,
 * error, cancellation, notification updates and cache-file merging.
 */
package com.ralreria.Michael;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The download cache: the screens' row menus and row states, AudioCacheService with FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater against the remote stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Package prefix shared by the action, extra and broadcast names built below.
     */
    private static final String X = "com.ralreria.Michael.";
    private static final String OCEAN = "http://localhost:8361/audio/ocean_waves.mp3";
    private static final String THUNDER = "http://localhost:8361/audio/thunder.mp3";
    private static final String EPISODE = "http://localhost:8361/podcast/episode_2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void forgetEarlierMaps() {
        // The registry is static and would carry the cache maps of one test into the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "mapRegistry", null);
    }

    @Before
    public void setUp() {
        Host.remote();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their work finishes inside the call
        // that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static MenuItem menuItem(Activity activity, int row, int title) {
        // Builds the row's context menu and finds an item by its visible title, returning null
        // when the row does not offer it; tests rely on null to assert that an option is absent.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        Host.layout(activity).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static String rowStatus(Activity activity, int row) {
        // Reads the row_status text of one row in the screen's list layout.
        return ((TextView) Host.layout(activity).getChildAt(row).findViewById(R.id.row_status)).getText().toString();
    }

    private List<Intent> listen(String broadcast) {
        // Collects broadcasts whose action is the package prefix, then "AudioCache.broadcast.",
        // then the given name.
        return Host.listen(X + "AudioCache.broadcast." + broadcast);
    }

    private Notification downloadNotification() {
        // The download notification, or null when it was never shown or has been removed.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /** The cache service on the common file, as a screen's connection leaves it. */
    private static AudioCacheService cache() {
        AudioCacheService cache = Host.bindable(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        Host.runStartedServices();
        return cache;
    }

    /** An empty local copy of the URL where the cache puts its download. */
    private static File copyOf(AudioCacheMap map, String url) throws Exception {
        // The copy goes where the map would put a download of the URL, and the map records that
        // path, so the cache resolves the URL to this file.
        File copy = new File(map.getTargetPath(url));
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        map.setPath(url, copy.getPath());
        return copy;
    }

    /** Job 9: the row menu downloads and plays the remote track, then deletes the download. */
    private static void downloadPlayAndDelete(Class<? extends Activity> screen, int row, String url) {
        Activity activity = Host.launch(screen).get();
        Host.runStartedServices();
        // Before any download the row offers no delete, and row 0 offers no download at all.
        assertNull(menuItem(activity, row, R.string.audio_context_menu_delete_download));
        assertNull(menuItem(activity, 0, R.string.audio_context_menu_download));
        activity.onContextItemSelected(menuItem(activity, row, R.string.audio_context_menu_download_and_play));
        Host.runStartedServices();

        AudioService player = Host.bindable(AudioService.class);
        File copy = new File(Host.bindable(AudioCacheService.class).getFilePath(url));
        // A non-empty file at the cache's path shows the bytes were fetched, and the player plays
        // that URL's item from the file rather than streaming it.
        assertTrue(copy.length() > 0);
        assertEquals(url, player.getCurrentItem().uri);
        assertTrue(player.isPlaying() && !player.isStreaming());
        // While the track plays, its row offers pause and row 1 offers play now.
        assertNotNull(menuItem(activity, row, R.string.audio_context_menu_pause));
        assertNotNull(menuItem(activity, 1, R.string.audio_context_menu_play_now));

        // Deleting removes the file once idle and brings back the download option.
        activity.onContextItemSelected(menuItem(activity, row, R.string.audio_context_menu_delete_download));
        Host.idle();
        assertFalse(copy.exists());
        assertNotNull(menuItem(activity, row, R.string.audio_context_menu_download));
    }

    /** While the service holds another screen's list, download and play loads this screen's saved list first. */
    @Test
    public void downloadAndPlayBringsTheScreensListToTheService() {
        // Starting playback from Audio361856's row 1 first puts that screen's list into the
        // service.
        Host.layout(Host.launch(Audio361856.class).get()).getChildAt(1).performClick();
        Host.runStartedServices();
        Activity activity = Host.launch(Audio361855.class).get();
        Host.runStartedServices();
        activity.onContextItemSelected(menuItem(activity, 3, R.string.audio_context_menu_download_and_play));
        Host.runStartedServices();
        AudioService player = Host.bindable(AudioService.class);
        // The service switched to this screen's playlist and plays the downloaded URL.
        assertEquals(Audio361855.class.getName(), player.getPlaylist().id);
        assertEquals(OCEAN, player.getCurrentItem().uri);
    }

    @Test
    public void audio361855DownloadsPlaysAndDeletes() {
        downloadPlayAndDelete(Audio361855.class, 3, OCEAN);
    }

    @Test
    public void audio361856DownloadsPlaysAndDeletes() {
        downloadPlayAndDelete(Audio361856.class, 3, THUNDER);
    }

    @Test
    public void audio361857DownloadsPlaysAndDeletes() {
        downloadPlayAndDelete(Audio361857.class, 2, EPISODE);
    }

    /** Job 10: a finished download in the loaded cache file shows as downloaded while its file is there. */
    private static void rowFollowsItsFile(Class<? extends Activity> screen, int row, String url) throws Exception {
        AudioCacheMap common = new AudioCacheMap(null);
        File copy = copyOf(common, url);
        // A DOWNLOADED entry whose file exists, saved to the common cache file, should make the
        // row read Downloaded.
        common.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheSaver.save(RuntimeEnvironment.getApplication(), "audio_cache.dat", common);
        ActivityController<? extends Activity> controller = Host.launch(screen);
        Host.runStartedServices();
        assertEquals("Downloaded", rowStatus(controller.get(), row));

        // With the file deleted, a stop and start of the screen must leave the row status empty.
        copy.delete();
        controller.stop().start();
        Host.idle();
        assertEquals("", rowStatus(controller.get(), row));
    }

    @Test
    public void audio361855RowFollowsItsFile() throws Exception {
        rowFollowsItsFile(Audio361855.class, 3, OCEAN);
    }

    @Test
    public void audio361856RowFollowsItsFile() throws Exception {
        rowFollowsItsFile(Audio361856.class, 3, THUNDER);
    }

    @Test
    public void audio361857RowFollowsItsFile() throws Exception {
        rowFollowsItsFile(Audio361857.class, 2, EPISODE);
    }

    /** Job 15: DOWNLOAD fetches the file, records and saves it and sends the autoplay intent; DELETE removes it. */
    @Test
    public void downloadAndDeleteIntents() throws Exception {
        AudioCacheService cache = cache();
        // Pending broadcast the service is expected to send once the autoplay download is done.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", OCEAN).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", autoplay));
        Host.runStartedServices();

        File copy = new File(cache.getFilePath(OCEAN));
        // The downloaded bytes must match stubs/media/audio/ocean_waves.mp3 byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/audio/ocean_waves.mp3").toPath()),
                Files.readAllBytes(copy.toPath()));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Loading the cache file again shows the download was saved to disk, not only held in
        // memory.
        assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isDownloaded(OCEAN));

        app.startService(new Intent(X + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", OCEAN));
        Host.runStartedServices();
        assertFalse(copy.exists());
        assertFalse(cache.isDownloaded(OCEAN));
    }

    @Test
    public void fileAlreadyInCacheIsNotFetchedAgain() {
        AudioCacheService cache = cache();
        cache.download(OCEAN);
        Host.runStartedServices();
        // The listener is registered after the first download, so only the second request's
        // broadcast is caught.
        List<Intent> ready = listen("ALREADY_IN_CACHE");

        // A second download of a downloaded URL returns true at once and only broadcasts
        // ALREADY_IN_CACHE with the file's path; it starts no service and shows no notification.
        assertTrue(cache.download(OCEAN));
        Host.idle();
        assertEquals(cache.getFilePath(OCEAN), ready.get(0).getStringExtra(X + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() {
        AudioCacheService cache = cache();
        List<Intent> errors = listen("ERROR");
        String page = "http://localhost:8361/7.html";
        String missing = "http://localhost:8361/audio/missing.mp3";
        // Both requests fail, the HTML page by its content type and the missing file by its HTTP
        // status, and the errors arrive in request order.
        cache.download(page);
        cache.download(missing);
        Host.runStartedServices();

        assertEquals(page, errors.get(0).getStringExtra(X + "extra.FILE"));
        assertEquals("Not an audio file: text/html", errors.get(0).getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals(missing, errors.get(1).getStringExtra(X + "extra.FILE"));
        assertEquals("Download failed: 404 Not Found", errors.get(1).getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(missing).status);
        // A refused content type leaves no file at the path the download would have used.
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        AudioCacheService cache = cache();
        // Download and cancel each start FileDownloader, and the two intents are taken below in
        // that order.
        cache.download(OCEAN);
        cache.cancelDownload(OCEAN);
        // Both requests reach the downloader before its worker takes the first, as when it is busy.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The downloader's worker looper is read by reflection and paused, so both start commands
        // queue before either is handled.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper"));
        worker.pause();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        worker.idle();
        Host.idle();

        // The queued cancel takes effect: the item is CANCELLED, and no file or notification is
        // left.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(OCEAN).status);
        assertFalse(new File(cache.getFilePath(OCEAN)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void notificationEndsWithTheLastDownload() {
        AudioCacheService cache = cache();
        List<Boolean> shown = new ArrayList<>();
        IntentFilter filter = new IntentFilter(X + "AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // At each DOWNLOADED broadcast, records whether the download notification still exists.
        Host.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(downloadNotification() != null);
            }
        }, filter);
        cache.download(OCEAN);
        cache.download(THUNDER);
        Host.runStartedServices();
        // The notification is still shown while the second download is pending and is gone once
        // the last one finishes.
        assertEquals(Arrays.asList(true, false), shown);
    }

    @Test
    public void aQueuedDownloadStartsWithoutTheLastOnesProgress() {
        AudioCacheService cache = cache();
        cache.download(OCEAN);
        Host.runStartedServices();
        // The second download is requested after the first has finished and without running
        // services, so the notification shows it as queued.
        cache.download(THUNDER);
        Bundle queued = downloadNotification().extras;
        // A queued download shows indeterminate progress with a max of 0 instead of the finished
        // download's values.
        assertTrue(queued.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals(0, queued.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void screensOldCacheFileIsMergedOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        copyOf(old, OCEAN);
        // The old per-screen file Audio361855_cache.dat records OCEAN as downloaded.
        old.setDownloaded(OCEAN, true);
        AudioCacheSaver.save(app, "Audio361855_cache.dat", old);
        ActivityController<Audio361855> controller = Host.launch(Audio361855.class);
        Host.runStartedServices();
        assertTrue(Host.bindable(AudioCacheService.class).isDownloaded(OCEAN));
        // Opening the screen merges the old file into the common cache and deletes it.
        assertFalse(app.getFileStreamPath("Audio361855_cache.dat").exists());
        assertEquals("Downloaded", rowStatus(controller.get(), 3));

        controller.stop().start();
        Host.idle();
        // After a restart no started service carries the merge-and-delete extra, so the merge
        // happens only once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(intent.hasExtra(X + "extra.MERGE_AND_DELETE"));
        }
    }

    @Test
    public void downloadForAnEarlierFileIsMarkedInThatFile() throws Exception {
        AudioCacheService cache = Host.bindable(AudioCacheService.class);
        List<Intent> downloaded = listen("DOWNLOADED");
        // The download is requested while earlier.dat is current, and the current file changes
        // before the download runs.
        cache.setCurrentFile("earlier.dat");
        cache.download(OCEAN);
        cache.setCurrentFile("audio_cache.dat");
        Host.runStartedServices();

        // The download is recorded in earlier.dat, not in the file that is now current, and the
        // DOWNLOADED broadcast still names the URL.
        assertTrue(AudioCacheLoader.load(app, "earlier.dat").isDownloaded(OCEAN));
        assertFalse(cache.isDownloaded(OCEAN));
        assertEquals(OCEAN, downloaded.get(0).getStringExtra(X + "extra.FROM_URI"));
        assertNull(downloadNotification());
    }
}
