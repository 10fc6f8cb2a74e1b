/*
 * Runs Bluetooth discovery, lists what it finds and pairs the entry the user taps. Two receivers
 * drive the screen. The discovery receiver fills two parallel lists in the same order, raw devices
 * and display items, so one tapped position indexes both, and it refreshes the adapter when a scan
 * ends. The bond receiver watches pairing; on success it saves the device's name and address in
 * AppPrefs and clears the saved location. Both receivers are registered in onCreate before
 * discovery can start and unregistered in onDestroy.
 */
package com.gk.bluetoothdevicefinder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import common.AppPrefs;
import common.AppUtils;
import common.BaseActivity;
import common.PermissionHelper;

import adapter.DeviceListAdapter;

import model.BluetoothDeviceItem;

/**
 * Activity that scans for nearby Bluetooth devices, lists them and pairs one on tap. The pair it
 * ends up with is kept in AppPrefs, and the paired-device button appears once that store holds
 * an address.
 */
public class BlueToothDeviceList extends BaseActivity {

    /**
     * Built over deviceItems, so the adapter and the discovery receiver share one list; the
     * adapter is told to redraw only when a scan finishes.
     */
    private DeviceListAdapter deviceAdapter;
    /**
     * Holds one display item per unique found device, in the same order as foundDevices;
     * toggleDiscovery clears both lists together so their positions stay matched.
     */
    private final ArrayList<BluetoothDeviceItem> deviceItems = new ArrayList<>();
    private AppPrefs pairedStore;
    private BluetoothAdapter bluetoothAdapter;
    private ProgressDialog progressDialog;
    private Button pairedDeviceButton;
    private TextView noRecordView;
    /**
     * Raw devices kept for pairing; the item click reads foundDevices.get(position), which relies
     * on this list growing in step with deviceItems.
     */
    private final List<BluetoothDevice> foundDevices = new ArrayList<>();

    /**
     * BroadcastReceiver to listen for devices being discovered.
     */
    final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions added in registerDiscoveryReceiver are expected; any other
            // action falls through every branch.
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("bluetoothReceiver", "ACTION_DISCOVERY_STARTED");

