/*
 * Drives the background connectivity check without a real scheduler. The first test fires the
 * repeating alarm that the startup initializers schedule, and the other tests call the worker's
 * doWork directly. Hosts grants the permissions, turns Bluetooth on and places the phone's GPS
 * position. The results are then read back through AppPrefs, the adapter's state and the location
 * listeners.
 */
package com.gk.bluetoothdevicefinder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.gk.bluetoothdevicefinder.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.UUID;

import common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {
    /** The worker as WorkManager makes it, with its background work run in the calling thread. */
    private static CheckDeviceConnectivityWorker worker(Application app) {
        // Passing Runnable::run as the executor runs the worker's background tasks inline on the
        // test thread.
        return new CheckDeviceConnectivityWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null));
    }

    @Test
    public void minuteAlarmRunsTheWorkerWhichSavesWhereThePhoneWas() throws Exception {
        Application app = Hosts.grantAll();
        AppPrefs prefs = new AppPrefs(app);
        // The address is stored lower-case, unlike the form used elsewhere, and the run must still
        // save a location.
        prefs.setPairedDevice("Headset", Hosts.DEVICE_ADDRESS.toLowerCase());
        Hosts.placePhoneAt(48.8584, 2.2945);
        // Comes after the preferences and the position are in place, because creating the provider
        // runs the initializers that schedule the alarm.
        Robolectric.setupContentProvider(InitializationProvider.class);

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 60000 ms means the alarm repeats once a minute.
        assertEquals(60000, alarm.getIntervalMs());
        alarm.operation.send();

        // Waits on the address because saveLocationAddress writes it in the same edit as the
        // coordinates.
        Hosts.idleUntil(() -> !prefs.getLocationAddress().isEmpty());
        // The coordinates come back as the decimal text of the position set above.
        assertEquals("48.8584", prefs.getLatitude());
        assertEquals("2.2945", prefs.getLongitude());
        assertEquals("Unknown", prefs.getLocationAddress());
    }

    @Test
    public void aRunEndsOnlyWhenTheCheckHasAndLeavesNoLocationUpdatesBehind() throws Exception {
        Application app = Hosts.grantAll();
        // Bluetooth is turned off before the run; the assertion below shows that the run turns it
        // back on.
        BluetoothAdapter.getDefaultAdapter().disable();
        new AppPrefs(app).setPairedDevice("Headset", Hosts.DEVICE_ADDRESS);
        Hosts.placePhoneAt(48.8584, 2.2945);

        worker(app).doWork();
        // Gives work that the run left behind time to finish before the state is checked.
        Thread.sleep(300);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // An empty listener list means the run removed its location-update request before it
        // ended.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    @Config(shadows = Hosts.RefusingBluetoothAdapter.class)
    public void withBluetoothOffAndThePlatformRefusingToTurnItOnARunStillEnds() throws Exception {
        Application app = Hosts.grantAll();
        // Uses setState because this shadow refuses disable().
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        new AppPrefs(app).setPairedDevice("Headset", Hosts.DEVICE_ADDRESS);

        // Runs on its own thread with a 5 s join, so a run that hangs fails the test instead of
        // blocking it.
        Thread run = new Thread(worker(app)::doWork);
        run.start();
        run.join(5000);
        assertFalse(run.isAlive());
    }
}
