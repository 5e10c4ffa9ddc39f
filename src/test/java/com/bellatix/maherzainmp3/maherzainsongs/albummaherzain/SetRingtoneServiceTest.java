/*
 * Drives SetRingtoneService directly with an intent naming an asset track that the test expects
 * cannot be read, then checks that the service's last broadcast is the error action and that the
 * alarm sound stays unset.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and broadcast actions are the service's fully qualified class name plus a dot
     * plus the key, so each must match that form exactly.
     */
    private static final String PREFIX = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.";

    /** The album tests set sounds through the screens; this is the service's failure path. */
    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Gone", "", "missing.wav", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // handleIntent runs the service's work synchronously on the test thread, so its broadcasts
        // are recorded by the time it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(PREFIX + "ERROR", sent.get(sent.size() - 1).getAction());
        // No default alarm URI was set beforehand, so null shows that the failure left it
        // untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
