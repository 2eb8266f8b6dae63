package com.dalrinor.westlifemp3;

/**
 * How AudioService plays a track; the screens send ordinal 0 (STREAM) as PLAYER_TYPE.
 */
public enum PlayerType {
    /**
     * Screens send ordinal 0, so any new constant must go after this one.
     */
    STREAM
}
