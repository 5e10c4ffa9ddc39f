/*
 * Takes requests as start intents on the main thread: each new source URI gets a cancel flag in
 * the downloads map and a job on the single worker thread. The worker runs download(), then posts
 * back to the main thread to drop that URI's flag and stop the service once the map is empty.
 * Because the map is only touched on the main thread, the flag is the one link between a running
 * download and a later CANCEL.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a URI to a path over HTTP, one request after another, and broadcasts DOWNLOADING when
 * the content starts to arrive, then DOWNLOADED, CANCELLED or ERROR (with a message), each with
 * the request's FROM_URI, TO_PATH and AUTOPLAY. The file is written beside its path and moved
 * there once complete, so a file at the path is always whole. The CANCEL action with FROM_URI
 * stops that URI's download.
 */
public class FileDownloader extends Service {
    private static final String FROM_URI = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FROM_URI";
    private static final String TO_PATH = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.TO_PATH";
    private static final String ACCEPT_HEADER = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String OVERWRITE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.OVERWRITE";
    private static final String AUTOPLAY = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUTOPLAY";
    private static final String ERROR_MESSAGE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.ERROR_MESSAGE";
    private static final String PREFIX = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.FileDownloader";
    private static final String CANCEL = PREFIX + ".action.CANCEL";
    private static final String DOWNLOADED = PREFIX + ".broadcast.DOWNLOADED";
    private static final String DOWNLOADING = PREFIX + ".broadcast.DOWNLOADING";
    private static final String CANCELLED = PREFIX + ".broadcast.CANCELLED";
    private static final String ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * One worker thread, so queued downloads run one at a time in the order they were requested.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Carries a finished job back to the main thread, where the downloads map is kept.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Cancel flags of the downloads queued or running, by source URI (main thread only). */
    private final Map<String, AtomicBoolean> downloads = new HashMap<>();

    /**
     * Binding is refused; the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String uri = intent.getStringExtra(FROM_URI);
        // A CANCEL for a URI with no entry does nothing; it only stops the service, through the
        // check below, when nothing is queued.
        if (uri != null && CANCEL.equals(intent.getAction())) {
            final AtomicBoolean cancelled = this.downloads.get(uri);
            if (cancelled != null) {
                cancelled.set(true);
            }
        } else if (uri != null && !this.downloads.containsKey(uri)) {
            // A second request for a URI already queued is served by the first.
            final AtomicBoolean cancelled = new AtomicBoolean();
            // The flag is registered before the job is queued, so a CANCEL that arrives while the
            // job waits is still seen.
            this.downloads.put(uri, cancelled);
            this.worker.execute(() -> {
                download(intent, cancelled);
                // The entry is removed only after the job ends, so a new request for the same URI
                // made while it runs is ignored.
                this.handler.post(() -> {
                    this.downloads.remove(uri);
                    if (this.downloads.isEmpty()) {
                        stopSelf();
                    }
                });
            });
        }
        // If a cancel or a duplicate request leaves nothing queued, the service ends at once.
        if (this.downloads.isEmpty()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Flags running and queued jobs so they end early; shutdown lets queued jobs still run,
        // and each one finds its flag set and broadcasts CANCELLED.
        for (final AtomicBoolean cancelled : this.downloads.values()) {
            cancelled.set(true);
        }
        this.worker.shutdown();
    }

    /** Runs one request on the worker thread. */
    private void download(final Intent request, final AtomicBoolean cancelled) {
        final File to = new File(request.getStringExtra(TO_PATH));
        // For example, "/x/song.mp3" is first written as "/x/song.mp3.part".
        final File part = new File(to.getPath() + ".part");
        // A download cancelled while it waited in the queue never opens a connection.
        if (cancelled.get()) {
            broadcast(request, CANCELLED, null);
            return;
        }
        if (to.exists() && !request.getBooleanExtra(OVERWRITE, false)) {
            // Not overwritten: the file already there is the download.
            broadcast(request, DOWNLOADED, null);
            return;
        }
        String error;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(FROM_URI)).openConnection();
            final String accept = request.getStringExtra(ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            // Keeps only the media type, without parameters, so the list check works: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg".
            final String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            final List<String> unacceptable = request.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
            // Any status outside 2xx is an error, for example "HTTP 404 Not Found".
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable content type " + mimeType;
            } else {
                broadcast(request, DOWNLOADING, null);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    final byte[] buffer = new byte[16384];
                    // Stops at the end of the stream, where read returns -1, or at the first
                    // 16384-byte chunk read after the flag is set.
                    for (int n = in.read(buffer); n >= 0 && !cancelled.get(); n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
                // The partial file of a cancelled download is deleted so it is never taken for a
                // whole file.
                if (cancelled.get()) {
                    part.delete();
                    broadcast(request, CANCELLED, null);
                    return;
                }
                // Clears the old file first, which is only there when OVERWRITE was asked for, so
                // the rename has a free target.
                to.delete();
                if (part.renameTo(to)) {
                    broadcast(request, DOWNLOADED, null);
                    return;
                }
                // Only reached when the rename fails.
                error = "Unable to write " + to.getPath();
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Every error path ends here and deletes whatever part was written.
        part.delete();
        broadcast(request, ERROR, error);
    }

    private void broadcast(final Intent request, final String action, final String errorMessage) {
        final Intent intent = new Intent(action);
        // Adds the default category to each broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, request.getStringExtra(FROM_URI));
        intent.putExtra(TO_PATH, request.getStringExtra(TO_PATH));
        intent.putExtra(AUTOPLAY, request.getBooleanExtra(AUTOPLAY, false));
        if (errorMessage != null) {
            intent.putExtra(ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}
