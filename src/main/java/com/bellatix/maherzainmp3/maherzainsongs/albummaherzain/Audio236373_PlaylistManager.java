/*
 * Runs playlist jobs on a background worker thread: it loads a saved playlist from a file, expands
 * the in-memory current playlist with tracks from string-array resources, saves the current
 * playlist, and cancels work in progress. Each request arrives as an Intent whose action picks a
 * branch in onHandleIntent, and each result goes out as a broadcast whose extras carry a filename,
 * status name or playlist id. Every step goes through setStatus, which writes both a volatile
 * field and the shared preference key STATUS, so the static getStatus helpers can read progress
 * from any ContextWrapper without a service instance. The static currentPlaylist is shared across
 * requests: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so one of those must follow a
 * load or a setCurrentPlaylist call. A CANCEL intent is caught in onStartCommand, which flags the
 * running job's file store and builder.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.PlaylistBuilder;
import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.PlaylistFileStore;
import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.PlaylistFileStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread, while onStartCommand and onDestroy run
 * on the main thread, which is why the fields shared between them are volatile.
 */
public class Audio236373_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and carries the playlist from one request to
     * the next.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast read it, so the
     * status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class.
     */
    private volatile boolean cancelled;

    /**
     * Holds the file store and builder of the job in progress, so that onStartCommand and
     * onDestroy can reach them from the main thread.
     */
    private volatile PlaylistFileStore fileStore;
    private volatile PlaylistBuilder builder;

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Audio236373_PlaylistManager() {
        super("Audio236373_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers seed the shared playlist before sending EXPAND or SAVE, both of which read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise the stored name is turned back into a
     * constant, e.g. setStatus(SAVED) writes "SAVED" and valueOf gives back SAVED.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preference file name must match the one in setStatus, or the status will never be
        // found.
        SharedPreferences prefs
                = context.getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager", MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        // Both of these states can replace currentPlaylist.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        // EXPANDING is included because an expansion may finish with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reconstructs a playlist from a saved file.
     * <p>
     * When maxAgeMilliseconds is greater than zero, the playlist must be that
     * age or younger to be returned back to the caller successfully
     * (otherwise, the status is set to STALE and nothing is returned.)
     *
     * @param filename Name of the saved playlist
     * @param maxAgeMilliseconds Maximum age of the playlist before it's
     * considered stale
     */

    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliseconds) {
        // Stays null on every failure path: stale file, missing file, I/O error, failed or
        // cancelled store.
        Playlist playlist = null;

        // Stored in the field before loading so that a CANCEL arriving mid-load can mark this
        // store.
        fileStore = new PlaylistFileStore();
        if (null != fileStore) {
            try {
                // The clock is read before the load, so a slow read does not make the file look
                // older.
                final long currentTimeMillis = System.currentTimeMillis();

                fileStore.load(this, filename);

                // A store that is already cancelled or has an error returns null; only the error
                // sets a status here (ERROR_LOADING), a cancel is reported by the caller.
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    if (fileStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with the default limit of 86,400,000 ms, a file written 30 minutes ago
                // has an age of 1,800,000 ms and is fresh, while one two days old is stale. A
                // negative age also counts as stale, and a limit of zero or less turns the check
                // off.
                final long fileAgeMilliseconds = currentTimeMillis - fileStore.timestamp;
                final boolean staleFile = (maxAgeMilliseconds > 0)
                        && (fileAgeMilliseconds < 0
                        || fileAgeMilliseconds > maxAgeMilliseconds);

                if (staleFile) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The body is read only after the age check has passed.
                    playlist = fileStore.read(this);

                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException fnf) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Stores the playlist to a file.
     *
     * @param filename Name to use for the saved playlist
     */

    private void savePlaylist(Playlist playlist,
                              String filename) {
        // Bad input is reported as ERROR_SAVING before any store is built; broadcastError leaves
        // out the filename extra when it is null.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the file store alone, so a write in
        // progress is not marked cancelled.
        setStatus(PlaylistStatus.SAVING);

        fileStore = new PlaylistFileStore(playlist);
        if (null == fileStore) {
            return;
        }

        // Becomes true only after the write and the success broadcast; an IOException leaves it
        // false and sends the error path below.
        boolean playlistSaved = Boolean.FALSE;
        try {
            fileStore.save(this, filename);

            // SAVED is stored before the broadcast, so receivers that call getStatus see it.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
            playlistSaved = Boolean.TRUE;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager", MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit writes on this worker thread before returning, so the value is settled
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, which is why every caller sets the status first; the
     * filename and id extras are present only when non-null, so receivers must treat them as
     * optional.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", status.name());

        if (null != filename) {
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
        }

        if (null != id) {
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Outside a save, a store that is still reading or writing is marked CANCELLED directly
        // through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (null != fileStore) {
                if (fileStore.isWriting() || fileStore.isReading()) {
                    fileStore.state = StoreState.CANCELLED;
                }
            }
        }

        if (null != builder) {
            // Only a builder that is running or pending is cancelled.
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so getStatus reports it
                // throughout the request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");

                // defaults to one day
                final long maxAgeMilliseconds =
                        intent.getLongExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A missing or empty filename ends the request with ERROR_LOADING, and
                // loadPlaylist is never called.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // A file store cancelled while loading is reported too, and that includes a load
                // that ended early in loadPlaylist.
                if (cancelled || ((null != fileStore && fileStore.isCancelled())
                        || (null != builder && builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != playlist) {
                    if (null != playlist) {
                        Intent rintent = new Intent();
                        rintent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        rintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers can
                        // fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        rintent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(rintent);
                    }
                } else {
                    // The status extra carries whatever loadPlaylist stored, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded;
                    // e.g. a two-day-old file under the default limit arrives with STALE.
                    Intent rintent = new Intent();
                    rintent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    rintent.addCategory(Intent.CATEGORY_DEFAULT);
                    rintent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", status.name());
                    rintent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(rintent);
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();
                boolean playlistExpanded = Boolean.FALSE;

                // With no current playlist there is nothing to expand, so the error goes out
                // without a filename or id.
                if (null == currentPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is kept for the error broadcast at the end of this branch.
                final String id = currentPlaylist.id;

                // Each resource id defaults to 0 when its extra is absent.
                final int files_resId
                        = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles_resId
                        = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions_resId
                        = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int track_types_resId
                        = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename
                        = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
                // Saving needs both a non-empty filename and the flag set to true.
                final boolean saveAfterExpanding
                        = !"".equals(filename) && intent.getBooleanExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;

                if (!cancelled) {

                    if (null != currentPlaylist) {
                        Resources resources = getResources();

                        if (null != resources) {
                            // The builder is stored in the field so that a CANCEL can stop it. It
                            // starts from the current playlist's id and title, and the lines below
                            // copy more of its metadata.
                            builder = new PlaylistBuilder(currentPlaylist.id,
                                    currentPlaylist.title);

                            if (null != builder) {
                                // These four arrays are read from resources and passed together to
                                // addTracks.
                                String[] files
                                        = resources.getStringArray(files_resId);
                                String[] titles
                                        = resources.getStringArray(titles_resId);
                                String[] descriptions
                                        = resources.getStringArray(descriptions_resId);
                                String[] track_types
                                        = resources.getStringArray(track_types_resId);

                                builder.timestamp = currentPlaylist.timestamp;
                                builder.owner = currentPlaylist.owner;
                                builder.title = currentPlaylist.subtitle;
                                builder.description = currentPlaylist.description;

                                // addTracks returns the builder, so build is chained straight onto
                                // it.
                                playlist = builder.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                } else {
                    // After a cancel, playlist stays null and the error branch below is skipped.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }

                // The builder is checked after the build, so a cancel that arrived while tracks
                // were being added is still reported.
                if (null != builder && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    playlistExpanded = Boolean.TRUE;

                    if (null != playlist) {
                        Intent rintent = new Intent();
                        rintent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        rintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, so
                        // receivers read the new version.
                        Audio236373_PlaylistManager.currentPlaylist = playlist;
                        rintent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(rintent);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }

                // Only a successful expansion is saved; savePlaylist then moves the status on from
                // EXPANDED to SAVING and then SAVED.
                if (playlistExpanded && saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the shared playlist or the
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = getCurrentPlaylist();
                final String filename
                        = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");

                savePlaylist(playlistToSave, filename);
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while a
        // job is still running in onHandleIntent.
        if (null != intent) {
            final String action = intent.getAction();

            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236373.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (null != fileStore) {
                    fileStore.state = StoreState.CANCELLED;
                }
                if (null != builder) {
                    builder.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels a running builder or
                // store, except a store that is in the middle of a save.
                stopSelf();
            }
        }

        // CANCEL intents are still handed to super and queued; onHandleIntent does nothing with
        // them.
        return super.onStartCommand(intent, flags, startId);
    }
}
