package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the subclass's layout, makes its toolbar the action bar,
 * tells it the toolbar colours once its views exist, and takes Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * String.valueOf turns a null title into the text "null" rather than failing.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(this.getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens that Up may go to, the first that exists wins. */
    public String[] getParentClassNamesArray() {
        // Empty by default: parentIntent then finds nothing, and Up falls through to the
        // superclass handling.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The toolbar colour (-1 for none) and the swatch colour (-1: derive from the toolbar theme). */
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchColor) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        // With the toolbar turned off or missing from the layout, no action bar is set and Up
        // stays off.
        final Toolbar toolbar = this.isToolbarEnabled() ? (Toolbar) this.findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            // getSupportActionBar is not null here, because a toolbar was just set as the action
            // bar.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(this.isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so that the views it inflated there get the colours.
        this.onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(final int resId) {
        this.setTitle(resId);
    }

    /** Adds the settings item, which opens PodcastPreferences, when showPreferences is true. */
    public boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean showPreferences) {
        if (showPreferences) {
            menu.add(R.string.options_menu_preferences).setIntent(new Intent(this, PodcastPreferences.class));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home (Up) item is handled here, and only when a parent screen resolves. Every
        // other item goes to the superclass.
        final Intent parent = item.getItemId() == android.R.id.home ? parentIntent(this) : null;
        if (parent == null) {
            return super.onOptionsItemSelected(item);
        }
        // CLEAR_TOP brings an existing parent instance to the front instead of stacking a new one.
        // This screen finishes so that Back does not return to it.
        this.startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        this.finish();
        return true;
    }

    /**
     * Returns the first listed parent class in this package that resolves to an activity. Returns
     * null for a plain Activity, or when no name resolves.
     */
    static Intent parentIntent(final Activity activity) {
        if (activity instanceof AndromoActivity) {
            for (final String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                final Intent intent = new Intent().setClassName(activity, className);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent that Up can go to. */
    public static class ParentNavHelper {
        /**
         * navigationStyle is not used. Reachability depends only on whether a parent intent
         * resolves.
         */
        public boolean isReachable(final Activity activity, final String navigationStyle) {
            return parentIntent(activity) != null;
        }
    }
}
