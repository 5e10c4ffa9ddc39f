/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, keeping the
 * result in a static field that other components read. onHandleIntent dispatches on the action.
 * LOAD reads a file through a PlaylistFileStore and checks its age. EXPAND rebuilds the current
 * playlist with tracks from string-array resources through a PlaylistBuilder, and SAVE writes the
 * current playlist back. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, where the static helpers read it, and each outcome goes out as a broadcast.
 * CANCEL is handled in onStartCommand on the main thread, which flags the store and builder the
 * worker may be using.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio236385_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it only on
     * success, and EXPAND and SAVE act on whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; broadcasts report this in-memory copy, while the static helpers read the
     * persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The latest store and builder are kept in fields so that cancellation on the main thread can
     * reach the objects the worker is using.
     */
    private volatile Playlist.PlaylistFileStore store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true here, so after one CANCEL every later LOAD in this instance ends as
     * CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * The status is stored under STATUS_KEY as the enum constant's name().
     */
    public static final String PLAYLIST_PREFS_NAME =
            "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    public static final String ACTION_LOAD = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.action.EXPAND";

    public static final String EXTRA_FILENAME = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT, so receivers must match that category
     * as well as the action.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236385.PlaylistManager.broadcast.ERROR";

    public Audio236385_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio236385_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The store's timestamp is compared with the time taken just before loading, so load time does
     * not count. With maxCacheAge 86400000 and a timestamp 90000000 ms old, cacheAge exceeds the
     * limit, so the status is STALE and null is returned without reading. A future timestamp gives
     * a negative age and is also STALE. A maxCacheAge of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistFileStore();

        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // If the store reports cancelled without throwing, no status is set here and null
                // is returned; the status stays at the caller's LOADING. A failure is ERROR_LOADING.
                if (!store.isCancelled() && !store.isFailed()) {
                    long cacheAge = now - store.timestamp;
                    if (maxCacheAge > 0 &&
                            (cacheAge < 0 || cacheAge > maxCacheAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built from the store only on the fresh path; every other
                        // path returns null.
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored string that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusString = prefs.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. On success the early return keeps the error path from running, and an IOException
     * falls through to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistFileStore(playlist);
            if (store == null) { return; }

            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastSucceeded = new Intent();
                broadcastSucceeded.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcastSucceeded.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastSucceeded.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastSucceeded);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast that
     * follows; receivers that call getStatus therefore see it. Blocking is acceptable because this
     * runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status was set last, so callers call setStatus before this. The filename and
     * id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(ERROR_BROADCAST);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastError.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastError);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here and in isBusySaving, because an expansion can be followed by a
     * save.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancel any store or expansion work that is still running.
     */
    @Override
    public void onDestroy() {
        // The store is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled; a read, or a write in any other state, is.
        if (status != PlaylistStatus.SAVING &&
                store != null && (store.isReading() || store.isWriting())) {
            store.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Deal with incoming intents.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time on its worker thread, so the
        // branches below never overlap each other.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty name shows
                // LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxCacheAge);
                    // This check runs after the load, so a CANCEL that flagged the store mid-load
                    // is reported here. A builder cancelled by an earlier EXPAND in the same
                    // instance also counts.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist with no cancellation means loadPlaylist set STALE,
                        // NOT_FOUND or ERROR_LOADING. That status goes out in EXTRA_STATUS.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastSucceeded = new Intent();
                                broadcastSucceeded.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcastSucceeded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcastSucceeded.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastSucceeded);
                            }
                        } else {
                            Intent broadcastFailed = new Intent();
                            broadcastFailed.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastFailed.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastFailed.putExtra(EXTRA_STATUS, status.name());
                            broadcastFailed.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastFailed);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Without a current playlist, the final else sets ERROR_EXPANDING and broadcasts
                // with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra yields 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test. For example, with the flag true and no
                    // filename extra, saveAfterExpanding becomes true and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // After a CANCEL, playlist becomes null. The !cancelled test on the last
                    // branch below then keeps a second error broadcast from being sent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        String[] trackFiles = null, trackTitles = null,
                                trackTypes = null, trackDescs = null;
                        if (resources != null) {
                            // The builder receives the old playlist's id, title, description,
                            // image URL, author and creation time. Its tracks come only from the
                            // four arrays; the old playlist's tracks are not passed in.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                trackFiles = resources.getStringArray(filesResId);
                                trackTitles = resources.getStringArray(titlesResId);
                                trackDescs = resources.getStringArray(descsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.created = playlist.created;
                                playlist = expander
                                        .addTracks(trackFiles, trackTitles, trackDescs, trackTypes)
                                        .build();
                            } else { playlist = null; }
                        } else { playlist = null; }
                    }

                    // Builder cancellation is checked first, so it wins even if build() still
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) { // Cancelled expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastSucceeded = new Intent();
                            broadcastSucceeded.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastSucceeded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastSucceeded
                                    .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastSucceeded);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist it sets ERROR_SAVING
                // and broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so CANCEL takes effect at once instead
     * of waiting behind queued work. The intent is still passed to super, which queues it for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    // The state field is written directly, so a read or write in progress observes
                    // CANCELLED through isCancelled().
                    store.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancellation checks
                // on the store and builder.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
