/*
 * Stages and outcomes of loading, expanding and saving a playlist, plus whether it is fresh, stale
 * or missing.
 */
package com.ralreria.Michael;

/**
 * State of a playlist manager, kept by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVED,
    ERROR_SAVING,
    STALE,
    FRESH,
    NOT_FOUND
}
