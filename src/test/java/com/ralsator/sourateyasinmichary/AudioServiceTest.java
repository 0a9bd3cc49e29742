package com.ralsator.sourateyasinmichary;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private HttpServer server;

    @Before
    public void startStubs() throws IOException {
        server = StubServer.start(8089);
    }

    @After
    public void stopStubs() {
        server.stop(0);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void explore() {
        Host host = new Host();
        Audio215849 a = host.launch(Audio215849.class).get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        System.out.println("EXPL items=" + list.getAdapter().getItemCount() + " children=" + list.getChildCount());
        try { android.content.res.AssetFileDescriptor fd = a.getAssets().openFd("audio/track2.mp3"); System.out.println("EXPL fd " + fd.getLength() + " " + fd.getFileDescriptor());
        android.media.MediaPlayer mp = new android.media.MediaPlayer(); mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()); mp.prepare(); System.out.println("EXPL dur " + mp.getDuration());
        } catch (Exception e) { e.printStackTrace(System.out); }
        long t0 = System.currentTimeMillis();
        list.getChildAt(1).performClick();
        host.settle(300);
        AudioService s = host.service(AudioService.class);
        System.out.println("EXPL settle ms=" + (System.currentTimeMillis() - t0) + " state=" + s.getState() + " title=" + text(a, R.id.track_title)
                + " total=" + text(a, R.id.time_total) + " cur=" + text(a, R.id.time_current)
                + " play=" + a.findViewById(R.id.play).getVisibility() + " pause=" + a.findViewById(R.id.pause).getVisibility());
    }
}
