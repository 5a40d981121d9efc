package com.dorrolix.sniper;

/**
 * Used with an error string (null on success) in most places, but with a Boolean result in
 * BillingAdapter.connect.
 */
public interface Callback<T> {
  void exec(final T optionalError);
}
