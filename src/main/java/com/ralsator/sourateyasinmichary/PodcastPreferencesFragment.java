/*
 * Preference screen built from the podcast_preferences resource that keeps the summary of each
 * list preference showing its chosen entry. The play mode summary is set on every resume, and any
 * list preference's summary is updated on each change while the screen is visible.
 */
package com.ralsator.sourateyasinmichary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflate the preference screen, set it and post a bind message if it changed.
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        // getEntry() is null when the stored value matches no entry, and toString() would then
        // throw, so the preference needs a valid value here.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            // Registered only between onResume and onPause, so summaries update only while the
            // screen is shown.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so those keys are skipped.
        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Set summary to be the user-description for the selected value
            preference.setSummary(listPreference.getEntry());
        }
    }
}
