/*
 * Stand-in for the licensing library, whose licence server can't be had here: every check is
 * refused with NOT_LICENSED, so the app runs in its own grace period and then asks to be bought.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
