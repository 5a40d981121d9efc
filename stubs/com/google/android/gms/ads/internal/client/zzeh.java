// Stand-in for the Google Mobile Ads SDK's internal request holder that search.zzb fills: it keeps
// the adapter extras and request options that the builder hands it.
package com.google.android.gms.ads.internal.client;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import options.RequestOption;

public final class zzeh {
  private final Map<String, Bundle> networkExtras = new HashMap<>();
  private final Map<String, Bundle> customEventExtras = new HashMap<>();
  private final List<RequestOption> options = new ArrayList<>();

  public void zzo(Class adapterClass, Bundle extras) {
    networkExtras.put(adapterClass.getName(), extras);
  }

  public void zzr(Class adapterClass, Bundle extras) {
    customEventExtras.put(adapterClass.getName(), extras);
  }

  public void zzs(RequestOption option) {
    options.add(option);
  }
}
