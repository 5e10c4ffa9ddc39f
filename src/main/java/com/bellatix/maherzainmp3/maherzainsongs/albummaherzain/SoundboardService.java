/*
 * An AudioService subclass that maps start-command intents to play, pause, skip, stop, rewind, URL
 * and conditional pause or play operations, each keyed by a soundboard action string under the
 * package prefix. play restarts a track that is already playing from position 0 before handing
 * over to the base play. onPrepared marks the state Playing, sets the notification text and starts
 * playback. Audio focus is requested only in ensureReady, and several base hooks are left as empty
 * overrides.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Returns a binder that can be used to communicate between client and service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    /**
     * Handles play operation for the soundboard. Seeks back to the start if
     * already playing.
     *
     * @see AudioService#play(Intent)
     */
    @Override
    final void play(Intent intent) {
        // The seek runs before super.play; if the player lacks SEEK_TO, the position is left where
        // it is.
        if (playState == PlayerState.Playing && player != null) {
            if (player.supports(PlayerFeatures.SeekCommand.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlayerState.Playing);
        // For a title T and playing string S, the notification reads "T (S)".
        setNotificationText(getTrackTitle() +" ("+ getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /**
     * Handle Soundboard specific intent actions from other application elements.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Calling equals on the constant string means a null action matches no branch instead
            // of throwing.
            if (getPlayAction().equals(action))
                this.play(intent);
            else if (getPauseAction().equals(action))
                this.pause(true);
            else if (getActionSkip().equals(action))
                this.skip();
            else if (getStopAction().equals(action))
                this.stop();
            else if (getActionRewind().equals(action))
                this.rewind();
            else if (("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"+".soundboard.action.URL").equals(action))
                playUrl(intent);
            else if (("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"+".soundboard.action.PAUSE_IF_PLAYING").equals(action))
                pauseIfPlaying();
            else if (("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"+".soundboard.action.PLAY_IF_PAUSED").equals(action))
                playIfPaused(intent);
        }
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Progress updates are ignored by the soundboard; empty method.
     */
    @Override
    protected final void onTrackProgress(String streamposition, long streampercentage) {
    }

    @Override
    public final String getPlayAction() {
        return "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"+".soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"+".soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"+".soundboard.action.STOP";
    }

    @Override
    public final String getActionSkip() {
        return "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"+".soundboard.action.SKIP";
    }

    @Override
    public final String getActionRewind() {
        return "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"+".soundboard.action.REWIND";
    }

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final int getStreamType() {
        return 2;
    }

    @Override
    final void ensureReady() {
        // When focus is already held, no new request is made.
        if (focusState == FocusState.Focused)
            return;
        if (focusRequester != null) {
            // focusState changes only on a true result. A false result or a null requester leaves
            // it unchanged, so the next ensureReady call asks again.
            if (focusRequester.requestFocus(3)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    protected final void onPause() {
    }

    @Override
    protected final void onStop() {
    }

    @Override
    protected final void onReset() {
    }

    @Override
    protected final void onUrlChanged(String newurl) {
    }

    @Override
    protected final void onComplete() {
    }
}
