/*
 * Runs an audio list screen: it builds or loads a playlist, shows it in a RecyclerView, and drives
 * a separate AudioService by sending it start intents while reading its state over a bound
 * connection. Loading, expanding and saving go through Audio236378_PlaylistManager, which passes
 * playlists across its static setPlaylist and getPlaylist and reports back through broadcasts
 * caught by PlaylistManagerReceiver; playback changes arrive through AudioServiceReceiver and
 * update the seek bar, time labels, title and play/pause buttons. The screen and the service may
 * hold one shared Playlist object, so shuffle, repeat and cursor changes are written to both, and
 * the two modes are also kept in shared preferences. Row context menus lead to ringtone,
 * notification and alarm setting behind permission steps, sharing, cache actions and a track info
 * dialog filled by background tasks.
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

public class Audio236378 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so all instances of this screen share one helper; isParentReachable asks it whether
     * the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentNavHelper parentNavHelper = new AndromoActivity.ParentNavHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, so a stopped screen leaves no sync running against its
     * fields.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog copies the track
     * info fields into it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is reset to 0 for each new result and applied
     * by a post after the description text is set, so it survives a rebuild of the screen through
     * the saved state.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog; onPrepareDialog hides any section whose text
     * is null or empty, and the title falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being looked up. It is set before dialog 3 runs its lookup and
     * saved under "GettingTrackInfo", so a screen rebuilt mid-lookup restores it; it is cleared
     * when a result is shown, the lookup is cancelled or the asset cannot be opened.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup for the pending item, one of the remote, asset or cache tasks; cancelled
     * by the progress dialog's cancel listener, cancelTrackInfoFetch and onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream recorded as giving no metadata; isNewHtml compares against it.
     * Declared volatile so a value stored from another thread is seen here, and saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager instead of being built
     * in place; it decides whether onRestart reloads, onStop saves and the refresh action appears.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first connection to the service or the next refreshPlaylistView starts track
     * 0, and the flag is cleared right after so this happens once.
     */
    private boolean resumePending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Refresh entry of the options menu, or null before the menu exists or when no refresh action
     * is needed; its action view is swapped for a spinner while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * applies it, and it is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills the dialog only when it is
     * set, and the OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * List shown on screen. After onServiceConnected it may be the very object the service plays,
     * so cursor and mode changes made here can reach playback directly.
     */
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    /**
     * View references are looked up lazily and cached; onStop drops progressBar and trackTitleView
     * so the next start looks them up again in the current layout.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no theme chosen yet; onCreate replaces it with ThemeColors.getDefault, and the
     * share fallback uses it to get a label.
     */
    int themeId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index kept across the permission
     * steps; -1 in both means nothing is pending, and every end of a permission flow sets both
     * back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused for all mode messages, so rapid taps change its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls and labels, replaced by applyToolbarColors; iconColor is the
     * tint of the shuffle and repeat indicators in their idle state.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called. onStart binds only when both are false and playTrackAt only
     * when serviceBound is false; onStop unbinds whenever a bind was requested and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the row menu entries; each one is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share entry stays in the options menu, pinned as an always-shown action.
     */
    private boolean shareActionVisible = true;
    /**
     * Visibility the blink runnable gives the current time label on its next tick; it flips on
     * every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; track info results and error
     * toasts go through it so dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the app's ServiceBinder, which holds the service behind
            // serviceRef; any other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar can only be enabled once a service is known, so it is refreshed here.
            updateSeekBarState();
            // A player that is already paused when the screen connects makes the time label blink
            // at once, the same as a Paused state broadcast would.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Three cases: the service already plays this same playlist, so the screen switches to
            // the service's object and both share one cursor and state; the service has no or an
            // empty playlist, so it is given this one; or it plays a different non-empty playlist,
            // which is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the shared object so the rows draw the
                        // service's cursor and state.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending resume needs a bound service, so it runs here when binding finishes
                // after the playlist was built.
                if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }
            // Redrawn because the mode getters can fall back to the service once one is known.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service restores its state from the "Audio236378_cache.dat" file as soon
            // as it binds; CacheSyncTask and the cache menu actions use it through
            // audioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio236378_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Cleared together with cacheListener, so nothing keeps listening to a service that is
            // gone.
            cacheBound = false;
            cacheListener = null;
        }
    };
    // Toggles the current time label to make it blink while paused.
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the label has been looked up do nothing and leave blinkVisible as it
            // is.
            if (currentTimeView != null) {
                // Trace: with blinkVisible false the label is hidden and the flag becomes true, so
                // the next tick shows it and sets false again; the label alternates on each tick
                // of BlinkHelper.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Refreshes the seek bar once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater stops quietly when the service or the seek bar is gone, which also ends
            // the repost loop.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the bar is given -1 as well, but
                    // the label shows 0:00 instead of a formatted negative time.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service reports
                    // playing, so pausing or stopping ends the loop at its next tick;
                    // updateSeekBarState starts it again.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item, wrapped in the listening_to string. A title with metadata
     * gets a bracketed, comma-separated list of whichever of album, artist and year are non-empty,
     * in that order: title "Song", album "A", artist "B" and no year gives "Song (A, B)". If
     * showsUri is true the uri follows after a space. With no title the uri alone is used, and
     * with neither, or a null item, an empty string goes into the format.
     */
    private String buildNowListeningText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String s = text + " (";
                    if (hasAlbum) {
                        s = s + album;
                        if (hasArtist) {
                            s = s + ", " + artist;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasArtist) {
                        s = s + artist;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }
                if (audioItem.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step for setting a sound. When WRITE_EXTERNAL_STORAGE is held it calls
     * setTrackAsSound at once, with the type chosen by request (1 ringtone, 2 notification, 3
     * alarm). Otherwise the system request uses request as its code, which
     * onRequestPermissionsResult maps back to the same sound type, and the row index waits in
     * pendingPermissionArg.
     */
    private void requestStorageWriteFor(int request, int arg) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionArg = arg;
        // A result other than PERMISSION_GRANTED means write access must still be asked for;
        // the request and argument are kept for the result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the need, a dialog comes first and the system
            // request starts only from its positive button; leaving the dialog any other way drops
            // the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The positive button asks the system for the permission.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio236378.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
            } else {
                // No explanation is needed, so the system prompt is shown straight away with
                // request as its code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // A request code outside 1 to 3 sets nothing, but the pending pair is still cleared
            // below.
            switch (request) {
                case 1:
                    setTrackAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Audio236378_playlist.json", passing the
     * age limit in milliseconds; callers pass 86400000 (24 hours) or 0. PlaylistManagerReceiver
     * adopts a PLAYLIST_LOADED result and answers PLAYLIST_NOT_LOADED by expanding from resources.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.action.LOAD",
                null, this, Audio236378_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME",
                "Audio236378_playlist.json");
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void fillShoutcastInfo(AudioItem item, LoadResult loadResult) {
        // LoadResult.empty() is compared by identity, so only that shared instance or null counts
        // as no data.
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after two line separators: item
            // "Radio" and song "News" give "Radio", a blank line, then "News".
            if (loadResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Server block, one line each: status (online for any nonzero serverStatus), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(loadResult.serverStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            loadResult.currentListeners, loadResult.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, loadResult.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, loadResult.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, loadResult.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream results never fill artist, album or year, so those sections are hidden; the
        // description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Delivery point for a finished lookup. It clears the task state at once, then posts the
     * dialog work so dialog calls run on the handler's thread whichever thread calls this;
     * onPrepareDialog(2) later copies the fields into the views.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog, so the next track info
                    // request builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    fillShoutcastInfo(item, loadResult);
                    trackInfoScrollY = 0;
                    // Must be true before showDialog(2), since onPrepareDialog fills the views
                    // only while this flag is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Empties the track info fields before the helpers fill them with a new result. */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /** New track info starts at its top; onPrepareDialog(2) fills the views. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Stops the lookup in progress, so a later save state will not restart it. */
    void cancelTrackInfoFetch() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on tints the button with the accent color; sequential and any other mode reset
        // the shuffle drawable and use the idle icon color. A missing button is skipped.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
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
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, then redraws
     * the icon, stores the mode under PLAYLIST_MODE and toasts the message when one is given; the
     * options menu passes null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When both fields hold the same object, or lists already in the same order,
            // hasSameOrder is true and the service copy is not shuffled a second time, so playback
            // follows the order just shown on screen.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // This preferences file name is shared with getShuffleMode and getRepeatMode, which read
        // these keys back; commit writes synchronously before returning.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToastMessage(s);
        }
    }

    /**
     * OFF uses the plain repeat icon in the icon color, ONE_TRACK the repeat-one icon in the
     * accent color and ALL_TRACKS the plain icon in the accent color, so the color alone tells OFF
     * and ALL_TRACKS apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat goes to the service through its own setter and to the screen's playlist field, then
     * the icon is redrawn and the mode stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        this.updateRepeatIcon(repeat);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToastMessage(s);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers the back key and any other
     * dismissal that cancels the dialog.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when b is true and this screen's
     * playlist is the service's. For example, b true while the service plays another playlist
     * still shows play.
     */
    private void updatePlayPauseVisibility(boolean b) {
        boolean showPause;
        if (b && this.isCurrentPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache service gives for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to skip the
     * network query for a stream already marked as giving no metadata.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Settings step, used when canWriteSettings is false. After the dialog's positive button it
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult then runs requestStorageWriteFor with the stored pair; any other way out of
     * the dialog clears the pair.
     */
    private void requestWriteSettingsFor(int request, int arg) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionArg = arg;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is known and a list is given; a service with no
        // playlist just receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still plays the screen's old list (isEqualTo), the new list is
                // handed over as it is. Otherwise it must be the same playlist as the service's
                // (isSameAs), or the method returns and the service keeps playing its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is used only if it points at the item the service is
                    // actually playing. If not, that item is looked up in the new list, first as
                    // an item and then by uri: a service cursor of -1 while playing uri X, which
                    // the new list holds at index 2, sets the new cursor to 2. An index still -1
                    // or out of range leaves the new list's cursor alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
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
     * Empty or null messages are ignored; the single toast is created on first use and then only
     * gets new text.
     */
    private void showToastMessage(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * color -1 means no color was given: the accent then comes from the primary color of the
     * toolbar_theme style, or stays as it was when that theme attribute is unset (resource id 0).
     * iconColor starts as the accent and becomes the theme's secondary color when the theme
     * exists.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            this.accentColor = color;
        }
        iconColor = this.accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeResId), this.accentColor);
        }
        // Transport buttons, title and time labels take the accent; the shuffle and repeat
        // indicators take the idle icon color until updateShuffleIcon or updateRepeatIcon tint
        // them by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    private void setTrackAsSound(int index, int soundType) {
        // Checks run in order: external storage must read "mounted", a playlist must exist, the
        // index must be valid, the item must not be a live stream, and a ringtone needs a phone
        // radio. Each failure shows its own long toast; only the last branch starts
        // SetRingtoneService with the item, the playlist folder and the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use and does nothing if the layout has no such view.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Moves the screen playlist's cursor to index, then, only if the adapter has an item there and
     * a service is known, hands the list to the service and sends its play action with
     * TRACK_INDEX. With no service only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBarState fetch it again and fill it
            // with the service's now-playing text, since it sets the title only while that field
            // is null.
            trackTitleView = null;
            // An unbound screen binds with the same play intent, and onServiceConnected then
            // refreshes the seek bar; a bound screen refreshes it at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static String buildEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        String string;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                string = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                string = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                string = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return string;
    }

    /**
     * statusText is stored even when no title view exists, so the text still reaches the saved
     * state and the Stopped and now-playing checks.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. The manager gets an empty
     * template through its static setter before the intent is sent, since the intent carries only
     * resource ids, the file name and the save-after-expanding switch; the result comes back
     * through getPlaylist on PLAYLIST_EXPANDED.
     */
    private void expandPlaylistFromRes() {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio236378_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio236378/playlist_719276_613285_236378";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The stored modes go into the template so the expanded list starts with the user's
        // shuffle and repeat choices.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio236378_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio236378_track_files);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio236378_track_titles);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio236378_track_descriptions);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio236378_track_types);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME",
                "Audio236378_playlist.json");
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (playlistView != null) {
            // The adapter is created once with this activity as click and context menu listener;
            // later calls only swap its playlist.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236378));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // listIndex is the first fully visible row stored by savePlaylistPosition, or 0
                // when nothing has been stored.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.playlistLayoutManager != null) {
                    this.playlistLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (resumePending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist; a service paused on this
                // same playlist is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
                resumePending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name must match a RepeatMode constant, since valueOf throws otherwise; the
        // fallbacks to the playlist, the service and OFF are used only when no preferences object
        // comes back.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rules as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key
        // that setShuffleMode writes.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the scroll row, plus the playlist's player state and cursor when a playlist exists. A
     * -1 from the layout manager, as with an empty list or no fully visible row, is stored as 0.
     */
    private void savePlaylistPosition() {
        if (playlistLayoutManager != null) {
            int firstVisible = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tests only that a service is known and its playlist is the same playlist as the screen's; a
     * paused or stopped service still counts as true.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no user grant, so the check always passes
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The label is forced visible, so a blink stopped in its hidden phase does not leave the time
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports a device
     * without one.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built later shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again each time, then enables it only while the service plays this
     * screen's playlist. With a track, max becomes the duration, position and total labels are set
     * (-1 shows 0:00), and progressUpdater starts when playing. Runs on start, on connect, after
     * playTrackAt, on the Playing broadcast and after a load.
     */
    private void updateSeekBarState() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // The listener is replaced on every call; only user moves seek, and only on the
                // service's own playlist, while the label follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager gets the current list through its static setter, then saves it to
     * "Audio236378_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.action.SAVE",
                null, this, Audio236378_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME",
                "Audio236378_playlist.json");
        Audio236378_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (index >= 0) {
            this.playTrackAt(index);
            buildEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasCellularPhone()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio236378_activity_title);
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
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionArg != -1) {
                    this.requestStorageWriteFor(this.pendingPermissionRequest, this.pendingPermissionArg);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service and starts it at the list's cursor, or
            // at 0 with no list, even if the service was playing another playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // they only move this screen's cursor and redraw the rows, without starting
                // playback.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode and
                // toasts the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean b;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Sound types need the write-settings grant first and the storage
                        // permission second; without the grant the settings step runs and resumes
                        // the storage step from onActivityResult.
                        if (this.canWriteSettings()) {
                            this.requestStorageWriteFor(1, itemId);
                        } else {
                            this.requestWriteSettingsFor(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageWriteFor(2, itemId);
                        } else {
                            this.requestWriteSettingsFor(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageWriteFor(3, itemId);
                        } else {
                            this.requestWriteSettingsFor(3, itemId);
                        }
                    }
                    break;
                // Shares the row's text as plain text; an empty text is replaced by the
                // listening_to string filled with the theme label.
                case 4:
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String text = this.buildNowListeningText(item);
                                String listeningTo = text.length() == 0
                                        ? this.getString(R.string.listening_to, ThemeColors.getLabel(this, this.themeId))
                                        : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Records the row's item and shows progress dialog 3, whose onPrepareDialog starts
                // the lookup for that item.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLive();
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download of a cacheable, non-live row with autoplay on, through the bound cache
                // service or, when unbound, a DOWNLOAD intent carrying FROM_URI and AUTOPLAY.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", item.uri);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            buildEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but with autoplay off.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", item.uri);
                            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the entry does nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the cursor of the playlist the service
                // is playing.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // For the service's current row this seeks to 0; any row's cached size is set to 0
                // when the cache service is bound. The list is redrawn only if something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean refreshed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
                            }
                            refreshed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
                            refreshed = true;
                        } else {
                            refreshed = false;
                        }
                        if (refreshed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound cache service or, when unbound,
                // a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            b = true;
        } else {
            b = super.onContextItemSelected(menuItem);
        }
        return b;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio236378_activity_title);
        // -1 is View.NO_ID, so the inflated controls keep the id from their own layout; if
        // inflation returns null the stub is hidden.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout when the
        // adapter changes.
        this.playlistView.setHasFixedSize(true);
        this.playlistLayoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.playlistLayoutManager);
        if (this.themeId == -1) {
            this.themeId = ThemeColors.getDefault(this);
        }
        boolean showingTrackInfo;
        if (bundle != null) {
            // A rebuilt screen restores the dialog flag, the last bad stream, any pending lookup
            // item and all track info text under the keys written by onSaveInstanceState.
            boolean wasShowing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // The local flag is true when a lookup was pending or the info dialog was showing.
            showingTrackInfo = this.pendingTrackItem != null ? true : wasShowing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        this.resumePending = false;
        // When the manager is already loading, its broadcast will deliver the list, so no second
        // load starts here.
        if (!Audio236378_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio236378_track_types, R.array.Audio236378_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The 86400000 ms (24 hour) limit applies normally; with track info involved the
                // limit passed is 0.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built at once from the four resource arrays
                // with the stored modes, and shown without waiting for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio236378/playlist_719276_613285_236378";
                Playlist.PlaylistBuilder resBuilder = builder.withResources(this, R.array.Audio236378_track_files,
                        R.array.Audio236378_track_titles, R.array.Audio236378_track_descriptions,
                        R.array.Audio236378_track_types);
                resBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resBuilder.shuffleMode = this.getShuffleMode();
                resBuilder.repeatMode = this.getRepeatMode();
                resBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // Mid-load, a fresh start still needs the expandable flag, which a rebuilt screen
            // already restored from its bundle; an expansion in progress shows the spinner.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio236378_track_types, R.array.Audio236378_track_files);
            }
            if (Audio236378_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the accent from the toolbar theme until onToolbarSwatchReady gives a real
        // color.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog create;
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                create = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                create = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                create = super.onCreateDialog(id);
                break;
        }
        return create;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits on the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for expandable lists; a spinner asked for before the menu
        // existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled so its callback does not reach a destroyed screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String s = "";
                // Share prefers the service's now-playing text, skipped when it is the no_track
                // string, plus the current uri when showsUri; without a track it uses the screen's
                // cursor item; the theme label fills in when nothing is found.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.showsUri()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildNowListeningText(this.playlist.getCurrentItem());
                }
                String listeningTo = s.length() == 0
                        ? this.getString(R.string.listening_to, ThemeColors.getLabel(this, this.themeId))
                        : s;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            // The scroll row is saved before the rebuild, so the new list opens at the same place.
            case R.id.refresh:
                this.savePlaylistPosition();
                this.expandPlaylistFromRes();
                buildEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            // Shuffle entries return false, so the superclass also sees them; repeat entries count
            // as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            default:
                b = false;
                break;
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row is saved on every pause, so refreshPlaylistView can restore it later.
        this.savePlaylistPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of artist, album, year, server and description shows its heading, divider and
            // text only when its text is non-empty, and hides all three otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling right away could clamp to the old height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use the remote task, unless the uri was marked as giving no metadata,
            // in which case an empty result is shown at once; assets and cached files use their
            // own tasks, all reporting through a callback that holds this screen and the item.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        // A stream whose server gives no metadata is marked as bad by the
                        // listener, so later track info requests for it skip the network query.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackLoadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist.folder;
                            // Assets live under the playlist folder when one is set: folder
                            // "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty folder
                            // opens the uri as given.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                // An asset that cannot be opened still shows its own title and
                                // description.
                                this.handler.post(new ClearTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        CacheTrackInfoTask task = new CacheTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new ToastErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (this.getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as after a cancelled request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable screen the ad is refreshed and the manager's status picks the
        // action: an expanded list is expanded again, a saved one is reloaded if older than 24
        // hours.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio236378_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylistFromRes();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set while the configuration instance is retained and cleared again in
        // onPause.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value goes unsaved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View viewById = this.trackInfoView.findViewById(R.id.scrollview);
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
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The START intent binds without calling startService here; BIND_AUTO_CREATE creates the
        // service if needed, and the flag stops a second bind before the connection completes.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        // Result broadcasts from SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        // Load, failure, save, expand and error broadcasts from the playlist manager.
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blink stops with the screen; on its return, a paused player starts it again.
        this.stopBlinking();
        // An expandable playlist is written to storage before the screen stops, unless a save is
        // already under way.
        if (this.playlistExpandable && !Audio236378_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // The cache sync reads the screen's fields from a background thread, so it is cancelled
        // before the service and views go away.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds only when a bind was requested, and clears both flags so onStart binds again.
        if (this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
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
        // Dropped so the next start looks them up again; a null title view also lets
        // updateSeekBarState refill the title.
        this.trackTitleView = null;
        this.progressBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bleedColor, int toolbarColor) {
        if (bleedColor != -1) {
            this.toolbarColor = bleedColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Turns playlist manager broadcasts into screen updates: adopt a loaded or expanded list,
         * fall back to expanding when loading fails, and hide the spinner on expansion errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handToService = true;
            String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service gets the new list directly only
                // when it is bound and has no playlist or the same playlist as the screen's old
                // one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes through the manager's static getter; a null result leaves
                // the screen as it was.
                Playlist loaded = Audio236378_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarState();
                    // A service already paused on this list makes the time label blink.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from resources.
                expandPlaylistFromRes();
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as for a loaded list; an expanded list is not saved here, as
                // the expand intent asks the manager to save it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio236378_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING is acted on, by
                // hiding the spinner.
                String stringExtra = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.named(stringExtra)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this screen's playlist, so another
         * screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.STATE");
                    intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlayerState constant.
                    switch (AudioService.PlayerState.valueOf(stringExtra)) {
                        // Preparing shows the new title and the pause button and resets the time
                        // to 0:00 before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar, shows play and blanks the title unless it is the
                        // no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing runs the full seek bar refresh, which sets max and position and
                        // restarts the updater.
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        // Paused shows play and blinks the time label.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row's play state matches.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // Position updates move the bar and label straight from the SEEK_POSITION
                        // extra, 0 if absent.
                        int intExtra = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(intExtra);
                        setCurrentTime(TimeFormatter.format(intExtra));
                    }
                } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, with a title that is not
                    // no_track, the new text is replaced by an empty title.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED".equals(action)
                        && "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the message when one is given; TRACK_CHANGED
                    // changes nothing here.
                    String errorMessage = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Screen whose fields the task reads and writes; it must be set before execute, as
         * doInBackground reads it without a null check.
         */
        Audio236378 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off every entry marked complete is marked incomplete, since its
                // file counts as missing.
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands for the
                    // current item, so no row counts as playing.
                    AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(current);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A complete entry whose file is gone is marked incomplete so its
                                // row no longer shows as cached.
                                if (cacheItem.complete && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading, without autoplay, only when
                                // auto download is on and the item is cacheable and not live.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayingItem)) {
                                    // An entry still marked playing or streaming that is no longer
                                    // the service's current item is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves it unchanged.
                            if (isCurrent && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).complete
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
