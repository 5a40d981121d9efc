package com.dorrolix.sniper;

/**
 * Carries a result (an ad result, the push token, a Boolean), or in BillingAdapter.ensureConnected
 * an error string that is null on success.
 */
public interface Callback<T> {
  void exec(final T result);
}
