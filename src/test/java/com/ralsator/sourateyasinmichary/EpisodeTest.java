/*
 * Checks the Podcast27190_Episode screen as the Podcast27190 list opens it: its details and play
 * status, which toolbar options each case shows, the long-press menu on its buttons, play in
 * download mode, a new intent from the notification, recreation, and service binding when the
 * screen stops early. Each test launches the list through a fresh Host, taken in start() together
 * with the AudioService and AudioCacheService. open() taps a row and builds the episode screen
 * from the intent the list started. It pauses the list before building and stops it after, in the
 * same order as an Android activity switch. The services are read directly to confirm what the
 * screen shows.
 */
package com.ralsator.sourateyasinmichary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode screen's own jobs, opened by a tap on a podcast list row: details, options menu,
 * context menu, new intents, recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    /**
     * Uri of the list row at index 1 (Episode 2); the cache tests look it up.
     */
    private static final String EPISODE_2 = "http://127.0.0.1:8089/episodes/2.mp3";
    @Rule
    public final Host.Stubs stubs = new Host.Stubs();
    private Host host;
    private ActivityController<Podcast27190> listController;
    private ActivityController<Podcast27190_Episode> controller;
    private Podcast27190_Episode episode;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void start() {
        host = new Host();
        player = host.service(AudioService.class);
        // Both services are taken before any screen is launched and are then shared by all
        // helpers.
        cache = host.service(AudioCacheService.class);
    }

    private RecyclerView launchList() {
        listController = host.launch(Podcast27190.class);
        return (RecyclerView) listController.get().findViewById(R.id.recycler);
    }

    /** Taps a row of the podcast list and starts the episode screen from the intent it sends. */
    private void open(RecyclerView rows, int row) {
        // getChildAt counts laid-out children, not adapter positions. The rows used (0 to 2) are
        // all laid out, so the two match here.
        rows.getChildAt(row).performClick();
        host.settle();
        Intent intent = shadowOf(listController.get()).getNextStartedActivity();
        listController.pause();
        // The screen is built from the intent the list actually started, so it carries the list's
        // extras and flags.
        controller = Robolectric.buildActivity(Podcast27190_Episode.class, intent).setup();
        listController.stop();
        episode = controller.get();
        host.settle();
    }

    private void streamFromList(RecyclerView rows, int row) {
        rows.getChildAt(row).performLongClick();
        // Item 0 of a row's long-press dialog streams that row. Rows run newest first, so row 0 is
        // Episode 3 ("1 of 3") and row 2 is Episode 1 ("3 of 3").
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Menu options() {
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        options().performIdentifierAction(id, 0);
        host.settle();
    }

    private List<String> contextMenu() {
        episode.findViewById(R.id.buttons).performLongClick();
        // Item titles are read in dialog order; tests compare whole lists, so both the order and
        // any extra item matter.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(String.valueOf(items.getItem(i)));
        }
        return titles;
    }

    private void choose(String title) {
        int index = contextMenu().indexOf(title);
        // The title is the assertion message, so a missing item fails by name instead of clicking
        // index -1.
        assertTrue(title, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        host.settle();
    }

    @Test
    public void rowTapOpensTheEpisodeWithItsDetailsAndPlayingStatus() {
        open(launchList(), 1);
        assertTrue((episode.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Episode 2: Second Thoughts", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        // Only the month and day are checked.
        assertTrue(text(R.id.date_text).startsWith("Jan 13"));
        assertEquals("The second episode of the stub podcast.", text(R.id.description_text));
        assertEquals("", text(R.id.status_text));
        assertEquals("0:00", text(R.id.time_current));
        // Before play, the total time "0:02" comes from the episode's data. After play it becomes
        // the player's 30 s.
        assertEquals("0:02", text(R.id.time_total));
        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals("Playing", text(R.id.status_text));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void optionsMenuShowsEachItemByItsRule() {
        RecyclerView rows = launchList();
        // Episode 3 is streamed and then Episode 2 is opened. Because the shown episode is not the
        // playing one, go-to-current is visible and the download items are hidden. Share is not in
        // this menu at all. After go-to, the screen shows Episode 3 and hides the item.
        streamFromList(rows, 0);
        open(rows, 1);
        assertTrue(options().findItem(R.id.goto_current_track).isVisible());
        for (int id : new int[]{R.id.download, R.id.cancel_download, R.id.delete}) {
            assertFalse(options().findItem(id).isVisible());
        }
        assertNull(options().findItem(R.id.share));
        for (int id : new int[]{R.id.rewind, R.id.stop, R.id.preferences}) {
            assertTrue(options().findItem(id).isVisible());
        }
        option(R.id.goto_current_track);
        assertEquals("Episode 3: Third Time", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
        assertFalse(options().findItem(R.id.goto_current_track).isVisible());
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStops() {
        open(launchList(), 1);
        // Before anything plays, the menu offers only Stream. While playing, it adds Pause, Stop
        // and Rewind in that order.
        assertEquals(Arrays.asList("Stream"), contextMenu());
        choose("Stream");
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(1, player.currentTrackIndex);
        assertEquals(Arrays.asList("Stream", "Pause", "Stop", "Rewind"), contextMenu());
        choose("Pause");
        assertEquals(AudioService.State.Paused, player.getState());
        assertEquals("Paused", text(R.id.status_text));
        choose("Rewind");
        assertEquals(0, player.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        choose("Stop");
        assertEquals(AudioService.State.Stopped, player.getState());
        assertTrue(shown(R.id.play));
    }

    private void playInDownloadMode() {
        // commit() writes synchronously, so the DOWNLOAD mode is stored before the list opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(launchList(), 1);
        episode.findViewById(R.id.play).performClick();
        host.settle();
    }

    @Test
    public void contextMenuDeletesTheDownloadedFile() {
        // With storage mounted, play in download mode downloads the file. The context menu then
        // offers delete while the options menu does not. Deleting clears the cache entry, and
        // after host.settle(5000) the status line is empty again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        playInDownloadMode();
        assertEquals("Downloaded", text(R.id.status_text));
        assertFalse(options().findItem(R.id.delete).isVisible());
        assertEquals(Arrays.asList("Play", "Delete downloaded file"), contextMenu());
        choose("Delete downloaded file");
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.hasCachedFile(EPISODE_2));
        host.settle(5000);
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void downloadModeWithoutStorageOnlyToasts() {
        // With storage removed, play only shows a toast: nothing is cached and the player stays
        // stopped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        playInDownloadMode();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.Status.NONE, cache.getStatus(EPISODE_2));
        assertEquals(AudioService.State.Stopped, player.getState());
    }

    @Test
    public void notificationTapShowsThePlayingEpisode() {
        RecyclerView rows = launchList();
        open(rows, 1);
        // The episode screen is paused and the list comes back to stream Episode 3. Then the
        // episode screen (Episode 2) resumes. The notification's intent, delivered through
        // newIntent, must switch it to Episode 3.
        controller.pause();
        listController.restart().start().resume();
        host.settle();
        streamFromList(rows, 0);
        listController.pause().stop();
        controller.resume();
        host.settle();
        Intent tap = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Podcast27190_Episode.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        host.settle();
        assertEquals("Episode 3: Third Time", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
    }

    @Test
    public void shownTrackSurvivesRecreation() {
        RecyclerView rows = launchList();
        // Episode 1 is streamed and Episode 3 is opened; go-to then shows Episode 1 ("3 of 3").
        // After recreate, controller.get() returns the new instance, which has to keep that track.
        streamFromList(rows, 2);
        open(rows, 0);
        option(R.id.goto_current_track);
        assertEquals("3 of 3", text(R.id.track_text));
        controller.recreate();
        episode = controller.get();
        host.settle();
        assertEquals("Episode 1: Welcome", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
    }

    @Test
    public void stopBeforeTheServicesConnectLeavesNoBinding() {
        RecyclerView rows = launchList();
        rows.getChildAt(1).performClick();
        host.settle();
        Intent intent = shadowOf(listController.get()).getNextStartedActivity();
        listController.pause().stop();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The connections are copied before the episode screen is created, started and stopped
        // without settling. The list must be unchanged afterwards.
        List<ServiceConnection> bound = new ArrayList<>(app.getBoundServiceConnections());
        Robolectric.buildActivity(Podcast27190_Episode.class, intent).create().start().stop();
        assertEquals(bound, app.getBoundServiceConnections());
    }

    @Test
    public void stopAndRewindLeaveAnotherListsPlayerAlone() {
        RecyclerView rows = launchList();
        open(rows, 1);
        Context app = RuntimeEnvironment.getApplication();
        // Another list with id "Audio215849/playlist_0" is made current and played from index 0
        // through a PLAY intent carrying a TRACK_INDEX extra.
        Playlist.Builder other = new Playlist.Builder(app).loadTracks(app, R.array.Audio215849_track_files,
                R.array.Audio215849_track_titles, R.array.Audio215849_track_descriptions, R.array.Audio215849_track_types);
        other.playlistId = "Audio215849/playlist_0";
        player.setPlaylist(other.build());
        app.startService(new Intent("com.ralsator.sourateyasinmichary.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.ralsator.sourateyasinmichary.extra.TRACK_INDEX", 0));
        host.settle();
        assertEquals(AudioService.State.Playing, player.getState());
        int position = player.getPosition();
        assertTrue(position > 0);
        // Rewind and stop on this screen must leave that player playing, with its position not
        // reset. The screen hides go-to-current and shows play.
        option(R.id.rewind);
        option(R.id.stop);
        assertEquals(AudioService.State.Playing, player.getState());
        assertTrue(player.getPosition() >= position);
        assertFalse(options().findItem(R.id.goto_current_track).isVisible());
        assertTrue(shown(R.id.play));
    }
}
