/*
 * Runs playlist work off the main thread as a queued intent service. A load reads a saved playlist
 * file and rejects it when it is older than a maximum age. An expand builds a new playlist from
 * the current one plus string-array resources. A save writes the current playlist to a file.
 * Results go out as broadcasts carrying a filename, a playlist ID or a status name, and the
 * current status is also kept in a field and in shared preferences so other components can poll it
 * through the static helpers; the last loaded or expanded playlist sits in a static field that
 * expand and save read, so a load or setPlaylist must come first.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Start intents are handled one at a time on the service's single worker thread in onHandleIntent,
 * while onStartCommand and onDestroy run on the main thread; the volatile fields below are how the
 * two threads see each other's changes.
 */
public class Audio236379_PlaylistManager extends IntentService
{
   // Actions for intents
   private static final String ACTION_PREFIX = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager.";
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   
   // Broadcast actions
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

   // Intent data
   public static final String EXTRA_FILENAME = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_STATUS = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Static so it outlives the service instance, which IntentService stops once its queue is
    * empty; a playlist loaded by one start is still there for a later expand or save.
    */
   private static Playlist playlist;

   /********************************************************************************
    * @fn getPlaylist()
    * @desc the last loaded or expanded playlist, may be null
    *******************************************************************************/
   static Playlist getPlaylist()
   {
      return playlist;
   }

   /********************************************************************************
    * @fn setPlaylist()
    * @desc replaces the current playlist
    *******************************************************************************/
   static void setPlaylist(Playlist newPlaylist)
   {
      // A null here makes a later expand report ERROR_EXPANDING and a later save report
      // ERROR_SAVING.
      playlist = newPlaylist;
   }

