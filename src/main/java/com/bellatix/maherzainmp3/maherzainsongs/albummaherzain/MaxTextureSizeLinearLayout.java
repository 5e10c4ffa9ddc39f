package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Reads the canvas's maximum bitmap width and height on the first
 * hardware-accelerated draw and stores them in TextureLimits,
 * then stops drawing itself.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Without this a LinearLayout skips onDraw, and the limits would never be read.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Only a hardware-accelerated canvas reports the GPU texture limits; a software canvas reports
    // other values.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      // Is hardware acceleration enabled?
      TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
      TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
    }
    // Turns drawing off after the first pass whatever the outcome, so a software first draw leaves
    // TextureLimits unset.
    setWillNotDraw(true);
  }
}
