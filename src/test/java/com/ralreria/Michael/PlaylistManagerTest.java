/*
 * Exercises the three playlist manager services through the intents the screens send, checking
 * what they broadcast and store. Loads read a JSON playlist from the app's files directory and are
 * judged against a maximum age, while expansions fetch the podcast feed from the remote server,
 * whose folder each test can swap through Host.remote. Most tests deliver intents through
 * Host.runStartedServices; the cancel tests build a manager directly so they control when its
 * worker looper runs. Listeners collect the broadcasts, and said turns them into action and status
 * text.
 */
package com.ralreria.Michael;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * The playlist managers as the screens use them: loading within the maximum age, expanding the
 * feed, saving, refreshing, cancelling, and their broadcasts reaching the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the tests put on the managers' intents or read from their
     * broadcasts, such as STATUS.
     */
    private static final String EXTRA = "com.ralreria.Michael.PlaylistManager.extra.";
    /**
     * 24 * 60 * 60 * 1000 milliseconds, the maximum age used by the load test.
     */
    private static final long DAY = 86400000L;
    /**
     * The three managers, looped over so each check holds for every one of them.
     */
    private static final Class<?>[] MANAGERS = {Audio361855_PlaylistManager.class, Audio361856_PlaylistManager.class,
            Audio361857_PlaylistManager.class};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Context for files and preferences; getFileStreamPath and openFileOutput both resolve to its
     * files directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void restoreRemote() {
        // The server is static and survives tests; switching it back to stubs/media keeps a
        // swapped or stopped folder from leaking into the next test.
        Host.remote();
    }

    /** A media folder for the remote stand-in whose podcast holds these files (none: no podcast). */
    private File media(String... podcast) throws Exception {
        // A fresh temporary folder on every call; the rule deletes it after the test.
        File root = folder.newFolder();
        for (String name : podcast) {
            // Files go under podcast/, created on first use, and each holds a short UTF-8 text.
            File file = new File(root, "podcast/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("Notes of " + name).getBytes(StandardCharsets.UTF_8));
        }
        return root;
    }

    private static String[] rows(Activity screen) {
        android.support.v7.widget.RecyclerView recycler = Host.layout(screen);
        // Only the rows laid out in Host.layout's fixed frame are read.
        String[] rows = new String[recycler.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
        }
        return rows;
    }

    private List<Intent> listen(String prefix) {
        // Broadcast actions are the manager's prefix, then broadcast., then a name, such as
        // PLAYLIST_LOADED.
        String b = prefix + "broadcast.";
        return Host.listen(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED",
                b + "PLAYLIST_SAVED", b + "ERROR");
    }

    /** What the manager broadcast since the last call: action and status. */
    private static String said(List<Intent> heard) {
        StringBuilder text = new StringBuilder();
        for (Intent intent : heard) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the part after the last dot; for example a PLAYLIST_NOT_LOADED broadcast with
            // STATUS NOT_FOUND gives PLAYLIST_NOT_LOADED NOT_FOUND, and several are joined by
            // commas.
            text.append(text.length() > 0 ? ", " : "").append(action.substring(action.lastIndexOf('.') + 1))
                    .append(status != null ? " " + status : "");
        }
        // Cleared so the next call reports only later broadcasts.
        heard.clear();
        return text.toString();
    }

    /** Sets the saved time of a playlist file. */
    private void stamp(String file, long timestamp) throws Exception {
        // Only the timestamp key is replaced; the other keys of the saved playlist are kept.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path(file)), StandardCharsets.UTF_8));
        Files.write(path(file), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    private java.nio.file.Path path(String file) {
        // The file under the application's files directory, where openFileOutput also writes.
        return app.getFileStreamPath(file).toPath();
    }

    private static Looper worker(IntentService service) throws Exception {
        // IntentService keeps its worker looper in the private mServiceLooper field; the cancel
        // tests pause and idle it through its shadow.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return (Looper) field.get(service);
    }

    private Intent intent(Class<?> manager, String action) {
        // For example Audio361855_PlaylistManager gives
        // com.ralreria.Michael.Audio361855.PlaylistManager.action.LOAD, addressed explicitly to
        // that class.
        return new Intent("com.ralreria.Michael." + manager.getSimpleName().replace('_', '.') + ".action." + action,
                null, app, manager);
    }

    @Test
    public void audio361857ShowsItsSavedListWhileItIsFresh() throws Exception {
        Host.remote();
        // The first launch, with the default media, builds the playlist and saves its file.
        ActivityController<Audio361857> first = Host.launch(Audio361857.class);
        Host.runStartedServices();
        first.pause().stop().destroy();
        Host.runStartedServices();
        // The feed now lists only episode_9.mp3, so a fetch would change the rows.
        Host.remote(media("episode_9.mp3"));

        Audio361857 screen = Host.launch(Audio361857.class).get();
        Host.runStartedServices();

        // The three saved rows show, so the second launch used its fresh file rather than the
        // feed.
        assertEquals(Arrays.asList("Welcome", "Episode 1", "Episode 2"), Arrays.asList(rows(screen)));
        assertEquals(PlaylistStatus.SAVED, Audio361857_PlaylistManager.getStatus(screen));
    }

    @Test
    public void audio361857RefreshFetchesTheFeedAgainUnderASpinner() throws Exception {
        Host.remote();
        Audio361857 screen = Host.launch(Audio361857.class).get();
        Host.runStartedServices();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();

        Host.remote(media("episode_9.mp3", "episode_9_notes.txt"));
        // The spinner is the refresh item's expanded action view; it stays until the manager's
        // work has run.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        Host.runStartedServices();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        // Only the .mp3 becomes a row after Welcome; the notes file adds none.
        assertEquals(Arrays.asList("Welcome", "Episode 9"), Arrays.asList(rows(screen)));

        // The podcast is gone: the feed answers 404.
        Host.remote(media());
        // The failing refresh must still collapse the spinner and keep the rows of the last
        // success.
        menu.performIdentifierAction(R.id.refresh, 0);
        Host.runStartedServices();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio361857_PlaylistManager.getStatus(screen));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Welcome", "Episode 9"), Arrays.asList(rows(screen)));
    }

    /** Without a saved file the screen has its list expanded and saved; then it adopts the loaded one. */
    private void answersItsScreen(Activity screen, Intent load, Supplier<Playlist> current) {
        // These screens have no refresh item.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        PlaylistAdapter adapter = (PlaylistAdapter) Host.layout(screen).getAdapter();
        // Preferences are named by the action up to .action., for example
        // com.ralreria.Michael.Audio361855.PlaylistManager.
        String prefs = load.getAction().substring(0, load.getAction().indexOf(".action."));
        // Two runs: each load must produce a new Playlist instance that the adapter shows, and
        // must leave STATUS as SAVED.
        for (int run = 0; run < 2; run++) {
            Playlist before = current.get();
            screen.startService(load);
            Host.runStartedServices();
            assertNotSame(before, current.get());
            assertSame(current.get().getTrack(0), adapter.getItem(0));
            assertEquals("SAVED", app.getSharedPreferences(prefs, 0).getString("STATUS", null));
        }
    }

    @Test
    public void audio361855And56AreAnsweredByTheirManagers() {
        Audio361855 screen55 = Host.launch(Audio361855.class).get();
        answersItsScreen(screen55, Audio361855_PlaylistManager.buildLoadIntent(screen55, "Audio361855_playlist.json"),
                Audio361855_PlaylistManager::getCurrentPlaylist);
        Audio361856 screen56 = Host.launch(Audio361856.class).get();
        answersItsScreen(screen56, Audio361856_PlaylistManager.buildLoadIntent(screen56, "Audio361856_playlist.json"),
                Audio361856_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void loadKeepsToTheMaximumAge() throws Exception {
        // One asset track, enough for a valid saved list.
        Playlist saved = new Playlist.PlaylistExpander("screen", "folder")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"ASSET"})
                .build();
        for (Class<?> manager : MANAGERS) {
            String prefix = "com.ralreria.Michael." + manager.getSimpleName().replace('_', '.') + ".";
            // The preferences name is the prefix without its trailing dot.
            String prefs = prefix.substring(0, prefix.length() - 1);
            // Listeners of earlier managers stay registered but match other actions, so heard
            // collects only this manager's broadcasts.
            List<Intent> heard = listen(prefix);
            String file = manager.getSimpleName() + ".json";
            Intent load = intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);

            app.startService(load);
            Host.runStartedServices();
            // No file yet gives NOT_FOUND.
            assertEquals(manager.getSimpleName(), "PLAYLIST_NOT_LOADED NOT_FOUND", said(heard));

            new Playlist.PlaylistLoader(saved).write(app, file);
            // Saved DAY / 24, one hour, ago, well inside one day, so the list loads and the status
            // is FRESH.
            stamp(file, System.currentTimeMillis() - DAY / 24);
            app.startService(load);
            Host.runStartedServices();
            assertEquals(manager.getSimpleName(), "PLAYLIST_LOADED", said(heard));
            assertEquals("FRESH", app.getSharedPreferences(prefs, 0).getString("STATUS", null));

            // Two days old exceeds the one-day limit: the list is not loaded and the status is
            // STALE.
            stamp(file, System.currentTimeMillis() - 2 * DAY);
            app.startService(load);
            Host.runStartedServices();
            assertEquals(manager.getSimpleName(), "PLAYLIST_NOT_LOADED STALE", said(heard));
            assertEquals("STALE", app.getSharedPreferences(prefs, 0).getString("STATUS", null));

            // Replaced by text that is not JSON.
            try (FileOutputStream out = app.openFileOutput(file, 0)) {
                out.write("<playlist/>".getBytes(StandardCharsets.UTF_8));
            }
            app.startService(load);
            Host.runStartedServices();
            assertEquals(manager.getSimpleName(), "PLAYLIST_NOT_LOADED ERROR_LOADING", said(heard));

            // It reads as a playlist, but its track has no address, so the list cannot be built.
            Files.write(path(file), ("{\"timestamp\":" + System.currentTimeMillis() + ",\"tracks\":[{}]}")
                    .getBytes(StandardCharsets.UTF_8));
            app.startService(load);
            Host.runStartedServices();
            assertEquals(manager.getSimpleName(), "PLAYLIST_NOT_LOADED ERROR_LOADING", said(heard));
        }
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        // An empty playlist saved once and shared by every manager's load.
        Playlist current = new Playlist.PlaylistExpander("screen", "folder").build();
        new Playlist.PlaylistLoader(current).write(app, "saved.json");
        for (Class<?> manager : MANAGERS) {
            List<Intent> heard = listen("com.ralreria.Michael." + manager.getSimpleName().replace('_', '.') + ".");
            // Built directly rather than through Host, so onStartCommand reaches it while its
            // worker is paused.
            IntentService service = Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
            // With the worker paused, LOAD stays queued and CANCEL arrives before the load runs.
            shadowOf(worker(service)).pause();

            service.onStartCommand(intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "saved.json"), 0, 1);
            service.onStartCommand(intent(manager, "CANCEL"), 0, 2);
            // Idling the worker runs the queued work; Host.idle then delivers the broadcasts on
            // the main looper.
            shadowOf(worker(service)).idle();
            Host.idle();

            assertEquals(manager.getSimpleName(), "ERROR CANCELLED_LOADING", said(heard));
        }
    }

    @Test
    public void cancelStopsAnExpansionWhileItFetchesTheFeed() throws Exception {
        Playlist current = new Playlist.PlaylistExpander("screen", "folder").build();
        // Every manager starts with the same empty current playlist.
        Audio361855_PlaylistManager.setCurrentPlaylist(current);
        Audio361856_PlaylistManager.setCurrentPlaylist(current);
        Audio361857_PlaylistManager.setCurrentPlaylist(current);
        // The server is stopped so this test can hold the port itself; @After restarts it.
        Host.remote(null);
        for (Class<?> manager : MANAGERS) {
            List<Intent> heard = listen("com.ralreria.Michael." + manager.getSimpleName().replace('_', '.') + ".");
            IntentService service = Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
            Socket fetch;
            // A bare socket on the port the feed is fetched from: it accepts the connection but
            // never answers, so the fetch stays in progress.
            try (ServerSocket feedHost = new ServerSocket(8361)) {
                // Every manager expands Audio361857's arrays.
                service.onStartCommand(intent(manager, "EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio361857_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio361857_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio361857_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio361857_track_types), 0, 1);
                // Returns once the manager's worker has connected, so CANCEL below arrives
                // mid-fetch.
                fetch = feedHost.accept();
                service.onStartCommand(intent(manager, "CANCEL"), 0, 2);
            }
            // Closing both sockets ends the stalled fetch so the worker can finish.
            fetch.close();
            shadowOf(worker(service)).idle();
            Host.idle();

            assertEquals(manager.getSimpleName(), "ERROR CANCELLED_EXPANDING", said(heard));
        }
    }

    @Test
    public void aRefreshEndedAfterItsScreenClosedReachesThePlayer() throws Exception {
        // This class has no @Before hook, so media durations are set here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<Audio361857> screen = PlaybackScreensTest.open(Audio361857.class,
                Host.launcherIntent(Audio361857.class));
        // Row 0, Welcome, starts playing.
        PlaybackScreensTest.tap(screen.get(), 0);
        Host.remote(media("episode_9.mp3"));
        ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The screen is gone before the refresh is handled.
        screen.pause().stop().destroy();
        // The refresh runs now, with no screen left to receive its result.
        Host.runStartedServices();
        Host.idle();

        Playlist playing = PlaybackScreensTest.service().getPlaylist();
        // The player took over the manager's new list on its own and still plays Welcome.
        assertSame(Audio361857_PlaylistManager.getCurrentPlaylist(), playing);
        assertEquals(Arrays.asList("Welcome", "Episode 9"), Arrays.asList(playing.getTrack(0).title, playing.getTrack(1).title));
        assertEquals("Welcome", PlaybackScreensTest.playing());
    }
}
