/*
 * Plays soundboard sounds on top of AudioService. onStartCommand maps each intent action to a
 * playback call. The service asks for short, duck-capable audio focus: on Android O and later it
 * uses a cached AudioFocusRequest, and on older releases it passes only the focus type. Pressing
 * play while a sound is already playing restarts it from the start. Binding returns an AudioBinder
 * that wraps this service, and the track and playback callbacks do nothing here.
 */
package com.ralreria.Michael;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest getFocusRequest()
    {
        // Built once and cached, so requestAudioFocus and releaseAudioFocus hand focusListener the
        // same request object.
        if (this.audioFocusRequest == null) {
            // Transient may-duck focus asks other apps to lower their volume only briefly. With
            // setWillPauseWhenDucked(true), the system reports a duck to the listener and does not
            // lower this app's volume itself. Delayed gain lets the request be granted later
            // instead of being refused at once.
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.focusListener).build();
        }
        return this.audioFocusRequest;
    }

    @Override
    protected final void onTrackChanged(String title, long duration)
    {
    }

    @Override
    protected final void onSourceChanged(String source)
    {
    }

    @Override
    protected final void onPlaybackStarted()
    {
    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    protected final void onPlaybackPaused()
    {
    }

    @Override
    protected final void onPlaybackCompleted()
    {
    }

    @Override
    final int getPlayMode()
    {
        // The sticky mode is returned for play and the non-sticky mode for pause.
        return START_STICKY;
    }

    @Override
    final int getPauseMode()
    {
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction()
    {
        // These strings match the actions onStartCommand checks. URL, PAUSE_IF_PLAYING and
        // PLAY_IF_PAUSED are handled there but have no getter.
        return "com.ralreria.Michael.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.ralreria.Michael.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.ralreria.Michael.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.ralreria.Michael.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.ralreria.Michael.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus()
    {
        // Both branches skip the request when focus is already held or no listener exists. The
        // state becomes FOCUSED only if the request returns true, so after a refusal a later call
        // will ask again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            if (this.focusState != AudioService.FocusState.FOCUSED && this.focusListener != null && this.focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                this.focusState = AudioService.FocusState.FOCUSED;
            }
        }
        else if (this.focusState != AudioService.FocusState.FOCUSED && this.focusListener != null && this.focusListener.requestFocus(getFocusRequest())) {
            this.focusState = AudioService.FocusState.FOCUSED;
        }
    }

    @Override
    final void releaseAudioFocus()
    {
        // Focus is abandoned only while FOCUSED. The state goes back to NONE only if abandoning
        // succeeds, so after a failure it stays FOCUSED and a later call tries again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            if (this.focusState == AudioService.FocusState.FOCUSED && this.focusListener != null && this.focusListener.abandonFocus()) {
                this.focusState = AudioService.FocusState.NONE;
            }
        }
        else if (this.focusState == AudioService.FocusState.FOCUSED && this.focusListener != null && this.focusListener.abandonFocus(getFocusRequest())) {
            this.focusState = AudioService.FocusState.NONE;
        }
    }

    @Override
    final void startPlayback(Intent intent)
    {
        // Restart the current sound from the beginning when it is already playing
        if (this.playerState == AudioService.PlayerState.Playing && this.player != null && this.player.supports(PlayerCommands.Command.SEEK_TO)) {
            this.player.seek(0);
        }
        // If nothing is playing, or the player cannot seek, the intent goes on unchanged.
        super.startPlayback(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent may be null, for example when the system restarts the service. In that case,
        // and for any unknown action, nothing is dispatched.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.ralreria.Michael.soundboard.action.PLAY".equals(action))
            {
                startPlayback(intent);
            }
            else if ("com.ralreria.Michael.soundboard.action.PAUSE".equals(action))
            {
                pausePlayback(true);
            }
            else if ("com.ralreria.Michael.soundboard.action.SKIP".equals(action))
            {
                skipTrack();
            }
            else if ("com.ralreria.Michael.soundboard.action.STOP".equals(action))
            {
                stopPlayback();
            }
            else if ("com.ralreria.Michael.soundboard.action.REWIND".equals(action))
            {
                rewindTrack();
            }
            else if ("com.ralreria.Michael.soundboard.action.URL".equals(action))
            {
                playUrl(intent);
            }
            else if ("com.ralreria.Michael.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.ralreria.Michael.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }
        // This value is returned for every intent, whichever action it carries.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new AudioBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Reached once the MediaPlayer has prepared. For a track titled Horn, the notification
        // reads "Horn (" followed by the audio_notification_playing string and ")", and progress
        // updates then start.
        setPlayerState(AudioService.PlayerState.Playing);
        showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startProgressUpdates();
    }
}
