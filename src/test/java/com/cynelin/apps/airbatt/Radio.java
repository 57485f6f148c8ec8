/*
 * Sets up the Robolectric phone and plays the radio for the tests and for StartApp. phoneReady
 * grants the permissions, the LE feature and an enabled adapter; device and headsetWith make buds
 * that are bonded and connected. result turns hex manufacturer data into a ScanResult, and deliver
 * feeds it to the scans the app registered on the shadow LE scanner, after matching their filters
 * as the system would. Robolectric resets its shadows for each test, so every test calls
 * phoneReady before building anything.
 */
package com.cynelin.apps.airbatt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Android's part for the tests and the start: the phone's Bluetooth state, the target buds, and
 * the radio that hands scan records to the scans that the app registered.
 */
public class Radio {

    /**
     * The address and UUID used for the buds throughout the tests.
     */
    static final String BUDS = "00:11:22:33:44:55";
    static final String BUDS_UUID = "74ec2172-0bad-4d01-8f77-997b2be0722a";

    /** Bluetooth on with LE, location and Bluetooth permissions granted. */
    static void phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        // Coarse location and Bluetooth are granted, so no permission prompt appears unless a test
        // denies one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A bonded device with the given UUID. */
    static BluetoothDevice device(String address, String uuid) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Replaces the device's UUID list with this single UUID.
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(uuid)});
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** The headset profile, with the device connected, as the adapter's proxy for HEADSET. */
    static BluetoothHeadset headsetWith(BluetoothDevice device) {
        // Shadow.newInstanceOf creates the profile object without calling a real constructor.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        // Registered as the adapter's HEADSET proxy, so a getProfileProxy call for HEADSET
        // receives this object.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return headset;
    }

    /** The system's broadcast of a Bluetooth event for the device. */
    static void broadcast(String action, BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper runs the receivers before this returns, so callers can check
        // their effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** A scan result from the manufacturer data of company id 76, given as hex. */
    static ScanResult result(String hex, String address, int rssi) {
        // Two hex digits make one byte; an odd last digit is dropped by the division, and a
        // non-hex pair throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The data is wrapped in one advertising structure. Its length byte counts the type byte,
        // the two company id bytes and the data; then come type 0xFF and company id 76, low byte
        // first, so record[3] stays 0. For 27 data bytes the array is 31 long and the length byte
        // is 30.
        byte[] record = new byte[data.length + 4];
        record[0] = (byte) (data.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = 76;
        System.arraycopy(data, 0, record, 4, data.length);
        // The timestamp comes from SystemClock, which follows the looper clock that idleFor
        // advances.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Hands the result to each active scan whose filters match it; returns how many got it. */
    static int deliver(ScanResult result) {
        int delivered = 0;
        // Only scans still active on the shadow scanner get results, so a stopped scan no longer
        // counts.
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner().getActiveScans()) {
            for (ScanFilter filter : scan.scanFilters()) {
                // The break means a scan with several matching filters still gets the result, and
                // is counted, only once.
                if (filter.matches(result)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    delivered++;
                    break;
                }
            }
        }
        return delivered;
    }

    /** The user's OK on the dialog shown last. */
    static void clickOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A dialog must have been shown before this is called; idling afterwards runs whatever the
        // click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 27 bytes for the buds at the given digits 10 and 12 to 17; the rest is zero. */
    static String record(String digit10, String digits12to17) {
        // 10 + 1 + 1 + 6 + 36 = 54 hex digits, which is 27 bytes. Positions count from 0, so the
        // fixed prefix is digits 0 to 9 and digit 11 is always 0.
        return "0719010020" + digit10 + "0" + digits12to17 + "000000000000000000000000000000000000";
    }
}
