/*
 * Robolectric tests that drive AudioService through the Audio361855, Audio361856 and Audio361857
 * screens. They use PlaybackScreensTest's helpers to open screens, tap rows, click views and
 * advance time. Before each test a ShadowMediaPlayer decoder reports 5000 ms tracks, and the error
 * broadcasts the service sends are collected in a list. The tests check playback sources, repeat
 * and shuffle order, focus handling, error skipping, and how a reloaded or switched playlist keeps
 * its current track.
 */
package com.ralreria.Michael;

import static com.ralreria.Michael.PlaybackScreensTest.click;
import static com.ralreria.Michael.PlaybackScreensTest.elapse;
import static com.ralreria.Michael.PlaybackScreensTest.open;
import static com.ralreria.Michael.PlaybackScreensTest.playing;
import static com.ralreria.Michael.PlaybackScreensTest.service;
import static com.ralreria.Michael.PlaybackScreensTest.tap;
import static com.ralreria.Michael.PlaybackScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Job 12, AudioService as the screens drive it, and the rules it plays by.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * URL of the remote track in row 3 of Audio361855; tests compare data sources and cache
     * entries against it.
     */
    private static final String OCEAN = "http://localhost:8361/audio/ocean_waves.mp3";

    /**
     * Error messages from the service's error broadcasts, in arrival order; a test clears the list
     * when it needs a fresh count.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void decoder() {
        // Every data source decodes as a 5000 ms track, so advancing 5100 ms finishes one track; a
        // test may replace this provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter("com.ralreria.Michael.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers on Host's broadcasts object for error broadcasts in the default category and
        // keeps each message extra.
        Host.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.ralreria.Michael.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * The shadow of the application's audio manager, which records focus requests and
     * abandonments.
     */
    private static ShadowAudioManager audio() {
        return shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * The data source last set on the service's media player.
     */
    private static DataSource source() {
        return shadowOf(service().player).getDataSource();
    }

    /**
     * Text of the service's last foreground notification, which the tests expect to be the playing
     * track's title.
     */
    private static String notification() {
        return shadowOf(shadowOf(service()).getLastForegroundNotification()).getContentText().toString();
    }

    @Test
    public void playsAssetsUrlsAndDownloadedCopies() throws IOException {
        Activity screen = open(Audio361855.class);
        // Row 0 plays without streaming, and the service requests audio focus with its own request
        // object.
        tap(screen, 0);
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        assertEquals("Morning Birds", notification());
        assertEquals(service().getFocusRequest(), audio().getLastAudioFocusRequest().audioFocusRequest);

        // Row 3 has no cached copy yet, so the player streams straight from the URL.
        tap(screen, 3);
        assertEquals(DataSource.toDataSource(OCEAN), source());
        assertTrue(service().isStreaming());
        assertEquals("Ocean Waves", notification());

        // A map with a one-byte copy marked downloaded is registered under the common cache file
        // name, so the service should play the copy instead of the URL.
        AudioCacheMap cache = new AudioCacheMap(null);
        File copy = new File(cache.getCacheDirectory(), "ocean_waves.mp3");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[1]);
        cache.setPath(OCEAN, copy.getPath());
        cache.setDownloaded(OCEAN, true);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        try {
            // Row 2 is played in between so that row 3 starts anew after the copy is registered.
            tap(screen, 2);
            tap(screen, 3);
            assertEquals(DataSource.toDataSource(copy.getPath()), source());
            assertFalse(service().isStreaming());
        } finally {
            // Unregisters the map even if an assertion fails, so later tests see no copy.
            AudioCacheService.registerMap("audio_cache.dat", null);
        }

        // Pausing must abandon the same focus request that playback made.
        click(screen, R.id.pause);
        assertEquals(service().getFocusRequest(), audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void completionAdvancesByRepeatAndShuffle() {
        Activity screen = open(Audio361855.class);
        tap(screen, 2);
        // 5100 ms runs past the 5000 ms track, so row 2 ends and row 3 plays; with repeat off, the
        // next completion stops the service.
        elapse(5100);
        assertEquals("Ocean Waves", playing());
        elapse(5100);
        assertTrue("repeat off stops after the last track", service().isStopped());

        // One click repeats the current track, so row 1 restarts and is about 100 ms in after 5100
        // ms.
        click(screen, R.id.indicator_repeat);
        tap(screen, 1);
        elapse(5100);
        assertEquals("Rain on the Roof", playing());
        assertEquals(100, service().getCurrentPosition(), 100);

        // A second click repeats the list, so completing row 3 wraps to row 0.
        click(screen, R.id.indicator_repeat);
        tap(screen, 3);
        elapse(5100);
        assertEquals("Morning Birds", playing());

        // A third click turns repeat off; with shuffle on, four completions play each of the four
        // tracks once and then stop.
        click(screen, R.id.indicator_repeat);
        tap(screen, 1);
        click(screen, R.id.indicator_shuffle);
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            played.add(playing());
            elapse(5100);
        }
        assertEquals(4, played.size());
        assertTrue(service().isStopped());
    }

    @Test
    public void unplayableTracksAreReportedAndSkippedUntilAllFailed() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(5000, 0);
        broken.scheduleErrorAtOffset(1000, 1, -1004);
        // Only the remote URL gets a decoder that fails 1000 ms in; every other source plays
        // normally.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(OCEAN))
                ? broken : new ShadowMediaPlayer.MediaInfo(5000, 0));
        Activity screen = open(Audio361855.class);
        tap(screen, 3);
        elapse(1100);
        // The failed track is reported once, and playback moves on and wraps to the first track.
        assertEquals("[Unable to play Ocean Waves]", errors.toString());
        assertEquals("Morning Birds", playing());
        assertTrue(service().isPlaying());

        // No source opens: each track is tried once, then playback stops with the last error shown.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        errors.clear();
        tap(screen, 1);
        // Four errors, one per track, show that each row is tried exactly once before playback
        // stops.
        assertEquals(4, errors.size());
        assertTrue(service().isStopped());
        assertEquals("Unable to play Morning Birds", text(screen, R.id.track_title));
    }

    /** The screen's refresh handler re-expands the list; 55 and 56 offer it only for feed lists. */
    private static void refresh(Activity screen) {
        // Inflates the options menu into a MenuBuilder so its refresh item can be passed to the
        // screen's handler; started services are then run so the reload reaches AudioService.
        Menu menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        Host.runStartedServices();
    }

    /**
     * Plays a row and lets 1000 ms pass, then refreshes. It checks that the service holds a new
     * Playlist object but kept the index, title and position, and that completion still advances
     * to the next title.
     */
    private static void reloadKeepsTrack(Class<? extends Activity> type, int row, String title, String next) {
        Activity screen = open(type);
        tap(screen, row);
        Playlist before = service().getPlaylist();
        elapse(1000);
        refresh(screen);
        // A new playlist instance shows that the refresh replaced the list rather than leaving it
        // untouched.
        assertNotSame(before, service().getPlaylist());
        assertEquals(row, service().getPlaylist().getCurrentIndex());
        assertEquals(title, playing());
        assertEquals(1000, service().getCurrentPosition(), 100);
        // Because playback resumed at about 1000 ms, 4100 ms more ends the 5000 ms track.
        elapse(4100);
        assertEquals(next, playing());
    }

    @Test
    public void mergePlaylistsKeepsThePlayingTrack() {
        reloadKeepsTrack(Audio361855.class, 1, "Rain on the Roof", "Church Bell");
    }

    @Test
    public void syncServicePlaylistKeepsThePlayingTrack() {
        reloadKeepsTrack(Audio361856.class, 2, "Typewriter", "Thunder");
    }

    @Test
    public void expandedFeedKeepsThePlayingTrack() {
        reloadKeepsTrack(Audio361857.class, 1, "Episode 1", "Episode 2");
    }

    @Test
    public void focusLossPausesAndATransientOneResumes() {
        Activity screen = open(Audio361855.class);
        tap(screen, 0);
        AudioManager.OnAudioFocusChangeListener system = audio().getLastAudioFocusRequest().listener;
        // A loss that allows ducking lowers the volume to about 0.2 instead of pausing.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, shadowOf(service().player).getLeftVolume(), 0.01f);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // After idling, the pause must show both in the service and in the screen's visible play
        // button.
        Host.idle();
        assertTrue(service().isPaused());
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Gain after a transient loss resumes playback at full volume.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service().isPlaying());
        assertEquals(1f, shadowOf(service().player).getLeftVolume(), 0.01f);

        // After a lasting loss, a later gain must not resume playback.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue("a lasting loss waits for the user", service().isPaused());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManager() throws PendingIntent.CanceledException {
        // Audio361857 is opened first and the service is then left playing Audio361855, so the
        // PLAY intent must switch playlists.
        open(Audio361857.class);
        Activity screen = open(Audio361855.class);
        tap(screen, 0);

        Context context = RuntimeEnvironment.getApplication();
        // The PLAY intent names another playlist by id and carries its manager's action prefix and
        // a pending load intent for its saved JSON, so the service can load that list before
        // playing row 2.
        Intent play = new Intent("com.ralreria.Michael.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.ralreria.Michael.extra.TRACK_INDEX", 2)
                .putExtra("com.ralreria.Michael.extra.PLAYLIST_ID", Audio361857.class.getName())
                .putExtra("com.ralreria.Michael.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio361857_PlaylistManager.getActionPrefix())
                .putExtra("com.ralreria.Michael.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio361857_PlaylistManager.buildLoadIntent(context, "Audio361857_playlist.json"), 0));
        PendingIntent.getService(context, 2, play, 0).send();
        Host.runStartedServices();
        // Row 2 of the feed's list is Episode 2, and the service's playlist id now names
        // Audio361857.
        assertEquals("Episode 2", playing());
        assertEquals(Audio361857.class.getName(), service().getPlaylist().id);
    }
}
