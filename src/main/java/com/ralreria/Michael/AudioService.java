/*
 * Drives one AudioPlayer from the main thread. onStartCommand hands the action strings to
 * startPlayback, pausePlayback, stopPlayback, skipTrack and rewindTrack; play() resets the player,
 * sets its source and calls prepareAsync, after which onPrepared, onCompletion and onError move on
 * through setPlayerState, which starts or pauses the player, mirrors the state into the current
 * Playlist and broadcasts it. A playlist not yet held is fetched through a PendingIntent and
 * arrives through the static onPlaylistLoaded hook, which posts to the main handler. Focus goes
 * through AudioFocusHelper; the foreground notification shows while playing and goes on stop.
 */
package com.ralreria.Michael;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist: assets of its folder, remote files from their URL or from their
 * downloaded copy, and live streams. Screens bind to it and send it the actions of get*Action;
 * it reports through local broadcasts and keeps a foreground notification while it plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state before
     * anything has played.
     */
    enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Only FOCUSED stops requestAudioFocus from asking again and lets releaseAudioFocus abandon.
     */
    enum FocusState { NONE, FOCUSED }

    /**
     * Prefix of every extra name read or sent, such as EXTRA + "TRACK_INDEX".
     */
    static final String EXTRA = "com.ralreria.Michael.extra.";
    /**
     * Prefix of every local broadcast action; broadcast() appends the name.
     */
    static final String BROADCAST = "com.ralreria.Michael.broadcast.";
    /** The downloads of all screens end up in this cache file. */
    private static final String COMMON_CACHE_FILE = "audio_cache.dat";
    /**
     * Created in onCreate on Android O and later, where a notification needs a channel.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Failed tracks in a row; when every track of the list has failed, playback stops. */
    int errorCount;
    /**
     * The same helper is the legacy listener and the listener inside focusRequest, so focus
     * changes from either path reach onAudioFocusChange.
     */
    AudioFocusHelper focusListener;
    FocusState focusState = FocusState.NONE;
    /**
     * Changed only through setPlayerState, which copies it into the playlist and broadcasts it.
     */
    PlayerState playerState = PlayerState.Stopped;
    AudioPlayer player;

    /**
     * Replaced by setPlaylist, which also takes over the list's repeat mode.
     */
    private Playlist playlist;
    /**
     * The item last handed to play(); it stays after a stop, so onCompletion and onError compare
     * it with the playlist's current track.
     */
    private AudioItem currentItem;
    /**
     * True when play() had to use the remote URL because no downloaded copy exists.
     */
    private boolean streaming;
    /** Set by a pause for a transient focus loss; the screens clear it whenever the user acts. */
    private boolean continuePlayback;
    /**
     * Built once by getFocusRequest.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Used while no playlist is held; setPlaylist copies the list's mode into it.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set while a PLAYLIST_LOAD_INTENT is out; adoptPlaylist plays only the list with this id and
     * then clears it.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the pending list starts at track 0.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so progress reports and the managers' hooks run on the thread that
     * drives the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second while Playing and ends on the first run in any other state;
     * removeCallbacks drops a queued run.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * A manager loaded a playlist. The service adopts it when it is waiting for it, or when it is
     * the list it holds, keeping the track it is on.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the posted task keeps the instance seen here even if
        // onDestroy clears the static.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Managers call from their worker thread; the player is driven from the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(loaded);
                }
            });
        }
    }

    /**
     * A manager expanded a playlist. A stopped service holding that list takes the expanded one; any
     * other takes it as it takes a loaded one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a stopped service takes the expanded list as it is; otherwise
                    // adoptPlaylist keeps the current track in it or plays a pending one.
                    if (expanded.isSamePlaylist(service.playlist) && service.playerState == PlayerState.Stopped) {
                        service.setPlaylist(expanded);
                    } else {
                        service.adoptPlaylist(expanded);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (getClass() == AudioService.class) {
            // The managers' hooks are for the screens' player, not the soundboard.
            instance = this;
        }
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusHelper(this);
        player = new AudioPlayer();
        // The service itself handles prepare, completion and error callbacks, which drive the flow
        // from play() onwards.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before any source is given, as the legacy stream type must be.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Progress updates are removed before the player is released, so none touches a released
        // player.
        handler.removeCallbacks(progressUpdater);
        releaseAudioFocus();
        player.release();
        // Only the registered instance clears the static; a subclass instance leaves it alone.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, each holding the service weakly.
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; no action then matches and only the return
        // value is computed.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            startPlayback(intent);
        } else if (getPauseAction().equals(action)) {
            pausePlayback(true);
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getSkipAction().equals(action)) {
            skipTrack();
        } else if (getRewindAction().equals(action)) {
            rewindTrack();
        }
        // Example: after STOP the service asks not to be restarted; while Preparing, Playing or
        // Paused it asks for a sticky restart.
        return playerState == PlayerState.Stopped ? getPauseMode() : getPlayMode();
    }

    /**
     * The action strings are methods so subclasses can answer to their own; onStartCommand always
     * compares through them.
     */
    public String getPlayAction() {
        return "com.ralreria.Michael.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.ralreria.Michael.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.ralreria.Michael.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.ralreria.Michael.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.ralreria.Michael.audio.action.REWIND";
    }

    /** What onStartCommand returns while there is playback: START_STICKY. */
    int getPlayMode() {
        return START_STICKY;
    }

    /** What onStartCommand returns once stopped: START_NOT_STICKY. */
    int getPauseMode() {
        return START_NOT_STICKY;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /**
     * Built once, so requesting and abandoning focus use the same request.
     */
    AudioFocusRequest getFocusRequest() {
        // Building it once lets abandonFocus pass the same object that requestFocus used.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusListener).build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        if (focusState != FocusState.FOCUSED && focusListener != null) {
            // Below API 26 the legacy call is used, from 26 on the request object.
            boolean granted = Build.VERSION.SDK_INT < 26 ? focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)
                    : focusListener.requestFocus(getFocusRequest());
            // A refused request leaves focusState NONE; play() and resume() go on without waiting
            // for the grant.
            if (granted) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    void releaseAudioFocus() {
        if (focusState == FocusState.FOCUSED && focusListener != null) {
            boolean abandoned = Build.VERSION.SDK_INT < 26 ? focusListener.abandonFocus()
                    : focusListener.abandonFocus(getFocusRequest());
            // focusState stays FOCUSED when the system does not confirm the abandon.
            if (abandoned) {
                focusState = FocusState.NONE;
            }
        }
    }

    /**
     * A loss pauses; after a transient loss playback continues when focus comes back, unless
     * setContinuePlayback(false) was called in between. Ducking lowers the volume.
     */
    void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = FocusState.FOCUSED;
                // Full volume again, undoing a duck.
                player.setVolume(1f, 1f);
                // Resumes only after a transient loss paused playing audio; a pause the user made
                // does not restart on regaining focus.
                if (continuePlayback && playerState == PlayerState.Paused) {
                    resume();
                }
                continuePlayback = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // The reduced volume stays until focus is gained again.
                player.setVolume(0.2f, 0.2f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (playerState == PlayerState.Playing) {
                    // false keeps focusState FOCUSED, so the later gain can resume playback.
                    pausePlayback(false);
                    continuePlayback = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Focus must be requested again on the next resume, and nothing restarts by
                // itself.
                focusState = FocusState.NONE;
                continuePlayback = false;
                if (playerState == PlayerState.Playing) {
                    pausePlayback(false);
                }
                break;
            default:
                break;
        }
    }

    void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The list this one replaces no longer plays. */
    void setPlaylist(Playlist playlist) {
        // Only a different list is marked Stopped, so a reloaded copy of the same list does not
        // stop its own entry.
        if (this.playlist != null && !this.playlist.isSamePlaylist(playlist)) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlayerState getState() {
        return playerState;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    boolean isPrepared() {
        return player.prepared;
    }

    /**
     * True while the sound comes over the network rather than from an asset or a downloaded copy.
     */
    boolean isStreaming() {
        // A stopped service never counts as streaming, even while the flag is still set.
        return streaming && playerState != PlayerState.Stopped;
    }

    int getCurrentPosition() {
        // -1 before the source is prepared, where MediaPlayer has no position.
        return player.prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        // -1 also for a live stream, which has no length.
        return player.prepared && !player.liveStream ? player.getDuration() : -1;
    }

    Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins while a list is held.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /**
     * Stored in both places, so the mode outlives a change of playlist until setPlaylist copies
     * the new list's mode.
     */
    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // A missing or empty title falls back to the location.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    String getNowPlayingText() {
        return getTrackTitle();
    }

    void seekTo(int millis) {
        // Unprepared sources and live streams ignore the seek without a message.
        if (player.supports(PlayerCommands.Command.SEEK_TO)) {
            player.seek(millis);
        }
    }

    /**
     * PLAY: a track index, optionally of another playlist (PLAYLIST_ID). A playlist the service
     * does not hold is loaded first through PLAYLIST_LOAD_INTENT, then played from onPlaylistLoaded.
     * Without an index the current track plays; the track already playing keeps playing, a paused
     * one resumes. An intent whose data names a sound (an asset path or a URL) plays that sound
     * alone, the same way.
     */
    void startPlayback(Intent intent) {
        String sound = intent.getDataString();
        if (sound != null) {
            // A different sound, or the same one after a stop, starts from scratch with no folder,
            // so an asset path is used as it stands.
            if (currentItem == null || !sound.equals(currentItem.uri) || playerState == PlayerState.Stopped) {
                play(soundOf(intent), null);
            } else if (playerState == PlayerState.Paused) {
                resume();
            }
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without a load intent the request is dropped without any broadcast.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                // Remembered so adoptPlaylist can start the requested track once the list arrives.
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The pending id is cleared so a list arriving later does not start playing.
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // Example: with a current index that is not valid, playback starts at track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Same index and an equal item mean the track is already loaded, so it is not restarted.
        if (index == playlist.getCurrentIndex() && currentItem != null
                && AudioItem.areEqual(playlist.getTrack(index), currentItem)) {
            if (playerState == PlayerState.Paused) {
                resume();
                return;
            }
            // A stopped track falls through to playTrack and starts again from the beginning.
            if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                return;
            }
        }
        playTrack(index);
    }

    /**
     * URL: plays the URL in the intent's data, outside any playlist; TITLE names it.
     */
    void playUrl(Intent intent) {
        // Without data nothing happens.
        if (intent.getDataString() != null) {
            play(soundOf(intent), null);
        }
    }

    /** The sound an intent's data names, a URL or an asset path, titled by TITLE. */
    private static AudioItem soundOf(Intent intent) {
        String uri = intent.getDataString();
        String title = intent.getStringExtra(EXTRA + "TITLE");
        return new AudioItem(title != null ? title : uri, "", uri,
                uri.contains("://") ? TrackType.REMOTE_FILE : TrackType.ASSET);
    }

    void playIfPaused(Intent intent) {
        // The intent is not read; only a paused player resumes.
        if (playerState == PlayerState.Paused) {
            resume();
        }
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            pausePlayback(true);
        }
    }

    /**
     * @param release also give up audio focus; a pause for a transient focus loss keeps waiting
     *                for the focus to come back
     */
    void pausePlayback(boolean release) {
        // Only playing audio is paused; Preparing, Paused and Stopped keep their state.
        if (playerState == PlayerState.Playing) {
            setPlayerState(PlayerState.Paused);
            handler.removeCallbacks(progressUpdater);
            // false keeps the notification on screen while the service leaves the foreground.
            stopForeground(false);
            onPlaybackPaused();
        }
        // The focus release runs whatever the state was, so a user pause also cancels a pending
        // resume after a transient loss.
        if (release) {
            continuePlayback = false;
            releaseAudioFocus();
        }
    }

    void stopPlayback() {
        handler.removeCallbacks(progressUpdater);
        // stop() is only called on a prepared source; reset() returns the player to idle from any
        // state.
        if (player.prepared) {
            player.stop();
        }
        player.reset();
        player.prepared = false;
        setPlayerState(PlayerState.Stopped);
        releaseAudioFocus();
        // true also removes the notification.
        stopForeground(true);
        onPlaybackStopped();
    }

    void skipTrack() {
        // When next() finds no track to move to, nothing changes.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * Back to the previous track of the playlist; without one, back to the start of the sound.
     */
    void rewindTrack() {
        // Needs at least two tracks; otherwise the current sound restarts at 0, which a live
        // stream ignores.
        if (playlist != null && playlist.getTrackCount() > 1) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        } else {
            seekTo(0);
        }
    }

    /**
     * Only for a prepared, paused source: startPlaying starts the player without preparing it.
     */
    private void resume() {
        requestAudioFocus();
        startPlaying();
    }

    /** The prepared source plays: the screens are told, the notification shows, progress reports start. */
    private void startPlaying() {
        // setPlayerState starts the player before the notification and progress reports go out.
        setPlayerState(PlayerState.Playing);
        showNotification(getNowPlayingText());
        startProgressUpdates();
        onPlaybackStarted();
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getTrack(index);
        // An index without a track stops playback.
        if (item == null) {
            stopPlayback();
            return;
        }
        // Stored before play(), so onCompletion and onError find this track as the playlist's
        // current one.
        playlist.setCurrentIndex(index);
        play(item, playlist.folder);
    }

    private void play(AudioItem item, String folder) {
        // Progress reports stop before the player is reset.
        handler.removeCallbacks(progressUpdater);
        currentItem = item;
        // setDataSource needs an idle player, hence reset() before the new source.
        player.reset();
        player.prepared = false;
        player.liveStream = item.type.isLiveStream();
        streaming = false;
        String source;
        try {
            if (item.isAsset()) {
                source = item.assetPath(folder);
                // The descriptor is closed once setDataSource returns; MediaPlayer does not need
                // it to stay open.
                try (AssetFileDescriptor descriptor = getAssets().openFd(source)) {
                    player.setDataSource(descriptor);
                }
            } else {
                // A downloaded copy is preferred; only without one does the remote URL stream.
                source = getDownloadedCopy(item);
                streaming = source == null;
                if (streaming) {
                    source = item.uri;
                }
                player.setDataSource(source);
            }
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set goes through onError like a player error, so it counts
            // towards errorCount and is skipped or stops playback.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        onSourceChanged(source);
        onTrackChanged(getTrackTitle(), 0);
        // Focus is requested before preparing, so the sound can start as soon as onPrepared
        // arrives.
        requestAudioFocus();
        setPlayerState(PlayerState.Preparing);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        // onPrepared then calls startPlaying; until then the state is Preparing.
        player.prepareAsync();
    }

    /**
     * The path of the downloaded copy of a remote file, or null when the cache holds none.
     */
    static String getDownloadedCopy(AudioItem item) {
        // Only the common cache file counts; while its map is not registered every remote file
        // streams.
        AudioCacheMap cache = AudioCacheService.getRegisteredMap(COMMON_CACHE_FILE);
        if (cache != null && cache.isDownloaded(item.uri)) {
            String path = cache.getFilePath(item.uri);
            // The record alone is not enough: a copy deleted from the disk makes the track stream
            // again.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The end of prepareAsync; setPlayerState resets errorCount on this step from Preparing.
        startPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The subclass hook runs before the next track is chosen.
        onPlaybackCompleted();
        // A list reloaded meanwhile holds equal items, not the same objects.
        if (playlist != null && AudioItem.areEqual(currentItem, playlist.getCurrentTrack())
                && playlist.next(Playlist.AdvanceReason.COMPLETION)) {
            // Whether there is a next track, repeat included, is next()'s answer; false stops
            // playback.
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    /**
     * An unplayable track is reported and skipped; once every track of the list has failed in a
     * row, playback stops instead of skipping round forever.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Example: in a list of three tracks that all fail, the first two errors skip ahead, and
        // the third has errorCount 3, not below 3, so playback stops.
        errorCount++;
        // Built before playTrack replaces currentItem, so the message names the failed track.
        String message = getString(R.string.unable_to_play_track, getTrackTitle());
        // Returns the player to idle, so the next play() can set a source.
        player.reset();
        player.prepared = false;
        if (playlist != null && AudioItem.areEqual(currentItem, playlist.getCurrentTrack())
                && errorCount < playlist.getTrackCount() && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            broadcastError(message);
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
            // After the stop, so the screens keep showing the message rather than a blank title.
            broadcastError(message);
        }
        // true marks the error handled, so MediaPlayer does not call onCompletion after it.
        return true;
    }

    /**
     * Moves the player into the state and tells the screens. Playing follows a finished prepare or
     * a pause, so the source is prepared from then on.
     */
    void setPlayerState(PlayerState state) {
        if (state == PlayerState.Playing) {
            // Only a finished prepare clears the error count; resuming from a pause leaves it.
            if (playerState == PlayerState.Preparing) {
                errorCount = 0;
            }
            player.prepared = true;
            player.start();
        } else if (state == PlayerState.Paused && player.prepared) {
            player.pause();
        }
        playerState = state;
        // The playlist carries the same state for the screens that read it.
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    void startProgressUpdates() {
        // Removed first, so only one chain of updates runs; the post sends the first position at
        // once.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    /**
     * Keeps the service in the foreground with the text; tapping it opens the playlist's screen.
     */
    void showNotification(String text) {
        Intent open = new Intent();
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the class name of the screen to open, so it must name an
            // activity of this package.
            open.setClassName(this, playlist.id);
        } else {
            // Without a playlist the app's launch screen opens; with no launch intent the
            // notification opens nothing.
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        PendingIntent contentIntent = null;
        if (open != null) {
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT, so each new notification replaces the
            // extras of the one pending intent.
            contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
                .setContentText(text).setContentIntent(contentIntent).setOngoing(true).setShowWhen(false).build();
        // The same notification id each time, so a new track updates the notification rather than
        // adding one.
        startForeground(R.id.audio_playing_notification, notification);
    }

    private void adoptPlaylist(Playlist loaded) {
        // The list waited for by startPlayback is taken and its requested track played, -1 meaning
        // track 0.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            playTrack(pendingTrackIndex == -1 ? 0 : pendingTrackIndex);
        } else if (loaded.isSamePlaylist(playlist) && currentItem != null) {
            int index = loaded.indexOf(currentItem);
            if (index != -1) {
                loaded.setCurrentIndex(index);
                loaded.playerState = playerState;
                setPlaylist(loaded);
            }
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries the default category alongside its action name.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        // The message is already localised, so screens can show it as it is.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /** A new track was chosen: its title and duration (0 while unknown). */
    protected void onTrackChanged(String title, long duration) {
    }

    /** The player was given a new source: a path or URL. */
    protected void onSourceChanged(String source) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackCompleted() {
    }
}
