/*
 * Runs as a background IntentService that loads, expands and saves one shared playlist on its
 * worker thread, and reports each outcome by broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL
 * actions. A successful LOAD or EXPAND stores its result in the static currentPlaylist, and EXPAND
 * and SAVE read from that field, so they depend on an earlier LOAD or setCurrentPlaylist. Each
 * setStatus call also writes the status into private SharedPreferences, which lets the static
 * isLoading, isSaving and isExpanding checks read progress from outside the service. CANCEL is
 * acted on in onStartCommand, which flags the service and cancels the current file store or
 * builder.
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

public class Audio236382_PlaylistManager extends IntentService {
    /**
     * Action, broadcast and preference names are all built from this prefix, so senders and
     * receivers must use these exact strings.
     */
    private static final String PACKAGE_NAME = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236382";
    private static final String SHORT_NAME = "PlaylistManager";

    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + SHORT_NAME + ".action.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + "." + SHORT_NAME + ".broadcast.";
    // Extras use the package name without the class prefix
    private static final String EXTRA_PREFIX = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain." + SHORT_NAME + ".extra.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * The preference file holds a single key, STATUS_CHECK_STATUS, whose value is the name of a
     * PlaylistStatus constant written by setStatus.
     */
    private static final String STATUS_CHECK_PREFERENCES = PACKAGE_NAME + "." + SHORT_NAME;
    private static final String STATUS_CHECK_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The backing field is static, so the playlist outlives any one service instance and is shared
     * with every caller of these accessors.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save of the new playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preference key has never been written. The stored string goes
     * through valueOf, so it must exactly match a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(STATUS_CHECK_PREFERENCES, Context.MODE_PRIVATE);

        if ((settings != null) && settings.contains(STATUS_CHECK_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_CHECK_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand writes cancelled and cancels loader or
     * expander from the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileStore loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile boolean cancelled = false;

    public Audio236382_PlaylistManager() {
        super("Audio236382_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is reading or writing is cancelled by setting its state directly, unless
        // the status is SAVING, in which case a write in progress is left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing is done.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 24*60*60*1000 = 86,400,000 ms, which is one day. Zero or
            // a negative value turns off the age check in loadPlaylist.
            long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            if ((filename != null) && !"".equals(filename)) {
                Playlist playlist = this.loadPlaylist(filename, maxAgeMilisecs);

                // The result is published only when none of the three cancel signals is set.
                // Otherwise the status becomes CANCELLED_LOADING even if a playlist was read.
                if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is assigned before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader was cancelled.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            } else {
                // A missing or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from whatever playlist is currently shared. If none has been loaded
            // or set, the result is ERROR_EXPANDING with no id.
            Playlist playlist = currentPlaylist;

            if (playlist != null) {
                String playlistId = playlist.id;
                Playlist newPlaylist = null;
                // Each resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so the caller must
                // supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;

                // The save flag is read unless the filename is empty. A null filename still passes
                // this check, and savePlaylist then rejects it and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // If a CANCEL arrived before this point, the builder is never created and the
                // cancellation is reported here.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                } else {
                    Resources resources = this.getResources();

                    if (resources != null) {
                        // The builder is created with the playlist's id and title. The lines below
                        // copy the remaining metadata so the expanded playlist keeps it, and the
                        // tracks come from four parallel string arrays.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                        if (this.expander != null) {
                            String[] listFiles = resources.getStringArray(filesResId);
                            String[] listTitles = resources.getStringArray(titlesResId);
                            String[] listDescriptions = resources.getStringArray(descriptionResId);
                            String[] listTrackTypes = resources.getStringArray(trackTypeResId);
                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            this.expander.artwork = playlist.artwork;

                            newPlaylist = this.expander.addTracks(listFiles, listTitles, listDescriptions, listTrackTypes).build();
                        }
                    }
                }

                // A builder cancelled during addTracks or build takes priority over any result. In
                // the last branch, the !cancelled check avoids a second error broadcast when the
                // early-cancel path above has already sent one.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(newPlaylist, filename);
                    }
                } else if (!this.cancelled) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);

            // SAVE writes whatever playlist is currently shared. A null playlist or an empty
            // filename ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL can
            // stop a LOAD or EXPAND that is still running on the worker. The super call still
            // queues the CANCEL intent, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFileStore();
        if (loader != null) {
            try {
                // The current time is taken before loading, and the file's timestamp is compared
                // against it. For example, with a maximum age of 86,400,000 ms and a timestamp
                // 90,000,000 ms old, the age exceeds the maximum, so the status becomes STALE and
                // the file is not read. A timestamp in the future gives a negative age, which is
                // also treated as stale.
                long now = System.currentTimeMillis();

                loader.load(this, playlistFilename);
                // A store that was cancelled but did not fail sets no new status, so the status
                // stays LOADING and null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    if (maxAgeMilisecs <= 0) {
                        playlist = loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        if ((age < 0) || (age > maxAgeMilisecs)) {
                            playlist = null;
                            this.setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.read(this);
                            this.setStatus(PlaylistStatus.FRESH);
                        }
                    }
                } else if (loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                playlist = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is replaced with a store that writes this playlist. Setting the status to
            // SAVING first is what keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistFileStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // This is reached when the arguments are invalid or the save threw an exception. A
        // successful save returns earlier.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(playlistFilename, null);
    }

    /**
     * The status is written with commit(), which is synchronous, so readStatus in another
     * component sees the new value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = this.getSharedPreferences(STATUS_CHECK_PREFERENCES, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(STATUS_CHECK_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always sent. The filename and id extras are added only when they
     * are non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcast);
    }
}
