/*
 * Runs playlist loading, expanding and saving as queued background jobs. Callers start it with
 * LOAD, EXPAND, SAVE or CANCEL intents, and onHandleIntent handles one at a time on the
 * IntentService worker thread, reporting each outcome through local broadcasts. LOAD reads a file
 * through Playlist.PlaylistLoader and keeps the result in the static loadedPlaylist, which later
 * EXPAND and SAVE jobs start from, so a load must succeed before either has anything to work on.
 * Every status change is written to private SharedPreferences, so other components can check
 * progress through the static getStatus helpers without binding to the service. CANCEL is acted on
 * in onStartCommand, on the main thread, by flagging the running loader and expander.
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

public class Podcast27190_PlaylistManager extends IntentService {

    /**
     * Common namespace returned by getActionPrefix; the action and broadcast strings below start
     * with it, while the extra keys use a shorter namespace.
     */
    private static final String PREFIX = "com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager.";

    /**
     * Custom actions that this IntentService will handle.
     */
    public static final String ACTION_LOAD =
            "com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager.action.LOAD";
    /**
     * Kept private: unlike LOAD, SAVE and CANCEL it is not offered as a constant to other classes.
     * Its intents must carry all four resource-id extras.
     */
    private static final String ACTION_EXPAND =
            "com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager.action.SAVE";
    /**
     * Intercepted in onStartCommand instead of waiting in the queue behind the job it is meant to
     * stop.
     */
    public static final String ACTION_CANCEL =
            "com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager.action.CANCEL";

    /**
     * Custom actions broadcasted on success or error.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without a cancel; EXTRA_STATUS then tells why,
     * for example STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID; see
     * broadcastError.
     */
    public static final String BROADCAST_ERROR =
            "com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager.broadcast.ERROR";

    /**
     * Constants for the extra parameters passed to/from this IntentService.
     */
    public static final String EXTRA_FILENAME =
            "com.ralsator.sourateyasinmichary.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.ralsator.sourateyasinmichary.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ralsator.sourateyasinmichary.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ralsator.sourateyasinmichary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ralsator.sourateyasinmichary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Long extra; 0 or less turns the age check off, and a LOAD intent without it gets a one-day
     * limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ralsator.sourateyasinmichary.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Boolean extra; expanding saves afterwards only when it is true and EXTRA_FILENAME is not
     * empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ralsator.sourateyasinmichary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.ralsator.sourateyasinmichary.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ralsator.sourateyasinmichary.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Last status set on the worker thread. It is volatile because onDestroy reads it on the main
     * thread, and setStatus mirrors it into SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once CANCEL sets it, it stays true for this service instance, so LOAD and EXPAND jobs
     * handled after that also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander of the current job, kept in fields so the main thread can cancel them;
     * each job replaces them with new instances.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty. EXPAND and SAVE read it; a successful LOAD or EXPAND replaces it, and so does
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Podcast27190_PlaylistManager() {
        super("Podcast27190_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop the playlistLoader, except while saving.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
        }
        // Stop the playlistExpander.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_CANCEL is handled here, before it is queued: stop the running tasks and the service.
        if (intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf() ends the service, and onDestroy then repeats its own cancel checks.
            stopSelf();
        }
        // The CANCEL intent still goes to super and is queued, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that loads the given playlist file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast27190_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no limit here; leaving the extra out would apply the one-day default in
        // onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so getStatus and isLoading report the job while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, 86,400,000 ms.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips the loader and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // If loading or expanding has been cancelled, set status and error message.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A cancel wins over any result, so a playlist read before the cancel is
                        // dropped and loadedPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // If the playlist has been loaded successfully, broadcast the file that was loaded.
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers can call getLoadedPlaylist
                            // straight away.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    // Problem while loading
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // status was set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING when the loader reported an error without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand the loaded playlist with the entries of the given resource arrays,
            // and save it afterwards if asked to.
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING also makes isLoading and isSaving true for readers of the stored
                // status.
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local, so the whole job works on one playlist even if
                // setLoadedPlaylist replaces the static field meanwhile.
                final Playlist playlistToExpand = loadedPlaylist;

                if (playlistToExpand != null) {
                    // Id kept aside for the error broadcasts below.
                    final String playlistToExpandId = playlistToExpand.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag true
                    // savePlaylist still runs and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // If the expanding has been cancelled, set status and error message.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    // Expand the playlist.
                    else if (playlistToExpand != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // A fresh expander per job, stored in the field so CANCEL and
                            // onDestroy can reach it.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            if (playlistExpander != null) {
                                // Each id must name a string array; a missing extra reads as 0,
                                // and getStringArray then throws Resources.NotFoundException.
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist starts from the category, cache time, source and
                                // version of the playlist it was built from.
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.cacheMillis = playlistToExpand.cacheMillis;
                                playlistExpander.source = playlistToExpand.source;
                                playlistExpander.version = playlistToExpand.version;

                                // build() can return null, which leads to ERROR_EXPANDING below.
                                expandedPlaylist = playlistExpander.addEntries(files, titles, descriptions, trackTypes).build();
                                if (expandedPlaylist != null) {
                                    // activityClassName is copied after build, because the
                                    // expander is not given it.
                                    expandedPlaylist.activityClassName = playlistToExpand.activityClassName;
                                }
                            }
                        }
                    }

                    // If the expanding task has been cancelled, set status and error message.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                    // If the playlist has been expanded successfully,
                    // broadcast that a playlist has been expanded.
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService learns of the new playlist before any receiver of the
                        // broadcast does.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving runs inside the same job, so status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                }
                else {
                    // Nothing has been loaded yet, so there is neither a filename nor an id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever loadedPlaylist holds at this moment; with none,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            // Cancelling is handled in onStartCommand().
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Each change is stored at once, so static readers in other components see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Every path that does not return after a successful save falls through to ERROR_SAVING: a
     * null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            // Set again here because the EXPAND path calls this method directly.
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field, where onDestroy leaves it running while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Same file name as in getStatus; the two must match for the status to be read back.
        SharedPreferences preferences = getSharedPreferences("com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is in place before the
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // status holds the value the caller just set, such as CANCELLED_LOADING or
        // ERROR_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        final Playlist playlist;

        // A new loader for each load replaces the previous one, so the cancel paths act on the
        // current job.
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            // Taken before the file is opened, so the age is measured from when loading began.
            final long now = System.currentTimeMillis();

            playlistLoader.open(this, filename);

            // The playlist is only used when it is not older than maxAgeInMillis;
            // a maxAgeInMillis of 0 or less means no age limit.
            if(!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                final long lastModified = playlistLoader.lastModified;

                // Example with the default limit of 86,400,000 ms: a file modified 2 hours earlier
                // has an age of 7,200,000 and is FRESH, and one modified 2 days earlier is STALE.
                // A lastModified in the future gives a negative age, which is STALE unless there
                // is no limit.
                final long age = now - lastModified;
                if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
                    playlist = playlistLoader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before this method returns, and so before the LOADED
                    // broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            // A cancelled or failed open returns null without setting a new status. onHandleIntent
            // then reports the cancel, or sends NOT_LOADED with status still LOADING.
            return null;
        }
        catch (FileNotFoundException e) {
            // A missing file gets its own NOT_FOUND status, apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other classes replace the shared playlist that EXPAND and SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads back what setStatus stored and returns UNKNOWN before anything is stored. valueOf
     * throws if the stored text is not a PlaylistStatus name, which saveStatus never writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as saving, since an expand job can end by saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, because an expand job may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }
}
