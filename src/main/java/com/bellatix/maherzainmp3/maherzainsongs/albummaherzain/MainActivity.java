/*
 * Shows the album screens named in R.array.album_activities as a list titled by each screen's
 * activity label, and opens the screen whose row is tapped. The class names are kept in list
 * order, so a tapped position maps straight back to its class.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The launcher: lists the album screens of R.array.album_activities by title and opens the one tapped. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Same order as the list rows: row i opens albumClassNames[i].
     */
    private String[] albumClassNames;

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.main_activity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.albumClassNames = this.getResources().getStringArray(R.array.album_activities);
        final PackageManager packageManager = this.getPackageManager();
        final List<CharSequence> titles = new ArrayList<>();
        for (final String className : this.albumClassNames) {
            // Each name must resolve to an activity of this package; its label becomes the row
            // title.
            titles.add(new Intent().setClassName(this, className).resolveActivityInfo(packageManager, 0).loadLabel(packageManager));
        }
        final ListView albumList = (ListView) this.findViewById(R.id.album_list);
        albumList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        albumList.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(this.getMenuInflater(), menu, true);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The position indexes the names directly, since the titles were built from them in the
        // same order.
        this.startActivity(new Intent().setClassName(this, this.albumClassNames[position]));
    }
}
