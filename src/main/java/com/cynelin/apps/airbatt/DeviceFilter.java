/*
 * Decides whether a Bluetooth device is a target by looking for one of two fixed service UUIDs
 * among those it reports, and stores each positive answer in the default shared preferences keyed
 * by the device address.
 */
package com.cynelin.apps.airbatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

class DeviceFilter {

    private static Set<ParcelUuid> knownUuids() {
        Set<ParcelUuid> knownUuids = new HashSet<>();
        knownUuids.add(ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"));
        knownUuids.add(ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74"));
        return knownUuids;
    }

    /**
     * Only matches are stored, so a device that fails is checked again on every call; a null UUID
     * list is treated as empty and gives false.
     */
    static boolean isTargetDevice(final Context context, BluetoothDevice device) {
        boolean deviceMatches = false;

        final String address = device.getAddress();

        // A device once found to match is remembered in the preferences,
        // so its UUIDs don't have to be checked again.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(address, false)) {
            deviceMatches = true;
        } else {

            Set<ParcelUuid> knownUuids = knownUuids();
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null) uuids = new ParcelUuid[]{};

            for (ParcelUuid uuid : uuids) {
                if (knownUuids.contains(uuid)) {
                    deviceMatches = true;
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean(address, true)
                            .apply();
                    break;
                }
            }
        }

        return deviceMatches;
    }
}
