/*
 * Runs a Bluetooth LE scan for advertisements that carry one manufacturer-data pattern and passes
 * matching results to the screen or service that started it. start() checks the location
 * permission, Bluetooth LE support and the adapter state. When given an activity it asks the user
 * through dialogs, and only after all checks pass does it begin scanning with a new instance as
 * the callback. Each result goes through onScanResult, which filters by device, age and signal
 * strength before forwarding it. The scanner handle is static and shared by all instances, so
 * stop() acts on the scanner obtained by the latest successful start().
 */
package com.cynelin.apps.airbatt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.cynelin.apps.airbat.R;

import java.util.ArrayList;
import java.util.List;

class BleScanner extends ScanCallback {

    private static final String TAG = BleScanner.class.getSimpleName();
    /**
     * The last forwarded result, or the first one ever received; each new result is compared with
     * it by address, timestamp and signal strength.
     */
    private ScanResult lastResult;
    private static BluetoothLeScanner scanner;
    private BatteryActivity activity;
    private MyService service;

    /**
     * Returns null whenever scanning did not start: missing permission, no Bluetooth LE support or
     * a disabled adapter, and nothing here retries. A context that is neither BatteryActivity nor,
     * from API 24, MyService gets no dialogs, and if scanning starts its results are forwarded
     * nowhere.
     */
    static BleScanner start(final Context context) {
        BleScanner scanUpdater = null;

        final BatteryActivity activity = (context instanceof BatteryActivity) ? (BatteryActivity) context : null;
        // MyService is kept only from API 24 up, the same bound checked again before
        // updateTileFromScan in onScanResult.
        final MyService service = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && (context instanceof MyService)) ? (MyService) context : null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (activity != null) {
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle(R.string.location_request_title)
                        .setMessage(R.string.location_request_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 1877 comes back with the result in the activity's
                                // permission-result callback.
                                activity.requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1877);
                            }
                        })
                        .show();
            }
        } else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (activity != null) {
                    new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setTitle(R.string.title_no_bt)
                            .setMessage(R.string.message_no_bt)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without Bluetooth LE the activity closes once the user
                                    // confirms the dialog.
                                    activity.finish();
                                }
                            })
                            .show();
                }
            } else {
                if (!adapter.isEnabled()) {
                    // Only an activity can show the enable prompt; request code 1876 returns in
                    // its activity result, and no scan starts on this call.
                    if (activity != null)
                        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                , 1876);
                } else {
                    scanUpdater = new BleScanner();
                    scanner = adapter.getBluetoothLeScanner();
                    scanner.startScan(scanUpdater.buildFilters(), scanUpdater.buildSettings(), scanUpdater);

                    scanUpdater.activity = activity;
                    scanUpdater.service = service;
                }
            }
        }

        return scanUpdater;
    }

    /**
     * One filter: manufacturer ID 0x4c with a 27-byte data and mask pair in which only the first
     * two bytes are compared.
     */
    private List<ScanFilter> buildFilters() {
        List<ScanFilter> filters = new ArrayList<>();

        byte[] manufacturerData = manufacturerData();
        byte[] mask = manufacturerMask();
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setManufacturerData(0x4c, manufacturerData, mask)
                .build();
        filters.add(scanFilter);

        return filters;
    }

    private ScanSettings buildSettings() {
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED);

        // Sticky matching and the all-matches callback type are set only from API 23, where those
        // builder methods exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }

        return settingsBuilder
                .build();
    }

    private byte[] manufacturerData() {
        byte[] manufacturerData = new byte[27];
        manufacturerData[0] = 0x07;
        manufacturerData[1] = 0x19;
        return manufacturerData;
    }

    private byte[] manufacturerMask() {
        byte[] manufacturerMask = new byte[27];
        // 0xFF marks the first two bytes as must-match; the other 25 mask bytes stay zero, so
        // those data bytes may hold any value.
        manufacturerMask[0] = (byte) 0xFF;
        manufacturerMask[1] = (byte) 0xFF;
        return manufacturerMask;
    }



    void stop() {
        try {
            if (Debug.isDebugEnabled()) Log.d(TAG, "scanner stopped");
            // Any exception is swallowed, including the case where scanner is still null because
            // no scan ever started.
            scanner.stopScan(this);
        } catch (Exception ignored) {
        }
    }

    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        if (Debug.isDebugEnabled())
            Log.d("RES", result.getDevice().getAddress() + " " + ScanParser.getManufacturerHex(result));

        // On the first result lastResult becomes this result, so sameDevice is true and the
        // charging check below compares the result with itself and never finishes the activity.
        boolean firstResult = false;
        if (lastResult == null) {
            lastResult = result;
            firstResult = true;
        }

        String address = lastResult.getDevice().getAddress();
        boolean sameDevice = address.equals(result.getDevice().getAddress());
        // 10_000_000_000 ns is 10 s since the last forwarded result, both times taken from the
        // elapsed-realtime clock.
        boolean lastResultTimeout = SystemClock.elapsedRealtimeNanos() - lastResult.getTimestampNanos() > 10_000_000_000L;
        // Strong signal or a rise of more than 10 dB: last -70 and new -58 give 12 > 10, so this
        // counts as nearby although -58 is not above -55.
        boolean nearby = result.getRssi() > -55 || result.getRssi() - lastResult.getRssi() > 10;

        // Any one of these conditions is enough to forward the result
        if (firstResult || sameDevice || lastResultTimeout || nearby) {
            if (activity != null) {
                activity.onScanResult(result);
                // Finishes the activity when the case goes from not charging in the previous
                // forwarded result to charging in this one.
                if (!ScanParser.isCaseCharging(lastResult) && ScanParser.isCaseCharging(result)) {
                    activity.finish();
                }
            }
            if (service != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                service.updateTileFromScan(result);

            // Only forwarded results replace lastResult, so a dropped result never becomes the
            // comparison base.
            lastResult = result;
        }
    }

}
