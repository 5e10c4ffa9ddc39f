/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves it back. Each job is started by an intent action and runs one at a time on
 * the service's worker thread. Results go out as broadcasts, and a loaded or expanded playlist is
 * kept in a static field that receivers read through getCurrentPlaylist. Each step records a
 * status both in a field and in private shared preferences, so readStatus and the isLoading,
 * isSaving and isExpanding helpers can poll progress from any context. A CANCEL intent is caught
 * in onStartCommand before it is queued, and it flags the running loader and builder.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio236375_PlaylistManager extends IntentService
{
    // Ivars :
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; holds the builder of the latest expansion.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Store used by the latest load or save; onStartCommand and onDestroy mark it CANCELLED from
     * the main thread.
     */
    private volatile Playlist.PlaylistFileStore loader;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND handlers. It is not cleared
     * anywhere in this class, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // Constructors :
    public Audio236375_PlaylistManager()
    {
        // The name is given to IntentService, which uses it for its worker thread.
        super("Audio236375_PlaylistManager");
    }


    // Methods :
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the file loaded and is fresh enough. Every other
     * outcome returns null, with the reason left in status: NOT_FOUND, STALE or ERROR_LOADING, or
     * unchanged on a plain cancel. A maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileStore();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not count against the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (loader.isCancelled() || loader.isFailed())
                {
                    // Cancelled or failed : nothing to return; a failure is an error :
                    if (loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long age = now - loader.timestamp;
                    // A negative age means the file's timestamp is ahead of the clock, which also
                    // counts as stale. Example: with the one-day default of 86,400,000 ms, a file
                    // stamped 25 hours ago has an age of 90,000,000 and is reported STALE without
                    // being read.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        // Exists but stale :
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only the fresh case actually reads the contents.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // No matching file :
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, so the preference file name and the STATUS key
     * must match those in setStatus. With no stored value the result is UNKNOWN, and the stored
     * text must be a PlaylistStatus constant name for valueOf to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper activity)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. Otherwise, or if save throws, status
     * becomes ERROR_SAVING and an error broadcast carries the file name. On success it sends
     * PLAYLIST_SAVED with the file name and returns early to skip the error path.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName)
    {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFileStore(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", playlistFileName);
                    sendBroadcast(broadcast);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    // Utility method to record status for long running job - updated as task progresses :
    private void setStatus(PlaylistStatus s)
    {
        // The field is set first so that a later broadcastError reports this status even when
        // preferences are unavailable.
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", s.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns; every caller runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers must set the status
     * first. The file name and playlist id extras are added only when not null.
     */
    private void broadcastError(String playlistFileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null)
        {
            broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper activity)
    {
        return Audio236375_PlaylistManager.readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper activity)
    {
        // LOADING and EXPANDING both count as loading.
        PlaylistStatus oldStatus = readStatus(activity);
        return (oldStatus == PlaylistStatus.LOADING || oldStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper activity)
    {
        // SAVING and EXPANDING both count as saving.
        PlaylistStatus oldStatus = readStatus(activity);
        return (oldStatus == PlaylistStatus.SAVING || oldStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A save in progress is left alone: the loader is marked cancelled only when the status is not
     * SAVING. A pending or running expansion is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any pending ops :
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isReading() || loader.isWriting()))
            {
                loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so LOAD, EXPAND and SAVE
     * never overlap. A CANCEL intent arrives here only after onStartCommand has already acted on
     * it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
                // The age limit defaults to one day: 60 × 60 × 24 × 1000 = 86,400,000 ms.
                final long maxFileAge = intent.getLongExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 24 * 1000L);
                if (playlistFileName != null && !"".equals(playlistFileName))
                {
                    Playlist playlist = loadPlaylist(playlistFileName, maxFileAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded and not made current.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast so that receivers
                            // can fetch it through getCurrentPlaylist.
                            Audio236375_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // A null result without a cancel sends the status left by loadPlaylist, so
                        // receivers can tell why nothing loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", playlistFileName);
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // A missing or empty file name is reported as an error rather than as
                    // not-loaded.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist, so a LOAD must have succeeded or a
                // playlist been set first. Without one, the status becomes ERROR_EXPANDING and the
                // error broadcast has no id.
                Playlist playlist = Audio236375_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    // Resource ids of the string arrays the playlist is expanded from :
                    int songFileNamesResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", 0);
                    int songTitlesResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int songDescriptionsResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int songTrackTypesResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpand = false;
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!("").equals(saveFileName))
                    {
                        saveAfterExpand = intent.getBooleanExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expanded;
                    // A cancel received before expansion starts skips building entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                // Each id defaults to 0 when its extra is missing, and 0 is not a
                                // valid resource id, so all four extras must name string-array
                                // resources.
                                String[] songFileNames = res.getStringArray(songFileNamesResId);
                                String[] songTitles = res.getStringArray(songTitlesResId);
                                String[] songDescriptions = res.getStringArray(songDescriptionsResId);
                                String[] trackTypeNames = res.getStringArray(songTrackTypesResId);
                                // Metadata is carried over from the current playlist; only the
                                // tracks come from the resource arrays.
                                expander.description = playlist.description;
                                expander.location = playlist.location;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                expanded = expander.addTracks(songFileNames, songTitles, songDescriptions, trackTypeNames).build();
                            }
                            else
                            {
                                expanded = null;
                            }
                        }
                        else
                        {
                            expanded = null;
                        }
                    }
                    else
                    {
                        expanded = null;
                    }
                    // A cancel during building wins over any result, so a built playlist is
                    // dropped.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before broadcasting, as in LOAD.
                            Audio236375_PlaylistManager.setCurrentPlaylist(expanded);
                            broadcast.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so the stored status moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                        {
                            savePlaylist(expanded, saveFileName);
                        }
                    }
                    else if (!cancelled)
                    {
                        // Reached only when not cancelled, so the early-cancel branch above does
                        // not send a second error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio236375_PlaylistManager.getCurrentPlaylist(), playlistFileName);
            }
            else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand :
            }
        }
    }

    /**
     * Runs on the main thread for each start, before the intent is queued, so a CANCEL can flag
     * the loader and builder while the worker is still busy with an earlier intent. The CANCEL
     * intent is still passed to super and queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Inspect for cancel if appropriate :
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236375.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
