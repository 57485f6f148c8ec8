/*
 * Checks the prompts the main screen shows before it can scan. With coarse location denied, it
 * shows a dialog whose OK requests the permission. With Bluetooth off, it starts the system's
 * enable activity. Without Bluetooth LE, its dialog's OK closes the screen. A scan appears on the
 * shadow scanner only after the matching grant or OK comes back.
 */
package com.cynelin.apps.airbatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The scan start from the screen and its prompts. */
@RunWith(RobolectricTestRunner.class)
public class ScanStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Radio.phoneReady();
    }

    @Test
    public void asksForLocationThenScansOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No scan is started while the permission is missing.
        assertEquals(0, Radio.scanner().getActiveScans().size());

        Radio.clickOk();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The screen's request code for the permission, which has to be handed back to
        // onRequestPermissionsResult.
        assertEquals(1877, request.requestCode);
        // The grant is applied to the app before the result arrives, as the system would have
        // done.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1877, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, Radio.scanner().getActiveScans().size());
        // Starting the scan also writes the licence deadline.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("license_valid_until"));
    }

    @Test
    public void asksToEnableBluetoothThenScansOnOk() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // 1876 is the enable request's code, separate from the permission code 1877.
        assertEquals(1876, request.requestCode);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A cancelled result starts no scan even though the adapter is now on, so the screen goes
        // by the result code, not the adapter state.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, Radio.scanner().getActiveScans().size());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, Radio.scanner().getActiveScans().size());
    }

    @Test
    public void closesScreenWithoutBluetoothLe() {
        // Without the LE feature the screen shows a dialog at once, and its OK finishes the
        // activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Radio.clickOk();
        assertTrue(activity.isFinishing());
    }
}
