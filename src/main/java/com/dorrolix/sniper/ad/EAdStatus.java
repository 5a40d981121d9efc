/*
 * Lifecycle states AdManager tracks separately for banner, fullscreen and video.
 */
package com.dorrolix.sniper.ad;

public enum EAdStatus {
  UNINITIALIZED,
  LOADING,
  READY,
  SHOWING,
  ERROR
}
