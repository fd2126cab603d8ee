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

/**
 * IntentService: onHandleIntent runs intents one at a time on a single worker thread. CANCEL is
 * acted on in onStartCommand so it is not queued behind running work. The status is kept in shared
 * preferences so getStatus can read it from any context.
 */
public class Audio361855_PlaylistManager extends IntentService {
    /*
     * Fields
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance. IntentService stops once its queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    /*
     * Constructor
     */
    public Audio361855_PlaylistManager() {
        super("Audio361855_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /*
     * Methods
     */
    
    /**
     * Returns a shared prefix for all actions that can be used to interact with the playlist
     * manager.
     * 
     * @return The prefix
     */
    public static String getActionPrefix() {
        return "com.ralreria.Michael.Audio361855.PlaylistManager.";
    }
    
    /**
     * Get the status of the playlist manager.
     * 
     * @param context A context wrapper for loading shared preferences
     * @return The status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                    "com.ralreria.Michael.Audio361855.PlaylistManager"
                    ,Context.MODE_PRIVATE
        );
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(
                            sp.getString(
                                "STATUS"
                                ,PlaylistStatus.UNKNOWN.name()
                            )
                );
            }
        }
        
        return status;
    }
    
    /**
     * Returns true if the status of the playlist manager is expanding.
     * 
     * @param context A context wrapper for loading shared preferences
     * @return The result
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if the status of the playlist manager is loading or expanding.
     * 
     * @param context A context wrapper for loading shared preferences
     * @return The result
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if the status of the playlist manager is saving or expanding.
     * 
     * @param context A context wrapper for loading shared preferences
     * @return The result
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // EXPANDING counts as saving because an expand can end with a save.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone, so a save in progress is not flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isFinished())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            
            if ("com.ralreria.Michael.Audio361855.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day. 0 disables the age check, as
                // buildLoadIntent does.
                long maxAgeMillisecs = intent.getLongExtra(
                                        "com.ralreria.Michael.PlaylistManager.extra.MAX_AGE_MILLISECS"
                                        ,DateUtils.DAY_IN_MILLIS
                );

                // A missing or empty filename fails at once. For null, broadcastError omits the
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Any cancellation wins, even if loading produced a playlist, and it replaces the
                // FRESH or STALE status.
                if (cancelled || (playlistLoader != null
                                  && playlistLoader.isCancelled())
                    || (playlistExpander != null
                        && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    // Playlist loaded successfully, so broadcast a playlist loaded event.
                    Intent i = new Intent();
                    i.setAction("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before sending, so receivers that call
                    // getCurrentPlaylist see it.
                    setCurrentPlaylist(playlist);
                    i.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.ralreria.Michael.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                else {
                    // Couldn't load playlist, so broadcast a playlist not loaded event.
                    Intent i = new Intent();
                    i.setAction("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra("com.ralreria.Michael.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if ("com.ralreria.Michael.Audio361855.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                
                String playlistId = null;
                if (currentPlaylist != null) playlistId = currentPlaylist.id;
                
                // Needs an earlier successful LOAD or EXPAND in this process, since the current
                // playlist lives only in memory.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // All four resource ids must be supplied. Resources.getStringArray throws
                // NotFoundException for an unknown id such as the default 0.
                int resIdFiles = intent.getIntExtra("com.ralreria.Michael.PlaylistManager.extra.FILES_RES_ID", 0);
                int resIdTitles = intent.getIntExtra("com.ralreria.Michael.PlaylistManager.extra.TITLES_RES_ID", 0);
                int resIdDescriptions = intent.getIntExtra("com.ralreria.Michael.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int resIdTrackType = intent.getIntExtra("com.ralreria.Michael.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                boolean saveAfterExpanding = false;
                String filename = intent.getStringExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME");
                // A null filename passes this test. savePlaylist later rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.ralreria.Michael.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        // A new expander for each intent replaces the field, so CANCEL and
                        // onDestroy reach the one in use.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(resIdFiles);
                            String[] titles = res.getStringArray(resIdTitles);
                            String[] descriptions = res.getStringArray(resIdDescriptions);
                            String[] trackTypes = res.getStringArray(resIdTrackType);
                            
                            // The expander is built from only an id and a name, so the remaining
                            // metadata is copied over here.
                            playlistExpander.album = currentPlaylist.album;
                            playlistExpander.genre = currentPlaylist.genre;
                            playlistExpander.artist = currentPlaylist.artist;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            
                            playlist =
                                playlistExpander.addTracks(
                                        files
                                        ,titles
                                        ,descriptions
                                        ,trackTypes
                                )
                                .build();
                        }
                    }
                }
                
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(playlist);

                    // Playlist expanded successfully, so broadcast a playlist expanded event.
                    Intent i = new Intent();
                    i.setAction("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    i.putExtra("com.ralreria.Michael.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(i);

                    // The save runs after the EXPANDED broadcast. The status then moves on to
                    // SAVING and SAVED, or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.ralreria.Michael.Audio361855.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the in-memory current playlist. Until a LOAD or EXPAND sets it, this ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.ralreria.Michael.Audio361855.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist from a file.
     * @param filename The filename to load the playlist from.
     * @param maxAgeMillisecs The maximum age of the saved playlist, or 0 for no limit.
     * @return The playlist, or null if it couldn't be loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Try to load the playlist first.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // Taken before loading, so the load time does not count toward the playlist's age.
                long timestamp = System.currentTimeMillis();
                
                // The loader is kept in a field so CANCEL and onDestroy can flag it while it loads
                // on this worker thread.
                playlistLoader.load(Audio361855_PlaylistManager.this, filename);
                
                if (playlistLoader.isCancelled()
                    || playlistLoader.isFailed()) {
                    return playlist;
                }
                
                // A negative age (saved timestamp in the future) also counts as stale. Example:
                // with a max age of 86400000 and a save 90000000 ms ago, the status is STALE and
                // null is returned.
                long duration = timestamp-playlistLoader.timestamp;
                if (maxAgeMillisecs > 0
                    && (duration < 0 || duration > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistLoader.build(this);
                    
                    setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Saves a playlist to a file.
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
            || filename == null
            || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Set again here because EXPAND reaches this method without having set SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        // Replaces the field with a saving loader. onDestroy skips cancelling it while the status
        // is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // Playlist saved successfully, so broadcast a playlist saved event.
            Intent i = new Intent();
            i.setAction("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled on the main thread because onHandleIntent runs intents serially and would
            // reach this only after the current work ends.
            if ("com.ralreria.Michael.Audio361855.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                
                // Stopping runs onDestroy, which cancels the loader and expander again if they are
                // still busy.
                stopSelf();
            }
        }
        
        // super still queues every intent, CANCEL included, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Set the status of the playlist manager and store it in the shared preferences.
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcasts from this service. The preferences copy is what getStatus
        // reads.
        this.status = status;
        
        SharedPreferences sp = getSharedPreferences(
                                    "com.ralreria.Michael.Audio361855.PlaylistManager"
                                    ,Context.MODE_PRIVATE
        );
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(
                        "STATUS"
                        ,status.name()
                );
                // commit writes synchronously, so the stored status is current before any later
                // broadcast.
                ed.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error event with the current status.
     * @param filename the filename involved, or null.
     * @param playlistId the playlist that was being handled when the error
     * occurred, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is always present. The filename and playlist id are added only when
        // non-null.
        Intent i = new Intent();
        i.setAction("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralreria.Michael.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.ralreria.Michael.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Get the current playlist that's being managed.
     * @return The playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Set the current playlist that's being managed.
     * @param playlist The playlist to set as current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Create an intent for loading a playlist.
     * 
     * @param context The context
     * @param filename The filename of the playlist to load
     * @return The intent
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(
                        "com.ralreria.Michael.Audio361855.PlaylistManager.action.LOAD"
                        ,null
                        ,context
                        ,Audio361855_PlaylistManager.class
        );
        i.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 loads the saved playlist however old it is.
        i.putExtra("com.ralreria.Michael.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return i;
    }
}
