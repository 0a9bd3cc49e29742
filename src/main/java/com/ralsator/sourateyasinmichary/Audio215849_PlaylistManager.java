/*
 * Runs playlist work in the background: it loads a playlist from a file, expands the current
 * playlist with entries taken from string-array resources, and saves it, reporting each outcome
 * through local broadcasts. Every request runs on the IntentService worker thread in
 * onHandleIntent, which branches on the intent action. A cancel request is acted on earlier, in
 * onStartCommand on the main thread, which is why the cancel flag and the loader and expander it
 * touches are volatile. Progress is kept in a status field and copied to a private preferences
 * file, so the static query helpers can read it from any context. The loaded or expanded playlist
 * is held in a static field and read with getCurrentPlaylist once the matching broadcast arrives.
 */
package com.ralsator.sourateyasinmichary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio215849_PlaylistManager extends IntentService {

    /**
     * Set only by a cancel request in onStartCommand. Nothing in this class clears it, so it stays
     * true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it, so
     * callers set the failure status before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current worker objects are kept in fields so that onStartCommand and onDestroy can
     * cancel them from the main thread while the worker thread is using them. Each load or save
     * replaces the loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned in onCreate. Every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    // Prefix of actions, broadcasts and the preferences file
    private static final String prefix = "com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.";
    // Prefix of intent extras
    private static final String extraPrefix = "com.ralsator.sourateyasinmichary.PlaylistManager.";

    private static final String ACTION_LOAD = prefix +"action.LOAD";
    private static final String ACTION_EXPAND = prefix +"action.EXPAND";
    private static final String ACTION_SAVE = prefix +"action.SAVE";
    private static final String ACTION_CANCEL = prefix +"action.CANCEL";
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix +"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = extraPrefix +"extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix +"extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix +"extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = extraPrefix +"extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = extraPrefix +"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix +"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix +"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix +"extra.TRACK_TYPES_RES_ID";


    /**
     * The same text as prefix without its trailing dot.
     */
    private static final String PREF_NAME = prefix.substring(0, prefix.length()-1);
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = prefix +"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix +"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix +"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = prefix +"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = prefix +"broadcast.ERROR";


    /**
     * Static, so the playlist outlives the service instance, which the framework destroys once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    public Audio215849_PlaylistManager() {
        super("Audio215849_PlaylistManager");
    }

    /**
     * Creates an intent to start this service to load a playlist.
     * The loaded playlist can be retrieved using {@link #getCurrentPlaylist()} when the
     * {@link #BROADCAST_PLAYLIST_LOADED} broadcast message is received.
     *
     * @param context The Context in which to create the intent
     * @param filename The filename from which the playlist should be loaded
     * @return The intent to start the playlist loading.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent never ends as STALE. The one-day default in onHandleIntent applies only when
        // the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio215849_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader opened the file without cancelling or reporting an
     * error, and the file is not stale. Otherwise it returns null and the reason is left in
     * status: STALE, NOT_FOUND or ERROR_LOADING. It stays at the caller's LOADING when the loader
     * flags an error or a cancel without throwing.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.lastModified;
                    // A negative age means lastModified is in the future, and it counts as stale. With
                    // maxAge 86400000 (one day), a file saved 25 hours ago has age 90000000, which
                    // exceeds maxAge, so it is STALE and null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the last status that was written by this service.
     * @param context The Context in which to read the status
     * @return The last status or {@link PlaylistStatus#UNKNOWN} if none has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_KEY_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        // The shared prefix that starts every action name, broadcast name and the preferences name
        // in this class.
        return prefix;
    }

     /**
     * Sets the currently loaded or expanded playlist.
     * @param playlist The playlist or null to clear the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Saves a playlist to a file.
     * Sets the {@link PlaylistStatus}.
     * <br />
     * @param playlist The playlist to save; null results in an error.
     * @param filename The filename to which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
        // without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader here means that a cancel or onDestroy acts on this save, not on an
        // earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets a new status and writes it to storage.
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preference is written with commit, which is synchronous, so readStatus in another
        // component sees the new value as soon as this returns.
        writeStatusPref(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the in-memory status, so the broadcast carries whichever failure status the
        // caller set just before.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, so they work without a running service instance
        // and reflect the last status written.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled, so a save already in progress
        // can go on. Otherwise a loader that is loading or saving is marked CANCELLED. The
        // expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends the request at once with ERROR_LOADING and an
                // error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxAge);
                // Cancellation takes priority over the result, so a playlist loaded before a
                // cancel is thrown away and is never made current. The expander is checked too, so
                // a cancelled expander left over from an earlier expand on this instance also
                // marks this load as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result != null) {
                    if (result != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast, so a receiver can
                        // call getCurrentPlaylist straight away.
                        setCurrentPlaylist(result);
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                } else {
                    Intent failed = new Intent();
                    failed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    failed.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader reported an error without throwing.
                    failed.putExtra(EXTRA_STATUS, status.name());
                    failed.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(failed);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id defaults to 0, which is not a valid resource id, and getStringArray
                    // throws Resources.NotFoundException for it. Callers therefore have to supply
                    // all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int audioTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Only an empty string turns off saving here. A null filename passes this
                    // test, and savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies id, title, category, cacheMillis, source and
                            // version from the current playlist. activityClassName is copied onto
                            // the result after build.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String audioTrackTypes[] = res.getStringArray(audioTrackTypesResId);
                                expander.category = playlist.category;
                                expander.cacheMillis = playlist.cacheMillis;
                                expander.source = playlist.source;
                                expander.version = playlist.version;
                                expanded = expander.addEntries(files, titles, descriptions, audioTrackTypes).build();
                                if (expanded != null) {
                                    expanded.activityClassName = playlist.activityClassName;
                                }
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during addEntries throws away
                    // the expanded playlist and sends an error broadcast instead.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the expanded playlist becomes current
                        // before its broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded or set as current, so there is no playlist to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is also set inside savePlaylist. A null current playlist gives
                // ERROR_SAVING there.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread when the request arrives, so a cancel
                // takes effect while the worker thread is busy with an earlier request. The cancel
                // intent is still passed to super and queued, and onHandleIntent ignores it.
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service whatever requests are still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
