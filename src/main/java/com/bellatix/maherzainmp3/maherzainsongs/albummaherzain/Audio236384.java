/*
 * Shows one fixed playlist of audio tracks and drives playback by binding to an audio service and
 * sending it intents. The playlist is either built straight from resource arrays or, when it is
 * expandable, loaded or expanded by a playlist manager service. The manager answers with
 * broadcasts that install the list, hand it to the player service and refresh the RecyclerView
 * adapter. Player state comes back through broadcasts and a one-second progress poll, which update
 * the seek bar, time labels, play/pause buttons and a blinking time while paused. Shuffle and
 * repeat modes live in shared preferences and are mirrored onto both the local list and the
 * service's list. Service binding and the receivers are set up in onStart and released in onStop.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio236384 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static private boolean firstLaunch = true;
    /**
     * One helper is shared by every instance of this activity; isParentReachable asks it whether a
     * parent screen can be reached for the "material" style.
     */
    static private AndromoActivity.ParentNavHelper themeHelper = new AndromoActivity.ParentNavHelper();
    
    /**
     * Request codes for the storage permission prompt. The same values are kept in
     * pendingRequestCode, passed to requestPermissions and matched again in
     * onRequestPermissionsResult, so each one selects which RingtoneManager type is finally set.
     */
    private static final int STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
    
    /**
     * These flags control two things: which entries onCreateItemContextMenu adds, and whether
     * onContextItemSelected acts on a selection. shareActionEnabled controls the toolbar share
     * action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The "getting" progress dialog
     * starts the metadata fetch when it is prepared, and the info dialog shows the fetched fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult recognises it and
     * continues the ringtone flow from there.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private int toolbarColor;

    /**
     * Last text put in the title view. It is kept even when the view is missing so it can be saved
     * and restored, and it is compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;

    /**
     * A pending ringtone request survives the permission dialogs and activity results in these two
     * fields, with -1 meaning nothing is pending. pendingRingtoneType actually carries the
     * selected list index (the context menu item id), which setRingtoneOfType receives as its item
     * index.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested becomes true as
     * soon as bindService is called, so onStart never binds twice and onStop unbinds exactly when
     * a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled by cacheConnection. While audioCacheService is null, the cache actions in the context
     * menu fall back to sending intents to the cache service.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    
    private PlaylistLoader lastLoadTask;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * When true, track 0 is started once both the playlist and the service are ready, either in
     * refreshList or in onServiceConnected; either path clears it. onCreate always resets it to
     * false.
     */
    private boolean pendingPlaylistLoad;

    /**
     * Read from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction decides whether the refresh menu item is kept. startProgressWhenReady
     * remembers a spinner request made before the menu existed. playlistExpandable selects the
     * manager-driven load, save and expand path. All three are saved in the instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. showRefreshItem checks it to decide between showing the spinner now and deferring
     * it.
     */
    private MenuItem refreshMenuItem;

    /**
     * State of the track info dialogs. The trackInfo strings are filled by setStreamTrackInfo or
     * by the track info callbacks, read in onPrepareDialog, and saved and restored with the
     * instance state so an open dialog survives rotation.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Compared with a stream URI in isNewHtml. Declared volatile, so a value written on any thread
     * is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted from
     * the track info paths run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured in onCreate, with -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * Created once by showToast and then reused, so a new message replaces the text of the current
     * toast instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * The value -1 means no theme colour has been chosen yet, and onCreate then fills in the
     * default. The share fallback text uses its label.
     */
    int themeColorIndex = -1;
    /**
     * Starting tint values. applyThemeColors replaces both, and the indicator updates read them
     * afterwards.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * View references are looked up lazily and cached. onStop and playTrackAt null some of them so
     * the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own instance so
     * both sides share one object.
     */
    private Playlist playlist;

    /**
     * Called with the result of a stream metadata fetch. The pending state is cleared at once, and
     * the dialog work is posted to the UI handler: the progress dialog is removed first, the
     * fields are filled, the scroll position is reset and the info dialog is shown. That order
     * keeps both dialogs from being on screen together.
     */
    void showStreamTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Example: item title "Radio" and song title "Live
     * Set" give "Radio", a blank line, then "Live Set". The stream block has five lines: online or
     * offline status, current and unique listeners, peak listeners, max listeners and bitrate.
     * Artist, album and year are emptied so onPrepareDialog hides those sections.
     */
    private void setStreamTrackInfo(AudioItem item, LoadResult result) {
        // The empty result is detected by reference, so an empty-looking result that is a
        // different object still goes through the stream formatting branch.
        if (result != null && result != LoadResult.empty()) {
            String sep = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero serverStatus counts as online; any other value shows the offline text.
            trackInfoShoutcast =
                (result.serverStatus != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + sep +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // With no usable result only the item title is shown, and the empty stream text makes
            // onPrepareDialog hide that section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
     * saves the mode and optionally shows a toast. The local list is shuffled first, so the
     * service copy can be checked against the new order before it is shuffled too.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only reshuffle the service's copy if it does not already follow this playlist's order.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Same preference file and key that loadShuffleMode reads. commit() writes synchronously,
        // so an immediate reload sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        // The options menu passes null and gets no toast; the shuffle indicator button passes the
        // on or off message.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * In SHUFFLE the current drawable is kept and tinted with the accent colour. Every other mode
     * resets the shuffle drawable and applies the plain icon colour, so turning shuffle off undoes
     * the highlight.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one gets its own drawable. Both active modes end with the accent tint and OFF uses
     * the icon tint, so the colour shows whether repeat is on and the drawable shows which kind.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * The pause button shows only when the service is playing and its list is this activity's
     * list. Example: the service is playing another screen's list, so playing &&
     * isPlayingCurrentPlaylist() is false and the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their user-facing labels for the error toasts. Any
     * other value throws IllegalArgumentException; callers pass only these three constants.
     */
    private String getRingtoneTypeName(int type) {
        final String name;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is updated even when the title view can't be found, so the saved state still
     * holds the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and (for ringtones only) that the device has telephony. The first
     * failed check shows its toast. When all pass, the item, the playlist folder and the type go
     * to SetRingtoneService, which does the work.
     */
    private void setRingtoneOfType(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, to this activity's
     * private preferences for refreshList to scroll back to. The player state and current track
     * are stored too when a playlist exists. Nothing is saved before onCreate has created the
     * layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", position);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Builds the key "audio_event" from a lowercased type name.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236384_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The "material" argument is passed through to the shared helper, which decides reachability.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only a reported
     * PHONE_TYPE_NONE returns false, which hides the ringtone context entry and makes
     * setRingtoneOfType refuse ringtones.
     */
    private boolean hasTelephony() {
        final boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            result = true;
        } else {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Looks the seek bar up again on every call and enables it only while the bound service is
     * playing this activity's list. The maximum is the track duration. A position or duration of
     * -1 is shown as 0 and "0:00". When the service is playing, the one-second progressUpdater
     * poll starts. The play/pause buttons are synced at the end.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is read from the service only when the title view isn't cached.
                    // playTrackAt and onStop null titleView so the next update takes the fresh
                    // now-playing text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // The listener is replaced on every call. User drags seek the service only while
                // this list is playing, but the time label follows the thumb whenever the service
                // is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar view) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar view) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or with the service playing another list, the bar is disabled
                // so dragging can't seek someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * True only when the service is bound, a local list exists, and the service's list is the same
     * list by Playlist.isSameAs. Most UI updates and broadcasts are filtered through this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the cache service for the file path of a URI and reports whether that file exists. The
     * result is false when the cache service isn't bound or the URI is null or empty.
     */
    private boolean isCachedFile(String uri) {
        boolean result = false;
        if (audioCacheService != null) {
            if (uri != null) {
                if (uri.length() > 0) {
                    String path = audioCacheService.getPath(uri);
                    File file = new File(path);
                    result = file.exists();
                }
            }
        }
        return result;
    }

    /**
     * A null URI is never new. Any other URI is new unless it equals lastBadHtml, and in that case
     * onPrepareDialog skips the remote fetch and shows an empty stream result.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * From API 23 on, changing a system sound needs the separate write-settings grant that
     * Settings.System.canWrite reports. Older versions are treated as always allowed.
     */
    private boolean canWriteSettings() {
        final boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button id. The cancel
     * listener covers back presses and taps outside, so every way out of the dialog reaches one of
     * the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the ringtone flow on devices that lack write-settings access. The request is
     * stored, then OK opens the system write-settings screen for this package; onActivityResult
     * continues with REQUEST_WRITE_SETTINGS. Declining or cancelling resets both pending fields to
     * -1.
     */
    private void requestWriteSettingsThenSet(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Storage step of the ringtone flow. Without WRITE_EXTERNAL_STORAGE it either shows a
     * rationale dialog before asking, or asks directly; the answer arrives in
     * onRequestPermissionsResult. With the permission already granted it sets the sound at once
     * and clears the pending fields.
     */
    private void checkStoragePermissionThenSet(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The click arrives later, so the stored pendingRequestCode is
                                    // used. It holds the same code this call received unless the
                                    // dialog was dismissed first.
                                    ActivityCompat.requestPermissions(Audio236384.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request code 1, 2 or 3 selects the RingtoneManager type. The second argument is the
            // list index carried through from the context menu.
            switch (requestCode) {
                case STORAGE_PERMISSION_FOR_RINGTONE:
                    setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                    setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_FOR_ALARM_SOUND:
                    setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds. onCreate passes 0 when a track info dialog is being restored and one day (3600
     * × 1000 × 24 = 86,400,000 ms) otherwise. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.action.LOAD",
                null, this, Audio236384_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236384_playlist.json");
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A descriptor with this
     * screen's fixed id, the saved shuffle and repeat modes and the owner class is handed over
     * through the manager's static setter. The intent names the resource arrays and the file to
     * save to. The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio236384_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the resource-built list in onCreate, so lists from either path compare as the
        // same playlist.
        builder.id = "Audio236384/playlist_719276_613285_236384";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio236384_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236384_track_files);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236384_track_titles);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236384_track_descriptions);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236384_track_types);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236384_playlist.json");
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row saved by savePlaylistState. A pending autoplay starts track 0 when the service is
     * stopped, or paused on a different list. Example: service paused on this same list gives
     * false || (true && false), so paused playback is left alone.
     */
    private void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236384));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                final boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or else paused on another
                // list.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isSameList) {
                    playTrackAt(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * Reads the saved shuffle mode, with SEQUENTIAL as the default. Enum.valueOf throws
     * IllegalArgumentException for a stored name that isn't a constant. The fallbacks to the list,
     * the service or SEQUENTIAL apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same pattern as loadShuffleMode for the repeat mode, with OFF as the default and the key
     * REPEAT_MODE.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Puts the progress layout in the refresh item's action slot. When the menu isn't built yet,
     * the request is remembered so onCreateOptionsMenu can show it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady here keeps a later menu rebuild from showing a spinner
     * again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the current list to the manager through its static setter and asks it to save the list
     * to the playlist file. onStop calls this for expandable lists, and the load handler calls it
     * again after a load.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.action.SAVE",
                null, this, Audio236384_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236384_playlist.json");
        Audio236384_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service's list
     * differs from the local one but has the same identity, the index moves across. If the
     * service's index no longer points at its current item, that item is looked up in the new list
     * by item and then by URI. Example: service index 3 while the playing track now sits at 7
     * gives index 7. A service list for another playlist returns early, leaving the service alone.
     */
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                int startIndex;
                Playlist.prepare();
                // Callers assign the field playlist to list just before calling, so this compares
                // with the new list itself.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(list)) {
                        return;
                    }
                    startIndex = serviceList.getCurrentIndex();
                    if (startIndex == -1 ||
                        !AudioItem.isSameTrack(serviceList.getItem(startIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            startIndex = list.indexOf(currentItem);
                            // The URI lookup catches a track that is present under a different
                            // item object.
                            if (startIndex == -1) {
                                startIndex = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            startIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (list.isValidIndex(startIndex)) {
                        list.setCurrentIndex(startIndex);
                    }
                }
                // The new list takes the service's player state, so row indicators drawn from it
                // match real playback.
                list.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the screen: controls inflated from the stub, click listeners, the recycler, restored
     * dialog and menu state, then the playlist source. If the manager is idle, an expandable list
     * is loaded through it; otherwise the list is built from resources and shown at once. If the
     * manager is busy, the broadcast handlers take over.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio236384_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout, so the lookups below
            // and R.id.music_controls in onToolbarSwatchReady find the inflated view.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();

            if (view == null) {
                // Hide the whole rectangle if the tools view failed to load.
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control may be absent from the layout, so every lookup is null-checked before a
        // listener is attached.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // playlistView is used later without null checks, so the layout must contain
        // R.id.recycler.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColorIndex == -1) {
            themeColorIndex = ThemeColors.getDefault(this);
        }

        boolean trackHeaderInfo = false;
        if (savedInstanceState != null) {
            // The chained assignment restores showingTrackInfo and seeds the local flag from it in
            // one step.
            trackHeaderInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a metadata fetch was in progress. It counts as an open
            // track info dialog, so the reload below uses a maximum age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackHeaderInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistLoad = false;
        // While the manager is loading or expanding, no new request is sent; the pending broadcast
        // will deliver the list.
        if (!Audio236384_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio236384_track_types, R.array.Audio236384_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                // Example: opened fresh, with no dialog being restored, gives oneDay = 86,400,000
                // ms, so a saved playlist newer than a day can be reused. A restored dialog keeps
                // 0.
                if (!showingTrackInfo && !trackHeaderInfo) {
                    long oneDay = 3600 * 1000 * 24;
                    maxAgeMillis = oneDay;
                }
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A list that can't be expanded is built straight from the four resource arrays.
                // Modes come from preferences, and refreshList shows it at once with no manager
                // round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio236384/playlist_719276_613285_236384";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio236384_track_files,
                        R.array.Audio236384_track_titles,
                        R.array.Audio236384_track_descriptions,
                        R.array.Audio236384_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After a process restart with the manager still busy, the flags are recomputed. A
            // restored state already carries them in the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio236384_track_types, R.array.Audio236384_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio236384_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the accent colour from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds to the audio service with a START action; BIND_AUTO_CREATE creates the service if it
     * isn't running. Registers receivers for player broadcasts, ringtone results and playlist
     * manager results. updateSeekBar usually runs before the binding completes, which leaves the
     * bar disabled until onServiceConnected updates it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, which keeps register and unregister in pairs.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Makes index current in the local list and, when the adapter has an item there and the
     * service is bound, gives the service this list and sends a play intent with TRACK_INDEX.
     * titleView is nulled so updateSeekBar reads the new title from the service. Without a binding
     * the play intent is also used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // playlistView is set in onCreate; the adapter may still be null before the first
        // refreshList, and then nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", index);

            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Undoes onStart. Expandable lists are saved unless the manager is already saving or
     * expanding, the cache sync is cancelled, the service is unbound and all three receivers are
     * removed. Cached views are dropped and the spinner is hidden so a later start rebuilds them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blink stops with the screen; on its return, a paused player starts it again.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (playlistExpandable && !Audio236384_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Saves the scroll position and current track each time the screen loses focus, so refreshList
     * can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Cancels a metadata fetch still running and drops the service reference; the binding itself
     * was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the player. Completed
     * entries are marked incomplete unless caching is enabled and the file exists. Queued entries
     * are downloaded when auto-download is on and the item is cacheable and not live. Entries
     * shown as playing or streaming but not current are stopped. The current track gets STREAMING,
     * PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose list and services are read. It must be set before execute, since
         * doInBackground dereferences it first.
         */
        Audio236384 owner;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean deleteOld = CachePolicy.isCacheEnabled();
                boolean downloadQueue = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    String uri;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;
                    boolean isStreaming;
                    boolean stop;
                    boolean delete;

                    final boolean playingCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    final AudioItem current = playingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = owner.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isStreaming = item.isSameTrack(current);
                            if (owner.audioCacheService.contains(uri)) {
                                cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    delete = false;
                                    if (deleteOld && owner.isCachedFile(uri)) {
                                        delete = true;
                                    }
                                    if (!delete) {
                                        changed = true;
                                        owner.audioCacheService.setComplete(uri, false);
                                    }
                                }
                                cacheState = cacheItem.state;
                                if (downloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        owner.audioCacheService.download(
                                            item.uri,
                                            false, // force
                                            false // autoplay
                                        );
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark is cleared unless this list is
                                    // the one playing and this item is the current track.
                                    stop = false;
                                    if (playingCurrent) {
                                        if (! isStreaming) {
                                            stop = true;
                                        }
                                    } else {
                                        stop = true;
                                    }
                                    if (stop) {
                                        changed = true;
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            if (playingCurrent && isStreaming) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        changed = true;
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        changed = true;
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    changed = true;
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the completeness step runs, since there is no
                    // playback state to copy.
                    String uri;
                    boolean delete;

                    final int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    delete = false;
                                    if (deleteOld && owner.isCachedFile(uri)) {
                                        delete = true;
                                    }
                                    if (!delete) {
                                        changed = true;
                                        owner.audioCacheService.setComplete(uri, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Any status change is reported back so onPostExecute knows whether the rows need
            // redrawing.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object value) {
            Boolean result = (Boolean) value;
            if (!isCancelled() &&
                result.booleanValue() &&
                owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
       
    }

    /**
     * Handles playlist manager results. A loaded or expanded list is installed with the saved
     * modes, synced to the service and shown. A missing saved list triggers an expand. An
     * expansion error hides the spinner. Save confirmations need no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service is bound and
                // either has no list or has this list; it is false when the service is unbound,
                // which also guards the audioService use below.
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio236384_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Preferences win over the modes stored in the file, so a toggle made while
                    // loading isn't lost.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saved right away so the file holds the modes just applied.
                    savePlaylistToService();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service already paused on this list makes the current time blink, just as
                    // it does after a fresh bind.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from resources, and the result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio236384_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no list, so it never stays
                // stuck.
                hideRefreshItem();
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a string and is turned into a PlaylistStatus. Only
                // ERROR_EXPANDING needs handling here, because only an expansion shows the
                // spinner.
                String statusText = data.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.named(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On connect, the cache service is taken from the binder's reference and its cache file is
     * opened, after which the context menu calls it directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.openCache("Audio236384_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            lastLoadTask = null;
        }
    };

    /**
     * On connect the service is stored, the seek bar updated and the blink started if playback is
     * paused. If the service holds a non-empty list with this list's identity, the activity adopts
     * the service's instance so both share one object. An empty service gets the local list. A
     * pending autoplay then starts track 0, and the mode indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isLoaded = serviceList != null && serviceList.size() != 0;
                if (isLoaded) {
                    // Adopting the service's object keeps the current index and player state here
                    // in step with what the service changes later.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingPlaylistLoad) {
                    playTrackAt(0);
                    pendingPlaylistLoad = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each run flips the current time between visible and invisible. It runs while playback is
     * paused and is stopped on Preparing, Playing, Stopped and onStop, which then force the label
     * visible.
     */
    private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reacts to player broadcasts only while the service is playing this activity's list, so
     * another screen's playback doesn't change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = data.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.STATE");
                    data.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a state name that is missing or unknown.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                    switch (state) {
                        // A new track is loading: title from the service, pause button shown,
                        // blink stopped and progress reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows the no-track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, whose indicators depend on player
                    // state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int seekPosition = data.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    }
                } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = data.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the no-track string. A non-empty one is
                    // blanked while the player is stopped and the title isn't already the no-track
                    // text, which matches what the Stopped case shows.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR".equals(action)) {
                    // Player errors are shown in the title line rather than in a toast.
                    String text = data.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent data) {
        }
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            // Both outcomes are currently ignored.
            if (!"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Marks that a configuration change is in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Return from the system write-settings screen. If access was granted and a request is
     * pending, the flow moves on to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the pending ringtone request for the granted permission, using the stored list index.
     * grantResults can be empty when the request was interrupted, which counts as denied. The
     * pending fields are cleared in every case, and unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable lists are refreshed on return. The ads are refreshed, then the manager
     * status is checked: an expanded list is expanded again, and a saved one is reloaded if it is
     * more than one day (86,400,000 ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio236384_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDay = 3600 * 1000 * 24;
                loadPlaylistIfStale(oneDay);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keys here match the reads in onCreate. The dialog scroll offset is saved only while the info
     * dialog is showing; otherwise the key is absent and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, since trackInfoScrollY changes only when
        // this method or showStreamTrackInfo sets it.
        if (showingTrackInfo &&
            trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Share becomes a toolbar action when enabled. The refresh item is kept only when a refresh
     * can happen, and a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * For the info dialog, the title falls back to a no-title string, and each section's heading,
     * line and text are shown only when the text is non-empty. For the progress dialog, preparing
     * it starts the fetch: a remote task for new live URIs, an empty result for a known bad one,
     * an asset task for bundled files, or a cache task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo &&
                trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out, since
                            // before layout the view can't scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // pendingItem was set by the context menu or restored in onCreate; without one an
            // error is posted instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask.PlaylistListener listener = new Audio236384_RemoteTrackInfoListener(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[] {
                            item.uri
                        });
                    } else {
                        showStreamTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio236384_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
                            // or null folder opens "a.mp3" as it stands.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetPath)
                            });
                        } catch (IOException e) {
                            // When the asset can't be opened, a fallback runnable is posted to the
                            // UI handler, so the progress dialog is still answered.
                            e.printStackTrace();
                            if (handler != null) {
                                handler.post(new Audio236384_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        CacheTrackInfoTask task = new CacheTrackInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[] {
                            item.uri
                        });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio236384_TrackInfoError(this));
                }
            }
        }
    }

    /**
     * The progress dialog cancels the running task on back, clears the pending item and removes
     * itself, so the next showDialog builds a fresh one. The info dialog inflates trackInfoView,
     * which onPrepareDialog and onSaveInstanceState read; OK and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog result;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                result = builder
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                         }
                    )
                    .create();
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Checks the shuffle and repeat radio items from the saved preferences each time the menu
     * opens, so they match changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                int menuId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    // Placing default before OFF makes any unknown mode check the OFF item.
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the list index and the group id carries the action. Groups 1–3 check
     * write-settings access, then storage, before setting a sound. Group 4 shares, 6 opens track
     * info, 11 and 12 download with or without autoplay, 13 cancels a download, 14 and 15 play, 16
     * and 17 pause or stop only the current track, 18 restarts it, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int selectedIndex = item.getItemId();
        // An id of -1 means the item doesn't name a list position, so the base class handles it.
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // With write access already granted, the flow goes straight to the storage
                        // step; otherwise the write-settings screen comes first and resumes the
                        // same request afterwards.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(STORAGE_PERMISSION_FOR_RINGTONE, selectedIndex);
                        } else {
                            requestWriteSettingsThenSet(STORAGE_PERMISSION_FOR_RINGTONE, selectedIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, selectedIndex);
                        } else {
                            requestWriteSettingsThenSet(STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, selectedIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(STORAGE_PERMISSION_FOR_ALARM_SOUND, selectedIndex);
                        } else {
                            requestWriteSettingsThenSet(STORAGE_PERMISSION_FOR_ALARM_SOUND, selectedIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String color = ThemeColors.getLabel(this, themeColorIndex);
                                    text = getString(R.string.listening_to, color);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The info dialog flow takes its item from pendingItem, so it is set
                            // before the dialog is shown.
                            pendingItem = audioItem;
                            Audio236384.this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null &&
                            audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // With the cache service bound the call is direct; otherwise an intent
                            // starts the cache service to do the same download.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.uri,
                                    false, // force
                                    true // autoplay
                                );
                            } else {
                                Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null &&
                            audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.uri,
                                    false, // force
                                    false // autoplay
                                );
                            } else {
                                Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(selectedIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(selectedIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        boolean playingCurrent = playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop apply only when the chosen row is the current track of
                        // the list the service is playing; other rows are ignored.
                        if (playingCurrent && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean playingCurrent = playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist());
                        if (playingCurrent && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                        // For the current track, restart seeks to zero and resets the cache size.
                        // For any other row only the cache size is reset, and that needs the cache
                        // service. The rows are redrawn only when something was done.
                        if (playingCurrent && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(selectedIndex);
                                audioCacheService.setSize(uri, 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(selectedIndex);
                                audioCacheService.setSize(uri, 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Shuffle items return false, so the base class still sees them. Repeat items count as handled
     * only when a playlist exists. Unhandled items fall through to the base class by way of result
     * || super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.share: {
                String text = "";
                // With a track loaded in the service, the text is the listening_to string with the
                // now-playing title, plus the URI when the item shows it. Otherwise the local
                // list's current item is described. With nothing at all, the theme colour label
                // fills the template.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = buildNowPlayingText(audioItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    String color = ThemeColors.getLabel(this, themeColorIndex);
                    text = getString(R.string.listening_to, color);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }

            // Saves the scroll position first so refreshList can restore it once the expanded list
            // arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the repeat mode on the service and the local list, updates the indicator, saves it
     * under REPEAT_MODE with a synchronous commit, and shows a toast for a non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIndicator(value);
        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", value.name());
                e.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Play gives the service this list and the current index (0 when there is no list). Previous
     * and next go to the service while it plays this list; otherwise they only move the local
     * cursor and redraw the rows. Shuffle toggles between two modes. Repeat cycles OFF → ONE_TRACK
     * → ALL_TRACKS → OFF, with a toast at each step.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // getCurrentIndex may be -1 when nothing is selected, and it is passed to
                        // the service unchanged.
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = loadShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; any other tapped row starts playing at once.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the row index as its item id and its action as the group id, which
     * onContextItemSelected decodes. Track info is offered only when the item exists, and ringtone
     * only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Describes an item as "title (artist, album, year)", leaving out parts that are empty, and
     * adds the URI when the item shows it. Example: title "Song", no artist, album "Live", year
     * "Y" gives "Song (Live, Y)". With no title the URI alone is used. The result always goes
     * through the listening_to template.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.showsUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * With -1 the accent comes from the toolbar theme's primary colour; otherwise the given colour
     * is used. The icon colour is the theme's secondary colour, with the accent passed in as
     * fallback. Transport buttons and time and title texts take the accent, and the shuffle and
     * repeat icons take the icon colour until their indicator updates override it.
     */
    private void applyThemeColors(int newColor) {
        final ImageView play;
        final ImageView pause;
        final TextView trackTitle;
        final TextView currentTime;
        final ImageView prev;
        final ImageView next;
        final ImageView shuffle;
        final ImageView repeat;
        final TextView totalTime;
        if (newColor == -1) {
            int ref = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the theme has no toolbar style, and the current accent is
            // kept.
            if (ref != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, ref));
            }
        } else {
            accentColor = newColor;
        }
        iconColor = accentColor;

        int ref = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (ref != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, ref), accentColor);
        }

        play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * A real header colour paints the controls bar behind the buttons, and the body text colour
     * becomes the new accent. A bodyTextColor of -1 takes the theme-derived path in
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int headerBackground, int bodyTextColor) {
        if (headerBackground != -1) {
            toolbarColor = headerBackground;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
