/*
 * Drives each playlist screen as a user would, through row taps, button clicks, seek-bar touches
 * and the options menu, and checks both the shared AudioService and the views. The static helpers
 * open a screen (start the remote server, launch, deliver started intents, lay out) and run
 * Host.runStartedServices after every action, so the service's reaction and its broadcasts land
 * before assertions. Time moves only through elapse, which advances the main looper's clock, and
 * every media source lasts 5000 ms because of the @Before hook. PlaylistManagerTest reuses open,
 * tap, service and playing.
 */
package com.ralreria.Michael;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Jobs 2-5 and 11 on each screen: a user plays its tracks through the bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {
    /**
     * Runs before every test so each MediaPlayer the service creates reports a duration;
     * MediaInfo's second argument, 0, lets preparation finish without delay.
     */
    @Before
    public void decoder() {
        // Robolectric's player stands in for the decoder: every source lasts five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * Order matters: the server must be running before the screen's playlist work fetches
     * anything, started intents are delivered after launch, and the list is laid out again because
     * a load can replace its rows.
     */
    static <A extends Activity> ActivityController<A> open(Class<A> screen, Intent intent) {
        Host.remote();
        ActivityController<A> controller = Host.launch(screen, intent);
        Host.runStartedServices();
        Host.layout(controller.get());
        return controller;
    }

    static <A extends Activity> A open(Class<A> screen) {
        return open(screen, Host.launcherIntent(screen)).get();
    }

    /**
     * Same instance on every call within a test, the one the screens bound, created on first use.
     */
    static AudioService service() {
        return Host.bindable(AudioService.class);
    }

    static String playing() {
        return service().getCurrentItem().title;
    }

    /**
     * Lays out first so the row view exists; row is a child index among laid-out rows, which
     * equals the adapter position only while the list sits at its top.
     */
    static void tap(Activity screen, int row) {
        Host.layout(screen).getChildAt(row).performClick();
        Host.runStartedServices();
    }

    static void click(Activity screen, int id) {
        // Followed by runStartedServices, so any intent the click started is handled before the
        // caller asserts.
        screen.findViewById(id).performClick();
        Host.runStartedServices();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void elapse(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that become due, which
        // drives position updates and blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The options menu as the screen builds and prepares it. */
    static Menu menu(Activity screen) {
        // A fresh MenuBuilder on every call, so checked states come only from what
        // onPrepareOptionsMenu reads now.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void select(Activity screen, int id) {
        // The item comes from a freshly built menu, so it must be present after
        // onPrepareOptionsMenu.
        screen.onOptionsItemSelected(menu(screen).findItem(id));
        Host.runStartedServices();
    }

    static String mode(String key) {
        // Reads the stored modes from the preferences file com.ralreria.Michael.AudioActivity;
        // null when the key was never written.
        return service().getSharedPreferences("com.ralreria.Michael.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    // Job 2: a tapped row plays; title, times, seek bar, buttons and row follow the broadcasts.
    private static void tapPlays(Class<? extends Activity> type, int row, String title) {
        Activity screen = open(type);
        tap(screen, row);
        assertTrue(service().isPlaying());
        assertEquals(title, playing());
        assertEquals(title, text(screen, R.id.track_title));
        // 5000 ms from the @Before hook shows as 0:05.
        assertEquals("0:05", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // After 2000 ms of clock the position text and the seek bar, whose progress is in
        // milliseconds and checked within 100, must have caught up.
        elapse(2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);
        // Laid out again so the row reflects the latest broadcast.
        View rowView = Host.layout(screen).getChildAt(row);
        assertEquals("Playing", ((TextView) rowView.findViewById(R.id.row_status)).getText().toString());
    }

    @Test
    public void audio361855TapPlays() {
        tapPlays(Audio361855.class, 1, "Rain on the Roof");
    }

    @Test
    public void audio361856TapPlays() {
        tapPlays(Audio361856.class, 1, "Door Chime");
    }

    @Test
    public void audio361857TapPlays() {
        tapPlays(Audio361857.class, 1, "Episode 1");
    }

    // Job 3: pause, play, next, previous, seek-bar drag; with another list playing, next and
    // previous only move this list's selection.
    private static void controls(Class<? extends Activity> type, Class<? extends Activity> otherType, int row,
            String... titles) {
        Activity screen = open(type);
        tap(screen, row);
        // One second plays before the pause, so resuming must continue near 1000 ms.
        elapse(1000);
        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(1000, service().getCurrentPosition(), 100);
        // titles[0] is the tapped row's title and titles[1] the next row's; next and then previous
        // return to the first.
        click(screen, R.id.next);
        assertEquals(titles[1], playing());
        click(screen, R.id.prev);
        assertEquals(titles[0], playing());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A touch at half the bar's width maps to half of 5000 ms, about 2500, checked within 500
        // ms.
        drag(seekBar, seekBar.getWidth() / 2);
        assertEquals(2500, service().getCurrentPosition(), 500);

        // The other screen's row 2 now plays, so that screen's list owns the player.
        Activity other = open(otherType);
        tap(other, 2);
        String otherTitle = playing();
        // Next on the first screen no longer changes the track; it only activates the row after
        // the tapped one.
        click(screen, R.id.next);
        assertEquals(otherTitle, playing());
        assertTrue(Host.layout(screen).getChildAt(row + 1).isActivated());
    }

    private static void drag(SeekBar seekBar, int x) {
        // DOWN and UP at the same point and time make a tap on the bar, and idle runs what it
        // posted before the caller reads the position.
        long now = SystemClock.uptimeMillis();
        int y = seekBar.getHeight() / 2;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    @Test
    public void audio361855Controls() {
        controls(Audio361855.class, Audio361856.class, 0, "Morning Birds", "Rain on the Roof");
    }

    @Test
    public void audio361856Controls() {
        controls(Audio361856.class, Audio361855.class, 1, "Door Chime", "Typewriter");
    }

    @Test
    public void audio361857Controls() {
        controls(Audio361857.class, Audio361855.class, 0, "Welcome", "Episode 1");
    }

    // Back on a screen after another screen's list took over the player, no row of it shows Playing.
    private static <A extends Activity> void replacedListShowsNoPlayingRow(Class<A> type) {
        ActivityController<A> screen = open(type, Host.launcherIntent(type));
        tap(screen.get(), 1);
        // Stopped rather than destroyed, so the screen comes back below with its old views.
        screen.pause().stop();
        // Audio361857's row 1 replaces the player's list while the first screen is stopped.
        tap(open(Audio361857.class), 1);
        // Back in the foreground, the screen must notice that the player's list is no longer its
        // own.
        screen.restart().start().resume();
        Host.idle();
        assertNotEquals("Playing", ((TextView) Host.layout(screen.get()).getChildAt(1).findViewById(R.id.row_status)).getText());
    }

    @Test
    public void aListReplacedByAnotherScreensShowsNoPlayingRow() {
        // Both calls share one test, so the second starts with the player already holding
        // Audio361857's list.
        replacedListShowsNoPlayingRow(Audio361855.class);
        replacedListShowsNoPlayingRow(Audio361856.class);
    }

    // Job 4: the shuffle toggle and repeat cycle (icon, toast, stored) and their submenus.
    private static void modes(Class<? extends Activity> type) {
        Activity screen = open(type);
        tap(screen, 0);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The color filter before the toggle is the off look; the check only needs it to change.
        ColorFilter shuffleOff = shuffle.getColorFilter();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());

        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        // After click i the stored mode is RepeatMode value (i + 1) % 3, so clicks go to values 1,
        // 2 and back to 0, matching the three toasts.
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3].name(), mode("REPEAT_MODE"));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        // The submenu items set the same modes; the checks cover the service, the stored value and
        // the checked items of a rebuilt menu.
        select(screen, R.id.repeat_mode_all);
        select(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
        Menu menu = menu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void audio361855Modes() {
        modes(Audio361855.class);
    }

    @Test
    public void audio361856Modes() {
        modes(Audio361856.class);
    }

    @Test
    public void audio361857Modes() {
        modes(Audio361857.class);
    }

    // Job 5: share the now-playing text, go to the current track, stop.
    private static void optionsMenu(Class<? extends Activity> type, int row, String shared) {
        Activity screen = open(type);
        tap(screen, row);
        select(screen, R.id.share);
        // The started intent is ACTION_SEND itself, not wrapped in a chooser.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shared, share.getStringExtra(Intent.EXTRA_TEXT));

        RecyclerView recycler = Host.layout(screen);
        // Scrolls to the top and shrinks the list to one row's height, so only row 0 is visible
        // before the jump.
        recycler.scrollToPosition(0);
        recycler.layout(0, 0, 1080, recycler.getChildAt(0).getHeight());
        select(screen, R.id.goto_current_track);
        // Laid out again at one row's height: the last visible position equals row only if the
        // menu item scrolled the current track into view.
        recycler.layout(0, 0, 1080, recycler.getChildAt(0).getHeight());
        assertEquals(row, ((LinearLayoutManager) recycler.getLayoutManager()).findLastVisibleItemPosition());

        select(screen, R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping also leaves the service without a foreground notification.
        assertEquals(null, shadowOf(service()).getLastForegroundNotification());
    }

    @Test
    public void audio361855OptionsMenu() {
        optionsMenu(Audio361855.class, 3, "Listening to Ocean Waves http://localhost:8361/audio/ocean_waves.mp3");
    }

    @Test
    public void audio361856OptionsMenu() {
        optionsMenu(Audio361856.class, 2, "Listening to Typewriter");
    }

    @Test
    public void audio361857OptionsMenu() {
        optionsMenu(Audio361857.class, 2, "Listening to Episode 2 http://localhost:8361/podcast/episode_2.mp3");
    }

    // Job 11: AutoPlayTrack plays once bound; a paused player blinks the time; the status
    // survives recreation.
    private static void autoPlay(Class<? extends Activity> type, int row, String title) {
        // AutoPlayTrack holds the adapter position of the row to play once the screen opens.
        ActivityController<? extends Activity> controller = open(type,
                Host.launcherIntent(type).putExtra("AutoPlayTrack", row));
        assertEquals(title, playing());
        click(controller.get(), R.id.pause);
        View time = controller.get().findViewById(R.id.time_current);
        // While paused the time alternates: hidden at 500 ms, shown again at 1000 ms.
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // recreate() destroys and rebuilds the activity; intents the new instance starts are
        // delivered before checking that it shows the paused track.
        Activity screen = controller.recreate().get();
        Host.runStartedServices();
        assertEquals(title, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void audio361855AutoPlay() {
        autoPlay(Audio361855.class, 2, "Church Bell");
    }

    @Test
    public void audio361856AutoPlay() {
        autoPlay(Audio361856.class, 0, "City Radio");
    }

    @Test
    public void audio361857AutoPlay() {
        autoPlay(Audio361857.class, 0, "Welcome");
    }

    // Opened with AutoPlayTrack while the player already plays, a screen leaves the playback running.
    private static void autoPlayLeavesPlayback(Class<? extends Activity> type) {
        ActivityController<? extends Activity> first = open(type, Host.launcherIntent(type));
        tap(first.get(), 1);
        String title = playing();
        // The first screen is destroyed, yet its track keeps playing in the bound service.
        first.pause().stop().destroy();
        // AutoPlayTrack 0 names a different row than the one playing, and it must not replace the
        // running playback.
        open(type, Host.launcherIntent(type).putExtra("AutoPlayTrack", 0));
        assertEquals(title, playing());
        assertTrue(service().isPlaying());
    }

    @Test
    public void autoPlayLeavesRunningPlayback() {
        // All three run in one test, so each later call starts with the previous call's track
        // still playing.
        autoPlayLeavesPlayback(Audio361855.class);
        autoPlayLeavesPlayback(Audio361856.class);
        autoPlayLeavesPlayback(Audio361857.class);
    }
}
