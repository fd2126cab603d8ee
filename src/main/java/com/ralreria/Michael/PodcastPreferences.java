/*
 * Reads the chosen player type from private shared preferences, defaulting to streaming when none
 * is stored.
 */
package com.ralreria.Michael;

import android.content.Context;

/**
 * Playback settings of the podcast screens, kept in the app's shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        String name = context.getSharedPreferences("com.ralreria.Michael.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
