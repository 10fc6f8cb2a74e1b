/*
 * Checks the paired-device screen: its name-and-address text, its banner, opening the saved spot
 * in the Maps app, and unpairing. Each test starts with AppPrefs holding "Headset" at
 * Hosts.DEVICE_ADDRESS, stored before the activity is built so the screen reads it while being set
 * up. Unpairing is checked as two steps. The click removes the bond. The device and its location
 * are forgotten and the list reopened only when the bond-state broadcast for that same device
 * arrives.
 */
package com.gk.bluetoothdevicefinder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gk.bluetoothdevicefinder.Hosts;
import com.gk.bluetoothdevicefinder.R;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class RelocatePairedDeviceActivityTest {
    /**
     * Reads and writes the same stored values the activity uses, so the tests can seed them and
     * check what the screen cleared.
     */
    private AppPrefs prefs;

    /** The system's broadcast once the device's bond is gone. */
    private static void unpaired(BluetoothDevice device) {
        // Sent on the application context so any receiver the activity registered gets it, with
        // the extras the receiver reads: the device and a bonded-to-none transition.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        // Robolectric delivers broadcasts on the paused main looper, so it must be idled before
        // any assertion sees the receiver's effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void pairHeadset() {
        Hosts.grantAll();
        prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        prefs.setPairedDevice("Headset", Hosts.DEVICE_ADDRESS);
    }

    @Test
    public void showsThePairedDeviceAndABanner() {
        RelocatePairedDeviceActivity screen = Robolectric.buildActivity(RelocatePairedDeviceActivity.class).setup().get();
        // Name and address are shown on two lines, name first.
        assertEquals("Headset\n" + Hosts.DEVICE_ADDRESS,
                ((TextView) screen.findViewById(R.id.tvPairedDevice)).getText().toString());
        ViewGroup adContainer = screen.findViewById(R.id.adView_container);
        // The banner is expected as the first child of the container.
        assertTrue(adContainer.getChildAt(0) instanceof AdView);
    }

    @Test
    public void relocateOpensTheSavedSpotInTheMapsApp() {
        prefs.saveLocationAddress("48.8584", "2.2945", "Champ de Mars");
        RelocatePairedDeviceActivity screen = Robolectric.buildActivity(RelocatePairedDeviceActivity.class).setup().get();
        screen.findViewById(R.id.btnRelocateDevice).performClick();

        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("com.google.android.apps.maps", map.getPackage());
        // Traced from the saved strings: "48.8584" and "2.2945" appear as 48.858400 and 2.294500,
        // with the label in parentheses after a space, aimed at the Maps package.
        assertEquals(Uri.parse("https://maps.google.com/maps?daddr=48.858400,2.294500 (Champ de Mars)"), map.getData());
    }

    @Test
    public void relocateWithoutASavedSpotSaysSo() {
        RelocatePairedDeviceActivity screen = Robolectric.buildActivity(RelocatePairedDeviceActivity.class).setup().get();
        screen.findViewById(R.id.btnRelocateDevice).performClick();
        // With no saved latitude and longitude, the click shows this toast.
        assertEquals("Location not saved, Please enable Location or GPS.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpairRemovesTheBondAndOnceItIsGoneForgetsTheDevice() {
        // A headset the default adapter reports as bonded, so the unpair button has a bond to
        // remove.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Hosts.DEVICE_ADDRESS);
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(headset).setCreatedBond(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
        // A stored location, so the test can see it cleared along with the device.
        prefs.setLocation("48.8584", "2.2945");
        RelocatePairedDeviceActivity screen = Robolectric.buildActivity(RelocatePairedDeviceActivity.class).setup().get();
        screen.findViewById(R.id.btnUnPairDevice).performClick();
        // The bond is already gone here, yet nothing is forgotten until the broadcast below.
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());

        unpaired(headset);

        // Both the stored address and the latitude read back empty once the device is forgotten.
        assertEquals("", prefs.getPairedDeviceAddress());
        assertEquals("", prefs.getLatitude());
        assertEquals(BlueToothDeviceListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anotherDeviceUnpairedLeavesTheStoredDeviceAndItsSpot() {
        prefs.setLocation("48.8584", "2.2945");
        RelocatePairedDeviceActivity screen = Robolectric.buildActivity(RelocatePairedDeviceActivity.class).setup().get();
        // A broadcast for a different address must be ignored: the receiver matches the device,
        // not just the action.
        unpaired(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));

        assertEquals(Hosts.DEVICE_ADDRESS, prefs.getPairedDeviceAddress());
        assertEquals("48.8584", prefs.getLatitude());
        // The screen stays open because only the stored device's unpairing closes it.
        assertFalse(screen.isFinishing());
    }
}
