/*
 * Drives one album's playback screen around a shared AudioService. The track list is either built
 * from the resource arrays in onCreate or delivered by Audio236372_PlaylistManager, whose
 * PLAYLIST_NOT_LOADED broadcast leads to an expand and whose loaded or expanded broadcasts hand
 * over the result. onStart binds the service and registers both receivers, and onStop undoes them;
 * the controls follow the service only while it plays this same list. Track info is a chain: the
 * context menu stores the item, preparing dialog 3 starts the matching lookup, and its result
 * fills the fields that dialog 2 shows, all saved across recreation.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Album screen: lists the album's tracks, plays a tapped one through AudioService with the music
 * controls, and shows a track's info (its tags, or a live stream's statistics) from the context
 * menu. Its track-info helpers Audio236372_RemoteTrackInfoListener, _TrackInfoCallback,
 * _TrackInfoFallback and _TrackInfoError take the lookup's results.
 */
public class Audio236372 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy; the click
     * handlers and isPlayingThisPlaylist check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Vertical offset of dialog 2's scroll view: captured in onSaveInstanceState while the dialog
     * shows, applied by a posted scrollTo, and reset to 0 by updateTrackInfoViews for new info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; onPrepareDialog reads them, and they go
     * into the saved state, so a recreated screen can rebuild the dialog without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Server statistics block from fillTrackInfo: a status line, then the listener, peak, max and
     * bitrate lines, or empty when the result is null or empty.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose lookup is pending. Non-null tells onPrepareDialog(3) to start a lookup for it;
     * clearTrackInfo sets it back to null once the lookup has finished or been cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackInfo with a live item's uri: equal means the server query is skipped
     * and the fallback is posted instead. It goes into the saved state and comes back in onCreate.
     */
    volatile String lastBad7Html;
    /**
     * True while dialog 2 is meant to be up: showTrackInfo sets it, the dialog's OK and cancel
     * clear it, and onPrepareDialog(2) fills the views only when it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound;
    /**
     * True from a bindService call until onStop unbinds; unbindService is called only when it is
     * set, since unbinding a connection that was never bound throws.
     */
    private boolean bindRequested;
    /**
     * Made with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity; lookup results and dialog changes are routed through it.
     */
    private final Handler handler;
    private ServiceConnection audioServiceConnection;
    private Runnable seekBarUpdater;

    public Audio236372() {
        this.audioServiceBound = false;
        this.bindRequested = false;
        this.handler = new Handler();
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder is cast to ServiceBinder, so the service must hand out that binder
                // type or this cast throws.
                Audio236372.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio236372.this.audioServiceBound = true;
                // Runs before the playlist exchange below, so it judges the controls by the list
                // the service had at the moment it connected.
                Audio236372.this.bindPlaybackState();
                // A service already playing this album keeps its list, so both sides share the
                // current track. A service with no list, or an empty one, is given this album's.
                if (Audio236372.this.playlist != null && Audio236372.this.audioService != null) {
                    final Playlist servicePlaylist = Audio236372.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's instance means index changes made by the service
                        // show up in this screen's rows; when the service plays a different list,
                        // neither side is changed.
                        if (Audio236372.this.playlist.isSameAs(servicePlaylist)) {
                            Audio236372.this.playlist = servicePlaylist;
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio236372.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The empty service receives this album's list with startIndex 0 and
                        // autoplay switched off; no play intent is sent here.
                        Audio236372.this.audioService.setPlaylist(Audio236372.this.playlist);
                        Audio236372.this.audioService.startIndex = 0;
                        Audio236372.this.audioService.setAutoPlay(false);
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // audioService keeps its reference here; only onDestroy sets it to null.
                Audio236372.this.audioServiceBound = false;
            }
        };
        // Polls the position once a second while the service plays; bindPlaybackState restarts it.
        this.seekBarUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio236372.this.audioService != null && Audio236372.this.seekBar != null) {
                    // A position of -1 means none: setProgress clamps it to 0 and the label shows
                    // 0:00.
                    final int position = Audio236372.this.audioService.getPosition();
                    Audio236372.this.seekBar.setProgress(position);
                    Audio236372.this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (Audio236372.this.audioService.isPlaying()) {
                        Audio236372.this.seekBar.postDelayed(Audio236372.this.seekBarUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions such as -1 are ignored; any other index goes to playTrackAt as it is.
        if (position >= 0) {
            this.playTrackAt(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Group 6 is track info; the item id carries the playlist index.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            // getItem can return null even for a valid index; then the menu gets a generic header
            // and no item, so nothing can be selected.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // AndromoActivity.onCreate has already called setContentView and set up the toolbar, so
        // the views looked up below exist.
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio236372_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the music_controls root declares instead of replacing it on
            // inflation.
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
            // This album has no shuffle or repeat: their indicators stay hidden.
            this.findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
            this.findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        }
        this.playButton = (ImageButton) this.findViewById(R.id.play);
        this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        // The four transport buttons share onClick; any of them missing from the layout is
        // skipped.
        for (final int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
            final View button = this.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list's own size does not change with its items, so RecyclerView can skip a full
        // layout when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A local flag, separate from the field: it decides only the age limit passed to the
        // manager below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as showing, so a lookup still running at recreation also
            // lifts the age limit.
            showingTrackInfo = this.gettingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        // While the manager is loading or expanding, its broadcast brings the playlist.
        if (!Audio236372_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists go through the manager and arrive through PlaylistManagerReceiver;
            // all other lists are built here at once from the resource arrays.
            if (Playlist.isExpandable(this, R.array.Audio236372_track_types, R.array.Audio236372_track_files)) {
                // A saved list up to one day old is taken (86400000 ms); while track info is
                // showing, 0 takes a saved list of any age.
                this.startPlaylistManagerAged(showingTrackInfo ? 0L : 86400000L);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id, expand mode and owner are used for the shell in
                // startPlaylistExpand, so keep both places in step.
                builder.id = "Audio236372/playlist_719276_613285_236372";
                final Playlist.PlaylistBuilder loadedBuilder = builder.withResources(this, R.array.Audio236372_track_files, R.array.Audio236372_track_titles, R.array.Audio236372_track_descriptions, R.array.Audio236372_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.ownerClassName = this.getClass().getName();
                // refreshPlaylistView creates the adapter for this first list.
                this.playlist = loadedBuilder.build();
                this.refreshPlaylistView();
            }
        }
        // The hardware volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The framework calls onCreateDialog once per id until removeDialog, so this view
                // is made once and reused, while onPrepareDialog refreshes its contents on every
                // show.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Dialog 2 shows the track info. Dismissing it in any way clears showingTrackInfo.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio236372.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio236372.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Dialog 3 is the "getting track info" progress. Cancelling it aborts the running
                // lookup and forgets the item.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // With no task running, cancelling only dismisses the progress dialog and
                        // leaves the fields as they are.
                        if (Audio236372.this.trackInfoTask != null) {
                            Audio236372.this.trackInfoTask.cancel(true);
                            Audio236372.this.clearTrackInfo();
                            // removeDialog drops the managed dialog, so it is not brought back
                            // after recreation and the next showDialog(3) builds a new one.
                            Audio236372.this.removeDialog(3);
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
    protected void onStart() {
        super.onStart();
        // bindRequested prevents a second bind while the first connection is still pending.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service for the binding if it is not already running;
            // the connection result arrives later in onServiceConnected.
            final Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.audio.action.START", null, this, AudioService.class);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Both receivers are registered here and unregistered in onStop; the null checks keep a
        // repeated onStart from registering them twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED");
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            // An intent matches only when all of its categories are in the filter, so this lets
            // manager broadcasts that carry the default category through.
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
        }
        // Before the service connects, this only disables the seek bar.
        this.bindPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after restart.
        this.trackTitleView = null;
        this.seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled with interruption, and clearTrackInfo runs even when no task
        // exists, so no pending item is left behind.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
        }
        this.clearTrackInfo();
        this.audioService = null;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The playlist is pushed first, so the service plays the list shown here.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The track index is this list's current one, or 0 when there is no list.
                intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                this.startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev || id == R.id.next) {
            // When the service is playing another list, or none at all, prev and next only move
            // this list's cursor and redraw it.
            if (this.isPlayingThisPlaylist()) {
                // The service moves within its own list, and its STATE_CHANGED broadcasts then
                // update this screen.
                this.startService(new Intent(id == R.id.prev ? this.audioService.getPrevAction() : this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                if (id == R.id.prev) {
                    this.playlist.previous();
                }
                else {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                }
                // Every row is redrawn, so the moved current track is marked.
                this.recyclerView.getAdapter().notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id holds the playlist index, set when the context menu is built.
        if (menuItem.getGroupId() == 6 && this.playlist != null) {
            // The index goes straight to getItem; when it yields null, the selection is still
            // consumed by returning true below.
            final AudioItem item = this.playlist.getItem(menuItem.getItemId());
            if (item != null) {
                // onPrepareDialog(3) picks the lookup for the item.
                this.gettingTrackInfoItem = item;
                this.showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is rebuilt from the trackInfo fields. An empty section is hidden along with its
        // heading and divider line.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title text instead.
                textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                this.showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
                this.showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
                this.showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
                this.showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
                // Only the description section restores the scroll offset; with no description,
                // the view keeps the position the layout gives it.
                if (this.showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    // Scrolling is posted so it runs after layout, which would otherwise clamp the
                    // restored offset.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio236372.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if (id == 3) {
            final AudioItem gettingTrackInfoItem = this.gettingTrackInfoItem;
            if (gettingTrackInfoItem != null) {
                // Live streams query the stream's server, unless the last query for this stream
                // gave no statistics: then the dialog opens with the track's own info.
                if (gettingTrackInfoItem.type.isLive()) {
                    // A null uri also counts as not new, so it goes to the fallback without a
                    // query.
                    if (this.isNewTrackInfo(gettingTrackInfoItem.uri)) {
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio236372_RemoteTrackInfoListener(this, gettingTrackInfoItem));
                        // The task is stored before it runs, so cancelling dialog 3 can stop it.
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { gettingTrackInfoItem.uri });
                    }
                    else {
                        // Posted rather than run now, so it runs after onPrepareDialog returns and
                        // dialog 3 is on screen.
                        this.handler.post(new Audio236372_TrackInfoFallback(this, gettingTrackInfoItem));
                    }
                }
                else {
                    final TrackInfoCallback trackInfoCallback = new Audio236372_TrackInfoCallback(this, gettingTrackInfoItem);
                    if (gettingTrackInfoItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = gettingTrackInfoItem.uri;
                            final String playlistFolder = this.playlist.folder;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            final String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + uri : uri;
                            // openFd throws for a missing asset and for one stored compressed,
                            // because only uncompressed assets have a descriptor range.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            // The item is cleared before the error is posted, so a recreated
                            // screen does not retry the failing lookup.
                            this.clearTrackInfo();
                            this.handler.post(new Audio236372_TrackInfoError(this));
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are looked up by uri
                        // through CacheTrackInfoTask.
                        final CacheTrackInfoTask cacheTask = new CacheTrackInfoTask(trackInfoCallback);
                        this.trackInfoTask = cacheTask;
                        cacheTask.execute(new String[] { gettingTrackInfoItem.uri });
                    }
                }
            }
            else {
                // No item is pending (the lookup ended or was cancelled): the progress goes.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio236372.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Without this key, getParcelable returns null on restore, which means no lookup is
        // pending.
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            this.trackInfoScrollY = this.trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    }

    /**
     * maxAgeMillis is the maximum age of the saved file in milliseconds; 0 takes a saved file of any
     * age.
     * A list that is not loaded is expanded (PLAYLIST_NOT_LOADED).
     */
    private void startPlaylistManagerAged(final long maxAgeMillis) {
        // The filename must match the one startPlaylistExpand saves to, so that a later load finds
        // the expanded list.
        final Intent intent = new Intent(Audio236372_PlaylistManager.ACTION_LOAD, null, this, Audio236372_PlaylistManager.class);
        intent.putExtra(Audio236372_PlaylistManager.EXTRA_FILENAME, "Audio236372_playlist.json");
        intent.putExtra(Audio236372_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The manager receives a playlist shell that has only the id and the owner. The track resource
     * ids and the save flag travel in the intent.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent(Audio236372_PlaylistManager.ACTION_EXPAND, null, this.getApplicationContext(), Audio236372_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio236372/playlist_719276_613285_236372";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The shell is stored statically on the manager rather than put in the intent;
        // PlaylistManagerReceiver reads the manager's current playlist back in the same way.
        Audio236372_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra(Audio236372_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio236372_track_files);
        intent.putExtra(Audio236372_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio236372_track_titles);
        intent.putExtra(Audio236372_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio236372_track_descriptions);
        intent.putExtra(Audio236372_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio236372_track_types);
        intent.putExtra(Audio236372_PlaylistManager.EXTRA_FILENAME, "Audio236372_playlist.json");
        // The list is written to the file once expanding finishes, for the next load.
        intent.putExtra(Audio236372_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        this.startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // Both sides must exist and isSameAs must accept the service's list; the controls and
        // broadcasts mirror the service only when this holds.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void refreshPlaylistView() {
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once. Later calls only swap in the new playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio236372));
        }
        else {
            ((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
        }
    }

    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            // The index is recorded in this screen's list first, so the list the service receives
            // already points at the tapped track.
            this.playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, which refreshPlaylistView or onServiceConnected
        // gave this screen's current playlist.
        final AudioItem item = (AudioItem) ((PlaylistAdapter) this.recyclerView.getAdapter()).getItem(index);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes bindPlaybackState write the new track's title,
            // since it only sets the title when this reference is null.
            this.trackTitleView = null;
            // When not yet bound, the play intent is also used to bind and onServiceConnected
            // refreshes the controls; when already bound, they are refreshed now.
            if (!this.audioServiceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.bindPlaybackState();
            }
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Example: with the service playing another album, playing is true but showPause is false,
        // so the play button stays visible.
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void bindPlaybackState() {
        // Looked up again on each call because onStop clears the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        // Returning here leaves the listener, the labels and the buttons as they were.
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(false);
            return;
        }
        this.seekBar.setEnabled(true);
        // Without a track, the bar only resets to 0 and the time labels keep their text.
        if (this.audioService.hasTrack()) {
            final int duration = this.audioService.getDuration();
            this.seekBar.setMax(duration);
            if (this.trackTitleView == null) {
                // The title is written only while no title view is cached, that is after onStart
                // or playTrackAt; later title changes arrive by broadcast.
                this.setTrackTitleText(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getPosition();
            this.seekBar.setProgress(position != -1 ? position : 0);
            this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            if (this.audioService.isPlaying()) {
                // Starts an updater chain while playing; from then on the updater reposts itself.
                this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        // Each call installs a new listener, replacing the previous one.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only user drags seek.
                if (fromUser && Audio236372.this.audioService != null) {
                    if (Audio236372.this.isPlayingThisPlaylist()) {
                        Audio236372.this.audioService.seekTo(progress);
                    }
                    Audio236372.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /** Hands a loaded or expanded playlist to the service when it plays none or this album. */
    private void showLoadedPlaylist(final Playlist loadedPlaylist) {
        if (this.audioService != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service playing another album keeps its own list; only this screen switches to the
            // loaded one.
            if (servicePlaylist == null || servicePlaylist.isSameAs(loadedPlaylist)) {
                // The service's current track stays selected in the new list.
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (servicePlaylist != null && currentItem != null) {
                    loadedPlaylist.setCurrentIndex(loadedPlaylist.indexOf(currentItem));
                }
                // The service's player state is copied onto the loaded list before that list
                // replaces the service's own.
                loadedPlaylist.playerState = this.audioService.getPlayerState();
                this.audioService.setPlaylist(loadedPlaylist);
                this.audioService.startIndex = 0;
            }
        }
        // The screen takes the loaded list in every case, then rebuilds the rows and the controls.
        this.playlist = loadedPlaylist;
        this.refreshPlaylistView();
        this.bindPlaybackState();
    }

    private void setCurrentTimeText(final String text) {
        // Each text view is looked up once and cached; only trackTitleView and seekBar are cleared
        // in onStop.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        this.currentTimeView.setText(text);
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        this.totalTimeView.setText(text);
    }

    private void setTrackTitleText(final String text) {
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        this.trackTitleView.setText(text);
    }

    /** Shows a section of dialog 2 with its heading and line when it has text; true if shown. */
    private boolean showTrackInfoSection(final int headingId, final int lineId, final int textId, final String text) {
        // Null and empty text both hide the section.
        final boolean shown = text != null && text.length() > 0;
        final int visibility = shown ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView textView = (TextView) this.trackInfoView.findViewById(textId);
        // The text is set even when the section is hidden, so text from an earlier item never
        // lingers.
        textView.setText(text);
        textView.setVisibility(visibility);
        return shown;
    }

    private boolean isNewTrackInfo(final String str) {
        // Example: a lastBad7Html equal to the uri gives false, a different or null lastBad7Html
        // gives true, and a null uri always gives false.
        return str != null && !str.equals(this.lastBad7Html);
    }

    private void fillTrackInfo(final AudioItem audioItem, final LoadResult result) {
        // An empty result yields just the title and no server block.
        if (result != null && result != LoadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // Example: item title "Track 1" with song title "Live Song" gives "Track 1", a
                // blank line, then "Live Song".
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            // Any non-zero serverStatus reads as online and 0 as offline; the block has five lines
            // joined by the platform line separator.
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
        // The tag fields are emptied, so a stream never shows tags left from an earlier file
        // lookup; the description comes from the item itself.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /** A stream's statistics (Audio236372_RemoteTrackInfoListener): dialog 2 replaces the progress. */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        // Clearing happens at once, before the posted work runs.
        this.clearTrackInfo();
        // The dialog work is posted through the handler, so it runs on the handler's thread after
        // this call returns.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                Audio236372.this.removeDialog(3);
                Audio236372.this.fillTrackInfo(audioItem, result);
                Audio236372.this.updateTrackInfoViews();
                // Set before showDialog, because onPrepareDialog(2) fills the views only when this
                // flag is true.
                Audio236372.this.showingTrackInfo = true;
                Audio236372.this.showDialog(2);
            }
        });
    }

    /** The lookup has ended: nothing is pending, so a rotation does not start it again. */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** Nothing to do before dialog 2 opens: onPrepareDialog fills its views from the fields. */
    void prepareTrackInfoView() {
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A list the manager could not load is expanded from the resource arrays; any other
            // action uses the manager's current playlist, when there is one.
            if (Audio236372_PlaylistManager.STATE_BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                Audio236372.this.startPlaylistExpand();
            }
            else if (Audio236372_PlaylistManager.getCurrentPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED.
                Audio236372.this.showLoadedPlaylist(Audio236372_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this screen's list. seekBar is set by the
     * time one arrives, because onStart calls bindPlaybackState on the same thread right after
     * registering.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio236372.this.isPlayingThisPlaylist()) {
                if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name a PlayerState constant; valueOf throws for an
                    // unknown name and for a missing one.
                    switch (AudioService.PlayerState.valueOf(intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.STATE"))) {
                        // Preparing shows the pause button and resets the bar and the time while
                        // the track loads.
                        case Preparing: {
                            Audio236372.this.setTrackTitleText(Audio236372.this.audioService.getNowPlayingText());
                            Audio236372.this.updatePlayPauseButtons(true);
                            Audio236372.this.seekBar.setProgress(0);
                            Audio236372.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio236372.this.seekBar.setProgress(0);
                            Audio236372.this.setCurrentTimeText("0:00");
                            Audio236372.this.updatePlayPauseButtons(false);
                            Audio236372.this.setTrackTitleText("");
                            break;
                        }
                        case Playing: {
                            // Playing rebinds the whole control state, which also restarts the
                            // position updater.
                            Audio236372.this.bindPlaybackState();
                            break;
                        }
                        case Paused: {
                            // Paused only swaps the buttons; the updater ends on its next tick
                            // once isPlaying returns false.
                            Audio236372.this.updatePlayPauseButtons(false);
                            break;
                        }
                        default:
                            break;
                    }
                    // The rows mark the current track.
                    Audio236372.this.recyclerView.getAdapter().notifyDataSetChanged();
                }
                else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing extra reads as position 0.
                    final int position = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.SEEK_POSITION", 0);
                    Audio236372.this.seekBar.setProgress(position);
                    Audio236372.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    // NOW_PLAYING_TEXT_CHANGED: an empty or missing text shows no_track.
                    final String text = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.NOW_PLAYING_TEXT");
                    Audio236372.this.setTrackTitleText(text != null && text.length() != 0 ? text : Audio236372.this.getString(R.string.no_track));
                }
            }
        }
    }
}
