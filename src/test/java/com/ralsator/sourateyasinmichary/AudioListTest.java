package com.ralsator.sourateyasinmichary;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioListTest {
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
    public void explore() {
        Host host = new Host();
        Audio215849 a = host.launch(Audio215849.class).get();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        System.out.println("EXPL count=" + rv.getAdapter().getItemCount() + " children=" + rv.getChildCount());
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            System.out.println("EXPL row " + i + " " + ((TextView) row.findViewById(R.id.title_text)).getText());
        }
        rv.getChildAt(1).performClick();
        host.settle();
        AudioService s = host.service(AudioService.class);
        System.out.println("EXPL state=" + s.getState() + " idx=" + s.currentTrackIndex + " item=" + (s.getCurrentItem() == null ? null : s.getCurrentItem().uri));
        System.out.println("EXPL title=" + ((TextView) a.findViewById(R.id.track_title)).getText());
        try { System.out.println("EXPL fd=" + a.getAssets().openFd("audio/track2.mp3").getLength()); } catch (Exception e) { e.printStackTrace(System.out); }
        boolean lp = rv.getChildAt(2).performLongClick();
        System.out.println("EXPL longclick=" + lp);
    }
}
