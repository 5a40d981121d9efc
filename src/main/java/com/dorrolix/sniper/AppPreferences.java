/*
 * Wraps a private SharedPreferences file that holds a launch counter, a stored app version and the
 * client language. Reads fall back to defaults, and writes go through apply.
 */
package com.dorrolix.sniper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.logging.Logger;

class AppPreferences {
  private static Logger LOG = Logger.getLogger(AppPreferences.class.getName());

  private int installedVersion = 0;
  private SharedPreferences prefs;

  AppPreferences(Context context) {
    prefs = context.getSharedPreferences(context.getString(R.string.pkey), Context.MODE_PRIVATE);
    // Read once at construction, and -1 when nothing has been stored under the version key yet.
    installedVersion = getInstalledAppVersion();
  }

  int getStartCount() {
    return prefs.getInt(StorageKeys.AMOUNT_OF_STARTS, 0);
  }

  int getInstalledAppVersion() {
    return prefs.getInt(StorageKeys.INSTALLED_APP_VERSION, -1);
  }

  void incrementStartCount() {
    // The count starts from 0 when unset, so the first call stores 1 and the tenth stores 10.
    prefs.edit().putInt(StorageKeys.AMOUNT_OF_STARTS, getStartCount() + 1).apply();
  }

  AppPreferences commit() {
    prefs.edit().commit();
    return this;
  }

  void setClientLanguage(String language) {
    prefs.edit().putString(StorageKeys.CLIENT_LANGUAGE, language).apply();
  }
}
