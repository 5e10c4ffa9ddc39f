/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, sharing one
 * static playlist and reporting each result by broadcast with CATEGORY_DEFAULT. Every step records
 * a PlaylistStatus both in memory and in private SharedPreferences, so other components can call
 * readStatus, isLoading, isSaving or isExpanding without binding to the service. A load checks the
 * stored file's timestamp against a maximum age before reading it. An expand rebuilds the current
 * playlist from four string array resources, keeps its playback state and can save afterwards.
 * Cancel intents are handled in onStartCommand on the main thread, which flags the file store and
 * builder so the worker can detect the cancel after its work finishes.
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

public class Audio236378_PlaylistManager extends IntentService
{
	/**
	 * Private action names that onHandleIntent dispatches on; ACTION_CANCEL does its work in
	 * onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.action.CANCEL";
	
    // Broadcast actions
    public static final String PLAYLIST_NOT_LOADED = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * PLAYLIST_NOT_LOADED carries EXTRA_STATUS, which is NOT_FOUND, STALE or ERROR_LOADING as set
     * by loadPlaylist; cancels and bad arguments go out as ERROR instead.
     */
    public static final String PLAYLIST_LOADED = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager.broadcast.ERROR";
    
    // Broadcast extras
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS";
    
    // 24 hours
    public static final long DEFAULT_MAX_AGE = 1000L * 60L * 60L * 24L;
    
    // Playlist management state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets cancel state on these from the main thread while
     * onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistBuilder builder;
    
    
    /**
     * Status is persisted under this name so it can be read through any ContextWrapper, even when
     * no service instance exists.
     */
    private static final String SHARED_PREFS_NAME = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236378.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE act on whatever the last
     * successful load, expand or setPlaylist left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and never cleared here, so every later LOAD or EXPAND on this
     * instance takes its cancel branch.
     */
    private volatile boolean cancelRequested;
    
    
	public Audio236378_PlaylistManager()
	{
		super("Audio236378_PlaylistManager");
	}
	
    
    /**
     * @return the current playlist
     */
    static Playlist getPlaylist()
    {
    	// Null until a load, expand or setPlaylist has stored one.
    	return currentPlaylist;
    }


    /**
     * Load a playlist from disk
     * @param fileName The filename to load from
     * @param maxAge The permitted age
     */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		// Stays null on every path except a fresh read; the status set here tells the caller why.
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistFileStore();
		
