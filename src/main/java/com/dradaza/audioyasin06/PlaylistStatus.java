/*
 * Stages of expanding, loading and saving a playlist, each with its in-progress, outcome,
 * cancelled and error values.
 */
package com.dradaza.audioyasin06;

/**
 * Where a PlaylistManager's last job stands; the managers store it by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    LOADING, FRESH, STALE, NOT_FOUND, CANCELLED_LOADING, ERROR_LOADING,
    SAVING, SAVED, ERROR_SAVING
}
