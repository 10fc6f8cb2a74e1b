/*
 * Scans for nearby Bluetooth devices, lists them, and pairs with the one the user taps, storing it
 * as the paired device in AppPrefs. Two receivers are registered in onCreate and unregistered in
 * onDestroy, and they drive the screen. discoveryReceiver fills two parallel lists during a scan
 * and hands the item list to the adapter when the scan finishes. bondStateReceiver reports the
 * result of a pairing started from an item click. checkPermissions, or the permission result
 * callback, starts the tracking service and the first scan only once the required permissions are
 * held, and the paired-device button leads to RelocatePairedDeviceActivity.
 */
package com.gk.bluetoothdevicefinder.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.bluetoothdevicefinder.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import common.AppPrefs;
import common.AppUtils;
import common.BaseActivity;
import common.PermissionHelper;

import logging.Logger;

import adapter.DeviceListAdapter;

import model.BluetoothDeviceItem;

public class BlueToothDeviceListActivity extends BaseActivity {
    /**
     * Built over deviceList itself in onCreate, but only refreshed from it when discovery
     * finishes.
     */
    private DeviceListAdapter deviceAdapter;
    /**
     * Display items. Entry n describes bluetoothDevices entry n, because both lists are appended
     * together in the found branch and cleared together in toggleDiscovery.
     */
    private final ArrayList<BluetoothDeviceItem> deviceList = new ArrayList<>();
    /**
     * Raw devices, kept for the duplicate check and for pairing by list position in
     * onDeviceItemClick.
     */
    private final List<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    /**
     * Null when the device has no Bluetooth adapter; toggleDiscovery checks for that before using
     * it.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * One dialog is shared by scanning and pairing, so its message is set again before each use.
     */
    private ProgressDialog progressDialog;
    private TextView noRecordView;
    private Button pairedDeviceButton;
    private AppPrefs prefs;

