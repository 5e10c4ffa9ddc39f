package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a playlist in the background, with a MediaPlayer inside. The album screens bind to it
 * (the binder holds the service) to hand it their playlist and read its state, and start it with
 * its action intents (play, pause, stop, next, previous) to steer it. It tells them what it does
 * through broadcasts: STATE_CHANGED (extras STATE, PLAYER_TYPE, CURRENT_ITEM), POSITION_CHANGED
 * (SEEK_POSITION), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), TRACK_CHANGED and ERROR
 * (ERROR_MESSAGE). While it plays it is a foreground service with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The prefix of every action, extra and broadcast name below; the screens must build the same
     * strings to match them.
     */
    private static final String PACKAGE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain";
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /** Whether the service holds the audio focus. */
    public enum FocusState {
        Focused, NoFocus
    }

    PlayerState playState = PlayerState.Stopped;
    /** The player of the current track; null while stopped. */
    Player player;
    FocusState focusState = FocusState.NoFocus;
    FocusRequester focusRequester = new FocusRequester();

    /**
     * The playlist index that a play request starts at when it names no track; -1 plays the
     * playlist's current track.
     */
    public int startIndex = -1;

    private Playlist playlist;
    private boolean autoPlay;
    /** The track last handed to the player (it need not be in the playlist); null before the first. */
    private AudioItem currentItem;
    private String notificationText = "";
    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later, a notification on CHANNEL_ID is only shown once the channel
        // exists. IMPORTANCE_LOW keeps the playback notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, this.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** Carries out the action intents; the START intent only binds. */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // An action none of these match, such as the START intent, does nothing here.
            if (this.getPlayAction().equals(action))
                this.play(intent);
            else if (this.getPauseAction().equals(action))
                this.pause(true);
            else if (this.getStopAction().equals(action))
                this.stop();
            else if (this.getNextAction().equals(action))
                this.skip();
            else if (this.getPrevAction().equals(action))
                this.previous();
            else if (this.getActionRewind().equals(action))
                this.rewind();
        }
        // After the system kills the service it is not restarted, so playback does not come back
        // on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        this.focusRequester.abandonFocus();
        super.onDestroy();
    }

    public String getPlayAction() {
        return PACKAGE + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return PACKAGE + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE + ".audio.action.STOP";
    }

    public String getNextAction() {
        return PACKAGE + ".audio.action.NEXT";
    }

    public String getPrevAction() {
        return PACKAGE + ".audio.action.PREV";
    }

    /** The action that skips to the next track: the next action here; the soundboard has its own. */
    public String getActionSkip() {
        return this.getNextAction();
    }

    public String getActionRewind() {
        return PACKAGE + ".audio.action.REWIND";
    }

    /** The player type that the state broadcasts carry (extra PLAYER_TYPE). */
    int getSourceType() {
        return 0;
    }

    /** The audio stream the player plays on and asks the focus for. */
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /** Takes the audio focus before playback starts. */
    void ensureReady() {
        // The focus is asked for only when not already held. A refused request leaves NoFocus, and
        // startPlayback still starts the player.
        if (this.focusState != FocusState.Focused && this.focusRequester.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            this.focusState = FocusState.Focused;
        }
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Hands the service the playlist to play. The track being played goes on; with auto-play on,
     * a playlist handed over while nothing plays starts at once.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Auto-play must be set before the playlist is handed over to have an effect here.
        if (this.autoPlay && this.playState == PlayerState.Stopped) {
            this.play(null);
        }
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return this.playState;
    }

    public boolean isPlaying() {
        return this.playState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.playState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.playState == PlayerState.Stopped;
    }

    /** True while the player holds a track from the network rather than an asset. */
    public boolean isStreaming() {
        return this.player != null && this.currentItem != null && !this.currentItem.isAsset();
    }

    /** True once the current track is prepared, so its duration and position are known. */
    public boolean hasTrack() {
        return this.player != null && this.player.prepared;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /** The title of the current track, empty for none. */
    String getTrackTitle() {
        return (this.currentItem != null && this.currentItem.title != null) ? this.currentItem.title : "";
    }

    public String getNowPlayingText() {
        return this.getTrackTitle();
    }

    /** The current track's length in milliseconds, -1 when unknown. */
    public int getDuration() {
        return this.hasTrack() ? this.player.getDuration() : -1;
    }

    /** The position in the current track in milliseconds, -1 when there is none. */
    public int getPosition() {
        return this.hasTrack() ? this.player.getCurrentPosition() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Moves within the current track, where the track allows it. */
    public void seekTo(final int position) {
        if (this.player != null && this.player.supports(PlayerFeatures.SeekCommand.SEEK_TO)) {
            this.player.seekTo(position);
        }
    }

    /**
     * Plays the playlist track that the intent's TRACK_INDEX names (startIndex when it names
     * none). The track the player already holds resumes if paused and goes on if playing; another
     * track is prepared and starts once prepared.
     */
    void play(final Intent intent) {
        // An empty or missing playlist leaves the player and its state as they are.
        if (this.playlist == null || this.playlist.size() == 0) {
            return;
        }
        // A missing TRACK_INDEX extra, or no intent at all, falls back to startIndex.
        final int index = (intent != null) ? intent.getIntExtra(EXTRA_TRACK_INDEX, this.startIndex) : this.startIndex;
        // An index outside the playlist keeps the current track. Only when there is none (-1) does
        // the playlist pick one by a manual advance.
        if (this.playlist.isValidIndex(index)) {
            this.playlist.setCurrentIndex(index);
        }
        else if (this.playlist.getCurrentIndex() == -1) {
            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
        }
        // A track is prepared anew only when there is no player or the track differs. The same
        // track that is already playing or preparing is left alone.
        if (this.player == null || !AudioItem.isSameTrack(this.currentItem, this.playlist.getCurrentItem())) {
            this.prepareTrack(this.playlist.getCurrentItem());
        }
        else if (this.playState == PlayerState.Paused) {
            // Paused before it was prepared: going back to Preparing lets onPrepared start it once
            // ready.
            if (this.player.prepared) {
                this.resume();
            }
            else {
                this.setState(PlayerState.Preparing);
            }
        }
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void playUrl(final Intent intent) {
        final String url = intent.getDataString();
        if (url != null) {
            // A bare URL has no title of its own, so the URL serves as the title too.
            this.prepareTrack(new AudioItem(url, "", url, AudioItem.TrackType.REMOTE_FILE));
        }
    }

    void playIfPaused(final Intent intent) {
        if (this.playState == PlayerState.Paused) {
            this.play(intent);
        }
    }

    void pauseIfPlaying() {
        if (this.playState == PlayerState.Playing) {
            this.pause(true);
        }
    }

    /**
     * Pauses the track playing or preparing; the notification goes. A pause asked for by the
     * listener gives the audio focus back, one for a focus loss (false) has none to give.
     */
    void pause(final boolean releaseFocus) {
        // A player still preparing has not started, so only a playing one is paused. The Paused
        // state then keeps onPrepared from starting it.
        if (this.playState == PlayerState.Playing || this.playState == PlayerState.Preparing) {
            if (this.playState == PlayerState.Playing) {
                this.player.pause();
            }
            this.hideNotification();
            if (releaseFocus) {
                this.focusRequester.abandonFocus();
            }
            this.setState(PlayerState.Paused);
            this.onPause();
        }
    }

    /** Plays the next track of the playlist. */
    void skip() {
        if (this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
            // When the playlist yields no next item, prepareTrack stops the service.
            this.prepareTrack(this.playlist.getCurrentItem());
        }
    }

    /** Plays the track before in the playlist. */
    void previous() {
        if (this.playlist != null) {
            this.playlist.previous();
            this.prepareTrack(this.playlist.getCurrentItem());
        }
    }

    /** Goes back to the start of the current track. */
    void rewind() {
        this.seekTo(0);
    }

    /** Lets the track go; the service ends once no screen is bound to it. */
    void stop() {
        // The player goes before the Stopped broadcast. currentItem is not cleared, so the
        // broadcast still carries the last track.
        this.releasePlayer();
        this.hideNotification();
        this.focusRequester.abandonFocus();
        this.setState(PlayerState.Stopped);
        this.onStop();
        // A screen still bound keeps the service alive past stopSelf until it unbinds.
        this.stopSelf();
    }

    /** Sets the state and tells the screens. */
    void setState(final PlayerState state) {
        this.playState = state;
        // CURRENT_ITEM is null before the first track has been prepared.
        this.broadcast(new Intent(PACKAGE + ".broadcast.STATE_CHANGED")
                .putExtra(PACKAGE + ".extra.STATE", state.name())
                .putExtra(PACKAGE + ".extra.PLAYER_TYPE", this.getSourceType())
                .putExtra(PACKAGE + ".extra.CURRENT_ITEM", this.currentItem));
    }

    /** The text of the playback notification; shown at once while playing. */
    void setNotificationText(final String text) {
        this.notificationText = text;
        // Out of the foreground the text is only stored, for the next showNotification.
        if (this.foreground) {
            this.showNotification();
        }
    }

    /** Starts the prepared player, with the audio focus and the notification. */
    void startPlayback() {
        // The focus is asked for before the player starts.
        this.ensureReady();
        this.player.start();
        this.showNotification();
    }

    /** The track has been prepared: it starts unless it was paused meanwhile. */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // A pause or stop while preparing has moved the state off Preparing, so the prepared track
        // waits and does not start.
        if (this.playState == PlayerState.Preparing) {
            this.resume();
        }
    }

    /** The hook picks what comes after a finished track; where it starts none, the player stops. */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        this.onComplete();
        // If onComplete prepared a next track, this.player is already a new Player and the stop is
        // skipped. Only a finished track with nothing after it stops the service.
        if (this.player == mediaPlayer) {
            this.stop();
        }
    }

    /** The player has moved: the new position is reported. */
    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer) {
        final int position = this.getPosition();
        final int duration = this.getDuration();
        // The percentage is computed in long so position * 100 cannot overflow int on long tracks.
        // For example, 30000 ms of 120000 ms gives 25. An unknown or zero duration gives 0.
        this.onTrackProgress(TimeFormatter.format(position), (duration > 0) ? position * 100L / duration : 0);
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        this.fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** Called with the position (as text, and in percent of the track) after a seek. */
    protected void onTrackProgress(final String streamposition, final long streampercentage) {
        this.broadcast(new Intent(PACKAGE + ".broadcast.POSITION_CHANGED")
                .putExtra(PACKAGE + ".extra.SEEK_POSITION", this.getPosition()));
    }

    /** Called after a pause. */
    protected void onPause() {
    }

    /** Called after a stop. */
    protected void onStop() {
    }

    /** Called after the player of a track has been let go. */
    protected void onReset() {
    }

    /** Called when the player takes a new track: the screens are told of it. */
    protected void onUrlChanged(final String newurl) {
        this.broadcast(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
        this.broadcast(new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", this.getNowPlayingText()));
    }

    /** Called when a track has played to its end: the playlist goes on as its repeat mode says. */
    protected void onComplete() {
        // The playlist moves on only when the finished track is its current item, so a URL from
        // playUrl leaves it where it was. When advance yields no item, nothing is prepared and
        // onCompletion stops the service.
        if (this.playlist != null && AudioItem.isSameTrack(this.currentItem, this.playlist.getCurrentItem())) {
            this.playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
            if (this.playlist.getCurrentItem() != null) {
                this.prepareTrack(this.playlist.getCurrentItem());
            }
        }
    }

    private void resume() {
        this.setState(PlayerState.Playing);
        // The state is set to Playing before the player starts. The text is only stored here,
        // since startPlayback shows the notification right after.
        this.setNotificationText(this.getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.startPlayback();
    }

    /** Lets the old track go and prepares the item; no item stops the player. */
    private void prepareTrack(final AudioItem item) {
        // The old player is released first, so at most one player exists at a time.
        this.releasePlayer();
        if (item == null) {
            this.stop();
            return;
        }
        this.currentItem = item;
        // The live flag turns seeking off for the new player.
        this.player = new Player(this, item.type.isLive());
        this.player.setAudioStreamType(this.getStreamType());
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                final String folder = this.playlist.folder;
                // A folder joins the uri with "/", for example "songs" and "a.mp3" give
                // "songs/a.mp3". An empty or null folder opens the uri from the assets root.
                final AssetFileDescriptor fd = this.getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                // An asset descriptor is a slice of a larger file, so its start offset and length
                // must go with it. The descriptor may be closed as soon as setDataSource returns.
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                this.player.setDataSource(item.uri);
            }
        }
        catch (IOException e) {
            // fail() broadcasts the error and stops, so no Preparing state is set for this item.
            this.fail();
            return;
        }
        // TRACK_CHANGED and the now-playing text go out before the Preparing state.
        this.onUrlChanged(item.uri);
        this.setState(PlayerState.Preparing);
        // The prepare runs asynchronously. onPrepared arrives through Player, which sets prepared
        // before calling the service.
        this.player.prepareAsync();
    }

    /** The track could not be played: the screens are told and the player stops. */
    private void fail() {
        this.broadcast(new Intent(PACKAGE + ".broadcast.ERROR")
                .putExtra(PACKAGE + ".extra.ERROR_MESSAGE", this.getString(R.string.audio_error_playing, this.getTrackTitle())));
        this.stop();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
            this.onReset();
        }
    }

    private void showNotification() {
        // Each call reposts under the same id, which replaces the notification; this is how new
        // text shows.
        this.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText(this.notificationText)
                .setOngoing(true)
                .build());
        this.foreground = true;
    }

    private void hideNotification() {
        // true removes the notification along with the foreground state.
        this.stopForeground(true);
        this.foreground = false;
    }

    private void broadcast(final Intent intent) {
        // The package limits delivery to this app's own receivers.
        this.sendBroadcast(intent.setPackage(this.getPackageName()));
    }

    /** The MediaPlayer of one track, and what it can do. */
    static final class Player extends MediaPlayer {
        /** Set once the track is prepared. */
        boolean prepared;
        private final boolean live;

        Player(final OnPreparedListener listener, final boolean live) {
            this.live = live;
            // Player wraps its own prepared listener so the flag is set before the service hears
            // of it. Setting another prepared listener on a Player would leave prepared false for
            // good.
            this.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    Player.this.prepared = true;
                    listener.onPrepared(mediaPlayer);
                }
            });
        }

        /** A prepared track can seek, unless it is a live stream. */
        boolean supports(final PlayerFeatures.SeekCommand command) {
            // A live stream never seeks, and no track seeks before it is prepared.
            return this.prepared && !this.live;
        }
    }

    /** Asks for the audio focus and follows it: a loss pauses the player. */
    final class FocusRequester implements AudioManager.OnAudioFocusChangeListener {
        /** True when the focus is granted. */
        boolean requestFocus(final int durationHint) {
            return this.audioManager().requestAudioFocus(this, AudioService.this.getStreamType(), durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            this.audioManager().abandonAudioFocus(this);
            AudioService.this.focusState = FocusState.NoFocus;
        }

        @Override
        public void onAudioFocusChange(final int focusChange) {
            // Every change other than a gain, transient losses and ducking included, pauses the
            // player. A later gain only records the focus and does not resume playback.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                AudioService.this.focusState = FocusState.Focused;
            }
            else {
                AudioService.this.focusState = FocusState.NoFocus;
                // The focus is not abandoned here, so this listener stays registered and can still
                // hear a later gain.
                AudioService.this.pause(false);
            }
        }

        private AudioManager audioManager() {
            return (AudioManager) AudioService.this.getSystemService(AUDIO_SERVICE);
        }
    }
}
