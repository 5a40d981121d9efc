// Stand-in for Google Play Billing's BillingClient: no Play Store app here, so this store answers
// from catalog.properties, answers unpaid, and owns nothing until a test's own payNextFlow() call.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class BillingClient {

  public interface BillingResponseCode {
    int USER_CANCELED = 1;
    int OK = 0;
  }

  public interface ProductType {
    String SUBS = "subs";
  }

  public interface FeatureType {
    String SUBSCRIPTIONS = "subscriptions";
  }

  private static boolean nextFlowPaid = false;

  private final PurchasesUpdatedListener listener;
  private final List<Purchase> owned = new ArrayList<>();
  private final Handler mainThread = new Handler(Looper.getMainLooper());

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  /**
   * For tests only: the next purchase flow, on any client, ends paid instead of cancelled.
   */
  public static void payNextFlow() {
    nextFlowPaid = true;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public void startConnection(BillingClientStateListener stateListener) {
    mainThread.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
  }

  /**
   * Every feature is reported OK here, while Play Billing answers per device.
   */
  public BillingResult isFeatureSupported(String feature) {
    // The stand-in store sells subscriptions, the one feature asked for.
    return new BillingResult(BillingResponseCode.OK, feature);
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
    Properties catalog = new Properties();
    try (InputStream in = BillingClient.class.getResourceAsStream("catalog.properties")) {
      catalog.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("No store catalog", e);
    }
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.products) {
      String entry = catalog.getProperty(product.productId);
      if (entry != null) {
        String[] fields = entry.trim().split("\\s+");
        found.add(new ProductDetails(product.productId, Long.parseLong(fields[0]), fields[1], fields[2]));
      }
    }
    mainThread.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
  }

  /**
   * This stub ignores the asked product type, unlike Play Billing.
   */
  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
    List<Purchase> result = new ArrayList<>(owned);
    mainThread.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), result));
  }

  /**
   * No purchase screen opens here: payNextFlow alone decides the result, while Play Billing
   * reports the user's choice in its own screen.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    boolean paid = nextFlowPaid;
    nextFlowPaid = false;
    if (paid) {
      Purchase purchase = new Purchase(params.productDetails.getProductId(), UUID.randomUUID().toString());
      owned.add(purchase);
      mainThread.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
          Collections.singletonList(purchase)));
    } else {
      mainThread.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null));
    }
    return new BillingResult(BillingResponseCode.OK, "");
  }

  public static class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    /**
     * This build accepts a missing listener and no enablePendingPurchases call, while Play
     * Billing's build throws for either.
     */
    public BillingClient build() {
      return new BillingClient(listener);
    }
  }
}
