/*
 * Drives the Preferences screen through Robolectric: the R.id.preferences menu item must start
 * PodcastPreferences from both the podcast list and an episode screen. Picking the second entry of
 * the play mode dialog must change both the shown summary and the stored default. Clicking the
 * toolbar's button must finish only the preferences screen. The helpers flatten the content view
 * into a "label|summary|" string and find rows by their label text.
 */
package com.ralsator.sourateyasinmichary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Preferences screen: opened from the podcast list's and the episode's menus, the play mode list, Up. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * As a JUnit rule it wraps every test in this class, so whatever it sets up is in place before
     * the test body runs.
     */
    @Rule
    public final Host.Stubs stubs = new Host.Stubs();

    @Test
    public void preferencesOpenFromBothMenusAndChangePlayMode() {
        Host host = new Host();
        Podcast27190 list = host.launch(Podcast27190.class).get();
        // The list only records the intent it starts, so checking that intent's component class
        // shows where the menu item leads.
        assertEquals(PodcastPreferences.class.getName(), openPreferences(list).getComponent().getClassName());

        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // Clicking the first row starts the episode screen. Robolectric does not launch started
        // activities itself, so the recorded intent is replayed into a new controller.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent episodeIntent = shadowOf(list).getNextStartedActivity();
        Podcast27190_Episode episode = Robolectric.buildActivity(Podcast27190_Episode.class, episodeIntent).setup().get();
        host.settle();
        Intent preferencesIntent = openPreferences(episode);
        assertEquals(PodcastPreferences.class.getName(), preferencesIntent.getComponent().getClassName());

        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, preferencesIntent).setup().get();
        host.settle();
        assertEquals("Preferences", preferences.getSupportActionBar().getTitle().toString());
        // text puts a '|' after each visible TextView, so this checks that the label is directly
        // followed by its summary.
        assertTrue(text(preferences).contains("Default play mode|Stream|"));

        // find returns the whole row rather than the label, so the click reaches the row's own
        // listener.
        find(preferences.findViewById(R.id.podcast_pref_content), "Default play mode").performClick();
        host.settle();
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the choice list must read back as Download, both in the shown summary and
        // from getDefaultPlayMode.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        host.settle();
        assertTrue(text(preferences).contains("Default play mode|Download|"));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));

        Toolbar toolbar = (Toolbar) preferences.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which includes its navigation button. The
        // preferences screen must finish while the list stays running.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(preferences.isFinishing());
        assertFalse(list.isFinishing());
    }

    private static Intent openPreferences(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.preferences);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first search for a TextView whose text equals the given string. On a match it climbs
     * to the ancestor whose parent is a RecyclerView, which is the row itself. It returns null
     * when no TextView matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.findViewById(R.id.podcast_pref_content), text);
        return text.toString();
    }

    /**
     * Only TextViews are checked for visibility. An invisible ViewGroup is still walked, so its
     * visible TextViews are still collected.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
