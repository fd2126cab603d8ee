/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can read progress through the static getStatus helpers without holding the service. A
 * successfully loaded or expanded playlist is kept in a static field, which later expand and save
 * requests read. Cancel requests are acted on in onStartCommand by flagging the service and the
 * active loader or expander, and the handlers check those flags after their work returns.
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

public class Audio361856_PlaylistManager extends IntentService {
  /**
   * Shared preferences file holding the last status under STATUS_KEY, written by setStatus and
   * read by getStatus.
   */
  private static final String PREFS_NAME = "com.ralreria.Michael.Audio361856.PlaylistManager";
  private static final String ACTION_LOAD = "com.ralreria.Michael.Audio361856.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.ralreria.Michael.Audio361856.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.ralreria.Michael.Audio361856.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.ralreria.Michael.Audio361856.PlaylistManager.action.CANCEL";
  static final String EXTRA_FILENAME = "com.ralreria.Michael.PlaylistManager.extra.FILENAME";
  static final String EXTRA_STATUS = "com.ralreria.Michael.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = "com.ralreria.Michael.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.ralreria.Michael.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.ralreria.Michael.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.ralreria.Michael.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.ralreria.Michael.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.ralreria.Michael.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String BCAST_PLAYLIST_LOADED =
      "com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BCAST_PLAYLIST_NOT_LOADED =
      "com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BCAST_PLAYLIST_EXPANDED =
      "com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BCAST_PLAYLIST_SAVED =
      "com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BCAST_ERROR = "com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.ERROR";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Set on the main thread and read on the worker thread. It is never cleared, so any later load
   * or expand handled by the same instance reports cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives any one service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy, on the main thread, act on the loader and
   * expander the worker thread created.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio361856_PlaylistManager() {
    super("Audio361856_PlaylistManager");
  }

  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A max age of 0 makes loadPlaylist accept a file of any age.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Audio361856_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * During a save the loader field holds the writing loader, so the SAVING check leaves it alone;
   * otherwise a load still reading or parsing is marked cancelled.
   */
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isParsing()))
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. Values are written only by setStatus as
   * enum names, which valueOf turns back into constants.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS_KEY))
      status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * These helpers reflect the last persisted status, which may have been written by an earlier
   * service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Matches the ACTION_ and BCAST_ constants, not the EXTRA_ keys, which use a different prefix.
   */
  public static String getActionPrefix() {
    return "com.ralreria.Michael.Audio361856.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Status is set before the filename is checked, so an invalid request still moves through
      // LOADING to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The one-day default applies only when the extra is absent. buildLoadIntent
      // always sends 0.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      final Playlist playlist = loadPlaylist(filename, maxAge);
      // && binds tighter than ||. A cancellation found here discards a loaded playlist and leaves
      // currentPlaylist unchanged, even though loadPlaylist has already set FRESH and notified
      // AudioService.
      if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
      if (playlist == null) {
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
      } else {
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before the broadcast so receivers calling getCurrentPlaylist
        // see the new playlist.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcast);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // Copied to a local so a concurrent setCurrentPlaylist cannot change the playlist partway
      // through the expansion.
      final Playlist playlistToExpand = currentPlaylist;
      if (playlistToExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistToExpandId = playlistToExpand.id;
      // Callers must supply all four array ids; the default of 0 is not a valid resource, and
      // getStringArray throws for it.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
      // Only an empty filename turns saving off. A null filename passes this check, so with the
      // flag set, savePlaylist(playlist, null) reports ERROR_SAVING.
      final boolean saveAfterExpanding =
          !"".equals(saveFilename)
              && intent.getBooleanExtra("com.ralreria.Michael.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      if (cancelled) {
        playlist = null;
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      } else {
        final Resources resources = getResources();
        if (resources == null) {
          playlist = null;
        } else {
          expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
          if (expander == null) {
            playlist = null;
          } else {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expander gets only id and name from its constructor; these fields carry the rest
            // of the source playlist over.
            expander.label = playlistToExpand.label;
            expander.caption = playlistToExpand.caption;
            expander.notes = playlistToExpand.notes;
            expander.category = playlistToExpand.category;
            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Cancellation is checked before the null result, so a cancelled expansion reports
      // CANCELLED_EXPANDING even if build returned a playlist.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpandId);
      } else if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistToExpandId);
      } else {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcast);
        // The save runs inside the same worker call, so the status moves from EXPANDED through
        // SAVING to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) savePlaylist(playlist, saveFilename);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever the last load or expand left in currentPlaylist; if it is null, the result
      // is ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while onHandleIntent may still be busy with an earlier intent, which
    // is why cancellation is applied here. The cancel intent is still queued by super and then
    // ignored by onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (expander != null) expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before reading, so the time spent loading does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled open returns null with the status still LOADING; a failed one has thrown.
        if (loader.isCancelled() || loader.isFailed()) return null;
        long age = now - loader.timestamp;
        // With maxAge of one day (86,400,000 ms), a file stamped 90,000,000 ms before now is STALE
        // and null is returned. A timestamp in the future gives a negative age and is also STALE.
        // A maxAge of 0 or less accepts any age.
        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
          playlist = loader.build(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else
          setStatus(PlaylistStatus.STALE);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused for writing; onDestroy tells this case apart from a load only
      // through the SAVING status.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(BCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Sends the status field as it stands, so callers set the failure status before calling.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The field is updated first. commit() writes synchronously on the worker thread, so getStatus
   * in another component sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    final SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
    if (editor != null) {
      editor.putString(STATUS_KEY, status.name());
      editor.commit();
    }
  }
}
