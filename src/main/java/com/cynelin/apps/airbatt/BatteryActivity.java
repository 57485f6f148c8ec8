/*
 * Shows left, right and case battery readings taken from Bluetooth LE scan results in a narrow
 * window, on top of the license checks inherited from LicenseActivity. onScanResult reads hex
 * digits from the manufacturer data through ScanParser. It passes each level digit and its
 * charging bit to updateBatteryView, which shows, fills and labels one row or schedules that row
 * to hide. startScanner creates the BleScanner and starts the license check only once that
 * succeeds; stopScanner releases the scanner.
 */
package com.cynelin.apps.airbatt;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynelin.apps.airbat.R;
import com.cynelin.apps.airbatt.databinding.ActivityMainBinding;

abstract class BatteryActivity extends LicenseActivity {

    /**
     * Package-visible so subclasses can reach the layout's views; it is set in onCreate, so
     * nothing may use it before then.
     */
    ActivityMainBinding binding;
    /**
     * Null until startScanner succeeds, and it stays null whenever BleScanner.start returns null.
     */
    private BleScanner tracker;

    /**
     * digit is one hex digit of scan data. Values 0..10 map to 0..100 % in steps of ten.
     */
    private void updateBatteryView(LinearLayout container, BatteryView batteryView, TextView textView,
                                   String digit, boolean charging) {
        int value = Integer.parseInt(digit, 16);
        // 15 marks a missing reading; the row is hidden if it stays missing
        if (value == 15) {
            // The pending HideViewTask is kept in the container's tag, so a run of missing
            // readings schedules only one hide.
            if (container.getTag() == null) {
                HideViewTask hideTask = new HideViewTask(container);
                container.setTag(hideTask);
                container.postDelayed(hideTask, 5000);
            }
        } else {
            // A valid reading cancels any pending hide and clears the tag, so the next missing
            // reading starts a fresh five-second countdown.
            HideViewTask hideTask = (HideViewTask) container.getTag();
            if (hideTask != null) {
                hideTask.cancel();
            }
            container.setTag(null);
            batteryView.setCharging(charging);
            // Once a valid reading arrives, both hint texts are hidden; nothing in this class
            // shows them again after onCreate.
            binding.textHint.setVisibility(View.GONE);
            binding.textHintGeo.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            // For example, digit "7" gives 70 and the percent label, while digit "0" gives 0 and
            // the low label instead.
            int battValue = value * 10;
            batteryView.setLevel(battValue);
            if (battValue == 0) {
                textView.setText(R.string.low);
            } else {
                textView.setText(getString(R.string.percent, battValue));
            }
        }
    }

    private void updateCaseBattery(String digit, boolean charging) {
        updateBatteryView(binding.caseContainer, binding.batteryCase, binding.textCase, digit, charging);
    }

    private void updateLeftBattery(String digit, boolean charging) {
        updateBatteryView(binding.left, binding.batteryLeft, binding.textLeft, digit, charging);
    }

    private void updateRightBattery(String digit, boolean charging) {
        updateBatteryView(binding.right, binding.batteryRight, binding.textRight, digit, charging);
    }

    protected void startScanner() {
        // Each call runs BleScanner.start again and, on success, a new license check.
        tracker = BleScanner.start(this);
        if (tracker != null) {
            super.startLicenseCheck();
        }
    }

    public void onScanResult(ScanResult result) {
        String manData = ScanParser.getManufacturerHex(result);
        // Fewer than 16 hex characters (8 bytes), including the empty string for no data, cannot
        // hold the digits read below, so the result is ignored.
        if (manData.length() < 16) {
            return;
        }
        // Digits 12 and 13 hold the two pod levels and digit 14 their charging flags as four bits.
        // Digit 12 always pairs with bit index 2 and digit 13 with index 3; isLeftPodFirst only
        // decides which side each one goes to. For example, flags digit "6" is 0110, so the case
        // and the pod from digit 12 count as charging.
        if (ScanParser.isLeftPodFirst(result)) {
            updateLeftBattery("" + manData.charAt(12), ScanParser.hexToPaddedBinary("" + manData.charAt(14)).charAt(2) == '1');
            updateRightBattery("" + manData.charAt(13), ScanParser.hexToPaddedBinary("" + manData.charAt(14)).charAt(3) == '1');
        } else {
            updateLeftBattery("" + manData.charAt(13), ScanParser.hexToPaddedBinary("" + manData.charAt(14)).charAt(3) == '1');
            updateRightBattery("" + manData.charAt(12), ScanParser.hexToPaddedBinary("" + manData.charAt(14)).charAt(2) == '1');
        }
        // Digit 15 holds the case level, and bit index 1 of digit 14 holds its charging flag.
        updateCaseBattery("" + manData.charAt(15), ScanParser.hexToPaddedBinary("" + manData.charAt(14)).charAt(1) == '1');
    }

    protected void stopScanner() {
        // tracker is null if no scanner was ever started or if the start failed.
        if (tracker != null) {
            tracker.stop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The width is 240 dp converted to pixels, for example 480 pixels at density 2.0.
        layoutParams.width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics()));
        getWindow().setAttributes(layoutParams);

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            // The location hint appears only when the GPS provider is off; the first valid reading
            // hides it again.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                binding.textHintGeo.setVisibility(View.VISIBLE);
            }
        }
    }
}
