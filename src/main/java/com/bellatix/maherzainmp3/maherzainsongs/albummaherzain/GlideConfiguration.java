/*
 * Glide module that makes decoded images prefer ARGB_8888 bitmaps and registers no extra
 * components, so Glide's defaults serve.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // ARGB_8888 keeps alpha and full colour at four bytes per pixel.
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  /** Registers no components of its own: Glide's defaults serve. */
  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
