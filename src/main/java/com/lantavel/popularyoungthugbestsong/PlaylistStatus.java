/*
 * Stages of loading, expanding and saving a playlist, each with its outcome; renaming a constant
 * changes the name that gets stored.
 */
package com.lantavel.popularyoungthugbestsong;

/**
 * What a playlist manager last did with its playlist; stored by name in the manager's preferences.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
