/*
 * Shows the stored paired device and lets the user either navigate to its last saved location or
 * unpair it. Relocate reads latitude, longitude and address from AppPrefs and opens a map
 * directions view. Unpair calls removeBond on the matching bonded device. When that bond ends,
 * bondStateReceiver clears the stored device and location and returns to the device list; it is
 * registered in onCreate and unregistered in onDestroy. A banner ad is loaded once, after the ad
 * container's first layout pass.
 */
package com.gk.bluetoothdevicefinder.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.bluetoothdevicefinder.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

import common.AppPrefs;
import common.AppUtils;
import common.BaseActivity;
import common.PermissionHelper;

public class RelocatePairedDeviceActivity extends BaseActivity {
    private BluetoothAdapter bluetoothAdapter;
    private TextView pairedDeviceText;
    private AppPrefs prefs;
    private FrameLayout adContainer;
    private AdView adView;
    private boolean adLoaded = false;

    private void onRelocateClick(View view) {
        // Both coordinates must be non-empty and must parse as doubles; empty values only show a
        // toast.
        final String latitude = prefs.getLatitude();
        final String longitude = prefs.getLongitude();
        final String address = prefs.getLocationAddress();
        if (!latitude.isEmpty() && !longitude.isEmpty()) {
            // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals. For
            // example, "12.5" and "77.25" become 12.500000,77.250000, followed by the address in
            // parentheses.
            final String mapURLString = String.format(Locale.ENGLISH,
                    "https://maps.google.com/maps?daddr=%f,%f (%s)", Double.valueOf(latitude), Double.valueOf(longitude), address);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapURLString));

            // Targets the maps app first. If it is missing, the same URI is opened without a
            // package so any handler, such as a browser, can take it, and only when none exists
            // does the toast appear.
            mapIntent.setPackage("com.google.android.apps.maps");
            try {
                startActivity(mapIntent);
            } catch (ActivityNotFoundException e) {
                try {
                    Intent loadBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(mapURLString));
                    startActivity(loadBrowser);
                } catch (ActivityNotFoundException ee) {
                    Toast.makeText(this, "Please install a map application.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, "Location not saved, Please enable Location or GPS.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the first bonded device whose address exactly equals the stored one is unbonded. The
     * outcome is reported by bondStateReceiver, not here.
     */
    private void onUnpairClick(View view) {
        if (PermissionHelper.isGranted(RelocatePairedDeviceActivity.this,
                Manifest.permission.BLUETOOTH_CONNECT)) {
            final Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

            if (bondedDevices.isEmpty()) {
                return;
            }

            for (BluetoothDevice device : bondedDevices) {
                if (prefs.getPairedDeviceAddress().equals(device.getAddress())) {
                    removeBond(device);
                    break;
                }
            }
        } else {
            Toast.makeText(RelocatePairedDeviceActivity.this, "First enable BLUETOOTH ACCESS in settings.", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.paireddevice);

        super.onCreate(savedInstanceState);
        prefs = new AppPrefs(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        pairedDeviceText = findViewById(R.id.tvPairedDevice);

        Button relocateButton = findViewById(R.id.btnRelocateDevice);
        Button unpairButton = findViewById(R.id.btnUnPairDevice);
        relocateButton.setOnClickListener((v) -> onRelocateClick(v));
        unpairButton.setOnClickListener((v) -> onUnpairClick(v));
        showPairedDeviceInfo();
        // Registered before any unpair tap can happen, and unregistered in onDestroy.
        registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        adContainer = findViewById(R.id.adView_container);
        adView = new AdView(this);
        adContainer.addView(adView);
        // A global layout listener fires on every layout pass and is never removed, so the flag in
        // loadAdOnce limits the ad request to the first pass.
        adContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> loadAdOnce());
    }

    private void loadAdOnce() {
        if (!adLoaded) {
            adLoaded = true;
            loadAd();
        }
    }

    private void loadAd() {
        adView.setAdUnitId(getString(R.string.PairedDevice_Banner));
        // The size is computed from the container as it stands at that first layout.
        AdSize adSize = AppUtils.getAdSize(this, adContainer);
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bondStateReceiver);
        super.onDestroy();
    }

    private void removeBond(BluetoothDevice device) {
        try {
            // Looked up by reflection on the device's runtime class. Any failure is only printed,
            // so nothing is shown to the user.
            Method methodRemoveBond = device.getClass().getMethod("removeBond");
            methodRemoveBond.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPairedDeviceInfo() {
        // With a blank stored address the text view keeps its layout content; otherwise it shows
        // the name and address on two lines.
        if (!prefs.getPairedDeviceAddress().trim().equals("")) {
            final String prefsDeviceInfo = prefs.getPairedDeviceName() + "\n" + prefs.getPairedDeviceAddress();
            pairedDeviceText.setText(prefsDeviceInfo);
        }
    }

    /**
     * Handles two transitions. Bonding that falls back to none shows a failure toast. Bonded to
     * none for the stored address clears the paired device and its location, then opens a new
     * device list screen and finishes this one. Unbonding a different device, or any other change,
     * returns with no action.
     */
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PermissionHelper.isGranted(RelocatePairedDeviceActivity.this,
                    Manifest.permission.BLUETOOTH_CONNECT)) {
                final String action = intent.getAction();
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    final int newBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    final int oldBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                    final BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (newBondState == BluetoothDevice.BOND_NONE && oldBondState == BluetoothDevice.BOND_BONDING) {
                        Toast.makeText(RelocatePairedDeviceActivity.this, "Unable to connect with " + remoteDevice.getName(), Toast.LENGTH_LONG).show();
                    } else if (newBondState == BluetoothDevice.BOND_NONE && oldBondState == BluetoothDevice.BOND_BONDED
                            && prefs.getPairedDeviceAddress().equals(remoteDevice.getAddress())) {
                        Toast.makeText(RelocatePairedDeviceActivity.this, "Un-Paired with " + remoteDevice.getName(), Toast.LENGTH_LONG).show();
                        prefs.setPairedDevice("", "");
                        prefs.setLocation("", "");
                        Intent mainIntent = new Intent(RelocatePairedDeviceActivity.this, BlueToothDeviceListActivity.class);
                        startActivity(mainIntent);
                        finish();
                    } else {
                        return;
                    }
                }
            } else {
                Toast.makeText(RelocatePairedDeviceActivity.this, "First enable BLUETOOTH ACCESS in settings.", Toast.LENGTH_LONG).show();
            }
        }
    };
}
