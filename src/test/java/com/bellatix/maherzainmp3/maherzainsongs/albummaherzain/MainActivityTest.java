/*
 * Launches MainActivity under Robolectric and checks three things. The action bar title is the app
 * name. The album list has one row per entry of the album_activities array. Parent navigation
 * finds nothing reachable from it.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheAlbumScreens() {
        // setupActivity takes the activity through its start-up lifecycle to visible, so the
        // list's adapter is in place before its count is read.
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        final ListView albums = (ListView) activity.findViewById(R.id.album_list);
        assertEquals(activity.getResources().getStringArray(R.array.album_activities).length, albums.getCount());
        // The launcher is the top screen: no Up.
        assertFalse(new AndromoActivity.ParentNavHelper().isReachable(activity, "material"));
    }
}
