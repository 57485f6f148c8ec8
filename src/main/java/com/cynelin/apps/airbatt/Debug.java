/*
 * Debug logging switch: isDebugEnabled returns false, so the guarded log calls never run.
 */
package com.cynelin.apps.airbatt;

abstract class Debug {
    public static boolean isDebugEnabled() {
        return false;
    }
}
