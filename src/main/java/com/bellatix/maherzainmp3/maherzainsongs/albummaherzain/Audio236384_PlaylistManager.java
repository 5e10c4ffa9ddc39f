/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome by broadcast, and records its progress as a status in SharedPreferences that other
 * components read through the static query methods. Cancel intents are handled at once in
 * onStartCommand on the main thread, which flags the service and cancels the active file store or
 * builder, while onHandleIntent serves load, expand and save intents one at a time. The loaded or
 * expanded playlist sits in a static field shared across instances. Expand starts from that field,
 * so it needs an earlier load or setCurrentPlaylist call, and save writes whatever the field
 * holds.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio236384_PlaylistManager extends IntentService {
	/**
	 * File store of the latest load or save. It is volatile because onStartCommand and onDestroy
	 * read it on the main thread while onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore		loader;
	/**
	 * Builder of the latest expand, kept so a cancel arriving mid-build can reach it.
	 */
	private volatile Playlist.PlaylistBuilder		expander;
	/**
	 * In-memory copy of the last status passed to setStatus, used as EXTRA_STATUS in the
	 * not-loaded and error broadcasts.
	 */
	private volatile PlaylistStatus			status	= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and not reset anywhere here, so later load and expand requests on the
	 * same instance take their cancelled paths.
	 */
	private volatile boolean				cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is visible to callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist					currentPlaylist;
	public static final String				ACTION_CANCEL							= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.action.CANCEL";
	public static final String				ACTION_EXPAND							= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.action.EXPAND";
	public static final String				ACTION_LOAD								= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.action.LOAD";
	public static final String				ACTION_SAVE 							= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.action.SAVE";
	public static final String				BROADCAST_PLAYLIST_EXPANDED				= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String				BROADCAST_PLAYLIST_LOADED				= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String				BROADCAST_PLAYLIST_NOT_LOADED			= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String				BROADCAST_PLAYLIST_SAVED				= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String				BROADCAST_ERROR 						= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager.broadcast.ERROR";
	public static final String				EXTRA_FILES_RES_ID						= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID";
	public static final String				EXTRA_TITLES_RES_ID						= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID";
	public static final String				EXTRA_DESCRIPTIONS_RES_ID				= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String				EXTRA_TRACK_TYPES_RES_ID				= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String				EXTRA_FILENAME							= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME";
	public static final String				EXTRA_PLAYLIST_ID						= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID";
	public static final String				EXTRA_STATUS							= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS";
	public static final String				EXTRA_MAX_AGE_MILLISECS					= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String				EXTRA_SAVE_AFTER_EXPANDING				= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24*60*60*1000 = 86,400,000, which still fits in int arithmetic before widening to long.
	 */
	public static final long				DEFAULT_FRESHNESS						= 24 * 60 * 60 * 1000; 	// 24 hours in milliseconds
	private static final String				PREFERENCES_NAME						= "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236384.PlaylistManager";
	private static final String				PREF_STATUS 							= "STATUS";

	/**
	 * Reads the persisted status and returns UNKNOWN when none has been stored. A stored string
	 * that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus 	result 	= PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null
				&&
				prefs.contains(PREF_STATUS)) {			
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These queries read the persisted status, which survives the service stopping, so they report
	 * the last status written rather than whether a worker is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean isExpanding = (status == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING
				||
				status == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING
				||
				status == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist list) {
		Audio236384_PlaylistManager.currentPlaylist = list;
	}

	public Audio236384_PlaylistManager() {
		super("Audio236384_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = ((intent != null) ? intent.getAction() : null);
		if(intent != null 
				&&
				ACTION_CANCEL.equals(action)) {
			this.cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Every intent, cancel included, is still queued for onHandleIntent, which ignores
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while an unfinished read or write of a load and an
		// unfinished build are cancelled.
		if(status != PlaylistStatus.SAVING
				&&
				loader != null
				&&
				(loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
		}
		if(expander != null
				&&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = ((intent != null) ? intent.getAction() : null);
		if(intent != null) {
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String 		filename 	= intent.getStringExtra(EXTRA_FILENAME);
				// A maxAge of zero or less turns off the freshness check in loadPlaylist.
				long 		maxAge		= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FRESHNESS);
				if(filename != null
						&&
						!"".equals(filename)) {
					Playlist 	playlist 	= loadPlaylist(filename, maxAge);
					// A cancel that arrives during loading discards even a successfully read
					// playlist and reports CANCELLED_LOADING.
					if(!this.cancelled
							&&
							(loader == null || !loader.isCancelled())
							&&
							(expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent loadedBroadcastIntent = new Intent();
								loadedBroadcastIntent.setAction(Audio236384_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedBroadcastIntent);
							}
						} else {
							// A null playlist means loadPlaylist recorded why, for example
							// NOT_FOUND or STALE, and receivers get that reason in EXTRA_STATUS.
							Intent notLoadedBroadcastIntent = new Intent();
							notLoadedBroadcastIntent.setAction(Audio236384_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedBroadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a loading error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentList = getCurrentPlaylist();
				if(currentList != null) {
					String id = currentList.id;
					// All four resource ids must be supplied, because each one is passed straight
					// to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is not empty. A
					// null filename passes this test, so with the flag set, savePlaylist rejects
					// it and broadcasts ERROR_SAVING.
					boolean save = ("".equals(filename))
							? false
									: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							Playlist playlist = null;
							// This covers a cancel received before this intent was dequeued.
							if(this.cancelled) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, currentList.id);
							} else if(currentList != null) {
								Resources resources = getResources();
								if(resources != null) {
									// The builder starts from the current list's id and title,
									// copies the remaining metadata, and appends tracks from four
									// parallel resource arrays.
									expander = new Playlist.PlaylistBuilder(currentList.id, currentList.title);
									if(expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] types = resources.getStringArray(typesResId);
										expander.description = currentList.description;
										expander.link = currentList.link;
										expander.creator = currentList.creator;
										expander.image = currentList.image;
										playlist = expander
												.addTracks(files, titles, descriptions, types)
												.build();
									}
								}
							}
							// This covers a cancel that reached the builder through onStartCommand
							// while the build was running.
							if(expander != null
									&&
									expander.isCancelled()) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, currentList.id);
							} else if(playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								if(playlist != null) {
									Intent expandedBroadcastIntent = new Intent();
									expandedBroadcastIntent.setAction(Audio236384_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
									expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The current playlist is replaced before the broadcast, so
									// receivers that call getCurrentPlaylist see the expanded
									// list.
									setCurrentPlaylist(playlist);
									expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									sendBroadcast(expandedBroadcastIntent);
								}
								if(save) {
									// Saving follows the expanded broadcast, so a failed save
									// leaves status at ERROR_SAVING after EXPANDED was already
									// announced.
									savePlaylist(playlist, filename);
								}
							} else if (!this.cancelled) {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, id);
							}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if((ACTION_CANCEL.equals(action))) {
				// Cancelling is handled in onStartCommand()
			} else if(ACTION_SAVE.equals(action)) {
				// The save uses the static current playlist, whichever request produced it.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns the stored playlist only when it is present, not cancelled, not failed and fresh
	 * enough, and records the reason in status otherwise. For example, with maxAge 86,400,000 and
	 * a timestamp 90,000,000 ms before now, age exceeds maxAge, so the status becomes STALE and
	 * the method returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileStore();
		if(loader != null) {
			try {
				// The current time is taken before loading, so the age is measured from the start
				// of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail returns null and leaves status at LOADING.
				if(loader.isCancelled() || loader.isFailed()) {
					// Abort and quit; a failure is an error
					if(loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, is treated as stale too.
					if(maxAge > 0
							&&
							(age < 0
							||
							age > maxAge)) {
						// Abort and quit
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A successful save broadcasts and returns early. Every other path, whether a null playlist, a
	 * missing filename or an IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(!(playlist == null
				|| filename == null
				|| "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets onStartCommand and onDestroy reach the store of this save.
			loader = new Playlist.PlaylistFileStore(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedBroadcastIntent = new Intent();
					savedBroadcastIntent.setAction(Audio236384_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedBroadcastIntent);
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The broadcast carries the current status, plus the filename and playlist id only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * The in-memory field is updated first. commit then writes synchronously, so the stored status
	 * is persisted before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

}
