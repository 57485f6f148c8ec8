/*
 * Exercises the licence handling through the stored preference license_valid_until, which holds
 * the end of an 8-hour grace period in wall-clock milliseconds. The screen writes it once its scan
 * has started. A deadline in the past, or one further out than 8 hours, brings up the buy dialog,
 * whose OK closes the screen. allow removes the preference, and the tile reads the same
 * preference.
 */
package com.cynelin.apps.airbatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;

import com.cynelin.apps.airbat.R;
import com.google.android.vending.licensing.Policy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence check and its 8-hour grace period. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * One hour in milliseconds, to compare against the stored deadline.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Radio.phoneReady();
    }

    private MainActivity openWithDeadline(long deadline) {
        // The deadline is stored before the activity is built, since the check runs during setup.
        preferences.edit().putLong("license_valid_until", deadline).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void refusalStartsGracePeriodOnceScanStarted() {
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        long deadline = preferences.getLong("license_valid_until", -1);
        // The deadline must fall 8 hours after some moment between the times taken before and
        // after setup, which allows for how long setup itself took.
        assertTrue(deadline >= before + 8 * HOUR && deadline <= System.currentTimeMillis() + 8 * HOUR);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(LicenseActivity.isLicenseValid(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void buyDialogClosesScreenPastDeadlineOrWithClockSetBack() {
        MainActivity activity = openWithDeadline(System.currentTimeMillis() - 1);
        assertFalse(LicenseActivity.isLicenseValid(activity));
        Radio.clickOk();
        assertTrue(activity.isFinishing());

        // A deadline 9 h ahead is further out than the grace period can set, so it is refused like
        // a clock that was set back.
        activity = openWithDeadline(System.currentTimeMillis() + 9 * HOUR);
        Radio.clickOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allowRemovesDeadlineAndRetryIsIgnored() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        preferences.edit().putLong("license_valid_until", System.currentTimeMillis() - 1).commit();
        // RETRY brings up no dialog, even with the deadline already past.
        activity.dontAllow(Policy.RETRY);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // allow clears the key, and with no key the licence counts as valid.
        activity.allow(0);
        assertFalse(preferences.contains("license_valid_until"));
        assertTrue(LicenseActivity.isLicenseValid(activity));
    }

    @Test
    public void tileShowsCartOnceLicenceIsInvalid() {
        preferences.edit().putLong("license_valid_until", System.currentTimeMillis() - 1).commit();
        // The tile service picks up the expired deadline when it starts listening.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        service.onStartListening();
        Tile tile = service.getQsTile();
        assertEquals(R.drawable.ic_remove_shopping_cart_black_24dp, tile.getIcon().getResId());
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getState());
    }
}
