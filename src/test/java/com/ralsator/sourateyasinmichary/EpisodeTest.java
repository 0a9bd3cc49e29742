package com.ralsator.sourateyasinmichary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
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
public class EpisodeTest {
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

    static String screen(Podcast27190_Episode e) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text, R.id.status_text, R.id.time_current, R.id.time_total, R.id.play, R.id.pause}) {
            View v = e.findViewById(id);
            if (v instanceof TextView) sb.append(((TextView) v).getText());
            sb.append(v.getVisibility() == View.VISIBLE ? "" : "(gone)").append(" | ");
        }
        sb.append(" seek=").append(((SeekBar) e.findViewById(R.id.seekbar)).getProgress()).append("/").append(((SeekBar) e.findViewById(R.id.seekbar)).getMax());
        return sb.toString();
    }

    @Test
    public void explore() {
        Host host = new Host();
        Podcast27190 a = host.launch(Podcast27190.class).get();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        rv.getChildAt(1).performClick();
        host.settle();
        Intent next = shadowOf(a).getNextStartedActivity();
        ActivityController<Podcast27190_Episode> c = Robolectric.buildActivity(Podcast27190_Episode.class, next).setup();
        Podcast27190_Episode e = c.get();
        host.settle();
        System.out.println("EXPL e1=" + screen(e));
        Toolbar etb = (Toolbar) e.findViewById(R.id.toolbar);
        System.out.println("EXPL emenu=" + menuText(etb.getMenu()));
        e.findViewById(R.id.buttons).performLongClick();
        System.out.println("EXPL ectx=" + dialogItems(ShadowDialog.getLatestDialog()));
        e.findViewById(R.id.play).performClick();
        host.settle();
        AudioService s = host.service(AudioService.class);
        System.out.println("EXPL state=" + s.getState() + " idx=" + s.currentTrackIndex + " pos=" + s.getPosition());
        System.out.println("EXPL e2=" + screen(e));
        System.out.println("EXPL emenu2=" + menuText(etb.getMenu()));
        e.findViewById(R.id.buttons).performLongClick();
        System.out.println("EXPL ectx2=" + dialogItems(ShadowDialog.getLatestDialog()));
        e.findViewById(R.id.pause).performClick();
        host.settle();
        System.out.println("EXPL state=" + s.getState() + " e3=" + screen(e));
        etb.getMenu().performIdentifierAction(R.id.rewind, 0);
        host.settle();
        System.out.println("EXPL rewind pos=" + s.getPosition() + " e4=" + screen(e));
        etb.getMenu().performIdentifierAction(R.id.stop, 0);
        host.settle();
        System.out.println("EXPL stop state=" + s.getState() + " e5=" + screen(e));
        c.newIntent(new Intent(e, Podcast27190_Episode.class).putExtra("TRACK_INDEX", 0));
        host.settle();
        System.out.println("EXPL newintent e6=" + screen(e));
        System.out.println("EXPL emenu3=" + menuText(etb.getMenu()));
        c.recreate();
        host.settle();
        e = c.get();
        System.out.println("EXPL recreate e7=" + screen(e));
        etb = (Toolbar) e.findViewById(R.id.toolbar);
        etb.getMenu().performIdentifierAction(R.id.preferences, 0);
        System.out.println("EXPL prefs=" + shadowOf(e).getNextStartedActivity());
        AudioCacheService acs = host.service(AudioCacheService.class);
        acs.download("http://127.0.0.1:8089/episodes/1.mp3", false);
        host.settle();
        System.out.println("EXPL cached=" + acs.hasCachedFile("http://127.0.0.1:8089/episodes/1.mp3") + " status=" + acs.getStatus("http://127.0.0.1:8089/episodes/1.mp3"));
        System.out.println("EXPL e8=" + screen(e));
        e.findViewById(R.id.buttons).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("EXPL ectx3=" + dialogItems(d));
        shadowOf((AlertDialog) d).clickOnItem(((AlertDialog) d).getListView().getAdapter().getCount() - 1);
        host.settle(200);
        System.out.println("EXPL e9=" + screen(e) + " toast=" + ShadowToast.getTextOfLatestToast());
        host.settle(5000);
        System.out.println("EXPL e10=" + screen(e) + " cached=" + acs.hasCachedFile("http://127.0.0.1:8089/episodes/1.mp3"));
    }
}
