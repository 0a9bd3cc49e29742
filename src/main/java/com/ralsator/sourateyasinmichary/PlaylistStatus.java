package com.ralsator.sourateyasinmichary;

/**
 * State of a playlist manager's last job. The managers store it by name() in their preferences
 * (key STATUS) and send it as the STATUS extra; readers use valueOf.
 */
public enum PlaylistStatus {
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
