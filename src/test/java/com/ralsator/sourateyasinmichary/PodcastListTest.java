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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The podcast list's own jobs: row tap, row menu, options menu and the cache-status pass. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    private static final String EPISODE_1 = "http://127.0.0.1:8089/episodes/1.mp3";
    private static final String EPISODE_2 = "http://127.0.0.1:8089/episodes/2.mp3";
    private HttpServer server;
    private Host host;
    private ActivityController<Podcast27190> controller;
    private Podcast27190 list;
    private RecyclerView rows;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void start() throws IOException {
        server = StubServer.start(8089);
        host = new Host();
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stopStubs() {
        server.stop(0);
    }

    private void launch() {
        controller = host.launch(Podcast27190.class);
        list = controller.get();
        rows = (RecyclerView) list.findViewById(R.id.recycler);
    }

    /** Long-presses a row and returns the titles of its context menu. */
    private List<String> rowMenu(int row) {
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
        assertTrue(title, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        host.settle();
    }

    private Menu options() {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        options().performIdentifierAction(id, 0);
        host.settle();
    }

    private String status(int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.status_text)).getText().toString();
    }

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
    public void rowTapOpensTheEpisodeAtThatIndex() {
        launch();
        rows.getChildAt(1).performClick();
        host.settle();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Podcast27190_Episode episode = episodeFrom(intent);
        assertEquals("Episode 2: Second Thoughts", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStops() {
        launch();
        assertEquals(Arrays.asList("Stream"), rowMenu(1));
        choose(1, "Stream");
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(1, player.currentTrackIndex);
        assertEquals(Arrays.asList("Stream", "Pause", "Stop", "Rewind"), rowMenu(1));
        choose(1, "Pause");
        assertEquals(AudioService.State.Paused, player.getState());
        assertTrue(player.getPosition() > 0);
        choose(1, "Rewind");
        assertEquals(0, player.getPosition());
        choose(1, "Stop");
        assertEquals(AudioService.State.Stopped, player.getState());
    }

    @Test
    public void rowMenuDeletesADownloadedEpisode() {
        launch();
        cache.download(EPISODE_1, false);
        host.settle();
        assertEquals("Downloaded", status(2));
        assertEquals(Arrays.asList("Play", "Delete downloaded file"), rowMenu(2));
        choose(2, "Delete downloaded file");
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.hasCachedFile(EPISODE_1));
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodeThePlayerIsOnAndStopStopsIt() {
        launch();
        choose(2, "Stream");
        option(R.id.goto_current_track);
        Podcast27190_Episode episode = episodeFrom(shadowOf(list).getNextStartedActivity());
        assertEquals("3 of 3", text(episode, R.id.track_text));
        option(R.id.stop);
        assertEquals(AudioService.State.Stopped, player.getState());
    }

    @Test
    public void preferencesOpenThePreferencesScreen() {
        launch();
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshReadsTheFeedAgainWithItsSpinner() throws IOException {
        launch();
        final String feed = new String(readAll(new java.net.URL("http://127.0.0.1:8089/podcast.xml").openStream()), "UTF-8");
        server.removeContext("/podcast.xml");
        server.createContext("/podcast.xml", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
                byte[] body = feed.replace("Episode 3: Third Time", "Episode 3: Revised").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        assertNull(options().findItem(R.id.share));
        options().performIdentifierAction(R.id.refresh, 0);
        assertTrue(options().findItem(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertFalse(options().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Episode 3: Revised",
                ((TextView) rows.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void repeatModeGoesToThePlayerAndSurvivesTheNextLoad() {
        launch();
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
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
        assertTrue(new File(cache.getCacheDirectory(), cache.getCacheItem(EPISODE_1).fileName).delete());
        controller.pause().stop();
        host.settle();
        controller.restart().start().resume();
        host.settle();
        assertFalse(cache.hasCachedFile(EPISODE_1));
        assertTrue(cache.hasCachedFile(EPISODE_2));
        assertTrue(status(1).startsWith("Downloaded"));
    }

    @Test
    public void goToCurrentTrackIsHiddenAndToastsWhileThePlayerHoldsAnotherList() {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.Builder other = new Playlist.Builder(app).loadTracks(app, R.array.Audio215849_track_files,
                R.array.Audio215849_track_titles, R.array.Audio215849_track_descriptions, R.array.Audio215849_track_types);
        other.playlistId = "Audio215849/playlist_0";
        player.setPlaylist(other.build());
        launch();
        assertFalse(options().findItem(R.id.goto_current_track).isVisible());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void refreshWithTheFeedDownStopsTheSpinnerAndKeepsTheRows() throws IOException {
        launch();
        server.stop(0);
        options().performIdentifierAction(R.id.refresh, 0);
        host.settle();
        assertFalse(options().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, rows.getAdapter().getItemCount());
        server = StubServer.start(8089);
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
