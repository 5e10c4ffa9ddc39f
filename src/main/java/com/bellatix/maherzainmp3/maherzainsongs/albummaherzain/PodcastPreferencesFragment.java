/*
 * Preference screen built from podcast_preferences that shows each list preference's chosen entry
 * as its summary. The change listener is added in onResume and removed in onPause, so summaries
 * update only while the screen is in front. onResume also sets the play-mode summary directly,
 * which picks up any change made while paused.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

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
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);
    playModePreference = ((ListPreference) getPreferenceScreen()
        .findPreference("DEFAULT_PLAY_MODE"));
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPref != null) {
      sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Requires the stored value to match an entry, since getEntry returns null otherwise and
    // toString then throws.
    playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPref != null) {
      sharedPref.registerOnSharedPreferenceChangeListener(this);
    }
  }

  // every time when a change happens we update summaryText as its value
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPref, String keyPrefChanged) {
    // A key not on this screen gives null, which fails the instanceof check and is skipped.
    Preference preference = findPreference(keyPrefChanged);
    if (preference instanceof ListPreference) {
      preference.setSummary(((ListPreference) preference).getEntry());
    }
  }
}
