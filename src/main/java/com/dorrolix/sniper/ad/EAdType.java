/*
 * Ad backends; selectAdAggregator builds an adapter for each except UNINITIALIZED.
 */
package com.dorrolix.sniper.ad;

public enum EAdType {
  UNINITIALIZED,
  GOOGLE,
  PUBLISHER,
  AD_COLONY
}
