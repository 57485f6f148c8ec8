/*
 * Runs the app end to end under Robolectric and prints what a user would see for the records given
 * in -Drecords. It readies the phone and connects the buds, so the receiver starts MainActivity.
 * It feeds each record to the screen's scan and prints the three rows. It then installs the
 * headset proxy, starts the tile service and feeds the records again to print the tile's label.
 * Last, it disconnects the buds to show whether the screen closes.
 */
package com.cynelin.apps.airbatt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import com.cynelin.apps.airbatt.databinding.ActivityMainBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test: Robolectric plays the phone, the buds connect, the radio hands the
 * records given in -Drecords (manufacturer-data hex for company id 76, comma-separated) to the
 * app's scans, and what the screen and the tile then show is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * A visible row prints its text plus "(shown)"; a hidden row prints "- (hidden)", so its stale
     * text is not printed.
     */
    private static String row(String name, View row, TextView text) {
        return name + " " + (row.getVisibility() == View.VISIBLE ? text.getText() + " (shown)" : "- (hidden)");
    }

    private static boolean deliver(String record) {
        // Every record comes from the buds address at -50 dBm. During the tile pass the screen's
        // scan may also take the record, so only a count of 0 is treated as a refusal.
        if (Radio.deliver(Radio.result(record, Radio.BUDS, -50)) == 0) {
            System.out.println("record " + record + ": refused by the app's scan filter, not delivered");
            return false;
        }
        System.out.println("record " + record + ":");
        return true;
    }

    @Test
    public void start() {
        // With no records there is nothing to feed, so it prints the usage and ends without
        // touching the phone.
        String given = System.getProperty("records", "").trim();
        if (given.isEmpty()) {
            System.out.println("give the records with -Drecords=HEX,HEX");
            return;
        }
        // Records may be separated by commas, whitespace or both.
        String[] records = given.split("[,\\s]+");
        Radio.phoneReady();
        BluetoothDevice buds = Radio.device(Radio.BUDS, Radio.BUDS_UUID);

        Radio.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, buds);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("buds connected: started " + (started == null ? "nothing" : started.getComponent().getShortClassName()));
        // If the receiver started nothing, there is no screen to show, so the run ends after
        // printing that.
        if (started == null) {
            return;
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ActivityMainBinding screen = activity.binding;
        for (String record : records) {
            if (deliver(record)) {
                System.out.println("  screen: " + row("left", screen.left, screen.textLeft) + ", "
                        + row("right", screen.right, screen.textRight) + ", "
                        + row("case", screen.caseContainer, screen.textCase)
                        + (activity.isFinishing() ? ", closed" : ", open"));
            }
        }

        // The headset proxy is installed only now, before the service is created, so the tile
        // finds the buds connected.
        Radio.headsetWith(buds);
        MyService service = Robolectric.buildService(MyService.class).create().get();
        service.onTileAdded();
        service.onStartListening();
        for (String record : records) {
            if (deliver(record)) {
                Tile tile = service.getQsTile();
                System.out.println("  tile: " + (tile.getState() == Tile.STATE_ACTIVE ? "active" : "not active")
                        + ", label \"" + tile.getLabel() + "\"");
            }
        }
        service.onStopListening();

        // The last line reports whether the disconnect finished the activity.
        Radio.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, buds);
        System.out.println("buds disconnected: screen " + (activity.isFinishing() ? "closed" : "still open"));
    }
}
