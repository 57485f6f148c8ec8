/*
 * Application class with no members; it leaves the base Application behavior unchanged.
 */
package com.cynelin.apps.airbatt;

import android.app.Application;

public class MyApp extends Application {
}
