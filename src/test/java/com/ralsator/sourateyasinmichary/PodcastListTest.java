/*
 * Tests the podcast list screen's own controls against the player and cache services held by one
 * Host: the long-press menu on each row, the toolbar options and the status pass that runs when
 * the screen comes back to the front. @Before builds the Host and each test launches the screen
 * itself, so a test can set player or cache state first. The helpers press a row or an option and
 * then settle the Host, so assertions read the state after all started work has run.
 */
package com.ralsator.sourateyasinmichary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The podcast list's own jobs: row menu, options menu and the cache-status pass. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * The list shows newest first, so episode 1 is row 2 and episode 2 is row 1.
     */
    private static final String EPISODE_1 = "http://127.0.0.1:8089/episodes/1.mp3";
    private static final String EPISODE_2 = "http://127.0.0.1:8089/episodes/2.mp3";
    @Rule
    public final Host.Stubs stubs = new Host.Stubs();
    private Host host;
    private ActivityController<Podcast27190> controller;
    private Podcast27190 list;
    private RecyclerView rows;
    private AudioService player;
    private AudioCacheService cache;

    /**
     * Takes the services from the Host so tests hold the same instances that started intents and
     * binds reach.
     */
    @Before
    public void start() {
        host = new Host();
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    private void launch() {
        controller = host.launch(Podcast27190.class);
        list = controller.get();
        rows = (RecyclerView) list.findViewById(R.id.recycler);
    }

    /** Long-presses a row and returns the titles of its context menu. */
    private List<String> rowMenu(int row) {
        // A long press opens an AlertDialog whose list items are the row's menu entries.
        rows.getChildAt(row).performLongClick();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(String.valueOf(items.getItem(i)));
        }
        return titles;
    }

    private void choose(int row, String title) {
        int index = rowMenu(row).indexOf(title);
        // The failure message names the title the row menu lacks.
        assertTrue(title, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        host.settle();
    }

    private Menu options() {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        // settle() after the action lets services it started finish before the test reads state.
        options().performIdentifierAction(id, 0);
        host.settle();
    }

    private String status(int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * The intent must target the episode screen; it is then built and resumed like a started
     * activity.
     */
    private Podcast27190_Episode episodeFrom(Intent intent) {
        assertEquals(Podcast27190_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast27190_Episode episode = Robolectric.buildActivity(Podcast27190_Episode.class, intent).setup().get();
        host.settle();
        return episode;
    }

    private static String text(Podcast27190_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStops() {
        launch();
        // An idle row offers only Stream; once it plays, the menu grows to Stream, Pause, Stop and
        // Rewind.
        assertEquals(Arrays.asList("Stream"), rowMenu(1));
        choose(1, "Stream");
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(1, player.currentTrackIndex);
        assertEquals(Arrays.asList("Stream", "Pause", "Stop", "Rewind"), rowMenu(1));
        choose(1, "Pause");
        assertEquals(AudioService.State.Paused, player.getState());
        // settle() advanced the main looper clock while the track played, so the position has
        // moved by the time of the pause.
        assertTrue(player.getPosition() > 0);
        choose(1, "Rewind");
        assertEquals(0, player.getPosition());
        choose(1, "Stop");
        assertEquals(AudioService.State.Stopped, player.getState());
    }

    @Test
    public void rowMenuDeletesADownloadedEpisode() {
        launch();
        // Downloads episode 1 through the cache service directly; row 2 shows it once the Host
        // settles.
        cache.download(EPISODE_1, false);
        host.settle();
        assertEquals("Downloaded", status(2));
        File file = new File(cache.getFilePath(EPISODE_1));
        assertTrue(file.exists());
        // A downloaded row offers Play and Delete in place of Stream.
        assertEquals(Arrays.asList("Play", "Delete downloaded file"), rowMenu(2));
        choose(2, "Delete downloaded file");
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(EPISODE_1));
        assertEquals("Ready", status(2));
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodeThePlayerIsOnAndStopStopsIt() {
        launch();
        choose(2, "Stream");
        option(R.id.goto_current_track);
        Podcast27190_Episode episode = episodeFrom(shadowOf(list).getNextStartedActivity());
        // Row 2 is the last of three, so the episode screen reads "3 of 3".
        assertEquals("3 of 3", text(episode, R.id.track_text));
        option(R.id.stop);
        assertEquals(AudioService.State.Stopped, player.getState());
    }

    @Test
    public void repeatModeGoesToThePlayerAndSurvivesTheNextLoad() {
        launch();
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The screen is destroyed but the Host keeps the same AudioService, so the mode must
        // survive the relaunch rather than be reset by the new screen.
        controller.pause().stop().destroy();
        host.settle();
        launch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void cacheStatusPassMarksThePlayingRowAndStopsTheOthers() {
        launch();
        choose(0, "Stream");
        // Stopping and restarting the screen runs the status pass that fills each row's status
        // text.
        controller.pause().stop();
        host.settle();
        controller.restart().start().resume();
        host.settle();
        assertTrue(status(0).startsWith("Streaming"));
        choose(1, "Stream");
        controller.pause().stop();
        host.settle();
        controller.restart().start().resume();
        host.settle();
        // Once row 1 streams, the pass marks row 0 as stopped.
        assertTrue(status(0).startsWith("Stopped"));
        assertTrue(status(1).startsWith("Streaming"));
    }

    @Test
    public void cacheStatusPassForgetsDownloadsWhoseFileIsGone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        cache.download(EPISODE_1, false);
        cache.download(EPISODE_2, false);
        host.settle();
        // Episode 1's file is removed behind the cache's back; the pass on restart must notice it
        // is gone.
        assertTrue(new File(cache.getCacheDirectory(), cache.getCacheItem(EPISODE_1).fileName).delete());
        controller.pause().stop();
        host.settle();
        controller.restart().start().resume();
        host.settle();
        assertFalse(cache.hasCachedFile(EPISODE_1));
        assertTrue(cache.hasCachedFile(EPISODE_2));
        // Row 1 is episode 2, whose file still exists.
        assertTrue(status(1).startsWith("Downloaded"));
    }

    @Test
    public void shareIsOffAndGoToCurrentTrackIsHiddenAndToastsWhileThePlayerHoldsAnotherList() {
        Context app = RuntimeEnvironment.getApplication();
        // The player gets the audio screen's list, built from resources with its own id, before
        // this screen launches.
        Playlist.Builder other = new Playlist.Builder(app).loadTracks(app, R.array.Audio215849_track_files,
                R.array.Audio215849_track_titles, R.array.Audio215849_track_descriptions, R.array.Audio215849_track_types);
        other.playlistId = "Audio215849/playlist_0";
        player.setPlaylist(other.build());
        launch();
        // While the player holds another list the share item is absent and go-to-current hidden;
        // clicking it anyway toasts and starts no activity.
        assertNull(options().findItem(R.id.share));
        assertFalse(options().findItem(R.id.goto_current_track).isVisible());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void refreshWithTheFeedDownStopsTheSpinnerAndKeepsTheRows() {
        launch();
        // Stopped only after launch, so the rows come from the first fetch and the refresh fetch
        // is the one that fails.
        stubs.stop();
        options().performIdentifierAction(R.id.refresh, 0);
        host.settle();
        assertFalse(options().findItem(R.id.refresh).isActionViewExpanded());
        // The three rows loaded earlier stay.
        assertEquals(3, rows.getAdapter().getItemCount());
    }
}
