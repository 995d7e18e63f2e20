/*
 * Stand-in for Google Play services' ProviderInstaller. There are no Play services here, so the
 * platform's security provider is left as it is.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class ProviderInstaller {
    /**
     * Never throws here, whereas Play services throws when it cannot install its provider.
     */
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        // Nothing to install: the stand-in has no newer provider to offer.
    }
}
