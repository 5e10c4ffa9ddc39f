package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * The largest bitmap size the GPU takes, read by MaxTextureSizeLinearLayout on its first
 * hardware-accelerated draw; 0 until then.
 */
public final class TextureLimits {

  /** Maximum bitmap width in pixels. */
  public static int maxWidth;

  /** Maximum bitmap height in pixels. */
  public static int maxHeight;

  /**
   * Holds only the two static limits, so it is never instantiated.
   */
  private TextureLimits() {
  }
}
