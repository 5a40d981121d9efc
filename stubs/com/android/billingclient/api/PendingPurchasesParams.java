// Stand-in for Google Play Billing's PendingPurchasesParams: the stand-in store has no pending purchases.
package com.android.billingclient.api;

public class PendingPurchasesParams {

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    /**
     * This stub records nothing, unlike Play Billing.
     */
    public Builder enableOneTimeProducts() {
      return this;
    }

    public Builder enablePrepaidPlans() {
      return this;
    }

    public PendingPurchasesParams build() {
      return new PendingPurchasesParams();
    }
  }
}