		if (null == fileStore)
		{
			return null;
		}
		else
		{
			try
			{
				// Captured before loading, so time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				fileStore.load(this, fileName);
				// A cancelled or failed store yields null; a failure sets ERROR_LOADING, a cancel
				// leaves the status as the caller set it.
				if (fileStore.isCancelled() || fileStore.isFailed())
				{
					if (fileStore.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example with the 24 hour default of 86,400,000 ms: a file stamped 25 hours
					// ago has an age of 90,000,000, so it is STALE. A maxAge of 0 or less turns
					// the check off, and a negative age (timestamp in the future) also counts as
					// stale.
					long age = now - fileStore.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						// Stale.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Must come before the IOException catch, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	/**
	 * Load status from persistence
	 * @return the persisted status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus persisted = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREFS_STATUS))
		{
			String temp = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// setStatus always stores name(), so this round-trips; a string that matches no
			// constant would make valueOf throw IllegalArgumentException.
			persisted = PlaylistStatus.valueOf(temp);
		}
		
		return persisted;
	}


	/**
	 * Set the current playlist
	 * @param playlist
	 */
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty name falls through to ERROR_SAVING and an error
		// broadcast.
		if (null != playlist && null != fileName && !"".equals(fileName))
		{
			// Set before the store is created, so onDestroy sees SAVING and does not cancel the
			// store in the middle of a write.
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistFileStore(playlist);
			if (null == fileStore)
			{
				return;
			}
			try
			{
				fileStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                
                // Alert the UI.
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
                // Returns so the failure steps below run only when the save threw or the arguments
                // were rejected.
                return;
			}
			catch (IOException ioe)
	        {
				ioe.printStackTrace();
	        }
		}
		// Save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
    

	/**
	 * Persist status
	 * @param s the new status
	 */
	private void setStatus(PlaylistStatus s)
	{
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		status = s;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Post error broadcast
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError(String fileName, String playlistId)
	{
        // Uses the in-memory status, so each caller sets the error status first; null file names
        // and IDs are simply left out.
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName)
        	intent.putExtra(EXTRA_FILENAME, fileName);
        if (null != playlistId)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
	}

	
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted value, not the instance field, so it works without a reference to
		// the service.
		return (readStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	
	/**
	 * Whether a load or an expand is in progress.
	 * @param context
	 * @return
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading because expansion replaces the current playlist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand may save when it finishes.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public void onDestroy()
	{
		// While saving, a running store is left alone so the file is not left half-written;
		// otherwise an active read or write is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileStore != null && (fileStore.isReading() || fileStore.isWriting()))
			{
				fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent carries no action and is ignored.
		if (null == intent)
			return;
		
		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
        	// LOADING is persisted before the file name is checked, so a bad request briefly shows
        	// as loading.
        	setStatus(PlaylistStatus.LOADING);
        	
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to DEFAULT_MAX_AGE; passing 0 disables the age check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

			if (null == fileName || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else
			{
				// Load from disk
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				
				// Checked after the load because cancellation only sets flags. The builder
				// survives from an earlier EXPAND on this instance, so a cancelled expand also
				// makes this load report cancelled.
				if (cancelRequested
						|| (fileStore != null && fileStore.isCancelled())
						|| (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (null == playlist)
				{
					Intent notification = new Intent();
					notification.setAction(PLAYLIST_NOT_LOADED);
					notification.addCategory(Intent.CATEGORY_DEFAULT);
					notification.putExtra(EXTRA_STATUS, status.name());
					notification.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(notification);
				}
				else
				{
					if (null != playlist)
					{
						Intent notification = new Intent();
						notification.setAction(PLAYLIST_LOADED);
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getPlaylist see the
						// new playlist; the status stays FRESH.
						setPlaylist(playlist);
						notification.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(notification);
					}
				}
			}
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
			// Takes a local copy of the static reference so the whole expansion works on one
			// playlist.
			Playlist playlistRef = currentPlaylist;
			if (null == playlistRef)
			{
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				String playlistId = playlistRef.id;

				/*
				 * String array resources the playlist is expanded from.
				 */
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file name is null, which passes this test; savePlaylist then rejects
				// it with ERROR_SAVING.
				boolean saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						&& !"".equals(fileName);

				Playlist playlist = null;
				// Cancel is checked once before building; playlist stays null, so the branches
				// below send no second broadcast.
				if (cancelRequested)
				{
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistRef.id);
				}
				else if (null == playlistRef)
				{
					// playlist was not provided to us.
				}
				else
				{
					Resources res = getResources();
					if (null != res)
					{
						builder = new Playlist.PlaylistBuilder(playlistRef.id, playlistRef.title);
						if (null != builder)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Carry over state from the current playlist
							builder.createdAt = playlistRef.createdAt;
							builder.playbackPosition = playlistRef.playbackPosition;
							builder.selectedTrack = playlistRef.selectedTrack;
							builder.playbackState = playlistRef.playbackState;

							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during the build wins, even if build returned a playlist, so nothing is
				// stored, broadcast or saved.
				if (null != builder && builder.isCancelled())
				{
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					// don't save or broadcast
				}
				else if (null != playlist)
				{
		            setStatus(PlaylistStatus.EXPANDED);
					Intent notification = new Intent();
					notification.setAction(PLAYLIST_EXPANDED);
					notification.addCategory(Intent.CATEGORY_DEFAULT);
					setPlaylist(playlist);
					notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(notification);

					if (saveAfter)
					{
						// Moves the status on to SAVING and then SAVED or ERROR_SAVING, after
						// EXPANDED has already been broadcast.
						savePlaylist(playlist, fileName);
					}
				}
				else if (!cancelRequested)
				{
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static playlist holds; if it is null the request ends as
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
        }
        else if (ACTION_CANCEL.equals(action))
        {
        	// Handled in onStartCommand
        }
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier request.
			if (ACTION_CANCEL.equals(action))
			{
				// Stop any work in progress and stop the service
				cancelRequested = true;
				if (null != fileStore)
					fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
				if (null != builder)
					builder.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
