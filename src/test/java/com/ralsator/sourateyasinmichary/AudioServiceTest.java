package com.ralsator.sourateyasinmichary;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The player as the screens drive it: Audio215849's rows, buttons and menus, and the play intents others send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private HttpServer server;
    private Host host;
    private Audio215849 screen;
    private AudioService player;

    @Before
    public void start() throws IOException {
        server = StubServer.start(8089);
        host = new Host();
        screen = host.launch(Audio215849.class).get();
        player = host.service(AudioService.class);
    }

    @After
    public void stopStubs() {
        server.stop(0);
    }

    private void tapRow(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.settle(300);
    }

    private void press(int id) {
        long t = System.currentTimeMillis();
        screen.findViewById(id).performClick();
        host.settle(300);
        System.out.println("EXPL press " + id + " " + (System.currentTimeMillis() - t));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String buttons() {
        return (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "")
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "");
    }

    private void playFor(int seconds) {
        long t = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        System.out.println("EXPL idle " + (System.currentTimeMillis() - t));
        host.settle(300);
        System.out.println("EXPL playFor " + (System.currentTimeMillis() - t));
    }

    @Test
    public void rowTapPlaysThatTrack() {
        long t = System.currentTimeMillis();
        tapRow(1);
        System.out.println("EXPL tap " + (System.currentTimeMillis() - t));
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(1, player.currentTrackIndex);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals("pause", buttons());
    }

    @Test
    public void playButtonPlaysAndResumes() {
        press(R.id.play);
        System.out.println("EXPL play " + player.getState() + " " + player.currentTrackIndex + " " + text(R.id.track_title));
    }

    @Test
    public void pauseButtonPausesAndPlayResumes() {
        tapRow(0);
        playFor(5);
        press(R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertEquals("play", buttons());
        playFor(5);
        assertEquals(5000, player.getPosition());
        press(R.id.play);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(0, player.currentTrackIndex);
        assertEquals("pause", buttons());
    }

    @Test
    public void stopMenuStops() {
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle(300);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("play", buttons());
    }

    @Test
    public void nextAndPrevButtonsChangeTrack() {
        tapRow(1);
        press(R.id.next);
        assertEquals("Track 3", text(R.id.track_title));
        assertEquals(2, player.currentTrackIndex);
        press(R.id.prev);
        press(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, player.getState());
    }

    @Test
    public void seekBarSeeks() {
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle(300);
        assertEquals(12000, player.getPosition());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void explore() {
        tapRow(1);
        long t = System.currentTimeMillis();
        host.settle();
        System.out.println("EXPL settle " + (System.currentTimeMillis() - t) + " pos=" + player.getPosition());
        t = System.currentTimeMillis();
        playFor(30);
        System.out.println("EXPL complete " + (System.currentTimeMillis() - t) + " " + player.getState() + " " + player.currentTrackIndex + " " + text(R.id.track_title));
        System.out.println("EXPL notif " + shadowOf(player).getLastForegroundNotification());
    }
}
