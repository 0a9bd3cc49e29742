package com.ralsator.sourateyasinmichary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player service Audio215849, Podcast27190 and Podcast27190_Episode drive. It is started with
 * the audio.action.* intents and bound for its state; it plays one Playlist through
 * android.media.MediaPlayer and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state. The names travel in the STATE extra and are read back with valueOf.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.ralsator.sourateyasinmichary.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The running instance, for the playlist managers' static hand-over. Main thread only.
     */
    private static AudioService instance;

    /**
     * Which screen family handed over the playlist (0 the audio list, 2 the podcast screens). It
     * is sent back in every STATE_CHANGED.
     */
    public int playerType;
    /**
     * Index in the playlist of the track the player holds (or last held), -1 before the first.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private MediaPlayer mediaPlayer;
    private boolean streaming;
    private boolean playingFromFile;
    private int seekWhenPrepared;
    private boolean pauseWhenPrepared;

    /**
     * A PLAY named a playlist the service did not hold: the manager was asked to load it, and the
     * track below starts when a manager hands that playlist over. Cleared by setPlayOnLoad(false),
     * by STOP and by any other PLAY.
     */
    private boolean playOnLoad;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private String pendingTitle;

    /**
     * When set, the position of the track is kept as its progress in the audio cache (on pause,
     * stop and track change, 0 once it has played to the end), so a later play resumes there.
     */
    private boolean updateCache;
    /**
     * When set, the end of a track moves on through the playlist by its repeat and shuffle modes.
     * When cleared, the player stops at the end of each track.
     */
    private boolean autoAdvance = true;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private final Handler handler = new Handler();

    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                intent.putExtra(EXTRA_FILE, currentItem.uri);
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Without BIND_AUTO_CREATE: the downloaded copies are used while the screens keep the
        // cache service running.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                moveTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    moveTo(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        notificationManager.cancel(R.id.audio_player_notification);
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // ---- the playlist managers' hand-over (called on their worker threads)

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playOnLoad && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    service.playOnLoad = false;
                    service.setPlaylist(playlist);
                    service.startTrack(service.pendingTrackIndex, service.pendingSeekTo);
                }
            }
        });
    }

    // ---- intents

    private void onPlayIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        int defaultIndex = (playlist != null && playlist.getCurrentIndex() != -1) ? playlist.getCurrentIndex() : 0;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, defaultIndex);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        playOnLoad = false;

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The list is not here (the service was restarted, or holds another one): the
            // manager loads it and hands it over through onPlaylistLoaded.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            playOnLoad = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingSeekTo = seekTo;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            if (pendingTitle != null) {
                broadcastNowPlayingText(pendingTitle);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                playOnLoad = false;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }

        if (state != State.Stopped && index == currentTrackIndex && playlist != null
                && currentItem != null && currentItem.matches(playlist.get(index))) {
            // The track the player already holds: resume it, or let it go on.
            if (state == State.Paused) {
                mediaPlayer.start();
                setState(State.Playing);
            } else if (state == State.Preparing) {
                pauseWhenPrepared = false;
            }
            return;
        }
        startTrack(index, seekTo);
    }

    /**
     * PREV/NEXT: a player that is stopped only moves to the track; otherwise the track plays.
     */
    private void moveTo(int index) {
        if (state == State.Stopped) {
            currentTrackIndex = index;
            broadcastTrackChanged();
        } else {
            startTrack(index, 0);
        }
    }

    // ---- playback

    private void startTrack(int index, int seekTo) {
        AudioItem item = (playlist != null) ? playlist.get(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        storeProgress(getPosition());
        releasePlayer();

        currentItem = item;
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        seekWhenPrepared = seekTo;
        pauseWhenPrepared = false;
        streaming = false;
        playingFromFile = false;

        broadcastTrackChanged();
        setState(State.Preparing);
        broadcastNowPlayingText(getTitle());

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            setDataSource(item);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail();
        } catch (RuntimeException e) {
            // IllegalArgumentException, IllegalStateException, SecurityException of setDataSource
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else if (item.isRemote()) {
            String cachedPath = getCachedPath(item.uri);
            if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
                playingFromFile = true;
            } else {
                mediaPlayer.setDataSource(item.uri);
                streaming = true;
            }
        } else if (item.isRawResource()) {
            mediaPlayer.setDataSource(this, Uri.parse(item.uri));
        } else {
            mediaPlayer.setDataSource(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
            playingFromFile = true;
        }
    }

    /**
     * The downloaded copy of a remote file, when the cache service holds one.
     */
    private String getCachedPath(String uri) {
        if (audioCacheService != null && audioCacheService.hasCachedFile(uri)) {
            String path = audioCacheService.getFilePath(uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        if (seekWhenPrepared > 0) {
            mp.seekTo(seekWhenPrepared);
        }
        seekWhenPrepared = 0;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(State.Paused);
        } else {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        // Played to the end: a later play starts from the beginning.
        storeProgress(0);
        if (autoAdvance && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            currentItem = null;
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            fail();
        }
        return true;
    }

    private void fail() {
        String title = getTitle();
        stopPlayback();
        broadcastError(getString(R.string.error_unable_to_play, title));
    }

    private void pause() {
        if (state == State.Playing) {
            mediaPlayer.pause();
            storeProgress(getPosition());
            setState(State.Paused);
        } else if (state == State.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        playOnLoad = false;
        if (state != State.Stopped) {
            storeProgress(getPosition());
            stopPlayback();
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(State.Stopped);
        currentItem = null;
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void storeProgress(int position) {
        if (updateCache && audioCacheService != null && currentItem != null && position >= 0) {
            audioCacheService.setProgress(currentItem.uri, position);
        }
    }

    /**
     * Records the state in the playlist, broadcasts it and keeps the service in the foreground
     * while it plays.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);

        // While preparing the next track, the notification (if any) stays as it is.
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            handler.post(positionUpdater);
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState == State.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, buildNotification());
        } else if (newState == State.Stopped) {
            stopForeground(true);
            notificationManager.cancel(R.id.audio_player_notification);
        }
    }

    /**
     * Shows the now-playing text; a tap opens the screen that owns the playlist at the track
     * (Podcast27190_Episode reads TRACK_INDEX, the list screens read fromNotification).
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(state == State.Playing)
                .setShowWhen(false);
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.activityClassName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentTrackIndex);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    // ---- broadcasts

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    // ---- bound API

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list the next PLAY indexes into. When the list holds the playing track as its current
     * item (a re-read of the same list), currentTrackIndex follows it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && currentItem != null && currentItem.matches(playlist.getCurrentItem())) {
            currentTrackIndex = playlist.getCurrentIndex();
        }
    }

    /**
     * The track the player holds; an empty item (no URI) when there is none.
     */
    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.emptyItem();
    }

    public State getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The now-playing text: the track's title (its URI without one), the TITLE of a play waiting
     * for its playlist, or R.string.no_track when nothing plays.
     */
    public String getTitle() {
        if (currentItem != null) {
            return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        }
        if (playOnLoad && pendingTitle != null) {
            return pendingTitle;
        }
        return getString(R.string.no_track);
    }

    /**
     * Length of the track in ms, -1 when unknown (not prepared).
     */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Position in the track in ms, -1 when unknown (not prepared).
     */
    public int getPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            mediaPlayer.seekTo(millis);
        } else if (state == State.Preparing) {
            seekWhenPrepared = millis;
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Playing or paused: the player has the track ready.
     */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * The track comes over the network (not from a downloaded copy).
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /**
     * The track comes from a file on the device (a local file or a downloaded copy).
     */
    public boolean isPlayingFromFile() {
        return currentItem != null && playingFromFile;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public void setUpdateCache(boolean updateCache) {
        this.updateCache = updateCache;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
