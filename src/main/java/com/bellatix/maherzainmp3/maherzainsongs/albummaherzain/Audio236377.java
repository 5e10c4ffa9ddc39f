/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and keeps the transport
 * buttons, seek bar and status line in step with the service's broadcasts. The list is either
 * built at once from resource arrays or, when those arrays need expanding, loaded, expanded and
 * saved by a separate playlist manager service that answers by broadcast; the receiver then swaps
 * in the new list, moves the player onto it and redraws the rows. Shuffle and repeat modes live in
 * shared preferences and are copied to both the activity's list and the service's list. A long
 * press opens a per-track menu that sets system sounds through a chain of WRITE_SETTINGS and
 * storage permission steps, shares text, or opens a track info dialog filled by background lookup
 * tasks. The service binding and the three receivers are set up in onStart and undone in onStop.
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
 * An activity to represent a playlist of audio items.
 */
public class Audio236377 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Primary color from onToolbarSwatchReady, painted behind the music controls; it stays 0 until
     * a swatch color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * As an int, 0xffffffff equals -1, so the accentColor == -1 test in onCreate is true for this
     * starting value and replaces it with the theme default; the value is later passed to
     * ThemeColors.getLabel for the fallback share text.
     */
    int accentColor = 0xffffffff;

    // save instance state for these values
    private static final String PENDING_TRACK_BUNDLE_KEY = "GettingTrackInfo";
    /**
     * Bundle key for lastBadHtml; like the other keys here, it only has to match between
     * onSaveInstanceState and onCreate.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_POSITION_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds; most callers check it for null first.
     */
    private AudioService audioService;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared against the no_track
     * string when the player stops or its text changes.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set by cacheConnection; when it is null, download and delete requests go to
     * AudioCacheService as start intents instead of direct calls.
     */
    private AudioCacheService cacheService;

    private boolean cacheServiceBound = false;

    /**
     * Content view inflated once in onCreateDialog for the track info dialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; saved only while the dialog shows and reset to 0
     * each time showTrackInfo opens it.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track info dialog's sections; a null or empty value hides that whole
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // requestCode values for ringtone permission request
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The three sound request codes serve both as runtime permission request codes and as the
     * pendingRequestCode that ensureStoragePermission switches on.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // requestCode for WRITE_SETTINGS permission request
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // milliseconds in one day, used as the maximum age of a saved playlist
    private static final long ONE_DAY_IN_MILLISECS = 24L * 60 * 60 * 1000;

    // dialog id constants
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog: GET_TRACK_STATS_DIALOG is the spinner shown while a lookup task
     * runs, TRACK_INFO_DIALOG shows its results.
     */
    private static final int GET_TRACK_STATS_DIALOG = 3;

    // things related to showing the Track Info dialog
    AudioItem pendingTrackItem;
    /**
     * Lookup task currently filling track info; cancelled when the spinner is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri in hasNewHtml; a match skips the remote lookup and opens the
     * dialog with an empty result. Volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; decides whether onPrepareDialog
     * fills the view and whether the scroll position is saved.
     */
    boolean showingTrackInfo;

    // pending values when context menu item is selected but permissions are needed first
    private int pendingRequestCode = -1;
    /**
     * Request code and list row held between the steps of the permission chain; -1 in both means
     * nothing is pending, and the handlers check for that before resuming.
     */
    private int pendingItemIndex = -1;

    // true while a non-configuration instance is being retained
    private boolean retainingConfig;

    // true when action bar refresh item is (or will be) active
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * When true, the next refreshPlaylistView or service connection may restart playback at track
     * 0; onCreate clears it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Whether the track arrays need expanding by the playlist manager, as Playlist.isExpandable
     * decides; saved across recreation and read in onRestart and onStop.
     */
    private boolean playlistExpandable;

    // the refresh action
    private MenuItem refreshMenuItem;

    /**
     * The recycler view
     */
    protected RecyclerView recyclerView;
    /**
     * The layout manager
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the asset error path run their UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The list bound to the adapter; it can be replaced by the service's own list object in
     * onServiceConnected or by the manager's list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;

    /**
     * Switches for the per-track context menu entries; each is checked both when the menu is built
     * and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, share stays in the toolbar as an always-shown icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Control tints: activeColor marks buttons and enabled modes, inactiveColor the mode
     * indicators when off. Both are recomputed in applyThemeColors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true only while the connection is live; bindRequested is set before
     * bindService so onStart does not bind a second time while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Reloaded from PodcastPreferences in onStart; the play intents in this class send a fixed
     * player type of 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentNavHelper sParentChecker = new AndromoActivity.ParentNavHelper();
    private static boolean sFirstLaunch = true;

    /**
     * Flip state for the blinker runnable: each run shows or hides the elapsed-time text and then
     * flips it.
     */
    private boolean blinkOn = false;

    private int lastRotation = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Builds share text for one item: the title, then whichever of artist, album and year are
     * present inside parentheses, comma separated, then the uri if the item shows it; with no
     * title the uri alone is used. For title T, artist A, no album and year Y the text is "T (A,
     * Y)", which is then placed into the listening_to string. A null item yields that string
     * around empty text.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String info = "";
        if ( item != null ) {
            info = item.title;
            if ( info != null && info.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasArtist || hasAlbum || hasYear ) {
                    info += " (";
                    if ( hasArtist ) {
                        info += artist;
                        if ( hasAlbum ) {
                            info += ", " + album;
                        }
                        if ( hasYear ) {
                            info += ", " + year;
                        }
                    } else if ( hasAlbum ) {
                        info += album;
                        if ( hasYear ) {
                            info += ", " + year;
                        }
                    } else if ( hasYear ) {
                        info += year;
                    }
                    info += ")";
                }

                // The uri follows the title block only when the item reports that it shows its
                // uri.
                if ( item.showsUri() ) {
                    if ( info.length() > 0 ) {
                        info += " ";
                    }
                    info += item.uri;
                }
            } else {
                // Untitled item: fall back to the uri, or to empty text when there is none.
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    info = item.uri;
                } else {
                    // no name and no URI, just leave it blank
                    info = "";
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Last step of the ringtone permission chain. It stores the request in the pending fields
     * first, because the dialog and the permission result arrive later and read them there. With
     * storage write already granted it sets the sound at once and clears the pending fields;
     * otherwise it asks, with an explaining dialog first when the platform says a rationale should
     * be shown, and onRequestPermissionsResult finishes the job.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if ( android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ) {
            // App does not have permission to write files
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // bring up a dialog explaining why it could be useful
                showConfirmDialog( getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // showConfirmDialog gives both buttons this listener, so which tells
                            // OK from Cancel; anything but OK drops the pending request.
                            switch ( which ) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the saved pendingRequestCode, so the result maps back
                                    // to the same sound type.
                                    ActivityCompat.requestPermissions(
                                            Audio236377.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    } );
            } else {
                // No rationale needed: ask directly; the answer arrives in
                // onRequestPermissionsResult with this requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // We already have permission. No need to ask again...
            switch ( requestCode ) {
                case REQUEST_RINGTONE:
                    setAsRingtone( itemIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case REQUEST_ALARM:
                    setAsRingtone( itemIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }
            // reset saved values from context menu item
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to expand the track arrays. The manager's current list is first
     * set to one built from id, modes and owner only, and the four array resource ids, the file
     * name and SAVE_AFTER_EXPANDING go in the intent. The spinner started here is stopped by the
     * PLAYLIST_EXPANDED broadcast or by an ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio236377_PlaylistManager.class );
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same id string as the resource-built list in onCreate.
        playlistBuilder.id = "Audio236377/playlist_719276_613285_236377";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio236377_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );

        intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236377_track_files );
        intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236377_track_titles );
        intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236377_track_descriptions );
        intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236377_track_types );
        intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236377_playlist.json" );
        intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the RecyclerView, creating the adapter on first use, then
     * scrolls to the row savePosition stored under listIndex, 0 when none. A pending refresh
     * restarts at track 0 when the player is stopped, or paused on a different list; once both
     * playlist and service are present the flag is cleared either way.
     */
    private void refreshPlaylistView() {
        if ( recyclerView != null ) {
            if ( recyclerView.getAdapter() == null ) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236377));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist(playlist);
                }
            }

            int savedIndex = 0;
            SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
            if ( preferences != null ) {
                savedIndex = preferences.getInt("listIndex", 0);
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            if ( pendingPlaylistRefresh && playlist != null && audioService != null ) {
                boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
                // && binds tighter than ||, so this reads stopped OR (paused AND a different
                // list); a player paused on this same list is left alone.
                if ( audioService.isStopped()
                        || audioService.isPaused() && !sameList ) {
                    // restart playlist with the first track
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio236377_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Delegates to the shared static helper with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called by the base class to set the layout; this activity uses audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the transport buttons, list and layout manager, restores saved state, then chooses how
     * the playlist arrives. If the manager is idle, an expandable list is requested from its saved
     * file and arrives later by broadcast, while a fixed list is built from the resource arrays
     * and shown now. If the manager is busy, only the expandable flags are set, the spinner is
     * requested when it is expanding, and the list comes by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio236377_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own root id rather than assigning a new
            // one.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden.
            if ( stub.inflate() == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily; updatePlayPauseButtons repeats the same lookup if these
        // are still null.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if ( prev != null ) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if ( next != null ) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffle != null ) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeat != null ) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True on first creation because accentColor starts as 0xffffffff, which is -1 as an int.
        if ( accentColor == -1 ) {
            accentColor = ThemeColors.getDefault(this);
        }

        boolean gettingTrackInfo;
        if ( savedInstanceState != null ) {
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_BUNDLE_KEY);
            // A saved pending item means a lookup was running when state was saved, so a lookup
            // counts as in progress even if the dialog was not yet showing.
            gettingTrackInfo = pendingTrackItem != null ? true : showing;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POSITION_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            gettingTrackInfo = false;
        }

        pendingPlaylistRefresh = false;
        // When the manager is not loading or expanding, an expandable list is requested from the saved
        // file and arrives later by broadcast. A fixed list is built right away from the resource
        // arrays and shown.
        if ( !Audio236377_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio236377_track_types,
                    R.array.Audio236377_track_files);
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // While track info is showing or being fetched a max age of 0 is passed; any other
                // start accepts a saved list up to one day old.
                loadPlaylist( !showingTrackInfo && !gettingTrackInfo ? ONE_DAY_IN_MILLISECS : 0L );
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Same id as expandPlaylist uses.
                playlistBuilder.id = "Audio236377/playlist_719276_613285_236377";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this,
                        R.array.Audio236377_track_files,
                        R.array.Audio236377_track_titles,
                        R.array.Audio236377_track_descriptions,
                        R.array.Audio236377_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The fixed list is ready now, so the view is bound at once instead of waiting for
                // a broadcast.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags come from the arrays; after recreation they
            // keep their saved values.
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio236377_track_types,
                        R.array.Audio236377_track_files);
            }
            // The menu does not exist yet, so this only sets startProgressWhenReady for
            // onCreateOptionsMenu to act on.
            if ( Audio236377_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors use the toolbar theme's colors until onToolbarSwatchReady
        // supplies an accent.
        applyThemeColors(-1);
    }

    /**
     * Receives swatch colors where -1 means none: a primary color paints the control strip, and
     * the accent is passed on, where -1 again selects theme defaults.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbPrimary, int rgbAccent)
    {
        // save colors for later
        if ( rgbPrimary != -1 ) {
            toolbarColor = rgbPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(rgbAccent);
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, and, if a playlist
     * exists, its player state name and current index, in this activity's private preferences.
     * commit writes before returning, so the values are on disk when onPause or the refresh action
     * continues.
     */
    private void savePosition() {
        if ( layoutManager != null ) {
            // keep track of first visible list item
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return from the system WRITE_SETTINGS screen: the result code is not used, only whether
     * writing is now allowed. If so and a request is pending, the chain moves on to the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch ( requestCode ) {
            case REQUEST_WRITE_SETTINGS:
                if ( canWriteSettings() ) {
                    // WRITE_SETTINGS permission has been granted, on to next hurdle
                    if ( pendingRequestCode != -1 && pendingItemIndex != -1 ) {
                        ensureStoragePermission( pendingRequestCode, pendingItemIndex );
                    }
                } else {
                    // App does not have permission to write system settings,
                    // none of these features will work.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes the storage permission step: a grant for one of the three sound codes sets the
     * pending row as that sound type, and other codes go to the base class. The pending fields are
     * cleared afterwards whether or not the grant came.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch ( requestCode ) {
            case REQUEST_RINGTONE:
                // An empty grant array, as an interrupted request returns, counts as denied.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case REQUEST_NOTIFICATION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case REQUEST_ALARM:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingItemIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Transport and mode buttons. Play, pause and stop are sent to the service as start intents
     * and do nothing until it is bound. Previous and next go to the service only when it holds
     * this list; otherwise they just move the list's own cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {

        if ( v != null ) {
            int id = v.getId();
            if (id == R.id.play) {
                // start playing current track in the service
                if ( audioService != null ) {
                    // Hands the current list to the service and plays from the list's current
                    // index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0 );
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // pause the player
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // stop the player
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if ( isPlayingPlaylist() ) {
                    Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if ( isPlayingPlaylist() ) {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if ( playlist != null ) {
                        playlist.advance( Playlist.AdvanceMode.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if ( id == R.id.indicator_shuffle ) {
                // toggle shuffle mode
                if ( loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    // The toggle reads the saved preference, not the list's field, to decide the
                    // current mode.
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
                }
            }
            else if ( id == R.id.indicator_repeat ) {
                // toggle repeat mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the track info and refresh state that onCreate reads back. The pending item is written
     * only while a lookup runs and the scroll position only while the dialog is up, so a restore
     * without it leaves trackInfoScrollY at 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if ( pendingTrackItem != null ) {
            outState.putParcelable( PENDING_TRACK_BUNDLE_KEY, pendingTrackItem );
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                // Read from the live view at save time, since the field only holds the value from
                // the last restore or open.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_POSITION_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Coming back from the stopped state, an expandable list is refreshed by the manager's status:
     * EXPANDED starts a new expansion and SAVED reloads the saved file if under one day old. Any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( playlistExpandable ) {
            AdHelper.refresh();
            PlaylistStatus status = Audio236377_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                long maxAgeMillis = ONE_DAY_IN_MILLISECS;
                loadPlaylist( maxAgeMillis );
            }
        }
    }

    /**
     * Binds to AudioService and registers the three receivers; onStop undoes each. The null checks
     * on the receiver fields and the bindRequested flag keep a repeated onStart from registering
     * or binding twice. The playback UI is refreshed at once; with no service reference yet it
     * only disables the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if ( !serviceBound && !bindRequested ) {
            bindRequested = true;
            Intent intent = new Intent( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0 );
            // BIND_AUTO_CREATE creates the service if needed; the connection reports through
            // playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: stops the blink, saves an expandable list unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds and unregisters. The seek bar and title
     * view references are dropped so they are looked up again next time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blink stops with the screen; on its return, a paused player starts it again.
        stopBlinking();

        if ( playlistExpandable && !Audio236377_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if ( bindRequested ) {
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null ) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // forget the references to the SeekBar and TextView
        trackTitleView = null;
        seekBar = null;
        // Clears startProgressWhenReady as well as the spinner itself.
        stopRefreshAnimation();
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground; retainingConfig is
     * cleared here and set again by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();        // keep track of current top of screen position

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running track info lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Inflates the options menu, keeping share as an always-shown icon only when
     * shareActionVisible. For expandable lists the refresh item is kept and its reference saved so
     * startRefreshAnimation can put the spinner on it, and a start requested before the menu
     * existed is carried out now. Otherwise the item is removed and the reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if ( shareActionVisible ) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if ( shareAction != null ) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareAction != null ) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady ) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes; the repeat entry defaults to OFF if the switch matches nothing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if ( shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                final Playlist.ShuffleMode mode = loadShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ( item != null ) item.setChecked( true );
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if ( repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                final Playlist.RepeatMode mode = loadRepeatMode();
                int repeatItem = R.id.repeat_mode_off;
                switch ( mode ) {
                    case OFF:
                        repeatItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem( repeatItem );
                if ( item != null ) item.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. The two shuffle entries leave handled false, so the base class also
     * sees them; repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;
                // stop the player service
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                handled = true;
                // Saves the scroll row before expanding so refreshPlaylistView can scroll back to
                // it.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.share:
                // default is to show current item when no item is selected
                String info = "";
                // With a loaded track the text comes from the service: its now-playing text inside
                // listening_to unless it is the no_track placeholder, plus the uri if the item
                // shows it. Without one, the list's current item is formatted; if nothing yields
                // text, a label from ThemeColors is used.
                if ( audioService != null && audioService.hasTrack() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if ( !nowPlaying.equals(getString(R.string.no_track))) {
                            info = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.showsUri() ) {
                        if ( info.length() > 0 ) {
                            info += " ";
                        }
                        info += currentItem.uri;
                    }
                } else {
                    if ( playlist != null ) {
                        int i = playlist.getCurrentIndex();
                        if ( i != -1 ) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            info = formatNowPlaying(currentItem);
                        }
                    }
                }

                if ( info.length() == 0 ) {
                    info = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor) );
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets activeColor from the accent, or from the toolbar theme's primary color when the accent
     * is -1, and inactiveColor from the theme's secondary color. If the theme attribute resolves
     * to 0, activeColor keeps its old value and inactiveColor equals it. Buttons and time texts
     * get the active tint, the mode indicators the inactive one until updateModeIndicators
     * recolors them.
     */
    private void applyThemeColors(int rgbAccent) {
        if ( rgbAccent == -1 ) {
            // use theme default instead
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
            }
        } else {
            activeColor = rgbAccent;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if ( resId != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, resId), activeColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if ( play != null ) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if ( pause != null ) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if ( title != null ) {
            title.setTextColor( activeColor );
        }
        final TextView current = (TextView) findViewById(R.id.time_current);
        if ( current != null ) {
            current.setTextColor(activeColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if ( prev != null ) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if ( next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffle != null ) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeat != null ) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView total = (TextView) findViewById(R.id.time_total);
        if ( total != null ) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Plays a row: makes it the list's current index, reads the item through the adapter and, when
     * both item and service exist, gives the service the list and sends a play intent with the
     * row. If the service is not bound it binds again so state broadcasts and the UI follow once
     * connected; otherwise the UI updates now. trackTitleView is dropped so the next update takes
     * the title from the service.
     */
    private void playTrack(int position) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if ( adapter != null ) {
            audioItem = (AudioItem)adapter.getItem(position);
        }
        if ( audioItem != null && audioService != null) {
            // set playlist on service, then call start Intent
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", position );
            startService(intent);

            trackTitleView = null;
            if ( !serviceBound ) {
                // be sure we get callbacks for title changes (and other state changes)
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shared formatter for seek positions and durations, the same units the seek bar uses.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Looks the view up once and keeps it; onStop does not clear this one, unlike seekBar and
     * trackTitleView.
     */
    private void setCurrentTime(String what) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(what);
        }
    }

    private void setTotalTime(String what) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(what);
        }
    }

    /**
     * Copies the service's position into the seek bar and elapsed text, then reposts itself one
     * second later while the service is playing, so the loop ends by itself on pause or stop, or
     * once onStop clears seekBar. A position of -1 sets the bar to -1 and shows 0:00.
     */
    private Runnable progressUpdater  = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    } if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the text in statusText even when the view is missing, so it survives to
     * onSaveInstanceState.
     */
    private void setTrackTitle(String what) {
        statusText = what;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(what);
        }
    }

    /**
     * Lowercases the type name and appends _event, giving "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }


    // playlist adapter callbacks
    @Override
    public void onItemClick(int position) {
        // Rejects NO_POSITION (-1) and any other negative row.
        if ( position >= 0 ) {
            playTrack( position );

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its group id for the action and the
     * row position as its item id, which onContextItemSelected reads back. Titled items get a
     * track info entry in group 6, the ringtone entry needs telephony, and nothing is added for an
     * index the playlist rejects.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( ringtoneMenuEnabled && hasTelephony() ) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if ( notificationMenuEnabled ) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmMenuEnabled ) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareMenuEnabled ) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter row and the group id selects the action, as set up in
        // onCreateItemContextMenu.
        int position = item.getItemId();
        // An item id of -1 is NO_POSITION; such items are left to the base class.
        if ( position == RecyclerView.NO_POSITION ) {
            return super.onContextItemSelected(item); // pass to other handlers
        }
        switch (item.getGroupId()) {
            case 1 : // ringtone was selected
                if ( ringtoneMenuEnabled ) {
                    // From API 23 the settings grant comes first; the chain resumes in
                    // onActivityResult, then the storage permission step, then setAsRingtone.
                    if ( canWriteSettings() ) {
                        ensureStoragePermission( REQUEST_RINGTONE, position );
                    } else {
                        requestWriteSettings( REQUEST_RINGTONE, position );
                    }
                }
                break;
            case 2 : // notification was selected
                if ( notificationMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        ensureStoragePermission( REQUEST_NOTIFICATION, position );
                    } else {
                        requestWriteSettings( REQUEST_NOTIFICATION, position );
                    }
                }
                break;
            case 3 : // alarm was selected
                if ( alarmMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        ensureStoragePermission( REQUEST_ALARM, position );
                    } else {
                        requestWriteSettings( REQUEST_ALARM, position );
                    }
                }
                break;
            case 4 : // share was selected
                if ( shareMenuEnabled ) {
                    Intent intent = null;
                    // Shares the chosen row's formatted text, not what is currently playing.
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null ) {
                            String nowPlaying = formatNowPlaying(audioItem);
                            if ( nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                    ThemeColors.getLabel(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if ( intent != null ) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // show track info for the selected track
                if ( playlist != null ) {
                    // Opening the spinner dialog starts the lookup: onPrepareDialog reads
                    // pendingTrackItem and runs the task that fits the item.
                    final AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        if ( audioItem.type.isLive() ) {
                            pendingTrackItem = audioItem;
                            showDialog(GET_TRACK_STATS_DIALOG);
                        } else {
                            pendingTrackItem = audioItem;
                            showDialog(GET_TRACK_STATS_DIALOG);
                        }
                    }
                }
                break;
            case 11:
                // download item was selected
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        // Only cacheable, non-live items are downloaded; with the cache service
                        // bound the call goes straight to it, otherwise a DOWNLOAD intent is sent
                        // with AUTOPLAY true.
                        if ( audioItem.isCacheable() && !audioItem.type.isLive() ) {
                            if ( cacheService != null ) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", true );
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12:
                // queue download item was selected
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        if ( audioItem.isCacheable() && !audioItem.type.isLive() ) {
                            // Same as the download entry, but with false as the last argument and
                            // AUTOPLAY false.
                            if ( cacheService != null ) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", false );
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // cancel download item was selected
                if ( playlist != null && cacheService != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        // Cancelling works only through a bound cache service; there is no intent
                        // route here.
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // play cache item was selected
                playTrack( position );

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // play stream item was selected
                playTrack( position );

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause current selected item
                if ( audioService != null ) {
                    // Pause and stop act only when the service holds this list and this row is its
                    // current track.
                    if ( playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(position) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService(intent);
                    }
                }
                break;
            case 17:
                // stop current selected item
                if ( audioService != null ) {
                    if ( playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(position) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService(intent);
                    }
                }
                break;
            case 18:
                // reset current selected item
                if ( audioService != null && playlist != null ) {
                    if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(position) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Rewinds the playing track and zeroes its cached size; for a row that is
                        // not the current track only the cached size is reset, and only with a
                        // bound cache service.
                        audioService.seekTo(0);
                        if ( cacheService != null ) {
                            cacheService.setSize(playlist.getUri(position), 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // audioService is playing something else
                        if ( cacheService != null ) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                // delete download item was selected
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null) {
                        if ( cacheService != null ) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", audioItem.uri );
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Hands the current list to the manager through its static current-playlist slot, then asks it
     * to write the file; the slot is set first because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.action.SAVE",
                null, this, Audio236377_PlaylistManager.class);
        msgIntent.putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236377_playlist.json" );
        Audio236377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * True when the service reference exists and its list isSameAs this one; used to route
     * controls and to filter service broadcasts.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && this.playlist != null && this.playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no such check, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        boolean yes;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            // method does not exist before SDK API 23
            yes = Settings.System.canWrite(this);
        } else {
            yes = true;
        }
        return yes;
    }

    /**
     * Stores the pending request and asks, through a confirm dialog, to open the system screen
     * where this package can be allowed to write settings. OK starts that screen under
     * REQUEST_WRITE_SETTINGS; Cancel, back or dismissal clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // bring up a dialog explaining why it could be useful
        showConfirmDialog( getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse("package:com.bellatix.maherzainmp3.maherzainsongs.albummaherzain") );
                                startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                } );
    }

    /**
     * Hands one row to SetRingtoneService with the playlist folder and sound type, after checks
     * that each end in a toast on failure: external storage must be mounted, a playlist and valid
     * row must exist, live streams are refused, and a phone ringtone needs telephony.
     */
    private void setAsRingtone(int position, int type)
    {
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )) {
            if ( playlist != null ) {
                AudioItem item = null;
                if ( playlist.isValidIndex(position) ) {
                    item = playlist.getItem(position);
                }
                if ( item != null ) {
                    if ( item.type.isLive() ) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    }
                    else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String ringtoneType = getRingtoneTypeName( type );
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneType),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager therefore reads as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch ( type ) {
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
     * Applies a shuffle mode to the activity's list and the service's list, redraws the indicator,
     * saves the mode under PLAYLIST_MODE and shows the message if one is given. SHUFFLE reshuffles
     * the local list, and the service's list too unless its order already matches the local one,
     * which keeps the two in step; SEQUENTIAL only sets the field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist newPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( newPlaylist != null ) {
            newPlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE && ( playlist == null || !newPlaylist.hasSameOrder(playlist) ) ) {
                newPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // save shuffle mode in SharedPreferences
        SharedPreferences preferences = getSharedPreferences(
                "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE );
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Reuses a single Toast and replaces its text, so quick repeated toggles update one message
     * instead of creating a new Toast each time.
     */
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            // show toast with specified message
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor; other modes reset the icon and use
     * inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffle != null ) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the indicator and saves it under
     * REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode ;
        }

        updateRepeatIndicator( mode );

        // save repeat mode in SharedPreferences
        SharedPreferences preferences = getSharedPreferences(
                "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE );
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon tinted active, and
     * OFF the plain icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeat != null ) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from preferences, so the indicators match what was last saved rather than
     * what either list holds.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Shows an OK/Cancel alert; both buttons call onOkay, which tells them apart by its which
     * argument, and onCancel runs on back or an outside touch.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onOkay,
            DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(this);
        dlg.setMessage(message);
        dlg.setPositiveButton(android.R.string.ok, onOkay);
        dlg.setNegativeButton(android.R.string.cancel, onOkay);
        dlg.setOnCancelListener(onCancel);
        dlg.create().show();
    }

    /**
     * Fills the dialog fields from an item and an optional lookup result. A result that is neither
     * null nor the object LoadResult.empty() returns adds its song title below the item title
     * after two line separators, plus a status block: online when serverStatus is nonzero, then
     * lines for current and unique listeners, peak, maximum and bitrate. Otherwise only the item
     * title is kept and the status block is empty. Artist, album and year are always cleared; the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        if ( result != null && result != LoadResult.empty() ) {
            String ls = System.getProperty("line.separator");
            if ( result.getSongTitle().length() > 0 ) {
                trackInfoTitle = item.title + ls + ls + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (result.serverStatus != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + ls +
                    getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + ls +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + ls +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + ls +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";    // cleared
        }
        trackInfoArtist = "";   // cleared
        trackInfoAlbum = "";    // cleared
        trackInfoYear = "";     // cleared
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup ends. The task and pending item are cleared at once, so saved state no
     * longer shows a lookup; the dialog work is posted to the main-thread handler, which removes
     * the spinner, sets the fields and opens the info dialog at its top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // now dismiss this "Getting Track Info..." progressbar dialog
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the spinner so the next showDialog builds it anew.
                    removeDialog(GET_TRACK_STATS_DIALOG);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;   // always start at top of dialog
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /** Clears the six values that the track info dialog shows. */
    void clearTrackInfoFields() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Makes the track info dialog start at its top when it opens. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;   // always start at top of dialog
    }

    /** Ends the lookup, so the saved state no longer records a fetch in progress. */
    void dismissTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        boolean result = false;
        if ( html != null && !html.equals(lastBadHtml) ) {
            result = true;
        }
        return result;
    }

    /**
     * True only with a cache service reference, a non-empty url and an existing file at the path
     * the service gives for it.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Builds the two managed dialogs, once per id until removed. The info dialog's OK and cancel
     * both clear showingTrackInfo, so it is not reopened from saved state. Cancelling the spinner
     * cancels the lookup and removes the dialog, but only while a task is still recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch ( id ) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }
            case GET_TRACK_STATS_DIALOG: {
                // dialog is being shown while getting info for a stream
                // or for a local file from a cache folder or asset folder
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // stop task
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // dismiss the dialog
                            removeDialog( GET_TRACK_STATS_DIALOG );
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields, hiding heading, divider and text when the value is empty, and the description also
     * restores the saved scroll. For the spinner it starts the lookup for pendingTrackItem, chosen
     * by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ( id == TRACK_INFO_DIALOG ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( title != null ) {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        // An empty title still shows a placeholder; the other sections are hidden
                        // instead.
                        title.setText( getString( R.string.track_has_no_title ) );
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView  artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null ) artistHeading.setVisibility(View.VISIBLE);
                    if ( artistLine != null ) artistLine.setVisibility(View.VISIBLE);
                    if ( artist != null ) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( artistHeading != null ) artistHeading.setVisibility(View.GONE);
                    if ( artistLine != null ) artistLine.setVisibility(View.GONE);
                    if ( artist != null ) artist.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView  album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null ) albumHeading.setVisibility(View.VISIBLE);
                    if ( albumLine != null ) albumLine.setVisibility(View.VISIBLE);
                    if ( album != null ) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( albumHeading != null ) albumHeading.setVisibility(View.GONE);
                    if ( albumLine != null ) albumLine.setVisibility(View.GONE);
                    if ( album != null ) album.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView  year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null ) yearHeading.setVisibility(View.VISIBLE);
                    if ( yearLine != null ) yearLine.setVisibility(View.VISIBLE);
                    if ( year != null ) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( yearHeading != null ) yearHeading.setVisibility(View.GONE);
                    if ( yearLine != null ) yearLine.setVisibility(View.GONE);
                    if ( year != null ) year.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView  shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.VISIBLE);
                    if ( shoutcastLine != null ) shoutcastLine.setVisibility(View.VISIBLE);
                    if ( shoutcast != null ) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.GONE);
                    if ( shoutcastLine != null ) shoutcastLine.setVisibility(View.GONE);
                    if ( shoutcast != null ) shoutcast.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView  description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeading != null ) descriptionHeading.setVisibility(View.VISIBLE);
                    if ( descriptionLine != null ) descriptionLine.setVisibility(View.VISIBLE);
                    if ( description != null ) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            // wait for layout to complete before attempting to scroll
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( descriptionHeading != null ) descriptionHeading.setVisibility(View.GONE);
                    if ( descriptionLine != null ) descriptionLine.setVisibility(View.GONE);
                    if ( description != null ) description.setVisibility(View.GONE);
                }
            }
        }
        else if ( id == GET_TRACK_STATS_DIALOG )
        {
            final AudioItem item = pendingTrackItem;
            if ( item != null ) {
                // Live streams use the remote lookup, unless the uri equals lastBadHtml, in which
                // case the dialog opens with an empty result and no lookup.
                if ( item.type.isLive() ) {
                    if ( hasNewHtml(item.uri) ) {
                        pendingTrackItem = item;
                        RemoteTrackInfoFetchListener callback =
                                new RemoteTrackInfoFetchListener(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallbackHandler callback =
                            new TrackInfoCallbackHandler(this, item);
                    // Asset tracks are read through a file descriptor under the playlist folder,
                    // e.g. folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty folder
                    // leaves the uri as is.
                    if ( item.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null ) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other local tracks are looked up by uri through CacheTrackInfoTask.
                        CacheTrackInfoTask task = new CacheTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else {
                // Nothing is pending, so the progress dialog is closed right away rather than
                // spinning with no task behind it, and a toast says the info could not be got.
                if ( handler != null ) {
                    handler.post(new TrackInfoToastRunnable(this));
                }
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service holds this
     * list; broadcasts about any other list are ignored. State changes set the buttons, blinking
     * and seek bar and redraw the rows; position changes move the seek bar; text changes and
     * errors set the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String intentAction = intent.getAction();
            if ( isPlayingPlaylist() ) {
                if ( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED".equals(intentAction) ) {
                    String stateValue = intent.getStringExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.STATE" );
                    intent.getIntExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0 );
                    // Enum valueOf throws if STATE is missing or names no PlayerState.
                    final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateValue);
                    switch ( playerState ) {
                        // A track is being prepared: the title is refreshed and the position reset
                        // to zero.
                        case Preparing :
                            // refresh track title
                            if ( audioService != null ) {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if ( seekBar != null ) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped clears the status line unless it already shows the no_track
                        // text.
                        case Stopped :
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing :
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused blinks the elapsed time; each other state stops the blink.
                        case Paused :
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED".equals(intentAction) ) {
                    if (seekBar != null) {
                        int filePosition = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(filePosition);
                        setCurrentTime(formatTime(filePosition));
                    }
                } else if ( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction) ) {
                    String nowPlayingText = intent.getStringExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.NOW_PLAYING_TEXT" );
                    // An empty text shows no_track; while stopped, a status other than no_track is
                    // blanked instead of taking the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle( nowPlayingText );
                } else if ( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED".equals(intentAction) ) {
                } else if ( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR".equals(intentAction) ) {
                    String errorMessage = intent.getStringExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null ) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String intentAction = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences file, defaulting to SEQUENTIAL. The list,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned; a stored
     * name that is no ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE );
        if ( preferences != null ) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(
               "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as loadShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE );
        if ( preferences != null ) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            } else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * BlinkHelper runs this to toggle the elapsed-time text between visible and invisible on each
     * call; without a time view it does nothing.
     */
    private BlinkHelper blinker = new BlinkHelper( new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                if ( blinkOn ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    } );

    private void startBlinking() {
        if ( blinker != null ) {
            blinker.start();
        }
    }

    /**
     * Stops only when the time view is known, and then leaves it visible, so a blink never ends on
     * the hidden phase.
     */
    private void stopBlinking() {
        if ( blinker != null && currentTimeView != null ) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed and sets it and the elapsed text to zero.
     */
    private void resetSeekBar() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * On connect it keeps the service, refreshes the controls and resumes blinking if paused. It
     * then reconciles lists: a non-empty service list that isSameAs this one is adopted, so both
     * refer to one object; an absent or empty one is replaced by this list; a different non-empty
     * list keeps playing. A pending refresh then starts track 0, and the mode indicators are read
     * from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if ( audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
                startBlinking();
            }

            if ( playlist != null && audioService != null ) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ( audioServicePlaylist != null && audioServicePlaylist.size() != 0 ) {
                    if ( playlist.isSameAs( audioServicePlaylist ) ) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if ( pendingPlaylistRefresh ) {
                    playTrack( 0 );
                    pendingPlaylistRefresh = false;
                }

            }
            // update indicators from preferences
            updateModeIndicators();
        }

        // Only marks the binding lost; audioService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /*
     * ServiceConnection callbacks for AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Keeps the cache service and opens this screen's cache file as soon as it connects;
            // disconnect clears the bound flag and pendingLoader.
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.openCache("Audio236377_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Background pass that brings each row's cache record in line with the files and the player.
     * For each cached item: a record marked complete is unmarked when caching is off or its file
     * is gone; a QUEUED item is downloaded without playing when auto-download is on; a PLAYING or
     * STREAMING record that is not the current track of the current list becomes STOPPED. The
     * current track is then marked STREAMING, PLAYING or PAUSED from the service. The result says
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio236377 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changedList;
            if ( activity.playlist != null && activity.cacheService != null ) {
                final boolean cacheEnabled = CachePolicy.isCacheEnabled();
                final boolean cacheAutoDownload = CachePolicy.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    changedList = false;
                    // isCancelled is checked on each row so a cancel ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(url);
                                if ( cacheItem.complete && !( cacheEnabled && activity.hasCachedFile(url) ) ) {
                                    activity.cacheService.setComplete(url, false);
                                    changedList = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if ( cacheAutoDownload &&
                                        cacheState == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isCacheable() && !item.type.isLive() ) {
                                        // don't play afterwards
                                        activity.cacheService.download(
                                                item.uri, false, false);
                                    }
                                }
                                else if ( (cacheState == CacheItem.CacheState.PLAYING  ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        ( !isCurrentPlaylist || !isCurrentItem ) ) {
                                    activity.cacheService.setStatus(
                                            url, CacheItem.CacheState.STOPPED );
                                    changedList = true;
                                }
                            }
                            if ( isCurrentPlaylist && isCurrentItem ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheState.STREAMING );
                                        changedList = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changedList = true;
                                    }
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changedList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the complete flag is checked.
                    int size = activity.playlist.size();
                    changedList = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if ( activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).complete
                                    && !( cacheEnabled && activity.hasCachedFile(url) ) ) {
                                activity.cacheService.setComplete(url, false);
                                changedList = true;
                            }
                        }
                    }
                }
            } else {
                if ( activity.playlist != null ) {
                    AudioCacheService service = activity.cacheService;
                }
                changedList = false;
            }

            return new Boolean( changedList );
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changedList = (Boolean) result;
            // Redraws only when something changed and the task was not cancelled.
            if ( !isCancelled() && changedList && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Moves the service onto a new copy of this list while keeping its current track. When the
     * service's list is not isEqualTo the activity's list, it must still be isSameAs the new one
     * or the method returns without touching the service. The index then comes from the service
     * list if its entry matches the playing item, otherwise from that item's position in the new
     * list, by item then by uri; an index the new list rejects, such as -1, is not applied. With a
     * service list present the player state is copied, then the new list is set.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                if ( !servicePlaylist.isEqualTo(playlist) ) {
                    if ( !servicePlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's list, apply the
     * saved modes, move the player onto it and redraw; LOADED also saves the list again and
     * refreshes the playback controls, while EXPANDED stops the spinner. NOT_LOADED falls back to
     * a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String intentAction = intent.getAction();
            if ( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction) ) {
                // Measured before the list is replaced: true when the service has no list or one
                // that isSameAs the old one, in which case the new list is set on it again after
                // applyPlaylist.
                boolean aPlaylistWasPlaying = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist) );
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio236377_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // set playlist repeat and shuffle modes from SharedPreferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist( playlist );
                    refreshPlaylistView();
                    updateModeIndicators();

                    savePlaylist();
                    if (aPlaylistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ( audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
                        startBlinking();
                    }
                }
            } else if ( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction) ) {
                // No usable saved list arrived, so the arrays are expanded instead.
                expandPlaylist();
            } else if ( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction) ) {
                boolean aPlaylistWasPlaying = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist) );
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio236377_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // set playlist repeat and shuffle modes from SharedPreferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist( playlist );
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (aPlaylistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction) ) {
                // sent after the playlist was saved
            } else if ( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.ERROR".equals(intentAction) ) {
                // some error occurred
                String stringExtra = intent.getStringExtra(
                    "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS" );
                if ( stringExtra != null ) {
                    // A STATUS extra naming no PlaylistStatus reads as UNKNOWN. Only ERROR_EXPANDING
                    // ends the spinner.
                    PlaylistStatus status = PlaylistStatus.named(stringExtra);
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the manager to load the saved file, passing the given max age in milliseconds; the
     * reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
            new Intent( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.action.LOAD",
                        null, this, Audio236377_PlaylistManager.class);
        intent.
            putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236377_playlist.json" );
        intent.
            putExtra( "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService(intent);
    }

    /**
     * Puts a progress view on the refresh item; before the menu exists it only sets
     * startProgressWhenReady, which onCreateOptionsMenu acts on and onSaveInstanceState keeps
     * across recreation.
     */
    private void startRefreshAnimation() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows pause and hides play only when playing is reported and the service holds this list;
     * every other case shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingPlaylist();
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            // enable if not playing
            if ( isPlaying ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            // enable pause if isPlaying is true
            if ( isPlaying ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs the seek bar, times and buttons with the service. The bar is enabled only while the
     * service holds this list; then its max is the track duration, position and total are shown
     * with 0:00 for -1, and the one-second updater starts if playing. The title is taken from the
     * service only when trackTitleView is null, which playTrack and onStop arrange.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ( seekBar != null ) {
            if ( audioService != null && isPlayingPlaylist() ) {
                seekBar.setEnabled(true);
                if ( audioService.hasTrack() ) {
                    seekBar.setMax( audioService.getDuration() );
                    if ( trackTitleView == null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTime("0:00");
                    } int length = audioService.getDuration();
                    if ( length != -1 ) {
                        setTotalTime(TimeFormatter.format(length));
                    } else {
                        setTotalTime("0:00");
                    } if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress( 0 );
                }
                // Each call installs a new listener; progress set by code reports fromUser false
                // and so does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ( fromUser ) {
                            // dragged to new position, seek to destination
                            if ( audioService != null ) {
                                if ( isPlayingPlaylist() ) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
}
