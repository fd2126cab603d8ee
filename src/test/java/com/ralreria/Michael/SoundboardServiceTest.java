/*
 * Starts SoundboardService with real start intents and checks playback state, the current item,
 * the foreground notification and audio focus. Each intent is built from an action-name suffix and
 * an optional data URI. start() gives every media source a fixed duration so the shadow player can
 * prepare and play. It binds the service through Host.bindable, so the assertions read the same
 * instance the start intents reach. Several tests chain sends, because actions such as
 * PLAY_IF_PAUSED or a focus retry depend on the state the previous send left behind.
 */
package com.ralreria.Michael;

import static com.ralreria.Michael.PlaybackScreensTest.elapse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 13: SoundboardService started with each of its actions, as a soundboard screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Sound URIs are relative paths in the same layout as the app's asset folders, e.g. FOLDER
     * plus church_bell.mp3.
     */
    private static final String FOLDER = "Audio361855/playlist_828751_633959_361855/";
    private static final String BELL = FOLDER + "church_bell.mp3";

    private SoundboardService board;

    @Before
    public void start() {
        // Duration 5000 ms and preparation delay 0, so prepare completes at once and elapse(2000)
        // leaves playback mid-track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        board = Host.bindable(SoundboardService.class);
    }

    /** Starts the service with the action, and the sound it names (null for none). */
    private static void send(String action, String sound) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.ralreria.Michael.soundboard.action." + action,
                sound != null ? Uri.parse(sound) : null, context, SoundboardService.class);
        // Every start carries the title extra, which the notification text shows, e.g. Sound
        // (playing).
        context.startService(intent.putExtra("com.ralreria.Michael.extra.TITLE", "Sound"));
        Host.runStartedServices();
    }

    private static ShadowAudioManager audio() {
        return shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playPlaysTheNamedSoundAndRestartsItWhenPlaying() {
        send("PLAY", BELL);
        assertTrue(board.isPlaying());
        assertEquals(BELL, board.getCurrentItem().uri);
        assertEquals("Sound (playing)",
                shadowOf(shadowOf(board).getLastForegroundNotification()).getContentText().toString());
        elapse(2000);
        // A second PLAY of the same sound after 2000 ms restarts it, so the position is back
        // within 100 ms of 0.
        send("PLAY", BELL);
        assertEquals(0, board.getCurrentPosition(), 100);
        send("PLAY", FOLDER + "rain_on_roof.mp3");
        assertEquals(FOLDER + "rain_on_roof.mp3", board.getCurrentItem().uri);
    }

    @Test
    public void pausePausesThePlayer() {
        send("PLAY", BELL);
        send("PAUSE", null);
        assertTrue(board.isPaused());
    }

    @Test
    public void stopStopsThePlayer() {
        send("PLAY", BELL);
        send("STOP", null);
        assertTrue(board.isStopped());
        assertNull(shadowOf(board).getLastForegroundNotification());
    }

    @Test
    public void skipAndRewindMoveThroughAGivenList() {
        Playlist.PlaylistExpander sounds = new Playlist.PlaylistExpander(board);
        // The folder without its trailing slash.
        sounds.path = FOLDER.substring(0, FOLDER.length() - 1);
        sounds.addTracks(board, R.array.Audio361855_track_files, R.array.Audio361855_track_titles,
                R.array.Audio361855_track_descriptions, R.array.Audio361855_track_types);
        board.setPlaylist(sounds.build());
        // PLAY with no URI plays the given list; SKIP moves one track forward and REWIND returns
        // to the track PLAY started with.
        send("PLAY", null);
        send("SKIP", null);
        assertEquals("Rain on the Roof", board.getCurrentItem().title);
        send("REWIND", null);
        assertEquals("Morning Birds", board.getCurrentItem().title);
    }

    @Test
    public void rewindRestartsASingleSound() {
        send("PLAY", BELL);
        elapse(2000);
        send("REWIND", null);
        assertEquals(0, board.getCurrentPosition(), 100);
    }

    @Test
    public void urlPlaysTheUrl() {
        send("URL", "http://localhost:8361/audio/thunder.mp3");
        assertTrue(board.isPlaying());
        assertEquals(DataSource.toDataSource("http://localhost:8361/audio/thunder.mp3"),
                shadowOf(board.player).getDataSource());
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedActOnlyInThatState() {
        // PLAY_IF_PAUSED on a stopped service leaves it stopped; only a paused player resumes.
        send("PLAY_IF_PAUSED", null);
        assertTrue(board.isStopped());
        send("PLAY", BELL);
        // PLAY_IF_PAUSED while playing is ignored, so the PAUSE_IF_PLAYING that follows finds the
        // player playing and pauses it.
        send("PLAY_IF_PAUSED", null);
        send("PAUSE_IF_PLAYING", null);
        assertTrue(board.isPaused());
        // PAUSE_IF_PLAYING while paused is ignored, so the next PLAY_IF_PAUSED resumes.
        send("PAUSE_IF_PLAYING", null);
        send("PLAY_IF_PAUSED", null);
        assertTrue(board.isPlaying());
    }

    @Test
    public void nullIntentAndUnknownActionDoNothing() {
        send("PLAY", BELL);
        // 2 is Service.START_NOT_STICKY; a null intent returns it and leaves the player alone.
        assertEquals(2, board.onStartCommand(null, 0, 1));
        // NEXT is not an action the service knows, so the current sound keeps playing.
        send("NEXT", null);
        assertTrue(board.isPlaying());
        assertEquals(BELL, board.getCurrentItem().uri);
    }

    @Test
    public void focusIsTransientDuckingAskedOnceAndReleased() {
        send("PLAY", BELL);
        ShadowAudioManager.AudioFocusRequest request = audio().getLastAudioFocusRequest();
        // Focus is asked as transient with ducking, and willPauseWhenDucked asks the system to
        // report ducking rather than lower the volume itself.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.audioFocusRequest.getFocusGain());
        assertTrue(request.audioFocusRequest.willPauseWhenDucked());
        send("PLAY", FOLDER + "rain_on_roof.mp3");
        // A second PLAY while focused must not record a new request: the recorded entry is the
        // very same object as before.
        assertSame("already focused", request, audio().getLastAudioFocusRequest());
        send("STOP", null);
        // STOP abandons that same AudioFocusRequest and returns focusState to NONE.
        assertSame(request.audioFocusRequest, audio().getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NONE, board.focusState);
    }

    @Test
    public void aRefusedRequestIsAskedAgain() {
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY", BELL);
        // After a refused request the state stays NONE, so the next PLAY must ask again.
        assertEquals(AudioService.FocusState.NONE, board.focusState);
        ShadowAudioManager.AudioFocusRequest refused = audio().getLastAudioFocusRequest();
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send("PLAY", FOLDER + "rain_on_roof.mp3");
        // The second attempt makes a new record in the shadow but carries the same
        // AudioFocusRequest object, so the service reuses one request.
        assertTrue(refused != audio().getLastAudioFocusRequest());
        assertSame(refused.audioFocusRequest, audio().getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioService.FocusState.FOCUSED, board.focusState);
    }

    @Test
    public void aRefusedReleaseIsRetried() {
        send("PLAY", BELL);
        // The failed response applies to the release that PAUSE makes, so the state stays FOCUSED
        // until STOP releases it again with success.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PAUSE", null);
        assertEquals(AudioService.FocusState.FOCUSED, board.focusState);
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send("STOP", null);
        assertEquals(AudioService.FocusState.NONE, board.focusState);
    }
}
