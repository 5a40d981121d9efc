/*
 * Collects request settings builder-style: the two adapter-extras setters and the option setter
 * pass their arguments to the zzeh instance held in a, zze stores a query string in b, and each
 * setter returns this for chaining. The static accessors a and b let package code read both
 * afterwards.
 */
package com.google.android.gms.ads.search;

import android.os.Bundle;

import com.google.android.gms.ads.internal.client.zzeh;

import options.RequestOption;

public final class zzb {
    private final zzeh a = new zzeh();

    private String b;


    static zzeh a(zzb builder) {
        return builder.a;
    }


    static String b(zzb builder) {
        return builder.b;
    }


    public final zzb zzb(Class adapterClass, Bundle extras) {
        a.zzo(adapterClass, extras);
        return this;
    }


    public final zzb zzd(Class adapterClass, Bundle extras) {
        a.zzr(adapterClass, extras);
        return this;
    }


    public final zzb zzc(RequestOption option) {
        a.zzs(option);
        return this;
    }


    public final zzb zze(String query) {
        this.b = query;
        return this;
    }
}
