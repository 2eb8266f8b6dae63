package com.dalrinor.westlifemp3;

import android.content.Context;

/**
 * Player settings read by the screens.
 */
public class PodcastPreferences {
    // Only the streaming MediaPlayer exists, so it is always the player type.
    public static PlayerType getPlayerType(Context context) {
        // The context is not read; the result is the same everywhere.
        return PlayerType.STREAM;
    }
}
