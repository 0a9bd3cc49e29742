/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio service that plays tracks, and a cache service that keeps a
 * download status and a saved seek position for each URI. onStart loads the playlist and the
 * track, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds and unregisters them, so code that can run between those points checks the
 * service fields for null. The service connections reconcile this screen's playlist with the one
 * the audio service holds, then refresh the seek bar, status text and menus. Broadcasts about
 * player state, position, track changes, downloads and cache changes are filtered by the shown
 * track's URI or index, and they update the same views. trackIndex selects the shown item, and
 * most helpers compare it with the service's current track to decide whether the shown episode is
 * the one playing.
 */
package com.ralsator.sourateyasinmichary;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast27190_Episode extends AndromoActivity {
    /**
     * Shared by every instance of this screen and used only by isParentReachable, which passes the
     * "material" key when checking whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentResolver parentHelper = new AndromoActivity.ParentResolver();
    /**
     * Holds the visibility the current-time label gets on the next blink tick. Each tick flips it,
     * so the label alternates between shown and hidden while playback is paused.
     */
    private boolean timeLabelVisible;
    private int toolbarColor;
    /**
     * Starting tint for the play and pause icons and the time, status, track and date labels.
     * applyToolbarColor replaces it with the toolbar theme's icon color or with the swatch text
     * color.
     */
    private int toolbarIconColor = Color.WHITE & ~(1 << 29);

    /**
     * Created on the thread that builds the activity and used to delay the status refresh that
     * follows a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();


    /**
     * Position of the podcast list screen within the parent class array. onCreate finds it, and it
     * stays -1 if no entry matches. loadTrack passes it to ActivityNames to look up the screen
     * name.
     */
    int activityIndex = -1;

    /**
     * Decides what pressing play does for a remote track that is not cached: STREAM starts the
     * audio service straight away, and any other mode starts a download when canDownload allows
     * it. onStart reloads it from the podcast preferences every time.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareOption = false;
    /**
     * Gates the download entries in the context menu and the download, cancel and delete entries
     * in onPrepareOptionsMenu; while false those options stay hidden.
     */
    private static boolean downloadsEnabled = false;

    /**
     * Non-null only between a successful onServiceConnected and either a disconnect or onStop.
     * Every use first checks it for null.
     */
    private AudioService audioService;
    /**
     * True only after the binder returned a live service. startAndBindService reads it to decide
     * between binding and refreshing the progress UI.
     */
    private boolean serviceConnected;
    /**
     * Set just before each bindService call and cleared in onStop. It means an unbind is owed even
     * if no connection has arrived yet, and it keeps onStart from binding twice.
     */
    private boolean serviceBindRequested;
    /**
     * These receivers are non-null only while registered with the local broadcast manager; onStart
     * registers a receiver only when its field is null, and onStop nulls it after unregistering.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheService audioCacheService;
    /**
     * cacheServiceBindRequested means onStop must unbind, while cacheServiceBound means
     * onServiceConnected has run. onStart uses the pair either to bind or to re-select the cache
     * files on a service that is already bound.
     */
    private boolean cacheServiceBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One listener instance shared by the play button and, through updateControlButtons, by the
     * whole buttons container whenever nothing is playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Plays the shown track in the play mode read from preferences, so a remote track may stream
     * or start a download depending on that setting.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Pauses only when the audio service is on the shown track; pausePlayback ignores the tap
     * otherwise.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Comes from the playlist manager. Once bound, it may be swapped for the audio service's own
     * Playlist object when the two match, after which current-index changes made by the service
     * show up here as well.
     */
    private Playlist playlist;

    /**
     * These references are taken in onCreateOptionsMenu and stay null until the menu exists, so
     * every visibility update checks them first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each tick flips the current-time label. The null check is needed because that label is
     * looked up lazily and may not have been found before blinking starts.
     */
    private TitleBlinker timeBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * -1 means no track is shown. loadTrack changes it only to an index whose item exists, and
     * onSaveInstanceState stores it under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * Reconciles the playlist with the audio service when the binding arrives, and drops the
     * service reference when the binding is lost.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // If the reference yields no service, serviceConnected stays false; onStop still
            // unbinds, as it does for a connection not yet delivered.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            if (audioService == null) {
                return;
            }

            serviceConnected = true;

            // Runs before the playlist is reconciled below, so its current-track test uses this
            // screen's playlist as it was before any adoption.
            updateProgressUi();

            // With a playlist already loaded, there are three cases. If the service has no
            // playlist, it takes ours. If it holds a matching one, we adopt its object. If it
            // holds a different one, it is replaced only when its state is not Preparing, Playing
            // or Paused, so playback started from somewhere else is not cut off.
            if (playlist != null) {
                // adopt the service playlist if it is the same as this one
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // simply set the new playlist
                    audioService.setPlaylist(playlist);
                    // Tags the service with player type 2, the same value this screen sends as
                    // PLAYER_TYPE in play intents and requires in STATE_CHANGED broadcasts and
                    // before it adopts a service playlist.
                    audioService.playerType = 2;
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    if (!(servicePlaylist.playerState == AudioService.State.Preparing
                            || servicePlaylist.playerState == AudioService.State.Playing
                            || servicePlaylist.playerState == AudioService.State.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The go-to-current-track item depends on which playlist the service holds, so the
                // menu is invalidated and onPrepareOptionsMenu recomputes it.
                supportInvalidateOptionsMenu();

                // When the shown track is the service's current one and it is paused, the time
                // label starts blinking at once, giving the paused look as soon as the binding
                // arrives.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == AudioService.State.Paused) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null
                            && currentTrack.matches(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            } else {
                // auto load the service playlist if it belongs to this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast27190_Episode.this.getClass().getName();
                    // The owner matches either by exact class name or when this class's full name
                    // contains the stored activity name. For example, a stored name equal to the
                    // simple class name is contained in the package-qualified name and matches.
                    boolean playlistTypeMatches = activityClassName.equals(servicePlaylist.activityClassName)
                            || activityClassName.contains(servicePlaylist.activityName);

                    if (playlistTypeMatches) {
                        playlist = servicePlaylist;
                        // Shows the track the service is on, which also sets trackIndex and syncs
                        // the controls with the player.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing both fields makes later calls treat the service as unbound until onStart
            // binds again.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Connects the cache service, which holds each URI's download status and saved seek position.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Marked bound even if the reference yields no service; onStop unbinds any requested
            // binding.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and merges this podcast's own cache file into it.
                // A later LOADED broadcast naming either file refreshes the menus.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.startMergeLoad("Podcast27190_cache.dat");

                if (playlist != null) {
                    // playlist.get is given trackIndex even when it is -1; a null result skips the
                    // status and position restore but still updates the menus.
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        updateStatusFromCache(audioItem.uri);
                        // The saved position is restored only when the audio service is not on
                        // this track, so a live player position is not overwritten by an older
                        // stored one.
                        boolean currentTrack = audioService != null
                                && playlist.matches(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (!currentTrack) {
                            restoreSeekPosition(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Looks the seek bar up only when the cached reference is null. onStop clears the reference,
     * so it is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns the cache's status for the URI, or the fallback when the cache is unbound or reports
     * NONE. For example, a stream never downloaded reports NONE, so the label shows the fallback
     * PLAYING; a downloaded file shows its own cache status instead.
     */
    private CacheItem.Status resolveCacheState(String fileUri, CacheItem.Status fallback) {
        CacheItem.Status status = audioCacheService != null
                ? audioCacheService.getStatus(fileUri)
                : CacheItem.Status.NONE;
        return status != CacheItem.Status.NONE ? status : fallback;
    }

    /**
     * Color.WHITE acts as a request for the theme color: the icon color is read from the toolbar
     * theme attribute, and if that attribute does not resolve, the previous toolbarIconColor
     * stays. Any other value is used as given. Each view is looked up fresh and skipped when the
     * layout lacks it.
     */
    private void applyToolbarColor(int theIconColor) {
        if (theIconColor == Color.WHITE) {
            int themeResId = ThemeHelper.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarIconColor = ThemeHelper.getIconColor(ThemeHelper.themeContext(this, themeResId));
            }
        } else {
            toolbarIconColor = theIconColor;
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarIconColor);
        }

        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarIconColor);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(toolbarIconColor);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarIconColor);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarIconColor);
        }
    }

    /**
     * The service is started as well as bound, so by the usual Android rules it keeps playing
     * after this screen unbinds. When already connected, onServiceConnected will not run again, so
     * the seek bar is refreshed here instead.
     */
    private void startAndBindService(Intent playIntent) {
        startService(playIntent);
        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateProgressUi();
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so building the menu in several
     * branches, or after the superclass has added items, never duplicates an entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int titleResId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line, and every other status shows its own label. The
     * view is looked up lazily because onStop nulls it.
     */
    private void updateStatusText(CacheItem.Status status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Routes by the source of the item. Local files and raw resources go straight to the audio
     * service, and live streams do nothing here. Remote items play from the cache file if there is
     * one, stream when the mode is STREAM, or otherwise start a download. Each play intent carries
     * the track index, player type 2 and the seek bar's position, so playback resumes where the
     * bar shows.
     */
    private void playTrack(PlayMode playMode) {
        // Nothing happens without a playlist or with an index outside it, for example -1 before
        // any track is loaded.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is handed to the service before the intent is sent, so TRACK_INDEX
                // refers to this playlist. Auto advance lets the service move on to the next item
                // on its own.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoAdvance(true);
            }

            AudioItem audioItem = playlist.get(trackIndex);

            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isRawResource()) {
                    Intent playIntent = new Intent("com.ralsator.sourateyasinmichary.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 2);

                    // The seek bar's position in milliseconds, or 0 when the bar is missing. It is
                    // also stored in the cache so the same position is shown the next time this
                    // track loads.
                    int newSeekPosition = getSeekProgress();
                    playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.SEEK_TO", newSeekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, newSeekPosition);
                    }

                    updateStatusText(CacheItem.Status.PLAYING);

                    startAndBindService(playIntent);
                } else if (audioItem.trackType.isLiveStream()) {

                } else if (audioItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.hasCachedFile(audioItem.uri)) {
                            Intent playIntent = new Intent("com.ralsator.sourateyasinmichary.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 2);

                            int newSeekPosition = getSeekProgress();
                            playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.SEEK_TO", newSeekPosition);
                            audioCacheService.setProgress(audioItem.uri, newSeekPosition);

                            // Even when a cached file exists, the label reads STREAMING if the
                            // service is already streaming this very file, and PLAYING otherwise.
                            boolean streaming = audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming();
                            CacheItem.Status newStatus = streaming
                                    ? CacheItem.Status.STREAMING
                                    : CacheItem.Status.PLAYING;
                            updateStatusText(newStatus);

                            startAndBindService(playIntent);
                        } else {
                            if (playMode == PlayMode.STREAM) {
                                Intent playIntent = new Intent("com.ralsator.sourateyasinmichary.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 2);

                                int newSeekPosition = getSeekProgress();
                                playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.SEEK_TO", newSeekPosition);
                                audioCacheService.setProgress(audioItem.uri, newSeekPosition);

                                // The reverse of the cached case: if the service is already
                                // playing this file from disk the label reads PLAYING, and
                                // otherwise STREAMING.
                                boolean playingWhilstStreaming = audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingFromFile();
                                CacheItem.Status newStatus = playingWhilstStreaming
                                        ? CacheItem.Status.PLAYING
                                        : CacheItem.Status.STREAMING;
                                updateStatusText(newStatus);

                                startAndBindService(playIntent);
                            } else if (canDownload(audioItem.uri)) {
                                String fromUri = audioItem.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    // ensure we can write to external storage
                                    if (ConnectivityChecker.isExternalStorageWritable()) {
                                        // Saves the bar position first, so that when the download
                                        // finishes and the track is played it resumes from here.
                                        int newSeekPosition = getSeekProgress();
                                        audioCacheService.setProgress(audioItem.uri, newSeekPosition);

                                        // Only a false return from download is reported.
                                        // Download progress and completion arrive later through
                                        // the receivers.
                                        if (!audioCacheService.download(fromUri, true)) {
                                            Toast.makeText(Podcast27190_Episode.this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast27190_Episode.this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the cache service a remote item cannot be checked for a cached
                        // copy, so the user is told and nothing plays.
                        Toast.makeText(Podcast27190_Episode.this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while playing, play otherwise. The
     * container's click listener switches with them, so a tap anywhere on the buttons does the
     * opposite of the current state.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while the cache is unbound. Any other status, such as NONE, ERROR or CANCELLED, allows
     * a download, so a failed or cancelled one can be started again.
     */
    private boolean canDownload(String fileUri) {
        if (audioCacheService == null) return false;

        CacheItem.Status status = audioCacheService.getStatus(fileUri);
        return status != CacheItem.Status.QUEUED
                && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED
                && status != CacheItem.Status.PLAYING;
    }

    /**
     * Does nothing when the playlist is missing or get returns no item for the index, so
     * trackIndex only ever moves to a loadable track. Otherwise it fills every label, then
     * restores the status, saved position, menus and player state for the new track.
     */
    private void loadTrack(int theTrackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.get(theTrackIndex);
            if (audioItem != null) {
                trackIndex = theTrackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                String dateString = "";

                // A date that parses is shown as a relative span at minute resolution with
                // abbreviated months, such as a phrase for three hours ago. A date that does not
                // parse is shown as the raw string, and an empty one hides the date line.
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {

                    Date pubDate = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();

                    if (pubDate != null) {

                        dateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();

                    } else {
                        dateString = audioItem.pubDate;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                String trackText;
                TextView trackTextView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Gives a 1-based position: trackIndex 0 in a 12-item playlist passes 1 and 12
                    // to the x_of_y string.
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only null falls back to the no_description text; an empty description is
                    // shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                String artistName = "";
                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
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

                updateStatusFromCache(audioItem.uri);

                // The download bar stays only while the cache reports DOWNLOADING for this URI,
                // and the next PROGRESS broadcast fills it. Any other status hides it.
                CacheItem.Status cacheStatus = getCacheState(audioItem.uri);
                if (cacheStatus != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Runs before the duration is applied, so the restored position is set against
                // whatever maximum the bar held before.
                restoreSeekPosition(audioItem.uri);

                // The item's duration is in seconds, while the bar counts milliseconds, so a
                // 90-second item gives a maximum of 90000. A duration of 0 or less leaves the
                // previous maximum and total text in place.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TextFormatter.formatSeconds(audioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // These steps run after trackIndex has changed because the menus and controls all
                // compare it with the service's current track.
                updateGoToCurrentTrackVisibility();
                updateMenuItems();

                syncWithService();

                getActivityTitleForAnalytics();
                String podcast_pageTitle = "Podcast (" + ActivityNames.getName(this, activityIndex) + ")";
            }
        }
    }

    /**
     * True when bound and the service holds a playlist matching ours, whatever track it is on and
     * whether or not it is playing.
     */
    private boolean isServicePlayingPlaylist() {
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        return audioService != null && playlist != null
                && playlist.matches(servicePlaylist);
    }

    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(fileUri) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Uses the playlist's own current index, which follows the service only after the playlist
     * object has been adopted from it.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used to offer a cancel action, so it covers a download that is only queued as well as one in
     * progress.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) return false;
        CacheItem.Status cacheStatus = audioCacheService.getStatus(fileUri);
        return cacheStatus == CacheItem.Status.QUEUED
                || cacheStatus == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Adds a check that the service's track index equals the shown one, on top of the playlist
     * match; it does not check that audio is actually running.
     */
    private boolean isPlayingCurrentTrack() {
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        return audioService != null && playlist != null
                && playlist.matches(servicePlaylist) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty URIs never match, because getCurrentFileUri returns an empty string when
     * nothing is loaded.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0
                && fileUri.equals(getCurrentFileUri());
    }

    private CacheItem.Status getCacheState(String mediaUri) {
        return audioCacheService != null
                ? audioCacheService.getStatus(mediaUri)
                : CacheItem.Status.NONE;
    }

    /**
     * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
     * the PAUSE action is sent to the service.
     */
    private void pausePlayback() {
        // pause the player
        boolean playingCurrentTrack = audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
        if (playingCurrentTrack) {
            // update status in cache
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.Status.PAUSED);
            }

            Intent pauseIntent = new Intent("com.ralsator.sourateyasinmichary.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void setStatusText(String statusText) {
        if (this.statusText == null) {
            this.statusText = findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }

    /**
     * Returns an empty string instead of null, so callers can compare it safely, and URIs from
     * broadcasts simply fail to match it while no track is shown.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.get(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * Leaves the status line unchanged while the cache is unbound.
     */
    private void updateStatusFromCache(String mediaUri) {
        if (audioCacheService != null) {
            CacheItem.Status cacheState = audioCacheService.getStatus(mediaUri);
            updateStatusText(cacheState);
        }
    }

    /**
     * The view is looked up lazily; a layout without it is skipped.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive stored position is applied. A value of 0 or less leaves the bar and the time
     * label as they were.
     */
    private void restoreSeekPosition(String mediaUri) {
        if (audioCacheService != null) {
            int restorePosition = audioCacheService.getProgress(mediaUri);
            if (restorePosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(restorePosition);
                setCurrentTimeText(TextFormatter.formatMillis(restorePosition));
            }
        }
    }

    /**
     * The item shows when the service holds our playlist and the playlist's current index is a
     * different track from the one shown. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGoToCurrentTrackVisibility() {
        if (goToCurrentTrackItem != null) {
            boolean currentVisibility = goToCurrentTrackItem.isVisible();

            boolean newVisibility = audioService != null
                    && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack();

            if (currentVisibility != newVisibility) {
                goToCurrentTrackItem.setVisible(newVisibility);

                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Here viewVisible means a remote item with no cached file. Download needs that and a
     * downloadable status, cancel needs that and an active download, and delete needs a cached
     * file; without the cache service or a playlist all three hide. onPrepareOptionsMenu
     * recomputes them with its own rules, including downloadsEnabled, when the menu is
     * invalidated.
     */
    private void updateMenuItems() {
        boolean menuUpdateRequired = false;

        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.get(trackIndex);
            boolean viewVisible = audioItem != null
                    && audioItem.isRemote()
                    && !audioCacheService.hasCachedFile(fileUri);

            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                boolean newVisibility = viewVisible && canDownload(fileUri);

                if (currentVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    menuUpdateRequired = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = viewVisible && isDownloading(fileUri);

                if (currentVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    menuUpdateRequired = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                boolean newVisibility = audioItem != null
                        && audioCacheService.hasCachedFile(getCurrentFileUri());

                if (currentVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    menuUpdateRequired = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuUpdateRequired = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuUpdateRequired = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuUpdateRequired = true;
            }
        }

        if (menuUpdateRequired) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Every branch except LOADED acts only when the broadcast's URI equals the shown track's URI,
     * so events for other episodes are ignored. The URI is read from FROM_URI, FILENAME or FILE
     * depending on the action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralsator.sourateyasinmichary.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
                // Reacts only to the shared cache file or this podcast's cache file finishing
                // loading, since either can change which menu items apply.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast27190_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ralsator.sourateyasinmichary.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheItem.Status.DOWNLOADED);

                        // Stores the player's position together with the DOWNLOADED status.
                        // progress stays -1 only when the audio service is unbound, and then just
                        // the status is written.
                        if (audioCacheService != null && playlist != null) {
                            int progress = -1;
                            if (audioService != null) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.Status.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // The deleted message shows first, then after 4500 ms the status is
                        // replaced with the player's state, or with the cache status when nothing
                        // is playing or paused.
                        setStatusText(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.Status.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.Status.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast27190_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ralsator.sourateyasinmichary.AudioCache.broadcast.CANCELLED".equals(action)) {
                // This action carries its URI in the FILENAME extra, which is compared with the
                // current URI like the others.
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILENAME");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheItem.Status.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.ralsator.sourateyasinmichary.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.ERROR_MESSAGE");
                        // A message from the service is shown inside the error_message text;
                        // without one, the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.Status.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.ralsator.sourateyasinmichary.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String statusString = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.STATUS");
                        if (statusString != null) {
                            // Enum valueOf throws IllegalArgumentException for a name that is not
                            // a CacheItem.Status constant.
                            CacheItem.Status status = CacheItem.Status.valueOf(statusString);
                            updateStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the audio service's state, position, track and error broadcasts, updating the
     * controls only for the track this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinmichary.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.STATE");
                int playerType = intent.getIntExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 0);
                AudioItem currentItem
                        = intent.getParcelableExtra("com.ralsator.sourateyasinmichary.extra.CURRENT_ITEM");

                // A state change counts for this screen only if it comes from player type 2,
                // carries an item, and the playlist's current index is the shown track with a
                // matching item. Otherwise the bar resets and the play button returns.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.matches(playlist.getCurrentItem())) {
                    // Enum valueOf throws NullPointerException when STATE is missing and
                    // IllegalArgumentException for an unknown name.
                    AudioService.State state = AudioService.State.valueOf(stateString);
                    updateControlButtons(state == AudioService.State.Playing);

                    if (state == AudioService.State.Playing) {
                        updateProgressUi();

                        stopTimeBlink();

                        String fileUri = getCurrentFileUri();
                        // While playing, the label shows the cache's status for the file when it
                        // has one, such as DOWNLOADED, and otherwise PLAYING.
                        CacheItem.Status newStatus = resolveCacheState(fileUri, CacheItem.Status.PLAYING);
                        updateStatusText(newStatus);
                    } else if (state == AudioService.State.Paused) {
                        startTimeBlink();

                        updateStatusText(CacheItem.Status.PAUSED);
                    } else if (state == AudioService.State.Stopped) {
                        resetSeekBar();

                        stopTimeBlink();

                        String fileUri = getCurrentFileUri();
                        CacheItem.Status newStatus = resolveCacheState(fileUri, CacheItem.Status.STOPPED);
                        updateStatusText(newStatus);
                    } else if (state == AudioService.State.Preparing) {
                        stopTimeBlink();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(trackIndex);
                            if (audioItem != null) {
                                // "Buffering" is shown only for a remote item with no cached copy;
                                // a cached or local file needs no network buffering.
                                if (audioItem.isRemote()
                                        && (audioCacheService == null ||
                                        !audioCacheService.hasCachedFile(audioItem.uri))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only a Playing state can make the service's track differ from a newly shown
                    // one, so the go-to item is rechecked then.
                    if (AudioService.State.valueOf(stateString) == AudioService.State.Playing) {
                        updateGoToCurrentTrackVisibility();
                    }
                } else {
                    // reset the seek bar if the state change is not about this track
                    resetSeekBar();

                    // show the play button
                    updateControlButtons(false);

                    stopTimeBlink();
                }
            } else if ("com.ralsator.sourateyasinmichary.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FILE");
                // isCurrentFile ignores positions for any other file, and for a missing FILE
                // extra.
                if (isCurrentFile(fileUri)) {
                    // The position is in milliseconds. It updates the bar and label and is stored
                    // in the cache, so leaving and returning resumes from the same point.
                    int seekPosition = intent.getIntExtra("com.ralsator.sourateyasinmichary.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TextFormatter.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }
            } else if ("com.ralsator.sourateyasinmichary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.ralsator.sourateyasinmichary.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1. That value, or the same index, does nothing, and
                // loadTrack ignores indexes that have no item.
                int newTrackIndex = intent.getIntExtra("com.ralsator.sourateyasinmichary.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.ralsator.sourateyasinmichary.broadcast.ERROR".equals(action)) {
                // The error status is shown only while bound; without a service the broadcast is
                // ignored.
                if (audioService != null) {
                    updateStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Shows the progress of a download of the shown track and clears that view when the download
     * is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        long progressBytes = intent.getLongExtra("com.ralsator.sourateyasinmichary.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ralsator.sourateyasinmichary.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows progress against the total and the
                        // bar counts kilobytes from bytesToKilobytes, since ProgressBar takes int
                        // values. The bar hides once progress reaches the total. With a total of 0
                        // or less, only the bytes received so far are shown.
                        if (totalBytes > 0) {
                            setStatusText(TextFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progressK = TextFormatter.bytesToKilobytes(progressBytes);
                            int totalK = TextFormatter.bytesToKilobytes(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalK);
                                downloadProgress.setProgress(progressK);
                                downloadProgress.setVisibility(
                                        progressK < totalK ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TextFormatter.formatBytes(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheItem.Status.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.Status.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Starts the label blinking; only the Paused paths call it.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops only once the label exists, then forces it visible, since the last tick may have left
     * it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeText != null) {
                timeBlinker.stop();

                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27190_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same class array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Calls finish before the default back handling, so this screen is closed whatever the
     * superclass does on back.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 must match the ones onCreateContextMenu adds; both methods declare them locally
     * with the same values.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int ID_DOWNLOAD_AND_PLAY = 11;
        final int ID_DOWNLOAD = 12;
        final int ID_CANCEL_DOWNLOAD = 13;
        final int ID_STREAM = 14;
        final int ID_PLAY = 15;
        final int ID_PAUSE = 16;
        final int ID_STOP = 17;
        final int ID_REWIND = 18;
        final int ID_DELETE = 19;

        Intent downloadIntent;

        switch (item.getItemId()) {
            case ID_REWIND:
                // Seeks the service to 0 whenever it holds our playlist, whatever track it is on,
                // and stores progress 0 for the playlist's current item. The bar itself resets
                // only when the shown track is the one in the service.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case ID_PLAY:
                playTrack(playMode);

                getActivityTitleForAnalytics();
                return true;
            case ID_STREAM:
                playTrack(PlayMode.STREAM);

                getActivityTitleForAnalytics();
                return true;
            case ID_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case ID_STOP:
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.ralsator.sourateyasinmichary.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // The request goes through the bound cache service or, when unbound, as a DOWNLOAD
            // intent with the same URI, autoplay flag and play PendingIntent, so the service
            // receives the same request either way.
            case ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play gets a fresh request code from
                        // RequestCodes.next() for its own play PendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast27190.createPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true,
                                    playPendingIntent);
                        } else {
                            downloadIntent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI",
                                    getCurrentFileUri());
                            downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Same two routes as download-and-play, but with autoplay off and no PendingIntent.
            case ID_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    downloadIntent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;
            case ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; when unbound the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            case ID_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    downloadIntent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", getCurrentFileUri());
                    startService(downloadIntent);
                }

                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27190_activity_title);

        // Inflates the controls layout into the stub. setInflatedId(NO_ID) lets the inflated view
        // keep its own id, and if inflation gives no view the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();

            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the play, pause and container views means a long press on any of them
            // opens the audio context menu.
            registerForContextMenu(playButton);
        }

        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }


        // find the podcast's position in the parent class lists
        int[] classArrayIds = {R.array.activity_000_classes};
        // Each class array is searched for the entry that, prefixed with the package name and a
        // dot, equals the podcast list class name. For example, an entry "Podcast27190" at
        // position 3 gives "com.ralsator.sourateyasinmichary.Podcast27190" and sets activityIndex
        // to 3; the first array with a match wins.
        if (activityIndex == -1) {
            for (int classArrayId : classArrayIds) {
                int classIndex = -1;

                String[] classNames = getResources().getStringArray(classArrayId);

                String packagePrefix = getPackageName() + ".";

                for (int i = 0, classNamesLength = classNames.length; i < classNamesLength; i++) {

                    String className = classNames[i];

                    if ("com.ralsator.sourateyasinmichary.Podcast27190".equals(packagePrefix + className)) {
                        classIndex = i;
                        break;
                    }
                }
                if (classIndex > -1) {
                    activityIndex = classIndex;
                    break;
                }
            }
        }

        if (savedInstanceState != null) {

            // After recreation the shown index comes from the "Track" key; onStart later fetches
            // the playlist and loads this index.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast27190_PlaylistManager.getLoadedPlaylist();

                loadTrack(newTrackIndex);
            }
        }

        PlaybackRegistry.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // WHITE makes applyToolbarColor take the icon color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Builds the menu only while the cache is bound and a playlist exists. A local or cached track
     * gets play, pause and stop entries by player state. A remote uncached track gets download
     * entries when downloadsEnabled allows, plus cancel, stream, pause and stop. Rewind appears
     * when the bar is past 0, and delete when a cached copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        int ID_DOWNLOAD_AND_PLAY = 11;
        int ID_DOWNLOAD = 12;
        int ID_CANCEL_DOWNLOAD = 13;
        int ID_STREAM = 14;
        int ID_PLAY = 15;
        int ID_PAUSE = 16;
        int ID_STOP = 17;
        int ID_REWIND = 18;
        int ID_DELETE = 19;

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.get(trackIndex);
            // Here viewVisible means a remote item with no cached copy, the case where downloading
            // or streaming is offered.
            boolean viewVisible = audioItem != null
                    && audioItem.isRemote()
                    && !audioCacheService.hasCachedFile(getCurrentFileUri());
            if (!viewVisible) {
                if (audioService == null) {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, ID_PLAY,
                                R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItem(menu, ID_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);

                    addMenuItem(menu, ID_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, ID_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheItem.Status cacheStatus = getCacheState(getCurrentFileUri());
                // Streaming is offered only when the cache is not already streaming, downloading,
                // holding, playing or pausing this URI.
                boolean canStream =
                        cacheStatus != CacheItem.Status.STREAMING
                                && cacheStatus != CacheItem.Status.DOWNLOADING
                                && cacheStatus != CacheItem.Status.DOWNLOADED
                                && cacheStatus != CacheItem.Status.PLAYING
                                && cacheStatus != CacheItem.Status.PAUSED;
                if (canStream) {
                    addMenuItem(menu, ID_STREAM,
                            R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, ID_REWIND, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.hasCachedFile(getCurrentFileUri())) {
                addMenuItem(menu, ID_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the items whose visibility changes later, so updateMenuItems and
        // onPrepareOptionsMenu can show or hide them.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout slot that onCreate fills.
        super.onDelayedAdLoad();

        PlaybackRegistry.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new request: the playlist is replaced with the manager's loaded
     * one when there is one, and the track is loaded. A TRACK_INDEX of -1 keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist loadedPlaylist = Podcast27190_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                this.playlist = loadedPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent downloadIntent;

        switch (item.getItemId()) {
            // Jumps to the playlist's current index. -1 gives the no_current_track toast, and a
            // missing playlist gives error_no_playlist.
            case R.id.goto_current_track:
                int errorResId = 0;

                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                        return true;
                    } else {
                        errorResId = R.string.no_current_track;
                    }
                } else {
                    errorResId = R.string.error_no_playlist;
                }

                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();

                return true;

            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.ralsator.sourateyasinmichary.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);

                }
                return true;

            // Same as the rewind context entry: the service seeks to 0 whenever it holds our
            // playlist, and the bar resets only for the shown track.
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    downloadIntent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    downloadIntent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", getCurrentFileUri());
                    startService(downloadIntent);
                }

                return true;

            // Builds "title (author, narrator, date) uri", adding each part only when present and
            // the date only when it parses. For example, title "Ep 5" with author "A", no narrator
            // and a parsable date gives "Ep 5 (A, date) uri". Without a playlist the window title
            // is shared; with a playlist but no item the title is empty.
            case R.id.share:
                String podcastTitle = "";
                String title = getTitle().toString();

                String episodeTitle;
                String author;
                String narrator;
                String pubDate;

                if (playlist != null) {
                    AudioItem currentItem = playlist.get(trackIndex);
                    if (currentItem != null) {
                        episodeTitle = currentItem.title;
                        author = currentItem.author;
                        narrator = currentItem.narrator;
                        pubDate = currentItem.pubDate;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasNarrator = narrator != null && narrator.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        if (hasAuthor || hasNarrator || hasPubDate) {
                            episodeTitle += " (";

                            if (hasAuthor) {
                                episodeTitle += author;
                                if (hasNarrator) {
                                    episodeTitle += ", " + narrator;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        episodeTitle += ", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasNarrator) {
                                episodeTitle += narrator;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        episodeTitle += ", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    episodeTitle += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            episodeTitle += ")";
                        }

                        episodeTitle += " ";

                        episodeTitle += currentItem.uri;

                        podcastTitle = episodeTitle;
                    }

                    title = podcastTitle;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                startActivity(shareIntent);

                return true;

            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility each time the menu is prepared. Go-to shows when the service holds our
     * playlist and its current index is another valid track. The download items also need
     * downloadsEnabled, and here cancel covers a queued download as well as a running one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isPlayingPlaylist
                        && currentTrack != -1
                        && currentTrack != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.get(trackIndex);
            boolean viewVisible = audioItem != null
                    && audioItem.isRemote()
                    && !audioCacheService.hasCachedFile(fileUri);

            if (downloadItem != null) {
                downloadItem.setVisible(viewVisible && canDownload(fileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(viewVisible && isQueuedOrDownloading(fileUri));
            }

            if (deleteItem != null) {
                boolean newVisibility = audioItem != null
                        && audioCacheService.hasCachedFile(getCurrentFileUri());
                deleteItem.setVisible(newVisibility);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate, so the same episode is shown after the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    /**
     * The order is: playlist and track first, then the play mode, the service bindings, the
     * receivers, and finally the progress UI. Flags guard the bindings and the receivers, so an
     * onStart without an onStop in between does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast27190_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int newTrackIndex;

            // A track already chosen, for example restored from saved state, takes precedence over
            // the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                newTrackIndex = trackIndex;
                loadTrack(newTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }

        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Only binds, and BIND_AUTO_CREATE creates the service if needed. The service is started,
        // and so keeps running unbound, only when playTrack sends a play intent.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.ralsator.sourateyasinmichary.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }


        // The cache service is both started and bound, with BIND_IMPORTANT. If it is still bound
        // from earlier, the cache files are selected and merged again instead.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;

            Intent cacheServiceIntent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, audioCacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.startMergeLoad("Podcast27190_cache.dat");
            }
        }

        // Each receiver gets only the actions listed in its filter, so a new action handled in a
        // receiver also has to be added here.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmichary.broadcast.STATE_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmichary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmichary.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmichary.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmichary.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralsator.sourateyasinmichary.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }


        if (audioCacheReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.ERROR");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.LOADED");
            filter.addAction("com.ralsator.sourateyasinmichary.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Runs last, after the bindings; it does nothing until the audio service has connected.
        updateProgressUi();
    }

    /**
     * Looks up the seek bar on every call. For the track the service has prepared, the maximum and
     * total come from the service duration in milliseconds, the progress from its position, and a
     * one-second poll starts while playing. Otherwise the cache's stored progress is shown. The
     * seek listener and the buttons are also reset. Nothing happens while unbound.
     */
    private void updateProgressUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isCurrentTrack
                        = playlist != null && playlist.matches(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
                if (audioService.isPrepared() && isCurrentTrack) {
                    seekBar.setMax(audioService.getDuration());

                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TextFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTimeText(TextFormatter.formatMillis(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    AudioItem currentTrack = playlist != null
                            ? playlist.get(trackIndex)
                            : null;
                    if (audioCacheService != null && currentTrack != null) {
                        int progress = audioCacheService.getProgress(currentTrack.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TextFormatter.formatMillis(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // Only user drags act. The service seeks only when it is on this track, but the
                // label and the stored progress always update, so dragging while another track
                // plays sets where this one will start.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {

                                boolean playingCurrentTrack
                                        = playlist != null && playlist.matches(audioService.getPlaylist())
                                        && audioService.currentTrackIndex == trackIndex;
                                if (playingCurrentTrack) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TextFormatter.formatMillis(progress));

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentFileUri(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Shows pause only when the service is playing and on the shown track; in every
                // other case the play button shows.
                updateControlButtons(audioService.isPlaying() && isCurrentTrack);
            }
        }
    }

    /**
     * Reschedules itself each second only while the service is playing, so a pause or stop ends
     * the loop until updateProgressUi starts it again. The position is applied only when the
     * service is on the shown track, and a seek bar cleared in onStop ends the loop too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean playingCurrentTrack
                                = playlist != null && playlist.matches(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (playingCurrentTrack) {
                            int position = audioService.getPosition();
                            if (position > 0) {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TextFormatter.formatMillis(position));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * The label is looked up lazily; a layout without it skips the update.
     */
    private void setCurrentTimeText(String seekTime) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(seekTime);
        }
    }

    /**
     * Applies the service's current state the way the state broadcast does, but reads it directly
     * from the service. loadTrack calls it so a newly shown track matches the player at once.
     */
    private void syncWithService() {
        if (audioService != null) {
            updateControlButtons(audioService.isPlaying());

            AudioService.State state = audioService.getState();

            if (state == AudioService.State.Playing) {
                updateProgressUi();

                stopTimeBlink();

                String fileUri = getCurrentFileUri();
                CacheItem.Status newStatus = resolveCacheState(fileUri, CacheItem.Status.PLAYING);
                updateStatusText(newStatus);
            } else if (state == AudioService.State.Paused) {
                startTimeBlink();

                updateStatusText(CacheItem.Status.PAUSED);
            } else if (state == AudioService.State.Stopped) {
                resetSeekBar();
                stopTimeBlink();
                String fileUri = getCurrentFileUri();
                CacheItem.Status newStatus = resolveCacheState(fileUri, CacheItem.Status.STOPPED);
                updateStatusText(newStatus);
            } else if (state == AudioService.State.Preparing) {
                stopTimeBlink();

                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isRemote()
                                && (audioCacheService == null
                                    || !audioCacheService.hasCachedFile(audioItem.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Also sets the label to "0:00", even when the seek bar view is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Requests a cache save with the current service reference before it is cleared below. Each
     * binding is released whenever a bind was requested, connected or not. Receivers are
     * unregistered and nulled so onStart registers them again, and cached views are cleared so
     * they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;

            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * A white swatch leaves the backgrounds unchanged. The text color is always passed on, and
     * white there makes applyToolbarColor use the theme's icon color.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantSwatchColor, int dominantSwatchTextColor) {
        if (dominantSwatchColor != Color.WHITE) {
            toolbarColor = dominantSwatchColor;

            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(dominantSwatchTextColor);
    }

    /**
     * Supplies the episode layout that the views looked up in this class come from.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

}
