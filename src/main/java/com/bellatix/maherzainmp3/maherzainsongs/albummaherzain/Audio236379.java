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
import android.graphics.Color;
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

public class Audio236379 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Key in this activity's own preferences for the first fully visible row; savePosition writes
	 * it on pause and refreshList scrolls back to it, so the list reopens where it was left.
	 */
	protected static final String CURRENT_LIST_INDEX = "listIndex";

    /**
     * Key under which savePosition stores the playlist's current index, next to a "playerState"
     * entry holding the player state's enum name.
     */
    protected static final String CURRENT_TRACK = "currentTrack";

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for up navigation.
     */
    private static AndromoActivity.ParentNavHelper parentChecker = new AndromoActivity.ParentNavHelper();

    /**
     * Each request code does three jobs: it is the pendingType value, it is passed to
     * requestPermissions as the request code, and onRequestPermissionsResult and
     * requestWriteStorage switch on it to pick the matching RingtoneManager type.
     */
    private static final int WRITE_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int WRITE_PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult only acts on results
     * carrying this value.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids for showDialog: DIALOG_GET_INFO is the progress dialog whose preparation starts a
     * track-info lookup, and DIALOG_WEBVIEW is the dialog that then shows the gathered text.
     */
    private static final int DIALOG_WEBVIEW = 2;
    private static final int DIALOG_GET_INFO = 3;

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context-menu item carries its track position as the item id and one of these values as
     * the group id; onContextItemSelected switches on the group and reads the position back from
     * the id.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_QUEUE_FOR_DOWNLOAD = 12;
    private static final int GROUP_ABORT_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_LIST = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes them and onCreate reads them
     * back, so a rotation keeps the info dialog's text, its scroll offset, the refresh flags and
     * the title.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    private static final String GETTING_INFO = "GettingTrackInfo";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String LAST_STATUS_TEXT = "StatusText";

    /**
     * Index of the theme color.
     */
    int themeIndex = -1;

    /**
     * Ringtone type code and track position kept between a permission request and its answer,
     * since the answer arrives in a later callback; -1 in either means no request is waiting.
     */
    private int pendingType = -1;

    private int pendingPosition = -1;

    /**
     * Replaced in onStart with the default mode read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tints for the controls; applyTheme replaces both, and the shuffle and repeat indicators
     * switch between them to show whether their mode is on.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;

    /**
     * Background color of the music controls.
     */
    private int toolbarColor;

    /**
     * bindRequested is set as soon as bindService is called, serviceBound only once the connection
     * callback arrives; onStart binds only when both are false and onStop unbinds whenever
     * bindRequested is set, so one bind is matched by one unbind.
     */
    private boolean serviceBound = false, bindRequested = false;

    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareAsAction = true;

    private String statusText;

    private AudioService audioService;

    private AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * Receives the audio service once a bind started in onStart or playTrack completes; until then
     * audioService stays null and most controls fall back to the local playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service hands out a ServiceBinder that holds a reference to itself; the cast and
            // serviceRef.get() recover the service object.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen binds gets no new state broadcast,
            // so the blinking time is started here.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists: a service with no tracks takes this screen's list
            // without auto-play; a service already on an equivalent list (isSameAs) keeps its
            // object and this screen and its adapter adopt it, so both share one instance; a
            // service on a different non-empty list is left alone.
            if (Audio236379.this.playlist != null && audioService != null) {
                Playlist otherList = audioService.getPlaylist();

                if (otherList == null || otherList.size() == 0) {
                    audioService.setPlaylist(Audio236379.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (Audio236379.this.playlist.isSameAs(otherList)) {
                        Audio236379.this.playlist = otherList;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(otherList);
                        }
                    }
                }

                // pendingRefresh asks for the first track to be started as soon as the service is
                // available; it is cleared after one use.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators follow the stored modes, which currentPlayMode and currentRepeatMode
            // read from preferences before any other source.
            updateShuffleIndicator(currentPlayMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and opens the cache file for this activity, so cache lookups made
     * later in CacheSyncTask and the context menu go to the right store.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.openCache("Audio236379_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service also drops cacheBinding.
            cacheBinding = null;
        }
    };

    private PlaylistLoader cacheBinding;

    private boolean retaining;

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Display rotation noted when the activity was created.
     */
    private int lastRotation = -1;

    /**
     * Created with the activity and used to post dialog work from task callbacks onto the thread
     * the activity was built on.
     */
    private final Handler handler = new Handler();

    /**
     * Sets the given track as ringtone, notification or alarm sound.
     */
    private void setRingtone(int position, int type) {
        // Checks in order: external storage mounted, a playlist present, a valid position, a
        // non-live track, and for the ringtone type a device with phone hardware; each failure
        // shows its own long toast and nothing else happens.
        String storageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(Audio236379.this,
                    getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                // Live streams have no file to copy, so they are refused for all three sound
                // types; devices without telephony are refused only for the ringtone type.
                if (item.type.isLive()) {
                    Toast.makeText(Audio236379.this, getString(R.string.unable_to_set_live_stream, typeName(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio236379.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The copying and registration happen in SetRingtoneService; the item, the
                    // playlist's asset folder and the RingtoneManager type travel as extras, and
                    // its outcome comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(Audio236379.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio236379.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the current time display
     *
     * @param currentTime string representing the current time
     */
    private void setCurrentTime(String currentTime) {
        // The view is looked up lazily and cached; onStop does not clear this cache, but the
        // lookup is repeated whenever the field is null.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Set the total time display
     *
     * @param totalTime string representing the total time
     */
    private void setTotalTime(String totalTime) {
        // Same lazy lookup as the current-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Set the current status/Now Playing display
     *
     * @param status string representing the status
     */
    private void setTrackTitle(String status) {
        // statusText is stored even when no title view is found, because onSaveInstanceState saves
        // it and the receiver compares it to the no-track text.
        statusText = status;

        // onStop and playTrack set titleView to null, so this lookup also refreshes a stale
        // reference.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private boolean startProgressWhenReady;

    private boolean pendingRefresh;

    private MenuItem refreshItem;

    boolean showingTrackInfo;

    int trackInfoScrollY;

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Turns AudioService broadcasts into UI updates: state changes set the buttons, seek bar, time
     * and blinker; position changes move the seek bar; text changes set the title; errors replace
     * the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this screen's playlist, so
            // another screen's player cannot move these controls.
            if (isPlaylistActive()) {
                if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.STATE");
                    int type = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws if the state extra is missing or names no PlayerState,
                    // so the service must always send one of the enum's names.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Stopped: {
                            // seekBar is nulled in onStop, so the Stopped case looks it up again
                            // before resetting it to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // A stop resets the time to 0:00, shows the play button and ends any
                            // blinking.
                            setCurrentTime("0:00");

                            updateControls(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // only reset the title if it does not show the no-track text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                        // Preparing counts as playing for updateControls, so the pause button
                        // shows while the track is still loading; the seek bar and time start
                        // again at zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                        }
                        break;

                        // A pause shows the play button and starts the blinking time; Playing and
                        // Stopped both stop it again.
                        case Paused: {
                            updateControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                        break;

                        // updateSeekBar fetches duration and position from the service and
                        // restarts the one-second progress updates.
                        case Playing: {
                            updateSeekBar();
                            updateControls(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    }

                    // Every state change redraws all rows so each row can show the current track's
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in the same units as the service's getDuration, which
                    // updateSeekBar sets as the bar's maximum; TimeFormatter turns it into the
                    // displayed time.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text shows the no-track message. With a real title while
                    // the service is stopped, the title becomes empty unless the no-track text is
                    // showing: statusText "Song A" gives an empty title, statusText equal to the
                    // no-track text keeps the new title.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            AudioService.PlayerState state = audioService.getPlayerState();

                            if (state == AudioService.PlayerState.Stopped) {
                                // while stopped, the title is cleared unless it shows the no-track text
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        title = "";
                                    }
                                }
                            }
                        }
                    }

                    setTrackTitle(title);
                }
                else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do when the track changes
                }
                else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR".equals(action)) {
                    // Service errors reuse the title line; a broadcast without a message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart and unregistered in onStop; both ringtone results are received but no
     * action is taken on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing for this yet
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR".equals(action)) {
                // nothing for this yet
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private Playlist playlist;

    /**
     * PlaylistManagerReceiver listens for messages from the PlaylistManagerService.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced: true when the service has no playlist
                // or holds one equivalent to the old local list, meaning the service should move
                // to the new object.
                boolean startOver = audioService != null && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the swap so the loaded list takes the
                // user's current settings instead of whatever it was saved with.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode playMode = currentPlayMode();
                // The manager hands the list over through a static slot, not in the intent; a null
                // slot leaves everything as it was.
                Playlist other = Audio236379_PlaylistManager.getPlaylist();

                if (other != null) {
                    playlist = other;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    // Runs before refreshList so the new list's current index is carried over from
                    // the service before the adapter shows it.
                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(currentPlayMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // The adopted list is written back through the manager, so the saved copy
                    // carries the current modes.
                    savePlaylist();

                    // When startOver holds, the service is given the playlist again here after
                    // updateServicePlaylist, with its start index reset to 0.
                    if (startOver) {
                        // hand the reloaded playlist object to the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service sends no new state broadcast after the list is swapped, so
                    // blinking is restarted here.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the list is rebuilt from the resource arrays; expandPlaylist
                // also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, without an extra save: expandPlaylist
                // already asks the manager to save after expanding. The spinner stops whether or
                // not a list arrived.
                boolean startOver = audioService != null && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode playMode = currentPlayMode();
                Playlist other = Audio236379_PlaylistManager.getPlaylist();

                if (other != null) {
                    playlist = other;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(currentPlayMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (startOver) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra arrives under the manager's extra key; a missing extra leaves
                // the spinner as it is.
                String statusString = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // An unknown status name reads as UNKNOWN. Only an expanding error stops the
                    // refresh spinner; other errors leave it running.
                    PlaylistStatus status = PlaylistStatus.named(statusString);

                    // Only ERROR_EXPANDING matches a case; every other status goes to default.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache service messages; onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar seekBar;

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the current track.
     */
    private void updateServicePlaylist(Playlist other) {
        // Gives the service the new list object while keeping the track it is on, unless the
        // service is on an unrelated list. With no service or a null list nothing happens.
        if (audioService != null && other != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                // Playlist.prepare() is invoked before comparing; its effect is not visible
                // here.
                Playlist.prepare();

                // Callers have already stored the new list in the playlist field, so this asks
                // whether the service's list differs from it; if it does not differ, the index
                // logic is skipped and only the player state is copied.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // A different list that is not even equivalent belongs to another playlist;
                    // the method returns without touching the service.
                    if (!audioPlaylist.isSameAs(other)) {
                        return;
                    }

                    // The old list's index is reused as-is when the track there is the service's
                    // current item. Otherwise the service's current item is looked up in the new
                    // list, first by item and then by uri. Example: old index 2 pointing at the
                    // playing track gives 2; old index -1 with the playing track found at 4 in the
                    // new list gives 4.
                    int index = audioPlaylist.getCurrentIndex();

                    // we can use the currently playing track in the audioPlaylist
                    // to quickly determine what the index of the track in the new
                    // playlist ought to be.
                    if (index == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = other.indexOf(current);

                            if (index == -1) {
                                index = other.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's current
                    // index as it was.
                    if (other.isValidIndex(index)) {
                        other.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state, so savePosition later
                // records the real state.
                other.playerState = audioService.getPlayerState();
            }

            // Reached when the service had no list, or when its list matched by isEqualTo or
            // isSameAs; the service then holds the new object with start index 0.
            audioService.setPlaylist(other);
            audioService.startIndex = 0;
        }
    }

    /**
     * The stored REPEAT_MODE preference, defaulting to OFF, decides the mode whenever the
     * preferences object exists; the playlist, the service and finally OFF are consulted only when
     * that yields no value. A stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as currentRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
     * default; the playlist, the service and SEQUENTIAL are used only when the preference gives no
     * value.
     */
    private Playlist.ShuffleMode currentPlayMode() {
        Playlist.ShuffleMode playMode = null;
        SharedPreferences preferences = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            playMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            }
            else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's player state and current index; commit writes synchronously so the values are
     * stored before the activity goes further.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstItem = firstItem == RecyclerView.NO_POSITION ? 0 : firstItem;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(CURRENT_LIST_INDEX, firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves what a recreated activity needs to show the same dialog and title; the playlist itself
     * is not in the bundle and is rebuilt or reloaded in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A track whose info lookup is still pending is saved so onCreate can restore it and
        // request a fresh load.
        if (trackInfoItem != null) {
            bundle.putParcelable(GETTING_INFO, trackInfoItem);
        }

        bundle.putString(LAST_BAD_HTML, lastBadHtml);

        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the info dialog is open;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(LAST_STATUS_TEXT, statusText);
    }

    /**
     * True when the playlist can be expanded from its track sources.
     */
    private boolean playlistExpandable;

    /**
     * True if we need to show the "Refresh" action on the action bar. This depends on whether or not there is anything
     * to refresh.
     */
    private boolean needRefreshAction;

    /**
     * Inflates the music controls, wires the buttons and list, restores saved dialog and title
     * state, and then either builds the playlist directly or asks the manager to load one.
     * Playlist delivery from the manager is asynchronous and arrives through
     * PlaylistManagerReceiver, which is registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio236379_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The controls layout is inflated into the stub's place; a null result hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are kept as fields because updateControls toggles them; the
        // other buttons only need a click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler gets its adapter later, in refreshList, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeIndex starts at -1 and is replaced by the theme default; it is later used to label
        // shared text.
        if (themeIndex == -1) {
            themeIndex = ThemeColors.getDefault(this);
        }

        boolean havePlaylist = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_INFO);
            // havePlaylist is true when the info dialog was open or a lookup was pending, and
            // makes the load below ask for a max age of 0 instead of one day.
            havePlaylist = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(LAST_STATUS_TEXT);

            // The saved title is shown before any playlist exists, so a rotation does not blank
            // the title line.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;

        // While the manager is already loading, no second load is started; its broadcast will
        // deliver the list.
        if (!Audio236379_PlaylistManager.isLoading(this)) {
            // check whether the playlist has to be expanded from its sources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio236379_track_types,
                    R.array.Audio236379_track_files);

            // Expandable lists get the Refresh action and are loaded from the saved file, with a
            // max age in milliseconds: 24*60*60*1000 = 86,400,000, one day, or 0 when info-dialog
            // state was restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                startLoadPlaylist(showingTrackInfo || havePlaylist ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // A fixed list is built here from the four resource arrays with the stored modes,
                // so the screen has it before onStart.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio236379/playlist_719276_613285_236379";
                expander = expander.withResources(this, R.array.Audio236379_track_files,
                        R.array.Audio236379_track_titles, R.array.Audio236379_track_descriptions,
                        R.array.Audio236379_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentPlayMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                this.playlist = expander.build();
                refreshList();
            }
        }
        else {
            // the manager is busy; only note whether a refresh action is needed and
            // show the progress indicator if it is expanding.

            if (savedInstanceState == null) {
                // Only on a first start; after a rotation the two flags were already restored from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio236379_track_types, R.array.Audio236379_track_files);
            }

            // The spinner is only requested; if the menu is not built yet, startRefreshProgress
            // remembers it for onCreateOptionsMenu.
            if (Audio236379_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, layout);

        // note the rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // The rotation is noted once per creation, in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing Color.WHITE makes applyTheme take the primary color from the toolbar theme.
        applyTheme(Color.WHITE);
    }

    /**
     * Binds the audio service and registers the three receivers; onStop undoes both, so each start
     * is balanced by one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed; audioService is only set later, in
            // audioConnection.
            Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // register the receiver
        IntentFilter filter;

        // Receivers are created only when their field is null, and onStop nulls each one after
        // unregistering, so none is registered twice.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null here, which leaves the seek bar disabled
        // until the connection arrives.
        updateSeekBar();
    }

    /**
     * On return from the background an expandable list is brought up to date from the manager's
     * status: EXPANDED triggers a fresh expansion, SAVED a load with a one-day max age; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ads are refreshed only on this path, for expandable playlists.
            AdHelper.refresh();
            PlaylistStatus status = Audio236379_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blink stops with the screen; on its return, a paused player starts it again.
        if (blinker != null && currentTimeView != null) {
            // Stopping the blinker and forcing the time visible leaves a clean display for the
            // next start.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (playlistExpandable) {
            // save the playlist unless the manager is already saving it
            if (!Audio236379_PlaylistManager.isSaving(this)) {
                // Expandable lists are written out on every stop unless the manager is already
                // saving.
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelling lets doInBackground leave its loop at the next isCancelled check and
            // makes onPostExecute skip the adapter refresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind audio service
        if (bindRequested) {
            // unbindService is valid whenever bindService was called, even before the connection
            // arrived, so bindRequested rather than serviceBound decides.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister receiver(s)
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so the next start looks them up again; seekBar being null also
        // ends the progressUpdater loop.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved on every pause, including those that end in a configuration
     * change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retaining = false;
    }

    /**
     * Set when the activity is being recreated for a configuration change; onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to read the list from its file; the expiration is the max age in
     * milliseconds passed with the request, and the answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist(long expiration) {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.action.LOAD", null, this, Audio236379_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236379_playlist.json");
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        this.startService(intent);
    }

    /**
     * Places an empty builder-made list with the stored modes and this class as owner in the
     * manager's static slot, then asks the manager to fill it from the four resource arrays and
     * save it afterwards; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        // The application context is used for this intent, unlike the load and save intents.
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio236379_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio236379/playlist_719276_613285_236379";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlayMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio236379_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236379_track_files);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236379_track_titles);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236379_track_descriptions);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236379_track_types);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236379_playlist.json");
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop stops it.
        startRefreshProgress();
    }

    /**
     * The manager reads the list to save from its static slot, so setPlaylist has to come before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.action.SAVE", null, this, Audio236379_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236379_playlist.json");
        Audio236379_PlaylistManager.setPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean dirty = false;

            // Without a cache service nothing is checked and the result is false.
            if (playlist != null && cacheService != null) {
                boolean enableAutoCache = CachePolicy.isCacheEnabled();
                boolean resumeDownload = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, a placeholder empty item stands in for
                    // the current one, to be compared below.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // don't keep doing this if we're shutting down anyway.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        // isCurrent marks the track the service reports as playing, matched with
                        // isSameTrack.
                        boolean isCurrent =
                                item.isSameTrack(current);

                        if (cacheService.contains(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            // A complete entry keeps its flag only if auto caching is on, the url
                            // is non-empty and the file at the cache path exists; with caching
                            // disabled every complete entry is marked incomplete.
                            if (cacheItem.complete == true) {
                                boolean exists = enableAutoCache && cacheService != null && url != null && url.length() > 0 && (new File(cacheService.getPath(url))).exists();

                                if (!exists) {
                                    cacheService.setComplete(url,false);
                                    dirty = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued downloads resume only when auto download is enabled and the
                            // track is cacheable and not a live stream.
                            if (resumeDownload && state == CacheItem.CacheState.QUEUED) {
                                if (!item.isCacheable() || item.type.isLive()) {
                                    // ignore this
                                }
                                else {
                                    cacheService.download(item.uri, false, false);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !isCurrent) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // The current track's entry is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves the entry
                        // as it is.
                        if (samePlaylist && isCurrent) {
                            // they're the same track, so just set the status
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    dirty = true;
                                }
                                else {
                                    cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                }
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file check runs, since there is no
                    // current track to compare against.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // don't keep doing this if we're shutting down anyway.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (cacheService.contains(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.complete == true) {
                                boolean exists = enableAutoCache && cacheService != null && url != null && url.length() > 0 && (new File(cacheService.getPath(url))).exists();

                                if (!exists) {
                                    cacheService.setComplete(url,false);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                if (cacheService != null) {

                }
            }

            // The result is boxed because the task's result type is Object.
            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task changes nothing; otherwise all rows are redrawn only when some
            // entry changed.
            Boolean dirty = (Boolean) result;

            if (isCancelled()) {
                return;
            }

            if (dirty) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private CacheSyncTask cacheSyncTask;

    //-- private/protected helper methods --//

    private void applyTheme(int themeColor) {

        if (themeColor == Color.WHITE) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context style = ThemeUtils.getThemeStyle(this, attr);
                activeColor = ThemeUtils.getPrimaryColor(style);
            }
        }
        else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (attr != 0) {
            Context style = ThemeUtils.getThemeStyle(this, attr);
            inactiveColor = ThemeUtils.getSecondaryColor(style, activeColor);
        }

        // Transport buttons and time texts take the active color; the shuffle and repeat
        // indicators start inactive until their update methods pick the color for the current
        // mode.
        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color; ALL_TRACKS the same icon in the
     * active color; ONE_TRACK the repeat-one icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this,R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;


                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;


                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE only changes the tint to
     * active and keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local list and the indicator, then commits it to
     * preferences, which currentRepeatMode reads first, so the stored value is what later calls
     * see; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both the local list and the service's list, since shuffle is
     * stored per playlist; SHUFFLE reorders the local list each time it is set.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String message) {
        Playlist othrPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // if we are in random order, shuffle the tracks
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            othrPlaylist = audioService.getPlaylist();
        }

        // unlike the repeat mode, playmode is actually a property of the
        // playlist, rather than the service.
        if (othrPlaylist != null) {
            othrPlaylist.shuffleMode = mode;

            // if we are in random order, shuffle the tracks only as required
            if (othrPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports that its order
                // differs from the local list, or when there is no local list.
                if (playlist != null) {
                    if (!othrPlaylist.hasSameOrder(playlist)) {
                        othrPlaylist.shuffle();
                    }
                }
                else {
                    othrPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE, the key currentPlayMode reads first.
        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is kept and reused, so quick taps on the indicators replace the text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns true unless a telephony manager exists and reports PHONE_TYPE_NONE, so a missing
     * manager still counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * True only when the service exists and its playlist is equivalent (isSameAs) to this screen's
     * list; it gates broadcasts, seeking and the previous and next buttons.
     */
    private boolean isPlaylistActive() {
        boolean playlistActive = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                playlistActive = true;
            }
        }

        return playlistActive;
    }

    /**
     * Exactly one of play and pause is shown: pause only while playing this screen's playlist,
     * play otherwise.
     */
    private void updateControls(boolean isPlaying) {
        boolean enable = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enable) {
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
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" with the empty parts left out: title "Song", album "A",
     * year "2001" gives "Song (A, 2001)"; artist alone gives "Song (Artist)". Items that show
     * their uri get it appended after a space; an item without a title uses its uri alone. The
     * result is wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;

                String artist = item.artist;

                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                nowPlaying = title;

                if (item.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Marks the track as current, hands this list to the service without auto-play and starts the
     * play action with the track index; with no adapter item or no service, only the current index
     * changes.
     */
    private void playTrack(int trackId) {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem podcastItem = null;

        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        if (adapter != null) {
            podcastItem = (AudioItem) adapter.getItem(trackId);
        }

        if (podcastItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", trackId);

                startService(intent);

                // looked up again on the next title update
                titleView = null;

                // if this is first time used, bind to the service.
                if (!serviceBound) {
                    // The same play intent doubles as the bind intent when the service is not
                    // connected yet; the seek bar is then updated when the connection arrives.
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Sets the seek bar from the service: disabled unless this list is playing, maximum equal to
     * the track duration, progress and time from the current position, with -1 shown as zero and
     * 0:00. While playing it schedules progressUpdater one second ahead.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        String formatted = TimeFormatter.format(duration);
                        setTotalTime(formatted);
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek; programmatic progress updates arrive with isTouch false
                // and return at once, so the updates from progressUpdater do not loop back into
                // seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean isTouch) {
                        if (!isTouch) {
                            return;
                        }

                        if (audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                // The buttons follow the service's playing flag, filtered again through
                // isPlaylistActive in updateControls.
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the seek bar and time to the service's position and reschedules itself every 1000 ms
     * while the service plays; it stops once playback ends or onStop has nulled the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException. setRingtone only ever receives the three RingtoneManager types
     * used below.
     */
    private String typeName(int type) {
        String result = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio236379.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteStorage(int type, int position) {
        // we may or may not show the request rationale, depending on whether
        // or not we get the permission on this call.

        // we save the request and options, in case we have to call some more.
        pendingType = type;
        pendingPosition = position;

        // Three paths: permission missing with a rationale due shows a confirm dialog first;
        // permission missing otherwise asks the system directly, with type as the request code;
        // permission held sets the sound at once and clears the pending request.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the request code from
                                // pendingType rather than the method argument.
                                ActivityCompat.requestPermissions(Audio236379.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button forgets the pending request.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Types other than the three request codes do nothing but still clear the pending
            // request.
            switch (type) {
                case WRITE_PERMISSIONS_REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_PERMISSIONS_REQUEST_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_PERMISSIONS_REQUEST_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings permission, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettings(final int type, final int position) {
        // the user has to grant this permission on the system settings screen.

        pendingType = type;
        pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings screen for this app's package; the
                        // outcome arrives in onActivityResult under WRITE_SETTINGS_REQUEST.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * After the settings screen, the app's write-settings access is checked directly instead of
     * reading resultCode; if granted and a request is pending, the flow moves on to the storage
     * permission, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestWriteStorage(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code equals the ringtone request type, so each case maps to its RingtoneManager
     * type and uses the position saved in pendingPosition. An empty result array, as when the
     * request is interrupted, sets nothing; the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case WRITE_PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case WRITE_PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case WRITE_PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Handles the music control buttons; views without a matching id are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands this list to the service and starts playback at the list's current index, or
        // index 0 when there is no list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is on this list it moves to the previous track itself; otherwise
            // only the local current track moves and the rows are redrawn, without starting
            // playback.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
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
        else if (viewId == R.id.next) {
            // Mirrors the previous button, using a manual advance on the local list when the
            // service is on another list.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, starting from the stored one.
            Playlist.ShuffleMode playMode = currentPlayMode();

            if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode currentMode = currentRepeatMode();

            switch (currentMode) {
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
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row stored by savePosition.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio236379));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt(CURRENT_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // With pendingRefresh set, the first track is started when the service is stopped, or
            // paused on another list; the flag is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean needRefresh = false;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    needRefresh = true;
                }
                else if (audioService.isPaused() && !samePlaylist) {
                    needRefresh = true;
                }

                if (needRefresh) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * The spinner replaces the Refresh item's view; if the menu does not exist yet,
     * startProgressWhenReady records the request and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request too, so a later menu build does not start the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Builds the options menu: Share is forced into the action bar with its icon, and Refresh is
     * kept only when needRefreshAction is set, in which case its item is stored for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Replays a spinner request made before the menu existed.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked sub-menu entries follow the stored modes: SEQUENTIAL checks "off", any other
        // shuffle mode checks "on", and the repeat entry matches the stored repeat mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(currentPlayMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int checkedId;

                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled here fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the list position, then rebuilds the playlist through the manager.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;

            case R.id.share: {
                // Share text prefers the track loaded in the service: its now-playing text wrapped
                // in listening_to unless it is the no-track text, plus its uri if the item shows
                // one. Without a loaded track the local current item is described through
                // nowPlayingText.
                String content = "";

                // a track loaded in the player takes priority over the selected one.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0) {
                        String noTrack = getString(R.string.no_track);

                        if (!trackTitle.equals(noTrack)) {
                            content = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem trackInfo = audioService.getCurrentItem();

                    if (trackInfo != null) {
                        if (trackInfo.showsUri()) {
                            if (content.length() > 0) {
                                content += " ";
                            }

                            content += trackInfo.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem selectedItem = playlist.getCurrentItem();
                            content = nowPlayingText(selectedItem);
                        }
                    }
                }

                // With nothing to describe, the text names the label of the current theme entry
                // instead.
                if (content.length() == 0) {
                    content = getString(R.string.listening_to, ThemeColors.getLabel(this,themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                startActivity(intent);
                handled = true;
            }
            break;

            // handled stays false for the shuffle entries, so the superclass also receives them
            // after the mode is set.
            case R.id.shuffle_mode_on: {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // Repeat entries act only when a playlist exists; without one they fall through
            // unhandled.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // Going to the current track only shows a toast saying there is none.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Tapping a row plays it; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private View trackInfoView;

    AudioItem trackInfoItem;

    /**
     * Fills the info-dialog fields from a finished lookup and opens the dialog. The work is posted
     * to the handler, and the task and pending item are cleared first so a new lookup can start.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_INFO);

                    // A non-empty result adds the stream's song title below the track title after
                    // a blank line and builds a status block: online when serverStatus is
                    // non-zero, then current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if (info != null && info != LoadResult.empty()) {

                        String newLineSeparator = System.getProperty("line.separator");
                        StringBuilder builder = new StringBuilder();

                        if (info.getSongTitle().length() > 0) {
                            // the stream description goes below the title, after a blank line
                            trackInfoTitle = item.title + newLineSeparator + newLineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        String currentStatus = info.serverStatus != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        builder.append(currentStatus);
                        builder.append(newLineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        builder.append(newLineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        builder.append(newLineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        builder.append(newLineSeparator);
                        builder.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new dialog opens at the top; showingTrackInfo makes onSaveInstanceState
                    // keep the dialog's state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_WEBVIEW);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The track-info helpers' hooks: a stream lookup's result goes to the dialog. */
    static void showTrackInfo(final Audio236379 activity, final AudioItem item, final LoadResult info) {
        // The instance method posts its work to the handler, so the dialog changes run on the
        // handler's thread whichever thread calls this.
        activity.showTrackInfo(item, info);
    }

    /** The lookup has ended: no task runs and no item waits for its info. */
    static void hideProgress(final Audio236379 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /** The dialog's fields are new: it opens at the top. */
    static void updateTrackInfoViews(final Audio236379 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** The menu is built again for the screen as it now is. */
    static void refreshOptionsMenu(final Audio236379 activity) {
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * True for a non-null url other than the one stored in lastBadHtml; live streams whose url
     * equals it skip the remote lookup and go to the fallback.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds each dialog the first time its id is shown; afterwards the same dialog is reused and
     * onPrepareDialog refreshes it on every showing, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_WEBVIEW: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by OK or cancel clears the flag, so a later rotation
                        // does not reopen it.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio236379.this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener).create();
            }
            break;

            case DIALOG_GET_INFO: {
                // The progress dialog is indeterminate; cancelling it cancels the running task,
                // clears the pending item and removes the dialog so the next lookup gets a new
                // one.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                };

                pd.setOnCancelListener(listener);
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    TrackInfoTask trackInfoTask;

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);

        // Each section's heading, separator and text are shown only when its value is non-empty
        // and hidden otherwise; an empty title falls back to the no-title text instead.
        if (dialogId == DIALOG_WEBVIEW) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    }
                    else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // hide the section when there is no value for it
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // scroll view can move to the saved offset; it is only scheduled when
                            // a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GET_INFO) {
            // Preparing the progress dialog starts the lookup: streams through RemoteTrackInfoTask,
            // assets through a file descriptor, other files by url. With no item the dialog is
            // removed again via the handler; when opening the asset fails, a toast says so too.
            final AudioItem item = trackInfoItem;

            // No item means nothing to look up; the dialog removal is posted instead of done here,
            // since this runs while the dialog is being shown.
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream gets a RemoteTrackInfoTask on its url, whose listener reports
                    // back to this activity; the task is stored so the progress dialog's cancel
                    // and onDestroy can stop it.
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;

                        Audio236379_RemoteTrackInfoListener callback = new Audio236379_RemoteTrackInfoListener(this, item);
                        RemoteTrackInfoTask loader = new RemoteTrackInfoTask(callback);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                    else {
                        // A url equal to lastBadHtml is not queried again; the fallback runnable
                        // is posted instead.
                        handler.post(new Audio236379_TrackInfoFallback(this, item));
                    }
                }
                else {
                    this.trackInfoItem = item;
                    Audio236379_TrackInfoCallback callback = new Audio236379_TrackInfoCallback(this, item);

                    // Assets are read through an asset file descriptor; other tracks go to
                    // CacheTrackInfoTask by url.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor fd = null;

                        try {
                            String path = item.uri;
                            // A non-empty playlist folder is prefixed to the asset path: folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            fd = getAssets().openFd(path);
                            task.execute(fd);
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the task is never run, the pending
                            // lookup is cleared, and the posted error runnable reports the
                            // failure.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio236379_TrackInfoError(this));
                            }
                        }
                    }
                    else {
                        CacheTrackInfoTask task = new CacheTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * A lookup still running is cancelled so it does not report to a destroyed activity; the
     * service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Builds a track's context menu: the item id is the row position so onContextItemSelected can
     * find the track, and invalid positions or a missing playlist give no entries. Track info is
     * offered only for a non-null item, ringtone only when the device has telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem justExamining = playlist.getItem(position);

        if (justExamining != null) {
            menu.setHeaderTitle(justExamining.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id holds the track position; -1 or an unknown group is passed on to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackId = item.getItemId();
        Intent intent = null;
        boolean handled = true;

        if (trackId != -1) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // On Android 6.0 and later, write-settings access is requested first;
                        // onActivityResult then continues to the storage permission with the same
                        // pending type and position.
                        if (canWriteSettings()) {
                            requestWriteStorage(WRITE_PERMISSIONS_REQUEST_RINGTONE, trackId);
                        } else {
                            requestWriteSettings(WRITE_PERMISSIONS_REQUEST_RINGTONE, trackId);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(WRITE_PERMISSIONS_REQUEST_NOTIFICATION, trackId);
                        } else {
                            requestWriteSettings(WRITE_PERMISSIONS_REQUEST_NOTIFICATION, trackId);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(WRITE_PERMISSIONS_REQUEST_ALARM, trackId);
                        } else {
                            requestWriteSettings(WRITE_PERMISSIONS_REQUEST_ALARM, trackId);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackId);
                            if (selectedItem != null) {
                                String content = nowPlayingText(selectedItem);

                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to,
                                            ThemeColors.getLabel(this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);

                                handled = true;
                            }
                            else {
                                Toast.makeText(Audio236379.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio236379.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // matching lookup.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);

                        if (audioItem != null) {
                            audioItem.type.isLive();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }

                    break;

                // Downloads go straight to the cache service when it is bound, otherwise through a
                // DOWNLOAD intent; this entry passes true for AUTOPLAY or the last download
                // argument, the queue entry passes false.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackId);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case GROUP_QUEUE_FOR_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackId);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case GROUP_ABORT_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case GROUP_PLAY: {
                    playTrack(trackId);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case GROUP_LIST: {
                    playTrack(trackId);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause and stop act only when the service is on this list and the chosen track is
                // its current one; start index and auto-play are reset first.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId);

                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }

                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId);

                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }

                    break;

                // For the service's current track the playback also seeks to 0; for any track the
                // cached size is set to 0 when the cache service is bound, and the rows are then
                // redrawn.
                case GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean needNotify = false;
                        boolean samePlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId);

                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(trackId), 0);
                            }

                            needNotify = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(trackId), 0);
                                needNotify = true;
                            }
                        }

                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cache entry directly when the cache service is bound, otherwise
                // through a DELETE intent to it.
                case GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackId);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(selectedItem.uri);
                            } else {
                                intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Up navigation depends on the shared parent checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * A non-white primary color becomes the background of the music controls; the accent color
     * then recolors them through applyTheme, where a white accent falls back to the theme's
     * primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen's title string doubles as its name in analytics.
        return getString(R.string.Audio236379_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

}
