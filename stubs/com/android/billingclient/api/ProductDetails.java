// Stand-in for Google Play Billing's ProductDetails: one offer with one pricing phase per product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
  private final String productId;
  private final SubscriptionOfferDetails offer;

  ProductDetails(String productId, long priceAmountMicros, String priceCurrencyCode, String offerToken) {
    this.productId = productId;
    this.offer = new SubscriptionOfferDetails(offerToken, new PricingPhase(priceAmountMicros, priceCurrencyCode));
  }

  public String getProductId() {
    return productId;
  }

  /**
   * This stub always returns one offer, while Play Billing returns null for products that are not
   * subscriptions.
   */
  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return Collections.singletonList(offer);
  }

  public static class SubscriptionOfferDetails {
    private final String offerToken;
    private final PricingPhases pricingPhases;

    SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
      this.offerToken = offerToken;
      this.pricingPhases = new PricingPhases(phase);
    }

    public String getOfferToken() {
      return offerToken;
    }

    public PricingPhases getPricingPhases() {
      return pricingPhases;
    }
  }

  public static class PricingPhases {
    private final List<PricingPhase> phases;

    PricingPhases(PricingPhase phase) {
      this.phases = Collections.singletonList(phase);
    }

    public List<PricingPhase> getPricingPhaseList() {
      return phases;
    }
  }

  public static class PricingPhase {
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    PricingPhase(long priceAmountMicros, String priceCurrencyCode) {
      this.priceAmountMicros = priceAmountMicros;
      this.priceCurrencyCode = priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
      return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
      return priceCurrencyCode;
    }
  }
}
