/*
 * Drives the device-list activity with simulated Bluetooth broadcasts and taps, and checks the
 * list, the dialogs, the toasts and what AppPrefs ends up holding. The helpers build shadow
 * devices, send broadcasts and idle the main looper so that the activity's receivers run before
 * any assertion. scannedList grants every permission, answers the switch-version prompt and
 * finishes an empty or filled scan. The tests cover the permission request, scanning and the list
 * rows, pairing that succeeds, fails or cannot start, picking an already bonded device, the
 * paired-device button and the switch-version prompt.
 */
package com.gk.bluetoothdevicefinder.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gk.bluetoothdevicefinder.BlueToothDeviceList;
import com.gk.bluetoothdevicefinder.Hosts;
import com.gk.bluetoothdevicefinder.R;
import com.gk.bluetoothdevicefinder.service.CheckDeviceConnectivityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class BlueToothDeviceListActivityTest {
    private static BluetoothDevice device(String address, String name, int bondState) {
        // The name and bond state are set on the shadow, which is where the activity reads them
        // back from the device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private static void broadcast(String action, BluetoothDevice device, int... bondStates) {
        Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // Bond-state extras are added only when exactly two values are given: the previous state
        // first, then the new one, as ACTION_BOND_STATE_CHANGED carries them.
        if (bondStates.length == 2) {
            intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, bondStates[0])
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondStates[1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast is delivered on the main looper, so idling it runs the activity's
        // receivers before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list with every permission granted, after a scan that found the given devices. */
    private static BlueToothDeviceListActivity scannedList(BluetoothDevice... devices) {
        Hosts.grantAll();
        // Storing an answer keeps the switch-version dialog from opening over the list, so later
        // dialog checks see the activity's own dialogs.
        new AppPrefs(RuntimeEnvironment.getApplication()).setNewVersionPrompt(0);
        BlueToothDeviceListActivity list = Robolectric.buildActivity(BlueToothDeviceListActivity.class).setup().get();
        for (BluetoothDevice device : devices) {
            broadcast(BluetoothDevice.ACTION_FOUND, device);
        }
        // The finish broadcast carries no device, because only its action matters.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        return list;
    }

    private static void tapRow(Activity list, int row) {
        ListView rows = list.findViewById(R.id.lvBluetoothDevices);
        // A null view and an id equal to the row fire the list's item-click listener the way a tap
        // would.
        rows.performItemClick(null, row, row);
    }

    @Test
    public void missingPermissionsAreAllAskedForAndOnlyAllOfThemStartTheScan() {
        BlueToothDeviceListActivity list = Robolectric.buildActivity(BlueToothDeviceListActivity.class).setup().get();
        // Nothing is granted yet, so all five permissions go out in one request under code 3.
        assertEquals(3, shadowOf(list).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(list).getLastRequestedPermission().requestedPermissions);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        int granted = PackageManager.PERMISSION_GRANTED;
        // Index 2, background location, is denied, so the activity shows a toast and starts no
        // tracking service.
        list.onRequestPermissionsResult(3, new String[5], new int[]{granted, granted, PackageManager.PERMISSION_DENIED, granted, granted});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Since location access has not been granted"));
        assertNull(shadowOf(list.getApplication()).getNextStartedService());

        // grantAll also turns Bluetooth on before the full grant arrives.
        Hosts.grantAll();
        list.onRequestPermissionsResult(3, new String[5], new int[]{granted, granted, granted, granted, granted});
        assertEquals(CheckDeviceConnectivityService.class.getName(),
                shadowOf(list.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void grantedPermissionsStartTrackingAndAScanWhoseDevicesFillTheList() {
        Application app = Hosts.grantAll();
        BlueToothDeviceListActivity list = Robolectric.buildActivity(BlueToothDeviceListActivity.class).setup().get();
        assertEquals(CheckDeviceConnectivityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        // A discovery-start broadcast opens a progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        BluetoothDevice headset = device(Hosts.DEVICE_ADDRESS, "Headset", BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_FOUND, headset);
        // The same device is reported twice, and the count of 2 below shows that repeats are
        // dropped.
        broadcast(BluetoothDevice.ACTION_FOUND, headset);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:55", "Speaker", BluetoothDevice.BOND_NONE));
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        ListView rows = list.findViewById(R.id.lvBluetoothDevices);
        // The finish broadcast closes the progress dialog and fills the list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(View.GONE, list.findViewById(R.id.no_record).getVisibility());
        // A null convertView makes the adapter inflate a fresh row.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Headset", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(Hosts.DEVICE_ADDRESS, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void aScanThatFindsNothingShowsTheEmptyStateAndTheSearchButtonTogglesScans() {
        BlueToothDeviceListActivity list = scannedList();
        // A scan that found nothing leaves the empty-state view visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_record).getVisibility());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isDiscovering());
        // The search button stops a running scan, and a second press starts a new one.
        list.findViewById(R.id.btnSearchDevice).performClick();
        assertFalse(adapter.isDiscovering());
        list.findViewById(R.id.btnSearchDevice).performClick();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void withoutBluetoothTheListSaysSo() {
        Hosts.grantAll();
        // With no Bluetooth adapter, the activity shows the no_bluetooth string as a toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(BlueToothDeviceListActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAnUnpairedDevicePairsItAndSavesItOnceBonded() {
        BluetoothDevice headset = device(Hosts.DEVICE_ADDRESS, "Headset", BluetoothDevice.BOND_NONE);
        BlueToothDeviceListActivity list = scannedList(headset);
        View pairedButton = list.findViewById(R.id.btnPairedDevice);
        // The paired-device button stays hidden while no device is saved.
        assertEquals(View.GONE, pairedButton.getVisibility());

        // createBond is allowed to succeed, so the tap leaves the device bonded, as the next
        // assertion checks; the saved device is checked only after the state-change broadcast.
        shadowOf(headset).setCreatedBond(true);
        tapRow(list, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, headset.getBondState());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Pairing Devices...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A change from BONDING to BONDED marks a pairing that completed.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, headset, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);

        AppPrefs prefs = new AppPrefs(list);
        assertEquals("Headset", prefs.getPairedDeviceName());
        assertEquals(Hosts.DEVICE_ADDRESS, prefs.getPairedDeviceAddress());
        assertEquals(View.VISIBLE, pairedButton.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedPairingSavesNothing() {
        BluetoothDevice headset = device(Hosts.DEVICE_ADDRESS, "Headset", BluetoothDevice.BOND_NONE);
        BlueToothDeviceListActivity list = scannedList(headset);
        shadowOf(headset).setCreatedBond(true);
        tapRow(list, 0);
        // A change from BONDING back to NONE is a failed pairing, so the activity shows a toast
        // and the saved address stays empty.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, headset, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);

        assertEquals("Unable to connect with Headset", ShadowToast.getTextOfLatestToast());
        assertEquals("", new AppPrefs(list).getPairedDeviceAddress());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPairingThatCannotStartClosesTheDialogInEitherList() {
        BluetoothDevice headset = device(Hosts.DEVICE_ADDRESS, "Headset", BluetoothDevice.BOND_NONE);
        // Without setCreatedBond, createBond fails, so the pairing never starts and the dialog
        // must still close.
        tapRow(scannedList(headset), 0);
        assertEquals("Unable to connect with Headset", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        // The other device-list activity gets the same broadcasts and must handle the failed start
        // the same way.
        BlueToothDeviceList otherList = Robolectric.buildActivity(BlueToothDeviceList.class).setup().get();
        broadcast(BluetoothDevice.ACTION_FOUND, headset);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        tapRow(otherList, 0);
        assertEquals("Unable to connect with Headset", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tappingABondedDeviceSavesItAtOnceAndClearsTheOldLocation() {
        BlueToothDeviceListActivity list = scannedList(device(Hosts.DEVICE_ADDRESS, "Headset", BluetoothDevice.BOND_BONDED));
        AppPrefs prefs = new AppPrefs(list);
        // An old location is stored first, to show that picking a device clears it.
        prefs.setLocation("1.0", "2.0");
        // The device is already bonded, so it is saved on the tap with no bond broadcast at all.
        tapRow(list, 0);

        assertEquals("Already Paired with Headset", ShadowToast.getTextOfLatestToast());
        assertEquals(Hosts.DEVICE_ADDRESS, prefs.getPairedDeviceAddress());
        assertEquals("", prefs.getLatitude());
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnPairedDevice).getVisibility());
    }

    @Test
    public void thePairedDeviceButtonOpensThePairedDeviceScreen() {
        // The device is saved before the screen opens, so the paired-device button is showing.
        new AppPrefs(RuntimeEnvironment.getApplication()).setPairedDevice("Headset", Hosts.DEVICE_ADDRESS);
        BlueToothDeviceListActivity list = scannedList();
        list.findViewById(R.id.btnPairedDevice).performClick();
        assertEquals(RelocatePairedDeviceActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The list closes itself when it opens the paired-device screen.
        assertTrue(list.isFinishing());
    }

    @Test
    public void switchVersionPromptOpensTheStorePageOrIsNeverAskedAgain() {
        Hosts.grantAll();
        BlueToothDeviceListActivity list = Robolectric.buildActivity(BlueToothDeviceListActivity.class).setup().get();
        // No answer is stored here, so the prompt opens with the screen.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to switch to new version of this app!", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive answer opens a store page through a market URI.
        assertEquals(Uri.parse("market://details?id=com.gk.blfinder"), shadowOf(list).getNextStartedActivity().getData());

        // The negative button on the same dialog stores 0 as the answer.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, new AppPrefs(list).getNewVersionPrompt());
        ShadowAlertDialog.reset();
        // After the reset, a new screen opens no dialog, because 0 is now stored.
        Robolectric.buildActivity(BlueToothDeviceListActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
