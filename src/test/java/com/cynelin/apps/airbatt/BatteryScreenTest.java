/*
 * Drives the main screen under Robolectric with scan results fed in by Radio, and checks what the
 * rows show. It covers the percentage text, the charging mark in each battery icon, the delayed
 * hiding of a row whose reading goes missing, and the location hint. setUp readies the phone first
 * so the activity can start its scan. Each scan call asserts that exactly one registered scan
 * accepted the record, so a filter failure shows up before any screen check.
 */
package com.cynelin.apps.airbatt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.cynelin.apps.airbat.R;
import com.cynelin.apps.airbatt.databinding.ActivityMainBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The battery screen. */
@RunWith(RobolectricTestRunner.class)
public class BatteryScreenTest {

    @Before
    public void setUp() {
        Radio.phoneReady();
    }

    /**
     * Builds a buds record and delivers it from the buds at -50 dBm. The assertions below show
     * that digit 12 fills the first bud, 13 the second, 14 holds the charging bits and 15 the
     * case, each in tens of percent.
     */
    private static void scan(String digit10, String digits12to17) {
        assertEquals(1, Radio.deliver(Radio.result(Radio.record(digit10, digits12to17), Radio.BUDS, -50)));
    }

    @Test
    public void showsLevelsAndChargingMarks() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent must resolve to MainActivity, which ties the test to the manifest's
        // launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ActivityMainBinding binding = activity.binding;
        float density = activity.getResources().getDisplayMetrics().density;
        // The window is 240 dp wide, so the pixel width scales with density; at density 2 it is
        // 480 px.
        assertEquals(Math.round(240 * density), activity.getWindow().getAttributes().width);
        // Before any reading arrives the hint is shown; the first accepted record hides it.
        assertEquals(View.VISIBLE, binding.textHint.getVisibility());

        // Left 50 %, right 0 %, case 80 %; digit 14 = 0110: the case and the left bud charge.
        scan("0", "506800");
        assertEquals(View.GONE, binding.textHint.getVisibility());
        assertEquals("50%", binding.textLeft.getText().toString());
        // A 0 reading shows "Low" rather than "0%", and the right row stays visible.
        assertEquals("Low", binding.textRight.getText().toString());
        assertEquals("80%", binding.textCase.getText().toString());
        assertEquals(View.VISIBLE, binding.right.getVisibility());
        // Bits 0100 and 0010 of digit 14 light the case and the first bud, so only the right
        // icon's mark stays off.
        assertEquals(View.VISIBLE, binding.batteryLeft.findViewById(R.id.charging).getVisibility());
        assertEquals(View.GONE, binding.batteryRight.findViewById(R.id.charging).getVisibility());
        assertEquals(View.VISIBLE, binding.batteryCase.findViewById(R.id.charging).getVisibility());

        // Digit 10 = 2: the right bud comes first, with its charging bit.
        scan("2", "502800");
        // With digit 10 at 2, digit 12 fills the right row and digit 13 the left, and bit 0010 now
        // marks the right bud.
        assertEquals("Low", binding.textLeft.getText().toString());
        assertEquals("50%", binding.textRight.getText().toString());
        assertEquals(View.VISIBLE, binding.batteryRight.findViewById(R.id.charging).getVisibility());
        // Digit 14 no longer has bit 0100, so the case mark goes back off.
        assertEquals(View.GONE, binding.batteryCase.findViewById(R.id.charging).getVisibility());
    }

    @Test
    public void hidesRowFiveSecondsAfterReadingGoesMissing() {
        ActivityMainBinding binding = Robolectric.buildActivity(MainActivity.class).setup().get().binding;
        scan("0", "560800");
        // An F in digit 12 counts as no left reading. It starts a 5 s countdown instead of hiding
        // the row at once.
        scan("0", "F60800");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A reading before the 5 s are up cancels the hide.
        scan("0", "560800");
        // 4 s plus 2 s runs past where the first countdown would have ended, so the row still
        // being visible proves the valid reading cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, binding.left.getVisibility());

        scan("0", "F60800");
        // The hide lands at exactly 5 s: the row is visible at 4 s and gone one second later,
        // while the right row, still read, stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, binding.left.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, binding.left.getVisibility());
        assertEquals(View.VISIBLE, binding.right.getVisibility());
    }

    @Test
    public void showsLocationHintWhileGpsIsOff() {
        // The location hint follows the GPS provider's state when the screen starts.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> withGps = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, withGps.get().binding.textHintGeo.getVisibility());
        // Pausing and stopping the first activity must release its scan, because scan() below
        // asserts that exactly one scan takes the record.
        withGps.pause().stop();

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityMainBinding binding = Robolectric.buildActivity(MainActivity.class).setup().get().binding;
        assertEquals(View.VISIBLE, binding.textHintGeo.getVisibility());
        scan("0", "560800");
        // An arriving reading hides the location hint even though GPS stays off.
        assertEquals(View.GONE, binding.textHintGeo.getVisibility());
    }
}
