/*
 * Static helpers for network state and the main thread: a connectivity check, a delayed post onto
 * the main looper, and a check for whether the caller runs on that looper.
 */
package com.dorrolix.sniper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class Utils {

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager.getActiveNetworkInfo();
    // No active network gives null, which counts as offline, the same as a network that exists but
    // is not connected.
    return network != null && network.isConnected();
  }

  /**
   * Runs the task on the main thread after the delay, whichever thread calls this.
   */
  public static void runWithDelay(int millis, Runnable task) {
    new Handler(Looper.getMainLooper()).postDelayed(task, millis);
  }

  public static boolean isMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }
}
