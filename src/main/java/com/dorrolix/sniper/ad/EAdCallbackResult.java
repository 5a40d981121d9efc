/*
 * Outcomes passed to ad callbacks by the adapters and AdManager.
 */
package com.dorrolix.sniper.ad;

public enum EAdCallbackResult {
  SUCCESS,
  LOADING,
  NO_AD_AVAILABLE,
  USER_CANCELED,
  ERROR,
  SHOWING_AD
}
