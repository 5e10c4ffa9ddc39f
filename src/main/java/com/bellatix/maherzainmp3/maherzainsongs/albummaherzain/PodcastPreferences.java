/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up button. It also
 * offers a static read of the saved default play mode.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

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

  public static PlayerType getDefaultPlayMode(Context context) {
    // STREAM is used when no default preferences exist or no value was saved. A saved string that
    // isn't a PlayerType constant makes valueOf throw.
    PlayerType playMode = PlayerType.STREAM;
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    if (sharedPref != null) {
      playMode = PlayerType.valueOf(sharedPref.getString("DEFAULT_PLAY_MODE",
          PlayerType.STREAM.name()));
    }
    return playMode;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);
    // replace puts a fresh fragment into podcast_pref_content each time onCreate runs, including
    // recreation.
    getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
        new PodcastPreferencesFragment()).commit();
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    // The action bar is configured only if one exists, whether it comes from the toolbar or the
    // theme.
    ActionBar actionbar = getSupportActionBar();
    if (actionbar != null) {
      actionbar.setDisplayShowHomeEnabled(true);
      actionbar.setDisplayUseLogoEnabled(false);
      actionbar.setDisplayShowTitleEnabled(true);
      actionbar.setDisplayHomeAsUpEnabled(true);
      actionbar.setHomeButtonEnabled(true);
      actionbar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Up only finishes this screen; the item is still passed to the superclass.
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Tells AdHelper that this activity has stopped.
    AdHelper.onActivityStop(this);
  }
}
