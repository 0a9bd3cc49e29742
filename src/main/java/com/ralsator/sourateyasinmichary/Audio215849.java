/*
 * Runs a screen that lists a playlist of audio tracks in a RecyclerView and drives playback
 * through a bound AudioService, with play, pause, stop, previous, next, shuffle and repeat
 * controls, a seek bar and a now-playing title. The playlist is either built at once from resource
 * arrays or, when it can be expanded, loaded, expanded and saved by Audio215849_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver
 * keeps the controls in step with the service's state and position broadcasts, and
 * AudioCacheService handles downloading, deleting and progress of remote tracks. A long press on a
 * track offers sharing, a track info dialog filled by async tasks, and setting the track as
 * ringtone, notification or alarm sound after a chain of permission steps. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them, so the
 * service fields are usable only between those two calls.
 */
package com.ralsator.sourateyasinmichary;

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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and, through refreshList, both
 * the item click and the item context menu listener of the PlaylistAdapter.
 */
public class Audio215849 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static final AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    /**
     * Last text given to setTrackTitle, kept even while the title view is missing. Several
     * handlers compare it with the no_track string to decide whether a title is already shown, and
     * it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    private static boolean sFirstLaunch = true;

    /**
     * Called by the adapter when a row is tapped. A negative index, such as
     * RecyclerView.NO_POSITION (-1), is ignored; otherwise playTrack moves the playlist cursor and
     * asks the service to play that track.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.get(position);

        // Track info is offered only when the playlist returns an item; with no item the header
        // falls back to a generic title and only the sound and share entries can follow.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a telephony radio; isPhone also answers true when no
        // TelephonyManager can be obtained. The enabled flags are set only at declaration, so
        // their initial values decide which entries appear.
        if (ringtoneEnabled && isPhone()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio215849_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from the activity_000_classes string array resource
        // rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    this.requestSetAsPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The list is handed over before the play intent so the service plays this
                // activity's playlist even if it held another one. The track index comes from the
                // playlist cursor, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralsator.sourateyasinmichary.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop need no extras; if the service is not yet bound the tap has no
            // effect.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // isPlayingCurrentPlaylist is true only with a non-null audioService and playlist, so
            // the service can be called here. When another list is playing, only the highlighted
            // row changes and the adapter is redrawn; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and setShuffleMode persists the
            // choice and shows the toast text passed to it.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles through three states: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS
            // and ALL_TRACKS back to OFF, each with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action, as
        // onCreateItemContextMenu added them. NO_POSITION (-1) means no track, so the choice goes to
        // super.
        int trackIndex = item.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int menuGroupId = item.getGroupId();
        AudioItem audioItem;

        // The menu group decides the action. Disabled features break out of the switch, so the
        // selection still counts as handled and nothing happens.
        switch (menuGroupId) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }
                // Setting a system sound needs two grants: write-settings first (on Android M and
                // later through a system screen), then external storage. When write-settings is
                // already granted, the flow goes straight to the storage step.
                if (this.canWriteSettings()) {
                    this.requestSetAsPermission(SET_AS_RINGTONE, trackIndex);
                } else {
                    this.requestWriteSettingsPermission(SET_AS_RINGTONE, trackIndex);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (!notificationEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestSetAsPermission(SET_AS_NOTIFICATION, trackIndex);
                } else {
                    this.requestWriteSettingsPermission(SET_AS_NOTIFICATION, trackIndex);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (!alarmEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestSetAsPermission(SET_AS_ALARM, trackIndex);
                } else {
                    this.requestWriteSettingsPermission(SET_AS_ALARM, trackIndex);
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (!shareEnabled) {
                    break;
                }

                int toastResId;
                Intent sendIntent = null;

                // The share text comes from buildNowPlayingText; when it is empty, for example for
                // an item with neither title nor URI, the text names the app instead. A missing
                // playlist or item only shows a toast.
                if (playlist != null) {
                    audioItem = playlist.get(trackIndex);
                    if (audioItem == null) {
                        toastResId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
                    } else {
                        String msg = buildNowPlayingText(audioItem);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, AppResources.getAppTitle(this, themeColor));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    }
                } else {
                    toastResId = R.string.error_no_playlist;
                    Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                // The selected item is remembered and the progress dialog shown; its
                // onPrepareDialog starts the lookup for pendingTrackItem, and the result replaces
                // it with the track info dialog.
                if (playlist != null) {
                    audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;

                        showDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CACHE_AND_PLAY_FILE:
                if (playlist != null) {
                    audioItem = playlist.get(trackIndex);
                    // Only remote tracks that are not live streams can be cached, because a live
                    // stream has no end to download to.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // A new request code for each PendingIntent keeps it from matching an
                        // earlier one, since Android compares PendingIntents without their extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent carries the playlist id, manager prefix, title and a
                        // PendingIntent for the manager's load action, which gives the service
                        // what it needs to find the playlist itself; it is handed to the cache
                        // service with the download request.
                        Intent playIntent = new Intent("com.ralsator.sourateyasinmichary.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio215849_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            // needed if playlist not yet loaded
                            playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio215849_PlaylistManager.createLoadIntent(this,
                                "Audio215849_playlist.json");
                        playIntent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD start intent with the URI, the autoplay flag
                            // and the play intent, so the service is started if needed. The
                            // application context keeps the intent independent of this activity.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.ralsator.sourateyasinmichary.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // PendingIntent.getService returned null, so the track cannot be
                            // started after caching and only an error toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CACHE_FILE:
                if (playlist != null) {
                    audioItem = playlist.get(trackIndex);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Same download path without the autoplay intent, so the track is cached
                        // but not played.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.ralsator.sourateyasinmichary.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.ralsator.sourateyasinmichary.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_CACHE_FILE:
                // Cancelling needs a bound cache service; when none is bound this choice does
                // nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE_FILE:
                if (playlist != null) {
                    audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        // Deletion is done directly on a bound cache service or sent as a DELETE
                        // start intent carrying the track URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.ralsator.sourateyasinmichary.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ralsator.sourateyasinmichary.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Both play entries behave like tapping the row.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_FILE:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_PAUSE_FILE:
                // Pausing and stopping act only when the service holds this activity's list and
                // the chosen index is playable in it; setPlayOnLoad(false) is applied first.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_FILE:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resetting sets the stored cache progress of the track to 0, and also seeks the
            // player to 0 when that track's list is the one playing. The list is redrawn only when
            // something was reset, so row progress is updated.
            case CONTEXT_MENU_GROUP_RESET_POSITION: {
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including those skipped because a feature is disabled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio215849_activity_title);

        // The ViewStub is replaced by the music_controls layout; with an inflated id of View.NO_ID
        // the inflated root keeps its own id. If inflation yields no view the stub is hidden.
        ViewStub materialControls = findViewById(R.id.music_controls);
        if (materialControls != null) {
            materialControls.setLayoutResource(R.layout.music_controls);
            materialControls.setInflatedId(View.NO_ID);
            View view = materialControls.inflate();
            if (view == null) {
                materialControls.setVisibility(View.GONE);
            }
        }

        // The button fields may be filled already, so they are looked up only when still null,
        // then given this activity as click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the view is used without a null check here and in
        // playTrack, refreshPlaybackUi and several receivers.
        recyclerView = findViewById(R.id.recycler);
        // - Improves performance because the content size does not
        //   change - the change in content does not affect the layout size
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme color has been chosen yet, so the app color is used.
        if (themeColor == -1) {
            themeColor = AppResources.getAppColor(this);
        }

        // These two flags record whether the recreated screen was showing, or fetching, track
        // info; in that case the playlist load request gets a max age of 0 instead of one day.
        boolean showingTrackInfoSaved = false;
        boolean pendingTrackInfo = false;

        // After recreation the track info fields, the title text and the refresh flags are
        // restored, and a saved title is put back on the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfoSaved = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingTrackInfoSaved;
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean(STATE_KEY_REFRESHING);
            needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_CANBE_EXPANDED);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index to play automatically; -1 means none. onServiceConnected or
            // refreshList acts on it and then resets it.
            pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrackPending = false;

        // When the manager is idle: an expandable playlist is loaded from the saved JSON file by
        // the manager, with the answer arriving as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast; otherwise the playlist is built here from the resource arrays and shown at
        // once.
        if (!Audio215849_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio215849_track_types,
                    R.array.Audio215849_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge((showingTrackInfoSaved || pendingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The builder gets the same playlist id and modes as expandPlaylist uses, so a
                // list built here and one built by the manager can be recognized as the same list.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio215849/playlist_0";
                builder = builder.loadTracks(this,
                        R.array.Audio215849_track_files,
                        R.array.Audio215849_track_titles,
                        R.array.Audio215849_track_descriptions,
                        R.array.Audio215849_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.detailActivityClass = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // The manager is already busy, for example after a rotation, so its broadcast is
            // awaited instead of starting another request. Without saved state the expandable flag
            // is worked out again; with saved state it was restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio215849_track_types,
                        R.array.Audio215849_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner again; if the menu is not created
            // yet, startRefreshSpinner only marks it pending.
            if (Audio215849_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        PlaybackRegistry.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in lastRotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the icon color from the toolbar theme;
        // onToolbarSwatchReady later calls it with the real title color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case AUDIO_DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Dismissing the dialog by OK or cancel clears showingTrackInfo,
                                // so a recreated activity does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case AUDIO_DIALOG_GET_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets the item, so
                        // a late result cannot open the info dialog. removeDialog discards the
                        // dialog, so the next showDialog creates a fresh one and runs
                        // onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(Audio215849.AUDIO_DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else{
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinnerPending) {
                startRefreshSpinner();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        PlaybackRegistry.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                 {
                String msg = "";
                // Prefers the service's now-playing title followed by the track URI. For example,
                // title "Intro" and URI "a.mp3" give the listening_to text for "Intro" with "
                // a.mp3" appended. A title equal to the no_track string is skipped, leaving just
                // the URI.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTitle();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppResources.getAppTitle(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.refresh:
                // The list position is saved first so restoreListPosition, called when the
                // expanded list is shown, returns to the same row.
                saveListPosition();
                expandPlaylist();       // refresh list
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                success = false;
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        isRetaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case AUDIO_DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    View lineView;
                    View headerView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string, so the
                        // title line is never blank.
                        String value = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(value);
                    }

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the ScrollView has no laid-out
                                // content yet while the dialog is prepared; running it later
                                // restores the position saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case AUDIO_DIALOG_GET_TRACK_INFO: {
                // Starts the lookup for pendingTrackItem. Live streams use StreamTrackInfoTask
                // unless their URI is the one whose last lookup brought nothing, in which case
                // empty info is shown at once; other tracks use AssetTrackInfoTask or
                // FileTrackInfoTask. Each callback ends in a showTrackInfo overload.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewStatus(item.uri)) {
                            pendingTrackItem = item;

                            StreamTrackInfoTask.OnStatusReceivedCallback callback = new StreamTrackInfoTask.OnStatusReceivedCallback() {

                                @Override
                                public void onStatusReceived(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        FileTrackInfoTask.OnTrackInfoReceivedCallback callback = new FileTrackInfoTask.OnTrackInfoReceivedCallback() {

                            @Override
                            public void onTrackInfoReceived(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };

                        // Assets are read through a file descriptor under the playlist folder (the
                        // default folder while a recreated screen's list is still loading); a
                        // null or empty folder uses the URI alone as the path. For example, folder
                        // "audio" and URI "track.mp3" give "audio/track.mp3". openFd throws for a
                        // missing or compressed asset. The progress dialog is then removed and an
                        // empty info dialog is shown.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String dirName = (playlist != null) ? playlist.audioFolder : Playlist.DEFAULT_AUDIO_FOLDER;
                                String fileName = item.uri;
                                String path;
                                if ((dirName == null) || "".equals(dirName)) {
                                    path = fileName;
                                } else {
                                    path = dirName + "/" + fileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);

                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Tracks that are not assets are read by URI.
                            FileTrackInfoTask task = new FileTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up the progress dialog is removed. The removal is
                    // posted, so it runs after the current showDialog call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        int resId;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case SET_AS_NOTIFICATION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_AS_ALARM: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            PlaybackRegistry.resetInterstitial();
            PlaylistStatus status = Audio215849_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_KEY_REFRESHING, refreshSpinnerPending);
        outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_KEY_PLAYLIST_CANBE_EXPANDED, playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.ralsator.sourateyasinmichary.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!isCacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.ralsator.sourateyasinmichary.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmichary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralsator.sourateyasinmichary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // avoids starting another request while one is running.
        if (playlistExpandable && !Audio215849_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is cleared together with serviceBound so the next onStart binds again. A bind
        // that is still pending, or whose service was disconnected, is unbound too.
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is asked to save before it is unbound; audioCacheService is cleared
        // with the binding, so later code sees no cache service.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            isCacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and cleared, so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // play controls
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    // Receivers
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts and updates the controls. Broadcasts are
     * ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio215849.this.isPlayingCurrentPlaylist()) {
                return;
            }

            String stateStr;
            AudioService.State state;

            if ("com.ralsator.sourateyasinmichary.broadcast.STATE_CHANGED".equals(action)) {
                stateStr = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.STATE");
                intent.getIntExtra("com.ralsator.sourateyasinmichary.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a State name.
                state = AudioService.State.valueOf(stateStr);
                // Stopped resets seek bar and time and clears the title unless it shows no_track;
                // Paused starts blinking the time; Playing refreshes the whole control area, which
                // also schedules progressUpdater; Preparing shows the service title and resets the
                // time. The list is redrawn afterwards so row states follow.
                switch (state) {
                    case Stopped: {
                        if (Audio215849.this.seekBar == null) {
                            Audio215849.this.seekBar = Audio215849.this.findViewById(R.id.seekbar);
                        }
                        if (Audio215849.this.seekBar != null) {
                            Audio215849.this.seekBar.setProgress(0);
                        }
                        Audio215849.this.setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (Audio215849.this.statusText != null &&
                                !Audio215849.this.statusText.equals(getString(R.string.no_track))) {
                            Audio215849.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing: {
                        Audio215849.this.refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Preparing:
                        if (Audio215849.this.audioService != null) {
                            Audio215849.this.setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (Audio215849.this.seekBar != null) {
                            Audio215849.this.seekBar.setProgress(0);
                        }
                        Audio215849.this.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralsator.sourateyasinmichary.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in milliseconds and sets the seek bar and time text, for
                // example 65000 becomes the text from TextFormatter.formatMillis for one minute
                // five.
                SeekBar seekBar = Audio215849.this.seekBar;
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ralsator.sourateyasinmichary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    Audio215849.this.setCurrentTimeText(TextFormatter.formatMillis(progress));
                }
            } else if ("com.ralsator.sourateyasinmichary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows no_track. While the service is stopped and a
                // title other than no_track is already shown, the title is cleared instead.
                String nowPlaying = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.State.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                Audio215849.this.setTrackTitle(nowPlaying);
            } else if ("com.ralsator.sourateyasinmichary.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ralsator.sourateyasinmichary.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without one changes
                // nothing.
                String errMsg = intent.getStringExtra("com.ralsator.sourateyasinmichary.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    Audio215849.this.setTrackTitle(errMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralsator.sourateyasinmichary.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralsator.sourateyasinmichary.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's local broadcasts. Loaded and expanded playlists replace the
     * local one while keeping the user's repeat and shuffle modes; a missing file starts an
     * expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playResumed;
                Playlist.RepeatMode prevRepeatMode;
                Playlist.ShuffleMode prevShuffleMode;

                // playResumed is worked out before the playlist is replaced: it is true when the
                // service has no playlist or holds one matching the old local list. It is false
                // whenever audioService is null, so the later call on the service needs no null
                // check.
                if (audioService != null) {
                    playResumed = (audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().matches(playlist);
                } else {
                    playResumed = false;
                }
                prevRepeatMode = getRepeatMode();
                prevShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio215849_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // syncServicePlaylist hands the new list to the service and keeps its current
                    // track; the new list is then shown, saved through the manager and the
                    // controls refreshed.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    savePlaylist();

                    if (playResumed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service makes the time blink again, as AudioServiceReceiver does on
                    // a Paused state.
                    if ((audioService != null) && Audio215849.this.isPlayingCurrentPlaylist()) {
                        AudioService.State playbackState = audioService.getState();
                        if (playbackState == AudioService.State.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a loaded playlist, except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding, and the
                // spinner is stopped even when no playlist came back.
                boolean playResumed;
                Playlist.RepeatMode prevRepeatMode;
                Playlist.ShuffleMode prevShuffleMode;

                if (audioService != null) {
                    playResumed = (audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().matches(playlist);
                } else {
                    playResumed = false;
                }
                prevRepeatMode = getRepeatMode();
                prevShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio215849_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (playResumed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names the state the manager was in; PlaylistStatus.valueOf
                // throws for a name that is not a PlaylistStatus. Only ERROR_EXPANDING stops the
                // spinner.
                String statusStr = intent.getStringExtra("com.ralsator.sourateyasinmichary.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus oldStatus = PlaylistStatus.valueOf(statusStr);
                    switch (oldStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // Tasks
    //

    final class CacheSyncTask extends AsyncTask {

        Audio215849 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean shouldUpdateList = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Kept files need writable external storage; queued downloads are resumed only
                // when ConnectivityChecker.isAvailable reports a connection.
                boolean keepFiles = ConnectivityChecker.isExternalStorageWritable();
                boolean allowMobileDownloads = ConnectivityChecker.isAvailable();

                int len;
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.emptyItem() is compared
                    // instead of the service's current item.
                    boolean matchesCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = matchesCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    len = activity.playlist.size();
                    shouldUpdateList = false;
                    for (int i = 0; (i < len) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean currentItem = audioItem.matches(currentAudioItem);
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A kept record whose file is gone, or whose storage cannot be
                            // written, loses its kept mark. A downloaded record that is not kept
                            // becomes kept when its file exists and goes back to NONE otherwise.
                            if (cacheItem.kept) {
                                boolean isKept = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!isKept) {
                                    activity.audioCacheService.setKept(uri, false);
                                    shouldUpdateList = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean isKept = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (isKept) {
                                    activity.audioCacheService.setKept(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                shouldUpdateList = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            if (allowMobileDownloads && (status == CacheItem.Status.QUEUED)) {
                                if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri, false);
                                }
                            } else if ((status == CacheItem.Status.PLAYING) ||
                                    (status == CacheItem.Status.STREAMING)) {
                                boolean stopDownload = !matchesCurrent ||
                                        !currentItem;
                                if (stopDownload) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    shouldUpdateList = true;
                                }
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the record is
                        // left as it is.
                        if (matchesCurrent && currentItem) {
                            CacheItem.Status status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.Status.STREAMING;
                                } else {
                                    status = CacheItem.Status.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.Status.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, status);
                            shouldUpdateList = true;
                        }
                    }
                } else {
                    len = activity.playlist.size();
                    shouldUpdateList = false;
                    for (int i = 0; (i < len) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String filePath = audioItem.uri;
                        if (activity.audioCacheService.isInCache(filePath)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                            if (cacheItem.kept) {
                                boolean isKept = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (isKept) {
                                    continue;
                                }
                                activity.audioCacheService.setKept(filePath, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                boolean isKept = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (isKept) {
                                    activity.audioCacheService.setKept(filePath, true);
                                } else {
                                    activity.audioCacheService.setStatus(filePath, CacheItem.Status.NONE);
                                }
                            }
                            shouldUpdateList = true;
                        }
                    }
                }
            }

            return shouldUpdateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updateList = (Boolean) obj;
            if (!isCancelled() && updateList && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text. Artist, album and year are added in brackets, comma separated,
     * leaving out empty ones, and the URI follows after a space. For example, title "Intro",
     * artist "Band", album "Live", no year and URI "track.mp3" give "Intro (Band, Live)
     * track.mp3". With no title the URI alone is used, and with neither the text is empty. A
     * non-empty result goes through the listening_to format; an empty one stays empty, so callers
     * fall back to the app title.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.pubDate;
                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            info += album;
                            if (hasYear) {
                                info += ", " + year;
                            }
                        } else if (hasYear) {
                            info += year;
                        }
                    }
                    info += ")";
                    title = info;
                }
                if (audioItem.hasUri()) {
                    text = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }

        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Before Android M the write-settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The manager's current
     * playlist is first set to an empty list with the same id and modes, the array resource ids
     * and file name go in the intent, and the manager saves the result after expanding. The
     * spinner runs until the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio215849_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio215849/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.detailActivityClass = this.getClass().getName();

        Audio215849_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ralsator.sourateyasinmichary.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio215849_track_files);
        intent.putExtra("com.ralsator.sourateyasinmichary.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio215849_track_titles);
        intent.putExtra("com.ralsator.sourateyasinmichary.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio215849_track_descriptions);
        intent.putExtra("com.ralsator.sourateyasinmichary.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio215849_track_types);
        intent.putExtra("com.ralsator.sourateyasinmichary.PlaylistManager.extra.FILENAME",
                "Audio215849_playlist.json");
        intent.putExtra("com.ralsator.sourateyasinmichary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * True when there is a phone radio or no TelephonyManager at all; a device reporting
     * PHONE_TYPE_NONE answers false.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The guard most playback code uses: a bound service whose playlist matches this activity's
     * playlist according to Playlist.matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml, which showTrackInfo records when
     * a stream lookup brought no data; that stream is then not fetched again.
     */
    private boolean isNewStatus(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * The file is looked up under the cache service's directory, for example a directory "cache"
     * and a name "a.mp3" give "cache/a.mp3". A missing service or an empty name answers false
     * without touching the disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getCacheDirectory() + "/" + fileName).exists();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.action.LOAD", null,
                this, Audio215849_PlaylistManager.class);
        intent.putExtra("com.ralsator.sourateyasinmichary.PlaylistManager.extra.FILENAME", "Audio215849_playlist.json");
        intent.putExtra("com.ralsator.sourateyasinmichary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as both
     * listeners, and later calls only swap the playlist. The saved scroll position is restored,
     * and then any pending auto-play is resolved once a service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // A pending track is played only when the service is preparing, or paused on another
            // list, and is cleared either way. Without one, the first track plays only if
            // autoPlayFirstTrackPending is set; otherwise the method returns at once.
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrackPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrackPending = false;
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
     * the player state name and current index. commit writes synchronously, so the values are
     * stored before the activity goes on.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index != -1) ?  index : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current playlist, so it must be set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralsator.sourateyasinmichary.Audio215849.PlaylistManager.action.SAVE", null,
                this, Audio215849_PlaylistManager.class);
        intent.putExtra("com.ralsator.sourateyasinmichary.PlaylistManager.extra.FILENAME", "Audio215849_playlist.json");
        Audio215849_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the current track when the service plays a matching list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // The current track is matched only when the service already holds a list. A service
            // list with other content that does not match the new list is left in place and
            // nothing is handed over.
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();
                if (!oldPlaylist.hasSameContent(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the old cursor is -1 or no longer points at the service's current item,
                    // the new list is searched by item and then by URI. For example, the service
                    // playing "b.mp3", found at index 3 of the new list, makes 3 the new current
                    // index; an index still not found leaves the cursor alone.
                    int index = oldPlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areEqual(oldPlaylist.get(index),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons and the
     * saved state still see the newest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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
     * Holds the repeat and shuffle modes under REPEAT_MODE and PLAYLIST_MODE, apart from the
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.ralsator.sourateyasinmichary.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws for a stored name that is not a
     * RepeatMode. It returns null only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }

    /**
     * The stored preference wins; the playlist, the service and finally OFF are used only when
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws for a stored name that is not
     * a ShuffleMode, and null is returned only without a preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }
        return null;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Moves the playlist cursor to the index and, when the adapter has an item there and the
     * service is bound, hands the list to the service and sends a PLAY intent with that index.
     * Without a bound service only the cursor moves. recyclerView must not be null here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setPlayOnLoad(false);

                Intent aIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                aIntent.putExtra("com.ralsator.sourateyasinmichary.extra.TRACK_INDEX", trackIndex);
                startService(aIntent);

                // The title view is looked up again later. If the service connection has dropped,
                // a new bind is requested; otherwise the controls refresh at once.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(aIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Second step of setting a sound: checks external storage permission. When it is missing, a
     * rationale dialog or a direct request follows, with the sound type as request code, and
     * onRequestPermissionsResult finishes the job. When it is granted, the sound is set now and
     * the pending values are cleared.
     */
    private void requestSetAsPermission(final int soundType, final int pendingTrackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // pressed, so it matches the type stored at the start of
                                        // this method.
                                        ActivityCompat.requestPermissions(Audio215849.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio215849.this.pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio215849.this.pendingSoundType = -1;
                                        Audio215849.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface inf) {
                                Audio215849.this.pendingSoundType = -1;
                                Audio215849.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
            return;
        }
        switch (soundType) {
            case SET_AS_RINGTONE:
                setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case SET_AS_NOTIFICATION:
                setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case SET_AS_ALARM:
                setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First step of setting a sound: explains why write-settings access is needed and opens the
     * system screen for this package. The outcome comes back through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS; declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(final int soundType, final int pendingTrackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = pendingTrackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio215849.this.pendingSoundType = -1;
                                Audio215849.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface inf) {
                        Audio215849.this.pendingSoundType = -1;
                        Audio215849.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and that a ringtone is set only on a phone,
     * showing a toast for the first failure. Passing all checks sends the item, type and audio
     * folder to SetRingtoneService.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralsator.sourateyasinmichary.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralsator.sourateyasinmichary.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        intent.putExtra("com.ralsator.sourateyasinmichary.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String msgIntro = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, msgIntro,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the RINGTONE_TYPE_* values to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * mode. A null or empty message shows no toast, which the options menu uses to change modes
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String optionMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String value = repeatMode.name();
                edit.putString("REPEAT_MODE", value);
                edit.commit();
            }
        }

        if (optionMessage != null) {
            if (optionMessage.length() > 0) {
                showToast(optionMessage);
            }
        }
    }

    /**
     * Sets the mode on both lists. When shuffling, the local list is shuffled and its order copied
     * to the service list so both play in the same order; the service list shuffles on its own
     * only when there is no local order or the sizes differ. For example, a local order of 5 and a
     * service list of 5 items are copied, while 7 service items are reshuffled.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String optionMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // try preserving current position
                boolean playlistShuffled = false;
                if ((playlist != null) && (playlist.shuffleOrder != null)) {
                    boolean mismatchInSize = (servicePlaylist.items != null) &&
                            (servicePlaylist.items.size() != 0) &&
                            (playlist.shuffleOrder.size() != servicePlaylist.items.size());
                    if (!mismatchInSize) {
                        servicePlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                        playlistShuffled = true;
                    }
                }
                if (!playlistShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String value = shuffleMode.name();
                edit.putString("PLAYLIST_MODE", value);
                edit.commit();
            }
        }

        if (optionMessage != null) {
            if (optionMessage.length() > 0) {
                showToast(optionMessage);
            }
        }
    }

    /**
     * Redraws the control area from the service. While the service plays this list the seek bar is
     * enabled and set from its duration and position, and a one-second update is scheduled while
     * playing; otherwise all controls are reset to zero, the title shows no_track and the list is
     * redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown one only when nothing real is shown
                    // yet, so a newer now-playing text from a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int pos = audioService.getPosition();
                    String posText;
                    // -1 from the service means no position or duration, shown as "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TextFormatter.formatMillis(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }

                    setCurrentTimeText(posText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durText = TextFormatter.formatMillis(duration);
                        setTotalTimeText(durText);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromTouch) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the thumb either way.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (Audio215849.this.isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String time = TextFormatter.formatMillis(progress);
                                Audio215849.this.setCurrentTimeText(time);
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The same listener serves both buttons, which tell OK from Cancel by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String msg, final DialogInterface.OnClickListener posClick,
                                   final DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, posClick)
            .setNegativeButton(android.R.string.cancel, posClick)
            .setOnCancelListener(cancel);

        builder.create().show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * titleColor -1 takes the icon color from the toolbar theme when that attribute resolves, and
     * any other value is used as is. Indicators get that color blended through the toolbar theme,
     * and the icons and time and title texts are then tinted.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int themeResId = ThemeHelper.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeContext = ThemeHelper.themeContext(this, themeResId);
                iconColor = ThemeHelper.getIconColor(themeContext);
            }
        } else {
            iconColor = titleColor;
        }

        indicatorColor = iconColor;
        int themeResId = ThemeHelper.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeHelper.themeContext(this, themeResId);
            indicatorColor = ThemeHelper.blend(themeContext, iconColor);
        }

        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String s = "Audio".toLowerCase();
        return s + "_event";
    }

    /**
     * One Toast object is reused, so a new message replaces the shown text instead of queuing
     * another toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OFF shows the repeat icon in the blended indicator color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the full icon color, so an active mode stands out.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the blended indicator color; SHUFFLE only retints the
     * current icon in the full icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this list; in every
     * other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists the request is
     * only remembered in refreshSpinnerPending, which onCreateOptionsMenu and saved state pick up
     * later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later menu does not start a
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Does nothing until the time view has been looked up.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);    // otherwise may remain invisible
        }
    }

    /**
     * The task and pending item are cleared first, so neither counts as running any more. The
     * dialog work is posted to the handler, which was created with the activity on the main
     * thread. Comparing by identity with StreamInfo.empty() detects missing data. An onlineStatus
     * other than 0 reads as online. Artist, album and year are left blank. A lookup that brings no
     * info marks the URI in lastBadHtml, so it is not fetched again.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);

                    String msg;
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // For example, title "Radio" and server name "Main" give "Radio", two line
                        // separators and "Main".
                        if (info.getServerName().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getServerName();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream text has one line each for online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, and appears in
                        // the stream section of the dialog.
                        msg = getString((info.onlineStatus != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator;

                        msg += getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + lineSeparator;
                        msg += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator;
                        msg += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator;
                        msg += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        msg = "";
                    }

                    trackInfoShoutcast = msg;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(AUDIO_DIALOG_TRACK_INFO);

                    if (((info == null) || (info == StreamInfo.empty())) && isNewStatus(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * The file version of showTrackInfo: clears the running lookup, then on the main thread
     * replaces the progress dialog with the info dialog. Tag values fill the fields, with the item
     * title used when the tag title is empty; empty info blanks every field, so the dialog shows
     * only the no-title text.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);

                    if ((info != null) && (info != TrackInfo.empty())) {
                        String title = info.title;
                        trackInfoTitle = ((title == null) || (title.length() == 0)) ? item.title : title;
                        trackInfoAlbum = info.album;
                        trackInfoArtist = info.artist;
                        trackInfoYear = info.date;

                        String msg = "";

                        // The bitrate line is added only for a positive bitrate; otherwise the
                        // stream section stays empty and hidden.
                        if (info.bitrate > 0) {
                            msg = getString(R.string.metadata_bitrate,
                                    info.bitrate);
                        }

                        trackInfoShoutcast = msg;
                        trackInfoDescription = info.comment;
                        trackInfoScrollY = 0;
                    } else {
                        trackInfoTitle = "";
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;
                    }

                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_TRACK_INFO);
                }
            });
        }
    }

    //
    // Data Members
    //

    private boolean isRetaining = false;

    // User settings
    private boolean ringtoneEnabled = true;
    /**
     * The feature flags decide which context menu entries exist and which choices
     * onContextItemSelected carries out; they are assigned only here.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;

    // Appearance
    int themeColor = -1;
    /**
     * Replaced by applyThemeColors during onCreate and onToolbarSwatchReady; the indicator updates
     * read both colors.
     */
    private int iconColor = -536870913;
    private int indicatorColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated once by onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The title, time and button views are looked up lazily and kept; onStop clears the title view
     * and seek bar.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Contents of the track info dialog: written by the showTrackInfo overloads, read by
     * onPrepareDialog and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose info is being looked up; set from the context menu, saved as a Parcelable, and
     * cleared when a result arrives, on cancel and on destroy.
     */
    AudioItem pendingTrackItem;
    /**
     * URI of the last stream whose lookup brought no data; isNewStatus compares with it so that
     * stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Each run flips the time view between visible and invisible, producing the blink shown while
     * paused; stopTitleBlink ends it and makes the view visible.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the playlist is expanded and saved by the manager; it selects the manager path in
     * onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the spinner was requested before the refresh menu item existed; saved across
     * recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the options menu keeps the refresh action; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * The list shown by the adapter; after onServiceConnected it can be the same object the
     * service plays.
     */
    private Playlist playlist;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * -1 means no auto-play request is waiting.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean autoPlayFirstTrackPending;
    /**
     * Sound type and track index of a set-as-sound request that is waiting for a permission; -1 in
     * both means none.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    private boolean titleBlinkVisible = false;
    /**
     * Group ids read back in onContextItemSelected; as switch case labels they must stay distinct.
     */
    final static int CONTEXT_MENU_GROUP_RINGTONE = 1;
    final static int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    final static int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    final static int CONTEXT_MENU_GROUP_SHARE = 4;
    final static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    final static int CONTEXT_MENU_GROUP_CACHE_AND_PLAY_FILE = 11;
    final static int CONTEXT_MENU_GROUP_CACHE_FILE = 12;
    final static int CONTEXT_MENU_GROUP_CANCEL_CACHE_FILE = 13;
    final static int CONTEXT_MENU_GROUP_PLAY = 14;
    final static int CONTEXT_MENU_GROUP_PLAY_FILE = 15;
    final static int CONTEXT_MENU_GROUP_PAUSE_FILE = 16;
    final static int CONTEXT_MENU_GROUP_STOP_FILE = 17;
    final static int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    final static int CONTEXT_MENU_GROUP_DELETE_FILE = 19;
    // sound kinds, also used as permission request codes
    private final static int SET_AS_RINGTONE = 1;
    private final static int SET_AS_NOTIFICATION = 2;
    private final static int SET_AS_ALARM = 3;
    // ringtone types passed to SetRingtoneService
    private final static int RINGTONE_TYPE_RINGTONE = 1;
    private final static int RINGTONE_TYPE_NOTIFICATION = 2;
    private final static int RINGTONE_TYPE_ALARM = 4;
    /**
     * Intent extra holding the index of a track to play automatically when the screen opens.
     */
    final static String EXTRA_AUTO_PLAY_TRACK  = "AutoPlayTrack";
    /**
     * Keys under which onSaveInstanceState stores the dialog and refresh state that onCreate reads
     * back.
     */
    private final static String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_KEY_STATUS_TEXT = "StatusText";
    private final static String STATE_KEY_REFRESHING = "StartProgressWhenActionReady";
    private final static String STATE_KEY_PLAYLIST_CANBE_EXPANDED = "PlaylistIsExpandable";
    private final static String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_KEY_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    final static int AUDIO_DIALOG_TRACK_INFO = 2;
    final static int AUDIO_DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    private int lastRotation = -1;
    /**
     * serviceBound is set when the audio service connects and cleared on disconnect or onStop;
     * bindRequested stays set from bindService until onStop, so a second bind is not requested.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service, or null before it connects and after onStop; callers fall back to start
     * intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean isCacheBound;
    private boolean cacheBindRequested = false;
    private AudioCacheController cacheController;

    /**
     * Created with the activity on the main thread; the track info results post their dialog work
     * to it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * When the service connects its instance is taken from the binder and the controls are
     * refreshed. A non-empty service list matching the local one becomes the shared playlist; an
     * empty or missing service list is replaced by the local one. Pending auto-play is resolved
     * after that, and the mode indicators are updated.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            Audio215849.this.audioService = (AudioService) binder.serviceRef.get();
            Audio215849.this.serviceBound = true;
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.State.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    boolean samePlaylist = playlist.matches(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);
                }

                // A pending auto-play track is played as soon as the service connects, unless
                // audio is playing there (a recreated activity reads the track again): only when
                // the service is stopped, or paused on another list. It is then cleared.
                // refreshList uses the same pending value but plays it only when the service is
                // preparing, or paused on another list.
                if (pendingAutoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayFirstTrackPending = false;
                } else if (autoPlayFirstTrackPending) {
                    playTrack(0);
                    autoPlayFirstTrackPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio215849.this.serviceBound = false;
        }
    };
    /**
     * On connect the cache service selects its data file first and then merges in this screen's
     * cache data, so the merge works on the selected file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder mBinder = (ServiceBinder) binder;
            Audio215849.this.audioCacheService =
                    (AudioCacheService) mBinder.serviceRef.get();
            Audio215849.this.isCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.startMergeLoad("Audio215849_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio215849.this.isCacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Updates the seek bar and time text once a second. It reposts itself only while the service
     * is playing, and stops when the service is gone or the seek bar was cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio215849.this.seekBar;
                if (seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TextFormatter.formatMillis(position);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(position);
                    String time = "0:00";
                    setCurrentTimeText(time);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
