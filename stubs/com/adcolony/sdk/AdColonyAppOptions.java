// Stand-in for the AdColony SDK's AdColonyAppOptions: it keeps the privacy settings it is given.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
  private final Map<String, Object> privacy = new HashMap<>();

  public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
    privacy.put(framework + "_required", required);
    return this;
  }

  public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) {
    privacy.put(framework + "_consent", consent);
    return this;
  }
}
