/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome by broadcast. The current playlist sits in a static field, so it outlives any one
 * service instance. Every status change is committed to private SharedPreferences under "STATUS",
 * which lets the static helpers report progress from any context without a running instance. LOAD
 * rejects files older than a max age. EXPAND rebuilds the stored playlist with tracks taken from
 * four string-array resources and can save the result. CANCEL is handled in onStartCommand on the
 * main thread, so it can flag the job that is running.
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

public class Audio236376_PlaylistManager extends IntentService {
	/**
	 * The job in flight; volatile because onStartCommand and onDestroy change these from the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and nothing shown clears it, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last persisted status, read by broadcastError, the NOT_LOADED
	 * broadcast and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so a loaded or expanded playlist is still there when a later EXPAND or SAVE intent
	 * reaches a new instance.
	 */
	private static Playlist playlist;

	public Audio236376_PlaylistManager() {
		super("Audio236376_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh.
	 * Example: maxAge 86400000 and a file stamped 25 hours ago gives age 90000000, which is STALE
	 * and returns null. A timestamp in the future (age < 0) is also STALE. A maxAge of 0 or less
	 * turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
	Playlist pl = null;
	loader = new Playlist.PlaylistFileStore();
	if (loader != null) {
		try {
			// Taken before load so the age is measured from when loading started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load sets no status here; onHandleIntent detects it through
			// loader.isCancelled().
			if (!loader.isCancelled() && !loader.isFailed()) {
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					pl = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}

	return pl;
}

	/**
	 * Gives UNKNOWN when no status was ever written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getPlaylist() {
	return playlist;
}

	static void setPlaylist(final Playlist playlist) {
	    Audio236376_PlaylistManager.playlist = playlist;
}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
	 * Otherwise it goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
	if (playlist == null || filename == null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} else {
		setStatus(PlaylistStatus.SAVING);

		// Kept in the shared field so onDestroy can see the store; onDestroy leaves it alone while
		// the status is SAVING.
		loader = new Playlist.PlaylistFileStore(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}

	/**
	 * commit() writes synchronously, so readStatus called from another component sees the new
	 * value at once.
	 */
	private void setStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences prefs = getSharedPreferences(
			"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor != null) {
			prefsEditor.putString("STATUS", status.name());
			prefsEditor.commit();
		}
	}
}

	/**
	 * Carries the current status so receivers can tell which failure happened; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.ERROR");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", status.name());
	if (filename != null) {
		broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
	}
	if (playlistID != null) {
		broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", playlistID);
	}
	sendBroadcast(broadcastIntent);
}

	static boolean isExpanding(final ContextWrapper context) {
	return (readStatus(context) == PlaylistStatus.EXPANDING);
}

	/**
	 * Also true during EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also true during EXPANDING, because an expansion can end with a save.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish; otherwise an active read or write is marked cancelled,
	 * and any pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename is checked, so observers see LOADING even when the
				// request turns out invalid.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAge);
					// A cancel from any of the three sources turns the result into
					// CANCELLED_LOADING, even when a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(pl);
							broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status explains the miss, e.g. STALE, NOT_FOUND or ERROR_LOADING as
							// set by loadPlaylist.
							broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the shared static playlist; with none stored, the outer else reports
				// ERROR_EXPANDING with no id.
				Playlist plToExpand = getPlaylist();
				final String plToExpandID;
				if (plToExpand != null) {
					plToExpandID = plToExpand.id;
					// Resource ids default to 0 when the extras are absent.
					final int newFilesID = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID", 0);
					final int newTitlesID = intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int newDescriptionsID = intent.getIntExtra(
							"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int newTrackTypesID = intent.getIntExtra(
							"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String outFilename = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(outFilename)
							? intent.getBooleanExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
							: false;
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plToExpand.id);
					} else if (plToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Starts from the stored id and title, copies the metadata, then
							// appends tracks from the four parallel arrays.
							expander = new Playlist.PlaylistBuilder(plToExpand.id, plToExpand.title);
							if (expander != null) {
								String[] newFiles = resources.getStringArray(newFilesID);
								String[] newTitles = resources.getStringArray(newTitlesID);
								String[] newDescriptions = resources.getStringArray(newDescriptionsID);
								String[] newTrackTypes = resources.getStringArray(newTrackTypesID);
								expander.description = plToExpand.description;
								expander.category = plToExpand.category;
								expander.author = plToExpand.author;
								expander.artwork = plToExpand.artwork;
								expandedPlaylist = expander.addTracks(newFiles, newTitles, newDescriptions,
										newTrackTypes).build();
							}
						}
					}
					// A cancelled expander outranks any built result, so a playlist finished
					// during cancellation is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plToExpandID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(expandedPlaylist, outFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plToExpandID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is held in the static field.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME");
				savePlaylist(getPlaylist(), filename);
			} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236376.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}
}
