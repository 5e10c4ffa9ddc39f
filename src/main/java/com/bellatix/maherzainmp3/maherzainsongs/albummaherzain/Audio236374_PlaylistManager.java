/*
 * Runs playlist work as a queued background service where each intent names one action: load a
 * playlist from a stored file, expand the current playlist with tracks from string-array
 * resources, save it, or cancel. Results leave in three ways: a static current playlist shared
 * across the process, a status name kept in private SharedPreferences that other components poll
 * through getStatus and the is... helpers, and broadcasts that name the outcome with file name or
 * playlist ID extras. Load, expand and save run one at a time on the service's worker thread,
 * while a cancel is caught in onStartCommand on the main thread, which flags the running file
 * store and builder. Expanding needs a current playlist, set by an earlier load or by
 * setCurrentPlaylist.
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

public class Audio236374_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Latest status, mirrored into preferences by setStatus; broadcasts copy its name into their
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The builder, file store and flag are volatile because onHandleIntent assigns them on the
     * worker thread while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistFileStore fileStore;
    /**
     * Set by a CANCEL intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    public Audio236374_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio236374_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the stored copy loads without failure or cancellation and is
     * fresh; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING. A
     * maxAgeMillis of zero or less turns the age test off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                // Time is taken before loading, so the load's own duration does not count toward
                // the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                fileStore.load(this, fileName);
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    // A stored copy older than maxAgeMillis (or dated in the future) is stale
                    long fileAge = currentTimeMillis - fileStore.timestamp;
                    // Example: with the default one-day limit of 86,400,000 ms, a copy saved
                    // 90,000,000 ms ago is STALE and null is returned without reading it.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileStore.isFailed()) {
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
     * Reads the same preferences file and key that setStatus writes, so any context can poll
     * progress; UNKNOWN is returned when nothing is stored yet. valueOf throws if the stored text
     * is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            stat = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips the store and ends in ERROR_SAVING with an
     * ERROR broadcast, as does an IOException; success sets SAVED and broadcasts PLAYLIST_SAVED
     * with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean success = false;
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            // The SAVE action sets SAVING too; setting it here covers the save that follows an
            // expansion.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastSaved = new Intent();
                    broadcastSaved.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaved.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastSaved);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so the stored status is in place before the broadcast that
     * follows, and a receiver calling getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(
                    "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager",
                    Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast always carries the current status name; file name and playlist ID are
     * added only when not null, so receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
        {
            broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Checks the stored status rather than the field, so it works from contexts other than this
     * service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked cancelled unless a save is under way, so a save is
        // left to finish; a pending or running builder is cancelled.
        if (status != PlaylistStatus.SAVING &&
                fileStore != null && (fileStore.isReading() || fileStore.isWriting()))
        {
            fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning()))
        {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist = null;
                String fileName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
                // The default limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (fileName != null && !"".equals(fileName))
                {
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is tested before the null result because a cancelled load also
                    // returns null; the builder test also catches a builder cancelled during an
                    // earlier expansion.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, (String)null);
                    }
                    else if (loadedPlaylist == null)
                    {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra lets
                        // receivers tell which.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent broadcastLoaded = new Intent();
                            broadcastLoaded.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = loadedPlaylist;
                            broadcastLoaded.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastLoaded);
                        }
                    }
                }
                else
                {
                    // A null or empty file name fails at once without touching the file store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, (String)null);
                }
            }

            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Kept in a local, so a setCurrentPlaylist call during the build does not change
                // the playlist being expanded.
                final Playlist preExpansionPlaylist = currentPlaylist;
                String preExpPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (preExpansionPlaylist != null)
                {
                    preExpPlaylistId = preExpansionPlaylist.id;
                    // The four resource IDs default to 0 when absent.
                    int audioFilesRes = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", 0);
                    int audioTitlesRes = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int audioDescsRes = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int audioTypesRes = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a name that is not empty; a missing name passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(fileName) &&
                            intent.getBooleanExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, preExpansionPlaylist.id);
                    }
                    else if (preExpansionPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder takes the ID and title here; the other metadata is
                            // copied below.
                            builder = new Playlist.PlaylistBuilder(preExpansionPlaylist.id, preExpansionPlaylist.title);
                            if (builder != null)
                            {
                                String[] files  = null;
                                String[] titles = null;
                                String[] desc   = null;
                                String[] types  = null;

                                files  = resources.getStringArray(audioFilesRes);
                                titles = resources.getStringArray(audioTitlesRes);
                                desc   = resources.getStringArray(audioDescsRes);
                                types  = resources.getStringArray(audioTypesRes);

                                builder.description = preExpansionPlaylist.description;
                                builder.imageUrl = preExpansionPlaylist.imageUrl;
                                builder.author = preExpansionPlaylist.author;
                                builder.copyright = preExpansionPlaylist.copyright;
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, types.
                                expandedPlaylist = builder.addTracks(files, titles, desc, types).build();
                            }
                        }
                    }
                    // Checked first, since a cancel arriving during the build cancels the builder
                    // and must be reported as CANCELLED_EXPANDING, not as a result.
                    if ((builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, preExpPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // The shared playlist is replaced before PLAYLIST_EXPANDED is sent, and
                        // the save runs after it, so receivers get EXPANDED before SAVED.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            // Publish the expanded playlist and broadcast its ID
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastExpanded.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastExpanded);

                        }
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, preExpPlaylistId);
                    }
                }
                else
                {
                    // No current playlist to expand; the broadcast carries a null ID, so no
                    // PLAYLIST_ID extra is added.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, preExpPlaylistId);
                }
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
                // A null current playlist makes savePlaylist end in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236374.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (fileStore != null) fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
            if (builder != null) builder.cancel();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
