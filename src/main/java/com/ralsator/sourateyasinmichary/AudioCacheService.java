/*
 * Keeps an in-memory map of audio cache items for one named cache file at a time, and drives
 * helper services that work on it. FileDownloader fetches files. AudioCacheLoader and
 * AudioCacheSaver are started with a cache file name and answer with LOADED or SAVED broadcasts.
 * AudioCacheUpdater is handed downloads whose cache file is no longer current. Callers reach the
 * service through its public methods or through start intents, and four inner receivers turn the
 * helpers' local broadcasts into status changes on the map and into the service's own AudioCache
 * broadcasts. A count of active downloads keeps the service in the foreground; when the count
 * reaches zero, pending changes are saved and the notification is removed.
 */
package com.ralsator.sourateyasinmichary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ralsator.sourateyasinmichary.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheController methods below act on whichever map is held in cache at the time. After
 * onDestroy sets cache to null, they return neutral values instead.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Handles FileDownloader broadcasts. An event is accepted when it carries the current file
     * name or when its URL is in the current map; a cancel or error also when its URL is tracked
     * in downloadingFiles.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader events. For each event it updates the map's status, the
         * downloadingFiles set and the activeDownloads count, in the order the events need.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.AUDIO_CACHE_FILENAME");
            // The file name extra is the currentFilename that was in effect when startDownload or
            // cancelDownload sent the request. It therefore matches only while the same cache file
            // is still selected.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                // A repeated DOWNLOADING event for the same url changes nothing in the set.
                // activeDownloads is not raised here, because startDownload already counted the
                // download.
                if (url != null && url.length() > 0 && (isCurrent || cache.itemExists(url))) {
                    String path = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.TO_PATH");
                    cache.setStatus(url, Status.DOWNLOADING);
                    addDownloading(url);
                    broadcastDownloading(url, path);
                }
            }
            if ("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.itemExists(url)) {
                        String path = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.TO_PATH");
                        cache.setKept(url, true);
                        cache.setStatus(url, Status.DOWNLOADED);
                        boolean isDownloading = false;
                        // A cancelled PendingIntent is swallowed, so the bookkeeping below still
                        // runs even when autoplay fails.
                        if (intent.getBooleanExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This test must run before the url is removed from downloadingFiles.
                        // Otherwise isDownloading would always be false and the count would never
                        // drop. For example, with url tracked and isCurrent false: the test gives
                        // true, then the url is removed, then activeDownloads goes from 1 to 0.
                        if (isCurrent || isDownloading(url)) {
                            isDownloading = true;
                        }
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(url);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Example with two downloads running (activeDownloads 2): the first
                        // DOWNLOADED leaves 1 and the notification stays. The second leaves 0,
                        // which starts a save if anything changed and drops the foreground state.
                        if (isDownloading) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the block above. Example: the download started while file
                    // A was current, then B was selected. If the url is also in B's map, B is
                    // updated and the count is released there. A is then still sent to the
                    // updater, whose SAVED broadcast only repeats DOWNLOADED, because the url is
                    // no longer tracked.
                    if (!isCurrent) {
                        // The download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.TO_PATH");
                        // All of the original extras are copied, then the file name, key and path
                        // are set under the names the updater intent uses. The count for this url
                        // is released only when the updater answers.
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.ralsator.sourateyasinmichary.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.ralsator.sourateyasinmichary.extra.KEY", url);
                            updateIntent.putExtra("com.ralsator.sourateyasinmichary.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else
            if ("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cache.itemExists(url))) {
                    long progress = intent.getLongExtra("com.ralsator.sourateyasinmichary.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ralsator.sourateyasinmichary.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.TO_PATH");
                    // The file name is taken after the last '/', or else after the last '\'. For
                    // example, "dir/track.mp3" gives "track.mp3". A path with neither separator is
                    // used whole.
                    String filenameDownloading = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0)
                            pos = path.lastIndexOf('\\');
                        filenameDownloading = (pos >= 0 ? path.substring(pos + 1) : path);
                    }
                    // The builder is shared and only its text and progress change. notify with the
                    // same id that startForeground used replaces the foreground notification in
                    // place instead of adding a second one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameDownloading)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                }
            } else
            if ("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                // A download tracked here is released even when the current file has changed
                // since it started and its item is not in the current map.
                if (url != null && url.length() > 0 && (isCurrent || cache.itemExists(url) || isDownloading(url))) {
                    // The status is written only when the url has an entry in the current map. A
                    // url that is only tracked just has its count released.
                    if (isCurrent || cache.itemExists(url)) {
                        cache.setStatus(url, Status.CANCELLED);
                    }
                    boolean isDownloading = false;
                    // The url is removed before the count drops, and the set is set back to null
                    // once empty, which isDownloading treats as nothing tracked.
                    if (isCurrent || isDownloading(url)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(url);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        isDownloading = true;
                    }
                    if (isDownloading) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cache.itemExists(url) || isDownloading(url))) {
                    if (isCurrent || cache.itemExists(url)) {
                        cache.setStatus(url, Status.ERROR);
                    }
                    // An error with a message is broadcast with that text. An error without one is
                    // broadcast as the generic error with an empty FILE extra.
                    String message = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(message);
                    } else {
                        broadcastError();
                    }
                    boolean isDownloading = false;
                    if (isCurrent || isDownloading(url)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(url);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        isDownloading = true;
                    }
                    if (isDownloading) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for savingFilename. Clearing that name lets a later startSaver for
     * the same file through. Starting pendingFilename only at this point means that load never
     * overlaps the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinmichary.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save counts from when it started, so a change made while it ran is
                    // still unsaved; otherwise hasUnsavedChanges stays false until the next change.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else
            if ("com.ralsator.sourateyasinmichary.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is left alone on a cancel, so hasUnsavedChanges stays true and
                    // the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else
            if ("com.ralsator.sourateyasinmichary.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // An error also leaves lastSaveTime unchanged, so the changes still count as
                    // unsaved.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Two kinds of load arrive here. A plain load of the current file sets its map in place. A
     * merge load of another file folds that file into the current map and then retires it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinmichary.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                boolean loaded = false;
                // Merge loads come from startMergeLoad. They are ignored when the loaded name is
                // the current file, or when no map for it has been registered.
                if (intent.getBooleanExtra("com.ralsator.sourateyasinmichary.extra.MERGE_AND_DELETE", false)) {
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            if (map != null) {
                                // Adopt the loaded map, merging the current entries into it
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // The check map != cache avoids merging a map into itself. The
                                // merged map is then registered under currentFilename, so the
                                // other file's entries now belong to the current file.
                                if (map != cache && cache != null) {
                                    map.mergeMap(cache);
                                }
                                cache = map;
                                putCacheMap(currentFilename, cache);
                            }
                            // The loaded file's path is passed to a FileChecker, and the check's
                            // result is not used.
                            File file = getFileStreamPath(filename);
                            String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileChecker(new FileChecker.CheckListener() {
                                    @Override
                                    public void onCheckResult(boolean success) {
                                    }
                                }
                                ).execute(filePath);
                            }
                            // Once the name is marked not found, isNotFound makes startMergeLoad
                            // skip it from now on. Removing it from the registry frees its map.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && sCacheMaps != null) {
                                sCacheMaps.remove(filename);
                            }
                            loaded = true;
                        }
                    }
                    if (loaded) {
                        // Stamping the change time makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it under the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain LOADED for a file that is no longer current is dropped. For example,
                    // if A is selected, then B, and A's load finishes afterwards, A's map stays in
                    // the registry but does not become cache.
                    if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Clearing loadingFilename lets startLoader start another load of the same
                        // name later.
                        loadingFilename = "";
                    }
                }
            } else
            if ("com.ralsator.sourateyasinmichary.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else
            if ("com.ralsator.sourateyasinmichary.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
                // A merge file that is missing is just marked, so it is not requested again. A
                // plain load reports an error only if it was the load being waited for.
                if (intent.getBooleanExtra("com.ralsator.sourateyasinmichary.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else
            if ("com.ralsator.sourateyasinmichary.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
                // Merge-load errors are not reported. Plain-load errors are reported only for the
                // awaited name, and that name is then cleared.
                if (!intent.getBooleanExtra("com.ralsator.sourateyasinmichary.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles answers from AudioCacheUpdater for downloads that were passed to it from the
     * DOWNLOADED branch above. The release happens only if the key is still tracked, so a download
     * that was already released when it finished is not counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinmichary.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the key was tracked. Only the tracked
                    // case also releases the foreground count.
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.ralsator.sourateyasinmichary.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error from the updater sends no broadcast of its own. It only
                // releases the download's count if the key is still tracked.
                String key = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.ralsator.sourateyasinmichary.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file that the map in cache belongs to. It stays "" until a file is
     * selected, and it is put on download and cancel intents.
     */
    private String currentFilename = "";
    /**
     * A non-empty value is loaded once the running save finishes. It is cleared whenever a loader
     * for that name starts or that name's LOADED arrives.
     */
    private String pendingFilename = "";
    /**
     * Registry of maps keyed by cache file name, shared through the static getCacheMap and
     * putCacheMap. It is created on first put, and its ConcurrentHashMap allows access from
     * several threads.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * Passes a map's delete results on as DELETED or ERROR broadcasts. It is attached to every map
     * that becomes cache.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A map exists even before onCreate. onCreate replaces it only when it is null or the EMPTY
     * map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * The size given to every new map that this service builds.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Optional extra listener that receives each status change after it has been broadcast.
     */
    private StatusListener listener;

    /**
     * Each status change on the current map stamps lastChangeTime, so the change counts as
     * unsaved, and is broadcast as STATUS_CHANGE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. Each raise comes from
     * startForegroundNotification, and each release floors the count at zero.
     */
    private int activeDownloads;
    /**
     * Urls with a download in flight. It is null when empty, which is why every remover sets it
     * back to null once it empties.
     */
    private Set<String> downloadingFiles;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds. A change is unsaved while
     * lastChangeTime is greater than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * savingFilename and loadingFilename name the save and the load being waited for. They block
     * duplicate starts and filter helper results that arrive late.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Each call raises the count and calls startForeground again with the same id, so concurrent
     * downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Counterpart to startForegroundNotification. Only the last release saves and leaves the
     * foreground state.
     */
    private void releaseForegroundNotification() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * With a service instance, saves directly. Without one, starts the service with SAVE_CACHE and
     * ONLY_IF_CHANGED, so onStartCommand saves only when hasUnsavedChanges is true.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent saveIntent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.ralsator.sourateyasinmichary.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * Names that are null or empty are ignored, since ConcurrentHashMap rejects null keys. Passing
     * a null map removes the entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (sCacheMaps == null) {
            sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMap != null) {
            sCacheMaps.put(filename, cacheMap);
        } else {
            sCacheMaps.remove(filename);
        }
    }

    /**
     * Writes the flag asynchronously through apply, in the same preferences file and under the
     * same key that isNotFound reads.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is placed in the registry under that name
     * first. A second request for the name already being saved is dropped until that save's result
     * clears savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.ralsator.sourateyasinmichary.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void setCurrentFile(String filename, boolean mergeCache) {
        // A missing map means the file has not been loaded yet. The current map, when merging, or
        // else a fresh empty map takes its place and a load is started. The LOADED broadcast then
        // calls this again with mergeCache true, so its entries are merged into the loaded map.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            if (!mergeCache || cache == null) {
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // When the current map was already registered under this name, map and cache are the
            // same object and no merge is needed.
            if (mergeCache && cache != null && map != cache) {
                map.mergeMap(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * Returns false for an empty name or an unset flag. Only markNotFound ever sets the flag.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Returns null for an empty name, an unknown name, or a registry that has not been created
     * yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps != null) {
                return sCacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Like the other broadcast helpers, this sends through LocalBroadcastManager, so only
     * receivers inside this app process get it.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under currentFilename. When currentFilename is still empty, startSaver
     * ignores the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", url);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String fullPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", url);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.TO_PATH", fullPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers read it as a string.
     */
    private void broadcastStatusChange(String key, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.STATUS", status.name());
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registering the map under its name before saving keeps it reachable under that name after
     * selectFile replaces cache.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, cache);
        saveFile(currentFilename);
    }

    /**
     * Example: a change at 150 and a save that started at 100 give 150 > 100, which is unsaved. A
     * later SAVED sets lastSaveTime to 100, so the change is still unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. The "audio_cache" channel it names is created in onCreate on Android
     * O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, under whatever name is passed in.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The set is created lazily and adding is a no-op for a url it already holds.
     */
    private void addDownloading(String url) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<String>();
        }
        downloadingFiles.add(url);
    }

    /**
     * -1 is returned when no map is held.
     */
    @Override
    public final int getProgress(String key) {
        return cache != null ? cache.getProgress(key) : -1;
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
            // A new position is a change to save, like a status change (statusListener).
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * The call is stamped as a change, so the new progress is saved at the next saveIfChanged.
     */
    public final void setProgressAndStatus(String key, int progress, Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Nothing is stamped here directly. A change counts as unsaved only if the map reports it
     * through statusListener.
     */
    public final void setStatus(String key, Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String url, String fullPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", url);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.TO_PATH", fullPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a download without overwriting and without a PendingIntent to play afterwards.
     */
    public final boolean download(String url, boolean autoPlay) {
            return startDownload(url, false, autoPlay, null);
    }

    /**
     * A url already in flight returns true without counting again. Otherwise the count is raised
     * first, and each path either releases it before returning or leaves it for the terminal
     * downloader or updater event.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isDownloading(url)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        if (cache != null && url != null && url.length() > 0) {
            // A file recorded in the map but missing on disk is downloaded again instead of being
            // reported as already cached.
            if (!overwrite && cache.hasCachedFile(url)) {
                String path = cache.getPath(url);
                if (new File(path).exists()) {
                    cache.setStatus(url, Status.READY);
                    broadcastAlreadyInCache(url, path);
                    releaseForegroundNotification();
                    return true;
                }
            }
            // With no connection, nothing is queued and the method falls through to the release
            // and returns false.
            if (ConnectivityChecker.isAvailable()) {
                cache.setStatus(url, Status.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                // A new name is generated and stored before the intent is built, so TO_PATH reads
                // back the updated path.
                String fullPath = cache.generateName(url);
                cache.updatePath(url, fullPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", url);
                intent.putExtra("com.ralsator.sourateyasinmichary.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.ralsator.sourateyasinmichary.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.ralsator.sourateyasinmichary.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ralsator.sourateyasinmichary.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.ralsator.sourateyasinmichary.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                // HTML is passed as an unacceptable type, so a web page served in place of audio
                // can be refused.
                intent.putStringArrayListExtra("com.ralsator.sourateyasinmichary.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The url is tracked only after the service start, which marks it in flight for
                // isDownloading and the receivers.
                addDownloading(url);
                return true;
            }
        }
        releaseForegroundNotification();
        return false;
    }

    /**
     * Does nothing for the current name. If another file is current, that file is saved and the
     * new one is set without merging. With no file selected yet, the unnamed map is merged into
     * the selected file. A null cache also switches without merging.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                else if (currentFilename != null && currentFilename.length() > 0) {
                    // The save registers the old map under its old name before setCurrentFile
                    // replaces cache.
                    saveCurrent();
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    @Override
    public final Status getStatus(String key) {
        return cache != null ? cache.getStatus(key) : Status.NONE;
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Checks only this service's in-flight set, not the map's status.
     */
    final boolean isDownloading(String url) {
        return downloadingFiles != null && url != null && downloadingFiles.contains(url);
    }

    /**
     * A cancel is sent only for QUEUED or DOWNLOADING items. The count is released later, when the
     * CANCELLED event arrives.
     */
    public final void cancelDownload(String url){
        if (cache != null && url != null && url.length() > 0) {
            Status status = cache.getStatus(url);
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.ralsator.sourateyasinmichary.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", url);
                cancelIntent.putExtra("com.ralsator.sourateyasinmichary.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Requires a connection and a cached file. It returns true as soon as the work is under way,
     * so the outcome for a file that exists arrives later, through the check callback and its
     * broadcasts.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0 && ConnectivityChecker.isAvailable() && cache.hasCachedFile(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileChecker(new FileChecker.CheckListener() {
                        @Override
                        public void onCheckResult(boolean success) {
                            if (success) {
                                cache.setKept(key, false);
                                cache.setStatus(key, Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }
                    ).execute(path);
                } else {
                    // A file that is already gone is just unmarked as kept and set READY, with no
                    // broadcast.
                    cache.setKept(key, false);
                    cache.setStatus(key, Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These lookups read the current map and return empty defaults when no map is held.
     */
    public final CacheItem getCacheItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    public final boolean isInCache(String key) {
        return cache != null ? cache.itemExists(key) : false;
    }

    public final boolean hasCachedFile(String key) {
        return cache != null ? cache.hasCachedFile(key) : false;
    }

    public final String getFilePath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getFileName(String key) {
        return cache != null ? cache.getFilename(key) : "";
    }

    /**
     * A request for the name already loading is dropped. Starting a load also clears a matching
     * pendingFilename.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skipped for the current file and for names marked not found. The LOADED broadcast with
     * MERGE_AND_DELETE then folds the file into the current map.
     */
    public final void startMergeLoad(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FILENAME", filename);
            loaderIntent.putExtra("com.ralsator.sourateyasinmichary.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both overloads send the same ERROR action. Only the keyed one names the item in FILE.
     */
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra, so receivers can tell it is not tied to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", url);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setKept(String key, boolean keep) {
        if (cache != null) {
            cache.setKept(key, keep);
        }
    }

    /**
     * Each bind returns a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the helpers, the notification channel and the four receivers. The receivers must be
     * registered before any work is started, or the helpers' broadcasts would go unheard.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives the network check its Context and the cache maps their directory.
        ConnectivityChecker.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Low importance with lights,
        // vibration and badge off keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY map is swapped out so that status changes have a map of their own to be
        // recorded in.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only once. Its filter includes CATEGORY_DEFAULT, the
        // category every broadcast helper here adds.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ralsator.sourateyasinmichary.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ralsator.sourateyasinmichary.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ralsator.sourateyasinmichary.AudioCacheSaver.broadcast.ERROR");

            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFilename and loadingFilename start as empty strings so that the first save
                // or load of any name is allowed.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ralsator.sourateyasinmichary.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ralsator.sourateyasinmichary.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ralsator.sourateyasinmichary.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ralsator.sourateyasinmichary.AudioCacheLoader.broadcast.ERROR");

            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ralsator.sourateyasinmichary.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ralsator.sourateyasinmichary.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ralsator.sourateyasinmichary.AudioCacheUpdater.broadcast.ERROR");

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters the receivers and clears the waited-for names, then saves and detaches the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs after savingFilename has been cleared, so a save of the current file is not
        // blocked, though its result is no longer received here.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on, the public getters return their defaults and the setters do nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ralsator.sourateyasinmichary.AudioCache.action.START")) {
            // Nothing to do
            return START_NOT_STICKY;
        } else
        if (action.equals("com.ralsator.sourateyasinmichary.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
            // A missing name falls back to the current file. If that is empty too, startSaver
            // ignores the save.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // A plain SAVE_CACHE always saves. The variant from requestSave saves only when there
            // are unsaved changes.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ralsator.sourateyasinmichary.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else
        if (action.equals("com.ralsator.sourateyasinmichary.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // An empty name here is ignored by startLoader.
            startLoader(filename);
        } else
        if (action.equals("com.ralsator.sourateyasinmichary.AudioCache.action.SET_ITEM")) {
        } else
        if (action.equals("com.ralsator.sourateyasinmichary.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ralsator.sourateyasinmichary.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY_INTENT");
            // Same path as the public startDownload, with the options taken from the intent's
            // extras.
            startDownload(url, overwrite, autoPlay, playIntent);
        } else
        if (action.equals("com.ralsator.sourateyasinmichary.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // START_NOT_STICKY tells the system not to recreate the service after a kill unless new
        // intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
