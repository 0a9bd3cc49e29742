/*
 * Drives the podcast and audio list screens end to end through Host and checks what each playlist
 * manager leaves behind: the rows shown, the refresh spinner, the manager's status and the JSON
 * saved in the app's files dir. Each test builds a fresh Host, launches the screen the launcher's
 * way and reads results after the Host has settled. Saved lists are seeded with a chosen age to
 * test reuse within a day. The stub host is stopped or swapped to test offline starts, fetch
 * errors and cancelling a fetch in progress.
 */
package com.ralsator.sourateyasinmichary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's start from the launcher and the playlist managers' jobs as the two list screens drive
 * them, with the stubs/ host as the feed host. "A restart" is a new launch with the saved JSON in
 * place; the file's age is set through the expansion time it keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class PlaylistManagerTest {
    /**
     * File names in the files dir; seed() writes them and saved() reads them back.
     */
    private static final String PODCAST_JSON = "Podcast27190_playlist.json";
    private static final String AUDIO_JSON = "Audio215849_playlist.json";
    /**
     * Feed episode titles in the order the screens list them, newest first.
     */
    private static final List<String> EPISODES = Arrays.asList(
            "Episode 3: Third Time", "Episode 2: Second Thoughts", "Episode 1: Welcome");
    /**
     * One hour in milliseconds, typed long so hoursAgo * HOUR in seed() is computed in long
     * arithmetic.
     */
    private static final long HOUR = 3600000L;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets the stub host on port 8089; tests that need it down call stubs.stop() before
     * launching.
     */
    @Rule
    public final Host.Stubs stubs = new Host.Stubs();

    @Test
    public void podcastFirstStartReadsFeedShowsAndSavesIt() throws Exception {
        assertTrue(launcherActivities().contains(Podcast27190.class.getName()));
        // launch() returns after settle(), so the feed fetch and save have finished by the time
        // the rows are read.
        Podcast27190 screen = new Host().launch(Podcast27190.class).get();
        assertEquals("Podcast", screen.getSupportActionBar().getTitle().toString());
        assertEquals(EPISODES, titles(screen));
        assertFalse(spinning(screen));
        assertEquals(PlaylistStatus.SAVED, Podcast27190_PlaylistManager.getStatus(screen));
        JSONObject json = saved(PODCAST_JSON);
        assertEquals(3, json.getJSONArray("items").length());
        // The first saved item is the newest episode, with its enclosure URL on the stub host.
        assertEquals("http://127.0.0.1:8089/episodes/3.mp3", json.getJSONArray("items").getJSONObject(0).getString("uri"));
    }

    @Test
    public void podcastRestartWithinADayShowsSavedListWithoutFetching() throws Exception {
        // 23 hours old, inside one day; the host is stopped so any fetch would fail and change the
        // rows.
        long expandedAt = seed(PODCAST_JSON, "Podcast27190/podcast_playlist_2", 23);
        stubs.stop();
        Podcast27190 screen = new Host().launch(Podcast27190.class).get();
        assertEquals(Arrays.asList("Saved episode"), titles(screen));
        assertEquals(PlaylistStatus.SAVED, Podcast27190_PlaylistManager.getStatus(screen));
        // the screen saves the loaded list back; that must not make it fresh again
        assertEquals(expandedAt, saved(PODCAST_JSON).getLong("expandedAt"));
    }

    @Test
    public void podcastSavedListOlderThanADayIsReadAgain() throws Exception {
        // 25 hours old, past one day, so the feed is read again and a newer expandedAt is saved.
        long expandedAt = seed(PODCAST_JSON, "Podcast27190/podcast_playlist_2", 25);
        Podcast27190 screen = new Host().launch(Podcast27190.class).get();
        assertEquals(EPISODES, titles(screen));
        assertTrue(saved(PODCAST_JSON).getLong("expandedAt") > expandedAt);
    }

    @Test
    public void podcastRefreshReadsFeedAgain() throws Exception {
        // Only an hour old, so launch shows the saved row; the refresh must fetch anyway.
        long expandedAt = seed(PODCAST_JSON, "Podcast27190/podcast_playlist_2", 1);
        Host host = new Host();
        Podcast27190 screen = host.launch(Podcast27190.class).get();
        assertEquals(Arrays.asList("Saved episode"), titles(screen));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked before settle(), while the fetch started by the click is still pending.
        assertTrue(spinning(screen));
        host.settle();
        assertEquals(EPISODES, titles(screen));
        assertFalse(spinning(screen));
        JSONObject json = saved(PODCAST_JSON);
        assertEquals(3, json.getJSONArray("items").length());
        assertTrue(json.getLong("expandedAt") > expandedAt);
    }

    @Test
    public void podcastHostDownEndsSpinnerWithError() throws Exception {
        stubs.stop();
        // With no host the fetch fails: no file is written and the list stays empty.
        Podcast27190 screen = new Host().launch(Podcast27190.class).get();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast27190_PlaylistManager.getStatus(screen));
        assertFalse(spinning(screen));
        assertEquals(0, titles(screen).size());
        assertFalse(new File(app.getFilesDir(), PODCAST_JSON).exists());
    }

    @Test
    public void cancelStopsRunningExpand() throws Exception {
        // Frees port 8089 so a server that holds the feed request can take its place.
        stubs.stop();
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Bound to loopback on the port the feed URLs use; assigning it to stubs.server makes the
        // rule's after() stop it.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        stubs.server = server;
        server.createContext("/podcast.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Signals that the manager's request has arrived, then holds the response until
                // release is counted down or 20 seconds pass.
                requested.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                byte[] feed = ("<rss><channel><item><title>Late</title>"
                        + "<enclosure url=\"http://127.0.0.1:8089/late.mp3\"/></item></channel></rss>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, feed.length);
                exchange.getResponseBody().write(feed);
                exchange.close();
            }
        });
        // A thread pool lets the server keep answering while this handler blocks.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Host host = new Host();
        Podcast27190 screen = host.launch(Podcast27190.class).get();
        // Settles at most 10 times, waiting up to a second each, until the feed request is seen.
        for (int i = 0; i < 10 && !requested.await(1, TimeUnit.SECONDS); i++) {
            host.settle();
        }
        assertEquals(PlaylistStatus.EXPANDING, Podcast27190_PlaylistManager.getStatus(screen));
        assertTrue(spinning(screen));

        // The cancel is sent while the request is still held, so the manager is mid-fetch when it
        // arrives.
        screen.startService(new Intent(Podcast27190_PlaylistManager.ACTION_CANCEL, null, screen,
                Podcast27190_PlaylistManager.class));
        host.settle();
        // Only now is the feed answered; its "Late" item must reach neither the screen nor the
        // file.
        release.countDown();
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast27190_PlaylistManager.getStatus(screen));
        assertEquals(0, titles(screen).size());
        assertFalse(new File(app.getFilesDir(), PODCAST_JSON).exists());
    }

    @Test
    public void audioFirstStartExpandsThroughManagerAndSaves() throws Exception {
        assertTrue(launcherActivities().contains(Audio215849.class.getName()));
        Audio215849 screen = new Host().launch(Audio215849.class).get();
        assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
        // Five tracks from the screen's own list followed by the three feed episodes: 5 + 3 = 8
        // items.
        List<String> expected = new ArrayList<String>(Arrays.asList(
                "Track 1", "Track 2", "Track 3", "Remote episode", "Live stream"));
        expected.addAll(EPISODES);
        assertEquals(expected, titles(screen));
        assertFalse(spinning(screen));
        assertEquals(PlaylistStatus.SAVED, Audio215849_PlaylistManager.readStatus(screen));
        assertEquals(8, saved(AUDIO_JSON).getJSONArray("items").length());
    }

    @Test
    public void audioExpansionHandsTheExpandedListToThePlayerWaitingForIt() throws Exception {
        Host host = new Host();
        AudioService player = host.service(AudioService.class);
        String extra = "com.ralsator.sourateyasinmichary.extra.";
        // The play request is queued before any list exists; the Host runs it during launch's
        // settle, and the PendingIntent wraps the manager's load intent for the player to fire.
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 5).putExtra(extra + "PLAYER_TYPE", 0)
                .putExtra(extra + "PLAYLIST_ID", "Audio215849/playlist_0")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio215849_PlaylistManager.createLoadIntent(app, AUDIO_JSON), 0)));
        host.launch(Audio215849.class);
        // Index 5 is the first feed item after the five tracks, so the player lands on "Episode 3:
        // Third Time" once the expanded list of 8 is handed over.
        assertEquals(EPISODES.get(0), player.getCurrentItem().title);
        assertEquals(8, player.getPlaylist().size());
    }

    @Test
    public void audioRestartWithinADayShowsSavedListWithoutFetching() throws Exception {
        long expandedAt = seed(AUDIO_JSON, "Audio215849/playlist_0", 23);
        stubs.stop();
        Audio215849 screen = new Host().launch(Audio215849.class).get();
        assertEquals(Arrays.asList("Saved episode"), titles(screen));
        assertEquals(PlaylistStatus.SAVED, Audio215849_PlaylistManager.readStatus(screen));
        assertEquals(expandedAt, saved(AUDIO_JSON).getLong("expandedAt"));
    }

    @Test
    public void audioRefreshExpandsAgain() throws Exception {
        seed(AUDIO_JSON, "Audio215849/playlist_0", 1);
        Host host = new Host();
        Audio215849 screen = host.launch(Audio215849.class).get();
        assertEquals(Arrays.asList("Saved episode"), titles(screen));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning(screen));
        host.settle();
        // The single saved row is replaced by the full expansion of 8.
        assertEquals(8, titles(screen).size());
        assertFalse(spinning(screen));
        assertEquals(8, saved(AUDIO_JSON).getJSONArray("items").length());
    }

    @Test
    public void audioHostDownEndsSpinnerWithError() throws Exception {
        stubs.stop();
        Audio215849 screen = new Host().launch(Audio215849.class).get();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio215849_PlaylistManager.readStatus(screen));
        assertFalse(spinning(screen));
        assertFalse(new File(app.getFilesDir(), AUDIO_JSON).exists());
    }

    /** Writes a saved list of one episode, expanded the given hours ago; returns the expansion time. */
    private long seed(String file, String id, int hoursAgo) throws IOException {
        Playlist playlist = new Playlist(id, "Saved");
        playlist.items.add(new AudioItem("http://127.0.0.1:8089/episodes/1.mp3", "Saved episode", "",
                AudioItem.TrackType.REMOTE));
        // E.g. hoursAgo 23 puts cacheMillis 82,800,000 ms before now; the tests find this value
        // again as expandedAt in the saved JSON.
        playlist.cacheMillis = System.currentTimeMillis() - hoursAgo * HOUR;
        // Saves through the app's own loader so the file has the form the managers read.
        new Playlist.PlaylistLoader(playlist).save(app, file);
        return playlist.cacheMillis;
    }

    /** The activities the launcher shows for this app. */
    private List<String> launcherActivities() {
        // Restricted to this package so only the app's own launcher entries come back.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<String> names = new ArrayList<String>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /**
     * Reads titles from the rows the RecyclerView has laid out as children, in screen order; rows
     * not laid out are not counted, which the tall screen set in Config makes room for.
     */
    private static List<String> titles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    /**
     * Reads the refresh item's expanded action view as the spinner that shows while a fetch runs.
     */
    private static boolean spinning(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    private JSONObject saved(String name) throws Exception {
        // Throws if the file was never written, so a missing save shows up as an exception rather
        // than a wrong value.
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8"));
    }
}
