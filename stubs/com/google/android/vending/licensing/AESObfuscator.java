/*
 * Stand-in for the licensing library, whose licence server can't be had here: the obfuscator
 * that the app hands to its policy. Nothing is stored, so it has nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
