/*
 * Drives the track info path of the three screens. A long-press on a row opens a menu, and picking
 * Track info shows a progress dialog. The lookup then runs as an AsyncTask on a paused executor,
 * and its result becomes the info dialog, a toast or a message dialog. pickTrackInfo and
 * finishLookup split this path so a test can cancel or recreate the screen in between. sections
 * turns the info dialog into one string that can be compared.
 */
package com.ralreria.Michael;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info from a row's context menu: the progress dialog, the lookup (the files' own tags, read by
 * Host$Id3Tags; the stubs/ server for remote files and the station), then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Queued lookups wait here until runAll, so the progress dialog can be seen, cancelled or
     * carried across recreation before any result arrives.
     */
    private final PausedExecutorService lookups = new PausedExecutorService();

    /**
     * A fresh, empty folder for each test, passed to Host.remote where a test needs the remote
     * file to be missing.
     */
    @Rule
    public final TemporaryFolder served = new TemporaryFolder();

    @Before
    public void setUp() {
        // This runs before every launch, so every AsyncTask the screens start is queued on lookups
        // instead of running on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
    }

    /** Long-presses the row, picks Track info, and returns the progress dialog. */
    private static Dialog pickTrackInfo(Activity screen, int row) {
        Host.layout(screen).getChildAt(row).performLongClick();
        // Idling the main looper lets the long-press show its context menu before the menu is
        // read.
        Host.idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Track info must be the first entry, because item 0 is clicked next.
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Lets the lookup finish and its result reach the screen; returns the dialog showing then. */
    private Dialog finishLookup() {
        // runAll does the queued background work, and idling then delivers its result on the main
        // thread. If the latest dialog is no longer showing, the lookup ended without a dialog (a
        // toast or a cancel), and the method gives null.
        lookups.runAll();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? dialog : null;
    }

    /** The info dialog's sections, hidden ones empty: "title|artist|album|year|shoutcast|description". */
    private static String sections(Dialog info) {
        StringBuilder shown = new StringBuilder(((TextView) info.findViewById(R.id.title_text)).getText());
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = info.findViewById(id);
            // A hidden section adds an empty slot. In "Morning Birds|Field Recordings|Dawn
            // Chorus|2018||Birdsong at dawn." the empty slot between year and description is the
            // hidden shoutcast section.
            shown.append('|').append(text.getVisibility() == View.VISIBLE ? text.getText() : "");
        }
        return shown.toString();
    }

    @Test
    public void audio361855AssetShowsItsTags() {
        Audio361855 screen = Host.launch(Audio361855.class).get();
        pickTrackInfo(screen, 0);
        assertEquals("Morning Birds|Field Recordings|Dawn Chorus|2018||Birdsong at dawn.", sections(finishLookup()));
    }

    /** A file the server no longer has ends in the toast, and the lookup is forgotten: the recreated screen does not ask again. */
    @Test
    public void aRemoteFileThatIsGoneShowsTheToastAndIsForgotten() {
        Host.remote(served.getRoot());
        ActivityController<Audio361855> a55 = Host.launch(Audio361855.class);
        pickTrackInfo(a55.get(), 3);
        failsOnce(a55);
        // Audio361855 keeps the item in trackInfoItem; the other two screens use pendingItem.
        assertNull(a55.get().trackInfoItem);

        ActivityController<Audio361856> a56 = Host.launch(Audio361856.class);
        pickTrackInfo(a56.get(), 3);
        failsOnce(a56);
        assertNull(a56.get().pendingItem);

        ActivityController<Audio361857> a57 = Host.launch(Audio361857.class);
        // No row is picked here: the item is set directly, and showDialog(3) starts the lookup for
        // it, as the menu pick does.
        a57.get().pendingItem = new AudioItem("Gone", "", "http://localhost:8361/podcast/gone.mp3", TrackType.REMOTE_FILE);
        a57.get().showDialog(3);
        failsOnce(a57);
        assertNull(a57.get().pendingItem);
    }

    private void failsOnce(ActivityController<? extends Activity> screen) {
        // The toast count is reset so that after recreation only new toasts are counted. The
        // second finishLookup must then find no dialog and no toast, which shows the failed item
        // was not kept for the new activity.
        assertNull(finishLookup());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        screen.recreate();
        Host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(finishLookup());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void audio361856AssetShowsItsTags() {
        Audio361856 screen = Host.launch(Audio361856.class).get();
        pickTrackInfo(screen, 1);
        assertEquals("Door Chime|House Sounds|Around the House|2019||A two-tone door chime.", sections(finishLookup()));
    }

    @Test
    public void audio361856RemoteFileWithoutTagsShowsTitleAndDescription() {
        Host.remote();
        Audio361856 screen = Host.launch(Audio361856.class).get();
        pickTrackInfo(screen, 3);
        assertEquals("Thunder|||||Distant thunder, fetched from the server.", sections(finishLookup()));
    }

    @Test
    public void audio361856LiveStreamShowsTheStationStatus() {
        Host.remote();
        Audio361856 screen = Host.launch(Audio361856.class).get();
        pickTrackInfo(screen, 0);
        String shown = sections(finishLookup());
        // The title section holds the station title, a blank line and one of two song titles;
        // either is accepted because the song changes with time. Listener counts vary, while max
        // listeners 32 and 128 kbps are fixed.
        assertTrue(shown, shown.matches("City Radio\n\n(Evening news|Morning show)\\|\\|\\|\\|Stream is online\n"
                + "Listeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\nMax listeners: 32\nBitrate: 128 kbps"
                + "\\|The live station of the server\\."));
    }

    @Test
    public void audio361857AssetShowsItsTags() {
        Host.remote();
        Audio361857 screen = Host.launch(Audio361857.class).get();
        Host.runStartedServices();
        pickTrackInfo(screen, 0);
        assertEquals("Welcome|The Hosts|Podcast|2020||A short welcome before the episodes.", sections(finishLookup()));
    }

    @Test
    public void audio361857FeedEpisodeShowsItsTags() {
        Host.remote();
        Audio361857 screen = Host.launch(Audio361857.class).get();
        Host.runStartedServices();
        pickTrackInfo(screen, 2);
        // The description is the title plus the size in whole kilobytes, rounded down: a file of
        // 47104 to 48127 bytes gives 46 kB.
        assertEquals("Episode 2|The Hosts|Podcast|2021||Episode 2, 46 kB", sections(finishLookup()));
    }

    @Test
    public void aStationWithNoPageIsSkippedUntilAnotherStationAnswers() {
        AudioItem gone = new AudioItem("Old Radio", "Off the air.", "http://localhost:1/stream", TrackType.LIVE_STREAM);
        Audio361856 radio = Host.launch(Audio361856.class).get();
        radio.pendingItem = gone;
        radio.showDialog(3);
        // The station's status page could not be fetched, so only the title and description show,
        // and the stream's uri is kept in lastBadHtml.
        assertEquals("Old Radio|||||Off the air.", sections(finishLookup()));
        assertEquals(gone.uri, radio.lastBadHtml);
        // Asked again, it is not fetched.
        radio.pendingItem = gone;
        radio.showDialog(3);
        // With the uri already in lastBadHtml, no lookup is queued, and idling alone brings up the
        // same dialog.
        assertFalse(lookups.hasQueuedTasks());
        Host.idle();
        assertEquals("Old Radio|||||Off the air.", sections(ShadowDialog.getLatestDialog()));

        Host.remote();
        Audio361855 screen = Host.launch(Audio361855.class).get();
        screen.lastBadHtml = gone.uri;
        screen.trackInfoItem = new AudioItem("City Radio", "", "http://localhost:8361/stream", TrackType.LIVE_STREAM);
        screen.showDialog(3);
        finishLookup();
        // A station that answers clears lastBadHtml, so the skipped station would be fetched
        // again.
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLateResult() {
        Audio361855 screen = Host.launch(Audio361855.class).get();
        // The dialog is cancelled before runAll, so the lookup still runs in finishLookup, but no
        // dialog follows and the item is cleared.
        pickTrackInfo(screen, 1).cancel();
        Host.idle();
        assertNull(finishLookup());
        assertNull(screen.trackInfoItem);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheScreensOwnMessage() {
        // Each screen reports an asset it cannot open in its own way: a toast naming the file, a
        // message dialog naming the title, or the generic toast.
        AudioItem lost = new AudioItem("Lost Tape", "", "lost_tape.mp3", TrackType.ASSET);
        Audio361855 a55 = Host.launch(Audio361855.class).get();
        a55.trackInfoItem = lost;
        a55.showDialog(3);
        assertNull(finishLookup());
        assertEquals("Track file not found: lost_tape.mp3", ShadowToast.getTextOfLatestToast());

        Audio361856 a56 = Host.launch(Audio361856.class).get();
        a56.pendingItem = lost;
        a56.showDialog(3);
        assertEquals("Unable to get info on Lost Tape",
                ((TextView) finishLookup().findViewById(android.R.id.message)).getText().toString());

        Audio361857 a57 = Host.launch(Audio361857.class).get();
        a57.pendingItem = lost;
        a57.showDialog(3);
        assertNull(finishLookup());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInfoDialogAndAPendingLookupSurviveRecreation() {
        Host.remote();
        ActivityController<Audio361857> controller = Host.launch(Audio361857.class);
        Host.runStartedServices();
        pickTrackInfo(controller.get(), 0);
        // The screen is recreated while the lookup is still queued; its result must still reach
        // the new activity, because finishLookup runs only afterwards.
        controller.recreate();
        String shown = sections(finishLookup());
        assertEquals("Welcome|The Hosts|Podcast|2020||A short welcome before the episodes.", shown);
        // A second recreation, with the info dialog showing, must bring back the same dialog with
        // the same sections.
        controller.recreate();
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(shown, sections(ShadowDialog.getLatestDialog()));
    }
}
