/*
 * Billing connection states. While CONNECTING, callers poll until the state settles.
 */
package com.dorrolix.sniper;

enum ConnectionState {
  DISCONNECTED,
  CONNECTING,
  CONNECTED;
}
