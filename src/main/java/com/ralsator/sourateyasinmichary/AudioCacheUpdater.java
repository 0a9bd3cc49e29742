package com.ralsator.sourateyasinmichary;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a finished download in a cache map file other than the service's current one.
 * Action SET_DOWNLOADED {AUDIO_CACHE_FILENAME, KEY, PATH}: the map of that file (the one in memory,
 * else the file's contents, else a new map) marks KEY downloaded and kept at PATH, and the file is
 * written. Broadcasts SAVED {KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT}, CANCELLED {KEY} or ERROR {KEY}.
 * It is started with startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.ralsator.sourateyasinmichary.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.ralsator.sourateyasinmichary.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification, R.string.updating_audio_cache);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            sendResult(intent, "ERROR");
            return;
        }
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.updatePath(key, path);
            map.setKept(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(this, filename);
            sendResult(intent, "SAVED");
        } catch (InterruptedIOException e) {
            sendResult(intent, "CANCELLED");
        } catch (IOException e) {
            sendResult(intent, "ERROR");
        }
    }

    private void sendResult(Intent request, String name) {
        Intent intent = new Intent("com.ralsator.sourateyasinmichary.AudioCacheUpdater.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "KEY", request.getStringExtra(EXTRA + "KEY"));
        if ("SAVED".equals(name)) {
            intent.putExtra(EXTRA + "PATH", request.getStringExtra(EXTRA + "PATH"));
            intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
