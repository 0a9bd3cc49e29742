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

    @Test
    public void explore() {
        Host host = new Host();
        Podcast27190 a = host.launch(Podcast27190.class).get();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        Toolbar tb = (Toolbar) a.findViewById(R.id.toolbar);
        System.out.println("EXPL menu=" + menuText(tb.getMenu()));
        tb.getMenu().performIdentifierAction(R.id.goto_current_track, 0);
        System.out.println("EXPL toast=" + ShadowToast.getTextOfLatestToast());
        rv.getChildAt(2).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("EXPL ctx=" + dialogItems(d));
        shadowOf((AlertDialog) d).clickOnItem(0);
        host.settle();
        AudioService s = host.service(AudioService.class);
        System.out.println("EXPL state=" + s.getState() + " idx=" + s.currentTrackIndex + " pos=" + s.getPosition());
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            System.out.println("EXPL row " + i + " " + ((TextView) row.findViewById(R.id.title_text)).getText()
                + " | " + ((TextView) row.findViewById(R.id.status_text)).getText());
        }
        System.out.println("EXPL menu=" + menuText(tb.getMenu()));
        rv.getChildAt(2).performLongClick();
        d = ShadowDialog.getLatestDialog();
        System.out.println("EXPL ctx2=" + dialogItems(d));
        tb.getMenu().performIdentifierAction(R.id.goto_current_track, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("EXPL goto=" + next + " idx=" + (next == null ? null : next.getIntExtra("TRACK_INDEX", -1)));
        Podcast27190_Episode e = Robolectric.buildActivity(Podcast27190_Episode.class, next).setup().get();
        host.settle();
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text, R.id.status_text, R.id.time_current, R.id.time_total}) {
            TextView t = (TextView) e.findViewById(id);
            sb.append(t.getText()).append(t.getVisibility() == View.VISIBLE ? "" : "(gone)").append(" | ");
        }
        System.out.println("EXPL episode=" + sb);
        Toolbar etb = (Toolbar) e.findViewById(R.id.toolbar);
        System.out.println("EXPL emenu=" + menuText(etb.getMenu()));
        e.findViewById(R.id.buttons).performLongClick();
        d = ShadowDialog.getLatestDialog();
        System.out.println("EXPL ectx=" + dialogItems(d));
    }
}
