package com.ralsator.sourateyasinmichary;

/**
 * Told about every status change of an AudioCacheMap entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
