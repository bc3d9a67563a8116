package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * PlaylistStatus - the state of the playlist managers' load, expand and save operations, kept in
 * their shared preferences and sent with their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
