/*
 * Checks the play-mode preference end to end with Robolectric. The first test covers the static
 * default when nothing is stored, a stored value shown as the list preference's summary, and a
 * choice made in its dialog that is saved and read back through the same static getter. It also
 * checks that the toolbar home button finishes the screen. The second test follows the launcher's
 * toolbar menu to the settings screen. The preference is written before setupActivity so that the
 * fragment sees it when it first binds.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

  @Test
  public void playModeChoiceIsShownSavedAndReadBack() {
    // Nothing saved yet: STREAM.
    assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    // commit() writes synchronously, so the value is in place before the activity below inflates
    // its preference fragment and computes the summary.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();

    final PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
    assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle().toString());
    // The preference is looked up in the fragment hosted in R.id.podcast_pref_content under the
    // same key the test wrote, so its summary reflects the stored DOWNLOAD_AND_PLAY.
    final ListPreference playMode = (ListPreference) ((PodcastPreferencesFragment) activity.getSupportFragmentManager()
        .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
    assertEquals("Download and play", playMode.getSummary().toString());

    // Pick the first entry in the list dialog.
    playMode.performClick();
    // Idling the main looper lets the list dialog show before it is fetched; the second idle lets
    // the click's effects run before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    shadowOf(Looper.getMainLooper()).idle();
    // Position 0 is expected to map to STREAM, both in storage and in the summary text.
    assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
    assertEquals("Stream", playMode.getSummary().toString());

    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void launcherMenuOpensTheSettingsScreen() {
    final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    assertEquals(activity.getString(R.string.options_menu_preferences), menu.getItem(0).getTitle().toString());
    menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
    final Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());
    // resolveActivity returns non-null only if the package manager can match the intent, so the
    // settings screen must be declared for the app.
    assertNotNull(next.resolveActivity(activity.getPackageManager()));
  }
}
