/*
 * Shows a list of audio tracks in a RecyclerView and drives a bound AudioService for playback,
 * with transport buttons, a seek bar, a blinking time label while paused, and shuffle and repeat
 * indicators. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded, expanded and saved by Audio236373_PlaylistManager, whose broadcasts arrive in
 * PlaylistManagerReceiver. Playback broadcasts reach AudioServiceReceiver, which updates the
 * title, seek bar, buttons and blink. Row context menus share a track, set it as a ringtone,
 * notification or alarm sound through SetRingtoneService after write-settings and storage
 * permission steps, or open a track info dialog that background tasks fill. Binding and receiver
 * registration happen in onStart and are undone in onStop, and shuffle and repeat modes persist in
 * shared preferences.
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

/**
 * Acts as the click listener for the transport and mode buttons and as PlaylistAdapter's row-click
 * and context-menu listener, so the adapter reports taps and long presses back here by list
 * position.
 */
public class Audio236373 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 marks this as unset; onCreate then fills it from ThemeColors.getDefault, and both share
     * fallbacks pass it to ThemeColors.getLabel.
     */
    private int toolbarThemeColor;
    /**
     * Background color from onToolbarSwatchReady, painted on the music controls bar; it is stored
     * only when the callback passes a value other than -1.
     */
    private int toolbarColor;
    /**
     * Static, so one helper is shared by all instances; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentNavHelper parentNavHelper;
    /**
     * The bound playback service, set in onServiceConnected and cleared in onDestroy. Many paths
     * can run before binding finishes, which is why most uses test it for null first.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null value is what tells the next onStart to register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects. While it is null, the cache menu actions fall back
     * to sending DOWNLOAD or DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop, so its loop, which checks isCancelled on each pass, stops
     * touching the cache once the screen is hidden.
     */
    private MetadataCheckTask metadataTask;
    private PlaylistLoader playlistReceiverTask;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState captures it while the
     * dialog shows, onPrepareDialog(2) scrolls back to it, and a newly opened dialog resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, written by fillTrackInfo and saved across recreation;
     * onPrepareDialog(2) hides the heading, rule and text of any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. When it survives a restore,
     * onCreate treats the screen as showing track info, which changes the playlist load age.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri by isNewTrackInfo; when they match, dialog 3 skips the
     * remote lookup and shows an empty result. It is volatile and carried through the instance
     * state bundle.
     */
    volatile String lastBad7Html;
    /**
     * True while track info dialog 2 is on screen; its OK button and cancel both clear it, and
     * onSaveInstanceState reads it to decide whether to capture the scroll position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text handed to setTrackTitleText, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    /**
     * Pending ringtone request kind: 1 ringtone, 2 notification, 3 alarm, matching the context
     * menu group ids and reused as the permission request code; -1 means nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * Holds the playlist row position of the pending ringtone request, taken from the context menu
     * item id; -1 means nothing is pending.
     */
    private int pendingType;
    /**
     * Both are created in onCreate; saveListState and refreshPlaylistView use the layout manager
     * to save and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist shown on screen. After onServiceConnected adopts the service's playlist this is
     * the same object the service holds, so index and mode changes made here then reach the
     * service too.
     */
    private Playlist playlist;
    /**
     * True when the track resources need the playlist manager to expand them; it picks between
     * building the list in onCreate and loading or expanding it through the manager service.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The menu's refresh item, kept so the progress spinner can be set or removed as its action
     * view; null when the menu is not built yet or refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu applies it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item stays in the menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Looked up again by bindPlaybackState and nulled in onStop; seekBarUpdater stops rescheduling
     * itself once this is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the shown text
     * instead of queuing several toasts.
     */
    private Toast toast;
    /**
     * Tint for enabled controls and inactive indicators; applyToolbarColors replaces both
     * constructor values with colors from the toolbar theme or swatch.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * True only after onServiceConnected; bindRequested is set as soon as bindService is called,
     * and onStop resets both. Together they keep onStart and playTrackAt from binding a second
     * time.
     */
    private boolean audioServiceBound;
    private boolean bindRequested;
    /**
     * Feature switches that decide which context menu entries are added and whether their handlers
     * act.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction;
    private static boolean initialized;
    /**
     * Current phase of the time label blink; each run of the blink runnable shows or hides the
     * label and flips it.
     */
    private boolean blinkOn;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it; used
     * to post the track info dialog steps.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * BlinkHelper that runs the blink toggle; startBlinking and stopBlinking drive it.
     */
    private BlinkHelper progressRunner;
    /**
     * Self-rescheduling runnable that moves the seek bar and time label once a second while the
     * service plays.
     */
    private Runnable seekBarUpdater;


    static {
        // Runs once per class load, before any instance exists, so the navigation helper is ready
        // when isParentReachable first runs.
        parentNavHelper = new AndromoActivity.ParentNavHelper();
        Audio236373.initialized = true;
    }

    /**
     * Sets the -1 sentinels for pending permission work, theme color and rotation, and builds the
     * callback objects, which capture this activity and are reused across bind, unbind and rebind.
     */
    public Audio236373() {
        this.toolbarThemeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.audioServiceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        // Handles binding to AudioService: it publishes the service, syncs the UI with its state
        // and reconciles which playlist the service holds.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service object, so the activity calls its
                // methods directly in the same process.
                Audio236373.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio236373.this.audioServiceBound = true;
                // Runs after audioService is set, so the seek bar, times and buttons reflect the
                // service's state instead of staying disabled.
                Audio236373.this.bindPlaybackState();
                // A service already paused on connect gets the blinking time label, the same as a
                // Paused broadcast would give.
                if (Audio236373.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    Audio236373.this.startBlinking();
                }
                // Reconciles playlists: a non-empty service playlist that isSameAs ours is
                // adopted; a null or empty one is replaced by ours; a different non-empty one is
                // left as it is.
                if (Audio236373.this.playlist != null && Audio236373.this.audioService != null) {
                    final Playlist servicePlaylist = Audio236373.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's object means the screen and the service share one
                        // current index, player state and shuffle order, and the adapter is
                        // pointed at it.
                        if (Audio236373.this.playlist.isSameAs(servicePlaylist)) {
                            Audio236373.this.playlist = servicePlaylist;
                            // startIndex 0 and autoplay off let the connection hand over the
                            // playlist without starting playback.
                            Audio236373.this.audioService.startIndex = 0;
                            Audio236373.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio236373.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service had no tracks, so it receives the screen's playlist, again
                        // without starting playback.
                        Audio236373.this.audioService.setPlaylist(Audio236373.this.playlist);
                        Audio236373.this.audioService.startIndex = 0;
                        Audio236373.this.audioService.setAutoPlay(false);
                    }
                    // A pending refresh starts the first track once the service is ready;
                    // refreshPlaylistView does the same when the playlist arrives after the
                    // service.
                    if (Audio236373.this.refreshPending) {
                        Audio236373.this.playTrackAt(0);
                        Audio236373.this.refreshPending = false;
                    }
                }
                // Indicators are redrawn here because the saved modes may fall back to the
                // service's modes once it is available.
                Audio236373.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio236373.this.audioServiceBound = false;
            }
        };
        // Publishes the cache service when bound and opens this screen's cache file on it.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Audio236373.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio236373.this.cacheServiceBound = true;
                // Each screen opens its own cache file, named after the activity.
                Audio236373.this.audioCacheService.openCache("Audio236373_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio236373.this.cacheServiceBound = false;
                // Losing the cache service also drops the playlist loader reference.
                Audio236373.this.playlistReceiverTask = null;
            }
        };
        // Toggles the current time label to make it blink while paused.
        this.progressRunner = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                // No blinking happens until setCurrentTimeText has looked up the time label.
                if (Audio236373.this.currentTimeView != null) {
                    if (Audio236373.this.blinkOn) {
                        Audio236373.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio236373.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio236373.this.blinkOn = !Audio236373.this.blinkOn;
                }
            }
        });
        // Each run reads the position from the service, updates the bar and label, and posts
        // itself again after 1000 ms only while the service reports playing, so a pause or stop
        // ends the loop.
        this.seekBarUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio236373.this.audioService != null) {
                    if (Audio236373.this.seekBar != null) {
                        int position = Audio236373.this.audioService.getPosition();
                        // -1 means the service has no position; the label then shows 0:00.
                        if (position != -1) {
                            Audio236373.this.seekBar.setProgress(position);
                            Audio236373.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio236373.this.seekBar.setProgress(position);
                            Audio236373.this.setCurrentTimeText("0:00");
                        }
                        // Posting on the seek bar view ties the next run to that view's message
                        // queue.
                        if (Audio236373.this.audioService.isPlaying()) {
                            Audio236373.this.seekBar.postDelayed(Audio236373.this.seekBarUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Negative positions, such as RecyclerView's no-position value of -1, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row's menu: the group id encodes the action and the item id carries the row
     * position, which onContextItemSelected reads back. Nothing is added when there is no playlist
     * or the position is out of range.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                // The track info entry, group 6, is offered only when the row resolves to an item;
                // otherwise the header falls back to a generic title.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone, group 1, also needs a device with telephony; notification and alarm
            // sounds, groups 2 and 3, depend only on their switches.
            if (this.ringtoneEnabled && this.isPhoneDevice()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio236373_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper, with the "material" key, whether the parent screen can be
        // reached.
        return Audio236373.parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires buttons and the list, restores saved dialog
     * and refresh state, then either asks the playlist manager for the playlist or builds it from
     * resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio236373_activity_title);
        // The controls layout is inflated into a ViewStub; when the stub is absent, the lookups
        // below return null and each listener is skipped.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated root keep the id from its own
            // layout.
            viewStub.setInflatedId(-1);
            final View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them later; the other buttons only need listeners.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain the recycler view; the calls below use it without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 is the unset marker from the constructor.
        if (this.toolbarThemeColor == -1) {
            this.toolbarThemeColor = ThemeColors.getDefault(this);
        }
        // Local flag for this restore: true when a lookup was in progress or the dialog was
        // showing; together with the field it picks the playlist load age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored in-progress lookup counts as showing track info, since onPrepareDialog(3)
            // restarts it when the dialog comes back.
            showingTrackInfo = this.gettingTrackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service connects, so the title bar is not blank
            // meanwhile.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            // The spinner request and refresh flags come back so the recreated menu matches what
            // the user saw.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on each creation, so a restored screen does not start playback by itself.
        this.refreshPending = false;
        // When the manager is idle, this creation decides how the playlist is obtained; when it is
        // busy, its broadcast delivers the result.
        if (!Audio236373_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is computed from the track types and files arrays.
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio236373_track_types, R.array.Audio236373_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // While track info was showing, 0 asks for a fresh load; otherwise a saved file up
                // to 86400000 ms old is accepted. The result comes back as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast.
                this.startPlaylistManagerAged(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A list that needs no expansion is built at once from the four resource arrays,
                // with the same id that startPlaylistExpand uses.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio236373/playlist_719276_613285_236373";
                final Playlist.PlaylistBuilder loadedBuilder = builder.withResources(this, R.array.Audio236373_track_files, R.array.Audio236373_track_titles, R.array.Audio236373_track_descriptions, R.array.Audio236373_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the saved preferences so a rebuilt list keeps the user's shuffle
                // and repeat choice.
                loadedBuilder.shuffleMode = this.getSavedPlaylistMode();
                loadedBuilder.repeatMode = this.getSavedRepeatMode();
                loadedBuilder.ownerClassName = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                // Creates or updates the adapter and restores the scroll position saved by
                // saveListState.
                this.refreshPlaylistView();
            }
        }
        else {
            // The manager is busy; on a fresh start expandability is recomputed, while a restore
            // keeps the saved flags.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio236373_track_types, R.array.Audio236373_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            // An expansion in progress shows the refresh spinner now, or once the menu exists.
            if (Audio236373_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Attaches an ad view to the content ad layout.
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Display rotation is recorded once per creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarColors to take its colors from the toolbar theme;
        // onToolbarSwatchReady later repaints with the swatch color.
        this.applyToolbarColors(-1);
    }

    /**
     * Builds the options menu and keeps the refresh item only for screens that need it, applying a
     * spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its own icon when enabled and removed otherwise.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured so showRefreshAction and hideRefreshAction can change its
        // action view later.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now; showRefreshAction then
            // clears the request.
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            // Clearing the field keeps later spinner calls from touching an item that is no longer
            // in the menu.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Lets the base activity finish the menu with this inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Creates the two managed dialogs: 2 shows the track info and 3 is the progress dialog shown
     * while it loads. Managed dialogs are created once and prepared on each show, so removeDialog
     * is needed to force a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated content is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both end the showing state, so a later recreation does not
                        // reopen the dialog.
                        Audio236373.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio236373.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Indeterminate, as the lookup reports no progress; cancelling it aborts the
                // lookup.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancels the running task and forgets the item, so onSaveInstanceState no
                        // longer stores a lookup to resume.
                        if (Audio236373.this.trackInfoTask != null) {
                            Audio236373.this.trackInfoTask.cancel(true);
                            Audio236373.this.trackInfoTask = null;
                            Audio236373.this.gettingTrackInfoItem = null;
                            // Removing the dialog means the next showDialog(3) creates it anew.
                            Audio236373.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the first visible row and playback state on each pause, so refreshPlaylistView can
        // scroll back.
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Binds to the playback service and registers the three receivers, each once; onStop reverses
     * all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on each start so preference changes made elsewhere
        // apply.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested covers the time between bindService and the connection callback, so a
        // quick restart does not bind twice.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type extra go with the bind intent.
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for the service's state, now-playing text, position, track change and error
        // broadcasts.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
        }
        // Refreshes playback controls at once; before the service connects this leaves the seek
        // bar disabled.
        this.bindPlaybackState();
    }

    /**
     * Returning to a stopped screen brings an expandable playlist up to date: an expanded status
     * expands again, and a saved one reloads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio236373_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistManagerAged(86400000L);
            }
        }
    }

    /**
     * Saves and releases the resources taken in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blink stops with the screen; on its return, a paused player starts it again.
        this.stopBlinking();
        // An expandable list is saved to its file unless the manager is already saving or
        // expanding.
        if (this.playlistIsExpandable && !Audio236373_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        // Cancelling stops the metadata loop between items.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Nulling the title view and seek bar makes bindPlaybackState look them up and set the
        // title again, and stops seekBarUpdater from rescheduling.
        this.trackTitleView = null;
        this.seekBar = null;
        // A visible spinner would outlive the stop, so it is removed here.
        this.hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled so its result does not reach a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        // Drops the service reference last, after everything that may call it.
        this.audioService = null;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the toolbar colors once they are known; -1 for the toolbar color means none was
     * found.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The swatch color becomes the active tint; a swatch of -1 makes applyToolbarColors fall
        // back to the theme.
        this.applyToolbarColors(swatchColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Prev and next go to the service only while it
     * holds this playlist; otherwise they move the local selection without playing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service receives this playlist before the play intent, so the index in
                    // the intent refers to it.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Starts from the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop are sent as service intents, and the resulting state arrives
                    // as a STATE_CHANGED broadcast.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlayingThisPlaylist only checks that the service holds this playlist, so prev
                // also goes to the service while it is paused or stopped on it.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Only the highlighted row moves here; the adapter redraws to show the new
                    // current track.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
                // playlist's field.
                if (this.getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles repeat modes OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // showing a toast for each.
                final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                switch (savedRepeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles row menu choices: the item id is the row position and the group id picks the action.
     * Any known group counts as handled even when its checks skip the work; unknown groups and id
     * -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm follow one path: first ensure write-settings
                // access, then the storage permission, then setRingtoneFromItem. A request that
                // has to wait is kept in the pending fields.
                case 1: {
                    if (this.ringtoneEnabled) {
                        // Write-settings access comes first; requestWriteSettingsFor continues
                        // through onActivityResult once the user returns.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsFor(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsFor(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsFor(3, itemId);
                    }
                    break;
                }
                // Shares the row's track as plain text.
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String nowPlayingText = this.buildNowPlayingText(item);
                                // An empty built text is replaced by the listening_to string with
                                // the toolbar theme label.
                                final String shareText = (nowPlayingText.length() == 0) ? this.getString(R.string.listening_to, ThemeColors.getLabel(this, this.toolbarThemeColor)) : nowPlayingText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Track info: records the item and shows progress dialog 3, whose onPrepareDialog
                // starts the lookup for it.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLive();
                            this.gettingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a cacheable, non-live track, either directly through
                // the bound cache service or by an intent to AudioCacheService; 11 sets AUTOPLAY
                // true on the intent and 12 false.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (this.audioCacheService != null) {
                                // The direct call differs from group 12 only in its last argument.
                                this.audioCacheService.download(item.uri, false, true);
                            }
                            else {
                                // Without a bound cache service, the download is sent as an intent
                                // on the application context.
                                final Intent downloadIntent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            final Intent downloadIntent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14: {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop, groups 16 and 17, apply only when the service holds this
                // playlist and the row is its current track.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Group 18 resets the track: the current track of the service's playlist is sought
                // to 0, and the cached size for the row's uri is set to 0 when the cache service
                // is bound.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Only the current track of the playlist held by the service is sought
                        // back to the start.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        // The list is redrawn only when something was reset.
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the row's cached file, directly or by a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(item.uri);
                                break;
                            }
                            final Intent deleteIntent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            // Reached by every known group, including ones whose checks did nothing.
            handled = true;
        }
        else {
            // Item id -1 carries no row position, so the base class decides.
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Handles toolbar actions: share, stop, refresh, and the shuffle and repeat submenu choices.
     * Each result is combined with the base class's, so unhandled ids still reach it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's track: the listening_to string with the
                // now-playing text, unless that text is empty or the no_track message, then a
                // space and the uri when the item shows it.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    // Example: now playing "Song A" with a shown uri "a.mp3" yields the
                    // listening_to string for "Song A", a space, then "a.mp3".
                    if (currentItem != null && currentItem.showsUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // An empty text falls back to the listening_to string with the toolbar theme
                // label.
                final String shareText = (text.length() == 0) ? this.getString(R.string.listening_to, ThemeColors.getLabel(this, this.toolbarThemeColor)) : text;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Refresh saves the list position first, then starts a full expansion, which shows the
            // spinner until PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                this.saveListState();
                this.startPlaylistExpand();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shuffle choices return false so the base class also sees them; the mode is still
            // stored here without a toast.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat choices apply and count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
     * shows; unknown repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                final MenuItem checkedShuffleItem = shuffleMenu.findItem((this.getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                int checkedId;
                switch (savedRepeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills dialog 2 from the track info fields, or starts the lookup for dialog 3. Managed
     * dialogs call this on each show, so the views are refreshed even when the dialog object is
     * reused.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Skipped unless showingTrackInfo is set and the content view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown together when its string is
                // non-empty and hidden with GONE otherwise; album, year, shoutcast and description
                // repeat this pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the dialog content is laid out;
                            // scrolling earlier would have no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio236373.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the lookup for the recorded item. Live items use a remote task, asset items a
            // task over the asset's file descriptor, other items a task over the cache; a null
            // item posts the error runnable.
            final AudioItem gettingTrackInfoItem = this.gettingTrackInfoItem;
            if (gettingTrackInfoItem != null) {
                if (gettingTrackInfoItem.type.isLive()) {
                    // A live uri equal to lastBad7Html skips the network and shows an empty result
                    // at once.
                    if (this.isNewTrackInfo(gettingTrackInfoItem.uri)) {
                        this.gettingTrackInfoItem = gettingTrackInfoItem;
                        final RemoteTrackInfoTask.PlaylistListener loadListener = new Audio236373_RemoteTrackInfoListener(this, gettingTrackInfoItem);
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(loadListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { gettingTrackInfoItem.uri });
                    }
                    else {
                        // showTrackInfo closes dialog 3 and opens dialog 2 with empty stream data.
                        this.showTrackInfo(gettingTrackInfoItem, LoadResult.empty());
                    }
                }
                else {
                    this.gettingTrackInfoItem = gettingTrackInfoItem;
                    final TrackInfoCallback trackInfoListener = new Audio236373_TrackInfoCallback(this, gettingTrackInfoItem);
                    // Assets are opened relative to the playlist folder when it has one.
                    if (gettingTrackInfoItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = gettingTrackInfoItem.uri;
                            final String playlistFolder = this.playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            final String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio236373_TrackInfoFallback(this, gettingTrackInfoItem));
                            }
                        }
                    }
                    else {
                        // Other items are read by uri through the cache task.
                        final CacheTrackInfoTask cacheTask = new CacheTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = cacheTask;
                        cacheTask.execute(new String[] { gettingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // No item to look up; the error runnable is posted.
                this.handler.post(new Audio236373_TrackInfoError(this));
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until the next onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, refresh flags and title text so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Present only while a lookup runs; onCreate reads it back and onPrepareDialog(3) restarts
        // the lookup.
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog shows; otherwise the key is left out
        // and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Completes a pending ringtone request once the storage permission is granted, using
     * pendingType as the row position. The pending fields are cleared afterwards in all cases,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request code 3 (alarm) maps to ringtone type 4, while 1 and 2 map to themselves.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clearing here also covers a denial and any other request code.
        this.pendingRequestCode = -1;
        this.pendingType = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsFor.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Write access granted and a request still pending: the flow moves on to the
                // storage permission step.
                if (this.pendingRequestCode != -1 && this.pendingType != -1) {
                    this.requestStoragePermissionFor(this.pendingRequestCode, this.pendingType);
                }
            }
            else {
                // Access still denied, so the pending request is dropped.
                this.pendingRequestCode = -1;
                this.pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save it
     * to the JSON file afterwards. The manager reports PLAYLIST_EXPANDED, which hides the spinner
     * shown here.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio236373_PlaylistManager.class);
        // The manager receives an empty shell with the screen's id and saved modes through its
        // static setter, then fills it from the array ids in the intent.
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio236373/playlist_719276_613285_236373";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getSavedPlaylistMode();
        playlistBuilder.repeatMode = this.getSavedRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio236373_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236373_track_files);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236373_track_titles);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236373_track_descriptions);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236373_track_types);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236373_playlist.json");
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner shows now, or once the menu is built.
        this.showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write the
     * JSON file; PLAYLIST_SAVED is received and ignored.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.action.SAVE", null, this, Audio236373_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236373_playlist.json");
        Audio236373_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * maxAgeMillis is the maximum age of the saved file in milliseconds. 0 demands a fresh file,
     * and 86400000 allows one day.
     */
    private void startPlaylistManagerAged(final long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no file within the
        // age limit can be used, which makes the receiver start an expansion.
        final Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.action.LOAD", null, this, Audio236373_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236373_playlist.json");
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime write-settings check, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request and asks the user to grant write-settings access; the OK button
     * opens the system screen for this package, and onActivityResult continues the flow.
     */
    private void requestWriteSettingsFor(final int pendingRequestCode, final int pendingType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingType = pendingType;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                // Any other button than the positive one also drops the pending request.
                switch (which) {
                    default: {
                        Audio236373.this.pendingRequestCode = -1;
                        Audio236373.this.pendingType = -1;
                        break;
                    }
                    // OK opens the system write-settings page for this package with request code
                    // 50, so onActivityResult can continue.
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"));
                        Audio236373.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio236373.this.pendingRequestCode = -1;
                        Audio236373.this.pendingType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio236373.this.pendingRequestCode = -1;
                Audio236373.this.pendingType = -1;
            }
        });
    }

    /**
     * Stores the pending request, then either sets the sound at once when storage access is
     * granted or asks for the permission. The answer arrives in onRequestPermissionsResult with
     * the request kind as its code.
     */
    private void requestStoragePermissionFor(final int pendingRequestCode, final int pendingType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingType = pendingType;
        // A rationale dialog is shown only when the system asks for one.
        // Otherwise the permission is requested directly, using the pending code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio236373.this.pendingRequestCode = -1;
                                Audio236373.this.pendingType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio236373.this.pendingRequestCode = -1;
                                Audio236373.this.pendingType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending kind doubles as the request code, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio236373.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio236373.this.pendingRequestCode);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio236373.this.pendingRequestCode = -1;
                        Audio236373.this.pendingType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }
        }
        else {
            // Permission already held: the kind maps to the matching RingtoneManager type and the
            // request completes here.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtoneFromItem(pendingType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtoneFromItem(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtoneFromItem(pendingType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Done without a system callback, so the pending request is cleared here.
            this.pendingRequestCode = -1;
            this.pendingType = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Sends a non-live row to SetRingtoneService with the playlist folder and sound type; it
     * refuses, with a toast, when external storage is not mounted, there is no playlist or item,
     * the item is live, or a ringtone is asked for on a device without telephony.
     */
    private void setRingtoneFromItem(final int position, final int type) {
        // "mounted" is the MEDIA_MOUNTED state; any other storage state shows the no-storage
        // message for that sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be saved as a sound, so they are refused.
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service gets the item, its folder and the RingtoneManager type, and
                        // reports back by broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name for the three RingtoneManager types and throws
     * IllegalArgumentException for others; setRingtoneFromItem passes only these three.
     */
    private String getRingtoneTypeName(final int type) {
        String name = null;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return name;
    }

    /**
     * Saves the first fully visible row, the playlist's player state name and its current index to
     * this activity's private preferences.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Points the list at the current playlist, scrolls back to the saved row and, when a refresh
     * is pending, may start the first track.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // The adapter is created once; later refreshes only swap its playlist.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio236373));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                // Scrolls to the row saved by saveListState, defaulting to 0.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on another playlist; a
                // paused service on this playlist is left alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Selects the row, hands the playlist to the service and sends a play intent with that index;
     * nothing is sent when the adapter has no item there or the service is not bound.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so an index the adapter cannot resolve stops the
        // play request.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the title view makes bindPlaybackState set the title again for the new
            // track.
            this.trackTitleView = null;
            // Without a binding yet, the same play intent is used to bind; otherwise the controls
            // refresh right away.
            if (!this.audioServiceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.bindPlaybackState();
            }
        }
    }

    /**
     * Shows either the play or the pause button; pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs the seek bar, time labels, title and buttons with the service, and attaches the seek
     * listener; the bar stays disabled unless the service holds this playlist.
     */
    private void bindPlaybackState() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's range is the track duration, and positions use the same units.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set only when the view has not been looked up yet, which is
                    // true after onStop or playTrackAt cleared it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    // A position of -1 means none is known, so the bar and label show the start.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second updater while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Replaced on each call; only user drags seek the service.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio236373.this.audioService != null) {
                            // Checked again at drag time because the service may have switched
                            // playlists since the listener was attached.
                            if (Audio236373.this.isPlayingThisPlaylist()) {
                                Audio236373.this.audioService.seekTo(progress);
                            }
                            Audio236373.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Buttons follow the service's playing state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the bar and label back to the start, looking up the bar if needed.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.progressRunner != null) {
            this.progressRunner.start();
        }
    }

    /**
     * Stopping leaves the label visible, so it does not stay hidden in the off phase of the blink.
     */
    private void stopBlinking() {
        if (this.progressRunner != null && this.currentTimeView != null) {
            this.progressRunner.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the saved modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedPlaylistMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path for it.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // Callers set this.playlist to the loaded playlist first, so the isEqualTo test compares
        // the service's playlist with the loaded one.
        if (this.audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A different playlist in the service that is not the same list as the loaded one
                // is left untouched, and the method returns before handing anything over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise the item is searched in the loaded list, first by item and
                    // then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays an item that moved from index 3 to 5 in
                            // the reload; indexOf finds 5 and the loaded list selects it.
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track that vanished leaves the loaded
                    // list's selection as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list inherits the service's player state so the row shows playing or
                // paused.
                loadedPlaylist.playerState = this.audioService.getPlayerState();
            }
            // The service switches to the loaded list without starting playback.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when none is stored. Enum valueOf
     * throws on a stored name it does not know, so the fallback chain below runs only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode valueOf = null;
        if (sharedPreferences != null) {
            valueOf = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Fallback order: the playlist's mode, then the service's, then SEQUENTIAL.
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getShuffleMode();
            }
            else {
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }

    /**
     * Reads the saved repeat mode the same way, defaulting to OFF; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode valueOf = null;
        if (sharedPreferences != null) {
            valueOf = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getRepeatMode();
            }
            else {
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }

    /**
     * Tints the shuffle button: SHUFFLE gets the active color on its current drawable, and every
     * other mode resets the shuffle icon with the inactive color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat icon and tint: ONE_TRACK uses the repeat-one icon, ALL_TRACKS the repeat
     * icon in the active color, and OFF or any other mode the repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, redraws the indicator, saves the
     * mode and shows the optional toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the freshly shuffled
            // local one, or when there is no local list, so a shared playlist object is not
            // shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!servicePlaylist.hasSameOrder(this.playlist)) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Saved in the preferences file that getSavedPlaylistMode reads.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the indicator, saves the mode
     * and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Shows the refresh spinner as the item's action view; before the menu exists it records the
     * request, and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and cancels any recorded request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast gets the new text.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The label is looked up lazily and cached; a missing view is skipped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * restored.
     */
    private void setTrackTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * False for a null uri or one equal to lastBad7Html.
     */
    private boolean isNewTrackInfo(final String str) {
        return str != null && !str.equals(this.lastBad7Html);
    }

    /**
     * Fills the dialog fields from an item and a stream result: the title gains the stream's song
     * title, and the shoutcast section lists status, listeners, peak, maximum and bitrate. Artist,
     * album and year are cleared, which hides those sections.
     */
    private void fillTrackInfo(final AudioItem audioItem, final LoadResult result) {
        if (result != null && result != LoadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Track 1" give "Radio", a blank line, then
            // "Track 1".
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            // A serverStatus other than 0 reads as online; the listener and bitrate values are
            // formatted by string resources, one per line.
            this.trackInfoShoutcast = new StringBuilder()
                    .append((result.serverStatus != 0) ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, result.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a lookup and shows the result: it clears the task and item now, then posts the dialog
     * switch to the handler's thread. It is also called directly for a live item whose uri matches
     * lastBad7Html.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes progress dialog 3 and removes it, fills the fields, resets the
                    // scroll, then shows dialog 2, which onPrepareDialog fills.
                    Audio236373.this.removeDialog(3);
                    Audio236373.this.fillTrackInfo(audioItem, result);
                    Audio236373.this.trackInfoScrollY = 0;
                    Audio236373.this.showingTrackInfo = true;
                    Audio236373.this.showDialog(2);
                    Audio236373.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /** Ends the lookup that the track info helpers report on. */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
    }

    /** A new track info dialog opens at its top. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** Nothing to do before the dialog shows: onPrepareDialog(2) fills its views. */
    void prepareTrackInfoView() {
    }

    /**
     * Builds the listening_to text for an item: the title with artist, album and year in
     * parentheses, then the uri when the item shows it. Without a title only the uri is used, or
     * an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "Ann" and album "Live" with no year give "Song
                // (Ann, Live)"; with only a year it would be "Song (year)".
                if (hasArtist || hasAlbum || hasYear) {
                    String str = text + " (";
                    if (hasArtist) {
                        str += artist;
                        if (hasAlbum) {
                            str = str + ", " + album;
                        }
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        str += album;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        str += year;
                    }
                    text = str + ")";
                }
                // The uri is appended only in the titled branch, separated by a space.
                if (audioItem.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
            else {
                text = "";
            }
        }
        else {
            text = "";
        }
        // The result is always the listening_to string, even when the text inside it is empty.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Picks the active and inactive tints and applies them to the controls; -1 means the colors
     * come from the toolbar theme, and the parameter is then reused for the theme id.
     */
    private void applyToolbarColors(int a) {
        // When the theme has no toolbar style the active color keeps its previous value.
        if (a == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = a;
        }
        // The inactive color defaults to the active one, then becomes the theme's secondary color
        // when a toolbar theme exists.
        this.inactiveColor = this.activeColor;
        a = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (a != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, a), this.activeColor);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.activeColor);
        }
        final TextView timeCurrentText = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start inactive; updateModeIndicators retints them from the saved modes.
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalText = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.activeColor);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the screen's list,
     * keeps the saved modes and is synced with the service; a failed load starts an expansion; an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // 1 means the service should receive the new playlist at the end; 0 skips that.
            int updateService = 1;
            final String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Tested before the list is replaced, so it compares the service's playlist with
                // the previous local one; a missing service or a different playlist sets 0.
                if (Audio236373.this.audioService == null
                        || Audio236373.this.audioService.getPlaylist() != null && !Audio236373.this.audioService.getPlaylist().isSameAs(Audio236373.this.playlist)) {
                    updateService = 0;
                }
                final Playlist.RepeatMode repeatMode = Audio236373.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio236373.this.getSavedPlaylistMode();
                // The manager hands the result over through its static field instead of the
                // intent.
                final Playlist loadedPlaylist = Audio236373_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio236373.this.playlist = loadedPlaylist;
                    Audio236373.this.playlist.repeatMode = repeatMode;
                    Audio236373.this.playlist.shuffleMode = shuffleMode;
                    // Syncing comes before the view refresh, so the current track the list shows
                    // is the one the service plays.
                    Audio236373.this.syncServicePlaylist(Audio236373.this.playlist);
                    Audio236373.this.refreshPlaylistView();
                    Audio236373.this.updateModeIndicators();
                    // A loaded list is saved back to the file at once.
                    Audio236373.this.savePlaylistToFile();
                    if (updateService != 0) {
                        Audio236373.this.audioService.setPlaylist(Audio236373.this.playlist);
                        Audio236373.this.audioService.startIndex = 0;
                    }
                    // Rebinds the controls to the new list and resumes the blink when the service
                    // is paused on it.
                    Audio236373.this.bindPlaybackState();
                    if (Audio236373.this.audioService != null && Audio236373.this.isPlayingThisPlaylist()
                            && Audio236373.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio236373.this.startBlinking();
                    }
                }
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from resources and saved.
                Audio236373.this.startPlaylistExpand();
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio236373.this.audioService == null
                        || Audio236373.this.audioService.getPlaylist() != null && !Audio236373.this.audioService.getPlaylist().isSameAs(Audio236373.this.playlist)) {
                    updateService = 0;
                }
                final Playlist.RepeatMode repeatMode = Audio236373.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio236373.this.getSavedPlaylistMode();
                final Playlist loadedPlaylist = Audio236373_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio236373.this.playlist = loadedPlaylist;
                    Audio236373.this.playlist.repeatMode = repeatMode;
                    Audio236373.this.playlist.shuffleMode = shuffleMode;
                    Audio236373.this.syncServicePlaylist(Audio236373.this.playlist);
                    Audio236373.this.refreshPlaylistView();
                    Audio236373.this.updateModeIndicators();
                    if (updateService != 0) {
                        Audio236373.this.audioService.setPlaylist(Audio236373.this.playlist);
                        Audio236373.this.audioService.startIndex = 0;
                    }
                }
                // The spinner goes away whether or not the expansion yielded a playlist.
                Audio236373.this.hideRefreshAction();
            }
            else if (!"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action; for ERROR, only an ERROR_EXPANDING status hides
                // the spinner.
                final String statusName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status extra that is not a PlaylistStatus name reads as UNKNOWN.
                    final PlaylistStatus status = PlaylistStatus.named(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio236373.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio236373.this.isPlayingThisPlaylist()) {
                if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.STATE");
                    intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlayerState; a missing or unknown name makes
                    // valueOf throw.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the new title, the pause button and the start position.
                        case Preparing: {
                            if (Audio236373.this.audioService != null) {
                                Audio236373.this.setTrackTitleText(Audio236373.this.audioService.getNowPlayingText());
                            }
                            Audio236373.this.updatePlayPauseButtons(true);
                            Audio236373.this.stopBlinking();
                            if (Audio236373.this.seekBar != null) {
                                Audio236373.this.seekBar.setProgress(0);
                            }
                            Audio236373.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // A stop resets the bar and clears the title unless it already shows
                        // no_track.
                        case Stopped: {
                            Audio236373.this.resetSeekBar();
                            Audio236373.this.updatePlayPauseButtons(false);
                            Audio236373.this.stopBlinking();
                            if (Audio236373.this.statusText != null && !Audio236373.this.statusText.equals(Audio236373.this.getString(R.string.no_track))) {
                                Audio236373.this.setTrackTitleText("");
                            }
                            break;
                        }
                        // Playing rebinds, which also restarts the once-a-second seek bar updates.
                        case Playing: {
                            Audio236373.this.bindPlaybackState();
                            Audio236373.this.updatePlayPauseButtons(true);
                            Audio236373.this.stopBlinking();
                            break;
                        }
                        // Paused shows the play button and blinks the time label.
                        case Paused: {
                            Audio236373.this.updatePlayPauseButtons(false);
                            Audio236373.this.startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // Redraws the rows after any state change so the current row shows its new
                    // state.
                    final RecyclerView.Adapter adapter = Audio236373.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED".equals(action)) {
                    // Seek positions from the service move the bar and label.
                    if (Audio236373.this.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.SEEK_POSITION", 0);
                        Audio236373.this.seekBar.setProgress(seekPosition);
                        Audio236373.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track; while the service is stopped and the title
                    // is not no_track, the new text is blanked.
                    String nowPlayingText = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio236373.this.audioService != null && Audio236373.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio236373.this.statusText != null && !Audio236373.this.statusText.equals(Audio236373.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = Audio236373.this.getString(R.string.no_track);
                    }
                    Audio236373.this.setTrackTitleText(nowPlayingText);
                }
                else if (!"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED".equals(action)
                        && "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message; TRACK_CHANGED needs no
                    // action here.
                    final String errorMessage = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio236373.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background check that brings the cache records in line with the playlist and playback state;
     * it returns whether anything changed, and onPostExecute redraws the list when so.
     */
    final class MetadataCheckTask extends AsyncTask {
        Audio236373 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to check.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() is used as the
                    // current item, and the isCurrent checks below are also gated on samePlaylist.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop ends early when the task is cancelled, as onStop does.
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked complete is reset when caching is off or its
                                // file is missing; example: complete with caching enabled and the
                                // file present stays as it is.
                                if (cacheItem.complete && !(cacheEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded when auto-download is on and the
                                // item is cacheable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // Items still marked playing or streaming but not current are
                                    // stopped.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: streaming or playing
                            // while it plays, paused while it is paused.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the completeness check runs.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).complete && !(cacheEnabled && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
