// Stand-in for the AdColony SDK's AdColonyInterstitial: showing it closes it, and a zone of
// AdColony.REWARDED_ZONES gives its reward to the reward listener first. An ad shows only once:
// showing it again returns false and does nothing.
package com.adcolony.sdk;

public class AdColonyInterstitial {
  private final String zoneId;
  private AdColonyInterstitialListener listener;
  private boolean shown = false;

  AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
    this.zoneId = zoneId;
    this.listener = listener;
  }

  public void setListener(AdColonyInterstitialListener listener) {
    this.listener = listener;
  }

  public boolean show() {
    if (shown) {
      return false;
    }
    shown = true;
    AdColony.post(() -> {
      if (AdColony.REWARDED_ZONES.contains(zoneId) && AdColony.getRewardListener() != null) {
        AdColony.getRewardListener().onReward(new AdColonyReward(true));
      }
      listener.onClosed(this);
    });
    return true;
  }

  public boolean destroy() {
    return true;
  }
}