    /**
     * Reacts to discovery start, discovery end and found-device broadcasts. Only the found case
     * touches the lists, and the adapter sees the results only when the finished broadcast
     * arrives.
     */
    final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                runOnUiThread(this::onDiscoveryStarted);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                runOnUiThread(this::onDiscoveryFinished);

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // Without BLUETOOTH_CONNECT the device is not read at all, and a toast appears for
                // every found broadcast.
                if (PermissionHelper.isGranted(BlueToothDeviceListActivity.this,
                        Manifest.permission.BLUETOOTH_CONNECT)) {
                    Logger.log("bluetoothReceiver", "ACTION_FOUND");
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (bluetoothDevice != null) {

                        // Add the device only if it's not already in the list
                        if (!bluetoothDevices.contains(bluetoothDevice)) {
                            Logger.log("bluetoothReceiver", "not contains " + bluetoothDevice.getAddress());
                            bluetoothDevices.add(bluetoothDevice);

                            // A null name or address becomes an empty string, so an unnamed device
                            // still gets a row. The bond state is stored as the decimal text of
                            // the platform's bond state constant.
                            String deviceAddress = bluetoothDevice.getAddress() != null ?
                                    bluetoothDevice.getAddress().trim() : "";
                            String deviceName = bluetoothDevice.getName() != null ?
                                    bluetoothDevice.getName().trim() : "";
                            String bondState = String.valueOf(bluetoothDevice.getBondState());

                            BluetoothDeviceItem deviceItem = new BluetoothDeviceItem(deviceAddress, deviceName, bondState);
                            deviceList.add(deviceItem);
                        } else {
                            Logger.log("bluetoothReceiver", "contains " + bluetoothDevice.getAddress());
                        }
                    }
                } else {
                    Toast.makeText(BlueToothDeviceListActivity.this, "First enable BLUETOOTH ACCESS in settings.", Toast.LENGTH_LONG).show();
                }
            }
        }

        private void onDiscoveryStarted() {
            Logger.log("bluetoothReceiver", "ACTION_DISCOVERY_STARTED");
            // The guard keeps a repeated started broadcast from showing the dialog a second time.
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage("Scanning Bluetooth Devices...");
                progressDialog.show();
            }
        }

        private void onDiscoveryFinished() {
            Logger.log("bluetoothReceiver", "ACTION_DISCOVERY_FINISHED");
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The empty-view text shows whenever a finished scan found nothing; for example, zero
            // devices gives VISIBLE.
            noRecordView.setVisibility(deviceList.size() > 0 ? View.GONE : View.VISIBLE);
            deviceAdapter.setDevices(deviceList);
            // The adapter is refreshed only here, so devices found during a scan all appear at
            // once when it ends.
            deviceAdapter.notifyDataSetChanged();
        }
    };

    /**
     * finish() destroys this screen, which unregisters both receivers in onDestroy; a fresh
     * instance is started again from RelocatePairedDeviceActivity after unpairing.
     */
    private void openRelocateActivity(View v) {
        Intent relocateIntent = new Intent(BlueToothDeviceListActivity.this, RelocatePairedDeviceActivity.class);
        startActivity(relocateIntent);
        finish();
    }

    /**
     * Does nothing while Bluetooth is off. Otherwise a tap during a scan cancels it, and a tap
     * when idle starts a new one.
     */
    private void onScanButtonClick(View v) {
        if (AppUtils.isBluetoothEnabled(this)) {
            toggleDiscovery();
        }
    }

    /**
     * Position i indexes bluetoothDevices directly, which works because that list stays parallel
     * to the one the adapter shows. An unbonded device gets a pairing attempt, and a bonded one is
     * stored as the paired device at once.
     */
    private void onDeviceItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (PermissionHelper.isGranted(BlueToothDeviceListActivity.this,
                Manifest.permission.BLUETOOTH_CONNECT)) {
            try {
                BluetoothDevice bluetoothDevice = bluetoothDevices.get(i);

                if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    progressDialog.setTitle("Bluetooth Device");
                    progressDialog.setMessage("Pairing Devices...");
                    progressDialog.show();
                    // When createBond starts, the dialog stays up until bondStateReceiver sees
                    // bonding end. On false no such broadcast is expected, so the dialog is
                    // dismissed here.
                    if (!pairDevice(bluetoothDevices.get(i))) {
                        progressDialog.dismiss();
                        Toast.makeText(this, "Unable to connect with " + bluetoothDevice.getName(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Already Paired with " + bluetoothDevice.getName(), Toast.LENGTH_LONG).show();
                    // Choosing a paired device clears any saved location with empty strings, so an
                    // earlier position is not shown for the new device.
                    prefs.setPairedDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress());
                    prefs.setLocation("", "");
                    updatePairedButtonVisibility();
                }
            } catch (Exception e) {
                // Any exception in this branch is printed, and the click otherwise has no effect.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(BlueToothDeviceListActivity.this, "First enable BLUETOOTH ACCESS in settings.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Called once from onCreate, and matched by the unregisterReceiver call in onDestroy.
     */
    public void registerDiscoveryReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, intentFilter);
    }

    /**
     * Offers to open another app's store listing. Yes tries the store's own URI scheme first and
     * falls back to the web page when no activity handles it. Only No writes 0 to the prompt
     * preference, so after Yes checkPermissions shows the dialog again whenever it still finds -1.
     */
    public void showSwitchVersionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to switch to new version of this app!")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        Uri marketUri;
                        try {
                            marketUri = Uri.parse("market://details?id=com.gk.blfinder");
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {
                            try {
                                marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.gk.blfinder");
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                startActivity(marketIntent);
                            } catch (ActivityNotFoundException e1) {
                                e1.printStackTrace();
                                Toast.makeText(BlueToothDeviceListActivity.this, "No location settings found.", Toast.LENGTH_LONG).show();

                            }
                        }

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        prefs.setNewVersionPrompt(0);

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only a change from bonding to bonded, or from bonding to none, ends the pairing dialog; any
     * other transition returns before the dismiss. A successful bond becomes the stored paired
     * device, with its location cleared.
     */
    final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PermissionHelper.isGranted(BlueToothDeviceListActivity.this,
                    Manifest.permission.BLUETOOTH_CONNECT)) {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // ERROR is the default when an extra is missing, so a broadcast without bond
                    // states matches neither case and is ignored.
                    int newBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    int oldBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                    if (newBondState == BluetoothDevice.BOND_BONDED && oldBondState == BluetoothDevice.BOND_BONDING) {
                        Toast.makeText(BlueToothDeviceListActivity.this, "Paired with " + remoteDevice.getName(), Toast.LENGTH_LONG).show();
                        prefs.setPairedDevice(remoteDevice.getName(), remoteDevice.getAddress());
                        prefs.setLocation("", "");
                        updatePairedButtonVisibility();
                    } else if (newBondState == BluetoothDevice.BOND_NONE && oldBondState == BluetoothDevice.BOND_BONDING) {
                        Toast.makeText(BlueToothDeviceListActivity.this, "Unable to connect with " + remoteDevice.getName(), Toast.LENGTH_LONG).show();
                    } else {
                        return;
                    }

                    progressDialog.dismiss();
                }
            } else {
                Toast.makeText(BlueToothDeviceListActivity.this, "First enable BLUETOOTH ACCESS in settings.", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paireddevicelist);
        noRecordView = findViewById(R.id.no_record);
        prefs = new AppPrefs(this);
        pairedDeviceButton = findViewById(R.id.btnPairedDevice);
        Button searchDeviceButton = findViewById(R.id.btnSearchDevice);
        ListView bluetoothDeviceListView = findViewById(R.id.lvBluetoothDevices);

        // Initialize the progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Bluetooth Device");
        progressDialog.setMessage("Scanning Bluetooth Devices...");
        // Not cancelable, so the dialog closes only through the dismiss calls in the receivers or
        // after pairDevice returns false.
        progressDialog.setCancelable(false);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // This only shows the empty-view text. checkPermissions may still call toggleDiscovery,
        // which does not check whether Bluetooth is on.
        if (!AppUtils.isBluetoothEnabled(this)) {
            noRecordView.setVisibility(View.VISIBLE);
        }

        pairedDeviceButton.setOnClickListener((v) -> openRelocateActivity(v));
        searchDeviceButton.setOnClickListener((v) -> onScanButtonClick(v));
        deviceAdapter = new DeviceListAdapter(this, deviceList);
        bluetoothDeviceListView.setAdapter(deviceAdapter);
        bluetoothDeviceListView.setOnItemClickListener(((adapterView, view, i, l) -> onDeviceItemClick(adapterView, view, i, l)));

        // Reads the stored address, so the button reflects a device paired in an earlier session.
        updatePairedButtonVisibility();

        registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        registerDiscoveryReceiver();
        // Called after the views, dialog, adapter and receivers are set up, because it may start
        // discovery, and the discovery broadcasts use all of them.
        checkPermissions();
    }

    /**
     * Calls createBond by reflection. False when pairing did not start, so no bond broadcast will
     * come to dismiss the pairing dialog.
     */
    private boolean pairDevice(BluetoothDevice device) {
        try {
            Method method = BluetoothDevice.class.getMethod("createBond");
            // Any reflective failure, or an exception thrown inside createBond, is caught below
            // and reported as false.
            return (Boolean) method.invoke(device);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The tracking service and the first scan start only when all five permissions are held. If
     * any one is missing, requestAllPermissions is called and the result callback continues from
     * there.
     */
    private void checkPermissions() {
        if (PermissionHelper.hasFineLocationPermission(getApplicationContext()) &&
                PermissionHelper.hasCoarseLocationPermission(getApplicationContext()) &&
                PermissionHelper.hasBluetoothScanPermission(getApplicationContext()) &&
                PermissionHelper.hasBackgroundLocationPermission(getApplicationContext()) &&
                PermissionHelper.hasBluetoothConnectPermission(getApplicationContext())) {
            // Skipped when the service is already running, so repeated visits do not start it
            // again.
            if (!AppUtils.isTrackingServiceRunning(this)) {
                AppUtils.startTrackingService(this);
            }
            if (prefs.getNewVersionPrompt() == -1) {
                showSwitchVersionDialog();
            }
            toggleDiscovery();
        } else {
            PermissionHelper.requestAllPermissions(this);
        }
    }

    /**
     * Works as a toggle. A running scan is cancelled; otherwise both lists are cleared together,
     * keeping them parallel, and a new scan starts whose broadcasts refill them.
     */
    public void toggleDiscovery() {
        if (PermissionHelper.isGranted(BlueToothDeviceListActivity.this,
                Manifest.permission.BLUETOOTH_SCAN)) {
            Logger.log("bluetoothReceiver", "findBlueToothDevices");
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                } else {
                    deviceList.clear();
                    bluetoothDevices.clear();
                    bluetoothAdapter.startDiscovery();
                }
            } else {
                AppUtils.showMessage(this, getString(R.string.no_bluetooth));
            }
        } else {
            Toast.makeText(BlueToothDeviceListActivity.this, "First enable BLUETOOTH ACCESS in settings.", Toast.LENGTH_LONG).show();
        }
    }

    public void updatePairedButtonVisibility() {
        // A blank address such as "  " trims to empty and hides the button.
        pairedDeviceButton.setVisibility(!prefs.getPairedDeviceAddress().trim().equals("") ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in onCreate, so each is unregistered exactly once here.
        unregisterReceiver(discoveryReceiver);
        unregisterReceiver(bondStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only request code 3 is handled; any other code passes through the switch with no
            // action.
            case 3: {
                // If request is cancelled, the result arrays are empty.
                boolean permissionGranted = false;
                // Ends true only when the array is non-empty and every entry is granted. For
                // example, [GRANTED, DENIED] stops at the denial with false, and an empty array
                // never enters the loop and stays false.
                for (int permissionResult : grantResults) {
                    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    } else {
                        permissionGranted = true;
                    }
                }
                if (!permissionGranted) {
                    Toast.makeText(this, "Since location access has not been granted, this app will not be"
                                    + " able to track bluetooth device.  Please go to Settings -> Applications -> Permissions and grant location access"
                                    + " to this app."
                            , Toast.LENGTH_LONG).show();
                } else {
                    if (!AppUtils.isTrackingServiceRunning(this)) {
                        AppUtils.startTrackingService(this);
                    }
                    // Unlike checkPermissions, this path does not show the version prompt.
                    toggleDiscovery();
                }
                break;
            }
        }
    }
}
