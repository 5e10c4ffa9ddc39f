package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.";

    private List<Intent> run(final AudioItem item, final int type) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "AUDIO_FOLDER", "").putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws Exception {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"), () -> written);
        final List<Intent> sent = run(new AudioItem("Tone", "", "tone.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(PREFIX + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        final Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(set);
        try (InputStream asset = app.getAssets().open("tone.wav")) {
            assertEquals(asset.available(), written.size());
        }
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        final List<Intent> sent = run(new AudioItem("Gone", "", "missing.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", sent.get(sent.size() - 1).getAction());
    }
}
