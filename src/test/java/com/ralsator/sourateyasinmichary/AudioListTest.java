/*
 * Drives the Audio215849 list screen under Robolectric and checks the jobs that screen handles
 * itself: the long-press row menu and its Share item, the toolbar share and go-to-current-track
 * items, the repeat and shuffle buttons and menu items, and the AutoPlayTrack launch extra. Each
 * test gets a fresh Host from start() and launches the screen through it. It acts on rows, buttons
 * or toolbar items through the private helpers. It then reads the outcome from started intents,
 * toasts, the screen's shared preferences or the AudioService the same Host returns. host.settle()
 * follows each action whose effect goes through the player, so the assertions after it see the
 * service's response.
 */
package com.ralsator.sourateyasinmichary;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio list screen's own jobs: its row menu, options menu, mode buttons and auto-play extra. */
@RunWith(RobolectricTestRunner.class)
public class AudioListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Host.Stubs stubs = new Host.Stubs();
    private Host host;

    /**
     * Runs before every test, so each test launches its screens and reads services through its own
     * Host.
     */
    @Before
    public void start() {
        host = new Host();
    }

    @Test
    public void rowLongPressOpensMenuAndShareSendsTheTrack() {
        Audio215849 a = host.launch(Audio215849.class).get();
        // performLongClick returns true only when a long-click listener handled it. Rows are
        // zero-based, so row 2 is the third track.
        assertTrue(row(a, 2).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // The order is checked item by item because the Share click below relies on Share being at
        // position 4.
        String[] expected = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        assertEquals(expected.length, items.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], items.getItem(i).toString());
        }

        // The shared text joins the track's title and file name: row 2 gives "Listening to Track 3
        // track3.mp3".
        shadowOf(menu).clickOnItem(4);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Track 3 track3.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsShareSendsWhatIsPlayingElseTheListsCurrentTrack() {
        Audio215849 a = host.launch(Audio215849.class).get();
        // Nothing has played yet, so Share falls back to the list's current track, which is the
        // first one.
        choose(a, R.id.share);
        assertEquals("Listening to Track 1 track1.mp3", shared(a));

        // Tapping row 2 plays Track 3, and after Stop the share still names Track 3, because the
        // list's current track moved with the tap. Each shared() call takes the next started
        // intent, so each share has to be read before the next one is chosen.
        row(a, 2).performClick();
        host.settle();
        choose(a, R.id.share);
        assertEquals("Listening to Track 3 track3.mp3", shared(a));
        choose(a, R.id.stop);
        host.settle();
        choose(a, R.id.share);
        assertEquals("Listening to Track 3 track3.mp3", shared(a));
    }

    @Test
    public void gotoCurrentTrackToasts() {
        Audio215849 a = host.launch(Audio215849.class).get();
        // No track has been played, so the item can only report that with a toast.
        choose(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatAndShuffleModesFromButtonsAndMenusAreStoredAndReadBack() {
        Audio215849 a = host.launch(Audio215849.class).get();
        View repeat = a.findViewById(R.id.indicator_repeat);
        // Each click moves the repeat mode one step around a cycle of three: ONE_TRACK, then
        // ALL_TRACKS, then OFF, then ONE_TRACK again on the fourth click. At every step the toast
        // and the stored REPEAT_MODE value must agree.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off", "Repeating current song"};
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK"};
        for (int i = 0; i < toasts.length; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], prefs(a, "REPEAT_MODE"));
        }
        View shuffle = a.findViewById(R.id.indicator_shuffle);
        // Shuffle toggles: the first click stores SHUFFLE under PLAYLIST_MODE and the second turns
        // it off again.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs(a, "PLAYLIST_MODE"));
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The menu items set their modes without a toast, so the toast count must be the same
        // before and after.
        int toastsShown = ShadowToast.shownToastCount();
        choose(a, R.id.repeat_mode_all);
        choose(a, R.id.shuffle_mode_on);
        host.settle();
        assertEquals(toastsShown, ShadowToast.shownToastCount());
        // The shuffle menu item has to reach the service, not only the preferences.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertEquals("ALL_TRACKS", prefs(a, "REPEAT_MODE"));

        // A second launch reads both modes back from the preferences and checks the matching menu
        // items.
        Audio215849 again = host.launch(Audio215849.class).get();
        assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        AudioService service = host.service(AudioService.class);
        // A playlist with a different id ("other") is made current, played and then paused. The
        // launch extra therefore has to replace both the playlist and the paused state.
        Playlist.Builder other = new Playlist.Builder(app).loadTracks(app, R.array.Audio215849_track_files,
                R.array.Audio215849_track_titles, R.array.Audio215849_track_descriptions, R.array.Audio215849_track_types);
        other.playlistId = "other";
        service.setPlaylist(other.build());
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class));
        host.settle();
        app.startService(new Intent(service.getPauseAction(), null, app, AudioService.class));
        host.settle();
        assertEquals(AudioService.State.Paused, service.getState());

        // AutoPlayTrack is zero-based, so 2 selects Track 3.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app, Audio215849.class.getName())
                .putExtra("AutoPlayTrack", 2);
        // The screen is built directly with Robolectric instead of host.launch so that its intent
        // carries the extra.
        Audio215849 a = Robolectric.buildActivity(Audio215849.class, intent).setup().get();
        host.settle();
        // The screen's own playlist id has replaced "other" in the service.
        assertEquals("Audio215849/playlist_0", service.getPlaylist().id);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Track 3", service.getCurrentItem().title);
        assertEquals("Track 3", text(a, R.id.track_title));
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this helper
     * only works for rows already on screen.
     */
    private static View row(Audio215849 a, int index) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(Audio215849 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent off the activity's queue, so two calls read two different
     * share intents.
     */
    private static String shared(Audio215849 a) {
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Menu menu(Audio215849 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * performIdentifierAction runs the item's action as a click would, without the menu being
     * opened.
     */
    private static void choose(Audio215849 a, int id) {
        menu(a).performIdentifierAction(id, 0);
    }

    /**
     * Reads the preferences file named after AudioActivity; gives null when the key was never
     * stored.
     */
    private static String prefs(Audio215849 a, String key) {
        return a.getSharedPreferences("com.ralsator.sourateyasinmichary.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }
}
