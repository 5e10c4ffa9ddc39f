package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService running one intent at a time on a worker thread; the LOAD, EXPAND and SAVE actions
 * record progress in shared preferences and report results by broadcast.
 */
public class Audio236383_PlaylistManager extends IntentService {
	
	// details of the currently loaded collection
	private static Playlist currentPlaylist;
	// state of playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept as fields so onStartCommand and onDestroy, which run on the main thread, can cancel
	 * work running on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	// this is a hint to the service to get rid of these threads
	private volatile boolean cancelled;

	/** constructor **/
	public Audio236383_PlaylistManager() {
		super("Audio236383_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	} // end method onCreate

	@Override
	public void onDestroy() {
		// if we are not saving and we have a loader
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isReading() || playlistStore.isWriting()) {
				// The loader is cancelled only when no save is in progress, so a save is left to
				// finish while the service is torn down.
				playlistStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
			}
		}
		// do the same if we have an expander
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	// return current collection details
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * EXPANDING also counts as loading, so callers see one busy state across load followed by
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		if (current == PlaylistStatus.LOADING
				|| current == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	} // end method isLoading(ContextWrapper)

	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	} // end method isExpanding(ContextWrapper)

	/**
	 * EXPANDING also counts here, because an expand may end with a save when SAVE_AFTER_EXPANDING
	 * is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		if (current == PlaylistStatus.SAVING
				|| current == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	} // end method isSaving(ContextWrapper)

	// get the current status
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the status from shared preferences rather than the instance field, so callers with
		// no reference to the service can query it; the result is UNKNOWN until the first
		// setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key)) {
				String s = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name matches no PlaylistStatus constant, so a
				// renamed constant breaks this read of older stored values.
				status = PlaylistStatus.valueOf(s);
			} // end if (prefs.contains(key))
		} // end if (prefs != null)
		return status;
	} // end method getStatus(ContextWrapper context);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check if this is a cancellation
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread; queued behind
			// onHandleIntent it would only run after the work it means to stop.
			if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager.action.CANCEL".equals(action)) {
				// hint that we should get rid of the threads
				cancelled = true;
				// cancel the load or expansion
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// get rid of the service
				this.stopSelf();
			}
		}
		// The intent, including CANCEL, is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	} // end method onStartCommand(Intent, int, int);

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// if there is an incoming intent
		if (intent != null) {
			// get the action part of the intent
			String action = intent.getAction();
			// if the action is to load a playlist
			if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager.action.LOAD".equals(action)) {
				// Status is written before anything else, so a caller polling getStatus sees
				// LOADING while loadPlaylist runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
				// Defaults to one day, since 86400000 ms = 24 * 60 * 60 * 1000; a value of zero or
				// less turns off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// try to load an existing playlist
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load has returned, so a playlist loaded
					// just as a cancel arrives is dropped and not made current.
					if (cancelled ||
							(playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// end prematurely
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						
						if (p != null) {
							// broadcast 
							if (p != null) {
								Intent outgoing = new Intent();
								outgoing.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager.broadcast.PLAYLIST_LOADED");
								outgoing.addCategory(Intent.CATEGORY_DEFAULT);
								// make this playlist the current one
								currentPlaylist = p;
								outgoing.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(outgoing);
							} // end if (p != null);
						} else {
							// broadcast failure
							Intent outgoing = new Intent();
							outgoing.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							outgoing.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells listeners why nothing was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							outgoing.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", status.name());
							outgoing.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(outgoing);
						} // end if (p != null);
					} // end if (cancelled) else ...
				} // end if (filename == null) else ...
			} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist res = null;
				// expander is cached as a field, so that it can be cancelled in onDestroy()
				
				p = currentPlaylist;
				String collId;
				if (p != null) {
					collId = p.id;
					// A resource id of 0 is not a valid resource, so getStringArray throws
					// Resources.NotFoundException when one of these extras is missing.
					int filesResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A null filename passes this check, so the SAVE_AFTER_EXPANDING flag is still
					// read; savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!("".equals(filename))) {
						save = intent.getBooleanExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder expander = playlistExpander;
								// copy the playlist details to the expander
								expander.description = p.description;
								expander.link = p.link;
								expander.author = p.author;
								expander.imageUrl = p.imageUrl;
								// The expanded playlist gets the original's id, name and details
								// with the tracks from the four resource arrays added.
								res = expander.addTracks(files, titles, descs, trackTypes).build();
							} // end if (playlistExpander != null)
						} // end if (resources != null)
					} // end if (p != null)
					// Cancellation comes before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collId);
					} else if (res != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast
						if (res != null) {
							Intent outgoing = new Intent();
							outgoing.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outgoing.addCategory(Intent.CATEGORY_DEFAULT);
							// make this playlist the current one
							currentPlaylist = res;
							outgoing.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", res.id);
							sendBroadcast(outgoing);
						}
						if (save) {
							savePlaylist(res, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collId);
					}
				} else {
					// playlist was null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // end if (p != null) else ...
			} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current when the intent is handled; if none is
				// current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager.action.CANCEL".equals(action)) {
				//  already taken care of in onStartCommand()
			}
		} // end if (intent != null)
	} // end method onHandleIntent(Intent)

	private Playlist loadPlaylist(String filename, long max) {
		Playlist res = null;
		playlistStore = new Playlist.PlaylistFileStore();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured against when the
				// request began and not against how long the load took.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// it was cancelled or failed: a failure is an error, a cancel is left as it is.
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A negative age means the file's timestamp lies in the future; like an age
					// over max, it is treated as stale. Example: max 86400000 and age 90000000
					// gives STALE.
					long fileAge = now - playlistStore.timestamp;
					// if max age is not positive then there is no limit on age of file
					if (max > 0 && (fileAge < 0 || fileAge > max)) {
						// playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// A playlist is built only for a fresh file, so STALE and failed loads
						// return null.
						res = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of IOException, which FileNotFoundException extends;
				// otherwise a missing file would be reported as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // end try/catch
		} // end if (playlistStore != null)
		return res;
	} // end method loadPlaylist(String, long)

	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy now sees the saving loader but skips it
			// because the status is SAVING.
			playlistStore = new Playlist.PlaylistFileStore(p);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent outgoing = new Intent();
					outgoing.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager.broadcast.PLAYLIST_SAVED");
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					outgoing.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(outgoing);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} // end try/catch
			}
		} // end if (...no filename...) else ...
	} // end method savePlaylist(Playlist, String)

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is readable by getStatus as soon
				// as this returns.
				editor.commit();
			} // end if (editor != null)
		} // end if (prefs != null)
	} // end method setStatus(PlaylistStatus)

	private void broadcastError(String filename, String collId) {
		Intent outgoing = new Intent();
		outgoing.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236383.PlaylistManager.broadcast.ERROR");
		outgoing.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the instance field, so callers must call setStatus before broadcastError for the
		// extra to give the right reason.
		outgoing.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", status.name());
		// poss only 1 of these two will have a value
		if (filename != null) {
			outgoing.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
		}
		if (collId != null) {
			outgoing.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", collId);
		}
		sendBroadcast(outgoing);
	} // end method broadcastError(String, String)

} // end class Audio236383_PlaylistManager
