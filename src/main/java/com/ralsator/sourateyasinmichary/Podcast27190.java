/*
 * Shows a podcast playlist in a RecyclerView, drives playback through a bound AudioService and
 * tracks download state through a bound AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers, and onStop unbinds and unregisters them again and
 * cancels the background cache-status task. The playlist is either built directly from resource
 * arrays or, when it is expandable, loaded, expanded and saved as a JSON file by the
 * playlist-manager service, whose broadcasts make PlaylistManagerReceiver adopt the result, sync
 * the audio service and refresh the list. Context-menu entries carry a group id and the playlist
 * position, and onContextItemSelected dispatches on that group to play, pause, stop, rewind,
 * download, delete, share or set-ringtone actions. Track details are fetched by background tasks
 * behind a progress dialog (id 3) and shown in an info dialog (id 2), whose text fields are kept
 * in the saved-state bundle.
 */
package com.ralsator.sourateyasinmichary;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own button click listener and also the adapter's item-click and
 * item-context-menu listener, which is why refreshList passes `this` three times when it creates
 * the PlaylistAdapter.
 */
public class Podcast27190 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{

    /**
     * The four receivers stay null while unregistered; onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters and nulls it, so a second onStart
     * without an onStop does not register the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers, so
     * it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recently started cache-status task so that onStop can cancel it;
     * startCacheStatusTask replaces it with a new task because an AsyncTask instance can run only
     * once.
     */
    private CacheStatusTask cacheTask;
    /**
     * Shared by all instances; onCreateItemContextMenu adds the download entries (groups 11 and
     * 12) only when it is true.
     */
    private static boolean downloadEnabled;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll position, both only when it is non-null.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, restored in onPrepareDialog after layout and
     * reset to 0 whenever new track info is set.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog; set by showTrackInfo or setTrackInfoFromFile, written
     * to the bundle in onSaveInstanceState and read back in onCreate, so a reopened dialog shows
     * the same text after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose details are being fetched while dialog 3 is up; saved as "GettingTrackInfo"
     * so that onCreate knows a lookup was in progress and loads the playlist with a zero maximum
     * age.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result is handled.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose status lookup produced no data; isNewBadHtml compares
     * against it so a repeat request for that stream skips the network lookup. Saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;



    /**
     * Shared resolver used by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    /**
     * Last text passed to setTrackTitle; saved as "StatusText" and reapplied in onCreate so the
     * title line survives recreation.
     */
    private String statusText;



    /**
     * Wraps createPlayIntent in a service PendingIntent with no flags. Android treats pending
     * intents with equal actions and components but different extras as the same when the request
     * code is also equal, so callers pass a fresh code from RequestCodes.next() to keep each track
     * index and title distinct.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int index,
                                                 String text,
                                                 int requestCode) {
        // Create the intent
        Intent intent = createPlayIntent(context, playlist, index, text);
        
        // Create the pending intent to return
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist is given, the playlist manager's action prefix and an optional title. It
     * also carries a PendingIntent that, when fired, starts a playlist-manager load of the same
     * JSON file that loadPlaylist and savePlaylist use.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String text) {
        // Start playback
        Intent intent = new Intent("com.ralsator.sourateyasinmichary.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.TRACK_INDEX", index);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYLIST_ID", playlist.id);

        // Send the PlaylistManager action prefix
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast27190_PlaylistManager.getActionPrefix());
        // A null or empty title leaves the TITLE extra absent instead of sending an empty string.
        if (text != null && text.isEmpty() == false)
            intent.putExtra("com.ralsator.sourateyasinmichary.extra.TITLE", text);
        Intent playlistLoadIntent = Podcast27190_PlaylistManager.createLoadIntent(context, "Podcast27190_playlist.json");
        // The load intent gets its own request code, separate from the play intent's, so the two
        // pending intents do not replace each other.
        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, 
                                                                        RequestCodes.next(),
                                                                        playlistLoadIntent, 
                                                                        0);
        intent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
        return intent;
    }


    /**
     * The activity's playlist; null until built in onCreate or loaded by the playlist manager, and
     * replaced by the service's copy on connect when the two match.
     */
    private Playlist playlist;


