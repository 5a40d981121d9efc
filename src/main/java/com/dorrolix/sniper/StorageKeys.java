/*
 * String keys for stored client values: language, installed app version and number of starts.
 */
package com.dorrolix.sniper;

interface StorageKeys {
    String CLIENT_LANGUAGE = "client_language";
    String INSTALLED_APP_VERSION = "installed_app_version";
    String AMOUNT_OF_STARTS = "amount_of_starts";
}
