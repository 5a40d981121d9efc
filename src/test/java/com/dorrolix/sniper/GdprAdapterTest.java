/*
 * Checks GdprAdapter inside a running MainActivity: the European flag follows each country code in
 * any letter case, and the agreement reaches callbacks queued before setAgreement as well as those
 * added after it.
 */
package com.dorrolix.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GdprAdapterTest {

  @Test
  public void europeanFlagFollowsCountry() throws Exception {
    GdprAdapter gdpr = Page.start().getGdprAdapter();
    assertTrue(gdpr.updateEuropeanFlag("de"));
    assertTrue(gdpr.isEuropean());
    assertTrue(gdpr.updateEuropeanFlag("GB"));
    // A code outside the set clears the flag that GB set, so isEuropean reflects only the latest
    // update.
    assertFalse(gdpr.updateEuropeanFlag("US"));
    assertFalse(gdpr.isEuropean());
  }

  @Test
  public void agreementReachesCallbacksRegisteredBeforeAndAfter() throws Exception {
    GdprAdapter gdpr = Page.start().getGdprAdapter();
    List<Boolean> answers = new ArrayList<>();
    gdpr.whenAgreementKnown(answers::add);
    assertTrue(answers.isEmpty());
    gdpr.setAgreement(false);
    gdpr.whenAgreementKnown(answers::add);
    assertEquals("[false, false]", answers.toString());
  }
}
