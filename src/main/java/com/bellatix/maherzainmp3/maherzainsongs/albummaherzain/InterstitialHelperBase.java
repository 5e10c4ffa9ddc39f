/*
 * Abstract base for interstitial ad helpers. Subclasses load and show the ad, and getState picks
 * when the caller's follow-up action runs: before the ad, right after showing, or when the ad's
 * activity stops or is destroyed. Each of those paths ends with AdHelper.finishInterstitial.
 * Static fields are shared by every helper instance. The receiver added through
 * registerStateReceiver listens for the player's state broadcasts, and while awaitingPause is set
 * it records the item that was paused.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
  static boolean interstitialPending;
  static boolean awaitingPause;
  static AudioItem pausedItem;
  static Context appContext;
  private static AudioServiceReceiver audioStateReceiver;
  boolean adsEnabled = true;
  private Runnable pendingAction;

  static void registerStateReceiver(Context context) {
    // Registers at most once; later calls do nothing until unregisterStateReceiver clears the
    // field.
    if (audioStateReceiver == null) {
      IntentFilter filter = new IntentFilter("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioStateReceiver = new AudioServiceReceiver();
      context.registerReceiver(audioStateReceiver, filter);
    }
  }

  static void unregisterStateReceiver(Context context) {
    if (audioStateReceiver != null) {
      try {
        context.unregisterReceiver(audioStateReceiver);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      audioStateReceiver = null;
    }
  }

  protected abstract boolean prepareForActivity(Activity activity);

  protected abstract boolean isAdLoaded();

  protected abstract int getState();

  protected abstract boolean displayAd(Activity parentActivity);

  /**
   * Clearing the action after it runs means it runs at most once, even if more than one timing
   * path fires.
   */
  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  /**
   * Stores the action. With BEFORE_SHOW the action runs first, and the ad is still shown. If
   * displayAd returns false, or the state is AFTER_SHOW, the action runs right after. Otherwise it
   * waits for resetAfterStop or resetAfterDestroy. Example: with AFTER_STOP and the ad shown, this
   * returns true and leaves the action pending.
   */
  public final boolean showInterstitial(Activity parentActivity, Runnable actionAfterAd) {
    pendingAction = actionAfterAd;
    if (getState() == ActionTiming.BEFORE_SHOW) {
      runPendingAction();
      AdHelper.finishInterstitial();
    }
    boolean showing = displayAd(parentActivity);
    if (!showing || getState() == ActionTiming.AFTER_SHOW) {
      runPendingAction();
      AdHelper.finishInterstitial();
    }
    return showing;
  }

  protected abstract void requestAd();

  /**
   * AFTER_STOP_OR_DESTROY lets the action run on whichever of stop or destroy comes first, since
   * it is cleared once run; finishInterstitial is called in either case.
   */
  protected final void resetAfterStop() {
    if (getState() == ActionTiming.AFTER_STOP || getState() == ActionTiming.AFTER_STOP_OR_DESTROY) {
      runPendingAction();
    }
    AdHelper.finishInterstitial();
  }

  protected final void resetAfterDestroy() {
    if (getState() == ActionTiming.AFTER_STOP_OR_DESTROY) {
      runPendingAction();
    }
    AdHelper.finishInterstitial();
  }

  protected void onAdDismissed() {
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) return;
      String action = intent.getAction();
      if ("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.STATE");
        // valueOf throws if the extra is missing or names no PlayerState constant.
        switch (AudioService.PlayerState.valueOf(stateStr)) {
          case Paused:
            if (awaitingPause) {
              pausedItem = intent.getParcelableExtra("com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.CURRENT_ITEM");
              awaitingPause = false;
            }
            break;
          default:
            break;
        }
      }
    }
  }
}
