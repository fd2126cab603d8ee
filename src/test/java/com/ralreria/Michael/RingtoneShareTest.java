/*
 * Drives three player screens (Audio361855, Audio361856, Audio361857) under Robolectric to check
 * that a row's long-press menu can set a track as ringtone, notification or alarm sound, and can
 * share it. Each test launches a screen through Host, long-presses a row and picks a menu item. It
 * then answers the dialogs and permission requests in the order the screen raises them:
 * write-settings confirm, system settings screen, storage rationale, storage permission. Finally
 * it runs the started SetRingtoneService and checks the copied file, the MediaStore insert, the
 * default sound URI and the intents collected in reports. setUp mounts storage, removes the media
 * provider and starts the collection that tests read by index, so the order of service runs within
 * a test matters.
 */
package com.ralreria.Michael;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Adapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 7 and 8: set a track as ringtone, notification or alarm sound, and share a track, from the
 * row context menu of each screen. Robolectric's shadows stand in for the system settings, the
 * permission answers, the MediaStore and the default sounds.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * The only permission answerStorage accepts in a request, and the one tests grant on the
     * shadow application ahead of time to skip the permission steps.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order, so get(0) is the first service outcome after setUp and get(1) the
     * second.
     */
    private List<Intent> reports;

    @Before
    public void setUp() {
        // Mounted by default so the screens go on to the copy; refusesAndWarns switches it to
        // MEDIA_REMOVED for the no-storage toast and back again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's fake media provider is a scoped-storage MediaStore (API 29+) that refuses the
        // file path an app targeting SDK 28 registers; without it the shadow resolver records rows.
        ShadowContentResolver.registerProviderInternal("media", null);
        reports = Host.listen("com.ralreria.Michael.SetRingtoneService.RINGTONE_SET",
                "com.ralreria.Michael.SetRingtoneService.ERROR");
    }

    /** Long-presses a row: the position of the item with that title in its context menu, or -1. */
    private static int menuPosition(Activity screen, int row, int title) {
        // Long-pressing the child view at that index of the screen's layout opens the context menu
        // as an alert dialog, whose adapter items are MenuItem objects.
        Host.layout(screen).getChildAt(row).performLongClick();
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Compares with the resolved string of the title resource and returns the first match,
            // so two items with the same text would give the earlier one.
            if (((MenuItem) items.getItem(i)).getTitle().equals(screen.getString(title))) {
                return i;
            }
        }
        // The -1 lets noRingtoneWithoutTelephony assert that an item is absent rather than failing
        // inside the helper.
        return -1;
    }

    /** Long-presses a row and picks the context-menu item with that title. */
    private static void pick(Activity screen, int row, int title) {
        int position = menuPosition(screen, row, title);
        // Fails here when the title is missing, instead of clicking some other item; the adapter
        // index is what clickOnItem takes.
        assertTrue(position >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        Host.idle();
    }

    /** Answers the latest confirm dialog. */
    private static void answer(boolean ok) {
        // button1 is the positive and button2 the negative button of an AlertDialog, so ok
        // confirms or declines whichever dialog was shown last.
        ShadowDialog.getLatestDialog().findViewById(ok ? android.R.id.button1 : android.R.id.button2).performClick();
        Host.idle();
    }

    /** The user's switch on the system's "modify system settings" screen for this app. */
    private void allowWriteSettings(boolean allowed) {
        // The app-op is keyed by this process's uid and package, so the screen's write-settings
        // check sees it; MODE_ERRORED makes the switch read as off.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's answer to the storage permission request the screen made last. */
    private void answerStorage(Activity screen, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Fails if the screen bundled any other permission into the same request.
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        if (granted) {
            // Granted on the shadow application before the callback, so a screen that re-checks
            // the permission inside onRequestPermissionsResult sees the same answer as the result
            // array.
            shadowOf(app).grantPermissions(STORAGE);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Host.idle();
    }

    /**
     * Plays the trip to the system write-settings screen: it checks that the screen started
     * ACTION_MANAGE_WRITE_SETTINGS for result with request code 50, sets the switch, then returns
     * RESULT_OK either way. The screen must therefore read the switch itself, since the result
     * code does not tell the two cases apart.
     */
    private void toggleWriteSettingsScreen(Activity screen, boolean allowed) {
        // Taking the next started activity consumes it, so each call matches exactly one launch.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        allowWriteSettings(allowed);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Host.idle();
    }

    /**
     * The whole way as a user first meets it: the write-settings grant on the system screen, the
     * storage rationale accepted and the permission granted; then the service's copy, its MediaStore
     * row and the default for the type.
     */
    private void setsSound(Activity screen, int row, int item, int type, String folder, String name, String source)
            throws IOException {
        // The switch starts off, so the first pick shows the write-settings confirm that the
        // following answer(true) accepts.
        allowWriteSettings(false);
        pick(screen, row, item);
        answer(true);
        // Set before the settings screen returns, because the screen moves on to the storage step
        // from that result, and the rationale flag decides whether a second confirm appears before
        // the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        toggleWriteSettingsScreen(screen, true);
        answer(true);
        answerStorage(screen, true);
        // The screen only starts SetRingtoneService; running the started services here makes the
        // copy, the insert and the report happen before the assertions.
        Host.runStartedServices();

        // The copy lands in the public folder for the type under the track's file name, e.g.
        // DIRECTORY_RINGTONES plus ocean_waves.mp3 for a ringtone, and must match the source byte
        // for byte.
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(Files.readAllBytes(Paths.get(source)), Files.readAllBytes(copy.toPath()));
        // Only the first recorded insert is checked; it must carry the copy's path in DATA.
        ShadowContentResolver.InsertStatement row0 = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(copy.getPath(), row0.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // Each flag is compared with whether type is that kind, so for TYPE_ALARM, IS_ALARM must
        // be true and the other two present and false; an absent flag reads as null and fails.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row0.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row0.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, row0.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The expected /1 is the id the shadow resolver gives the first insert, so the default for
        // the type must point at the row the service just added.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", RingtoneManager.getActualDefaultRingtoneUri(app, type).toString());
        assertEquals("com.ralreria.Michael.SetRingtoneService.RINGTONE_SET", reports.get(0).getAction());
    }

    @Test
    public void audio361855SetsRemoteFileAsRingtone() throws IOException {
        Host.remote();
        // Row 3 is the remote file whose copy setsSound compares with
        // stubs/media/audio/ocean_waves.mp3.
        setsSound(Host.launch(Audio361855.class).get(), 3, R.string.audio_context_menu_ringtone,
                RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "ocean_waves.mp3",
                "stubs/media/audio/ocean_waves.mp3");
    }

    @Test
    public void audio361856SetsAssetAsNotificationSound() throws IOException {
        // The notification sound comes from the app's own assets, so the copy is compared with the
        // file under src/main/assets.
        setsSound(Host.launch(Audio361856.class).get(), 1, R.string.audio_context_menu_notification_sound,
                RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "door_chime.mp3",
                "src/main/assets/Audio361856/playlist_828751_633959_361856/door_chime.mp3");
    }

    @Test
    public void audio361857SetsAssetAsAlarmSound() throws IOException {
        Host.remote();
        Activity screen = Host.launch(Audio361857.class).get();
        // The screen's own started services run before the long-press, as in the other Audio361857
        // tests, so row 0 is there to pick.
        Host.runStartedServices();
        setsSound(screen, 0, R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM,
                Environment.DIRECTORY_ALARMS, "welcome.mp3",
                "src/main/assets/Audio361857/playlist_828751_633959_361857/welcome.mp3");
    }

    /**
     * Picks Share and returns the text of the ACTION_SEND intent the screen started, after
     * checking that its type is text/plain.
     */
    private static String shares(Activity screen, int row) {
        pick(screen, row, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** An asset shares its title; a track with an http location adds its URL. */
    @Test
    public void audio361855SharesTrack() {
        Activity screen = Host.launch(Audio361855.class).get();
        // Row 2 is an asset, so only the title is shared; row 3 has an http location, so its URL
        // follows the title after a space.
        assertEquals("Listening to Church Bell", shares(screen, 2));
        assertEquals("Listening to Ocean Waves http://localhost:8361/audio/ocean_waves.mp3", shares(screen, 3));
    }

    @Test
    public void audio361856SharesTrack() {
        Activity screen = Host.launch(Audio361856.class).get();
        // Row 0 is the live stream: its URL is shared, although liveStreamIsNoSound shows it
        // cannot be set as a sound.
        assertEquals("Listening to City Radio http://localhost:8361/stream", shares(screen, 0));
        assertEquals("Listening to Typewriter", shares(screen, 2));
    }

    @Test
    public void audio361857SharesTrack() {
        Host.remote();
        Activity screen = Host.launch(Audio361857.class).get();
        Host.runStartedServices();
        assertEquals("Listening to Welcome", shares(screen, 0));
        assertEquals("Listening to Episode 1 http://localhost:8361/podcast/episode_1.mp3", shares(screen, 1));
    }

    /**
     * Scans every service start the shadow application recorded, so a request made anywhere
     * earlier in the same test counts, not only the latest.
     */
    private boolean soundRequested() {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** A menu item of the group and row given, as the context menu hands it to the screen. */
    private static void select(Activity screen, int group, int row) {
        // Builds the item by hand and skips the long-press, so ids no real menu offers can reach
        // onContextItemSelected: the row goes in as the item id and the group id is set beside it,
        // e.g. select(screen, 3, 99).
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.idle();
    }

    /**
     * Each refusal drops the request: the write-settings dialog declined, the settings screen left
     * without the grant, the storage rationale declined, the storage permission denied. Then the
     * screen's toasts for no external storage and for a row that is no longer there.
     */
    private void refusesAndWarns(Activity screen, int row) {
        int alarm = R.string.audio_context_menu_alarm_sound;
        // The switch stays off for the first two rounds, so each of those picks opens with the
        // write-settings confirm.
        allowWriteSettings(false);
        pick(screen, row, alarm);
        answer(false);
        // Declining the confirm must not open the system settings screen.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        pick(screen, row, alarm);
        answer(true);
        // Returning with the switch still off must end the request, so the next pick shows the
        // confirm again.
        toggleWriteSettingsScreen(screen, false);
        pick(screen, row, alarm);
        answer(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        toggleWriteSettingsScreen(screen, true);
        // With the switch now on and the rationale set, the rationale dialog appears; declining it
        // must leave no permission request.
        answer(false);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // The switch was left on above, so from here each pick skips the confirm; with the
        // rationale off it goes straight to the permission request, which is denied.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        pick(screen, row, alarm);
        answerStorage(screen, false);
        // None of the four refusals may have started the service.
        assertFalse(soundRequested());

        // Permission granted but storage removed: the screen must warn with a toast naming the
        // chosen kind, and the state is mounted again right after.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(screen, row, alarm);
        answerStorage(screen, true);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Id 99 is a row the list does not have, which must give the could-not-get toast.
        select(screen, 3, 99);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // Neither warning may start the service.
        assertFalse(soundRequested());
    }

    @Test
    public void audio361855RefusalsDropTheRequest() {
        refusesAndWarns(Host.launch(Audio361855.class).get(), 0);
    }

    @Test
    public void audio361856RefusalsDropTheRequest() {
        refusesAndWarns(Host.launch(Audio361856.class).get(), 1);
    }

    @Test
    public void audio361857RefusalsDropTheRequest() {
        Host.remote();
        Activity screen = Host.launch(Audio361857.class).get();
        Host.runStartedServices();
        refusesAndWarns(screen, 0);
    }

    @Test
    public void liveStreamIsNoSound() {
        // Storage is granted up front, so the pick reaches the screen's check of the track kind;
        // row 0 of Audio361856 is the stream, which gets a toast instead of a service start.
        shadowOf(app).grantPermissions(STORAGE);
        Activity screen = Host.launch(Audio361856.class).get();
        pick(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertFalse(soundRequested());
    }

    /** Without a phone radio no screen offers the ringtone, and a ringtone request gets the toast. */
    @Test
    public void noRingtoneWithoutTelephony() {
        Host.remote();
        shadowOf(app).grantPermissions(STORAGE);
        for (Class<? extends Activity> type : Arrays.asList(Audio361855.class, Audio361856.class, Audio361857.class)) {
            Activity screen = Host.launch(type).get();
            Host.runStartedServices();
            // Set after launch but before the long-press, so the menu must check for a phone radio
            // each time it opens, not once at launch.
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertEquals(-1, menuPosition(screen, 0, R.string.audio_context_menu_ringtone));
            assertTrue(menuPosition(screen, 0, R.string.audio_context_menu_notification_sound) >= 0);
            // Group 1, id 2 is sent straight to the screen, and the screen must still refuse it
            // with the toast.
            select(screen, 1, 2);
            assertEquals("This device cannot set a ringtone", ShadowToast.getTextOfLatestToast());
            // Reset so the next screen's assertion reads its own toast rather than this one.
            ShadowToast.reset();
        }
        assertFalse(soundRequested());
    }

    /**
     * Starts SetRingtoneService directly, with the item and TYPE_NOTIFICATION and no screen or
     * permission steps, then runs it.
     */
    private void startService(AudioItem item) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.ralreria.Michael.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.ralreria.Michael.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        Host.runStartedServices();
    }

    /** A remote file's downloaded copy is used before the server; a file the server lacks is an ERROR. */
    @Test
    public void serviceTakesDownloadedCopyAndReportsError() throws IOException {
        String url = "http://localhost:8361/audio/thunder.mp3";
        // A cache map with the URL marked downloaded and its file written at the target path that
        // the map derives itself, registered under audio_cache.dat for this run.
        AudioCacheMap cache = new AudioCacheMap(null);
        File downloaded = new File(cache.getTargetPath(url));
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), "downloaded copy".getBytes());
        cache.setPath(url, downloaded.getPath());
        cache.setDownloaded(url, true);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        try {
            startService(new AudioItem("Thunder", "", url, TrackType.REMOTE_FILE));
        } finally {
            // Unregistered in finally, so a failure inside does not leave the map registered for
            // later tests.
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "thunder.mp3");
        // The copy holds the cache's text rather than the served file, which shows the downloaded
        // copy was read first.
        assertEquals("downloaded copy", new String(Files.readAllBytes(copy.toPath())));
        assertEquals("com.ralreria.Michael.SetRingtoneService.RINGTONE_SET", reports.get(0).getAction());

        Host.remote();
        // The second run goes to the server, where missing.mp3 is absent, so the second report is
        // ERROR.
        startService(new AudioItem("Missing", "", "http://localhost:8361/audio/missing.mp3", TrackType.REMOTE_FILE));
        assertEquals("com.ralreria.Michael.SetRingtoneService.ERROR", reports.get(1).getAction());
    }
}
