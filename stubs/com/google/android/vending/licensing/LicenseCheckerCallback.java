/*
 * Stand-in for the licensing library, whose licence server can't be had here: the answers that
 * the app's licence check receives.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
