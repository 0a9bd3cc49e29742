package com.ralsator.sourateyasinmichary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The playlist managers' jobs as the two list screens drive them, with the stubs/ host as the feed host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final List<String> EPISODES = Arrays.asList(
            "Episode 3: Third Time", "Episode 2: Second Thoughts", "Episode 1: Welcome");
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startStubs() throws IOException {
        server = StubServer.start(8089);
    }

    @After
    public void stopStubs() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void explore() throws Exception {
        Host host = new Host();
        System.out.println("EXPL now=" + System.currentTimeMillis() + " real=" + new java.util.Date());
        Podcast27190 a = host.launch(Podcast27190.class).get();
        System.out.println("EXPL titles=" + titles(a) + " spin=" + spinning(a) + " status=" + Podcast27190_PlaylistManager.getStatus(a));
        JSONObject json = saved("Podcast27190_playlist.json");
        System.out.println("EXPL expandedAt=" + json.getLong("expandedAt") + " now=" + System.currentTimeMillis());
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        System.out.println("EXPL now2=" + System.currentTimeMillis());
        server.stop(0);
        server = null;
        Podcast27190_PlaylistManager.setLoadedPlaylist(null);
        Podcast27190 b = host.launch(Podcast27190.class).get();
        System.out.println("EXPL titles=" + titles(b) + " spin=" + spinning(b) + " status=" + Podcast27190_PlaylistManager.getStatus(b));
        System.out.println("EXPL expandedAt=" + saved("Podcast27190_playlist.json").getLong("expandedAt"));
    }

    private static List<String> titles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    private static boolean spinning(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    private JSONObject saved(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8"));
    }
}
