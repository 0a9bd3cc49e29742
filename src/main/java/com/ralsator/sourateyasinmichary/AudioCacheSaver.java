package com.ralsator.sourateyasinmichary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the map AudioCacheService.getCacheMap(FILENAME) to the private file FILENAME on a worker
 * thread and broadcasts SAVED, ERROR or CANCELLED with FILENAME. It is started with
 * startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.ralsator.sourateyasinmichary.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "audio_cache" channel is created by AudioCacheService, which starts this service.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.saving_audio_cache))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            sendResult(filename, "ERROR");
            return;
        }
        FileOutputStream out = null;
        try {
            out = openFileOutput(filename, Context.MODE_PRIVATE);
            map.writeTo(out);
            out.close();
            out = null;
            sendResult(filename, "SAVED");
        } catch (InterruptedIOException e) {
            sendResult(filename, "CANCELLED");
        } catch (IOException e) {
            sendResult(filename, "ERROR");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void sendResult(String filename, String name) {
        Intent intent = new Intent("com.ralsator.sourateyasinmichary.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