    /**
     * serviceBinding is set before bindService is called and cleared after unbindService in
     * onStop; serviceBound is set by onServiceConnected. onStart binds only when both are false,
     * so a pending bind is not repeated.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * All start false; ringtone, notification, alarm and share context actions in
     * onContextItemSelected act only when their flag is true, and showShareAction decides whether
     * the share menu item is kept.
     */
    private boolean ringtoneEnabled = false,
            notificationEnabled = false,
            alarmEnabled = false,
            shareEnabled = false,
            showShareAction = false;
    /**
     * Flipped by the blinker runnable on every run so the time label alternates between visible
     * and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * True when the playlist comes from the playlist manager rather than fixed resource arrays; it
     * decides whether onStop saves the playlist and whether onRestart reloads or expands it, and
     * it is kept in the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are available; refreshList
     * and onServiceConnected consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created on the main thread with the activity; lookup callbacks post to it so that dialog
     * changes and field updates run on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * -1 marks the colour as not yet read; onCreate fetches it from AppResources only in that
     * case.
     */
    int appColor = -1;
    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which playlist position
     * to save while a permission prompt is open; -1 means nothing is pending. Every outcome of the
     * permission chain resets both to -1.
     */
    private int pendingRequestCode = -1,
            pendingItemId = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * cleared once playback has been considered.
     */
    private int autoPlayTrack = -1;
    /**
     * Reused by setRepeatMode so repeated taps replace the visible text instead of queueing a new
     * toast each time.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;


    // Playback modes
    private AudioCacheController cacheController;
    /**
     * Replaced in onStart by the play mode stored in PodcastPreferences.
     */
    private PlayMode playMode = PlayMode.STREAM;


    // Toolbar controls
    private SeekBar seekBar;
    /**
     * Looked up lazily with findViewById the first time it is needed, so it may stay null until
     * then.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTrackTitle; nulled by playTrack and onStop so the next call finds it
     * again.
     */
    private TextView titleView;
    /**
     * Present only while the options menu includes the refresh entry; updateRefreshProgress
     * expands its action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * True means refresh progress was requested before refreshItem existed; onCreateOptionsMenu
     * then starts it once the item is found.
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set when the playlist is
     * expandable and restored from the bundle.
     */
    private boolean needRefreshAction;

    // ActionBar controls
    private int toolbarColor;

    // Layout controls

    protected RecyclerView recyclerView;
    /**
     * Kept in a field so saveListPosition and restoreListPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;


    /**
     * True while the info dialog (id 2) is open; its OK button and cancel listener clear it, and
     * it is saved so onCreate can tell a dialog is being restored.
     */
    boolean showingTrackInfo;

    /**
     * On connect, aligns the service and the activity on one playlist, starts a cache-status pass
     * and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through a reference, which may yield null; the later
            // null check guards against that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Does nothing with the playlist until the activity has one; PlaylistManagerReceiver
            // handles the service when the playlist arrives later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist with the same identity, the
                // activity adopts the service's copy so its current index and state come from the
                // player; a non-matching playlist in the service is left alone. An empty or
                // missing service playlist is replaced with the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = servicePlaylist;
                        // Player type 2 is the same value sent as PLAYER_TYPE in this activity's
                        // intents.
                        audioService.playerType = 2;
                        audioService.setUpdateCache(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateCache(true);
                }

                // Start the task to retrieve the cache status
                startCacheStatusTask();

                // An explicit AutoPlayTrack index from the launching intent takes priority over
                // autoPlayPending. Both are cleared once used, so a later reconnect does not start
                // playback again. As in refreshList, the track never interrupts playing audio (a
                // recreated activity reads the index again).
                if (autoPlayTrack >= 0) {
                    // Example: AutoPlayTrack 3 with the service paused on another playlist plays
                    // track 3; paused on this playlist or playing anything, nothing starts, but
                    // the index is still cleared.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.matches(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }


            // The menu depends on the service, since goto_current_track is visible only when the
            // service is on this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file, merges the podcast's own cache file and gives the
     * adapter access to cache status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // Handle audio file cache
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.startMergeLoad("Podcast27190_cache.dat");

            // The service updates the cache only when it is playing this activity's playlist.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())) {
                audioService.setUpdateCache(true);
            }

            // The adapter reads download status from the cache service when drawing rows.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(audioCacheService);

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The adapter is detached from the cache so it no longer reads from the disconnected
            // service.
            cacheController = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(null);
        }
    };


    // TitleBlinker controls
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Starting from timeBlinkOn false, the first run hides the label and sets the
                // flag, and the second run shows it again.
                currentTimeView.setVisibility(timeBlinkOn ?
                        View.VISIBLE :
                        View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Progress bar controls
    private static final int MS_IN_SEC = 1000;
    /**
     * Copies the player position into the seek bar and time label, then reposts itself one second
     * later only while the service is playing, so the updates stop on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the player has none; the label then shows "0:00"
                    // instead of a formatted time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null)
                            currentTimeView = findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null)
                            currentTimeView = findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, MS_IN_SEC);
                }
            }
        }
    };


    /**
     * Builds a "listening to" sentence as "title (album, artist, date) uri", listing only the
     * non-empty parts in that order. Example: title "Ep 1", album "Talks", artist "Host" and no
     * date give "Ep 1 (Talks, Host) " followed by the URI. Without a title only the URI is used,
     * and with neither the description is empty but is still wrapped in the listening_to string.
     */
    private String describeAudioItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                description = audioItem.title;

