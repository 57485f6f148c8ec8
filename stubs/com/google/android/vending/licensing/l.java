/*
 * Stand-in for the licensing library, whose licence server can't be had here: the policy that
 * the app hands to its LicenseChecker. It keeps no licence response.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class l implements Policy {

    public l(Context context, AESObfuscator obfuscator) {
    }
}
