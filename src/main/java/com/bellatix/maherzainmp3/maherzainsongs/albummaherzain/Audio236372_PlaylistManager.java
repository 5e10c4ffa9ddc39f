/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome by broadcast. LOAD reads a cached playlist file and checks
 * its age. EXPAND rebuilds the shared current playlist from string-array resources and can chain
 * into a save. SAVE writes the current playlist to a named file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static helpers. CANCEL is acted on in onStartCommand, on another thread, so the
 * fields it touches are volatile.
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

public class Audio236372_PlaylistManager extends IntentService
{

    public static final String ACTION_CANCEL = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.action.SAVE";
    /**
     * Playlist shared through the static accessors; a successful load or expand replaces it, and
     * SAVE and EXPAND read it.
     */
    private static Playlist current;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String STATE_BROADCAST_ACTION_ERROR = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.broadcast.ERROR";
    public static final String STATE_BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String STATE_BROADCAST_ACTION_PLAYLIST_LOADED = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String STATE_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String STATE_BROADCAST_ACTION_PLAYLIST_SAVED = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Name of the SharedPreferences file that keeps the last status under the key STATUS.
     */
    private static final String USER_PREFS = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236372.PlaylistManager";
    /**
     * Set by a CANCEL intent and never cleared for the lifetime of this instance; LOAD and EXPAND
     * both check it.
     */
    private volatile boolean cancelled;
    /**
     * The store and builder in use are kept here so onStartCommand and onDestroy can cancel them
     * from another thread.
     */
    private volatile com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.PlaylistFileStore fileStore;
    private volatile com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status;

    public Audio236372_PlaylistManager()
    {
        super("Audio236372_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the persisted value keeps whatever was last
        // written until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return current;
    }

    /**
     * Returns a playlist only when the file loaded and is within its lifetime. Otherwise it
     * returns null and leaves the reason in status. A cancelled load sets no status here, and the
     * caller detects it.
     */
    private Playlist loadPlaylist(String filename, long cacheLifetime)
    {
        Playlist playlist;

        playlist = null;
        fileStore = new com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.PlaylistFileStore();
        if (fileStore != null)
        {
            try
            {
                // Taken before load, so the time spent reading counts toward the file's age.
                long currentTime = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.isFailed())
                {
                    // Example: now 10,000 and a file timestamp of 4,000 give an age of 6,000; with
                    // a lifetime of 5,000 the file is STALE and null is returned.
                    long cachedTime = currentTime - fileStore.timestamp;
                    // A positive lifetime rejects cached files that are too old or from the future
                    if (cacheLifetime > 0L && (cachedTime < 0L || cachedTime > cacheLifetime))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (fileStore.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException notFoundException)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus;

        playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        current = playlist;
    }

    /**
     * On success, broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileStore lets onStartCommand and onDestroy reach the store that is doing
            // the write.
            fileStore = new com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.PlaylistFileStore(playlist);
            if (fileStore == null)
                return;
            try
            {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(STATE_BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus sees the new status before any broadcast that
     * follows this call.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences settings = getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must set the failing status first. The filename
     * and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(STATE_BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Marks an active read or write as cancelled, except while saving, and cancels a running or
     * pending builder before the service goes away.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isReading() || fileStore.isWriting()))
            fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the max age defaults to a built-in millisecond value; a
            // value of 0 or less disables the age check in loadPlaylist.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes precedence over the load result, so a playlist read just
                // before a cancel is discarded.
                if (cancelled || fileStore != null && fileStore.isCancelled() || builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if (playlist == null)
                {
                    // A null result without a cancel carries the status loadPlaylist set, such as
                    // STALE or NOT_FOUND, so receivers can tell the cases apart.
                    Intent broadcast = new Intent();
                    broadcast.setAction(STATE_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(STATE_BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast goes out, so receivers can fetch it through
                    // getCurrentPlaylist.
                    current = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            }
        } else
        if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot, so a concurrent setCurrentPlaylist cannot change which playlist is
            // expanded partway through.
            Playlist currentPlaylist = current;
            if (currentPlaylist != null)
            {
                String playlistId = currentPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty. A null filename still
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else
                if (currentPlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        builder = new com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (builder != null)
                        {
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descriptionsResId);
                            String types[] = res.getStringArray(trackTypesResId);
                            // The rebuilt playlist keeps the current playlist's options, flags,
                            // sort order and limit; only its tracks come from the four resource
                            // arrays.
                            builder.options = currentPlaylist.options;
                            builder.flags = currentPlaylist.flags;
                            builder.sortOrder = currentPlaylist.sortOrder;
                            builder.limit = currentPlaylist.limit;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A builder cancelled mid-build takes precedence over any playlist it returned.
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(STATE_BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, and
                        // the optional save runs only after that broadcast.
                        current = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else if (!cancelled)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if (ACTION_SAVE.equals(action))
        {
            // Writes whatever playlist is current at this moment. A null playlist leads
            // savePlaylist to set ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(current, intent.getStringExtra(EXTRA_FILENAME));
        } else
        if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL take
     * effect while a load or expand is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (fileStore != null)
                    fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
