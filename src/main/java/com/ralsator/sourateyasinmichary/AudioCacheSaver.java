package com.ralsator.sourateyasinmichary;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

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
        startInForeground(this, R.id.audio_cache_saver_notification, R.string.saving_audio_cache);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Puts a cache service in the foreground with a quiet notification titled titleId (Saver and Updater). */
    static void startInForeground(Service service, int notificationId, int titleId) {
        // The "audio_cache" channel is created by AudioCacheService, which starts these services.
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setContentTitle(service.getString(titleId))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .build());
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
        try {
            map.writeTo(this, filename);
            sendResult(filename, "SAVED");
        } catch (InterruptedIOException e) {
            sendResult(filename, "CANCELLED");
        } catch (IOException e) {
            sendResult(filename, "ERROR");
        }
    }

    private void sendResult(String filename, String name) {
        Intent intent = new Intent("com.ralsator.sourateyasinmichary.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
