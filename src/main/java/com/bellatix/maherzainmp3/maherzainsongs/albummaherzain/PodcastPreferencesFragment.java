package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public final void a() {
    // This cannot run before the preference manager exists, which onCreate sets up.
    if (a_4 == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    final PreferenceScreen newScreen =
        a_4.a(d_3, a_4.c);
    // swap in the new screen if it differs from the current one
    final boolean result;
    // When the screen is the same object nothing is rebound or posted.
    if (newScreen != a_4.c) {
      if (a_4.c != null) {
        a_4.c.l();
      }
      a_4.c = newScreen;
      result = true;
    } else {
      result = false;
    }
    if (result && newScreen != null) {
      b = true;
      if (c_3) {
        // Posting at most one message 1 avoids queueing duplicate bind requests.
        if (!e.hasMessages(1)) {
          e.obtainMessage(1).sendToTarget();
        }
      }
    }
    // The cast assumes the DEFAULT_PLAY_MODE preference is a ListPreference; onResume uses this
    // field and fails if it is null.
    playModePreference = ((ListPreference) a_4.c
        .b("DEFAULT_PLAY_MODE"));
  }

  @Override
  public void onPause() {
    // The listener is registered only while the fragment is resumed, so changes made while paused
    // fire no callbacks.
    super.onPause();
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPref != null) {
      sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The summary is refreshed on resume because changes made while paused were not heard.
    playModePreference.a((CharSequence) playModePreference.f().toString());

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPref != null) {
      sharedPref.registerOnSharedPreferenceChangeListener(this);
    }
  }

  // every time when a change happens we update summaryText as its value
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPref, String keyPrefChanged) {
    Preference preference = a(keyPrefChanged);
    // Only list preferences get their summary updated; other keys, and keys with no preference,
    // are ignored.
    if (preference instanceof ListPreference) {
      preference.a(((ListPreference) preference).f());
    }
  }
}
