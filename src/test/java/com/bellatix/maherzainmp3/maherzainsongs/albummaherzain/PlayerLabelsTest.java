/*
 * Tests TimeFormatter's m:ss and h:mm:ss output and BlinkHelper's repeating tick on the main
 * looper. Looper time is advanced through the shadow, so no real time passes.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The time labels of the music controls and the blink of the paused time. */
@RunWith(RobolectricTestRunner.class)
public class PlayerLabelsTest {

    @Test
    public void timesShowAsMinutesAndSecondsAndHoursFromAnHourOn() {
        // Negative input shows 0:00. 65999 ms truncates to 65 s, giving 1:05 and not 1:06. 3723000
        // ms is 1 h 2 min 3 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void theBlinkTicksFromStartUntilStop() {
        final AtomicInteger ticks = new AtomicInteger();
        final BlinkHelper blink = new BlinkHelper(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });
        blink.start();
        // The second start is part of the check: after 1000 ms of looper time the count must still
        // be exactly 3.
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks.get());
        // After stop, another second of looper time must add no tick.
        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks.get());
    }
}
