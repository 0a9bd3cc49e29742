/*
 * Settings screen that shows PodcastPreferencesFragment under a toolbar with an up arrow. Its
 * static getDefaultPlayMode reads the play mode that the fragment edits under the key
 * DEFAULT_PLAY_MODE.
 */
package com.ralsator.sourateyasinmichary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    public static PlayMode getDefaultPlayMode(Context context) {
        // STREAM is the fallback when nothing is stored; a stored string that is not a PlayMode
        // name makes valueOf throw.
        PlayMode playMode = PlayMode.STREAM;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences != null) {
            playMode = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace() rather than add(), so the container holds a single fragment even when onCreate
        // runs again after the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            // Only the up arrow is shown, not the app icon.
            actionBar.setDisplayShowHomeEnabled(false);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Close this screen when the navigation up arrow is pressed.
        if (itemId == android.R.id.home) {
            // finish() closes the screen, and the item is still passed to super.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters from PlaybackRegistry on every stop, not only when the activity is
        // destroyed.
        PlaybackRegistry.unregister(this);
    }
}
