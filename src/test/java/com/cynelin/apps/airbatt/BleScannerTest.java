/*
 * Checks the filter on the scan the main screen registers, and the rule that picks which results
 * reach the screen. Radio.deliver counts the scans whose filters match, so 0 means the record was
 * refused before the app saw it. Each record carries a different left level, so the left text
 * shows whether a matched result was forwarded.
 */
package com.cynelin.apps.airbatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** What the scan lets through and forwards to the screen. */
@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    /**
     * A second address, so that results can come from a device other than the last forwarded one.
     */
    private static final String OTHER = "66:77:88:99:AA:BB";

    @Before
    public void setUp() {
        Radio.phoneReady();
    }

    @Test
    public void scansOnlyForDataStarting0719() {
        Robolectric.buildActivity(MainActivity.class).setup();
        String record = Radio.record("0", "560800");
        assertEquals(1, Radio.deliver(Radio.result(record, Radio.BUDS, -50)));
        // Changing the 0719 prefix fails the filter, and so does a record one byte short of 27.
        assertEquals(0, Radio.deliver(Radio.result("0718" + record.substring(4), Radio.BUDS, -50)));
        assertEquals(0, Radio.deliver(Radio.result(record.substring(0, 52), Radio.BUDS, -50)));
    }

    /**
     * Each result is compared with the last forwarded one. The six results from two addresses
     * trace the rules: a same-device result, -55 dBm as the strong line, a 10 dB margin and a 10 s
     * age limit.
     */
    @Test
    public void forwardsFirstSameDeviceNearbyOrAfterTenSeconds() {
        TextView left = Robolectric.buildActivity(MainActivity.class).setup().get().binding.textLeft;
        // The first result is forwarded, since there is nothing before it to compare against.
        Radio.deliver(Radio.result(Radio.record("0", "110800"), Radio.BUDS, -50));
        assertEquals("10%", left.getText().toString());
        // Another device, strong (-54 > -55) but weaker than the last one: nearby.
        Radio.deliver(Radio.result(Radio.record("0", "220800"), OTHER, -54));
        assertEquals("20%", left.getText().toString());
        // Another device, not strong and no stronger: dropped.
        Radio.deliver(Radio.result(Radio.record("0", "330800"), Radio.BUDS, -60));
        assertEquals("20%", left.getText().toString());
        // Same device as the last forwarded one, weak.
        Radio.deliver(Radio.result(Radio.record("0", "440800"), OTHER, -90));
        assertEquals("40%", left.getText().toString());
        // Another device, weak but more than 10 dB stronger.
        Radio.deliver(Radio.result(Radio.record("0", "550800"), Radio.BUDS, -75));
        assertEquals("50%", left.getText().toString());
        // Another device, weak and weaker, but the last forwarded result is over 10 s old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Radio.deliver(Radio.result(Radio.record("0", "660800"), OTHER, -90));
        assertEquals("60%", left.getText().toString());
    }

    /**
     * The two records differ only in digit 17, going from 0 to 8, and that change is what finishes
     * the screen.
     */
    @Test
    public void closesScreenWhenCaseStartsCharging() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Radio.deliver(Radio.result(Radio.record("0", "560800"), Radio.BUDS, -50));
        assertFalse(activity.isFinishing());
        Radio.deliver(Radio.result(Radio.record("0", "560808"), Radio.BUDS, -50));
        assertTrue(activity.isFinishing());
    }
}
