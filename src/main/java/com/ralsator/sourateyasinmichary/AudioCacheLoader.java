package com.ralsator.sourateyasinmichary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads a private cache map file (FILENAME) on a worker thread, registers the map with
 * AudioCacheService.putCacheMap and then broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED
 * otherwise. FILENAME and MERGE_AND_DELETE are echoed in every broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.ralsator.sourateyasinmichary.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        if (filename == null || filename.length() == 0) {
            sendResult(intent, "ERROR");
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.readFrom(this, filename);
            // Registered before LOADED: the service's receiver fetches the map by this name.
            AudioCacheService.putCacheMap(filename, map);
            sendResult(intent, "LOADED");
        } catch (FileNotFoundException e) {
            sendResult(intent, "FILE_NOT_FOUND");
        } catch (InterruptedIOException e) {
            sendResult(intent, "CANCELLED");
        } catch (IOException e) {
            sendResult(intent, "ERROR");
        }
    }

    private void sendResult(Intent request, String name) {
        Intent intent = new Intent("com.ralsator.sourateyasinmichary.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", request.getStringExtra(EXTRA + "FILENAME"));
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
