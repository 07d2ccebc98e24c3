package com.mivorio.dev137436.app216071;

/**
 * Where a station's playlist manager is with its playlist; stored by name() in its shared
 * preferences and parsed back with valueOf.
 */
public enum PlaylistStatus
{
    /**
     * Constant names are persisted, so renaming or removing one makes stored values fail valueOf.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
