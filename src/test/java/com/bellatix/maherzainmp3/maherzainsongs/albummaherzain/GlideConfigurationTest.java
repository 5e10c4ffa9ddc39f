/*
 * Checks that the app's Glide setup decodes a JPEG as ARGB_8888. The test builds a small JPEG in
 * memory and has Glide load it into an 8x8 target. It then pumps the Robolectric main looper until
 * the target's callback stores the bitmap, and asserts the bitmap's config.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideDecodesWithTheModulesFormat() throws InterruptedException {
        final Context context = RuntimeEnvironment.getApplication();
        // A JPEG has no alpha: Glide's own default would decode it as RGB_565.
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The bytes Glide loads are the JPEG produced here at quality 90, so the decode config
        // comes from the encoded data rather than from this ARGB source bitmap.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A one-element array lets the anonymous target hand its result back to the test method.
        final Bitmap[] decoded = new Bitmap[1];
        Glide.with(context).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(final Bitmap bitmap, final GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Polls at most 500 times, 10 ms apart, which is about 5 seconds. Idling the main looper
        // on each pass lets Glide's result reach the target. If nothing arrives, decoded[0] stays
        // null and the assertion below throws a NullPointerException.
        for (int i = 0; i < 500 && decoded[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
