/*
 * Checks the foreground tracking service from its start to the location it saves. Each test grants
 * permissions, stores a paired device and usually a GPS position, then starts the service through
 * Robolectric. It then waits with Hosts.idleUntil for the service to write AppPrefs, turn
 * Bluetooth on or stop itself. The cases are a normal save, Bluetooth off and turned back on, the
 * platform refusing to turn Bluetooth on, and an older API level where location permission alone
 * is enough.
 */
package com.gk.bluetoothdevicefinder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.gk.bluetoothdevicefinder.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import common.AppPrefs;
import common.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    @Test
    public void trackingServiceGoesForegroundAndSavesWhereThePhoneWas() throws Exception {
        Application app = Hosts.grantAll();
        AppPrefs prefs = new AppPrefs(app);
        prefs.setPairedDevice("Headset", Hosts.DEVICE_ADDRESS);
        Hosts.placePhoneAt(51.5007, -0.1246);

        // Under Robolectric this only records the intent; the service is built from that intent
        // below, so this step checks where the intent is routed.
        AppUtils.startTrackingService(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckDeviceConnectivityService.class.getName(), started.getComponent().getClassName());
        CheckDeviceConnectivityService service =
                Robolectric.buildService(CheckDeviceConnectivityService.class, started).create().startCommand(0, 1).get();

        Hosts.idleUntil(() -> !prefs.getLocationAddress().isEmpty());
        // A foreground notification shows that startForeground was called, which a service started
        // through startForegroundService must do.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("51.5007", prefs.getLatitude());
        // A negative longitude keeps its sign in the stored text.
        assertEquals("-0.1246", prefs.getLongitude());
    }

    @Test
    public void withBluetoothOffTheCheckTurnsItBackOnAndSavesNothing() throws Exception {
        Application app = Hosts.grantAll();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, and the check is expected to turn it back on.
        adapter.disable();
        AppPrefs prefs = new AppPrefs(app);
        prefs.setPairedDevice("Headset", Hosts.DEVICE_ADDRESS);
        Hosts.placePhoneAt(51.5007, -0.1246);

        Robolectric.buildService(CheckDeviceConnectivityService.class).create().startCommand(0, 1);
        Hosts.idleUntil(adapter::isEnabled);
        // The extra real-time wait and a final idle give the check time to save. An empty latitude
        // then means it saved nothing, not that it had not got that far yet.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.getLatitude());
    }

    @Test
    @Config(shadows = Hosts.RefusingBluetoothAdapter.class)
    public void withBluetoothOffAndThePlatformRefusingToTurnItOnTheCheckStillEnds() throws Exception {
        Application app = Hosts.grantAll();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        new AppPrefs(app).setPairedDevice("Headset", Hosts.DEVICE_ADDRESS);

        CheckDeviceConnectivityService service =
                Robolectric.buildService(CheckDeviceConnectivityService.class).create().startCommand(0, 1).get();
        // Passes only if the service stops itself even though Bluetooth never comes on.
        Hosts.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void beforeTheBackgroundAndBluetoothPermissionsLocationAccessAloneLetsTheCheckSave() throws Exception {
        // Sets the API level to 28, where isGranted counts background location (API 29) and
        // Bluetooth scan and connect (API 31) as already held.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        Application app = RuntimeEnvironment.getApplication();
        // Only fine and coarse location are granted, unlike in grantAll.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppPrefs prefs = new AppPrefs(app);
        prefs.setPairedDevice("Headset", Hosts.DEVICE_ADDRESS);
        Hosts.placePhoneAt(51.5007, -0.1246);

        Robolectric.buildService(CheckDeviceConnectivityService.class).create().startCommand(0, 1);
        Hosts.idleUntil(() -> !prefs.getLocationAddress().isEmpty());
        assertEquals("51.5007", prefs.getLatitude());
    }
}
