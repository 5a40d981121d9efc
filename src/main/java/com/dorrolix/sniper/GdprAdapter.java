/*
 * Keeps the user's GDPR consent answer and a flag for whether the login country is in a fixed set
 * of codes. Callers that ask for the answer before setAgreement has run wait in a list, and each
 * runs once with the answer when it arrives. Callers that ask later are answered at once.
 * updateEuropeanFlag overwrites the flag on every call, and isEuropean returns the result of the
 * latest update.
 */
package com.dorrolix.sniper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Holds the user's GDPR agreement and whether the login country is one where GDPR applies.
 * Callbacks registered before the agreement is known run once it is set.
 */
class GdprAdapter {
  private static final Logger LOG = Logger.getLogger(GdprAdapter.class.getName());

  /**
   * The EU and EEA states and the United Kingdom, as ISO 3166 two-letter codes.
   */
  private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
      "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
      "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
      "IS", "LI", "NO", "GB"));

  /**
   * Null means no answer yet, and whenAgreementKnown relies on that to choose between queuing the
   * callback and calling it.
   */
  private Boolean agreement = null;
  private boolean european = false;
  private final List<Callback<Boolean>> waiting = new ArrayList<>();

  GdprAdapter(MainActivity activity) {
  }

  void whenAgreementKnown(Callback<Boolean> callback) {
    if (agreement == null) {
      waiting.add(callback);
    } else {
      callback.exec(agreement);
    }
  }

  void setAgreement(boolean agreement) {
    this.agreement = agreement;
    LOG.fine("GDPR agreement: " + agreement);
    // A callback that registers again here runs at once, so the list is not changed while it is read.
    for (Callback<Boolean> callback : waiting) {
      callback.exec(agreement);
    }
    // Once agreement is set, whenAgreementKnown never queues again, so the list stays empty and a
    // later setAgreement only changes the value.
    waiting.clear();
  }

  boolean updateEuropeanFlag(String country) {
    // Upper-casing with the root locale lets lower-case codes match: "de" becomes "DE" and is
    // found. A null country throws here.
    european = GDPR_COUNTRIES.contains(country.toUpperCase(Locale.ROOT));
    return european;
  }

  boolean isEuropean() {
    return european;
  }
}
