/*
 * Runs playlist jobs on the IntentService worker thread. LOAD, EXPAND and SAVE intents are handled
 * one at a time in onHandleIntent. CANCEL is acted on in onStartCommand, on the main thread, so it
 * can flag a job that is already running. Each step records a PlaylistStatus twice: in a volatile
 * field and in private SharedPreferences under "STATUS", which the static getStatus and is*
 * helpers read from any context. A loaded or expanded playlist goes into the static
 * currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there.
 * Outcomes go out as broadcasts with filename, playlist ID or status extras.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.PlaylistBuilder;
import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.PlaylistFileStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the currently selected playlist file.  Note
 * that if more than one instance of this service is running, the status values are not to be
 * relied on.
 */

public class Audio236377_PlaylistManager extends IntentService {

    // ************************** Data fields *******************************************************
    /** The currently-loaded playlist */
    private static Playlist currentPlaylist;
    /** Indicates whether this service has been cancelled */
    private volatile boolean cancelled;
    /** The current playlist file store, if any */
    private volatile PlaylistFileStore playlistStore;
    /** The current playlist expander, if any */
    private volatile PlaylistBuilder playlistExpander;
    /** The status of this service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // **************************** Constructors ****************************************************
    public Audio236377_PlaylistManager() {
        super("Audio236377_PlaylistManager");
    }


    // **************************** Getters *********************************************************
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by every instance and by callers. It stays null until a LOAD or
        // EXPAND succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service and returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager",
                MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }


    // **************************** Setters *********************************************************
    /**
     * Sets the playlist that will be accessed by getCurrentPlaylist().
     * @param value Playlist.
     */
    static void setCurrentPlaylist(Playlist value) {
        // Plain static write with no synchronization; onHandleIntent calls it from the worker
        // thread.
        currentPlaylist = value;
    }


    // ************************* Private methods ****************************************************
    /**
     * Loads a previously-saved playlist per the specified filename.
     * @param filename The name of the file to load.
     * @param maxAgeMillis Maximum age of the playlist in milliseconds, or 0 to disable
     *                     checking for a stale playlist file.
     * @return Playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        playlistStore = new PlaylistFileStore();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null; the caller checks
                // the cancel flags afterwards. A failed one sets ERROR_LOADING.
                if ((!playlistStore.isCancelled()) && (!playlistStore.isFailed())) {
                    long age = now - playlistStore.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before
                    // now, the age exceeds the limit, so the status is STALE and null is returned
                    // without reading. A timestamp in the future gives a negative age, which also
                    // counts as stale. A maxAgeMillis of 0 or less skips the check.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only once the age check has passed.
                        ret = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This must be caught before IOException, its superclass; otherwise a missing file
                // would be reported as ERROR_LOADING instead of NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Saves the specified Playlist to persistent storage using the specified filename.
     * If an error occurs, broadcasts an error.
     * @param playlist Playlist.
     * @param filename Filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Validate inputs.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // The error broadcast carries the filename only when it is non-null; an empty name is
            // still sent as an extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }  // if invalid input

        setStatus(PlaylistStatus.SAVING);
        // Replacing the field points onDestroy and CANCEL at the store for this save.
        playlistStore = new PlaylistFileStore(playlist);
        if (playlistStore == null) {
            return;
        }  // if no store object

        // Attempt to save the playlist.
        try {
            playlistStore.save(this, filename);
            // SAVED is set before the broadcast, so receivers that call getStatus see the final
            // state.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME",
                    filename);
            sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }  // try-catch

    }

    /**
     * Sets the status of this service in a thread-safe fashion (persists it as well).
     * @param value PlaylistStatus.  Must not be null.
     */
    private void setStatus(PlaylistStatus value) {
        // The volatile write makes the status visible to other threads. commit writes the
        // preferences synchronously, so getStatus sees the new value once this returns.
        status = value; // Thread-safe and easy
        SharedPreferences prefs = getSharedPreferences(
                "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     * @param filenameExtra If applicable, the filename for an extra to add.  Currently this
     *                           is for the loading and saving actions only.
     * @param playlistIdExtra If applicable, the ID to add as an extra.  Currently the is for
     *                        the expanding action only.
     */
    private void broadcastError(String filenameExtra, String playlistIdExtra) {
        Intent intent = new Intent();
        intent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is read here, so callers set the error status before calling this
        // method.
        intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS",
                status.name());
        if (filenameExtra != null) {
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME",
                    filenameExtra);
        }
        if (playlistIdExtra != null) {
            intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID",
                    playlistIdExtra);
        }
        sendBroadcast(intent);
    }


    // ************************** Convenience status methods ****************************************
    static boolean isExpanding(ContextWrapper context) {
        // This helper and the next two all read the persisted status through getStatus, not the
        // instance field.
        return (Audio236377_PlaylistManager.getStatus(context) ==
            PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio236377_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio236377_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    // ***************************** lifecycle methods **********************************************
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is still reading or writing is marked CANCELLED unless the status is
        // SAVING, which leaves an in-progress save alone.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
                (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.state = PlaylistFileStore.StoreState.CANCELLED;
        }
        // An expander is cancelled only while it is pending or running.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // LOADING is set first, so isLoadingOrExpanding reports true for the whole load,
                // including an invalid filename.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAge = intent.getLongExtra(
                        "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns. It can come from the service
                    // flag, from the store state set by CANCEL or onDestroy, or from an expander
                    // cancelled earlier in this instance. Any of these overrides the load result.
                    if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled()))
                            || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadBroadcast = new Intent();
                                loadBroadcast.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so receivers can
                                // call getCurrentPlaylist; the status stays FRESH.
                                setCurrentPlaylist(playlist);
                                loadBroadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(loadBroadcast);
                            }
                        } else {
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            String currentStatus = status.name();
                            Intent loadBroadcast = new Intent();
                            loadBroadcast.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadBroadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS",
                                    currentStatus);
                            loadBroadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(loadBroadcast);
                        }
                    }  // if not cancelled
                }  // if - else valid filename
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current. With none, it sets ERROR_EXPANDING
                // and sends an error with no ID extra.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four string-array resource IDs come from the intent and default to 0.
                    int filesResId = intent.getIntExtra(
                            "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean save = false;
                    String filename = intent.getStringExtra(
                            "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    // A CANCEL that arrived before this point ends the job with
                    // CANCELLED_EXPANDING before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field so that CANCEL and onDestroy can
                            // cancel it while addTracks and build run. It is seeded with the
                            // current playlist's id, title and metadata.
                            playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                PlaylistBuilder expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }  // if not cancelled and builder not null
                        }  // if not cancelled and resources not null
                    }  //if - else not cancelled and playlist not null

                    // A cancelled builder takes precedence over any playlist it returned.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandBroadcast = new Intent();
                            expandBroadcast.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later SAVE or EXPAND uses it.
                            setCurrentPlaylist(expandedPlaylist);
                            expandBroadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(expandBroadcast);

                            // Saving happens after the EXPANDED broadcast. savePlaylist then moves
                            // the status on to SAVING, then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }  // if should save.
                        }  // if builder returned a Playlist.
                    } else if (!cancelled) {
                        // A null result without cancellation is treated as a failed expansion.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is handled in onStartCommand().
            }  // if - else valid action
        }  // if intent not null
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start request, before the intent is queued. That
        // lets CANCEL reach a job that onHandleIntent is still running.
        if ( (intent != null) && (intent.getAction() != null)) {
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236377.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                // The flag, the store state and the expander cancel are the three signals that the
                // LOAD and EXPAND branches check.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = PlaylistFileStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }  // if intent not null and intent has an action
        // The superclass call queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
