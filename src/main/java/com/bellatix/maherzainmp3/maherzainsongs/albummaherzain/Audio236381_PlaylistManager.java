/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from four string-array resources plus the current playlist's
 * id, title and album fields, and SAVE writes the current playlist to a file. Results go into the
 * static currentPlaylist shared with callers and are announced by broadcasts. Each step records
 * its status both in a volatile field and in private SharedPreferences, which the static helpers
 * read. CANCEL is acted on in onStartCommand on the main thread, so it can flag the store or
 * builder that the worker thread is using.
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

public class Audio236381_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and its callers; it is replaced only after a successful load or
	 * expansion. EXPAND starts from it, so a LOAD or setCurrentPlaylist must come first, otherwise
	 * EXPAND reports ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio236381_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever store or builder is in flight, so a cancel on the main thread can reach it.
	 */
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by CANCEL and never cleared, so it stays true for every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values come only from setStatus
	 * writing name(), so valueOf gets a constant name back.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				)
			);

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	/**
	 * These helpers read the persisted value, so they reflect the last step any instance recorded,
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			return true;
		else
			return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			return true;
		else
			return false;
	}

	public Audio236381_PlaylistManager()
	{
		super("Audio236381_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onHandleIntent takes intents one at a time, so a CANCEL queued behind a long load would
		// wait for it; handling CANCEL here takes effect at once, and the super call still queues
		// it to the no-op branch.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Stopping leads to onDestroy, which cancels a builder that is still running or
				// pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A store that is reading or writing is cancelled unless the status is SAVING, so a save
		// in progress is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	
			if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filePath = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
				// The default of 86,400,000 ms is 24 hours; zero or a negative value turns the age
				// check off in loadPlaylist.
				final long maxStaleAge = intent.getLongExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filePath != null) && (!("".equals(filePath))))
				{
					Playlist playlist = loadPlaylist(filePath, maxStaleAge);
					
					// Cancellation is checked after the load returns: any of the three flags gives
					// CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
					if ((cancelled) || ((loader != null) && (loader.isCancelled()))  || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
					else
					{
						// A null result means loadPlaylist already set STALE, NOT_FOUND or
						// ERROR_LOADING; the NOT_LOADED broadcast passes that status on so
						// receivers can tell the cases apart.
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Updated before sending, so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filePath);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filePath);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
			else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist != null)
				{
					// Captured before building so that cancel and error broadcasts name the source
					// playlist.
					String playlistId = rawPlaylist.id;
		
					final int filesResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFileForSave = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// "".equals(null) is false, so a missing filename still enables the save;
					// savePlaylist then rejects null and reports ERROR_SAVING.
					if (!("".equals(playlistFileForSave)) && (intent.getBooleanExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
						saveAfterExpanding = true;
					
					Playlist curPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
					}
					else
					{
						Playlist playlistForExpansion = rawPlaylist;
						if (playlistForExpansion != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The builder produces a new playlist object: the id and title are
								// passed in, the album fields are copied below, and the tracks
								// come from the four resource arrays.
								expander = new Playlist.PlaylistBuilder(playlistForExpansion.id, playlistForExpansion.title);
								if (expander != null)
								{
									String files[];
									files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									expander.albumName = playlistForExpansion.albumName;
									expander.albumNameId = playlistForExpansion.albumNameId;
									expander.hueRes = playlistForExpansion.hueRes;
									expander.hue = playlistForExpansion.hue;
									
									curPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
		
					// Checked before the result so that a cancel during building gives
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (curPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							if (curPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = curPlaylist;
								broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", curPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							
							// The save runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(curPlaylist, playlistFileForSave);
						}
						else if (!cancelled)
						{
							// If cancelled was already set before building, CANCELLED_EXPANDING
							// was broadcast above, so this branch sends no second report.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String playlistFileForSave = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
				// Saves whatever the shared field holds; a null playlist or filename ends in
				// ERROR_SAVING.
				Playlist curPlaylist = currentPlaylist;
				savePlaylist(curPlaylist, playlistFileForSave);
			}
			else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.action.CANCEL".equals(action))
			{
				// no-OP:  already taken care of in overridden onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filePath, long maxStaleAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFileStore();
		if (loader != null)
		{
			try
			{
				// Taken before load, so time spent loading is not counted in the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filePath);
				// A cancelled load returns null with the status still LOADING; the caller then
				// sees loader.isCancelled and reports CANCELLED_LOADING.
				if (loader.isCancelled())
					;
				else
				{
					playlist = null;
					
					final long age = now - loader.timestamp;
					// With the default 86,400,000 ms, a file stamped 25 hours earlier has an age
					// of 90,000,000 ms, so it is STALE and read is skipped. A timestamp later than
					// now gives a negative age and is also treated as stale.
					if ((maxStaleAge > 0L) && ((age < 0) || (age > maxStaleAge)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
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

	private void savePlaylist(Playlist playlist, String playlistForSave)
	{
		if (playlist != null)
		{
			if ((playlistForSave != null) && (!("".equals(playlistForSave))))
			{
				// Setting SAVING here also covers saves chained from EXPAND, which keeps onDestroy
				// from cancelling this store.
				setStatus(PlaylistStatus.SAVING);
				
				// Replaces loader, so a CANCEL during the save marks this store.
				loader = new Playlist.PlaylistFileStore(playlist);
				if (loader != null)
				{
					try
					{
						loader.save(this, playlistForSave);
						
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", playlistForSave);
						sendBroadcast(broadcastIntent);
						
						// The return skips the error report at the end; every failure, including a
						// null playlist, empty name or IOException, falls through to it.
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}					
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistForSave, null);
	}

	/**
	 * commit() writes synchronously, so a static helper called right after this sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null)
			{
				prefsEd.putString("STATUS", status.name());
				prefsEd.commit();
			}
		}

	}

	/**
	 * Sends the current status with every error. The filename and the playlist id (passed as
	 * albumHueId) are added only when non-null.
	 */
	private void broadcastError(String filePath, String albumHueId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null)
			broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filePath);
		if (albumHueId != null)
			broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", albumHueId);
		
		sendBroadcast(broadcastIntent);
	}
}