   /**
    * Kept as a field so onStartCommand and onDestroy can mark the current load or save CANCELLED
    * from the main thread while the worker is inside load or save.
    */
   private volatile Playlist.PlaylistFileStore playlistLoader;
   private volatile Playlist.PlaylistBuilder playlistExpander;
   /**
    * Set only by a cancel intent in onStartCommand and never cleared in this class, so afterwards
    * every load in this instance reports CANCELLED_LOADING and every expand of an existing
    * playlist reports CANCELLED_EXPANDING.
    */
   private volatile boolean cancelled;
   /**
    * Mirror of the last value given to setStatus; sendErrorBroadcast and the NOT_LOADED broadcast
    * read it, and onDestroy reads it to leave a save in progress alone.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /********************************************************************************
    * @fn loadPlaylist()
    * @desc loads a saved playlist from file
    * @param filename
    *           the playlist filename
    * @param maxAgeMilliSecs
    *           the maximum age in milliseconds
    * @return the playlist
    *******************************************************************************/
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
   {
      Playlist myPlaylist = null;
      playlistLoader = new Playlist.PlaylistFileStore();
      if (null != playlistLoader)
      {
         try
         {
            long currentTime = System.currentTimeMillis();
            // The time is taken before load, so the age is measured from the start of the read;
            // load also fills the timestamp used below.
            playlistLoader.load(this, filename);

            // If we're not cancelled and nothing failed
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
            {
               // If it's too old
               long age = currentTime - playlistLoader.timestamp;

               // A max age of zero or less turns the age check off, and a negative age, a
               // timestamp in the future, counts as stale. Example: with 86400000 and a file
               // stamped 90000000 ms ago, age 90000000 exceeds the limit, so the status becomes
               // STALE and null is returned without reading tracks.
               if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
               {
                  setStatus(PlaylistStatus.STALE);
                  myPlaylist = null;
               }
               else
               {
                  // Only a fresh file is parsed into a playlist, and FRESH is written after read
                  // returns.
                  myPlaylist = playlistLoader.read(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
            else if (playlistLoader.isFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // A missing file gets NOT_FOUND, distinct from ERROR_LOADING; FileNotFoundException
            // extends IOException, so Java requires this catch to stay before the next one.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      // Returns null when the file is stale, missing, unreadable or cancelled. After a cancel the
      // status stays at LOADING, so callers must check cancellation themselves.
      return myPlaylist;
   }

   /********************************************************************************
    * @fn getStatus()
    * @desc the status stored in the preferences
    * @return status
    *******************************************************************************/
   static PlaylistStatus getStatus(ContextWrapper cw)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The preferences name and the STATUS key must match those used in setStatus; any component
      // with a ContextWrapper can read the status this way without binding to the service.
      SharedPreferences prefs = cw.getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager", MODE_PRIVATE);
      if ((null != prefs) && prefs.contains("STATUS"))
      {
         // valueOf throws IllegalArgumentException when the stored string is not a PlaylistStatus
         // constant name; setStatus writes it with name(), so the two must stay in step.
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /********************************************************************************
    * @fn isExpanding()
    * @desc is the playlist expanding
    * @return status
    *******************************************************************************/
   static boolean isExpanding(ContextWrapper cw)
   {
      // Reads preferences on each call, so it reflects the latest status committed by the worker
      // thread.
      return (getStatus(cw) == PlaylistStatus.EXPANDING);
   }

   /********************************************************************************
    * @fn isLoading()
    * @desc is the playlist loading
    * @return status
    *******************************************************************************/
   static boolean isLoading(ContextWrapper cw)
   {
      PlaylistStatus status = getStatus(cw);
      // EXPANDING counts as loading here and also as saving in isSaving, so both helpers return
      // true during an expand, which can itself end in a save.
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   /********************************************************************************
    * @fn isSaving()
    * @desc is the playlist saving
    * @return status
    *******************************************************************************/
   static boolean isSaving(ContextWrapper cw)
   {
      PlaylistStatus status = getStatus(cw);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   /********************************************************************************
    * @fn PlaylistManager()
    * @desc Constructs and sets the name for the Service.
    *******************************************************************************/
   public Audio236379_PlaylistManager()
   {
      super("Audio236379_PlaylistManager"); // Used to name worker thread
   }

   /********************************************************************************
    * @fn onCreate()
    * @desc Called at service creation
    * @param none
    * @return none
    *******************************************************************************/
   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   /********************************************************************************
    * @fn onDestroy()
    * @desc Stops running load and expand operations
    * @param none
    * @return none
    *******************************************************************************/
   @Override
   public void onDestroy()
   {
      // Stop file load operation (but not a potentially destructive save).
      if (status != PlaylistStatus.SAVING && (null != playlistLoader) && (playlistLoader.isReading() || playlistLoader.isWriting()))
      {
         playlistLoader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
      }
      // Stop playlist expand operation.
      if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning()))
      {
         // A cancelled builder makes onHandleIntent report CANCELLED_EXPANDING instead of EXPANDED
         // at its check after build.
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   /********************************************************************************
    * @fn savePlaylist()
    * @desc Saves a playlist to file
    * @param playlist
    *           the playlist
    * @param filename
    *           the playlist filename
    *******************************************************************************/
   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist or a null or empty filename fails early with ERROR_SAVING; the error
      // broadcast carries the filename only when it is not null.
      if ((null == playlist) || (null == filename) || ("".equals(filename)))
      {
         // Error
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendErrorBroadcast(filename, null);
      }
      else
      {
         // SAVING is set before the store is created, so onDestroy, which tests the status, will
         // not cancel this store.
         setStatus(PlaylistStatus.SAVING);
         // The new store replaces any loader from an earlier load, so a cancel from onStartCommand
         // now targets this save.
         playlistLoader = new Playlist.PlaylistFileStore(playlist);
         if (null != playlistLoader)
         {
            try
            {
               playlistLoader.save(this, filename);
               // SAVED is committed before the broadcast, so a receiver calling getStatus already
               // sees it.
               setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction(BROADCAST_PLAYLIST_SAVED);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(intent);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               sendErrorBroadcast(filename, null);
            }
         }
      }
   }

   /********************************************************************************
    * @fn setStatus()
    * @desc Sets the status & reports it via preferences
    * @param status
    *           the playlist manager status
    *******************************************************************************/
   private void setStatus(PlaylistStatus status)
   {
      // The field is updated first because sendErrorBroadcast and the NOT_LOADED broadcast read it
      // right after.
      this.status = status;
      SharedPreferences prefs = getSharedPreferences("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.Audio236379.PlaylistManager", MODE_PRIVATE);
      if (null != prefs)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (null != editor)
         {
            editor.putString("STATUS", status.name());
            // commit writes synchronously on the worker thread; its boolean result is not checked.
            editor.commit();
         }
      }
   }

   /********************************************************************************
    * @fn sendErrorBroadcast()
    * @desc send broadcast intent for an error
    * @param filename
    *           optional filename
    * @param playlistId
    *           optional playlist ID
    *******************************************************************************/
   private void sendErrorBroadcast(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status comes from the field, so every caller here runs setStatus just before this
      // call.
      intent.putExtra(EXTRA_STATUS, status.name());
      // Filename and playlist ID are added only when non-null, so receivers must allow for either
      // extra being absent.
      if (null != filename)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (null != playlistId)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(intent);
   }

   /********************************************************************************
    * @fn onHandleIntent()
    * @desc Executed on a worker thread.
    *******************************************************************************/
   @Override
   protected void onHandleIntent(Intent myIntent)
   {
      // Intents arrive here in queue order on the worker thread; a null intent is ignored.
      if (null != myIntent)
      {
         String action = myIntent.getAction();
         // Loading playlist
         if (ACTION_LOAD.equals(action))
         {
            // Parse parameters
            setStatus(PlaylistStatus.LOADING);
            String filename = myIntent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMilliSecs = myIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
            // A missing or empty filename fails with ERROR_LOADING before any file access; LOADING
            // was set first so pollers saw the request start.
            if ((null == filename) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendErrorBroadcast(filename, null);
            }
            else
            {
               // Attempt to load the playlist
               Playlist myPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
               // If neither the service, the loader nor the expander was cancelled
               if (!cancelled && ((null == playlistLoader) || !playlistLoader.isCancelled()) && ((null == playlistExpander) || !playlistExpander.isCancelled()))
               {
                  if (null != myPlaylist)
                  {
                     // Report loaded
                     if (null != myPlaylist)
                     {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a stale or failed
                        // load keeps the previous one for expand and save; the broadcast names
                        // only the file, and receivers fetch the playlist through getPlaylist.
                        playlist = myPlaylist;
                        intent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intent);
                     }
                  }
                  else
                  {
                     Intent intent = new Intent();
                     intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     intent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                     // ERROR_LOADING, so receivers can tell why nothing loaded.
                     intent.putExtra(EXTRA_STATUS, status.name());
                     intent.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(intent);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  sendErrorBroadcast(filename, null);
               }
            }
         }
         // Expanding a playlist
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Parse arguments
            Playlist myPlaylist = playlist;
            if (null != myPlaylist)
            {
               // The ID is kept before myPlaylist is replaced, so cancel and error broadcasts can
               // still name it.
               String playlistId = myPlaylist.id;
               // All four resource IDs default to 0 and go straight to getStringArray, so a caller
               // must supply each one.
               int filesResId = myIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = myIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = myIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = myIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = myIntent.getStringExtra(EXTRA_FILENAME);
               // Only an empty filename rules out saving; with SAVE_AFTER_EXPANDING true and no
               // filename extra, !"".equals(null) is true, so the result is EXPANDED followed by
               // ERROR_SAVING from savePlaylist.
               boolean saveAfterExpanding = (!"".equals(filename) && myIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
   
               // Check for interruption
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, myPlaylist.id);
                  myPlaylist = null;
               }
               else
               {
                  // Expand the playlist with local files
                  if (null == myPlaylist) // Unlikely
                  {
                     myPlaylist = null;
                  }
                  else
                  {
                     Resources resources = getResources();
                     if (null == resources)
                     {
                        myPlaylist = null;
                     }
                     else
                     {
                        // The builder takes the source's id and title, and the lines below copy
                        // annotation, info, creator and image, so only the tracks come from the
                        // resources.
                        playlistExpander = new Playlist.PlaylistBuilder(myPlaylist.id, myPlaylist.title);
                        if (null != playlistExpander)
                        {
                           String files[] = resources.getStringArray(filesResId);
                           String titles[] = resources.getStringArray(titlesResId);
                           String descriptions[] = resources.getStringArray(descriptionsResId);
                           String trackTypes[] = resources.getStringArray(trackTypesResId);
                           playlistExpander.annotation = myPlaylist.annotation;
                           playlistExpander.info = myPlaylist.info;
                           playlistExpander.creator = myPlaylist.creator;
                           playlistExpander.image = myPlaylist.image;
                           // build yields the expanded playlist, which replaces the local
                           // reference to the static one.
                           myPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                           myPlaylist = null;
                        }
                     }
                  }
               }
               // Report the result and persist to file if asked
               if ((null != playlistExpander) && playlistExpander.isCancelled()) // Was
                                                                                 // cancelled?
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, playlistId);
               }
               else if (null != myPlaylist)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (null != myPlaylist)
                  {
                     Intent intent = new Intent();
                     intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     intent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is replaced before the broadcast, so a receiver calling
                     // getPlaylist gets the expanded one; the broadcast names only its ID.
                     playlist = myPlaylist;
                     intent.putExtra(EXTRA_PLAYLIST_ID, myPlaylist.id);
                     sendBroadcast(intent);
                  }
                  if (saveAfterExpanding)
                  {
                     // The save runs on the same worker thread after EXPANDED is broadcast, moving
                     // the status through SAVING to SAVED or ERROR_SAVING.
                     savePlaylist(myPlaylist, filename);
                  }
               }
               else if (!cancelled) // Error, unless cancelled above
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  sendErrorBroadcast(null, playlistId);
               }
            }
            else // Error
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, null);
            }
         }
         // Saving an existing playlist
         else if (ACTION_SAVE.equals(action))
         {
            // Set here as well as in savePlaylist; with a null playlist or filename it is
            // overwritten at once by ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Parse data passed as parameters
            String filename = myIntent.getStringExtra(EXTRA_FILENAME);
            // Persist to file
            savePlaylist(playlist, filename);
         }
         // Cancelling loading/expanding is handled in onStartCommand()
         else if (ACTION_CANCEL.equals(action))
         {
         }
      }
   }

   /********************************************************************************
    * @fn onStartCommand()
    * @desc Handles cancel requests at once, before they reach the worker thread
    * @param intent
    * @param flags
    * @param startId
    * @return
    *******************************************************************************/
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread as each start request arrives, before the intent is queued, so a
      // cancel acts while a long load or expand is still running on the worker.
      if (null != intent)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) // Cancel
         {
            // The flag is set first; the loader and builder are then told directly, since the
            // worker checks the flag only between steps.
            cancelled = true;
            if (null != playlistLoader)
            {
               playlistLoader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
            }
            if (null != playlistExpander)
            {
               playlistExpander.cancel();
            }
            // stopSelf with no start ID stops the service even if other requests are queued, and
            // onDestroy then repeats the cancel checks.
            stopSelf();
         }
      }
      // super posts each intent, cancel included, to the worker queue and returns the restart mode
      // chosen by IntentService.
      return super.onStartCommand(intent, flags, startId);
   }   
}
