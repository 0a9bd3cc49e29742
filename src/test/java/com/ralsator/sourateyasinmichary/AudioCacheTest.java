package com.ralsator.sourateyasinmichary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download cache's jobs, driven from the podcast screens with the stubs/ host serving the episodes. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PKG = "com.ralsator.sourateyasinmichary.";
    private HttpServer server;
    private Host host;
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = StubServer.start(8089);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[]{"audio_cache.dat", "Audio215849_cache.dat", "Podcast27190_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED",
                "AudioCacheSaver.broadcast.SAVED"}) {
            filter.addAction(PKG + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Podcast27190_Episode openEpisode(int index, String playMode) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", playMode).commit();
        Podcast27190 list = host.launch(Podcast27190.class).get();
        list.onItemClick(index);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast27190_Episode episode = Robolectric.buildActivity(Podcast27190_Episode.class, intent).setup().get();
        host.settle();
        return episode;
    }

    private String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    private boolean seen(String action) {
        for (Intent intent : seen) {
            if ((PKG + action).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playInDownloadModeDownloadsThenPlaysFromTheFile() {
        Podcast27190_Episode episode = openEpisode(0, "DOWNLOAD");
        String url = Podcast27190_PlaylistManager.getLoadedPlaylist().get(0).uri;
        episode.findViewById(R.id.play).performClick();
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        System.out.println("STATUS " + status(episode) + " url=" + url + " cacheStatus=" + cache.getStatus(url) + " path=" + cache.getFilePath(url));
        assertTrue(seen("FileDownloader.broadcast.PROGRESS"));
        assertEquals("Downloaded", status(episode));
        assertTrue(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(host.service(AudioService.class).isPlayingFromFile());
    }
}
