/*
 * Drives a screen listing a fixed set of audio tracks, with transport buttons, a seek bar and a
 * per-row context menu for track info, sharing, downloads and setting a track as ringtone,
 * notification or alarm sound. Playback runs in AudioService, which is bound in onStart, unbound
 * in onStop, reached by direct calls and action intents, and followed through broadcasts caught by
 * AudioServiceReceiver. Expandable playlists travel through Audio236381_PlaylistManager: LOAD,
 * EXPAND and SAVE intents start it, the playlist passes through its static slot, and
 * PlaylistManagerReceiver installs the result. Shuffle and repeat modes persist in shared
 * preferences and are copied into both playlists.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows, so one onClick switches on view ids while the row callbacks receive
 * list positions that are also playlist indexes.
 */
public class Audio236381 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the managed dialogs: GET shows a spinner while track info loads, and its
	 * onPrepareDialog starts the lookup; SHOW displays the collected fields.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Context menu group ids. Each menu item carries the action in its group and the playlist
	 * index in its item id; the ringtone, notification and alarm groups are also used as
	 * permission request codes, so onRequestPermissionsResult can tell which sound type was asked
	 * for.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_QUEUE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE = 19;
	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be
	 * navigated to.
	 */
	private static AndromoActivity.ParentNavHelper parentNavHelper = new AndromoActivity.ParentNavHelper();
	/**
	 * Bound to the thread that builds the activity; track info results, fallbacks and errors are
	 * posted through it so their dialog calls run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Theme color index, -1 until onCreate fills it from ThemeColors.getDefault; its label is the
	 * fallback text when a share message would otherwise be empty.
	 */
	int themeIndex = -1;
	@NonNull
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	@Nullable
	TrackInfoTask currentTask;
	@Nullable
	private Playlist playlist;
	@Nullable
	private PlaylistLoader playlistLoader;
	@Nullable
	private SeekBar seekBar;
	@Nullable
	private TextView currentTimeView;
	@Nullable
	private TextView totalTimeView;
	@Nullable
	private TextView trackTitleView;
	@Nullable
	private ImageButton playButton;
	@Nullable
	private ImageButton pauseButton;
	@Nullable
	protected LinearLayoutManager layoutManager;
	@Nullable
	protected RecyclerView recyclerView;
	@Nullable
	private MenuItem refreshMenuItem;
	/**
	 * Sound request waiting on a permission: the menu group (ringtone, notification or alarm) and
	 * the playlist index. -1 in both means none; the grant, denial and cancel paths each put both
	 * back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	@Nullable
	private Toast toast = null;
	/**
	 * Starting tints, replaced by applyToolbarTheme; the active tint marks the controls and modes
	 * that are on, the inactive tint marks modes that are off.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * Set when the retain callback runs and cleared at the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Last text handed to setTrackTitleText; saved in the instance state so onCreate can put the
	 * same text back.
	 */
	@Nullable
	private String statusText;
	/**
	 * When true the share menu item is forced into the toolbar as an action; otherwise it is
	 * removed from the menu.
	 */
	private boolean shareAsActionEnabled = true;
	/**
	 * Receives AudioService once the bind completes, then lines the service's playlist up with the
	 * local one.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			// The binder carries a reference to the service object, so the activity can call it
			// directly instead of only through intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshSeekBar();
			// If the service is already paused when the binding completes, the time display starts
			// blinking right away.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startProgressBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service playlist with the same identity replaces the local object, so the rows
				// show the playback state kept by the service; a service with an empty or missing
				// playlist gets the local one instead.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// the service has no playlist yet, so hand it this one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending refresh starts playback from the first track once the service is
				// available; clearing the flag keeps it to one start.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	@Nullable
	private AudioCacheService cacheService;
	/**
	 * Receives AudioCacheService and opens the cache file kept for this screen as soon as the
	 * binding completes.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.openCache("Audio236381_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	/**
	 * serviceBinding is true from the bindService call until onStop unbinds; serviceBound only
	 * once the connection callback has run. onStart checks both so a bind in progress is not
	 * repeated.
	 */
	private boolean serviceBound = false;
	@Nullable
	private AudioService audioService;
	private boolean serviceBinding = false;
	/**
	 * Each tick flips the current-time view between visible and invisible, making the position
	 * blink while playback is paused; stopProgressBlink leaves it visible.
	 */
	private BlinkHelper progressBlinker =
			new BlinkHelper(new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			});
	private boolean blinkVisible = false;
	@Nullable
	private CacheStateTask trackInfoTask;
	/**
	 * Polls the service for the position once a second while it reports playing, and stops
	 * rescheduling itself as soon as it does not. A position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};
	/**
	 * Fields of the track info dialog, filled by fillTrackInfo, read by onPrepareDialog, and saved
	 * and restored with the instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	@Nullable
	AudioItem pendingTrackInfoItem;
	/**
	 * URI compared by isNewErrorHtml: a live track with this URI skips the remote lookup and gets
	 * an empty result. Volatile so a write from another thread is seen here.
	 */
	volatile String lastErrorHtml;
	boolean showingTrackInfo;
	private int displayRotation = -1;
	/**
	 * True when the track resources must be expanded by the playlist manager; it selects the load,
	 * expand and save path instead of building the playlist directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for playback to start at track 0 once both the list and the service are ready; checked
	 * in refreshTrackList and in the service connection.
	 */
	private boolean refreshPending;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private int toolbarColor;
	/**
	 * Set when the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Switches for the sound and share entries of the row context menu; each is checked both when
	 * the menu is built and when an item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Builds the share text for a track: title, then artist, album and year in parentheses,
	 * comma-separated and skipping empty ones, then the URI if the track shows it. For title "T",
	 * artist "A", no album and year "Y" the name is "T (A, Y)". The result always passes through
	 * the listening_to format, even for a null track.
	 */
	private String describeTrack(@Nullable AudioItem track) {
		String trackName = "";
		if (track != null) {
			trackName = track.title;
			if (trackName != null && trackName.length() > 0) {
				// Do we have other metadata? If so add it to the name.
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += artist;
						if (hasAlbum) {
							trackName += ", " + album;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasAlbum) {
						trackName += album;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				// if the track shows its URI, tack it onto the name.
				if (track.showsUri()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += track.uri;
				}
			} else {
				// An untitled track gets no metadata suffix; its URI, or nothing, stands as the
				// whole name.
				String uri = track.uri;
				if (uri == null || uri.length() <= 0) {
					trackName = "";
				} else {
					trackName = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Save the current playlist as a JSON file.
	 */
	private void savePlaylist() {
		// The playlist is handed over through the manager's static setter; the intent carries only
		// the action and the file name shared with the load and expand requests.
		Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.action.SAVE",
				null, this, Audio236381_PlaylistManager.class);
		intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME",
				"Audio236381_playlist.json");
		Audio236381_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing the maximum age allowed
	 * for it. onCreate passes 86400000 ms, which is 24 hours, or 0 while the track info dialog is
	 * shown or restored. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the second leads to expandPlaylist.
	 */
	private void loadPlaylistFile(long cacheMillisecs) {
		Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.action.LOAD",
				null, this, Audio236381_PlaylistManager.class);
		intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME",
				"Audio236381_playlist.json");
		intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS",
				cacheMillisecs);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to build the playlist from the four track resource arrays and to
	 * save it afterwards. An empty playlist carrying the id, the stored modes and this class as
	 * owner is placed in the manager's static slot first. The refresh spinner stays on until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio236381_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio236381/playlist_719276_613285_236381";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio236381_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio236381_track_files);
		intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio236381_track_titles);
		intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio236381_track_descriptions);
		intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio236381_track_types);
		intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME",
				"Audio236381_playlist.json");
		intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Replaces the refresh item with a progress view; if the menu is not built yet, the request is
	 * remembered and onCreateOptionsMenu repeats it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reads the repeat mode from the preferences file shared with the shuffle mode, defaulting to
	 * OFF. valueOf throws if the stored name is not an enum constant. The fallback to the
	 * playlist, then the service, then OFF runs only when no preferences object is returned,
	 * because valueOf never yields null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs =
				getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName =
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as loadRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs =
				getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName =
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Save the list's scroll position and the playlist position.
	 */
	private void savePlaybackState() {
		// The first fully visible row is stored so refreshTrackList can scroll back to it; -1,
		// returned when no row is fully visible, is stored as 0. Player state and current index
		// are written only when a playlist exists, and commit writes synchronously.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * We use this method for the tint color of widgets, which must be specified
	 * explicitly. Therefore this method is called with -1 from onCreate to
	 * tell the app to determine the colors based on the theme.
	 *
	 * @param toolbarColor tint color as an ARGB int value, or -1 to indicate explicit
	 *                     color is not available.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		if (toolbarColor == -1) {
			// Derive the tint from the toolbar theme.
			int toolbarTheme =
					ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// Without a toolbar_theme attribute the active tint keeps its previous value.
			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			activeTint = toolbarColor;
		}
		// The inactive tint defaults to the active one and is replaced by the theme's secondary
		// color when the toolbar theme is found.
		inactiveTint = activeTint;
		int toolbarTheme =
				ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemeStyle(this, toolbarTheme), activeTint);
		}
		// Play, pause, previous, next, title and both time labels take the active tint; the
		// shuffle and repeat indicators start with the inactive one until updateModeIcons sets
		// them from the stored modes.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeTint);
		}
		TextView trackPos = (TextView) findViewById(R.id.time_current);
		if (trackPos != null) {
			trackPos.setTextColor(activeTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(activeTint);
		}
	}

	/**
	 * Before API 23, WRITE_SETTINGS comes with the install, so only newer versions ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Check whether this device is a phone and not just a tablet.
	 *
	 * @return true if this is most likely a phone.
	 */
	private boolean hasTelephonyService() {
		// A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE marks a device
		// without telephony.
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephonyService =
				tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephonyService;
	}

	/**
	 * Builds the analytics event name, "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache path for it.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Fills the dialog fields. A non-empty live lookup result adds the stream's current song under
	 * the title after a blank line and builds a status block with listener counts and bitrate; the
	 * empty result, compared by identity, leaves only the title. Artist, album and year are always
	 * cleared so onPrepareDialog hides those rows, and the description comes from the track.
	 */
	private void fillTrackInfo(AudioItem track, LoadResult result) {
		if (result != null && result != LoadResult.empty()) {
			String newline = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + newline + newline + result.getSongTitle();
			} else {
				trackInfoTitle = track.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(result.serverStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							result.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							result.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							result.bitrate)).toString();
		} else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Called when a lookup finishes. The UI work is posted to the handler: the progress dialog is
	 * removed, the fields filled, the scroll position reset to the top and the info dialog shown.
	 * Clearing currentTask and pendingTrackInfoItem first means a later recreation does not
	 * restart the lookup.
	 */
	void showTrackInfo(final AudioItem track, final LoadResult result) {
		currentTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					fillTrackInfo(track, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewErrorHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the track it is on. If the
	 * service has no playlist, the new one is set as is. If it holds a playlist of another
	 * identity, by isSameAs, the method returns without touching the service. If it holds an
	 * unequal version of the same playlist, the current index is carried over, and the service's
	 * player state is copied in whenever it had a playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Reuse the service playlist's index when its item there is the track being
					// played; otherwise search the new playlist for that track, first as an item,
					// then by URI. Example: the service list's index 3 no longer matches the
					// playing track, and the search finds it at 5, so 5 becomes current. An index
					// of -1 or out of range leaves the new playlist's current index unchanged.
					int idx = audioPlaylist.getCurrentIndex();
					if (idx == -1 || !AudioItem.isSameTrack(
							audioPlaylist.getItem(idx),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							idx = newPlaylist.indexOf(currentItem);
							if (idx == -1) {
								idx = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							idx = -1;
						}
					}
					if (newPlaylist.isValidIndex(idx)) {
						newPlaylist.setCurrentIndex(idx);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void startProgressBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * Stops only when the time view has been looked up, and leaves it visible so the blink never
	 * ends hidden.
	 */
	private void stopProgressBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when playback stops: the seek bar is looked up if needed, set to 0, and the time reads
	 * 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position so onContextItemSelected can find the track.
		// The ringtone entry appears only on devices with telephony, and an invalid position gets
		// no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephonyService()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio236381_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system write-settings screen: if access was granted, the pending
		// sound request continues to the storage permission step; otherwise it is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					ensureStoragePermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(@Nullable View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this screen's playlist to the service and asks it to play the playlist's
			// current track, or track 0 when there is no playlist; PLAYER_TYPE is sent as 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE",
							0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it holds this playlist; otherwise they
				// only move the local selection and redraw the rows, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, storing the new mode
				// and showing a toast.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatches on the group id; the item id holds the playlist index, and -1 or an unknown
		// group goes to the base class. Known groups report handled even when nothing was done,
		// such as a disabled feature or a missing playlist.
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				// Setting a sound needs the WRITE_SETTINGS permission first.
				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						// Without WRITE_SETTINGS the request is parked and the user asked to grant
						// it; with it, the flow moves straight to the storage permission check.
						if (!canWriteSettings()) {
							requestWriteSettings(MENU_GROUP_RINGTONE,
									itemId);
						} else {
							ensureStoragePermission(MENU_GROUP_RINGTONE,
									itemId);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettings(MENU_GROUP_NOTIFICATION,
									itemId);
						} else {
							ensureStoragePermission(MENU_GROUP_NOTIFICATION,
									itemId);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_ALARM:
					if (alarmEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettings(MENU_GROUP_ALARM, itemId);
						} else {
							ensureStoragePermission(MENU_GROUP_ALARM, itemId);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_SHARE:
					if (shareEnabled) {
						// Shares the track description as plain text; a description of length zero
						// falls back to the theme label. A missing playlist or track shows an
						// error toast and sends nothing.
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null) {
								String name = describeTrack(track);
								if (name.length() == 0) {
									name = getString(R.string.listening_to,
											ThemeColors.getLabel(this,
													themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, name);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							track.type.isLive();
							// The lookup itself starts when the progress dialog is prepared, which
							// reads this item in onPrepareDialog.
							pendingTrackInfoItem = track;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							// Only cacheable, non-live tracks are downloaded. A bound cache
							// service is called directly; otherwise the same request goes as a
							// DOWNLOAD intent. The last flag and the AUTOPLAY extra are true here
							// and false in the queue branch below.
							if (track.isCacheable() && !track.type.isLive()) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", true);
									this.startService(downloadIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;
				case MENU_GROUP_QUEUE_DOWNLOAD:
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							if (track.isCacheable() && !track.type.isLive()) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, false);
								} else {
									Intent downloadIntent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY", false);
									this.startService(downloadIntent);
								}
							}
						}
					}
					handled = true;
					break;
				case MENU_GROUP_CANCEL:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null) {
								cacheService.cancelDownload(track.uri);
							}
						}
					}
					handled = true;
					break;
				case MENU_GROUP_PLAY:
					playTrackAt(itemId);
					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case MENU_GROUP_STREAM:
					playTrackAt(itemId);
					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case MENU_GROUP_PAUSE:
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track, so a menu on another row cannot pause unrelated
					// playback.
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(i);
					}
					handled = true;
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(i);
					}
					handled = true;
					break;
				case MENU_GROUP_RESET:
					// Reset sets the track's cached size to 0 and, when the row is the service's
					// current track, also seeks to the start. The rows are redrawn only if
					// something changed, which without a bound cache service happens only for the
					// current track.
					if (audioService != null && playlist != null) {
						boolean indexChanged = false;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(itemId), 0);
							}
							indexChanged = true;
						} else {
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(itemId), 0);
								indexChanged = true;
							}
						}
						if (indexChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case MENU_GROUP_DELETE:
					// Delete calls the bound cache service, or sends it a DELETE intent when not
					// bound.
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							if (cacheService != null) {
								cacheService.delete(track.uri);
							} else {
								Intent deleteIntent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache.action.DELETE",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI", track.uri);
								this.startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the control bar, wires the buttons, restores dialog and status state, then obtains
	 * the playlist: directly from the resource arrays when they need no expansion, through the
	 * playlist manager otherwise. When the manager is already loading or expanding, no new request
	 * starts and the broadcast for the running one installs the playlist.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio236381_activity_title);
		// The controls come from a view stub; if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields for updatePlayPauseButtons; the other buttons are
		// only wired.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = ThemeColors.getDefault(this);
		}
		boolean restoringTrackInfo;
		// Every field saved in onSaveInstanceState is read back here under the same key;
		// statusText is shown at once so the title survives recreation.
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml =
					savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			// a track info request was still running when the state was saved
			restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		// A pending refresh never carries over a recreation.
		refreshPending = false;
		if (!Audio236381_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio236381_track_types,
					R.array.Audio236381_track_files);
			// An expandable playlist loads from the saved file, allowed to be 24 hours old, or
			// with 0 while the track info dialog is shown or being restored; the refresh item is
			// enabled. A plain playlist is built from the four arrays with the stored modes and
			// shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ?
						86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio236381/playlist_719276_613285_236381";
				Playlist.PlaylistBuilder playlistBuilder =
						builder.withResources(this,
								R.array.Audio236381_track_files,
								R.array.Audio236381_track_titles,
								R.array.Audio236381_track_descriptions,
								R.array.Audio236381_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = loadShuffleMode();
				playlistBuilder.repeatMode = loadRepeatMode();
				playlistBuilder.ownerClassName = this.getClass().getName();
				playlist = playlistBuilder.build();
				refreshTrackList();
			}
		} else {
			// With the manager busy, only a fresh start recomputes whether the playlist is
			// expandable, since a recreation restored that flag; the spinner is shown again if an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio236381_track_types,
						R.array.Audio236381_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio236381_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation stays -1 when no display is returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarTheme to derive the tints from the theme until onToolbarSwatchReady
		// supplies a color.
		applyToolbarTheme(-1);
	}

	@Nullable
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.audio_context_menu_track_info);
				builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is forced into the toolbar or removed. The refresh item is kept only while
	 * needRefreshAction is set, and its reference is stored so the spinner can be attached; a
	 * spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(@NonNull Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsActionEnabled) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				itemShare.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancels a lookup still running and drops the references to the pending item and the
		// service.
		super.onDestroy();
		// Cancel any task that is still in progress.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Share text priority: the service's now-playing text, unless empty or the no-track
			// text, followed by the URI for tracks that show it; else the description of the local
			// current track; else the theme label.
			case R.id.share: {
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.showsUri()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += track.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					title = describeTrack(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							ThemeColors.getLabel(this, themeIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			// Saving the scroll position first lets the rebuilt list scroll back to it in
			// refreshTrackList.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The list position and current track are saved each time the screen leaves the
		// foreground.
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, @NonNull Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// Runs only while the info dialog is meant to be showing and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumText =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearText =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View icecastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View icecastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView icecastText =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (icecastLabel != null) {
							icecastLabel.setVisibility(View.VISIBLE);
						}
						if (icecastDivider != null) {
							icecastDivider.setVisibility(View.VISIBLE);
						}
						if (icecastText != null) {
							icecastText.setText(trackInfoShoutcast);
							icecastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (icecastLabel != null) {
							icecastLabel.setVisibility(View.GONE);
						}
						if (icecastDivider != null) {
							icecastDivider.setVisibility(View.GONE);
						}
						if (icecastText != null) {
							icecastText.setVisibility(View.GONE);
						}
					}
					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Posted so the saved scroll offset is applied after the new text has
							// been laid out.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO:
				// Live tracks are looked up remotely unless their URI matches lastErrorHtml, in
				// which case the dialog opens with an empty result. Other tracks read their own
				// info: assets through a file descriptor, everything else by URI through the cache
				// task.
				if (pendingTrackInfoItem != null) {
					if (pendingTrackInfoItem.type.isLive()) {
						if (isNewErrorHtml(pendingTrackInfoItem.uri)) {
							final AudioItem track = pendingTrackInfoItem;
							pendingTrackInfoItem = track;
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio236381_RemoteTrackInfoListener(this, track));
							currentTask = remoteTask;
							remoteTask.execute(track.uri);
						} else {
							showTrackInfo(pendingTrackInfoItem,
									LoadResult.empty());
						}
					} else {
						final AudioItem track = pendingTrackInfoItem;
						pendingTrackInfoItem = track;
						TrackInfoCallback tic = new Audio236381_TrackInfoCallback(this, track);
						if (track.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(tic);
							currentTask = assetTask;
							AssetFileDescriptor afd = null;
							try {
								String uri = track.uri;
								// Example: folder "music" and uri "a.mp3" open the asset
								// "music/a.mp3"; an empty or null folder opens "a.mp3".
								if (playlist.folder == null
										|| "".equals(playlist.folder)) {
									afd = this.getAssets().openFd(uri);
								} else {
									afd = this.getAssets().
											openFd(playlist.folder + "/" + uri);
								}
								assetTask.execute(afd);
							} catch (IOException e) {
								// A missing asset clears the lookup state and posts the fallback
								// for this track to the handler.
								e.printStackTrace();
								currentTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio236381_TrackInfoFallback(this, track));
								}
							}
						} else {
							CacheTrackInfoTask cacheTask = new CacheTrackInfoTask(tic);
							currentTask = cacheTask;
							cacheTask.execute(track.uri);
						}
					}
				} else {
					// With no pending item, as after a cancel cleared it, the error runnable is
					// posted instead.
					if (handler != null) {
						handler.post(new Audio236381_TrackInfoError(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
		MenuItem item;
		// Checks the submenu entries matching the stored modes; any repeat mode other than
		// ONE_TRACK or ALL_TRACKS checks the off entry.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				int subItemId =
						(mode == Playlist.ShuffleMode.SEQUENTIAL)
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int subItemId;
				switch (mode) {
					case OFF:
					default:
						subItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The request code is the menu group passed by ensureStoragePermission, so it names the
		// sound type; the playlist index comes from pendingPermissionIndex. A denied or empty
		// result sets nothing, and the pending pair is cleared for every code, including those
		// passed to the base class.
		switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, use this to set sound.
					setAsSound(pendingPermissionIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, use this to set sound.
					setAsSound(pendingPermissionIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, use this to set sound.
					setAsSound(pendingPermissionIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state an expandable playlist follows the manager's stored
		// status: EXPANDED expands again, SAVED reloads the file with the 24-hour limit, and other
		// statuses do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio236381_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Nullable
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		Object retainedObject = super.onRetainCustomNonConfigurationInstance();
		return retainedObject;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Every key written here is read back in onCreate. The scroll offset is captured from the
		// live dialog only while it is showing.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds to AudioService and registers the three receivers. serviceBinding is set before
		// binding so another onStart before the connection completes does not bind twice. Each
		// receiver is registered only if its field is null, and onStop unregisters it and clears
		// the field, keeping the two calls paired. refreshSeekBar at the end shows the state of a
		// service already bound.
		super.onStart();
		// In case it has changed, get the playType requested by the user.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			this.serviceBinding = true;
			Intent intent =
					new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.audio.action.START",
							null, this, AudioService.class);
			// PLAYER_TYPE is sent as 0, whatever playerType holds.
			intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED");
			filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED");
			filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED");
			filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The blink stops with the screen; on its return, a paused player starts it again.
		stopProgressBlink();
		// An expandable playlist is saved on the way out unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio236381_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Unbinds only if a bind was started, and resets both flags so the next onStart binds
		// again.
		if (serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the view references makes the next lookup find the views again; a null
		// trackTitleView also lets refreshSeekBar reset the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Called by the base class when the toolbar colors are known. The music
	 * controls get the toolbar's background color, and their icons and texts
	 * are tinted explicitly.
	 *
	 * @param toolbarColor The toolbar background color, or -1 if unknown.
	 * @param toolbarTheme The tint color for the controls, or -1 to derive it
	 *                     from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTheme) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		// On some occasions, toolbarColor may be unknown, we still update
		// everything.
		applyToolbarTheme(toolbarTheme);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Called by the base class to supply this screen's layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Writes the mode into the local playlist and the service's one, reshuffling for SHUFFLE. The
	 * service copy is shuffled only if its order differs from the local one, so a service holding
	 * the same object is not shuffled twice. Example: both references point to one playlist; the
	 * local shuffle reorders it, hasSameOrder is true, and the second shuffle is skipped. The mode
	 * is then stored, the icon updated and a toast shown if text was given.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, @Nullable String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				audioPlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs =
				getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern for repeat mode, with no reordering: service, local playlist, icon, stored
	 * preference, optional toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, @Nullable String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs =
				getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
	 * other mode reset the drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the active
	 * tint, OFF with the inactive one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					int primaryColor =
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeat.setColorFilter(primaryColor);
					repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Parks the sound request and asks the user to open the system write-settings screen for this
	 * app's package; the result returns through onActivityResult with WRITE_SETTINGS_REQUEST.
	 * Declining or cancelling the prompt drops the request.
	 */
	private void requestWriteSettings(int notifyType, int id) {
		pendingPermissionType = notifyType;
		pendingPermissionIndex = id;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The user agreed to grant WRITE_SETTINGS.
								Intent settingIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingIntent.setData(Uri.parse("package:com.bellatix.maherzainmp3.maherzainsongs.albummaherzain"));
								startActivityForResult(settingIntent, WRITE_SETTINGS_REQUEST);
								break;
							default:
								// The user declined, so cancel any pending sound
								// setting request.
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// user cancelled the request so assume they want to cancel
						// all sound setting requests.
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one
	 * already shown.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Last step before setting a sound. With storage permission already held, the sound is set at
	 * once and the pending pair cleared. Without it, the system request is made with the group as
	 * request code, preceded by an explanation dialog when the platform says a rationale should be
	 * shown; onRequestPermissionsResult finishes the job.
	 */
	private void ensureStoragePermission(int groupId, int index) {
		pendingPermissionType = groupId;
		pendingPermissionIndex = index;
		// This app must hold permission to write to external storage.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String explanation =
						getString(R.string.file_save_permission_request);
				showPermissionDialog(explanation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// User granted the permission.
										ActivityCompat.
												requestPermissions(Audio236381.this,
														new String[]{
																Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingPermissionType);
										break;
									default:
										// Permission was denied so we cancel pending request
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// The prompt was cancelled by the user, so assume we no
								// longer want to honor a pending set sound request.
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						groupId);
				// callback onRequestPermissionsResult handles the result
			}
		} else {
			// we already have permission
			switch (groupId) {
				case MENU_GROUP_RINGTONE:
					setAsSound(index,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION:
					setAsSound(index,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM:
					setAsSound(index,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers dismissal without a button.
	 */
	private void showPermissionDialog(String requestText,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(requestText);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		final android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True when the service holds a playlist with the same identity as this screen's, whether or
	 * not it is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True for any non-null URI other than lastErrorHtml; null counts as not new.
	 */
	private boolean isNewErrorHtml(@Nullable String uri) {
		return uri != null && !uri.equals(lastErrorHtml);
	}

	/**
	 * Installs playlists produced by the manager. For LOADED and EXPANDED the new playlist takes
	 * the stored modes, is synced into the service and shown, and is given to the service outright
	 * if the service was on this playlist. NOT_LOADED falls back to expanding the resources, and
	 * an ERROR with ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(@NonNull Context context, @NonNull Intent intent) {
			String action = intent.getAction();
			if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// False when there is no service or it holds a playlist of another identity; true
				// when it holds this playlist or none. The && binds tighter than the ||.
				boolean wasPlayingSavedPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					wasPlayingSavedPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio236381_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();
					savePlaylist();
					if (wasPlayingSavedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// The seek bar and the blink follow the service if it is now paused on this
					// playlist.
					refreshSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startProgressBlink();
					}
				}
			} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// do nothing
			} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingSavedPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					wasPlayingSavedPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio236381_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();
					if (wasPlayingSavedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Unlike the load branch there is no save here; the expand request already carried
				// SAVE_AFTER_EXPANDING.
				hideRefreshAction();
			} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236381.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorName = intent.getStringExtra(
						"com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS");
				if (errorName != null) {
					// A status name that is not a PlaylistStatus constant reads as UNKNOWN.
					PlaylistStatus status = PlaylistStatus.named(errorName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							// No action we can take.
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(@NonNull Context context, @NonNull Intent intent) {
			// Both actions are matched but change nothing on screen.
			String action = intent.getAction();
			if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, @NonNull Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, @NonNull Intent intent) {
			String action = intent.getAction();
			// Reacts only while the service holds this playlist, so broadcasts about other
			// playlists leave the controls alone.
			if (isPlayingThisPlaylist()) {
				if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED".equals(action)) {
					AudioService.PlayerState state;
					String strState =
							intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.STATE");
					intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.PLAYER_TYPE",
							0);
					// valueOf throws for a missing or unknown state name.
					state = AudioService.PlayerState.valueOf(strState);
					switch (state) {
						// Preparing shows the now-playing text and the pause button and resets the
						// position to 0:00; Stopped clears the controls and blanks the title
						// unless it shows the no-track text; Playing resumes seek bar polling;
						// Paused starts the blink.
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopProgressBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopProgressBlink();
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								// clear the Now Playing text
								setTrackTitleText("");
							}
							break;
						case Playing:
							refreshSeekBar();
							updatePlayPauseButtons(true);
							stopProgressBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startProgressBlink();
							break;
						default:
							break;
					}
					// refresh the rows to show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.POSITION_CHANGED".equals(
						action)) {
					// The pushed position, 0 when the extra is missing, moves both the bar and the
					// label.
					if (seekBar != null) {
						int position =
								intent.getIntExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.NOW_PLAYING_TEXT_CHANGED".
						equals(action)) {
					String strNowPlaying = intent.
							getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no-track message; a new text while stopped, with the
					// title showing something else, blanks the title instead.
					if (strNowPlaying == null || strNowPlaying.length() == 0) {
						strNowPlaying = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						// don't set the status
						strNowPlaying = "";
					}
					setTrackTitleText(strNowPlaying);
				} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.ERROR".equals(action)) {
					// A playback error replaces the title until the next now-playing update.
					String error =
							intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitleText(error);
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache records for this playlist in line with the files on
	 * disk and with the player. The activity field must be set before execute, since
	 * doInBackground reads the playlist and both services through it. onPostExecute redraws the
	 * rows only when a record changed and the task was not cancelled.
	 */
	final class CacheStateTask extends AsyncTask<Void, Integer, Boolean> {
		Audio236381 activity;

		@Override
		protected Boolean doInBackground(Void[] params) {
			boolean cacheChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Policy flags: whether finished downloads may stay cached and whether queued
				// downloads start automatically.
				boolean keepCached = CachePolicy.isCacheEnabled();
				boolean queueDownloads = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another playlist playing, the empty item is used so no row matches as
					// the current track.
					AudioItem currentTrack = isPlayingThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int lx = 0; lx < count; ++lx) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(lx);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameTrack(currentTrack);
							if (activity.cacheService.contains(uri)) {
								CacheItem item =
										activity.cacheService.getItem(uri);
								// see if we've deleted the cached files
								if (item.complete) {
									// A record marked complete is reopened when caching is off or
									// its file is gone.
									if (!keepCached || !activity.cachedFileExists(uri)) {
										activity.cacheService.setComplete(uri, false);
										cacheChanged = true;
									}
								}
								CacheItem.CacheState state = item.state;
								// Queued tracks are downloaded when auto-download is on; a record
								// still marked playing or streaming for a track that is no longer
								// current becomes STOPPED. Example: row 2 is marked STREAMING but
								// the service moved to row 3; row 2 becomes STOPPED here and row 3
								// gets STREAMING or PLAYING below.
								if (queueDownloads &&
										state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() &&
											!track.type.isLive()) {
										activity.cacheService.download(track.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isCurrentTrack) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other player state leaves
							// it.
							if (isPlayingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.
												setStatus(uri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										activity.cacheService.
												setStatus(uri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.
											setStatus(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}

					}
				} else {
					// Without the service only the completeness check runs.
					int count = activity.playlist.size();
					for (int lx = 0; lx < count; ++lx) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(lx);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.contains(uri)) {
								if (activity.cacheService.getItem(uri).complete) {
									if (!keepCached || !activity.cachedFileExists(uri)) {
										activity.cacheService.setComplete(uri, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected void onPostExecute(Boolean cacheChanged) {
			if (!isCancelled()) {
				if ((cacheChanged) && (activity.recyclerView != null)) {
					// update display
					RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Attaches the adapter on the first call and later only swaps its playlist, then scrolls to
	 * the row saved by savePlaybackState. A pending refresh starts track 0 when the service is
	 * stopped, or paused on another playlist, and is cleared once the service is known, whether or
	 * not playback started.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio236381));
			} else {
				PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int lastPosition =
						prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(lastPosition);
				}
			}
			if (refreshPending) {
				if (playlist != null) {
					if (audioService != null) {
						boolean matches =
								playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
							playTrackAt(0);
						}
						refreshPending = false;
					}
				}
			}
		}
	}

	private void setTrackTitleText(String text) {
		// The text is also kept in statusText, which is saved with the instance state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)
					findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Makes index the playlist's current track and asks the service to play it. The track is read
	 * through the adapter, so nothing plays before the list is attached. trackTitleView is cleared
	 * so the next refreshSeekBar reloads the title from the service. If the service is not bound
	 * yet, the play intent also serves as the bind intent; otherwise the seek bar is refreshed
	 * now.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(index);
		} else {
			track = null;
		}
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	/**
	 * Pause shows, and play hides, only when playing is passed and the service holds this
	 * playlist; every other case shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (isPlayingThisPlaylist() && playing) {
			if (playButton == null) {
				playButton = (ImageButton)
						findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)
						findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton)
						findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)
						findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the seek bar up every call and enables it only while the service holds this playlist.
	 * With a track loaded, it sets the maximum to the duration, the position and both labels (-1
	 * reads as 0:00), and starts once-a-second polling if playing. The title comes from the
	 * service only when no title view has been looked up since the last reset. Dragging seeks only
	 * while the service holds this playlist; the label follows the drag whenever a service is
	 * bound.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar)
				findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(@NonNull SeekBar seekBar, int progress,
									boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(
											TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(@NonNull SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTimeText(@NonNull String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)
					findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(@NonNull String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)
					findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Sets the track at index as the given sound type through SetRingtoneService. It needs mounted
	 * external storage, a playlist and a valid index; live streams are refused, and ringtones are
	 * refused on devices without telephony while notification and alarm sounds are allowed there.
	 * The intent carries the track, the playlist folder and the type; each failure shows a toast
	 * instead.
	 */
	private void setAsSound(int index, int type) {
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			AudioItem track = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				} else {
					track = null;
				}
				if (track != null) {
					if (track.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephonyService() ||
							type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent =
								new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

}
