/*
 * Runs a screen that lists the tracks of a playlist and controls their playback. It builds the
 * Playlist from resource arrays, or asks Audio236376_PlaylistManager to load or expand it, and
 * shows it in a RecyclerView through PlaylistAdapter. Taps, context-menu picks and control buttons
 * become intents for AudioService, the audio cache service, the playlist manager and
 * SetRingtoneService. onStart binds AudioService and registers three broadcast receivers, and
 * onStop undoes both, so any work that needs the service waits for the connection callback. That
 * callback adopts the service's matching playlist and refreshes the seek bar and mode indicators.
 * Shuffle and repeat choices persist in a shared preferences file and are copied onto both the
 * local and the service playlist.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.CacheItem.CacheState;
import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.AdvanceMode;
import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.ExpandMode;
import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.PlaylistBuilder;
import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.RepeatMode;
import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen that lists the tracks of this playlist.
 */
public class Audio236376
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Reset in every onStart from PodcastPreferences.getDefaultPlayMode; the player-type extras on
     * the intents built here carry the literal 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Permission request codes: ensureStorageAccess passes them to requestPermissions, and
     * onRequestPermissionsResult and ensureStorageAccess map each one to a RingtoneManager type
     * (ringtone, notification, alarm).
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Marks that no color was supplied; applyToolbarColors and onToolbarSwatchReady test against
     * it, so a real color whose int value is -1 is read as absent.
     */
    private static final int NO_COLOR = -1;

    /**
     * Starting value for both tints until applyToolbarColors assigns theme-derived colors.
     */
    private static final int DEFAULT_TINT = -536870913; // 0xDFFFFFFF

    /**
     * Carry a sound request across the settings screen, the rationale dialog and the permission
     * callback. The code is a REQUEST_* value and the type is the playlist position of the chosen
     * track. -1 in either means nothing is pending, and every denial, cancel or finished result
     * resets both.
     */
    private int permRequestCode = -1;
    private int permRequestType = -1;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen is reachable
     * under the "material" theme.
     */
    private static ParentNavHelper themeHelper = new ParentNavHelper();
    private int toolbarColor;
    /**
     * Set true when the framework asks to retain a non-configuration instance, and reset to false
     * in onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * May be null until onCreate builds it or the playlist manager delivers one. It is replaced by
     * the service's instance on connect when both describe the same list, and by the manager's
     * instance on each load or expand broadcast.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * Held only when onCreateOptionsMenu kept the refresh item; showRefreshAction and
     * hideRefreshAction swap its progress view, and null makes showRefreshAction defer through
     * progressPending.
     */
    private MenuItem refreshMenuItem;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored across recreation and compared with the no_track placeholder when playback stops.
     */
    private String statusText;

    /**
     * serviceBound follows the connection callbacks. bindRequested is set before bindService, so
     * onStart does not bind twice while a connection is pending, and onStop unbinds even if the
     * connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * Taken from the binder's weak reference on connect and cleared in onDestroy; every use checks
     * it for null, because clicks and broadcasts can arrive before the connection.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * One Toast reused by showToast, so quick mode changes replace the visible text instead of
     * queuing a new toast each time.
     */
    private Toast toast = null;

    /**
     * Gate the context-menu entries and the share item in the options menu; all start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Cancelled and dropped in onStop, so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    private View trackInfoView;
    /**
     * Filled with ThemeColors.getDefault in onCreate when still NO_COLOR; its only use here is
     * ThemeColors.getLabel for the fallback share text.
     */
    int accentColor = NO_COLOR;
    private int activeTint = DEFAULT_TINT; // in case it doesn't get set
    private int inactiveTint = DEFAULT_TINT; // in case it doesn't get set

    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures it and
     * onCreate restores it, onPrepareDialog applies it after layout, and showTrackInfo resets it
     * to 0 for new info.
     */
    int trackInfoScrollY;

    private boolean blinkVisible = false;
    /**
     * Each run shows the current-time view when blinkVisible is true and hides it when false, then
     * flips the flag, so starting from false the first run hides the time. startBlink and
     * stopBlink start and stop the helper.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            // The view is looked up lazily by setCurrentTime, so nothing blinks before the first
            // time update has found it.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Text for each section of the track-info dialog. applyTrackInfo fills them and
     * onPrepareDialog reads them, and a null or empty value hides that section's heading, line and
     * text together. All are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means the progress dialog is, or should be,
     * showing, and it is saved so onPrepareDialog can restart the lookup after a recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml to decide whether a live stream needs a fresh remote lookup; volatile
     * makes a write from another thread visible to the UI thread.
     */
    volatile String lastHtml;

    /**
     * True when the track resources must be expanded by the playlist manager. It selects the
     * loading path in onCreate, whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;

    private static boolean firstRun = true;
    /**
     * needRefresh keeps the refresh item in the options menu. refreshPending makes refreshList or
     * the service connection start track 0. progressPending records a spinner request made before
     * the refresh item existed.
     */
    private boolean needRefresh;
    private boolean refreshPending;
    private boolean progressPending;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread,
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * True from the moment showTrackInfo opens the info dialog until the user dismisses it; saved
     * so a recreation reopens the dialog with the same fields.
     */
    boolean showingTrackInfo;

    /**
     * Adds the track-specific entries to the context menu of the track at {@code extra}.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int extra)
    {
        // An invalid index leaves the menu empty. The group id set below encodes the action and
        // the item id carries the position, and onContextItemSelected reads both back.
        if (playlist == null || !playlist.isValidIndex(extra))
            return;

        AudioItem item = playlist.getItem(extra);
        // The track-info entry is offered only when an item exists; otherwise a generic header is
        // shown and only the sound and share entries may follow.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, extra, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; a device reporting PHONE_TYPE_NONE is offered
        // only notification, alarm and share.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, extra, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, extra, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, extra, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, extra, 0, R.string.audio_context_menu_share);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 when a row is no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so the answer is true and
        // the flow goes straight to the storage check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio236376_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of possible parent screens, read from a resource array for the base class's up
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent is reachable under the "material" theme key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Back from the system write-settings screen. If the grant is still missing, the pending
        // request is dropped. If it was granted and a request is stored, the flow continues to the
        // storage-permission step with the stored code and position.
        if (requestCode == ACTIVITY_REQUEST_CODE_WRITE_SETTINGS)
        {
            if (!canWriteSettings())
            {
                permRequestCode = -1;
                permRequestType = -1;
            }
            else if (permRequestCode != -1 && permRequestType != -1)
            {
                ensureStorageAccess(permRequestCode, permRequestType);
            }
        }

        // Forwarded after handling, so the base class also sees this result and any other request
        // codes.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the view id; a null view does nothing.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service before the intent, so the service plays
            // this list even if it held another one.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track index travels in this extra; with no playlist it falls back to 0.
                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is already playing this list, it moves the cursor itself. Otherwise
            // only the local cursor moves and the list is redrawn to show the new current row,
            // with no playback. isPlayingCurrentPlaylist is true only when audioService is
            // non-null.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Moves the local cursor back and redraws the list, without starting playback.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as prev: the service advances when it plays this list, otherwise the
            // local cursor advances with AdvanceMode.MANUAL.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off. The
            // toast text reports the new state.
            ShuffleMode mode = loadShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }
            else {
                setShuffleMode(
                        ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows a toast for
            // each step.
            RepeatMode mode = loadRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Reverses onCreateItemContextMenu: the item id is the row position and the group id the
        // action. Groups without a case here, and invalid positions, go to the base class.
        boolean handled = true;
        int pos = item.getItemId();
        // AdapterView.INVALID_POSITION is -1.
        if (pos != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound takes two grants. With write-settings access, the
                        // storage check runs at once; without it, the user is first sent to the
                        // system settings page, and onActivityResult resumes from there.
                        if (canWriteSettings()) {
                            ensureStorageAccess(REQUEST_RINGTONE, pos);
                        }
                        else {
                            ensureWriteSettingsAccess(REQUEST_RINGTONE, pos);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAccess(REQUEST_NOTIFICATION, pos);
                        }
                        else {
                            ensureWriteSettingsAccess(REQUEST_NOTIFICATION, pos);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAccess(REQUEST_ALARM, pos);
                        }
                        else {
                            ensureWriteSettingsAccess(REQUEST_ALARM, pos);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent intent = null;
                        // Share sends a plain-text ACTION_SEND built from the chosen item. A
                        // missing playlist or item shows an error toast instead, and no intent is
                        // started.
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(pos);
                            if (ai != null) {
                                // describeItem returns its text already wrapped in the
                                // listening_to string; the fallback below uses the accent color's
                                // label when that result is empty.
                                String s = describeItem(ai);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // for that dialog starts the actual lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(pos);
                        // Downloads only items that are cacheable and not live. A bound cache
                        // service is called directly; otherwise a DOWNLOAD intent starts the
                        // service with the URI and autoplay set to true.
                        if (ai != null && ai.isCacheable() && !ai.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(pos);
                        // Same as download-and-play, with autoplay false in both the direct call's
                        // third argument and the intent extra.
                        if (ai != null && ai.isCacheable() && !ai.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(pos);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the track at the chosen position.
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop apply only when the service holds this list and the chosen
                    // row is its current track, so a menu on another row cannot pause unrelated
                    // playback. Autoplay is turned off before the intent is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // reset position
                    // Rewinds the playing track to 0 when it is the chosen row of this list, and
                    // zeroes the cached size for the URI when a cache service is bound. The list
                    // is redrawn only when one of these ran.
                    if (audioService != null && playlist != null) {
                        boolean cacheResetNeeded;
                        boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                        if (playingThisList && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(pos);
                                cacheService.setSize(url, 0);
                            }

                            cacheResetNeeded = true;
                        }
                        else if (cacheService != null) {
                            String url = playlist.getUri(pos);
                            cacheService.setSize(url, 0);

                            cacheResetNeeded = true;
                        }
                        else {
                            cacheResetNeeded = false;
                        }

                        if (cacheResetNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete
                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent that starts the cache service when it is not bound.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(pos);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.delete(ai.uri);
                            }
                            else {
                                Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DELETE", null, getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups fall through to the base class.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio236376_activity_title);

        // Inflates the transport-control layout into the stub. NO_ID keeps the inflated root's own
        // id instead of giving it the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and kept, and each listener is attached only when its
        // view exists in the layout.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler. setHasFixedSize tells it that adapter
        // changes do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == NO_COLOR) {
            accentColor = ThemeColors.getDefault(this);
        }

        // Set when a lookup was pending or the info dialog was showing, so the load below asks for
        // a fresh playlist instead of an older saved one.
        boolean trackInfoStillGettingOrLoading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(INSTANCE_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            trackInfoStillGettingOrLoading = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;
        // When the manager is already loading, as after a rotation, no second load is started.
        // Only a fresh start recomputes whether the list is expandable.
        if (Audio236376_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio236376_track_types, R.array.Audio236376_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner when the running job is an expansion; if the menu item is not
            // built yet, showRefreshAction defers it.
            if (Audio236376_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio236376_track_types, R.array.Audio236376_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis;
                // The maximum age is 0 while track info was open or being fetched, and otherwise
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || trackInfoStillGettingOrLoading) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 24 * 60 * 60 * 1000L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A plain list is built straight from the resource arrays, with the saved modes,
                // and shown at once. The id matches the one expandPlaylist uses.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Audio236376/playlist_719276_613285_236376";
                builder = builder.withResources(
                        this,
                        R.array.Audio236376_track_files,
                        R.array.Audio236376_track_titles,
                        R.array.Audio236376_track_descriptions,
                        R.array.Audio236376_track_types
                );
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // Let the user change the media volume when this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attaches ads to the content's ad container, records the display rotation, and tints the
        // controls from the toolbar theme until a swatch color arrives in onToolbarSwatchReady.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(NO_COLOR);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the two managed dialogs used for track info; other ids go to the base class.
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and clears the pending item,
                // so a recreation does not restart it. Removing the dialog makes the next
                // showDialog build a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO); // want to show only one box at a time
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, share becomes a permanent action-bar item with a share icon;
        // otherwise it is removed from the menu.
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh is possible. A spinner requested before the
        // menu existed is applied now that the item is known.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any lookup and clears the pending item, so a result cannot reach this finished
        // screen, and drops the service reference.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // done=false hands the item on to the base class.
        boolean done = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";

                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // and appends the URI when the item shows it. Next comes the local current item,
                // then the accent color's label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // Saves the scroll position and player state before asking the manager to
                // re-expand the list.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items set done=false after switching, so the base class still
                // receives the selection.
                setShuffleMode(
                        ShuffleMode.SHUFFLE,
                        null
                );
                done = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        ShuffleMode.SEQUENTIAL,
                        null
                );
                done = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat items do nothing here and pass on to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.OFF,
                            null
                    );
                }
                else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            null
                    );
                }
                else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            null
                    );
                }
                else {
                    done = false;
                }
                break;

            case R.id.goto_current_track:
                // This item reports that there is no current track to jump to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                done = false;
                break;
        }

        if (!done) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position, player state and current index each time the screen leaves
        // the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing of a managed dialog. For the info dialog it refreshes every
        // section from the trackInfo fields; for the progress dialog it starts the lookup.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // When the flag is false or the view was never inflated, the dialog is left as it was.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream statistics and description follow one pattern:
                // heading, separator line and text are shown together when the value is non-empty
                // and hidden together otherwise.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scroller = scrollView;
                            // Posted so the scroll runs after the dialog has laid out the text;
                            // before layout there is no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get a remote lookup only when the URI differs from lastHtml;
                // otherwise a fallback runnable is posted.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask.PlaylistListener listener = new TrackInfoFetchListener(this, item);

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else if (handler != null) {
                        handler.post(new TrackInfoFallbackRunnable(this, item));
                    }
                }
                else { // not a live stream
                    // Stored items are read locally. Assets go through an AssetInfoTask on an
                    // opened file descriptor, and anything else goes through a CacheTrackInfoTask
                    // on the URI.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            // The playlist's folder prefixes the asset name: folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3". A null or empty folder uses the uri
                            // alone.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the lookup is abandoned and an
                            // error runnable is posted to the UI thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    }
                    else {
                        CacheTrackInfoTask task = new CacheTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else if (handler != null) {
                // Nothing to fetch, for example after a recreation without a saved item. The
                // dialog is removed from a posted runnable, after the current showDialog call
                // finishes.
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu sub;

        // Checks the submenu entry that matches the stored shuffle mode, then the one for the
        // stored repeat mode; an unlisted repeat mode checks off.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                ShuffleMode mode = loadShuffleMode();
                MenuItem child = sub.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                RepeatMode mode = loadRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem child = sub.findItem(id);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                // An interrupted request delivers empty arrays, so the length check treats it as a
                // denial. On a grant, the stored position is used to set the matching sound type.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the outcome, including codes passed to the base class, so a stale
        // request cannot be resumed later.
        permRequestCode = -1;
        permRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expandable list reopens according to the manager's last status. EXPANDED expands
        // again, SAVED reloads with a one-day maximum age, and any other status leaves the list as
        // it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio236376_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when present, so a restore reads null and starts no
        // lookup.
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(INSTANCE_LAST_BAD7_HTML, lastHtml);
        savedInstanceState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise no key
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed each time the screen becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the service if needed. The flags stop a second bind while one
        // is pending, and onServiceConnected delivers the service reference.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and nulled in onStop, so the next onStart
        // registers it again. CATEGORY_DEFAULT is added to each filter.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a first start the service is usually not bound yet, so the seek bar stays disabled
        // until the connection calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The blink stops with the screen; on its return, a paused player starts it again.
        stopBlink();

        // An expandable list is handed to the manager for saving unless a save is already running.
        if (playlistExpandable && !Audio236376_PlaylistManager.isSaving(this))
        {
            savePlaylistToService();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only after a bind request, and resets both flags so onStart binds again.
        // audioService itself is kept until onDestroy.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next updateSeekBar look them up again and rewrite
        // the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred spinner request, because the menu item may not survive.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int foregroundColor)
    {
        // A real swatch color paints the control strip's background. The foreground color then
        // retints the controls, and NO_COLOR makes applyToolbarColors fall back to the toolbar
        // theme.
        if (color != NO_COLOR) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over the playlist that brings the cache service's entries in line with the
     * files on disk and with the service's playback state. It returns a Boolean saying whether the
     * list must be redrawn, which onPostExecute acts on.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio236376 activity;

        private boolean isCached(String url) {
            // True only with a bound cache service, a non-empty url and an existing file at the
            // service's path for it.
            return activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists();
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean refresh;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // autoDelete holds CachePolicy.isCacheEnabled() and autoDownload holds
                // CachePolicy.isAutoDownloadEnabled().
                boolean autoDelete = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                AudioItem currentItem;
                int count;

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playingThisPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays a different list, an empty item is compared, so
                        // no row counts as current.
                        currentItem = AudioItem.empty();
                    }

                    String url;
                    count = activity.playlist.size();
                    refresh = false;
                    // The loop stops early once the task is cancelled; each change to an entry
                    // sets refresh.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null)
                        {
                            url = ai.uri;
                            boolean isCurrentItem = ai.isSameTrack(currentItem);

                            if (activity.cacheService.contains(url))
                            {
                                CacheItem ci = activity.cacheService.getItem(url);
                                // A complete entry is reset to incomplete, unless the cache is
                                // enabled and the file still exists.
                                if (ci.complete)
                                {
                                    if (!autoDelete || !isCached(url))
                                    {
                                        activity.cacheService.setComplete(url, false);
                                        refresh = true;
                                    }
                                }

                                CacheState status = ci.state;
                                // Queued entries start downloading when auto-download is on, but
                                // only for cacheable, non-live items.
                                if (autoDownload && status == CacheState.QUEUED)
                                {
                                    if (ai.isCacheable() && !ai.type.isLive())
                                    {
                                        activity.cacheService.download(ai.uri, false, false);
                                    }
                                }
                                else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.setStatus(url, CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry unchanged.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                    refresh = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the completeness check runs; playback states
                    // are left untouched.
                    String url;
                    count = activity.playlist.size();
                    refresh = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null)
                        {
                            url = ai.uri;
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.complete)
                                {
                                    if (!autoDelete || !isCached(url))
                                    {
                                        activity.cacheService.setComplete(url, false);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cache = activity.cacheService;
                }
                // With no playlist or no cache service, there is nothing to reconcile and no
                // redraw.
                refresh = false;
            }

            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // A cancelled task, or a pass that changed nothing, leaves the list alone.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void ensureWriteSettingsAccess(int requestCode, int requestType)
    {
        // Stores the request, then asks before opening the system page. OK opens the
        // write-settings screen for this package, and onActivityResult resumes from there. Cancel
        // or back drops the request.
        permRequestCode = requestCode;
        permRequestType = requestType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permRequestCode = -1;
                                permRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permRequestCode = -1;
                        permRequestType = -1;
                    }
                }
        );
    }

    private void ensureStorageAccess(final int requestCode, int requestType)
    {
        // The request is stored first, because both the rationale dialog and the permission
        // callback read it back from these fields.
        permRequestCode = requestCode;
        permRequestType = requestType;

        int permissionCheck;
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The framework reports that a rationale should be shown after an earlier denial; the
            // explanation comes first, and OK then requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, not the parameter, so the code is
                                        // whatever is pending at click time.
                                        ActivityCompat.requestPermissions(
                                            Audio236376.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permRequestCode = -1;
                                        permRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permRequestCode = -1;
                                permRequestType = -1;
                            }
                        }
                );
            }
            else
            {
                // No rationale needed: the system prompt appears and the result arrives in
                // onRequestPermissionsResult under this REQUEST_* code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Already granted: the sound is set at once, and the pending request is cleared.
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                    setRingtone(permRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(permRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(permRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permRequestCode = -1;
            permRequestType = -1;
        }
    }

    private static String getEventName()
    {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Every caller in this class passes one of the three RingtoneManager types handled
                // above.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private String describeItem(AudioItem item)
    {
        // Builds the share text. A track with no title uses its URI, or an empty string when that
        // is missing too. A titled track gets its non-empty album, artist and year in parentheses,
        // plus its URI when the item shows it. The result is always wrapped in the listening_to
        // string.
        String desc = "";

        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() == 0)
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    desc = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Title "Song" with album "A" and year "2010" gives "Song (A, 2010)". Artist "B"
                // with year "2010" and no album gives "Song (B, 2010)". With no extras the result
                // is "Song".
                if (hasAlbum || hasArtist || hasYear)
                {
                    desc = title + " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                else {
                    desc = title;
                }

                if (item.showsUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }

                    desc += item.uri;
                }
            }
        }

        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    private void applyRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
            // in the active tint, and ALL_TRACKS the plain icon in the active tint. Anything else
            // is drawn like OFF.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                            activeTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                            activeTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter, with this screen as click and context-menu listener;
        // later calls only hand the adapter the current playlist.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio236376
            ));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first visible row saved by savePlaylistState in the activity's own
            // preferences; 0 when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (refreshPending) {
            if (playlist != null && audioService != null) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different list. The flag is cleared only once both playlist
                // and service exist, so it waits for the connection.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisList) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private RepeatMode loadRepeatMode()
    {
        RepeatMode mode = null;

        // Reads the stored name from the shared mode preferences, defaulting to OFF. valueOf
        // throws on a name that is not a RepeatMode constant.
        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // The playlist, then the service, then OFF are consulted only when the lookup above
        // produced no mode.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private ShuffleMode loadShuffleMode()
    {
        ShuffleMode mode = null;

        // Same scheme as loadRepeatMode under PREFS_PLAYLIST_MODE, with SEQUENTIAL as the default.
        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example in an empty list, and is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // Uses the activity's private preferences, separate from the shared file that holds
            // shuffle and repeat. commit writes synchronously before returning.
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTime(String value)
    {
        // The time views are found on first use and kept; a missing view makes the call a no-op.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    private void applyShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Shuffle on only retints, keeping the drawable already set.
                    shuffleIndicator.setColorFilter(
                            activeTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hides the refresh action.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            // Removing the action view puts the plain refresh icon back, and the deferred request
            // is cleared as well.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up on every call, since onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service holds this list; otherwise it is disabled
            // and the buttons keep their state.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no title view is cached, that is on first
                    // use and after playTrack or onStop cleared it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 from the service means the position or duration is unknown, and shows as
                    // "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // While playing, seekUpdater runs in 1000 ms and keeps rescheduling itself
                        // as long as playback continues.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek. The check is repeated at drag time, because
                        // the service may have moved to another list since the bar was enabled.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // ignored
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // ignored
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file if it is no older than maxAgeMillis. The
        // result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
        // triggers an expansion.
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.action.LOAD", null, this, Audio236376_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236376_playlist.json");
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when either the service or the playlist is missing.
        return !(audioService == null || playlist == null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int position)
    {
        if (playlist != null) {
            // The local cursor moves even without a service. Playback starts only when the adapter
            // has an item at that position and the service is connected.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service reads the track index from this extra. startIndex = 0 above does not
            // select the track.
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar write the new track's
            // title.
            trackTitleView = null;
            // When the service is not bound, the play intent also serves as the bind intent, and
            // the seek bar waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // Records the text even when the title view is missing, so it is saved and shown once the
        // view exists.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Submits a request to expand the playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio236376_PlaylistManager.class);

        // The manager receives an empty playlist carrying the same id and modes as the one
        // onCreate builds. The intent adds the resource array ids, and the manager fills the list
        // from them.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio236376/playlist_719276_613285_236376";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio236376_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236376_track_files);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236376_track_titles);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236376_track_descriptions);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236376_track_types);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236376_playlist.json");
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler sends no
        // save of its own.
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void savePlaylistToService() {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.action.SAVE", null, this, Audio236376_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236376_playlist.json");

        // The SAVE intent carries only the file name, so the list to save is handed over through
        // the manager's static setter before the service starts.
        Audio236376_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows the refresh progress on the refresh item, or remembers to do so once the item exists.
     */
    private void showRefreshAction()
    {
        // Without a menu item yet, the request is remembered and applied in onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps pointing at the old instance.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds a weak reference to the service.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused player shows a blinking time from the moment the screen reconnects.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list describing the same playlist replaces the local one, so
                // both share one cursor and state. A missing or empty service list is given the
                // local one. A different non-empty list is left in place.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending start plays track 0 as soon as the service is available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            refreshModes();
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // On connect, the cache service is asked to load this screen's cache file.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio236376_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // A disconnect clears the bound flag and the loader reference.
            playlistLoader = null;
        }
    };

    private void refreshModes() {
        // Redraws both indicators from the stored modes.
        applyShuffleIndicator(loadShuffleMode());
        applyRepeatIndicator(loadRepeatMode());
    }

    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules every 1000 ms while the service reports playing. A -1 position is passed
            // to the bar, which clamps it to its minimum, and the time reads "0:00".
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    private void startBlink()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    private void stopBlink()
    {
        // Restores visibility, because the blink may have stopped while the time was hidden.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNewHtml(String newHtml)
    {
        // Null is never new; any other value is new unless it equals lastHtml.
        return newHtml != null && !newHtml.equals(lastHtml);
    }

    private void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // The lookup is over, so the task and pending item are cleared at once. The dialog work is
        // posted to the UI thread's handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog goes first, then the fields are filled and the flag set,
                    // because onPrepareDialog fills the info dialog only while showingTrackInfo is
                    // true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO); // want to show only one box at a time
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The track-info helpers hand a stream's statistics on through this. */
    static void showTrackInfo(final Audio236376 activity, final AudioItem item, final LoadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    /** The lookup has ended: nothing is pending, so a rotation does not start it again. */
    static void clearTrackInfoDialog(final Audio236376 activity)
    {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /** New track info opens scrolled to the top. */
    static void refreshTrackInfoViews(final Audio236376 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /** Nothing to do before the box opens: onPrepareDialog fills its views from the fields. */
    static void prepareTrackInfoDialog(final Audio236376 activity)
    {
    }

    private void applyTrackInfo(AudioItem item, LoadResult result)
    {
        // Stream statistics are used when the result is non-null and is not the shared empty
        // instance, compared by reference.
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // Title "Radio" and song "X" give "Radio", a blank line, then "X"; an empty song
                // title leaves just the item title.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            StringBuilder shoutcastText = new StringBuilder();
            // Builds the statistics block: online or offline from serverStatus, then current and
            // unique listeners, peak, maximum and bitrate, one per line.
            if (result.serverStatus != 0) {
                shoutcastText.append(getString(R.string.metadata_status_online));
            }
            else {
                shoutcastText.append(getString(R.string.metadata_status_offline));
            }
            shoutcastText.append(lineSeparator);
            shoutcastText.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            shoutcastText.append(lineSeparator);
            shoutcastText.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            shoutcastText.append(lineSeparator);
            shoutcastText.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            shoutcastText.append(lineSeparator);
            shoutcastText.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = shoutcastText.toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared so their sections hide, and the description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void applyToolbarColors(int defaultTint)
    {
        // NO_COLOR takes the primary color of the toolbar theme; a theme id of 0 means the
        // attribute is not set, and activeTint keeps its previous value.
        if (defaultTint == NO_COLOR) {
            // Take the primary color of the toolbar theme.
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        }
        else {
            activeTint = defaultTint;
        }

        // The inactive tint starts equal to the active one, and becomes the theme's secondary
        // color when the toolbar theme resolves, with the active tint passed along.
        inactiveTint = activeTint;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, id), activeTint);
        }

        ImageView button;
        TextView text;

        // Transport buttons and time texts take the active tint; the shuffle and repeat indicators
        // take the inactive tint until refreshModes tints them for their modes.
        button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeTint);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeTint);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this list.
            if (isPlayingCurrentPlaylist()) {
                if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.STATE");
                    intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
                    // The state arrives by name; valueOf throws when the extra is missing or names
                    // no PlayerState constant.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        case Preparing:
                            // Preparing shows the new title and the pause button, stops the blink
                            // and rewinds the bar and time to 0.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();

                            // A stop blanks the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row markers follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position arrives in the broadcast and defaults to 0 when missing.
                        int position = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. A non-empty text is blanked
                    // when the service is stopped and the title is not already the placeholder, so
                    // a stopped player does not show a stale track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                }
                else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous local one. A service without a list counts as playing
                // this one.
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio236376_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    // The loaded list takes the stored modes and is merged with the service's
                    // state. It is then shown and sent back to the manager for saving.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshList();
                    refreshModes();
                    savePlaylistToService();

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused player resumes its blink once the new list is in place.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file: the list is rebuilt by expansion instead.
                expandPlaylist();
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, but with no save request, since the expand intent
                // already asked the manager to save. The spinner is hidden at the end.
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio236376_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshList();
                    refreshModes();

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing so far
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // A status name that is not a PlaylistStatus constant reads as UNKNOWN.
                    PlaylistStatus status = PlaylistStatus.named(statusName);
                    switch (status)
                    {
                        // Only an expansion error hides the spinner; other statuses are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void setRingtone(int localPos, int ringtoneType) {
        // Requires mounted external storage. The playlist field is read once into a local, and the
        // position must be valid.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            Playlist playlistCopy = playlist;

            if (playlistCopy != null) {
                if (playlistCopy.isValidIndex(localPos)) {
                    item = playlistCopy.getItem(localPos);
                }

                if (item != null) {
                    // Live streams cannot become sounds. A ringtone also needs telephony, while
                    // notification and alarm sounds do not.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type; its results come back as broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_FOLDER", playlistCopy.folder);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void resetSeekBar()
    {
        // Looked up again when onStop has dropped the cached bar.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // When showPlay is true (playing, with this list in the service), the play button is
        // hidden and the pause button shown; otherwise the reverse.
        boolean showPlay = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers back presses and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private void setShuffleMode(ShuffleMode mode, String message)
    {
        // Shuffle mode is set on the local list, which is shuffled when the mode is SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or the two
                // orders differ. When the service already shares the local instance, it was
                // reordered above, and this avoids a second shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        applyShuffleIndicator(mode);

        // Persisted under PREFS_PLAYLIST_MODE, where loadShuffleMode reads it back; the menu path
        // passes a null message and shows no toast.
        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created on first use with empty text, then reused with new text for
            // each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // The new mode goes to the service, the local list and the indicator, and is persisted
        // under "REPEAT_MODE" for loadRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        applyRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void mergePlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign p to the playlist field first, so this compares the
                // service's list with p itself. A service list for a different playlist returns
                // early and keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(p)) {
                        return;
                    }
                    // The service's current index is kept when its item is still the one playing.
                    // Otherwise the playing item is looked up in p by item and then by URI, and -1
                    // means it is not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = p.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = p.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is carried into p, and the service's player state is
                    // copied over as well.
                    if (p.isValidIndex(trackIndex)) {
                        p.setCurrentIndex(trackIndex); // give new collection the old track index
                    }
                }
                p.playerState = audioService.getPlayerState();
            }
            // Reached when the service had no list or p matched it; p then becomes the service's
            // list.
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    /**
     * Managed-dialog ids for the track-info box and its progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen; onActivityResult matches it.
     */
    private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 0x32;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one loses
     * that value across a recreation.
     */
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Shared preferences key for the shuffle mode; the repeat mode is stored under the literal
     * "REPEAT_MODE".
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
}
