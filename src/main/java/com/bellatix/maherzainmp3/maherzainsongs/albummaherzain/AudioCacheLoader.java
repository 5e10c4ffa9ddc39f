/*
 * Runs on the IntentService worker thread, handling one intent at a time. It takes the file name
 * extra, decodes the app-private file with AudioCacheMap.read, and answers with a broadcast in the
 * default category. That broadcast carries the name back and, only on success, the map as a
 * parcelable extra.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file of the name AudioCacheService gives it and broadcasts LOADED with
 * the map, or ERROR. A file never saved yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String FILENAME = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FILENAME";
    private static final String AUDIO_CACHE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUDIO_CACHE";
    private static final String PREFIX = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheLoader";
    private static final String LOADED = PREFIX + ".broadcast.LOADED";
    private static final String ERROR = PREFIX + ".broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(FILENAME);
        AudioCacheMap cache = null;
        // A null or empty name skips the read and leaves cache null, so ERROR is sent.
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                cache = null;
            }
        }
        final Intent result = new Intent(cache != null ? LOADED : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The name goes back on both outcomes, even when it is null.
        result.putExtra(FILENAME, fileName);
        if (cache != null) {
            result.putExtra(AUDIO_CACHE, cache);
        }
        sendBroadcast(result);
    }
}
