/*
 * Two-argument callback: a null error string means result carries the value.
 */
package com.dorrolix.sniper;

public interface CallbackWithResult<T> {
  void exec(String error, T result);
}
