package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone (type 1), notification sound (2) or alarm sound (4): copies it into
 * the matching folder of the external storage, adds it to the media store and makes it the
 * default sound of its type. Broadcasts RINGTONE_SET when done, or ERROR with its message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            final File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE
                    ? Environment.DIRECTORY_RINGTONES : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            dir.mkdirs();
            final File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
            try (InputStream in = this.open(item, folder); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            this.sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (final IOException | RuntimeException e) {
            this.sendBroadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
    }

    /** An asset (inside the playlist folder, if any) or a file at a URL. */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            return this.getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        return new URL(item.uri).openStream();
    }
}
