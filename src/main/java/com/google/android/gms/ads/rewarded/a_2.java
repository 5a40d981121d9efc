/*
 * Declares an empty abstract class with no members in this package.
 */
package com.google.android.gms.ads.rewarded;

public abstract class a_2 {}
