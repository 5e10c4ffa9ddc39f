package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

/**
 * Glide applies this module's options to the builder before the Glide instance is created.
 */
public class GlideConfiguration implements a {
  @Override
  public final void a(GlideBuilder builder) {
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
