/*
 * Opens or closes the battery screen as a matching Bluetooth device connects or disconnects. An
 * event goes on only if it has a device, a non-empty action and a device that DeviceFilter
 * accepts. An ACL connect starts MainActivity, and an ACL disconnect broadcasts CLOSE_APP, which a
 * started MainActivity answers by finishing.
 */
package com.cynelin.apps.airbatt;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver {

    static final String TAG = MyReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String action = intent.getAction();

        if (Debug.isDebugEnabled()) Log.d(TAG, "" + action);

        if (remoteDevice != null && action != null &&
                !action.isEmpty() && DeviceFilter.isTargetDevice(context, remoteDevice)) {

            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Intent startIntent = new Intent(context, MainActivity.class);
                    // NEW_TASK is required to start an activity from a receiver's context;
                    // CLEAR_TOP closes any activities above an existing MainActivity in the task.
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(startIntent);
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    context.sendBroadcast(new Intent("CLOSE_APP"));
                    break;
            }
        }
    }
}
