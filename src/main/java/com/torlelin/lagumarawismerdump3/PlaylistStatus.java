/*
 * Names the phases of loading, saving and expanding a playlist, each with its outcomes, plus
 * UNKNOWN before any phase.
 */
package com.torlelin.lagumarawismerdump3;

/** Where a playlist manager is with its playlist file; stored and broadcast by name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
