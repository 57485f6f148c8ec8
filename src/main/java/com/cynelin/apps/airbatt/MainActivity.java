/*
 * Entry activity that scans while it is started: onStart starts the scanner and registers for the
 * CLOSE_APP broadcast, and onStop undoes both. A result with request code 1876 and RESULT_OK, or a
 * granted first permission for request code 1877, starts the scanner again.
 */
package com.cynelin.apps.airbatt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MainActivity extends BatteryActivity {
    BroadcastReceiver closeReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1876 && resultCode == Activity.RESULT_OK) {
            startScanner();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here so that onStart and onStop register and unregister the same instance;
        // CLOSE_APP, which MyReceiver sends on disconnect, finishes the activity.
        closeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1877 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startScanner();
        registerReceiver(closeReceiver, new IntentFilter("CLOSE_APP"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopScanner();
        unregisterReceiver(closeReceiver);
    }
}
