/*
 * Drives the Quick Settings tile service under Robolectric, with the buds bonded and connected on
 * the headset profile. setUp must ready the phone and install the headset proxy before the service
 * is created. It then calls onTileAdded and onStartListening in the order the system does, so the
 * service can find the buds and start its scan. The tests check the tile's state, icon and label
 * as records arrive, its off state when the buds or Bluetooth go, and that stopping releases
 * everything the service took.
 */
package com.cynelin.apps.airbatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.cynelin.apps.airbat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The Quick Settings tile. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    /**
     * Kept as fields so the tests can drop the buds from the headset profile and add them back.
     */
    private BluetoothHeadset headset;
    private BluetoothDevice buds;
    private MyService service;

    @Before
    public void setUp() {
        Radio.phoneReady();
        buds = Radio.device(Radio.BUDS, Radio.BUDS_UUID);
        headset = Radio.headsetWith(buds);
        service = Robolectric.buildService(MyService.class).create().get();
        service.onTileAdded();
        service.onStartListening();
    }

    /**
     * The off state: unavailable, the ic_airpod_off icon, the plain "Bud Battery" label and no
     * scan left running.
     */
    private void assertOff(Tile tile) {
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getState());
        assertEquals(R.drawable.ic_airpod_off, tile.getIcon().getResId());
        assertEquals("Bud Battery", tile.getLabel().toString());
        assertTrue(Radio.scanner().getActiveScans().isEmpty());
    }

    @Test
    public void showsLevelsWhileBudsAreConnected() {
        // The system binds only a tile service that its manifest guards with this permission.
        ResolveInfo tileService = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(TileService.ACTION_QS_TILE), 0).get(0);
        assertEquals(Manifest.permission.BIND_QUICK_SETTINGS_TILE, tileService.serviceInfo.permission);

        // A live reading makes the tile active with a drawn bitmap icon instead of a resource
        // icon.
        Radio.deliver(Radio.result(Radio.record("0", "560800"), Radio.BUDS, -50));
        Tile tile = service.getQsTile();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals(Icon.TYPE_BITMAP, tile.getIcon().getType());
        // The label reads left, then the case between bars, then right: 50, 80 and 60 from digits
        // 12, 15 and 13.
        assertEquals("50% |80%| 60%", tile.getLabel().toString());

        // The case below 10 % shows the low text; a missing bud drops out.
        Radio.deliver(Radio.result(Radio.record("0", "5F0000"), Radio.BUDS, -50));
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        // The missing right reading leaves an empty slot after the last bar.
        assertEquals("50% |Low| ", tile.getLabel().toString());
    }

    @Test
    public void goesOffWhenBudsLeaveOrBluetoothIsOff() {
        // The buds leave the profile before the disconnect broadcast, so a service that asks the
        // profile finds them gone.
        shadowOf(headset).removeDevice(buds);
        Radio.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, buds);
        assertOff(service.getQsTile());

        shadowOf(headset).addConnectedDevice(buds);
        // With the buds back, a click starts exactly one scan.
        service.onClick();
        assertEquals(1, Radio.scanner().getActiveScans().size());
        // Turning the adapter off and clicking takes the tile back to the off state, which
        // includes stopping that scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        service.onClick();
        assertOff(service.getQsTile());
    }

    @Test
    public void stopReleasesScanProfileAndReceiverAndEventsAreLogged() {
        // The receiver is read before stopping so it can be looked for among the registered
        // receivers afterwards.
        BroadcastReceiver receiver = service.scanReceiver;
        service.onStopListening();
        service.onTileRemoved();
        assertTrue(Radio.scanner().getActiveScans().isEmpty());
        // The headset profile proxy must be closed as well.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertNotSame(receiver, registered.getBroadcastReceiver());
        }

        List<String> events = new ArrayList<>();
        // Each lifecycle call logs its name under the FirebaseAnalytics tag, so the logged list
        // matches the call order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        assertEquals(List.of("onTileAdded", "onStartListening", "onStopListening", "onTileRemoved"), events);
    }
}
