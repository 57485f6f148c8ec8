/*
 * Base activity that runs a Google Play license check and keeps a grace deadline under the
 * preference key license_valid_until. An allowed result removes the key. A denial other than
 * RETRY, or an application error, calls isLicenseExpired, which starts an eight-hour window on
 * first use and reports expiry once that window has passed; a blocking dialog then closes the
 * activity. isLicenseValid lets other components read the same deadline without changing it.
 */
package com.cynelin.apps.airbatt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.l;
import com.cynelin.apps.airbat.R;

abstract class LicenseActivity extends Activity implements LicenseCheckerCallback {

    private l createLicenseChecker() {
        return new l(this, new AESObfuscator(
                getSaltBytes(), getPackageName(), getAndroidId()));
    }

    private LicenseChecker licenseChecker;

    /**
     * A missing key (read as the default -1) counts as valid; otherwise the license is valid only
     * before the deadline.
     */
    public static boolean isLicenseValid(Context context) {
        long maxDate = PreferenceManager.getDefaultSharedPreferences(context).getLong("license_valid_until", -1);
        if (maxDate < 0) {
            return true;
        } else {
            return System.currentTimeMillis() < maxDate;
        }
    }

    private String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Writes a deadline of now plus 28,800,000 ms (eight hours) when none is stored, so the first
     * denial only starts the window. Returns true once the deadline has passed, or when it lies
     * more than eight hours ahead, as happens after the clock is set back.
     */
    private static boolean isLicenseExpired(Context context) {
        long maxDate = PreferenceManager.getDefaultSharedPreferences(context).getLong("license_valid_until", -1);
        long now = System.currentTimeMillis();
        if (maxDate < 0) {
            maxDate = now + (8 * 60 * 60 * 1000);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("license_valid_until", maxDate).apply();
        }
        return maxDate < now || maxDate > (now + (8 * 60 * 60 * 1000));
    }

    private byte[] getSaltBytes() {
        // placeholder salt
        byte[] SALT = new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        return SALT;
    }

    private void checkLicenseAndPrompt() {
        if (isLicenseExpired(this)) {
            showBuyDialog();
        }
    }

    private void showBuyDialog() {
        // The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.title_buy_dialog)
                .setMessage(R.string.message_buy_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void allow(int reason) {
        if (!isFinishing()) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().remove("license_valid_until").apply();
        }
    }

    @Override
    public void dontAllow(int reason) {
        if (!isFinishing()) {
            // RETRY results are left alone, so a temporary failure neither starts nor checks the
            // window.
            if (reason != Policy.RETRY) {
                checkLicenseAndPrompt();
            }
        }
    }

    void startLicenseCheck() {
        // Results come back to allow, dontAllow or applicationError on this activity.
        licenseChecker = new LicenseChecker(this, createLicenseChecker(), getString(R.string.public_key));
        licenseChecker.checkAccess(this);
    }

    @Override
    public void applicationError(int errorCode) {
        checkLicenseAndPrompt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when startLicenseCheck never ran.
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }
    }
}
