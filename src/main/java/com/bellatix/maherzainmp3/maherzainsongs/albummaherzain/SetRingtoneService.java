package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone (type 1), notification sound (2) or alarm sound (4): adds it to the
 * media store in the matching folder of the external storage, copies the track into it and makes it
 * the default sound of its type. Broadcasts RINGTONE_SET when done, or ERROR with its message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Starts every extra name and broadcast action; senders and receivers must use the same
     * prefix.
     */
    private static final String PREFIX = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * IntentService runs this on a worker thread, one intent at a time, so the network and file
     * copy below do not block the UI.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // Any type other than ringtone or notification uses the alarms folder.
            final String folderName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            // The file name is the URI's last segment: "songs/track.mp3" gives "track.mp3". A URI
            // without '/' is used whole.
            final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // RELATIVE_PATH exists from Q on. Before that, DATA takes an absolute path, so the
            // folder has to exist first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file in the folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(folderName);
                // The result is not checked; a folder that cannot be made shows up as a failed
                // insert or write.
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            final Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Both streams are closed before the sound is made the default, so the file is
            // complete by then.
            try (InputStream in = this.open(item, folder); OutputStream out = this.getContentResolver().openOutputStream(uri)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Writing this system setting needs the WRITE_SETTINGS grant; a SecurityException is
            // caught below and broadcast as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            this.sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (final IOException | RuntimeException e) {
            // String.valueOf sends a null message as "null" rather than leaving the extra out.
            this.sendBroadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
    }

    /** An asset (inside the playlist folder, if any) or a file at a URL. */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is "folder/uri", e.g. "album/track.mp3", or just the URI when there
            // is no folder.
            return this.getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // Any other URI is opened as a URL and read on this worker thread.
        return new URL(item.uri).openStream();
    }
}
