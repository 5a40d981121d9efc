/*
 * Wraps the Play Billing client for six subscription products. connect loads their details into
 * productDetailsById and moves connectionState from CONNECTING to CONNECTED, or back to
 * DISCONNECTED on any failure. The package-level entry points purchase, fetchPrices and
 * queryPurchases each pass through ensureConnected, whose callback gets null on success or an
 * error string, and then run the matching private step with that value. A purchase stores its
 * callback in pendingCallback and sets purchaseInProgress. The store's answer arrives in
 * onPurchasesUpdated, which answers that callback and clears both. Requests that arrive while
 * connecting, or while a flow is open, are retried every 200 ms.
 */
package com.dorrolix.sniper;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

class BillingAdapter implements PurchasesUpdatedListener {
  private static final Logger LOG = Logger.getLogger(BillingAdapter.class.getName());

  private BillingClient billingClient = null;
  private MainActivity activity = null;

  /**
   * Holds the callback of the purchase whose result onPurchasesUpdated will deliver. purchase sets
   * it, and onPurchasesUpdated clears it after answering.
   */
  private CallbackWithResult pendingCallback = null;
  /**
   * Starts as DISCONNECTED, so the first ensureConnected call triggers connect.
   */
  private ConnectionState connectionState = ConnectionState.DISCONNECTED;
  /**
   * True from the launch of a billing flow until onPurchasesUpdated. While it is set,
   * launchPurchaseFlow reschedules itself instead of opening a second flow.
   */
  private boolean purchaseInProgress = false;

  /**
   * Raw map from product id to ProductDetails. It is null until connect runs, and each connect
   * replaces it with a new empty map before the store answers.
   */
  private HashMap productDetailsById = null;