                // Append the album, artist and date when available
                String album = audioItem.album,
                        artist = audioItem.artist,
                        year = audioItem.pubDate;

                boolean hasAlbum = false,
                        hasArtist = false,
                        hasYear = false;

                if (album != null && album.length() > 0) hasAlbum = true;
                if (artist != null && artist.length() > 0) hasArtist = true;
                if (year != null && year.length() > 0) hasYear = true;

                // Parentheses are added only when at least one of album, artist or date is
                // present, and a comma precedes each part after the first.
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            // pubDate is parsed and reformatted as an abbreviated locale date
                            // before it is appended.
                            Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(year);
                        description += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }

                if (description.length() > 0)
                    description += " ";
                description += audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }

        // The description is inserted into the listening_to string resource.
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request as pending, then saves straight away if storage permission is held.
     * Otherwise it asks for permission, showing a rationale dialog first when the system advises
     * it, and uses the sound type as the request code so onRequestPermissionsResult can map codes
     * 1, 2 and 3 back to the ringtone types.
     */
    private void saveWithPermission(int soundType, int itemId) {
        pendingRequestCode = soundType;
        pendingItemId = itemId;
        // Check for the WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show the rationale and request the permission if the user agrees
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons: OK requests the
                                // permission with the pending code, and Cancel drops the pending
                                // save.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Podcast27190.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the rationale with back or an outside tap also drops the
                            // pending save.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Sound type 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm; any
            // other value saves nothing.
            switch (soundType) {
            case 1:
                saveRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                saveRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                saveRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Nothing to do
                break;
            }

            // Cleared after a direct save so that a later permission callback does not repeat it.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }


    /**
     * Asks the playlist manager to load the JSON playlist file with the given maximum age; the
     * answer arrives as a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Podcast27190_PlaylistManager.ACTION_LOAD, null,
                this, Podcast27190_PlaylistManager.class);
        intent.putExtra(Podcast27190_PlaylistManager.EXTRA_FILENAME, "Podcast27190_playlist.json");
        intent.putExtra(Podcast27190_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }


    /**
     * Clears the pending lookup, then on the main thread closes the progress dialog, builds the
     * info text for a live stream and opens the info dialog. With song metadata the title is the
     * item title, two line breaks and the song, for example "Radio X" and "Song A" give "Radio X",
     * a blank line, then "Song A". The status section lists online state, listeners, peak, maximum
     * and bitrate on separate lines.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo icyStatus) {
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    trackInfoShoutcast = "";

                    // The status is compared with StreamInfo.empty() by reference using !=.
                    if (icyStatus != null && icyStatus != StreamInfo.empty()) {
                        trackInfoTitle = "";

                        String eol = System.getProperty("line.separator");
                        if (icyStatus.getSongTitle().length() > 0)
                            trackInfoTitle += audioItem.title + eol + eol + icyStatus.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // Create the Shoutcast status to be displayed in the dialog
                        trackInfoShoutcast = getString(icyStatus.onlineStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        trackInfoShoutcast += eol + getString(R.string.metadata_current_listeners,
                                icyStatus.currentListeners, icyStatus.uniqueListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_peak_listeners,
                                icyStatus.peakListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_max_listeners,
                                icyStatus.maxListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_bitrate,
                                icyStatus.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Album, artist and year are blank for streams, which makes onPrepareDialog
                    // hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A failed lookup is recorded, so the next request for this stream skips it.
                    if ((icyStatus == null || icyStatus == StreamInfo.empty()) && isNewBadHtml(audioItem.uri))
                        lastBadHtml = audioItem.uri;
                }
            });
        }
    }


    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI gives false, so
     * onPrepareDialog then shows empty stream info without starting a lookup.
     */
    private boolean isNewBadHtml(String uri) {
        boolean result = false;

        if (uri != null) {
            if (uri.equals(lastBadHtml) == false) {
                result = true;
            }
        }

        return result;
    }


    /**
     * Applies the repeat mode to the service and the playlist, persists it with a synchronous
     * commit under "REPEAT_MODE", and shows a toast only when a non-empty description is passed;
     * the menu items pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeDescription) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // getRepeatMode reads the same preferences file and key, so the tap cycle in onClick
        // depends on this stored value.
        SharedPreferences activityPrefs = getSharedPreferences("com.ralsator.sourateyasinmichary.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (repeatModeDescription != null && repeatModeDescription.length() > 0) {
            if (repeatModeDescription != null && repeatModeDescription.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null) {
                    toast.setText(repeatModeDescription);
                    toast.show();
                }
            }
        }
    }


    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }


    /**
     * Writing settings cannot be granted with a runtime permission prompt, so after the user
     * agrees the system's manage-write-settings screen is opened. The result comes back under
     * request code 50, which onActivityResult checks before it continues the save through
     * saveWithPermission.
     */
    private void requestWriteSettingsAndSave(int soundType, int itemId) {
        pendingRequestCode = soundType;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the ACTION_MANAGE_WRITE_SETTINGS activity for app permission
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen for this application
                                // directly.
                                permissionIntent.setData(Uri.parse("package:com.ralsator.sourateyasinmichary"));
                                startActivityForResult(permissionIntent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Records the text for state saving and shows it if the title view can be found; a missing
     * view leaves only statusText updated.
     */
    private void setTrackTitle(String newStatus) {
        statusText = newStatus;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(newStatus);
    }

    /**
     * Marks the index as current, takes the item from the adapter and sends a play intent to the
     * service. The intent carries the saved resume position when the cache reports one of at least
     * 0. Without an adapter item or a service reference nothing is started.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Get the new audio item from the adapter
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                // The service receives the activity's playlist before the play intent arrives, so
                // the track index refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUpdateCache(true);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.ralsator.sourateyasinmichary.extra.TRACK_INDEX", trackIndex);

                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getProgress(audioItem.uri);
                    if (seekTo >= 0)
                        audioIntent.putExtra("com.ralsator.sourateyasinmichary.extra.SEEK_TO", seekTo);
                }
                startService(audioIntent);

                // Forces setTrackTitle to look the title view up again.
                titleView = null;

                // Rebinds when the connection was dropped while the service reference was kept.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, external storage, the playlist, the index, live-stream type and phone
     * capability, showing a toast on the first failure, and otherwise starts SetRingtoneService
     * with the item, the audio folder and the ringtone type.
     */
    private void saveRingtone(int itemId, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                // Get the audio item from the playlist
                if (playlist.isValidIndex(itemId))
                    audioItem = playlist.get(itemId);

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // Can't set a live stream as the system ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ralsator.sourateyasinmichary.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.ralsator.sourateyasinmichary.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        ringtoneIntent.putExtra("com.ralsator.sourateyasinmichary.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager type constants; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }

    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }


    // AsyncTask that updates the cache status of the playlist items
    final class CacheStatusTask extends AsyncTask
    {
        public CacheStatusTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // The service fields are copied into locals so a null written by onStop or onDestroy
            // during the pass does not affect it.
            Playlist currentPlaylist = playlist;
            // Read once: onStop and onDestroy null the fields on the main thread while this runs.
            AudioCacheService audioCacheService = Podcast27190.this.audioCacheService;
            AudioService audioService = Podcast27190.this.audioService;
            // Stays false when there is no playlist or no cache service, so onPostExecute then
            // leaves the list alone.
            boolean changed = false;

            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageAvailable = ConnectivityChecker.isExternalStorageWritable();
                boolean networkAvailable = ConnectivityChecker.isAvailable();

                // With a service, each cached item is reconciled: a kept record with no file loses
                // the flag, a downloaded record becomes kept or resets to NONE, queued downloads
                // resume when online, and a PLAYING or STREAMING mark on any item other than the
                // current one becomes STOPPED.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is on another playlist the items are compared with an empty
                    // item rather than with a track from that other list.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = playlist.size();
                    // The loop checks for cancellation between items, so a cancel from onStop ends
                    // the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record marked kept whose file is gone, or whose storage
                                // is unavailable, loses the kept flag.
                                if (cacheItem.kept) {
                                    // Downloaded file is gone
                                    if (!(storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setKept(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKept(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                    // Resume queued downloads
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status is rewritten on each pass while the player
                            // is playing or paused, and that always counts as a change, so the
                            // list is redrawn after such a pass.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(uri, audioService.isStreaming()
                                            ? CacheItem.Status.STREAMING
                                            : CacheItem.Status.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the kept and downloaded records are reconciled;
                    // `continue` skips records that need no change so they are not counted.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.kept) {
                                    if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setKept(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKept(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The extra cancellation check and the null check on recyclerView keep a late result
            // from touching the list.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the manager an empty playlist shell with the id, ordering and detail class, then asks
     * it to build the tracks from the resource arrays and save the JSON file afterwards. The
     * result arrives as an EXPANDED or ERROR broadcast, and refresh progress starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralsator.sourateyasinmichary.Podcast27190.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast27190_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(Podcast27190.this);
        // The same playlist id is used by the resource-built playlist in onCreate.
        builder.playlistId = "Podcast27190/podcast_playlist_2";
        builder.sortOrder = Playlist.SortOrder.MANUAL;
        builder.shuffleMode = Podcast27190.this.getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "com.ralsator.sourateyasinmichary.Podcast27190_Episode";
        Podcast27190_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra(Podcast27190_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.Podcast27190_track_files);
        intent.putExtra(Podcast27190_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.Podcast27190_track_titles);
        intent.putExtra(Podcast27190_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Podcast27190_track_descriptions);
        intent.putExtra(Podcast27190_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.Podcast27190_track_types);
        intent.putExtra(Podcast27190_PlaylistManager.EXTRA_FILENAME, "Podcast27190_playlist.json");
        intent.putExtra(Podcast27190_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as its three listeners and the cache
     * service that may still be null; later calls only swap in the playlist and cache. Then it
     * restores the saved scroll position and performs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheController(audioCacheService);
            }
        }

        // Scrolling happens after the adapter has the new playlist so the stored position applies
        // to the current rows.
        restoreListPosition();

        // Auto-play never interrupts playing audio. It starts only when the service is stopped, or
        // when it is paused and `samePlaylist` is false, meaning the service is paused on a different
        // playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Clears the pending lookup and, on the main thread, closes the progress dialog and opens the
     * info dialog with tags read from the file. A non-empty file title wins over the item title,
     * and null tags hide their rows in onPrepareDialog.
     */
    private void setTrackInfoFromFile(final AudioItem audioItem, final String title, final String album,
                                      final String artist, final String year) {
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Returns false without a cache service or when the name is null or empty.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        // The file path is the cache directory joined to the file name with a slash.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory() + "/" + fileName).exists();
    }

    /**
     * Formatting of milliseconds is delegated to TextFormatter.
     */
    private static String formatTime(int millis) {
        return TextFormatter.formatMillis(millis);
    }

    // Hands the new playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.hasSameContent(playlist)) {
                    // A service playing a playlist with a different identity is left untouched and
                    // the method returns early.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise the item is searched for in the new list, first as an item
                    // and then by URI. Example: the service's index 2 no longer holds its track,
                    // which now sits at 4 in the new list, so index 4 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the player's current state, so the adapter shows the same
                // playing or paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
     * makes valueOf throw. setRepeatMode writes the value with name(), so the two round-trip.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.ralsator.sourateyasinmichary.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Every call returns SEQUENTIAL, which the builders and loaded playlists receive as their
     * shuffle mode.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's preferences, or to row 0 when
     * none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's player state and current index. It runs in onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holding a playlist that matches this one.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so the check reports
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Creates a new task each time because an AsyncTask can be executed once only; the field keeps
     * the newest for cancellation in onStop.
     */
    private void startCacheStatusTask() {
        cacheTask = new CacheStatusTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows progress on the refresh item when the menu exists; otherwise it sets `refreshing` so
     * onCreateOptionsMenu starts the progress once the item is found. After a successful start
     * `refreshing` is false.
     */
    private void updateRefreshProgress() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // The refresh action isn't available yet
            startWhenReady = true;
        }
        refreshing = startWhenReady;
    }

    /**
     * Collapses the progress view if the item exists and clears any pending request, so a rebuilt
     * menu does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent starts,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Podcast27190_PlaylistManager.ACTION_SAVE, null,
                this, Podcast27190_PlaylistManager.class);
        intent.putExtra(Podcast27190_PlaylistManager.EXTRA_FILENAME, "Podcast27190_playlist.json");
        Podcast27190_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored. The detail screen opens for the tapped index after an
     * interstitial, and CLEAR_TOP returns to an existing detail activity instead of stacking
     * another.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast27190_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The detail activity reads the playlist from the manager's static slot, so it is set
        // before the start.
        Podcast27190_PlaylistManager.setLoadedPlaylist(playlist);
        PlaybackRegistry.showInterstitialThen(this, new StartActivityTask(this, intent));
    }

    /**
     * Adds item actions under group ids that onContextItemSelected must match, with the playlist
     * position as the item id. Remote items without a cached file get download, stream and
     * transport entries; other items get play, transport and delete entries. Without a cache
     * service only the header and share are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.get(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
                        && !audioCacheService.hasCachedFile(audioItem.uri)) {
                    if (downloadEnabled) {
                        String uri = audioItem.uri;
                        CacheItem.Status status;
                        boolean canDownload;
                        // Downloading is offered unless the item is already queued, downloading,
                        // downloaded or playing.
                        if (audioCacheService != null && (status = audioCacheService.getStatus(uri)) != CacheItem.Status.QUEUED
                                && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            // Download-and-play is not offered while the item is streaming.
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.Status.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = audioItem.uri;
                    if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = audioItem.uri;
                    CacheItem.Status status;
                    boolean canStream;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (audioCacheService != null && (status = audioCacheService.getStatus(streamUri)) != CacheItem.Status.STREAMING
                            && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The track is current only when the service holds this playlist and the
                    // position is the playlist's current index.
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for a playing or paused current track, and rewind when its
                    // position is past 0; other tracks get rewind only when the cache holds saved
                    // progress above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the playlist's recorded player state rather than asking
                    // the service.
                    AudioService.State state = playlist.playerState;
                    // Play is offered unless this is the current track and it is already playing.
                    if (!isCurrentTrack || state != AudioService.State.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.State.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a cached file exists for the item.
                    if (audioItem != null && audioCacheService.hasCachedFile(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27190_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared resolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettingsAndSave.
     * If the permission is now granted and a save is still pending, the save continues through
     * saveWithPermission, which may still ask for storage permission; otherwise the pending save
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    saveWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator. Prev and next go to the service when
     * it holds this playlist; otherwise they move the local playlist and redraw the list, and with
     * no playlist a toast is shown.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.ralsator.sourateyasinmichary.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the stored mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS,
                // back to OFF, and shows a toast naming the new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the playlist position set in onCreateItemContextMenu; -1 is passed to
     * the base class. Group 6 opens the track-info lookup, and the other groups act on the item at
     * that position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.get(itemId);
                if (audioItem != null) {
                    // The item is stored before showDialog(3) because onPrepareDialog reads
                    // pendingAudioItem to choose and start the lookup.
                    pendingAudioItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Setting a sound first needs the write-settings permission, then storage
                // permission, then the save; each step waits for its prompt when the permission is
                // missing.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsAndSave(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsAndSave(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsAndSave(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(itemId);
                        if (audioItem != null) {
                            String description = describeAudioItem(audioItem);
                            // Without a description the share text names the application instead.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppResources.getAppTitle(this, appColor))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Download-and-play hands the cache a pending play intent for this
                        // position, built with a fresh request code, either directly or, without a
                        // bound cache service, through a DOWNLOAD intent with AUTOPLAY set.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title,
                                requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent so the
                        // started service can still handle it.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream and play both go through playTrack, which plays from the cache when
            // available.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only on the current track of the playlist the service is
                // playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUpdateCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUpdateCache(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewinding the current track seeks the player to 0 and resets the saved progress; for
            // other tracks only the saved progress is reset, which needs a bound cache service.
            // The list is redrawn whenever something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 2;
                        audioService.setUpdateCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null) {
                        // Without a bound cache service the delete is sent as a DELETE intent.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups report true even when their action was skipped, for example with a
        // feature flag turned off.
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads the auto-play
     * request and then chooses the playlist source. When the manager is not busy, an expandable
     * playlist is loaded from its JSON file and a fixed one is built from resource arrays; when
     * the manager is busy only the flags and progress are restored.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast27190_activity_title);
        // The recycler must already be in the layout here, since it is configured right away.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1) {
            appColor = AppResources.getAppColor(this);
        }

        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // This key, like the others, must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            // A restored pending item means a lookup was running, so it counts as restoring track
            // info.
            pendingAudioItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is not requested here; only the intent's explicit index can trigger
        // playback.
        autoPlayPending = false;

        if (!Podcast27190_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27190_track_types,
                    R.array.Podcast27190_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // At most a day old; 0 while the track info dialog is open or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Podcast27190/podcast_playlist_2";
                Playlist.Builder tracksBuilder = builder.loadTracks(this, R.array.Podcast27190_track_files,
                        R.array.Podcast27190_track_titles,
                        R.array.Podcast27190_track_descriptions,
                        R.array.Podcast27190_track_types);
                tracksBuilder.sortOrder = Playlist.SortOrder.MANUAL;
                tracksBuilder.shuffleMode = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClass = "com.ralsator.sourateyasinmichary.Podcast27190_Episode";
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the flags come from the bundle, so they are recomputed only on a
            // fresh start.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27190_track_types,
                        R.array.Podcast27190_track_files);
            }
            if (Podcast27190_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        PlaybackRegistry.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
     * indeterminate progress dialog shown while details are fetched. The framework creates each
     * managed dialog once until removeDialog is called, so dialog 3 is removed after each lookup
     * to be rebuilt fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and discards its item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps share as an always-visible action when showShareAction is set and removes it
     * otherwise. The refresh item is kept only when needRefreshAction is true, and progress
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        PlaybackRegistry.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the detail screen for the playing track only when the service is on this
            // playlist with a current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isCurrent && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast27190_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast27190_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it through refreshList.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.share: {
                String text = "";
                // With a loaded track the share text is built from the service's title, unless it
                // is the placeholder no_track string, followed by the track URI; otherwise it
                // comes from the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeAudioItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppResources.getAppTitle(this, appColor))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            }

            // The shuffle entries fall through to the base class.
            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title and shows the artist, album, year, stream status and
     * description rows with their headings only when their text is non-empty, hiding them
     * otherwise. For dialog 3, starts the lookup that suits the pending item, or closes the dialog
     * when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling earlier would hit an empty layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                // A live stream with a new URI gets a network status lookup; one equal to
                // lastBadHtml is shown at once with empty stream info.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        StreamTrackInfoTask statusTask = new StreamTrackInfoTask(new StreamTrackInfoTask.OnStatusReceivedCallback() {
                            @Override
                            public void onStatusReceived(StreamInfo status) {
                                showTrackInfo(audioItem, status);
                            }
                        });
                        pendingTask = statusTask;
                        statusTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                pendingAudioItem = audioItem;
                FileTrackInfoTask.OnTrackInfoReceivedCallback listener = new FileTrackInfoTask.OnTrackInfoReceivedCallback() {
                    @Override
                    public void onTrackInfoReceived(TrackInfo trackInfo) {
                        setTrackInfoFromFile(audioItem, trackInfo.title, trackInfo.album, trackInfo.artist, trackInfo.date);
                    }
                };

                // Assets are opened through the asset manager; the folder prefix applies when
                // non-empty, for example folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3".
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.audioFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is neither a live stream nor an asset is read through
                // FileTrackInfoTask.
                FileTrackInfoTask remoteTask = new FileTrackInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is shown only when the service holds this playlist and the playlist has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = this.playlist.matches(audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isCurrent && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by saveWithPermission; a granted result
     * saves the pending item as that type. The pending save is cleared in every case, including a
     * denial and an unknown code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * For an expandable playlist, resets the interstitial and then, based on the manager's status,
     * re-expands an EXPANDED playlist or reloads a SAVED one with a day's maximum age; other
     * statuses leave the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaybackRegistry.resetInterstitial();
            PlaylistStatus status = Podcast27190_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the dialog only
     * when it is showing, otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingAudioItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshing);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio service unless bound or binding, starts and binds the
     * cache service, and registers the receivers that are not yet registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ralsator.sourateyasinmichary.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.startMergeLoad("Podcast27190_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.LOADED");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmichary.broadcast.STATE_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmichary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmichary.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmichary.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmichary.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmichary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralsator.sourateyasinmichary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Podcast27190_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Podcast27190_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Podcast27190_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Podcast27190_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Podcast27190_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is under way, cancels the cache-status pass,
     * unbinds both services, unregisters the receivers and drops the view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast27190_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter is detached from the cache before the service is unbound so it stops reading
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        // The save request receives the cache service before the field is nulled a few steps
        // later, so it must stay ahead of that.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch colour of -1 leaves the toolbar colour unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies the audio_main layout, which holds the recycler and the track title view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralsator.sourateyasinmichary.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralsator.sourateyasinmichary.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist-manager broadcasts: a loaded or expanded playlist replaces the
     * activity's, takes the stored repeat and order settings, syncs the service and redraws the
     * list. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = Podcast27190_PlaylistManager.BROADCAST_PLAYLIST_LOADED
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided against the old playlist before it is replaced: the service is updated
                // only when it is connected and its playlist is absent or matches the activity's.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode order = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast27190_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is saved back, while an expanded one is already
                    // saved by the manager, as expandPlaylist requested.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if (Podcast27190_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if (Podcast27190_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode order = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast27190_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
                return;
            }
            if (!Podcast27190_PlaylistManager.BROADCAST_PLAYLIST_SAVED
                    .equals(action)
                    && Podcast27190_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                String statusExtra = intent.getStringExtra(Podcast27190_PlaylistManager.EXTRA_STATUS);
                if (statusExtra != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list, DELETED shows a toast when the URI belongs to this playlist,
     * LOADED for either cache file reruns the cache-status task, and ERROR shows the message as a
     * toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinmichary.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.ralsator.sourateyasinmichary.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.ralsator.sourateyasinmichary.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast27190.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.ralsator.sourateyasinmichary.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
                    if (fileName != null
                            && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast27190_cache.dat"))) {
                        startCacheStatusTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.ralsator.sourateyasinmichary.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.ralsator.sourateyasinmichary.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast27190.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String uri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null) {
                playlist.indexOf(uri);
            }
        }
    }

    /**
     * Ignores all broadcasts while the service is on another playlist. State changes redraw the
     * list, position changes move the seek bar and time label, and errors replace the title text
     * with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.ralsator.sourateyasinmichary.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.STATE");
                intent.getIntExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ralsator.sourateyasinmichary.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ralsator.sourateyasinmichary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                return;
            }
            if ("com.ralsator.sourateyasinmichary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.ralsator.sourateyasinmichary.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralsator.sourateyasinmichary.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
