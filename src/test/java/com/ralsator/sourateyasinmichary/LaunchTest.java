package com.ralsator.sourateyasinmichary;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start: both launcher screens come up from the launcher intent with their titles and lists. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private HttpServer server;

    @Before
    public void startStubs() throws IOException {
        server = StubServer.start(8089);
    }

    @After
    public void stopStubs() {
        server.stop(0);
    }

    @Test
    public void launcherScreensStartWithTitleAndList() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            names.add(info.activityInfo.name);
        }
        assertTrue(names.contains(Audio215849.class.getName()));
        assertTrue(names.contains(Podcast27190.class.getName()));

        Host host = new Host();
        Audio215849 audio = host.launch(Audio215849.class).get();
        assertEquals("Audio", audio.getSupportActionBar().getTitle().toString());
        assertTrue(((RecyclerView) audio.findViewById(R.id.recycler)).getAdapter().getItemCount() >= 5);

        Podcast27190 podcast = host.launch(Podcast27190.class).get();
        assertEquals("Podcast", podcast.getSupportActionBar().getTitle().toString());
        assertEquals(3, ((RecyclerView) podcast.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