                        // The isShowing check stops a repeated DISCOVERY_STARTED from showing the
                        // dialog twice; when the dialog is shown, the message the pairing flow may
                        // have changed is reset.
                        if (!progressDialog.isShowing()) {
                            progressDialog.setMessage("Scanning Bluetooth Devices...");
                            progressDialog.show();
                        }
                    }
                });

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("bluetoothReceiver", "ACTION_DISCOVERY_FINISHED");

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The empty-state text appears only when the finished scan found nothing;
                        // the list then reaches the adapter in one refresh, so entries appear
                        // after the scan rather than one by one.
                        if (deviceItems.size()>0){
                            noRecordView.setVisibility(View.GONE);
                        }else{
                            noRecordView.setVisibility(View.VISIBLE);
                        }
                        deviceAdapter.setDevices(deviceItems);
                        deviceAdapter.notifyDataSetChanged();
                    }
                });
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                Log.d("bluetoothReceiver", "ACTION_FOUND");
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    /* Get the bluetoothDevice Object from the Intent*/
                if (bluetoothDevice != null) {
                    /* Lookup the bluetoothDevice's name and address
                     * These may be null in some circumstances */
                    if (!foundDevices.contains(bluetoothDevice)) {
                        // Reached only for a device not yet in this scan's list; contains uses
                        // BluetoothDevice.equals, so repeated ACTION_FOUND broadcasts for one
                        // device add it once.
                        Log.d("bluetoothReceiver", "not contains " + bluetoothDevice.getAddress());
                        foundDevices.add(bluetoothDevice);

                        // A null address or name is stored as an empty string so BluetoothDeviceItem never
                        // receives null.
                        String address = (bluetoothDevice.getAddress() != null) ?
                                bluetoothDevice.getAddress().trim() : "";

                        String name = (bluetoothDevice.getName() != null) ?
                                bluetoothDevice.getName().trim() : "";
                        // The bond state is stored as its integer constant turned into text, for
                        // example BOND_BONDED (12) becomes "12".
                        BluetoothDeviceItem newDevice = new BluetoothDeviceItem(address, name, String.valueOf(bluetoothDevice.getBondState()));

                        // Added right after the foundDevices entry, so both lists gain exactly one
                        // entry per new device and their positions stay equal.
                        deviceItems.add(newDevice);
                    } else {
                        Log.d("bluetoothReceiver", "contains " + bluetoothDevice.getAddress());
                    }
                }
            }

        }
    };


    /**
     * Starts discovery when the needed permissions are granted, asking to
     * enable Bluetooth first if needed; otherwise requests the permissions.
     */
    private void ensurePermissions() {

        // All three location permissions must be held; if any one is missing, the request is made
        // and discovery waits for onRequestPermissionsResult.
        if (PermissionHelper.hasFineLocationPermission(getApplicationContext()) && PermissionHelper.hasCoarseLocationPermission(getApplicationContext()) && PermissionHelper.hasBackgroundLocationPermission(getApplicationContext())) {
            if (!AppUtils.isBluetoothEnabled(this)) {
                AppUtils.enableBluetooth(this);
            }
            toggleDiscovery();
        } else {
            PermissionHelper.requestLocationPermission(this);
        }
    }


    //Starts pairing through the hidden createBond method
    private boolean pairDevice(BluetoothDevice device) {
        // Returns true only when the call yields Boolean.TRUE; any exception, including a null
        // result failing to unbox inside the try, gives false, which the caller treats as an
        // immediate pairing failure.
        try {
            Method method = BluetoothDevice.class
                    .getMethod("createBond");
            return (Boolean) method.invoke(device);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Register for events indicating that a new device has been found, or that the discovery process has finished.
     */
    public void registerDiscoveryReceiver() {
        // One receiver covers all three actions, so onReceive sees the start of a scan, each found
        // device and the end.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND); // Register for discovery of new devices
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); // Discovery of new devices begins
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // Discovery of new devices finishes
        registerReceiver(discoveryReceiver, filter);
    }

    /**
     * Works as a toggle: a press during a scan cancels it; otherwise both lists are cleared before
     * a new scan so entries and positions from the last scan are dropped.
     */
    public void toggleDiscovery() {
        Log.d("bluetoothReceiver", "findBlueToothDevices");
        //Discover bluetooth devices nearby this device
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            } else {
                deviceItems.clear();
                foundDevices.clear();
                bluetoothAdapter.startDiscovery();
            }

        } else {
            AppUtils.showMessage(this, getString(R.string.no_bluetooth));
        }
    }

    public void updatePairedButtonVisibility() {
        // A stored address that is blank after trimming counts as no paired device, so "   " hides
        // the button; the store is expected to return a non-null string.
        if (!pairedStore.getPairedDeviceAddress().trim().equals("")) {
            pairedDeviceButton.setVisibility(View.VISIBLE);
        } else {
            pairedDeviceButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.paireddevicelist);

        // The banner is built in code and added to its container before its size is worked out
        // from that container.
        FrameLayout adContainerView = findViewById(R.id.adView_container);

        BaseAdView adView = new AdView(this);
        adView.setAdUnitId(this.getString(R.string.BlueToothDeviceList));
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdSize(AppUtils.getAdSize(this, adContainerView));
        adView.loadAd(adRequest);

        noRecordView =findViewById(R.id.no_record);
        pairedStore = new AppPrefs(this);
        pairedDeviceButton = findViewById(R.id.btnPairedDevice);
        Button btnSearchDevice = findViewById(R.id.btnSearchDevice);
        ListView deviceListView = findViewById(R.id.lvBluetoothDevices);

        // One dialog serves both scanning and pairing; it is not cancelable, so only the receivers
        // or a failed pairDevice call dismiss it.
        progressDialog = new ProgressDialog(BlueToothDeviceList.this);

        progressDialog.setTitle("Bluetooth Device");
        progressDialog.setMessage("Scanning Bluetooth Devices...");
        progressDialog.setCancelable(false);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without Bluetooth the empty-state text shows at once, and the search button below does
        // nothing.
        if (!AppUtils.isBluetoothAvailable(this)) {
            noRecordView.setVisibility(View.VISIBLE);
        }
        pairedDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent paireddevice = new Intent(BlueToothDeviceList.this, RelocatePairedDevice.class);
                startActivity(paireddevice);
                // Finishing this activity leads to onDestroy, which unregisters both receivers.
                finish();
            }
        });

        btnSearchDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.isBluetoothAvailable(BlueToothDeviceList.this)) {
                    toggleDiscovery();
                }
            }
        });

        deviceAdapter = new DeviceListAdapter(BlueToothDeviceList.this, deviceItems);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Position i indexes foundDevices because both lists are filled in the same
                    // order; an index outside it throws and is caught below, where only the trace
                    // is printed.
                    BluetoothDevice bluetoothDevice = foundDevices.get(i);
                    if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        progressDialog.setTitle("Bluetooth Device");
                        progressDialog.setMessage("Pairing Devices...");
                        progressDialog.show();

                        // On true the dialog stays up until bondReceiver sees the bond finish or
                        // fail; on false it is dismissed here, since no bond broadcast is
                        // expected.
                        if (!pairDevice(foundDevices.get(i))) {
                            progressDialog.dismiss();
                            Toast.makeText(BlueToothDeviceList.this, "Unable to connect with " + bluetoothDevice.getName(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(BlueToothDeviceList.this, "Already Paired with " + bluetoothDevice.getName(), Toast.LENGTH_LONG).show();
                        // An already bonded device is saved at once, with its location reset to
                        // empty, the same as bondReceiver does after a new bond.
                        pairedStore.setPairedDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress());
                        pairedStore.setLocation("", "");
                        updatePairedButtonVisibility();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        updatePairedButtonVisibility();
        // Both receivers are registered before ensurePermissions, because that call may start
        // discovery straight away and DISCOVERY_STARTED must not be missed.
        registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        registerDiscoveryReceiver();
        ensurePermissions();

    }

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // A missing extra defaults to BluetoothDevice.ERROR, which matches neither branch,
                // so such a broadcast changes nothing.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Only BONDING to BONDED counts as success and BONDING to NONE as failure; other
                // steps, such as a bond removed (BONDED to NONE), are ignored here.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    Toast.makeText(BlueToothDeviceList.this, "Paired with " + device.getName(), Toast.LENGTH_LONG).show();
                    pairedStore.setPairedDevice(device.getName(), device.getAddress());
                    pairedStore.setLocation("", "");
                    updatePairedButtonVisibility();
                    progressDialog.dismiss();
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING) {

                    Toast.makeText(BlueToothDeviceList.this, "Unable to connect with " + device.getName(), Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Balances the two registrations made in onCreate, each of which happens exactly once.
        unregisterReceiver(discoveryReceiver);
        unregisterReceiver(bondReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // Only request code 1 is handled, and only the first result is checked; a grant
                // repeats the enable-then-scan step of ensurePermissions.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!AppUtils.isBluetoothEnabled(this)) {
                        AppUtils.enableBluetooth(this);
                    }
                    toggleDiscovery();
                } else {
                    Toast.makeText(BlueToothDeviceList.this, "Since location access has not been granted, this app will not be able to track bluetooth device.  Please go to Settings -> Applications -> Permissions and grant location access to this app.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
