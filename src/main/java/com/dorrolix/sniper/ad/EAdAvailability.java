/*
 * Whether ads may run; AdManager gates banner and fullscreen work on GRANTED.
 */
package com.dorrolix.sniper.ad;

public enum EAdAvailability {
  UNINITIALIZED,
  GRANTED,
  DENIED
}
