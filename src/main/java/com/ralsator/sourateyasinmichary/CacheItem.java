package com.ralsator.sourateyasinmichary;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cache status of a URL, the name of its file in the cache
 * directory, whether that file is kept (downloaded and present) and the saved playback position.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, PAUSED, STOPPED, STREAMING, CANCELLED, ERROR;

        /**
         * The human readable label of this status, from the status_* strings.
         */
        public CharSequence getLabel(Context context) {
            int resId;
            switch (this) {
                case READY:
                    resId = R.string.status_ready;
                    break;
                case QUEUED:
                    resId = R.string.status_queued;
                    break;
                case DOWNLOADING:
                    resId = R.string.status_downloading;
                    break;
                case DOWNLOADED:
                    resId = R.string.status_downloaded;
                    break;
                case PLAYING:
                    resId = R.string.status_playing;
                    break;
                case PAUSED:
                    resId = R.string.status_paused;
                    break;
                case STOPPED:
                    resId = R.string.status_stopped;
                    break;
                case STREAMING:
                    resId = R.string.status_streaming;
                    break;
                case CANCELLED:
                    resId = R.string.status_cancelled;
                    break;
                case ERROR:
                    resId = R.string.status_error;
                    break;
                default:
                    resId = R.string.status_none;
                    break;
            }
            return context.getText(resId);
        }
    }

    public Status status = Status.NONE;

    /** File name in the cache directory, "" when no file was assigned. */
    public String fileName = "";

    /** True while the downloaded file is recorded as present in the cache. */
    public boolean kept;

    /** Saved playback position in milliseconds. */
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        status = other.status;
        fileName = other.fileName;
        kept = other.kept;
        progress = other.progress;
    }

    /**
     * A new item with no status, no file and no saved position (progress -1).
     */
    public static CacheItem empty() {
        CacheItem item = new CacheItem();
        item.progress = -1;
        return item;
    }
}
