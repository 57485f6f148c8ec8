/*
 * Quick Settings tile that shows battery levels of a matching Bluetooth device. When listening
 * starts with a valid license, the service sets listening, requests the headset profile proxy and
 * registers scanReceiver for Bluetooth broadcasts. Each broadcast, each accepted proxy change and
 * each tile click runs checkConnectedPods, which either shows the disconnected tile and stops the
 * scanner or makes sure a BleScanner runs. updateTileFromScan turns a scan result into a drawn
 * icon and a text label. onStopListening clears listening first and then releases the scanner,
 * proxy and receiver; without a valid license the tile only shows an unavailable icon.
 */
package com.cynelin.apps.airbatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cynelin.apps.airbat.R;

import java.util.List;
import java.util.Objects;
import java.util.Set;

@SuppressLint("Override")
public class MyService extends TileService {

    static final String TAG = MyService.class.getSimpleName();

    /**
     * Non-null only while a connected target device was found and BleScanner.start succeeded;
     * showDisconnectedTile and onStopListening stop it and set it back to null.
     */
    BleScanner scanner;
    BroadcastReceiver scanReceiver;
    /**
     * Headset profile proxy; while it is null, checkConnectedPods falls back to the bonded
     * devices.
     */
    BluetoothProfile headsetProfile;
    /**
     * True from onStartListening with a valid license until onStopListening; the profile listener
     * reads it to reject proxies that arrive late.
     */
    boolean listening;
    /**
     * Part images are loaded on the first render and reused for every later icon.
     */
    Bitmap leftBitmap, rightBitmap, caseBitmap;


    /**
     * Joins the labels as left, a space, the middle between bars, a space, then right, leaving out
     * any null part. For labels L, C and R the result is "L |C| R". With no middle label, two
     * equal sides give just one of them, so both sides null gives null.
     */
    private CharSequence concat(final CharSequence left, final CharSequence middle, final CharSequence right) {
        CharSequence result = "";

        if (left != null) {
            result = TextUtils.concat(left, " ");
        }

        if (middle != null) {
            result = TextUtils.concat(result, "|", middle, "| ");
        } else if (Objects.equals(left, right)) {
            return left;
        }

        if (right != null) {
            result = TextUtils.concat(result, right);
        }

        return result;
    }

    /**
     * Draws only the lower part of the bitmap. top and bottom are fractions of the height kept as
     * margins, and level runs from 0 to 1. For example, height 100, margins 0.15 and level 0.4
     * give start = 15 + 70 * 0.6 = 57, so rows 57 to 99 are drawn. An empty part, such as the case
     * at level 0, draws nothing.
     */
    private void drawClipped(Canvas canvas, Bitmap bitmap, double top, double bottom, double level, Paint paint) {
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();

        // Rounded to a whole pixel row. For the case, which has no margins, level 1.0 gives a
        // start of 0 and the whole image is drawn.
        int startPosition = (int)Math.round(bitmapHeight * top + bitmapHeight * (1.0 - bottom - top) * (1 - level));
        if (startPosition >= bitmapHeight) {
            return;
        }

        // The strip holds rows from startPosition to the bottom; drawing it at the same y offset
        // lines it up with the full image drawn at 0,0.
        Bitmap partialBitmap = Bitmap.createBitmap(bitmap, 0, startPosition, bitmapWidth, bitmapHeight - startPosition);

        canvas.drawBitmap(partialBitmap, 0, startPosition, paint);
        // Recycled right after drawing, because the strip serves only this one draw.
        partialBitmap.recycle();
    }

    private IntentFilter createScanFilter() {
        // The receiver wakes on device connection, bond and name changes, adapter state changes,
        // and headset and A2DP connection, playing and vendor events. It ignores the content of
        // each broadcast and only runs checkConnectedPods.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".76");
        return filter;
    }

    /**
     * Broadcasts, proxy callbacks, clicks and scan results all reach this method, and the lock
     * lets only one check run at a time.
     */
    private synchronized boolean checkConnectedPods() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, the tile shows disconnected and no scanner runs.
        if (!bta.isEnabled()) {
            showDisconnectedTile();
            return false;
        }

