/*
 * Runs one audio screen: a RecyclerView of tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar, per-track context actions and a track-info dialog. onCreate either
 * builds the playlist straight from string-array resources or, when Playlist.isExpandable says so,
 * asks Audio236385_PlaylistManager to load or expand it and takes the result in
 * PlaylistManagerReceiver. onStart binds AudioService through playerConnection and registers the
 * broadcast receivers; onStop saves, unbinds and unregisters them. Commands reach the service as
 * startService intents, while its state, position and playlist are read from the bound reference.
 * Shuffle and repeat choices persist in shared preferences and are applied to both playlists.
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
 * Acts as the click listener for the control buttons wired in onCreate and as the adapter's
 * item-click and context-menu listener, so PlaylistAdapter reports row taps to onItemClick and
 * builds each row's menu through onCreateItemContextMenu, while the chosen menu entries come back
 * through onContextItemSelected.
 */
public class Audio236385 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so all instances share one helper; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style name.
     */
    private static AndromoActivity.ParentNavHelper themeHelper = new AndromoActivity.ParentNavHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio236385_activity_title);

        // The stub is swapped for the music_controls layout; with View.NO_ID the inflated root
        // keeps the id from its own layout instead of one set on the stub, and the stub is hidden
        // if inflation yields nothing.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are fields cached for updatePlayPauseButtons, so they are
        // only looked up when not yet set; the other buttons are needed here just to attach this
        // activity as their click listener.
        if (playButton == null) {
            playButton =(ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =(ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is dereferenced without a null check here and in refreshList,
        // playTrackAt and the receivers, so the audio_main layout has to contain R.id.recycler.
        // setHasFixedSize lets it skip re-measuring itself when the adapter's contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1, meaning not yet chosen; the theme default is fetched once per
        // instance and later turned into a label for the share text when no track text can be
        // built.
        if (accentColor == -1) {
            accentColor = ThemeColors.getDefault(this);
        }

        // Becomes true when a track-info lookup was in progress at save time; together with
        // showingTrackInfo it makes the load below pass a maximum age of 0 instead of a day.
        boolean gettingTrackInfo = false;
        // Reads back exactly the keys written by onSaveInstanceState, so a key renamed there must
        // be renamed here too; missing strings come back null and the scroll offset defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status text back into the title view keeps the last now-playing or
            // error text across recreation until the service sends a fresh one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation; refreshList and onServiceConnected start track 0 only while
        // this is true.
        playlistRefreshPending = false;

        // When the manager is still loading from an earlier request, no second load is started;
        // its PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast brings the outcome to
        // PlaylistManagerReceiver.
        boolean playlistLoading = Audio236385_PlaylistManager.isBusyLoading(this);

        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio236385_track_types,
                    R.array.Audio236385_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, in the normal
                // case; while the info dialog is open or its lookup was pending it is 0.
                // needRefreshAction is set first so the menu built afterwards keeps the refresh
                // item.
                startLoadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel track
                // arrays. The id string and the mode and owner settings match those set in
                // expandPlaylist, so both routes describe the playlist the same way.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio236385/playlist_719276_613285_236385";
                playlistBuilder = playlistBuilder.withResources(
                        this,
                        R.array.Audio236385_track_files,
                        R.array.Audio236385_track_titles,
                        R.array.Audio236385_track_descriptions,
                        R.array.Audio236385_track_types
                );
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                // refreshList attaches or updates the adapter and scrolls back to the row index
                // stored by savePlaybackState.
                refreshList();
            }
        } else {
            // After recreation the restored flags already describe the playlist; only a fresh
            // start recomputes whether it is expandable, which decides whether the refresh menu
            // item is offered.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio236385_track_types,
                        R.array.Audio236385_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // If the manager is mid-expansion the spinner is requested now; startRefreshAnimation
            // records the request in startProgressWhenReady when the menu does not exist yet, and
            // onCreateOptionsMenu starts it later.
            if (Audio236385_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the icon colour from the toolbar theme;
        // onToolbarSwatchReady calls it again with a real colour once one is known.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // set.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // With refreshMenuItem null, startRefreshAnimation only records a request and
            // stopRefreshAnimation only clears it.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem shuffleModeSubItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeSubItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeSubItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeSubItem != null) {
                    shuffleModeSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem repeatModeSubItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeSubItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatModeSubItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeSubItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;
                    // An unexpected mode shows as off, matching the OFF default used by
                    // getRepeatMode.
                    default:
                        repeatModeSubItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                itemHandled = true;
                // Stopping goes through an intent built from the service's own stop action and
                // class, so nothing is sent until playerConnection has supplied audioService.
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                break;
            case R.id.share: {
                itemHandled = true;
                String trackInfo = "";
                // The share text prefers what the service is playing: its now-playing text, unless
                // empty or equal to the no_track string, followed by the item's uri when the item
                // shows it. For now-playing text Song and a shown uri u the result is
                // listening_to(Song) followed by a space and u. Without a service track it falls
                // back to the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            trackInfo = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo = trackInfo + audioItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, so trackInfo stays empty and the
                    // accent-label fallback below applies.
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackInfo = buildListeningText(currentItem);
                    }
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, ThemeColors.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices count as handled only when a playlist exists; without one they fall
            // through to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            // This entry only reports, through a long toast, that there is no current track to
            // jump to.
            case R.id.goto_current_track: {
                itemHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                itemHandled = true;
                // The scroll position is saved first, then the manager is asked to rebuild the
                // playlist from resources; expandPlaylist also starts the spinner, which
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
        }

        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled = false;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            itemHandled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // play the track
                case 14: {
                    itemHandled = true;
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    itemHandled = true;
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // download the track and play it when ready
                case 11: {
                    itemHandled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Live and non-cacheable items are skipped silently. A bound cache service
                        // gets the request directly; otherwise AudioCacheService is started with a
                        // DOWNLOAD intent carrying the uri and AUTOPLAY true, the flag that
                        // separates this group from group 12.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // set as ringtone
                case 1: {
                    itemHandled = true;
                    // Write-settings access is checked before storage access: without it the user
                    // is sent to the system screen first, and onActivityResult resumes with the
                    // same code. Codes 1, 2 and 3 double as the permission request codes that
                    // onRequestPermissionsResult maps to ringtone, notification and alarm types.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                // set as notification sound
                case 2: {
                    itemHandled = true;
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                // set as alarm sound
                case 3: {
                    itemHandled = true;
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                // share
                case 4: {
                    itemHandled = true;
                    // Uses buildListeningText for the chosen track, with the same accent-label
                    // fallback as the options-menu share. A missing item or playlist produces a
                    // toast and no intent is started.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackInfo = "";
                                trackInfo = buildListeningText(audioItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, ThemeColors.getLabel(Audio236385.this, Audio236385.this.accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(Audio236385.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio236385.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // track details
                case 6: {
                    itemHandled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The chosen item is parked in pendingTrackItem and dialog 3 shown;
                            // onPrepareDialog(3) then starts the lookup, which ends in
                            // showTrackInfo opening dialog 2.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // pause
                case 16: {
                    itemHandled = true;
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this very playlist
                        // and the chosen row is its current track; for any other row the choice
                        // does nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent PauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(PauseIntent);
                        }
                    }
                    break;
                }
                // stop
                case 17: {
                    itemHandled = true;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent StopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(StopIntent);
                        }
                    }
                    break;
                }
                // reset the playback position
                case 18: {
                    itemHandled = true;
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // For the current track the player is sought back to 0 as well as the
                        // cached size zeroed; for any other track only the cache entry is reset,
                        // which needs the bound cache service. The list is redrawn only when
                        // something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            reset = true;
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // delete the cached file
                case 19: {
                    itemHandled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion works with or without a bound cache service: unbound,
                            // AudioCacheService is started with a DELETE intent naming the uri.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // download
                case 12: {
                    itemHandled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same route as group 11 but with autoplay false, so the track is only
                        // downloaded.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // cancel the download
                case 13: {
                    itemHandled = true;
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent route, so without it the choice does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                default:
                    itemHandled = super.onContextItemSelected(item);
                    break;
            }
        }
        return itemHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus loadResult = Audio236385_PlaylistManager.getStatus(this);
            if (loadResult == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadResult == PlaylistStatus.SAVED) {
                startLoadPlaylist(1000 * 60 * 60 * 24);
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

    private void savePlaybackState() {
        // Stores the first fully visible row, using 0 when no row is fully visible or the list is
        // empty (NO_POSITION), plus the playlist's player state name and current index, in this
        // activity's private preferences. commit writes synchronously, so the values are on disk
        // before the method returns. Nothing is saved before layoutManager exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceStartRequested blocks a second bindService between this call and
        // onServiceConnected, while serviceBound is still false. BIND_AUTO_CREATE creates the
        // service if it is not running; the intent carries the START action and PLAYER_TYPE 0.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar from whatever service reference is held; once playerConnection
        // connects it calls updateSeekBar again with the bound service.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blink stops with the screen; on its return, a paused player starts it again.
        stopBlinking();

        // An expandable playlist is handed to the manager for saving unless a save is already
        // running.
        if (playlistExpandable) {
            if (!Audio236385_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling makes onPostExecute skip its list refresh and ends the track loop at its next
        // isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only if a bind was requested, and resets both flags so the next onStart binds
        // afresh. audioService itself is not cleared here.
        if (serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // Dropping the cached title view makes the next updateSeekBar reload the title from the
        // service, since it sets the title only while trackTitleView is null; seekBar is looked up
        // again there too.
        trackTitleView = null;
        seekBar = null;

        // Clears the refresh spinner and resets startProgressWhenReady with it.
        stopRefreshAnimation();
    }

    /**
     * Asks Audio236385_PlaylistManager to load the saved playlist file with a maximum age in
     * milliseconds; callers here pass one day (86,400,000) or 0. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.action.LOAD", null, this, Audio236385_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236385_playlist.json");
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Requests a rebuild from the track resources. The builder gets id, modes and owner but no
     * tracks and is handed over through setCurrentPlaylist, while the intent names the four
     * resource arrays and the file to save to, with SAVE_AFTER_EXPANDING set; the
     * PLAYLIST_EXPANDED branch of the receiver, unlike PLAYLIST_LOADED, does not call
     * savePlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio236385_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio236385/playlist_719276_613285_236385";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio236385_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236385_track_files);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236385_track_titles);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236385_track_descriptions);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236385_track_types);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236385_playlist.json");
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Replaces the refresh item's view with the refresh_progress layout. Before the menu exists
     * the request is only remembered, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before Android M (API 23) there is no runtime grant for writing system settings, so the
     * answer is true; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Assumes a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a false result
     * hides the ringtone menu entry and makes setAsRingtone refuse the ringtone type.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * True only when both references exist and the service's playlist isSameAs this screen's; the
     * playback receiver, prev and next routing, the seek bar and the play/pause buttons all depend
     * on it.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The three text setters cache their view on first use and do nothing when the layout lacks
     * it.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, because it is saved in instance state
     * and compared against no_track by the service receiver.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it; null or empty messages are ignored.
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
     * Both buttons share clickListener, which tells OK from Cancel by its which argument;
     * dismissing with back calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service's
     * playlist is this one, play otherwise, so a service playing another playlist still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playPauseVisible = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton =(ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =(ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs blinker, which toggles the current-time view, to mark a paused player.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Requires both the blinker and the time view; the view is forced visible so stopping between
     * toggles never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeros the bar and the time text; used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-finds the seek bar on each call and syncs it with the service. When the service plays
     * this playlist the bar is enabled, its maximum set to the track duration and its progress to
     * the position, with -1 from either showing 0:00; while playing, progressRunnable is scheduled
     * one second later. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if( seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while the
                // service still plays this playlist; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                // Called last so the buttons match isPlaying after the bar has been set.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to SEQUENTIAL; the
     * stored text must be a ShuffleMode constant name, since valueOf throws otherwise. The
     * playlist, service and SEQUENTIAL fallbacks below apply only when getSharedPreferences
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String playModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playModeName);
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
     * SHUFFLE keeps the current drawable and tints it with iconColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same scheme as getShuffleMode with key REPEAT_MODE and OFF as the default; setRepeatMode
     * writes the key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String stringValue = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stringValue);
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

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
     * ALL_TRACKS the plain icon active; the last setColorFilter call in each case decides the
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(accentColor);
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Re-reads both modes from preferences; the playlist receiver calls it after a new playlist
     * replaces the old one.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Builds share text for one item inside the listening_to string. With a title, any of artist,
     * album and year follow in that order in parentheses, comma-separated, and the uri is appended
     * when the item shows it; without a title the uri alone is used, and without either the
     * argument is empty. Example: title Song, artist Ann, album Best, no year, hidden uri gives
     * listening_to("Song (Ann, Best)").
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            trackInfo = item.title;
            if (trackInfo == null || trackInfo.length() <= 0) {
                trackInfo = item.uri;
                if (trackInfo == null || trackInfo.length() <= 0) {
                    trackInfo = "";
                } else {
                    trackInfo = item.uri;
                }
            } else {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = trackInfo + " (";
                    if (hasArtist) {
                        trackInfo = trackInfo + trackArtist;
                        if (hasAlbum) {
                            trackInfo = trackInfo + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackInfo = trackInfo + trackAlbum;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + trackYear;
                    }
                    trackInfo = trackInfo + ")";
                }
                if (item.showsUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, or swaps the
     * playlist into the existing one, then scrolls to the row stored as listIndex by
     * savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236385));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlistRefreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistChanged = playlist.isSameAs(servicePlaylist);
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused and isSameAs returned false; the pending flag is cleared either
                // way.
                if (audioService.isStopped() || audioService.isPaused() && !playlistChanged) {
                    playTrackAt(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * The playlist is not placed in the intent; it is handed over through setCurrentPlaylist just
     * before the SAVE request, with the same file name used by load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.action.SAVE", null, this, Audio236385_PlaylistManager.class);
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", "Audio236385_playlist.json");
        Audio236385_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one. When the service's
            // playlist equals this screen's, only the player state is copied; when it is not even
            // the same playlist as the new one, the method returns and leaves the service
            // untouched.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept if its item is the service's current
                    // track; otherwise the new playlist is searched for that track by item, then
                    // by uri, and the result, possibly -1, is applied only when it is a valid
                    // index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to this screen's playlist, shuffling it for SHUFFLE, then to the service's
     * playlist. The service copy is shuffled only when its order differs from the local one or
     * there is no local playlist, so a shared object is not shuffled twice. The icon, the
     * PLAYLIST_MODE preference and an optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local playlist as a field, then
     * updates the icon and stores REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the failure toasts; any other type
     * throws, and setAsRingtone only passes those three.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    /**
     * Storage step of setting a sound. The code and track are parked in fields for the
     * asynchronous answer. Without the permission, a rationale dialog asks first when Android
     * suggests one and OK sends the request; otherwise the request is sent directly. With it,
     * setAsRingtone runs at once for code 1, 2 or 3 and the parked values are cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked code is sent, so onRequestPermissionsResult receives
                                // 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio236385.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
                                break;
                            default: {
                                // Cancel or back forgets the parked request, so later handlers see
                                // -1.
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Settings step on Android M and later: explains, then opens the system write-settings screen
     * for this package with request code 50. Declining clears the parked request; returning from
     * the screen lands in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:com.bellatix.maherzainmp3.maherzainsongs.albummaherzain");
                        i.setData(packageUri);
                        startActivityForResult(i, 50);
                        break;
                    }
                    default: {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The grant is checked again because returning from the screen says nothing about
                // whether access was given; the storage step resumes only when both parked values
                // are still set.
                if (pendingPermissionRequestCode != -1
                        && pendingPermissionTrackIndex != -1
                        ) {
                    requestRingtonePermission(pendingPermissionRequestCode, pendingPermissionTrackIndex);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device is a phone; each failure
     * shows a toast. On success SetRingtoneService is started with the item, the playlist's folder
     * and the type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_ITEM", audioItem);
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
     * Marks the track current, then, if the adapter has that row and a service is held, gives the
     * service this playlist and sends a play intent with TRACK_INDEX. The title view is dropped so
     * updateSeekBar reloads the title. Without a binding the same play intent is used to bind and
     * onServiceConnected updates the bar; when bound, the bar is updated at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only for a non-null value different from lastErrorHtml; it compares without storing the
     * value.
     */
    private boolean isNewErrorHtml(String newLastErrorHtml) {
        if (newLastErrorHtml != null
                && !newLastErrorHtml.equals(lastErrorHtml)
                ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports whether the cache service's file for the path exists on disk; false when the service
     * is unbound or the path is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem anAudioItem = playlist.getItem(trackIndex);
            if (anAudioItem != null) {
                menu.setHeaderTitle(anAudioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playerIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service when it plays this playlist; otherwise they only
                // move the local current index and redraw the list, and with no playlist a toast
                // says so.
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
                // cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236385_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns audio_event: Audio lower-cased followed by _event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarItemsColor) {
        if (toolbarBackgroundColor != -1) {
            this.toolbarColor = toolbarBackgroundColor;
            LinearLayout columns = (LinearLayout) findViewById(R.id.music_controls);
            if (columns != null) {
                columns.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarItemsColor);
    }

    /**
     * Takes iconColor from the argument or, for -1, from the toolbar theme's primary colour, then
     * derives inactiveIconColor as that theme's secondary colour for it; without the theme
     * attribute the current field values stay. Buttons and texts get iconColor, while shuffle and
     * repeat start with the inactive tint until updateShuffleIcon and updateRepeatIcon set their
     * state.
     */
    private void applyThemeColors(int applyColor) {
        if (applyColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            iconColor = applyColor;
        }
        inactiveIconColor = iconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeId), iconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(iconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(iconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(iconColor);
        }
    }

    /**
     * -1 until onCreate fills in the theme default; kept per instance.
     */
    int accentColor = -1;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // progress while the track info loads
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and forgets the pending item,
                // but only while a task is recorded; without one the dialog is simply dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            // track info
            case 2:
                // The info view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset; both dismiss routes clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder = builder.setTitle(R.string.audio_context_menu_track_info);
                builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows track_has_no_title; each field below hides its
                        // heading, divider and text when empty, so only available details appear.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingText != null) {
                            artistHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingText != null) {
                            artistHeadingText.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingText != null) {
                            albumHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingText != null) {
                            albumHeadingText.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingText != null) {
                            yearHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingText != null) {
                            yearHeadingText.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingText != null) {
                            shoutcastHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingText != null) {
                            shoutcastHeadingText.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingText != null) {
                            descriptionHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the text has been laid out; the
                            // offset is the one restored from instance state or reset to 0 by
                            // showTrackInfo.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingText != null) {
                            descriptionHeadingText.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams go to RemoteTrackInfoTask when isNewErrorHtml accepts the uri;
            // otherwise the dialog is shown at once with an empty result. Other items are read
            // from their asset or through the cache, each reporting to
            // Audio236385_TrackInfoCallback.
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLive()) {
                    if (isNewErrorHtml(pendingTrackItem.uri)) {
                        AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        final AudioItem finalReadyItem = item;
                        RemoteTrackInfoTask.PlaylistListener callback = new Audio236385_RemoteTrackInfoListener(this, finalReadyItem);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(pendingTrackItem.uri);
                    } else {
                        showTrackInfo(pendingTrackItem, LoadResult.empty());
                    }
                } else {
                    AudioItem item = pendingTrackItem;
                    pendingTrackItem = item;
                    final AudioItem finalReadyItem = item;
                    TrackInfoCallback callback = new Audio236385_TrackInfoCallback(this, finalReadyItem);
                    // Asset paths are prefixed with the playlist folder when it is set; for folder
                    // music and uri a.mp3 the file opened is music/a.mp3. An IOException clears
                    // the lookup and posts Audio236385_TrackInfoFallback instead.
                    if (pendingTrackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor fileDescriptor = null;
                        try {
                            String path = pendingTrackItem.uri;
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            fileDescriptor = getAssets().openFd(path);
                            task.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio236385_TrackInfoFallback(this, finalReadyItem));
                            }
                        }
                    } else {
                        CacheTrackInfoTask task = new CacheTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(pendingTrackItem.uri);
                    }
                }
            } else {
                // Without a pending item nothing can be looked up, so Audio236385_TrackInfoError
                // is posted.
                if (handler != null) {
                    handler.post(new Audio236385_TrackInfoError(this));
                }
            }
        }
    }

    /**
     * With a non-empty result the title gets the stream's current song after a blank line, so
     * Radio and Tune become Radio, two line separators, Tune, and trackInfoShoutcast lists online
     * or offline status, listeners, peak, maximum and bitrate on separate lines. Without one the
     * title is the item's and the stream block empty. Artist, album and year are always emptied,
     * so dialog 2 hides those rows.
     */
    private void setTrackInfo(AudioItem readyItem, LoadResult result) {
        if (result != null && result != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = readyItem.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = readyItem.title;
            }
            trackInfoShoutcast = result.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = trackInfoShoutcast + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline + getString(R.string.metadata_max_listeners, result.maxListeners) + newline + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = readyItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = readyItem.description;
    }

    /**
     * Entry point for the lookup callbacks. The task and pending item are cleared at once; the
     * dialog work is posted to handler, created with the activity on the UI thread, and runs there
     * in order: drop the progress dialog, fill the fields, scroll to the top, set showingTrackInfo
     * and show dialog 2, whose onPrepareDialog needs that flag.
     */
    void showTrackInfo(final AudioItem readyItem, LoadResult loadResult) {
        final LoadResult result = loadResult;
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    setTrackInfo(readyItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(readyItem.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: no task runs and no track waits for its info any more. */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /** A new description is shown from its top. */
    void updateTrackInfoDescriptionParsed() {
        this.trackInfoScrollY = 0;
    }

    /** Nothing to lay out beforehand: showDialog(2) fills the dialog's views in onPrepareDialog(2). */
    void showBottomLayout() {
    }

    /**
     * On connect it takes the service from the binder, marks the binding, refreshes the seek bar
     * and starts blinking for a paused player. A service with no or an empty playlist receives
     * this one; one already holding the same playlist is adopted instead, so activity, adapter and
     * service share one object and its current track. Mode icons are redrawn last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = ((ServiceBinder) service);
            audioService = ((AudioService) binder.serviceRef.get());
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value, and onStop still unbinds
        // because serviceStartRequested stays set.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service opens this screen's cache file, Audio236385_cache.dat; a
     * disconnect clears cacheBound and cacheStatus but keeps the audioCacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = ((ServiceBinder) service);
            audioCacheService = ((AudioCacheService) binder.serviceRef.get());
            cacheBound = true;
            audioCacheService.openCache("Audio236385_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, with blinkOn holding the
     * phase; nothing happens while the view has not been looked up.
     */
    private BlinkHelper blinker = new BlinkHelper(
            new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. For PLAYLIST_LOADED and PLAYLIST_EXPANDED the new
     * playlist gets the stored repeat and shuffle modes before it is synced to the service, shown
     * and, when loaded, saved back. It is assigned to the service directly only when a service is
     * held whose playlist is null or the same as the old local one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean assignToService = true;
            String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the previous local playlist, before playlist is replaced
                // below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio236385_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player on this playlist starts the blink on the refreshed screen.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio236385_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action; an ERROR stops the spinner only for the
                // ERROR_EXPANDING status.
                String statusName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.named(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Every playback broadcast is ignored unless the service is playing this screen's playlist, so
     * playback of another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.STATE");
                    intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
                    // The state name must be a PlayerState constant name for valueOf. Preparing
                    // shows the new title and zeroes progress, Stopped resets the bar and clears a
                    // title other than no_track, Playing restarts progress updates through
                    // updateSeekBar, and Paused starts blinking. The list is redrawn after any
                    // state change.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The bar and time label follow the position the service sends, 0 when the
                        // extra is missing.
                        int seekPosition = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text from a stopped
                    // service is blanked while the title shows something other than no_track, so
                    // the title cleared on Stopped stays cleared.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED".equals(action)
                        && "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; TRACK_CHANGED takes no action.
                    String errorMessage = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the UI thread and returns whether anything
     * changed, so onPostExecute can redraw the list. doInBackground reads activity without a null
     * check, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio236385 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When CachePolicy.isCacheEnabled() is false the file is not checked, fileExists
                // stays false, and every complete entry is marked incomplete.
                boolean deleteFinished = CachePolicy.isCacheEnabled();
                boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean playingThis = activity.playlist.isSameAs(servicePlaylist);
                    AudioItem currentAudioItem = AudioItem.empty();
                    if (playingThis) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    int trackCount = activity.playlist.size();
                    for (int x = 0; x < trackCount && !isCancelled(); ++x) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String path = item.uri;
                            boolean thisIsCurrentTrack = item.isSameTrack(currentAudioItem);
                            boolean isCached = activity.audioCacheService.contains(path);
                            if (isCached) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(path);
                                boolean isFinished = cachedItem.complete;
                                if (isFinished) {
                                    boolean fileExists = false;
                                    if (deleteFinished) {
                                        fileExists = activity.cachedFileExists(path);
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setComplete(path, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cachedItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // downloaded without autoplay; a PLAYING or STREAMING status on
                                // any row other than the service's current track of this playlist
                                // is reset to STOPPED.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !thisIsCurrentTrack)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is then set from the player: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused; a stopped player leaves it unchanged.
                            if (playingThis && thisIsCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completion check runs.
                    int trackCount = activity.playlist.size();
                    for (int x = 0; x < trackCount && !isCancelled(); ++x) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCached = activity.audioCacheService.contains(path);
                            if (isCached) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(path);
                                boolean isFinished = cachedItem.complete;
                                if (isFinished) {
                                    boolean fileExists = false;
                                    if (deleteFinished) {
                                        fileExists = activity.cachedFileExists(path);
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setComplete(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled task skips the redraw, which is what cancelling cacheTask in onStop
            // achieves.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Scroll offset of the info dialog, saved as TrackInfoScrollY and applied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; filled by setTrackInfo and carried through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while dialog 3 waits; saved as GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * True while dialog 2 is open; onPrepareDialog fills the dialog only then.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup, cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared by isNewErrorHtml and saved under LastBad7Html.
     */
    volatile String lastErrorHtml;

    private int toolbarColor;

    protected RecyclerView recyclerView;
    /**
     * Non-null only when the menu kept its refresh item.
     */
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before the menu existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Last title text, restored on recreation.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;

    private boolean playlistRefreshPending;
    private boolean retainingInstance;
    private Playlist playlist;

    private PlaylistLoader cacheStatus;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no ringtone request is waiting; otherwise the code is 1, 2 or 3 and the index is
     * the chosen row.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Tints for active and inactive icons, replaced by applyThemeColors.
     */
    private int iconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * serviceBound follows the connection callbacks; serviceStartRequested is set as soon as
     * bindService is called and cleared with the unbind in onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceStartRequested = false;
    /**
     * Enable flags for the context actions, checked both when building the menu and when handling
     * a choice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    private boolean blinkOn = false;

    /**
     * Created with the activity on the UI thread, so posted track-info work runs there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Copies the service position into the bar and time label and reposts itself every 1000 ms
     * while the service reports playing, so updates end on their own after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

}
