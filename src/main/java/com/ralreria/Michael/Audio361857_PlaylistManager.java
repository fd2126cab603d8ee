/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, chosen
 * by the LOAD, EXPAND, SAVE and CANCEL intent actions. onHandleIntent dispatches each action and
 * reports the result as a local broadcast. Each step is recorded twice: in the volatile state
 * field and in a private SharedPreferences file, which the static getStatus and is... helpers read
 * from other components. The loaded or expanded playlist lives in the static currentPlaylist, so
 * EXPAND and SAVE report errors unless a LOAD succeeded or setCurrentPlaylist was called first.
 * CANCEL acts in onStartCommand on the main thread, setting flags that the worker checks after
 * loading or expanding.
 */
package com.ralreria.Michael;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio361857_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setState. It is volatile because onHandleIntent writes it
     * on the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus state = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the load or save in progress, so that CANCEL in onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest EXPAND, so that CANCEL and onDestroy can cancel it while
     * addTracks and build run.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL in onStartCommand and never cleared, so once it is true every later LOAD
     * or EXPAND handled by this instance reports as cancelled.
     */
    private volatile boolean cancelRequested;


    public Audio361857_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio361857_PlaylistManager");
    }


    // Playlist shared between the load, expand and save steps.
    private static Playlist currentPlaylist;


    /**
     * The prefix ends with a period so that action and broadcast names can be appended directly,
     * e.g. prefix + "action.LOAD". setState and getStatus strip that period to get the preferences
     * file name.
     */
    public static String getActionPrefix() {
        return "com.ralreria.Michael.Audio361857.PlaylistManager.";
    }

    /**
     * Builds an explicit intent for this service with the LOAD action. A max age of 0 fails the
     * maxAgeMilliSecs > 0 test in loadPlaylist, so the cached file is accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD", null, context, Audio361857_PlaylistManager.class);
        // Extras use the "com.ralreria.Michael.PlaylistManager.extra." prefix, not getActionPrefix().
        // Senders and receivers must use these exact keys.
        intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Don't check age
        return intent;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Lets another component seed the static playlist that EXPAND and SAVE read; the field is
     * shared by every instance in the process.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) { currentPlaylist = loadedPlaylist; }


    /**
     * Assigned in onCreate; every result goes through it, so only receivers registered in this
     * process get the broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Returns the built playlist, or null when loading fails. A cancelled or failed loader returns
     * null and leaves the state at LOADING; a too-old file sets STALE, a missing file sets
     * NOT_FOUND and any other IOException sets ERROR_LOADING. It does not set currentPlaylist; the
     * caller does that.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        // Stored in the field before load runs, so that a CANCEL arriving during the load can set
        // this loader's state to CANCELLED.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            // Record start time of loading to check against age of cached playlist.
            long now = System.currentTimeMillis();

            try {
                loader.load(this, filename);
                // Returns without changing the state, so onHandleIntent reports CANCELLED_LOADING
                // when the loader was cancelled, or PLAYLIST_NOT_LOADED with status LOADING when
                // it failed.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                // now is taken before load, so time spent loading counts toward the age. With the
                // one-day default of 86,400,000 ms, a timestamp 90,000,000 ms before now gives
                // elapsed 90,000,000, which exceeds the limit, so the result is STALE.
                long elapsed = now
                        - loader.timestamp; // check age of cached file
                // A negative elapsed value means the cached timestamp is later than now, and that
                // is treated as stale too.
                if (maxAgeMilliSecs > 0L && (elapsed < 0L || elapsed > maxAgeMilliSecs)) {
                    setState(PlaylistStatus.STALE);
                    return null;
                }

                // Parses cached playlist and builds Playlist object.
                playlist = loader.build(this);
                setState(PlaylistStatus.FRESH);

                // AudioService is notified once the state is FRESH, before onHandleIntent stores
                // the playlist in currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe) {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is a subclass of it; otherwise NOT_FOUND would never be set.
                setState(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename ends at ERROR_SAVING plus an ERROR
        // broadcast, and no write is attempted.
        if (playlist == null || filename == null || "".equals(filename)) {
            setState(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setState(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist. While the state is SAVING,
            // onDestroy leaves this loader alone so that a write is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // PLAYLIST_SAVED is broadcast only after write returns without an IOException.
                    setState(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setState(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setState(PlaylistStatus newState) {
        // The field is written first because broadcastError reads state right after setState.
        state = newState;
        // The file name is the action prefix without its trailing period,
        // "com.ralreria.Michael.Audio361857.PlaylistManager". getStatus must open the same file.
        SharedPreferences sharedPreferences = getSharedPreferences(
                getActionPrefix().substring(0,
                        getActionPrefix().length() - 1 /* Strip trailing period */),
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newState.name());
                // commit writes synchronously, so getStatus from another component sees the new
                // state as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no STATUS key has been saved. Otherwise the stored name goes through
     * valueOf, which matches because setState stores newState.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus sharedState = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                getActionPrefix().substring(0,
                        getActionPrefix().length() - 1 /* Strip trailing period */),
                MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            sharedState = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return sharedState;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * holding a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus sharedState = getStatus(context);
        return sharedState == PlaylistStatus.LOADING || sharedState == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus sharedState = getStatus(context);
        return sharedState == PlaylistStatus.SAVING || sharedState == PlaylistStatus.EXPANDING;
    }


    private void broadcastError(String filename, String playlistId) {
        // Broadcasts the current state as an error, with the filename and playlist id if known.
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the state field, so each caller sets the failure state
        // before broadcasting.
        intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.STATUS", state.name());
        if (filename != null) {
            intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or parse in progress is marked cancelled unless a save is running, and a pending
        // or running expansion is cancelled, before the service is torn down.
        if (state != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isParsing()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread; each action string
     * is compared in full against prefix + "action.X".
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setState(PlaylistStatus.LOADING);

                // Filename and criteria for loading the cached Playlist file
                // passed in Intent extras.
                final String filename = intent.getStringExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME");
                // If the extra is absent the default is one day.
                // buildLoadIntent always sends 0 to skip the age check.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.ralreria.Michael.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename gives ERROR_LOADING without a load attempt.
                if (filename == null || "".equals(filename)) {
                    setState(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist also sets the loader field, so the cancellation test below
                    // checks the loader that was just used.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is tested before the result, so a playlist built just before a
                    // cancel is dropped and currentPlaylist keeps its old value.
                    if (cancelRequested || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setState(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        // Broadcast status of Playlist; Successful LOADED.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load; after a failed load,
                        // EXPAND and SAVE still use the previous playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.ralreria.Michael.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {

                        // Broadcast status of Playlist; Failed to load since too old, missing or error.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers the cause: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when the loader reported failure.
                        broadcast.putExtra("com.ralreria.Michael.PlaylistManager.extra.STATUS", state.name());
                        broadcast.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcast);

                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setState(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A single read of the static field, so the whole expansion works on one playlist
                // even if setCurrentPlaylist is called meanwhile.
                Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist == null) {
                    setState(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    String id = loadedPlaylist.id;

                    // Resource IDs of playlist-specific data expected to be included in the
                    // expansion step.
                    int filesResId = intent.getIntExtra(
                            "com.ralreria.Michael.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    // Each resource id defaults to 0 when its extra is absent; all four arrays are
                    // read and passed together to addTracks.
                    int titlesResId = intent.getIntExtra(
                            "com.ralreria.Michael.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descsResId = intent.getIntExtra(
                            "com.ralreria.Michael.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int typesResId = intent.getIntExtra(
                            "com.ralreria.Michael.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    // Filename and criteria for saving the expanded Playlist file
                    // passed in Intent extras.
                    final String filename =
                            intent.getStringExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME");
                    // For example, with the flag true and filename "", the result is false. With a
                    // null filename the result is true, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.ralreria.Michael.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before expansion starts returns early with
                    // CANCELLED_EXPANDING and the loaded playlist's id.
                    if (cancelRequested) {
                        setState(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {

                            Resources resources = getResources();

                            if (resources != null) {

                                // The id and name come from the loaded playlist, so the expanded
                                // playlist keeps the same id in the PLAYLIST_EXPANDED broadcast.
                                expander =
                                        new Playlist.PlaylistExpander(
                                                loadedPlaylist.id, loadedPlaylist.name);
                                if (expander != null) {
                                    String[] filenames =
                                            resources.getStringArray(filesResId);
                                    String[] titles =
                                            resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(typesResId);

                                    // Copy over the metadata of the loaded Playlist, so the
                                    // expanded Playlist keeps the same details.
                                    expander.author = loadedPlaylist.author;
                                    expander.artwork = loadedPlaylist.artwork;
                                    expander.description = loadedPlaylist.description;
                                    expander.genre = loadedPlaylist.genre;

                                    // Expand Playlist with the tracks from the resource arrays.
                                    playlist =
                                            expander
                                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, so a cancelled expansion neither
                    // replaces currentPlaylist nor saves.
                    if (expander != null && expander.isCancelled()) {
                        setState(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {

                        setState(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast status of Playlist; Successful EXPANDED.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.ralreria.Michael.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);

                        // The save runs after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED and then either PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setState(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setState(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds, so it depends on an earlier LOAD,
                // EXPAND or setCurrentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.ralreria.Michael.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. Because of this, CANCEL
     * reaches the loader and expander at once instead of waiting behind the intent in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy
                // cancelling whatever is still running.
                stopSelf();
            }
        }
        // CANCEL is passed on too, so it is queued and reaches onHandleIntent, which does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