        boolean connected = false;
        // With the proxy, only devices that the headset profile reports as connected count;
        // without it, any bonded target device does. connected is overwritten for each matching
        // device, so the last match in the list decides.
        if (headsetProfile != null) {
            List<BluetoothDevice> connectedDevices = headsetProfile.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED});
            for (BluetoothDevice device : connectedDevices) {
                if (DeviceFilter.isTargetDevice(this, device)) {
                    connected = device.getBondState() == BluetoothDevice.BOND_BONDED;
                }
            }
        } else {
            Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (DeviceFilter.isTargetDevice(this, device)) {
                    connected = device.getBondState() == BluetoothDevice.BOND_BONDED;
                }
            }
        }

        if (!connected) {
            showDisconnectedTile();
            return false;
        }

        // An existing scanner is kept, so repeated checks start at most one; if start returns
        // null, the method reports false without changing the tile.
        if (scanner == null) {
            scanner = BleScanner.start(this);
        }
        if (scanner == null) {
            return false;
        }

        return true;
    }

    private void showDisconnectedTile() {
        // Stopping and clearing the scanner here lets the next successful check start a new one.
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }
        Tile tile = getQsTile();
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_airpod_off));
        tile.setState(Tile.STATE_UNAVAILABLE);
        tile.setLabel(getString(R.string.app_name));
        tile.updateTile();
    }

    public BluetoothProfile.ServiceListener createProfileListener() {
        return new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // A proxy that arrives after listening stopped is closed at once, and one that
                // replaces another closes the old one, so neither is left open or starts a scan.
                if (!listening) {
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                    return;
                }
                if (headsetProfile != null && headsetProfile != proxy) {
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, headsetProfile);
                }
                headsetProfile = proxy;
                checkConnectedPods();
                if (Debug.isDebugEnabled()) Log.d(TAG, "onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // Clearing the proxy makes the next checks use the bonded-device list.
                headsetProfile = null;
                checkConnectedPods();
                if (Debug.isDebugEnabled()) Log.d(TAG, "onServiceDisconnected");
            }
        };
    }

    public Bitmap loadBitmap(int resourceId) {
        // The drawable must report a positive intrinsic width and height, because the bitmap is
        // made at that size and the drawable is drawn to fill it.
        Drawable drawable = ContextCompat.getDrawable(this, resourceId);
        Bitmap bitmap =
                Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public Bitmap renderBatteryIcon(int left, int right, int caseBuds) {
        // 24 dp in pixels, for example 72 at density 3.0.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // Alpha 85 of 255 draws the empty part of each image at one third opacity; paintNormal
        // draws the filled part fully opaque.
        Paint paintFaded = new Paint();
        paintFaded.setAlpha(85);

        Paint paintNormal = new Paint();
        paintNormal.setAlpha(255);

        if (caseBitmap == null) {
            caseBitmap = loadBitmap(R.drawable.ic_airpod_case);
        }
        if (leftBitmap == null) {
            leftBitmap = loadBitmap(R.drawable.ic_airpod_left);
        }
        if (rightBitmap == null) {
            rightBitmap = loadBitmap(R.drawable.ic_airpod_right);
        }

        // Levels 0..10 are drawn, while 11 and above, such as 15 for a missing reading, leave that
        // part out. The faded full image goes down first and the solid strip over it, so at level
        // 4 the lower share is solid and the rest is faded.
        if (caseBuds < 11) {
            canvas.drawBitmap(caseBitmap, 0, 0, paintFaded);
            drawClipped(canvas, caseBitmap, 0, 0, (double)caseBuds / 10, paintNormal);
        }
        if (left < 11) {
            canvas.drawBitmap(leftBitmap, 0, 0, paintFaded);
            // Pod images keep 15% margins, so level 10 draws solid from 15% of the height down,
            // and level 0 still draws the bottom 15% solid.
            drawClipped(canvas, leftBitmap, 0.15, 0.15, (double)left / 10, paintNormal);
        }
        if (right < 11) {
            canvas.drawBitmap(rightBitmap, 0, 0, paintFaded);
            drawClipped(canvas, rightBitmap, 0.15, 0.15, (double)right / 10, paintNormal);
        }

        paintFaded.setAlpha(255);

        return result;
    }

    @Override
    public void onClick() {
        super.onClick();
        // A click only re-runs the connection check; it does not toggle the tile.
        checkConnectedPods();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (Debug.isDebugEnabled()) Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Logged on every start, whatever the license state.
        FirebaseAnalytics.getInstance(this).logEvent("onStartListening", null);

        if (LicenseActivity.isLicenseValid(this)) {
            if (Debug.isDebugEnabled()) Log.d(TAG, "onStartListening");

            // Set before the proxy is requested so that the listener accepts the proxy when it
            // arrives.
            listening = true;
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, createProfileListener(), BluetoothProfile.HEADSET);

            // Built only when none exists; since onStopListening sets it back to null, each start
            // after a stop gets a new instance.
            if (scanReceiver == null) {
                scanReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (Debug.isDebugEnabled()) Log.d(TAG, "" + intent.getAction());
                        checkConnectedPods();
                    }
                };
            }

            // Registered on every call; onStopListening performs the matching unregister.
            registerReceiver(scanReceiver, createScanFilter());

        } else {
            // Without a valid license nothing is registered, and the tile only shows the
            // unavailable icon.
            Tile tile = getQsTile();
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_remove_shopping_cart_black_24dp));
            tile.setState(Tile.STATE_UNAVAILABLE);
            tile.setLabel(getString(R.string.app_name));
            tile.updateTile();
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        FirebaseAnalytics.getInstance(this).logEvent("onStopListening", null);

        if (Debug.isDebugEnabled()) Log.d(TAG, "onStopListening");
        // Cleared first so that a proxy delivered after this point is closed by the listener
        // instead of stored.
        listening = false;
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }
        if (headsetProfile != null) {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            headsetProfile = null;
        }

        // Setting it to null after unregistering keeps a second stop from unregistering it again.
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
    }

    public void updateTileFromScan(ScanResult result) {

        if (Debug.isDebugEnabled()) {
            Log.d(TAG, "scanresult + " + new String(result.getScanRecord().getBytes()));
        }

        // A scan result is used only while a target device is connected and a scanner runs;
        // otherwise the tile shows disconnected.
        if (!checkConnectedPods()) {
            showDisconnectedTile();
            return;
        }

        String manData = ScanParser.getManufacturerHex(result);
        // As in BatteryActivity, at least 16 hex characters are needed for digits 12, 13 and 15;
        // shorter data leaves the tile unchanged.
        if (manData.length() < 16) {
            return;
        }

        String left, right;
        String caseLevel = "" + manData.charAt(15);
        // The digit order follows isLeftPodFirst; the charging flags are not read here.
        if (ScanParser.isLeftPodFirst(result)) {
            left = "" + manData.charAt(12);
            right = "" + manData.charAt(13);
        } else {
            left = "" + manData.charAt(13);
            right = "" + manData.charAt(12);
        }

        Tile tile = getQsTile();

        // Hex digits become levels 0..15, and renderBatteryIcon skips any part above 10.
        Bitmap bitmap = renderBatteryIcon(Integer.parseInt(left, 16), Integer.parseInt(right, 16), Integer.parseInt(caseLevel, 16));
        tile.setIcon(Icon.createWithBitmap(bitmap));
        tile.setState(Tile.STATE_ACTIVE);

        // A missing part (digit F) gives a null label, which concat leaves out.
        String leftLabel = ScanParser.getBatteryLabel(this, left);
        String rightLabel = ScanParser.getBatteryLabel(this, right);
        String caseLabel = ScanParser.getBatteryLabel(this, caseLevel);

        tile.setLabel(concat(leftLabel, caseLabel, rightLabel));
        tile.updateTile();
    }

    /**
     * Adding and removing the tile only log analytics events.
     */
    public void onTileAdded() {
        super.onTileAdded();
        FirebaseAnalytics.getInstance(this).logEvent("onTileAdded", null);
    }

    public void onTileRemoved() {
        super.onTileRemoved();
        FirebaseAnalytics.getInstance(this).logEvent("onTileRemoved", null);
    }
}
