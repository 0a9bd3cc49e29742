package com.ralsator.sourateyasinmichary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    private HttpServer server;

    @Before
    public void startStubs() throws IOException {
        server = StubServer.start(8089);
    }

    @After
    public void stopStubs() {
        server.stop(0);
    }

    static String menuText(Menu m) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < m.size(); i++) b.append(m.getItem(i).getTitle()).append(m.getItem(i).isVisible() ? "" : "(hidden)").append(", ");
        return b.toString();
    }

    static String dialogItems(Dialog d) {
        ListView lv = ((AlertDialog) d).getListView();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) b.append(lv.getAdapter().getItem(i)).append(", ");
        return b.toString();
    }

    static String rows(RecyclerView rv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            b.append(((TextView) row.findViewById(R.id.title_text)).getText()).append(" [")
                .append(((TextView) row.findViewById(R.id.status_text)).getText()).append("] ");
        }
        return b.toString();
    }

    Dialog longPress(RecyclerView rv, int i) {
        rv.getChildAt(i).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("EXPL ctx" + i + "=" + dialogItems(d));
        return d;
    }

    void choose(Dialog d, String title, Host host) {
        ListView lv = ((AlertDialog) d).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (String.valueOf(lv.getAdapter().getItem(i)).equals(title)) { shadowOf((AlertDialog) d).clickOnItem(i); host.settle(); return; }
        throw new AssertionError(title);
    }

    @Test
    public void explore() {
        Host host = new Host();
        ActivityController<Podcast27190> c = host.launch(Podcast27190.class);
        Podcast27190 a = c.get();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        Toolbar tb = (Toolbar) a.findViewById(R.id.toolbar);
        AudioService s = host.service(AudioService.class);
        AudioCacheService acs = host.service(AudioCacheService.class);
        choose(longPress(rv, 1), "Stream", host);
        System.out.println("EXPL state=" + s.getState() + " idx=" + s.currentTrackIndex + " rows=" + rows(rv));
        choose(longPress(rv, 1), "Pause", host);
        System.out.println("EXPL state=" + s.getState() + " pos=" + s.getPosition() + " rows=" + rows(rv));
        choose(longPress(rv, 1), "Rewind", host);
        System.out.println("EXPL state=" + s.getState() + " pos=" + s.getPosition() + " rows=" + rows(rv));
        longPress(rv, 0);
        choose(longPress(rv, 1), "Stop", host);
        System.out.println("EXPL state=" + s.getState() + " pos=" + s.getPosition() + " rows=" + rows(rv));
        choose(longPress(rv, 0), "Stream", host);
        c.pause().stop();
        host.settle();
        c.restart().start().resume();
        host.settle();
        System.out.println("EXPL after restart state=" + s.getState() + " rows=" + rows(rv) + " st0=" + acs.getStatus("http://127.0.0.1:8089/episodes/3.mp3"));
        tb.getMenu().performIdentifierAction(R.id.stop, 0);
        host.settle();
        System.out.println("EXPL stop state=" + s.getState() + " rows=" + rows(rv));
        tb.getMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
        System.out.println("EXPL repeat=" + s.getRepeatMode() + " toast=" + ShadowToast.getTextOfLatestToast());
        tb.getMenu().performIdentifierAction(R.id.refresh, 0);
        System.out.println("EXPL refresh expanded=" + tb.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.settle();
        System.out.println("EXPL refresh expanded=" + tb.getMenu().findItem(R.id.refresh).isActionViewExpanded() + " rows=" + rows(rv) + " repeat=" + s.getRepeatMode());
        tb.getMenu().performIdentifierAction(R.id.preferences, 0);
        System.out.println("EXPL prefs=" + shadowOf(a).getNextStartedActivity());
        acs.download("http://127.0.0.1:8089/episodes/1.mp3", false);
        host.settle();
        System.out.println("EXPL rows=" + rows(rv));
        choose(longPress(rv, 2), "Delete", host);
        System.out.println("EXPL rows=" + rows(rv) + " toast=" + ShadowToast.getTextOfLatestToast() + " cached=" + acs.hasCachedFile("http://127.0.0.1:8089/episodes/1.mp3"));
    }
}