  BillingAdapter(MainActivity activity) {
    this.activity = activity;
    // Registers this object as the purchases listener, so results of flows launched here arrive in
    // onPurchasesUpdated. Pending purchases are enabled for one-time products and prepaid plans.
    billingClient = BillingClient.newBuilder(activity).setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .enablePrepaidPlans()
            .build()
        ).build();
  }

  /**
   * Goes back through purchase, so the connection is checked again and the callback is stored
   * again before the next attempt.
   */
  private void retryPurchase(final PurchaseNames purchaseName, final CallbackWithResult pendingCallback) {
    purchase(purchaseName, pendingCallback);
  }

  private void launchPurchaseFlow(
      final CallbackWithResult pendingCallback, final PurchaseNames purchaseName, final String connectionError
  ) {
    // connectionError is the string that ensureConnected passed on. When it is non-null, no flow
    // is launched and the caller gets that string.
    if (connectionError != null) {
      pendingCallback.exec(connectionError, null);
      return;
    }

    // Another flow is still open, so this polls again in 200 ms until onPurchasesUpdated clears
    // the flag.
    if (purchaseInProgress) {
      Utils.runWithDelay(200, () -> retryPurchase(purchaseName, pendingCallback));
      return;
    }

    // A product id that the store did not return during connect has no entry here, so the lookup
    // gives null.
    ProductDetails productDetails = (ProductDetails) productDetailsById.get(purchaseName.getProductId());
    if (productDetails == null) {
      pendingCallback.exec("Can't find skuDetails by provided id", null);
      return;
    }

    // Set before launching, so a purchase request that arrives meanwhile waits instead of starting
    // a second flow.
    purchaseInProgress = true;

    LOG.fine("Going to buy item with id: " + purchaseName.getShortCode() + "; " + productDetails.getProductId());

    // The flow uses the token of the product's first subscription offer, so the product must have
    // at least one offer.
    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(
            ListHelper.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    // For subscriptions, use the desired offer's offerToken:
                    .setOfferToken(
                          productDetails.getSubscriptionOfferDetails()
                              .get(0)
                              .getOfferToken())
                    .build()
            )
        )
        .build();

    // The response code is only logged here. The outcome of the flow reaches the caller later
    // through onPurchasesUpdated.
    BillingResult r = billingClient.launchBillingFlow(
        activity,
        flowParams
    );
    LOG.fine("launchBillingFlow result: " + r.getResponseCode());
  }

  /**
   * Turns connect's Boolean into the error-string form: true gives null and false gives a message.
   */
  private static void notifyConnectionResult(final Callback callback, final Boolean connectionResult) {
    if (connectionResult) {
      callback.exec(null);
    } else {
      callback.exec("Can't connect to billing service");
    }
  }

  private void retryEnsureConnected(final Callback callback) {
    ensureConnected(callback);
  }

  /**
   * A non-null connectionError is passed through unchanged. Prices are whole
   * hundredths of the currency unit: 4,990,000 micros / 10000 = 499.
   */
  private void loadPrices(final CallbackWithResult callback, final String connectionError) {
    if (connectionError != null) {
      callback.exec(connectionError, null);
    } else {
      // result holds the currency symbol under "currency" and a map from product id to price under
      // "prices".
      HashMap result = new HashMap();
      HashMap prices = new HashMap();
      // A failure is only logged, and the map built so far is still delivered. If getCurrency
      // throws, result stays empty, without even the "prices" key.
      try {
        result.put("currency", getCurrency().getSymbol());
        result.put("prices", prices);
        // Covers every product loaded by connect, each priced from its first offer's first pricing
        // phase.
        for (ProductDetails item : (Collection<ProductDetails>) productDetailsById.values()) {
          // take first pricing phase:

          ProductDetails.PricingPhase pr = item.getSubscriptionOfferDetails()
              .get(0)
              .getPricingPhases()
              .getPricingPhaseList()
              .get(0);
          prices.put(item.getProductId(), (int) (pr.getPriceAmountMicros() / 10000L));
        }
      } catch (Exception e) {
        LOG.severe("error occurred getting prices\n" + e.getLocalizedMessage());
      }
      // In this branch the error argument is null even when an exception was caught above.
      callback.exec(null, result);
    }
  }

  private static void onPurchasesQueried(
      final CallbackWithResult callback, final BillingResult billingResult,
      final List<Purchase> purchases
  ) {
    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
      HashMap m = new HashMap();
      for (Purchase p : purchases) {
        // Keys by the first product id of each purchase. Purchases that share that id keep only
        // the last token.
        m.put(p.getProducts().get(0), p.getPurchaseToken());
      }
      callback.exec(null, m);
    } else {
      LOG.severe(
          "Server rejected queryPurchases request. #"
              + billingResult.getResponseCode() + ":" + billingResult.getDebugMessage()
      );
      // The caller gets only this fixed code, and the response code and debug message go to the
      // log.
      callback.exec("SERVER_REJECTED", null);
    }

  }

  private void queryActivePurchases(final CallbackWithResult callback, final String connectionError) {
    if (connectionError != null) {
      callback.exec(connectionError, null);
    } else {
      // Queries subscription purchases only, matching the SUBS products loaded in connect.
      QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
      billingClient.queryPurchasesAsync(params, (r, list) -> onPurchasesQueried(callback, r, list));
    }
  }

  /**
   * A null callback throws IllegalArgumentException. Otherwise the callback is stored first, so a
   * connection error goes to it directly, while a launched flow answers it later through
   * onPurchasesUpdated.
   */
  synchronized void purchase(final PurchaseNames purchaseName, final CallbackWithResult pendingCallback) {
    if (pendingCallback == null) {
      throw new IllegalArgumentException("Callback can't be null");
    }
    this.pendingCallback = pendingCallback;

    ensureConnected((Callback<String>) s -> launchPurchaseFlow(pendingCallback, purchaseName, s));
  }

  void connect(final Callback callback) {
    // A fresh map on each connect, so details from an earlier attempt do not survive a reconnect.
    productDetailsById = new HashMap();
    // Set before startConnection, so ensureConnected calls made meanwhile poll instead of
    // connecting again.
    connectionState = ConnectionState.CONNECTING;
    this.billingClient.startConnection(new BillingClientStateListener() {
      // An OK response with an empty list still counts as a failure, because purchases and prices
      // both depend on the details.
      private void handleProductDetails(
          Callback callback, BillingResult billingResult, List<ProductDetails> productDetailsList
      ) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
          if (productDetailsList.isEmpty()) {
            LOG.severe("Can't get list of products, it is empty");
            connectionState = ConnectionState.DISCONNECTED;
            if (callback != null) {
              callback.exec(false);
            }
          } else {
            // Only products the store returned are stored. An id missing here later makes
            // launchPurchaseFlow report that it can't find the details.
            for (ProductDetails pd : productDetailsList){
              productDetailsById.put(pd.getProductId(), pd);
            }
            connectionState = ConnectionState.CONNECTED;
            if (callback != null) {
              callback.exec(true);
            }
          }
        } else {
          LOG.severe(
              "Can't get SKU details #" + billingResult.getResponseCode() + ":"
                  + billingResult.getDebugMessage()
          );
          connectionState = ConnectionState.DISCONNECTED;
          if (callback != null) {
            callback.exec(false);
          }
        }
      }

      // Only marks the state as DISCONNECTED. The next ensureConnected call sees that and connects
      // again.
      @Override
      public void onBillingServiceDisconnected() {
        // Try to restart the connection on the next request to
        // Google Play by calling the startConnection() method.
        LOG.severe("Can't connect to billing service, reconnect?");
        connectionState = ConnectionState.DISCONNECTED;
      }

      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // Success is not reported yet. The state stays CONNECTING until the product-details query
        // answers in handleProductDetails.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
          // The six ids queried here are the only products that purchases and prices can use
          // later.
          List<QueryProductDetailsParams.Product> products = new ArrayList<>();
          products.add(
              QueryProductDetailsParams.Product.newBuilder()
                  .setProductId(PurchaseNames.SUB_1M.getProductId())
                  .setProductType(BillingClient.ProductType.SUBS)
                  .build()
          );
          products.add(
              QueryProductDetailsParams.Product.newBuilder()
                  .setProductId(PurchaseNames.SUB_3M.getProductId())
                  .setProductType(BillingClient.ProductType.SUBS)
                  .build()
          );
          products.add(
              QueryProductDetailsParams.Product.newBuilder()
                  .setProductId(PurchaseNames.SUB_6M.getProductId())
                  .setProductType(BillingClient.ProductType.SUBS)
                  .build()
          );
          products.add(
              QueryProductDetailsParams.Product.newBuilder()
                  .setProductId(PurchaseNames.SUB_1M_SALE.getProductId())
                  .setProductType(BillingClient.ProductType.SUBS)
                  .build()
          );
          products.add(
              QueryProductDetailsParams.Product.newBuilder()
                  .setProductId(PurchaseNames.SUB_3M_SALE.getProductId())
                  .setProductType(BillingClient.ProductType.SUBS)
                  .build()
          );
          products.add(
              QueryProductDetailsParams.Product.newBuilder()
                  .setProductId(PurchaseNames.SUB_6M_SALE.getProductId())
                  .setProductType(BillingClient.ProductType.SUBS)
                  .build()
          );

          QueryProductDetailsParams queryProductDetailsParams =
              QueryProductDetailsParams.newBuilder()
                  .setProductList(products)
                  .build();

          billingClient.queryProductDetailsAsync(queryProductDetailsParams,
              (br, list) -> handleProductDetails(callback, br, list));
        } else {
          LOG.severe(
              "Can't connect to Billing Service: #" + billingResult.getResponseCode() + ":"
                  + billingResult.getDebugMessage()
          );
          connectionState = ConnectionState.DISCONNECTED;
          if (callback != null) {
            callback.exec(false);
          }
        }
      }
    });
  }

  /**
   * Takes the currency code from the first pricing phase of SUB_1M's first offer, so loadPrices
   * labels every product with that one symbol. It throws when SUB_1M details or its offers are
   * missing.
   */
  Currency getCurrency() throws Exception {
    ProductDetails sku1M = (ProductDetails) productDetailsById.get(PurchaseNames.SUB_1M.getProductId());
    if (sku1M == null) {
      throw new Exception("Can't get SUB_1M product details");
    } else {
      List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = sku1M.getSubscriptionOfferDetails();

      if (subscriptionOfferDetails == null) {
        throw new Exception("Can't get subscription offer details for SUB_1M");
      }

      ProductDetails.PricingPhase pr = subscriptionOfferDetails
          .get(0)
          .getPricingPhases()
          .getPricingPhaseList()
          .get(0);

      return Currency.getInstance(pr.getPriceCurrencyCode());
    }
  }

  /**
   * Checks run in order. DISCONNECTED starts connect, CONNECTING polls every 200 ms, and otherwise
   * subscription support is checked before CONNECTED gives null. A null callback throws.
   */
  synchronized void ensureConnected(final Callback callback) {
    if (callback == null) {
      throw new IllegalArgumentException("callback is mismatched");
    }

    if (connectionState == ConnectionState.DISCONNECTED) {
      // connect answers with a Boolean, which notifyConnectionResult turns into null or an error
      // string.
      connect(c -> notifyConnectionResult(callback, (Boolean) c));
    } else if (connectionState == ConnectionState.CONNECTING) {
      Utils.runWithDelay(200, () -> retryEnsureConnected(callback));
    } else if (this.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
        != BillingResponseCode.OK) {
      // This check runs on every call that reaches it, including calls made while already
      // CONNECTED.
      callback.exec("Subscriptions are not allowed at this device");
    } else if (this.connectionState == ConnectionState.CONNECTED) {
      callback.exec(null);
    } else {
      callback.exec("Unsupported state. " + "Can't handle Billing Instance for state " + this.connectionState.name());
    }
  }

  /**
   * Receives results of the flows launched here. OK with a list passes the purchases, a user
   * cancellation passes null for both arguments, and any other code passes an error string.
   */
  @Override
  public void onPurchasesUpdated(
      BillingResult billingResult,
      @Nullable List<Purchase> list
  ) {
    LOG.fine("onPurchasesUpdated with code: " + billingResult.getResponseCode());
    LOG.fine("amount of purchases: " + (list == null ? "null" : list.size()));

    if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {
      // the only success status has been returned
      pendingCallback.exec(null, list);

    } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
      // Handle an error caused by a user cancelling the purchase flow.
      pendingCallback.exec(null, null);
    } else {
      // Handle any other error codes.
      pendingCallback.exec("responseCode is " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage(), null);
    }
    // Cleared after every outcome, so a launchPurchaseFlow that is waiting proceeds on its next
    // 200 ms poll.
    pendingCallback = null;
    purchaseInProgress = false;
  }

  /**
   * A null callback throws. Otherwise the map from loadPrices is delivered, or an error from
   * ensureConnected is passed through unchanged.
   */
  synchronized void fetchPrices(final CallbackWithResult callback) {
    if (callback == null) {
      throw new IllegalArgumentException("callback is mismatched");
    } else {
      ensureConnected(s -> loadPrices(callback, (String) s));
    }
  }

  /**
   * Delivers a map from product id to purchase token for active subscriptions, or an error string.
   */
  synchronized void queryPurchases(final CallbackWithResult callback) {
    if (callback == null) {
      throw new IllegalArgumentException("Callback can't be null");
    } else {
      ensureConnected(s -> queryActivePurchases(callback, (String) s));
    }
  }
}
