/*
 * Checks the Bluetooth connection receiver with broadcasts sent by Radio. A bonded device carrying
 * BUDS_UUID starts MainActivity on connect, and the disconnect broadcast finishes it, while
 * another device with another UUID starts nothing. Radio.broadcast idles the main looper, so the
 * started-activity queue is checked after the receiver has run.
 */
package com.cynelin.apps.airbatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen opens and closes as the buds connect and disconnect. */
@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Radio.phoneReady();
    }

    @Test
    public void connectOpensScreenAndDisconnectClosesIt() {
        BluetoothDevice buds = Radio.device(Radio.BUDS, Radio.BUDS_UUID);
        Radio.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, buds);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the very intent the receiver started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();

        Radio.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, buds);
        // The disconnect broadcast reaches the open activity, which finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remembersBudsAndIgnoresOtherDevices() {
        Radio.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED,
                Radio.device("66:77:88:99:AA:BB", "0000110b-0000-1000-8000-00805f9b34fb"));
        // No activity is queued for the other device.
        assertNull(shadowOf(app).getNextStartedActivity());

        BluetoothDevice buds = Radio.device(Radio.BUDS, Radio.BUDS_UUID);
        Radio.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, buds);
        // Draining the queue here leaves the final check to see only the start caused by the next
        // broadcast.
        shadowOf(app).getNextStartedActivity();
        // Once matched, the buds open the screen without their UUIDs.
        shadowOf(buds).setUuids(new ParcelUuid[0]);
        Radio.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, buds);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
