/*
 * MediaPlayer subclass carrying two flags that AudioService sets: prepared after a finished
 * prepare, liveStream from the track type. supports() answers only SEEK_TO, and only when prepared
 * and not live.
 */
package com.ralreria.Michael;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of AudioService. A live stream has no position to seek to, and nothing can be
 * sought before the source is prepared.
 */
class AudioPlayer extends MediaPlayer implements PlayerCommands {
    boolean prepared;
    boolean liveStream;

    @Override
    public boolean supports(Command command) {
        return command == Command.SEEK_TO && prepared && !liveStream;
    }

    @Override
    public void seek(int millis) {
        seekTo(millis);
    }
}
