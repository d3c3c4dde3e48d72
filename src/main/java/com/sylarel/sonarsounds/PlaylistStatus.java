/*
 * Lists the phases of loading, saving and expanding a playlist, each with its success and failure
 * outcome, plus a cancel outcome for loading and expanding.
 */
package com.sylarel.sonarsounds;

/**
 * What the playlist manager is doing or last did. The manager persists the constant's name, so a
 * renamed constant no longer reads back.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
