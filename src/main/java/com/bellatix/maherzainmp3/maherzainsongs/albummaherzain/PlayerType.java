package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * How a track is played by default (the settings screen's DEFAULT_PLAY_MODE stores its name).
 */
public enum PlayerType {
  /** Plays the track from its address as it arrives. */
  STREAM,
  /** Downloads the track into the cache, then plays it from there. */
  DOWNLOAD_AND_PLAY
}
