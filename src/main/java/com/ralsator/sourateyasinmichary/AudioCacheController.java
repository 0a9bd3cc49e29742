package com.ralsator.sourateyasinmichary;

/**
 * Read access to the audio cache, as the playlist screens and their list adapter use it.
 * AudioCacheService implements it.
 */
public interface AudioCacheController {

    /**
     * Saved playback position in milliseconds of the URL, or -1 when none is saved.
     */
    int getProgress(String key);

    /**
     * Cache status of the URL, NONE when it is not in the cache.
     */
    CacheItem.Status getStatus(String key);
}
