/*
 * Keeps an in-memory map of cached audio items keyed by URI and coordinates three helper services:
 * a file downloader, a cache saver and a cache loader. Each helper is started by intent, and this
 * service listens for its broadcasts through a receiver registered in onCreate. Callers either
 * bind and call the public methods directly or send action intents handled in onStartCommand, and
 * the PlaylistLoader methods forward to the current map with fallbacks when it is null. Status
 * changes in the map are rebroadcast as STATUS_CHANGE and passed to an optional listener.
 * Switching cache files goes save-then-load: openCache records the new name in pendingFile and
 * saves the loaded one, and the saver receiver starts the load when that save finishes, fails or
 * is cancelled.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Provides EZ access to audio cache files
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Extra keys used in requests to the helper services and in broadcasts to and from them; the
     * receivers below read these same keys from incoming broadcasts, so a sender must use
     * identical strings for its values to be found.
     */
    private static final String FROM_URI = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI";
    private static final String ERROR_MESSAGE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ERROR_MESSAGE";
    private static final String TO_PATH = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TO_PATH";
    private static final String ACCEPT_HEADER = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String OVERWRITE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.OVERWRITE";
    private static final String AUTOPLAY = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY";
    private static final String FILENAME = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FILENAME";
    private static final String AUDIO_CACHE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUDIO_CACHE";
    private static final String STATUS = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.STATUS";
    private static final String FILE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FILE";
    /**
     * PREFIX builds two families of names: ".action." names that onStartCommand dispatches on, and
     * ".broadcast." names this service sends to observers.
     */
    public static final String PREFIX = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCache";
    public static final String START = PREFIX + ".action.START";
    public static final String SAVE_CACHE = PREFIX + ".action.SAVE_CACHE";
    public static final String LOAD_CACHE = PREFIX + ".action.LOAD_CACHE";
    public static final String SET_ITEM = PREFIX + ".action.SET_ITEM";
    public static final String DOWNLOAD = PREFIX + ".action.DOWNLOAD";
    public static final String DELETE = PREFIX + ".action.DELETE";
    public static final String DOWNLOADED = PREFIX + ".broadcast.DOWNLOADED";
    public static final String DOWNLOADING = PREFIX + ".broadcast.DOWNLOADING";
    public static final String CANCELLED = PREFIX + ".broadcast.CANCELLED";
    public static final String SAVED = PREFIX + ".broadcast.SAVED";
    public static final String LOADED = PREFIX + ".broadcast.LOADED";
    public static final String ERROR = PREFIX + ".broadcast.ERROR";
    public static final String ALREADY_IN_CACHE = PREFIX + ".broadcast.ALREADY_IN_CACHE";
    public static final String DELETED = PREFIX + ".broadcast.DELETED";
    public static final String STATUS_CHANGE = PREFIX + ".broadcast.STATUS_CHANGE";
    /**
     * Used by SAVE_CACHE and LOAD_CACHE whenever the intent carries no FILENAME or an empty one.
     */
    private static final String DEFAULT_CACHE_FILE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain_cache.dat";


    // Variables
    private PlaylistLoader cache;
    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep a repeated onCreate from registering twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Single optional observer set through setListener; it receives every status change the map
     * reports, after the STATUS_CHANGE broadcast.
     */
    private StatusListener listener;
    /**
     * Set when a save request is sent and cleared when the saver answers or the service is torn
     * down.
     */
    private boolean saving;
    /**
     * Name of the last cache file whose load succeeded; empty means nothing is loaded, which makes
     * openCache load directly instead of saving first.
     */
    private String loadedFile = "";
    /**
     * Name of the load in progress; loader broadcasts for any other name are ignored, and
     * loadCache will not start a second load of the same name while this is set to it.
     */
    private String loadingFile;
    private boolean loading;
    private final Handler handler = new Handler();
    /**
     * Cache file waiting to be loaded once the current save finishes; empty means no load is
     * waiting.
     */
    private String pendingFile = "";
    /**
     * Name of the save in progress; saver broadcasts for other names are ignored and saveCache
     * will not resend a save for this name.
     */
    private String savingFile;

    public AudioCacheService() {
        // An empty map exists from construction so the getters and setters work before onCreate;
        // onCreate keeps it unless it is null or the shared EMPTY instance.
        cache = new AudioCacheMap();
    }

    /**
     * Save cache
     *
     * @param fileName file to save
     */
    private void saveCache(String fileName) {
        // Skips the request when the name is null or empty, when there is no map, or when a save
        // of this same name is already outstanding; the map is passed as an AudioCacheMap extra,
        // which holds because every map assigned here is created as or cast to one.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            saverIntent.putExtra(AUDIO_CACHE, (AudioCacheMap) cache);
            saverIntent.putExtra(FILENAME, fileName);
            saving = true;
            savingFile = fileName;
            startService(saverIntent);
        }
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#getItem(java.lang.String)
     */
    @Override
    public final CacheItem getItem(String uri) {
        // Falls back to CacheItem.empty() rather than null when the map has been dropped, so
        // callers need no null check.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#getCacheDirectory()
     */
    @Override
    public final String getCacheDirectory() {
        // Returns an empty string when no map exists; download builds its directory from this
        // value.
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#setListener(com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader.StatusListener)
     */
    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#setSize(java.lang.String, int)
     */
    @Override
    public final void setSize(String uri, int size) {
        // Like the other setters, this silently does nothing once onDestroy has set the map to
        // null.
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#setSizeAndStatus(java.lang.String, int, com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.CacheItem.CacheState)
     */
    @Override
    public final void setSizeAndStatus(String uri, int size, CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(uri, size, status);
        }
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#setStatus(java.lang.String, com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.CacheItem.CacheState)
     */
    @Override
    public final void setStatus(String uri, CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#setPath(java.lang.String, java.lang.String)
     */
    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#setComplete(java.lang.String, boolean)
     */
    @Override
    public final void setComplete(String uri, boolean isComplete) {
        if (cache != null) {
            cache.setComplete(uri, isComplete);
        }
    }

    /**
     * Queue a download of a URI into the cache, or announce it if it is already cached
     *
     * @param uri       the item's URI
     * @param overwrite download again even if the item is already cached
     * @param autoplay  passed on with the download request and broadcasts
     * @return true if the item was queued or is already in cache
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        boolean success = false;

        // Make sure source URI is valid
        if (cache != null && uri != null && uri.length() > 0) {
            // An item is queued when overwrite is requested, when the map does not mark it
            // downloaded, or when the file at its stored path is gone; for example, an item marked
            // downloaded whose file was removed outside the app fails the exists() check and is
            // fetched again.
            String toPath;

            // Check if file is already downloaded (we may want to overwrite)
            if (overwrite || !cache.isDownloaded(uri) || !new File(cache.getPath(uri)).exists()) {
                // Policy agrees...queue a request
                if (CachePolicy.isAllowed()) {
                    // Success is reported only when CachePolicy allows the download; if it
                    // refuses, the method returns false and leaves the item's status unchanged.
                    success = true;

                    // Update status
                    cache.setStatus(uri, CacheState.QUEUED);

                    // Make sure cache destination exists
                    File cacheDir = new File(cache.getCacheDirectory());
                    // Creates any missing parent directories; the boolean result is not checked,
                    // so a failure shows up later as a downloader error.
                    cacheDir.mkdirs();

                    // Get file path
                    toPath = cache.createPath(uri);
                    // The new path is stored in the map before the request goes out, so the same
                    // value is read back for TO_PATH and is what later isDownloaded and getPath
                    // calls see.
                    cache.setPath(uri, toPath);

                    // Request the download
                    Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                    fileDownloaderIntent.putExtra(FROM_URI, uri);
                    fileDownloaderIntent.putExtra(TO_PATH, cache.getPath(uri));
                    // The downloader is asked for audio content, and text/html is listed in
                    // UNACCEPTABLE_MIME_TYPES as a type to refuse.
                    fileDownloaderIntent.putExtra(ACCEPT_HEADER, "audio/*");
                    fileDownloaderIntent.putExtra(AUTOPLAY, autoplay);
                    // The OVERWRITE extra sent to the downloader is false regardless of this
                    // method's overwrite argument.
                    fileDownloaderIntent.putExtra(OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    fileDownloaderIntent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                    // The result arrives asynchronously as FileDownloader broadcasts handled by
                    // FileDownloaderReceiver, which moves the item to DOWNLOADING, DOWNLOADED,
                    // CANCELLED or ERROR.
                    startService(fileDownloaderIntent);
                }
            } else {
                // Already cached with its file present: no download is started, the status becomes
                // READY and ALREADY_IN_CACHE carries the existing path and the autoplay flag so an
                // observer can play it at once.
                success = true;

                // Just play the existing item in cache
                toPath = cache.getPath(uri);
                cache.setStatus(uri, CacheState.READY);

                Intent alreadyDownloadedIntent = new Intent();
                alreadyDownloadedIntent.setAction(ALREADY_IN_CACHE);
                alreadyDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyDownloadedIntent.putExtra(FROM_URI, uri);
                alreadyDownloadedIntent.putExtra(TO_PATH, toPath);
                alreadyDownloadedIntent.putExtra(AUTOPLAY, autoplay);
                sendBroadcast(alreadyDownloadedIntent);
            }
        }
        return success;
    }

    /**
     * Broadcast a general error
     */
    final void broadcastError() {
        // Put up a general error notification
        Intent errorIntent = new Intent();
        // This error carries an empty FILE and no ERROR_MESSAGE, so observers cannot tell which
        // item or file it concerns.
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(FILE, "");
        sendBroadcast(errorIntent);
    }

    /**
     * Broadcast status update
     *
     * @param fileName file name associated with changed status
     * @param status   the new status
     */
    final void broadcastStatus(String fileName, CacheState status) {
        // Update any listeners
        Intent statusIntent = new Intent();
        statusIntent.setAction(STATUS_CHANGE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so a receiver can turn it back with
        // CacheState.valueOf.
        statusIntent.putExtra(STATUS, status.name());
        statusIntent.putExtra(FILE, fileName);
        sendBroadcast(statusIntent);
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#contains(java.lang.String)
     */
    @Override
    public final boolean contains(String uri) {
        // Without a map every URI is reported as absent and not downloaded, and getStatus below
        // reports NONE.
        return cache != null ? cache.contains(uri) : false;
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#isDownloaded(java.lang.String)
     */
    @Override
    public final boolean isDownloaded(String uri) {
        return cache != null ? cache.isDownloaded(uri) : false;
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#getStatus(java.lang.String)
     */
    @Override
    public final CacheState getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheState.NONE;
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#getPath(java.lang.String)
     */
    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#getFileName(java.lang.String)
     */
    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    /* (non-Javadoc)
     * @see com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.PlaylistLoader#createPath(java.lang.String)
     */
    @Override
    public final String createPath(String uri) {
        // Returns an empty string instead of a path when no map exists, so a caller cannot tell
        // this apart from a map that produced an empty path.
        return cache != null ? cache.createPath(uri) : "";
    }

    /**
     * Load cache
     *
     * @param fileName file to load
     */
    final void loadCache(String fileName) {
        // Same guard pattern as saveCache: a null or empty name, a missing map or a load of this
        // exact name already in flight sends nothing.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(FILENAME, fileName);
            loading = true;
            loadingFile = fileName;
            startService(loaderIntent);
            // Clearing pendingFile when it names the file now loading stops the saver receiver
            // from requesting the same load a second time.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Open specified cache
     *
     * @param fileName the cache file
     */
    public final void openCache(String fileName) {
        // fileName must not be null because length() is called on it directly. With nothing loaded
        // the file loads at once; with "a.dat" loaded and "b.dat" requested, pendingFile becomes
        // "b.dat" and "a.dat" is saved, and the load of "b.dat" starts from the saver receiver;
        // requesting "a.dat" again only clears pendingFile.
        if (fileName.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                // No cache loaded, so open
                loadCache(fileName);
            } else {
                if (!fileName.equals(loadedFile)) {
                    // Different from loaded cache, save any loaded cache then load new cache
                    pendingFile = fileName;
                    saveCache(loadedFile);
                } else {
                    // Same as loaded cache, so do nothing
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Cancel the item currently being downloaded
     *
     * @param uri URI to cancel
     */
    public final void cancelDownload(String uri) {
        // Only an item whose status is DOWNLOADING gets a cancel request; a QUEUED or otherwise
        // idle item is left alone. The downloader answers with a CANCELLED broadcast, which sets
        // the item's status to CANCELLED.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(uri);
            if (status == CacheItem.CacheState.DOWNLOADING) {
                // Request FileDownloader service to cancel this one - this will result in a
                // broadcast response
                Intent cancelledIntent = new Intent("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelledIntent.putExtra(FROM_URI, uri);
                startService(cancelledIntent);
            }
        }
    }

    /**
     * Delete an item from cache
     *
     * @param fileName item to delete
     * @return true if the item was downloaded and deletion was started
     */
    public final boolean delete(final String fileName) {
        // Returns true as soon as policy allows and the item is marked downloaded, before any file
        // is removed; the real outcome arrives later as a DELETED or ERROR broadcast.
        boolean deleted;
        if (cache != null && fileName != null && fileName.length() > 0 && CachePolicy.isAllowed()
                && cache.isDownloaded(fileName)) {
            deleted = true;
            final String path = cache.getPath(fileName);
            // With an empty stored path the method still returns true but changes nothing.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Remove file
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // Update cache, unless the service was destroyed meanwhile
                                if (cache != null) {
                                    // The item stays in the map, marked incomplete with status
                                    // READY, rather than being removed.
                                    cache.setComplete(fileName, false);
                                    cache.setStatus(fileName, CacheItem.CacheState.READY);
                                }

                                // Inform any observers
                                Intent intent = new Intent();
                                intent.setAction(DELETED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(FROM_URI, fileName);
                                intent.putExtra(TO_PATH, path);
                                sendBroadcast(intent);
                            } else {
                                // The error text comes from a string resource formatted with the
                                // path; the item's key goes in FILE so observers can match it.
                                String errorMessage = getString(R.string.unable_to_delete_file, path);

                                // Signal the error
                                Intent intent = new Intent();
                                intent.setAction(ERROR);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(ERROR_MESSAGE, errorMessage);
                                intent.putExtra(FILE, fileName);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // Reset cache
                    cache.setComplete(fileName, false);
                    cache.setStatus(fileName, CacheItem.CacheState.READY);
                }
            }
        } else {
            deleted = false;
        }
        return deleted;
    }

    /**
     * Broadcast a cache save or load cancellation
     *
     * @param fileName the associated file
     */
    final void broadcastCancelled(String fileName) {
        // Inform any observers
        Intent intent = new Intent();
        // Used for both load and save cancellations; the file name is the only extra, so observers
        // cannot tell which of the two was cancelled.
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, fileName);
        sendBroadcast(intent);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this instance is returned on each bind, letting bound
        // clients call the public methods directly.
        return new ServiceBinder<>(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // The map from the constructor is kept; it is replaced only if it is null or the shared
        // AudioCacheMap.EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change in the map is rebroadcast as STATUS_CHANGE and then passed to the
        // external listener; the loader receiver attaches an identical listener when a loaded map
        // replaces this one.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheState status) {
                // Broadcast this status
                broadcastStatus(uri, status);

                // Update listener
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // Listen for file downloads
        if (downloaderReceiver == null) {
            // The filter lists the four FileDownloader broadcast actions that
            // FileDownloaderReceiver handles; the category must match the CATEGORY_DEFAULT those
            // broadcasts carry.
            IntentFilter intentFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Listen for cache saves
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerReceiver(saverReceiver, intentFilter);
                // Registering a fresh saver receiver also resets the save state, so no earlier
                // save name blocks a new save.
                saving = false;
                savingFile = "";
            }
        }

        // Listen for cache loads
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads: loadingFile is cleared so the first loadCache call is not
                // rejected as a duplicate.
                loading = false;
                loadingFile = "";
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first and their state reset, so the final save below is not
        // blocked by an earlier savingFile; its SAVED broadcast is no longer handled here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Saves the map under the last loaded file name; if nothing was loaded, loadedFile is
        // empty and no save is sent.
        saveCache(loadedFile);

        if (cache != null) {
            // Detaching the listener stops the map from calling broadcastStatus on this service
            // after it is destroyed.
            cache.setListener((StatusListener) null);
        }
        cache = null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; START and SET_ITEM do nothing beyond starting the
        // service, and unknown actions fall through to the return.
        final String action = intent.getAction();
        if (action.equals(START)) {
        } else if (action.equals(SAVE_CACHE)) {
            String fileName = intent.getStringExtra(FILENAME);
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME falls back to DEFAULT_CACHE_FILE for both saving and
                // loading.
                fileName = DEFAULT_CACHE_FILE;
            }
            saveCache(fileName);
        } else if (action.equals(LOAD_CACHE)) {
            String fileName = intent.getStringExtra(FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = DEFAULT_CACHE_FILE;
            }
            loadCache(fileName);
        } else if (action.equals(SET_ITEM)) {
        } else if (action.equals(DOWNLOAD)) {
            // Missing OVERWRITE and AUTOPLAY extras default to false; the boolean result is not
            // reported back to the sender.
            download(intent.getStringExtra(FROM_URI), intent.getBooleanExtra(OVERWRITE, false),
                    intent.getBooleanExtra(AUTOPLAY, false));
        } else if (action.equals(DELETE)) {
            // The FROM_URI extra is the item key that delete looks up in the map.
            delete(intent.getStringExtra(FROM_URI));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver a null intent.
        return Service.START_NOT_STICKY;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * File Downloader callback
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates are applied only to URIs already in the map, so downloader broadcasts for
            // items not queued through this map are ignored. The DOWNLOADING test stands apart
            // from the following chain, but since an action matches at most one name, exactly one
            // branch runs.
            final String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra(TO_PATH);

                    // Update status
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);

                    // Broadcast downloading status
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(FROM_URI, fromUri);
                    downloadingIntent.putExtra(TO_PATH, toPath);
                    sendBroadcast(downloadingIntent);
                }
            }

            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra(TO_PATH);

                    // Broadcast downloaded status
                    cache.setComplete(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    // The autoplay flag is echoed from the downloader's broadcast, which carries
                    // the value download() put in the request.
                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);

                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction(DOWNLOADED);
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra(FROM_URI, fromUri);
                    downloadIntent.putExtra(TO_PATH, toPath);
                    downloadIntent.putExtra(AUTOPLAY, autoplay);
                    sendBroadcast(downloadIntent);
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // A cancelled download only updates the status; observers learn of it through
                    // the STATUS_CHANGE broadcast from the map listener.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // The status becomes ERROR; a non-empty downloader message is forwarded with
                    // the item's URI, otherwise the general error with an empty FILE is sent.
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent cacheErrorIntent = new Intent();
                        cacheErrorIntent.setAction(ERROR);
                        cacheErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message goes under ERROR_MESSAGE, the item under FILE.
                        cacheErrorIntent.putExtra(ERROR_MESSAGE, errorMessage);
                        cacheErrorIntent.putExtra(FILE, fromUri);
                        sendBroadcast(cacheErrorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Cache Loader callback
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts naming the file in loadingFile are handled, so answers to an earlier
            // or different load request are dropped.
            final String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    loadedFile = fileName;
                    // The loaded map replaces the current one wholesale, which is why the status
                    // listener must be attached again below; without it, status changes on the new
                    // map would go unreported.
                    cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE);

                    // Open cache if necessary
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // Set listener
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheState status) {
                            // Broadcast this status
                            broadcastStatus(uri, status);

                            // Update listener
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    // Inform any observers
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(FILENAME, fileName);
                    sendBroadcast(loadedIntent);
                    // The load state is cleared only after LOADED is broadcast, so observers see
                    // the new map already in place.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    // On cancel or error, loadedFile and the current map stay as they were; only
                    // the load state is reset.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Cache Saver callback
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any outcome of the current save, whether saved, cancelled or failed, clears the save
            // state and then starts the pending load, so switching caches goes ahead even when the
            // save fails. For example, with "a.dat" loaded, openCache("b.dat") leads to a SAVED
            // broadcast for "a.dat" and then loadCache("b.dat").
            final String action = intent.getAction();
            if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // Inform any observers
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(FILENAME, fileName);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFile = "";

                    // Load cache if necessary
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadCache clears pendingFile when it starts that load; the reset after
                        // it also covers the case where loadCache's guard skips the request, such
                        // as a load of the same name already in flight.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";

                    // Load cache if necessary
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // A failed save reports only the general error, without the file name, before
                    // the pending load proceeds.
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    // Load cache if necessary
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
}
