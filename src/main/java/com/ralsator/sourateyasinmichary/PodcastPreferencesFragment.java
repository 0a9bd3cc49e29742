package com.ralsator.sourateyasinmichary;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary equal to its selected entry. It listens for changes only
 * between onResume() and onPause().
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        final PreferenceManager preferenceManager = this.a;
        // The preference manager exists only after super.onCreate(), so calling earlier is
        // rejected.
        if (preferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        // Inflate the preference screen, set it and post a bind message if it changed.
        final PreferenceScreen screen = preferenceManager.a(d_3, b());
        final PreferenceManager localmanager = this.a;
        final PreferenceScreen oldScreen = localmanager.c;
        boolean result = false;
        if (screen != oldScreen) {
            if (localmanager.c != null) {
                localmanager.c.l();
            }
            localmanager.c = screen;
            result = true;
        }
        if (result && screen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Uses the same key that PodcastPreferences.getDefaultPlayMode() reads. The cast fails if
        // that key is not a ListPreference.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed here because changes made while paused reach no listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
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
        Preference preference = a(key);

        // Preferences that are not lists keep their summary unchanged.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Set summary to be the user-description for the selected value
            preference.a(listPreference.f());
        }
    }
}
