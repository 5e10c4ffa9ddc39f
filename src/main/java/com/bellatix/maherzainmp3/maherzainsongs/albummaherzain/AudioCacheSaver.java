/*
 * Runs on the IntentService worker thread. It takes a file name and a parcelled AudioCacheMap from
 * the intent and overwrites the app-private file through a buffered stream with
 * AudioCacheMap.write. The outcome goes out as a default-category broadcast that carries only the
 * name.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map that AudioCacheService hands it to the app's cache file of that
 * name, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String FILENAME = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.FILENAME";
    private static final String AUDIO_CACHE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.AUDIO_CACHE";
    private static final String PREFIX = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.AudioCacheSaver";
    private static final String SAVED = PREFIX + ".broadcast.SAVED";
    private static final String ERROR = PREFIX + ".broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(AUDIO_CACHE);
        // ERROR is the starting value, so a missing name, a missing map or a failed write all end
        // as ERROR.
        String action = ERROR;
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cache.write(out);
                // SAVED is set before the stream closes; if the flush on close throws, the catch
                // turns it back into ERROR.
                action = SAVED;
            } catch (IOException e) {
                action = ERROR;
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FILENAME, fileName);
        sendBroadcast(result);
    }
}
