/*
 * Shows the paired device saved in AppPrefs and offers two actions: open a map at the saved
 * location, or remove the bond. Removal is asynchronous. The button calls removeBond through
 * reflection, and bondStateReceiver, registered in onCreate and unregistered in onDestroy, reacts
 * when the saved device goes from bonded to none. It then clears the saved pair and location and
 * returns to BlueToothDeviceList.
 */
package com.gk.bluetoothdevicefinder;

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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

import common.AppPrefs;
import common.AppUtils;
import common.BaseActivity;

public class RelocatePairedDevice extends BaseActivity {

    private AppPrefs pairedStore;
    private TextView pairedDeviceView;
    private BluetoothAdapter bluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.paireddevice);

        super.onCreate(savedInstanceState);
        pairedStore = new AppPrefs(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        pairedDeviceView = findViewById(R.id.tvPairedDevice);
        Button relocateButton = findViewById(R.id.btnRelocateDevice);
        Button unpairDeviceButton = findViewById(R.id.btnUnPairDevice);
        relocateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both coordinates must be non-empty and parse as doubles; the address only serves
                // as a label in the query.
                String latitude = pairedStore.getLatitude(), longitude = pairedStore.getLongitude(), address = pairedStore.getLocationAddress();
                if (!latitude.isEmpty() && !longitude.isEmpty()) {
                    String format = "https://maps.google.com/maps?daddr=%f,%f (%s)";
                    // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six
                    // decimals, so "12.5" and "77.25" become 12.500000,77.250000.
                    String uri = String.format(Locale.ENGLISH, format, Double.valueOf(latitude), Double.valueOf(longitude), address);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    // The intent is first limited to one maps package; if no activity matches, the
                    // same URI goes to any viewer, and only if that also fails is the install hint
                    // shown.
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        try {
                            Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(unrestrictedIntent);
                        } catch (ActivityNotFoundException innerEx) {
                            Toast.makeText(RelocatePairedDevice.this, "Please install a map application.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(RelocatePairedDevice.this, "Location not saved, Please enable Location or GPS.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        unpairDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bonded set is searched for the stored address with an exact, untrimmed
                // comparison; an empty set or no match does nothing, and only the first match is
                // unpaired.
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (pairedDevices.isEmpty()) {
                } else {
                    for (BluetoothDevice bluetoothDevice : pairedDevices) {
                        if (pairedStore.getPairedDeviceAddress().equals(bluetoothDevice.getAddress())) {
                            unpairDevice(bluetoothDevice);
                            break;
                        }
                    }
                }
            }
        });
        showPairedDevice();
        registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        FrameLayout adContainerView = findViewById(R.id.adView_container);

        BaseAdView adView = new AdView(this);
        adView.setAdUnitId(this.getString(R.string.PairedDevice_Banner));
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdSize(AppUtils.getAdSize(this, adContainerView));
        adView.loadAd(adRequest);
    }

    private void unpairDevice(BluetoothDevice device) {
        // No result is read from this call; success is learned from the ACTION_BOND_STATE_CHANGED
        // broadcast, and any reflection failure only prints a trace.
        try {
            Method m = device.getClass()
                    .getMethod("removeBond");
            m.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPairedDevice() {
        // With a blank stored address the view keeps its layout text; otherwise it shows the name
        // and address on two lines.
        if (!pairedStore.getPairedDeviceAddress().trim().equals("")) {
            String deviceInfo = pairedStore.getPairedDeviceName() + "\n" + pairedStore.getPairedDeviceAddress();
            pairedDeviceView.setText(deviceInfo);
        }
    }

    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // BONDING to NONE is reported as a failed pairing for any device, saved or not.
                if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING) {
                    Toast.makeText(RelocatePairedDevice.this, "Unable to connect with " + device.getName(), Toast.LENGTH_LONG).show();
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED
                        && pairedStore.getPairedDeviceAddress().equals(device.getAddress())) {
                    Toast.makeText(RelocatePairedDevice.this, "Un-Paired with " + device.getName(), Toast.LENGTH_LONG).show();
                    // Only the removal of the saved device clears the stored pair and location;
                    // the empty address then hides the paired button in BlueToothDeviceList, which
                    // starts before this screen finishes.
                    pairedStore.setPairedDevice("", "");
                    pairedStore.setLocation("", "");
                    Intent moveToListing = new Intent(RelocatePairedDevice.this, BlueToothDeviceList.class);
                    startActivity(moveToListing);
                    finish();

                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Balances the registration made in onCreate.
        unregisterReceiver(bondStateReceiver);
        super.onDestroy();
    }
}
