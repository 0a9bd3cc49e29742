/*
 * Exercises AudioService as the Audio215849 screen and a Podcast27190 download drive it.
 * Robolectric's media player gives every source 30 s unless a test installs its own
 * MediaInfoProvider. start() launches the screen and then takes the service from the same Host, so
 * each test can act on views and menus and check both the service's state and what the screen
 * shows. Actions go through helpers that end in settle(). playFor() advances the main looper by
 * whole seconds, so a track reaches its end exactly at playFor(30). The last three tests check the
 * rules beneath these jobs: an error during play, pause and next outside playback, and the source
 * chosen for each track type.
 */
package com.ralsator.sourateyasinmichary;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player as the screens drive it: Audio215849's rows, buttons and menus, the play intent of a
 * download, the notification; the device is Robolectric's media player (30 s for every source).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the pause action sent straight to the service in screenFollowsThePlayer.
     */
    private static final String PKG = "com.ralsator.sourateyasinmichary.";
    /**
     * Uri of the row at index 3. Tests bind an exception to it or compare it with the current
     * item.
     */
    private static final String REMOTE = "http://127.0.0.1:8089/episodes/1.mp3";
    @Rule
    public final Host.Stubs stubs = new Host.Stubs();
    private Host host;
    private Audio215849 screen;
    private AudioService player;

    @Before
    public void start() {
        host = new Host();
        // The screen is launched before the service is taken, so the service is fetched after the
        // screen has started.
        screen = host.launch(Audio215849.class).get();
        player = host.service(AudioService.class);
    }

    private void settle() {
        host.settle(300);
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and then idling 100 ms lays the row out. Without this,
        // findViewHolderForAdapterPosition returns null for an off-screen row and .itemView
        // throws.
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tapRow(int index) {
        row(index).performClick();
        settle();
    }

    private Typeface rowTitleTypeface(int index) {
        // Goes through row(), so the title typeface can be read for any index, including rows that
        // start off screen.
        return ((TextView) row(index).findViewById(R.id.title_text)).getTypeface();
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) {
        // clickMenuItem passes the item through the activity's options-menu handling before
        // settle() runs.
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** The device plays on for that long (main-thread work only: the clock is exact). */
    private void playFor(int seconds) {
        // Only main-thread work runs, so the position moves by exactly this many seconds of
        // playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Which of play and pause the controls show. */
    private String button() {
        // The two parts are concatenated, so showing both buttons gives "playpause" and showing
        // neither gives "". Either case fails a test that expects one word.
        return (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "")
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "");
    }

    private int lastIndex() {
        // Read from the live playlist, so it follows whatever list the player holds.
        return player.getPlaylist().size() - 1;
    }

    @Test
    public void rowTapPlaysThatTrack() {
        tapRow(1);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(1, player.currentTrackIndex);
        assertEquals("Track 2", text(R.id.track_title));
        // "0:30" is the 30 s duration that the media player reports for every source.
        assertEquals("0:30", text(R.id.time_total));
        assertEquals("pause", button());
        // Only the playing row's title is bold; the other rows keep the default typeface.
        assertEquals(Typeface.DEFAULT_BOLD, rowTitleTypeface(1));
        assertEquals(Typeface.DEFAULT, rowTitleTypeface(0));
    }

    @Test
    public void playButtonPlaysTheListsCurrentTrack() {
        press(R.id.play);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals("pause", button());
    }

    @Test
    public void pauseButtonPausesAndPlayResumesThere() {
        tapRow(0);
        playFor(5);
        press(R.id.pause);
        // The position taken just after the pause must not move during the next 5 s. Play must
        // then resume from at least that point, not from zero.
        int position = player.getPosition();
        assertEquals(AudioService.State.Paused, player.getState());
        assertEquals("play", button());
        playFor(5);
        assertEquals(position, player.getPosition());
        press(R.id.play);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(0, player.currentTrackIndex);
        assertTrue(player.getPosition() >= position);
        assertEquals("pause", button());
    }

    @Test
    public void stopMenuStopsAndClearsTheControls() {
        tapRow(0);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, player.getState());
        // Stop clears the title, resets the time to 0:00 and removes the foreground notification.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("play", button());
        assertNull(shadowOf(player).getLastForegroundNotification());
    }

    @Test
    public void nextAndPrevButtonsPlayTheNeighbours() {
        tapRow(1);
        press(R.id.next);
        assertEquals(2, player.currentTrackIndex);
        assertEquals("Track 3", text(R.id.track_title));
        // From index 2, two presses of prev go back to index 0, and playback continues.
        press(R.id.prev);
        press(R.id.prev);
        assertEquals(0, player.currentTrackIndex);
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, player.getState());
    }

    @Test
    public void seekBarTouchSeeks() {
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a touch. idle() runs the posted seek,
        // and 12000 ms shows as "0:12".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12000, player.getPosition());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void repeatButtonAndMenuDecideWhatFollowsTheEnd() {
        // One press sets ONE_TRACK, the first step of the repeat cycle. After 30 s the same track
        // has restarted, so its position is under 5000 ms.
        press(R.id.indicator_repeat);
        tapRow(1);
        playFor(30);
        assertEquals("one track repeats", 1, player.currentTrackIndex);
        assertEquals(AudioService.State.Playing, player.getState());
        assertTrue(player.getPosition() < 5000);

        // With ALL_TRACKS, the end of the last track wraps around to index 0.
        menu(R.id.repeat_mode_all);
        tapRow(lastIndex());
        playFor(30);
        assertEquals("all tracks wrap", 0, player.currentTrackIndex);
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void shuffleButtonMakesNextAndTheEndFollowTheShuffleOrder() {
        tapRow(1);
        press(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        press(R.id.next);
        // The expected tracks are read from shuffleOrder at positions 1 and then 2, so the test
        // holds for whatever order the playlist drew.
        int next = player.getPlaylist().shuffleOrder.get(1);
        assertEquals(next, player.currentTrackIndex);
        assertEquals(player.getPlaylist().get(next).title, text(R.id.track_title));
        playFor(30);
        assertEquals((int) player.getPlaylist().shuffleOrder.get(2), player.currentTrackIndex);
    }

    @Test
    public void endOfTrackPlaysTheNextAndStopsAfterTheLast() {
        tapRow(1);
        // Track 2's end moves on to Track 3. With repeat off, the end of the last track stops the
        // player and shows play.
        playFor(30);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Track 3", text(R.id.track_title));

        tapRow(lastIndex());
        playFor(30);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("play", button());
    }

    @Test
    public void screenFollowsThePlayer() {
        tapRow(0);
        playFor(5);
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        // After 5 s the seek bar is past 4000 ms but not ahead of the player. The time label is
        // formatted from that same progress value.
        assertTrue(progress > 4000 && progress <= player.getPosition());
        assertEquals(TextFormatter.formatMillis(progress), text(R.id.time_current));
        // a pause sent from elsewhere (another screen)
        RuntimeEnvironment.getApplication().startService(new Intent(PKG + "audio.action.PAUSE", null,
                RuntimeEnvironment.getApplication(), AudioService.class));
        // This pause reaches the service by intent, not through the screen's own button, yet the
        // screen must still switch to play.
        settle();
        assertEquals("play", button());
    }

    @Test
    public void downloadAndPlayLoadsTheListThePlayerLacks() {
        tapRow(0);
        Podcast27190 podcasts = host.launch(Podcast27190.class).get();
        // The Audio215849 list is already playing, so the player lacks the podcast list. The
        // chosen item makes the player load the podcast's loaded playlist at index 1 and play it
        // from a file. The notification then opens the episode screen with TRACK_INDEX 1.
        podcasts.onContextItemSelected(new ContextMenuBuilder(podcasts).add(11, 1, 0, ""));
        host.settle();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(2, player.playerType);
        assertEquals(1, player.currentTrackIndex);
        assertEquals(Podcast27190_PlaylistManager.getLoadedPlaylist().get(1).uri, player.getCurrentItem().uri);
        assertTrue(player.isPlayingFromFile());
        // The saved intent inside the notification's PendingIntent shows where a tap would go.
        Intent open = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Podcast27190_Episode.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void notificationOpensTheListAtThePlayingTrack() {
        tapRow(1);
        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertEquals("Track 2", shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // A new screen built from the notification's intent has to show Track 2 with the pause
        // button.
        Audio215849 opened = Robolectric.buildActivity(Audio215849.class, open).setup().get();
        settle();
        assertEquals("Track 2", ((TextView) opened.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, opened.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void badSourceShowsTheErrorOnTheScreen() {
        // Binding an IOException to REMOTE's data source makes row 3 fail when its source is set.
        // The screen then shows the error in place of the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        tapRow(3);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("Unable to play Remote episode", text(R.id.track_title));
        assertEquals("play", button());
    }

    // ---- the rules the jobs rest on

    @Test
    public void playerErrorsEndInErrorAndStop() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 0);
                // Duration 30000 ms with an error scheduled at 3000 ms, so playFor(5) passes the
                // error point.
                info.scheduleErrorAtOffset(3000, 1, -1004);
                return info;
            }
        });
        tapRow(0);
        playFor(5);
        assertEquals("an error while playing", AudioService.State.Stopped, player.getState());
        assertEquals("Unable to play Track 1", text(R.id.track_title));
        assertNull(shadowOf(player).getLastForegroundNotification());
    }

    @Test
    public void pauseAndMovesOutsidePlayback() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The second MediaInfo argument is the preparation delay. Because 5000 ms is
                // longer than settle(), the state is still Preparing right after the tap.
                return new ShadowMediaPlayer.MediaInfo(30000, 5000); // a slow stream
            }
        });
        tapRow(0);
        assertEquals(AudioService.State.Preparing, player.getState());
        assertEquals("pause", button());
        // A pause while preparing shows play at once. Once preparation ends, the player still
        // stays Paused.
        press(R.id.pause);
        playFor(5);
        assertEquals("pause while preparing holds once prepared", AudioService.State.Paused, player.getState());
        assertEquals("play", button());

        menu(R.id.stop);
        // After stop, next only moves the index from 0 to 1, in both the service and its playlist.
        press(R.id.next);
        assertEquals("next while stopped only moves", AudioService.State.Stopped, player.getState());
        assertEquals(1, player.currentTrackIndex);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void sourcesByTrackType() {
        tapRow(0);
        // Row 0 plays from neither a stream nor a file, while row 3 streams REMOTE.
        assertTrue(player.isPlaying() && !player.isStreaming() && !player.isPlayingFromFile());
        tapRow(3);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(REMOTE, player.getCurrentItem().uri);
    }
}
