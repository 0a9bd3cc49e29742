package com.ralsator.sourateyasinmichary;

/**
 * How an episode is played: STREAM plays it straight from its URL, DOWNLOAD downloads it into the
 * cache first and plays it when the download ends. Stored by name() in the DEFAULT_PLAY_MODE
 * preference, so the names are the preference's entry values.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
