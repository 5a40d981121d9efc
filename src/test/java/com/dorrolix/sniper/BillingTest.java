/*
 * Robolectric tests of billing: prices, restoring and buying subscriptions through the page
 * bridge, and BillingAdapter holding callers back while it connects and while a purchase flow
 * runs. payNextFlow is called before any flow that should end paid; without it a subscribe ends
 * with neither an error nor a purchase. Answers are read from the scripts the app sends to the
 * page.
 */
package com.dorrolix.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

  private static String last() {
    List<String> scripts = Page.scripts();
    return scripts.get(scripts.size() - 1);
  }

  @Test
  public void pricesReachPageInHundredthsWithCurrencySymbol() throws Exception {
    MainActivity activity = Page.start();
    Page.send(activity, "{\"type\": \"billing.get_prices\"}");
    // Prices reach the page as whole numbers in hundredths under a currency symbol, for example
    // 499 for m1.
    assertTrue(last(), last().startsWith("widget.billingUpdatePrices(null, {\"currency\":\"$\",\"prices\":{"));
    assertTrue(last(), last().contains("\"m1\":499") && last().contains("\"m6_s\":1399"));
  }

  @Test
  public void restoreFailsWithNothingOwnedThenGivesThePaidToken() throws Exception {
    MainActivity activity = Page.start();
    Page.send(activity, "{\"type\": \"billing.restore_subscription\"}");
    // With nothing bought, restore answers with an error message and null.
    assertEquals("widget.billingHandleRestore(\"Some error occurred in billing service, no purchases.\", null);", last());
    BillingClient.payNextFlow();
    Page.send(activity, "{\"type\": \"billing.subscribe\", \"data\": {\"id\": \"m1\"}}");
    // Renaming the function turns the purchase answer into the exact restore answer expected, so
    // restore must return the same product and the same 36-character token.
    String bought = last().replace("billingHandleSubscribeResponse", "billingHandleRestore");
    Page.send(activity, "{\"type\": \"billing.restore_subscription\"}");
    assertTrue(last(), last().matches("widget.billingHandleRestore\\(null, \\{\"m1\":\"[-0-9a-f]{36}\"\\}\\);"));
    assertEquals(bought, last());
  }

  @Test
  public void subscribeAnswersUnsupportedCancelledAndPaidOneSecondLater() throws Exception {
    MainActivity activity = Page.start();
    Page.send(activity, "{\"type\": \"billing.subscribe\", \"data\": {\"id\": \"m12\"}}");
    // m12 fails as unsupported without starting a flow. m3 without payNextFlow ends with two
    // nulls.
    assertEquals("widget.billingHandleSubscribeResponse(\"UNSUPPORTED subscription\", null);", last());
    Page.send(activity, "{\"type\": \"billing.subscribe\", \"data\": {\"id\": \"m3\"}}");
    assertEquals("widget.billingHandleSubscribeResponse(null, null);", last());
    BillingClient.payNextFlow();
    Page.exec(activity, "{\"type\": \"billing.subscribe\", \"data\": {\"id\": \"m3\"}}");
    // After 900 ms there are only three scripts (status, unsupported, cancelled), so the paid
    // answer has not been sent yet. One more second brings it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    assertEquals(3, Page.scripts().size());
    Page.idle(1);
    assertTrue(last(), last().matches("widget.billingHandleSubscribeResponse\\(null, \\{\"m3\":\"[-0-9a-f]{36}\"\\}\\);"));
  }

  @Test
  public void callsWhileConnectingWaitForTheConnection() throws Exception {
    BillingAdapter billing = Page.start().billingAdapter;
    List<Object> answers = new ArrayList<>();
    // Both calls arrive while the client is connecting and wait. One second later the connection
    // is up and both get null, and once connected a call is answered at once.
    billing.ensureConnected(answers::add);
    billing.ensureConnected(answers::add);
    assertTrue(answers.isEmpty());
    Page.idle(1);
    assertEquals("[null, null]", answers.toString());
    billing.ensureConnected(answers::add);
    assertEquals(3, answers.size());
  }

  @Test
  public void secondPurchaseWaitsForTheFirstFlowToEnd() throws Exception {
    BillingAdapter billing = Page.start().billingAdapter;
    billing.ensureConnected(error -> { });
    Page.idle(1);
    List<Object> answers = new ArrayList<>();
    BillingClient.payNextFlow();
    // The second purchase is asked for while the first flow runs. It gets null, while the first
    // gets the subs_month_1 purchase.
    billing.purchase(PurchaseNames.SUB_1M, (error, result) -> answers.add(result));
    billing.purchase(PurchaseNames.SUB_3M, (error, result) -> answers.add(result));
    Page.idle(1);
    assertEquals(2, answers.size());
    assertEquals("subs_month_1", ((List<Purchase>) answers.get(0)).get(0).getProducts().get(0));
    assertNull(answers.get(1));
  }
}
