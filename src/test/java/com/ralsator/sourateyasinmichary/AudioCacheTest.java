/*
 * Robolectric tests for the download cache, run through the podcast list and episode screens
 * against the stub server that the Host.Stubs rule holds. Each test asserts on what a user or the
 * system would see: progress broadcasts, the download notification, the status text in rows and on
 * the episode screen, files on disk, and the cache file that survives a new Host. setUp collects
 * progress broadcasts into seen. launch and openEpisode record every screen's controller, so a
 * restart test can tear them all down. episodesAnswer replaces the episode handler so that a
 * download can be held halfway or made to fail. The last group of tests calls AudioCacheMap
 * directly to check its eviction, merge and naming rules.
 */
package com.ralsator.sourateyasinmichary;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download cache's jobs, driven from the podcast screens with the stubs/ host serving the episodes. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The receiver's filter and the first test's assertion both build the action name from this
     * prefix, so the two always agree.
     */
    private static final String PKG = "com.ralsator.sourateyasinmichary.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<>();
    /**
     * Every controller opened through launch or openEpisode, in order, so
     * statusAndProgressAreSavedAndLoadedAfterARestart can pause, stop and destroy all of them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    @Rule
    public final Host.Stubs stubs = new Host.Stubs();
    /**
     * Reassigned in the restart test; later helpers such as cache() then go through the new
     * instance.
     */
    private Host host;

    @Before
    public void setUp() {
        // Marked mounted first, because the tests write and check files under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        IntentFilter filter = new IntentFilter(PKG + "FileDownloader.broadcast.PROGRESS");
        // An intent matches only if the filter holds every category the intent carries, so adding
        // DEFAULT lets broadcasts sent with that category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
    }

    private <T extends Activity> T launch(Class<T> cls) {
        ActivityController<T> controller = host.launch(cls);
        screens.add(controller);
        return controller.get();
    }

    /**
     * The play mode is written with commit, which is synchronous, before the click. The episode
     * screen is then built from the intent that the click started and set up through create, start
     * and resume.
     */
    private Podcast27190_Episode openEpisode(Podcast27190 list, int index, String playMode) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", playMode).commit();
        list.onItemClick(index);
        ActivityController<Podcast27190_Episode> controller =
                Robolectric.buildActivity(Podcast27190_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        screens.add(controller);
        host.settle();
        return controller.get();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * The adapter's item at the index, cast to AudioItem; its uri is the episode URL the cache is
     * keyed by.
     */
    private static String url(Podcast27190 list, int index) {
        return ((AudioItem) ((PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(index)).uri;
    }

    private static String status(View parent) {
        return ((TextView) parent.findViewById(R.id.status_text)).getText().toString();
    }

    private static View row(Podcast27190 list, int position) {
        // Laying the recycler out at a fixed 480 by 1600 creates the view holders. Without that,
        // findViewHolderForAdapterPosition has no holder to return, so the position must fit in
        // that height.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu as the list builds it; the item of the group, or null when not offered. */
    private static MenuItem rowMenu(Podcast27190 list, int position, int group) {
        // Filled by the row's own createContextMenu, so only items the list really offers for that
        // row can be found.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** An entry as the list makes it (group = action, id = position); its menu offers 11/12 only when downloads are on. */
    private static void choose(Podcast27190 list, int position, int group) {
        // Skips the menu, so the action runs even when the menu would not offer it. In these tests
        // group 12 starts a download.
        list.onContextItemSelected(new ContextMenuBuilder(list).add(group, position, 0, ""));
    }

    /** The episode host answers with this code and type; a latch holds the body after 16 KB. */
    private void episodesAnswer(final int code, final String type, final CountDownLatch hold) {
        // HttpServer.createContext throws when a context for the path already exists, so the old
        // handler is removed first.
        stubs.server.removeContext("/episodes/");
        stubs.server.createContext("/episodes/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // 64 KB of zeros, sent with that exact Content-Length; the notification test
                // expects 65536 as its progress maximum.
                byte[] body = new byte[64 * 1024];
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    // The first 16 KB are written and flushed before the hold, so the downloader
                    // can report progress above zero while it waits.
                    out.write(body, 0, 16 * 1024);
                    out.flush();
                    if (hold != null) {
                        // The wait is bounded at 30 seconds, so a test that never counts down
                        // still lets the handler finish and close.
                        hold.await(30, TimeUnit.SECONDS);
                    }
                    out.write(body, 16 * 1024, body.length - 16 * 1024);
                } catch (InterruptedException | IOException e) {
                    // the downloader hung up
                } finally {
                    exchange.close();
                }
            }
        });
    }

    @Test
    public void playInDownloadModeDownloadsWithProgressThenPlaysFromTheFile() {
        Podcast27190 list = launch(Podcast27190.class);
        Podcast27190_Episode episode = openEpisode(list, 0, "DOWNLOAD");
        String url = url(list, 0);
        episode.findViewById(R.id.play).performClick();
        host.settle();

        assertTrue(seen.contains(PKG + "FileDownloader.broadcast.PROGRESS"));
        assertEquals("Downloaded", status(episode.findViewById(android.R.id.content)));
        // new File(url).getName() keeps the text after the last slash; for an episode URL ending
        // in /episodes/3.mp3 that is 3.mp3, the name looked for in the cache directory.
        assertTrue(new File(cache().getCacheDirectory(), new File(url).getName()).exists());

        // A second click, now that the file exists, must play the same URL from the file rather
        // than download it again.
        episode.findViewById(R.id.play).performClick();
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertEquals(url, player.getCurrentItem().uri);
        assertTrue(player.isPlayingFromFile());
    }

    @Test
    public void rowMenuDownloadShowsAProgressNotificationUntilDownloadedInTheRow() {
        CountDownLatch hold = new CountDownLatch(1);
        episodesAnswer(200, "audio/mpeg", hold);
        Podcast27190 list = launch(Podcast27190.class);
        choose(list, 0, 12);
        host.settle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // Released before the assertions run, so a failing assertion cannot leave the handler
        // waiting. The notification was already captured while the download was held.
        hold.countDown();
        assertEquals("Downloading", shadowOf(notification).getContentTitle());
        assertEquals("3.mp3", shadowOf(notification).getContentText());
        assertEquals(65536, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        host.settle();
        // The notification is gone once the download has finished.
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        assertEquals("Downloaded", status(row(list, 0)));
        assertTrue(new File(cache().getFilePath(url(list, 0))).exists());
    }

    @Test
    public void rowMenuCancelStopsARunningDownload() {
        Podcast27190 list = cancelHeldDownload(null);
        assertEquals("Cancelled", status(row(list, 0)));
        assertFalse(new File(cache().getFilePath(url(list, 0))).exists());
        assertFalse(new File(cache().getFilePath(url(list, 0)) + ".part").exists());
        // The service must have left the foreground after the cancel.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelAfterTheCurrentFileChangedStillReleasesTheDownload() {
        // The cache switches to another file between the cancel and the settle, and the download
        // must still be released.
        Podcast27190 list = cancelHeldDownload("other_cache.dat");
        assertFalse(cache().isDownloading(url(list, 0)));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void statusAndProgressAreSavedAndLoadedAfterARestart() {
        Podcast27190 list = launch(Podcast27190.class);
        Podcast27190_Episode episode = openEpisode(list, 0, "DOWNLOAD");
        episode.findViewById(R.id.play).performClick();
        host.settle();
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Reported as a user move to 12000 ms, which the row later shows as 0:12 (12000 / 1000 =
        // 12 seconds).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.settle();
        // Tearing every screen down leaves the shared cache file in the app's files directory.
        assertTrue(new File(app.getFilesDir(), "audio_cache.dat").exists());

        host = new Host(); // a new process: the maps come from the file
        list = launch(Podcast27190.class);
        // Status and saved position are joined by a middle dot. Row 1 has no entry, so its status
        // is empty.
        assertEquals("Downloaded \u00b7 0:12", status(row(list, 0)));
        assertEquals("", status(row(list, 1)));
    }

    @Test
    public void oldPerScreenCacheFilesAreMergedAndDeleted() throws IOException {
        File dir = app.getExternalFilesDir("audio_cache");
        // Row 0's URL is paired with a file named old3.mp3, not 3.mp3, so the row can only read
        // Downloaded · 0:05 (5000 ms) if the merged entry kept that recorded file.
        writeOldCacheFile("Podcast27190_cache.dat", "http://127.0.0.1:8089/episodes/3.mp3", new File(dir, "old3.mp3"));
        writeOldCacheFile("Audio215849_cache.dat", "http://example.org/a.mp3", new File(dir, "a.mp3"));

        // Both screens are launched; afterwards the single cache must hold entries from both old
        // files, and both old files must be deleted.
        launch(Audio215849.class);
        Podcast27190 list = launch(Podcast27190.class);
        assertEquals("Downloaded \u00b7 0:05", status(row(list, 0)));
        assertTrue(cache().hasCachedFile("http://example.org/a.mp3"));
        assertFalse(new File(app.getFilesDir(), "Podcast27190_cache.dat").exists());
        assertFalse(new File(app.getFilesDir(), "Audio215849_cache.dat").exists());
    }

    @Test
    public void positionsKeptBeforeTheFirstFileSelectionAreMergedIntoTheLoadedMap() throws IOException {
        writeOldCacheFile("audio_cache.dat", "http://127.0.0.1:8089/episodes/3.mp3",
                new File(app.getExternalFilesDir("audio_cache"), "3.mp3"));
        // Progress set before any screen has loaded the file must still be there after the launch
        // loads audio_cache.dat.
        cache().setProgress("http://example.org/a.mp3", 7000);

        Podcast27190 list = launch(Podcast27190.class);
        assertEquals("Downloaded \u00b7 0:05", status(row(list, 0)));
        assertEquals(7000, cache().getProgress("http://example.org/a.mp3"));
    }

    /**
     * Starts row 0's download, held by the host, and cancels it from the row menu; with a file
     * name, the cache switches to that file before the cancel arrives. Then the download ends.
     */
    private Podcast27190 cancelHeldDownload(String otherFile) {
        CountDownLatch hold = new CountDownLatch(1);
        episodesAnswer(200, "audio/mpeg", hold);
        Podcast27190 list = launch(Podcast27190.class);
        choose(list, 0, 12);
        host.settle();
        try {
            // Uses the item from the row's real menu, so the cancel (group 13) must be offered
            // while the download runs; if it is not, null is passed.
            list.onContextItemSelected(rowMenu(list, 0, 13));
            if (otherFile != null) {
                cache().selectFile(otherFile);
            }
            host.settle();
        } finally {
            // Counted down in finally, so the held handler ends even if the cancel or selectFile
            // throws; the settle after it lets the download finish.
            hold.countDown();
        }
        host.settle();
        return list;
    }

    private void writeOldCacheFile(String name, String url, File file) throws IOException {
        file.getParentFile().mkdirs();
        // An empty file is created so the entry points at a file that exists.
        new FileOutputStream(file).close();
        // A separate map, with room for 16 and no delete listener, is built and written under the
        // given name. The tests then find that name in the app's files directory.
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.updatePath(url, file.getPath());
        map.setKept(url, true);
        map.setProgressAndStatus(url, 5000, CacheItem.Status.DOWNLOADED);
        map.writeTo(app, name);
    }

    @Test
    public void hostAnswering404OrHtmlEndsInErrorOnTheScreen() {
        Podcast27190 list = launch(Podcast27190.class);
        Podcast27190_Episode episode = openEpisode(list, 0, "DOWNLOAD");
        for (String type : new String[]{"404 text/plain", "200 text/html"}) {
            // Each string packs code and type: "404 text/plain" gives substring(0, 3) = 404 and
            // substring(4) = text/plain. Both answers must end in ERROR, with no file left behind.
            episodesAnswer(Integer.parseInt(type.substring(0, 3)), type.substring(4), null);
            episode.findViewById(R.id.play).performClick();
            host.settle();
            assertTrue(type, status(episode.findViewById(android.R.id.content)).startsWith("Error"));
            assertEquals(CacheItem.Status.ERROR, cache().getStatus(url(list, 0)));
            assertFalse(new File(cache().getFilePath(url(list, 0))).exists());
        }
    }

    // ---- the rules the jobs rest on

    @Test
    public void evictionDeletesTheFileOfTheLeastRecentlyUsedEntry() throws Exception {
        AudioCacheMap.init(app);
        File dir = app.getExternalFilesDir("audio_cache");
        final List<String> deleted = new ArrayList<>();
        // Room for two entries; the listener records each url with the result of its delete.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String url, String path, boolean ok) {
                deleted.add(url + " " + ok);
            }
        });
        File[] files = {new File(dir, "1.mp3"), new File(dir, "2.mp3"), new File(dir, "3.mp3")};
        for (int i = 0; i < 3; i++) {
            new FileOutputStream(files[i]).close();
            map.updatePath("u" + i, files[i].getPath());
            map.setKept("u" + i, true);
            // Reading u0 after every insert keeps it most recent. Order after u1 is u1, u0; adding
            // u2 exceeds two, so u1, the least recently used, is evicted and its file deleted.
            map.getStatus("u0");
        }
        // The delete result arrives asynchronously, so the loop idles the main looper for up to
        // 200 × 10 ms, about 2 seconds, until the listener fires.
        for (int i = 0; i < 200 && deleted.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[u1 true]", deleted.toString());
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        assertFalse(map.itemExists("u1"));
    }

    @Test
    public void mergeTakesTheOtherEntriesButKeepsARecordedFile() {
        AudioCacheMap loaded = new AudioCacheMap(16, null);
        loaded.updatePath("kept", "/c/kept.mp3");
        loaded.setKept("kept", true);
        loaded.setStatus("kept", CacheItem.Status.DOWNLOADED);
        loaded.setProgress("plain", 1000);
        AudioCacheMap current = new AudioCacheMap(16, null);
        current.setProgress("kept", 12000);
        current.setProgressAndStatus("plain", 3000, CacheItem.Status.STOPPED);
        current.setStatus("new", CacheItem.Status.QUEUED);

        // Merging current into loaded: kept takes progress 12000 but keeps its path, its kept flag
        // and DOWNLOADED; plain takes 3000 and STOPPED; new is added with QUEUED.
        loaded.mergeMap(current);
        CacheItem kept = loaded.getItem("kept");
        assertTrue(kept.kept);
        assertEquals("kept.mp3", kept.fileName);
        assertEquals(CacheItem.Status.DOWNLOADED, kept.status);
        assertEquals(12000, kept.progress);
        assertEquals(3000, loaded.getProgress("plain"));
        assertEquals(CacheItem.Status.STOPPED, loaded.getStatus("plain"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("new"));
    }

    @Test
    public void generatedNamesAreSafeAndNeverReuseAnotherEntrysNameOrAFile() throws IOException {
        AudioCacheMap.init(app);
        AudioCacheMap map = new AudioCacheMap(16, null);
        // The query is dropped and the space becomes an underscore: ep 1.mp3?x=1 gives ep_1.mp3 in
        // the map's directory.
        String first = map.generateName("http://h/a/ep 1.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "ep_1.mp3").getPath(), first);
        map.updatePath("http://h/a/ep 1.mp3?x=1", first);
        // ep%1.mp3 reduces to the same ep_1.mp3, which another entry already uses, so a _1 suffix
        // is added.
        assertEquals("ep_1_1.mp3", new File(map.generateName("http://h/b/ep%1.mp3")).getName());
        new File(first).getParentFile().mkdirs();
        new FileOutputStream(first).close();
        // Even for the URL that owns ep_1.mp3, the generator returns ep_1_1.mp3 once that file
        // exists on disk.
        assertEquals("ep_1_1.mp3", new File(map.generateName("http://h/a/ep 1.mp3?x=1")).getName());
    }
}
