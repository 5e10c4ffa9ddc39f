/*
 * Has no assertions: it prints a title line starting with "== " and then each album list entry,
 * indented by two spaces, to standard output.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches the launcher in Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // setupActivity takes the activity through create, start and resume, so its views exist
        // before they are looked up.
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        final ListView albums = (ListView) activity.findViewById(R.id.album_list);
        for (int i = 0; i < albums.getCount(); i++) {
            // Each entry prints through its own toString.
            System.out.println("  " + albums.getItemAtPosition(i));
        }
    }
}
