package com.dalrinor.westlifemp3;

/**
 * The step a playlist manager is at, stored by name in its shared preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant leaves values already stored under the old name
     * unmatched.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
