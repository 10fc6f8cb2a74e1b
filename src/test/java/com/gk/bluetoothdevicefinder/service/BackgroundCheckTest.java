package com.gk.bluetoothdevicefinder.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import androidx.startup.InitializationProvider;

import com.gk.bluetoothdevicefinder.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {
    @Test
    public void minuteAlarmRunsTheWorkerWhichSavesWhereThePhoneWas() throws Exception {
        Application app = Hosts.grantAll();
        AppPrefs prefs = new AppPrefs(app);
        prefs.setPairedDevice("Headset", Hosts.DEVICE_ADDRESS.toLowerCase());
        Hosts.placePhoneAt(48.8584, 2.2945);
        Robolectric.setupContentProvider(InitializationProvider.class);

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        alarm.operation.send();

        Hosts.idleUntil(() -> !prefs.getLocationAddress().isEmpty());
        assertEquals("48.8584", prefs.getLatitude());
        assertEquals("2.2945", prefs.getLongitude());
        assertEquals("Unknown", prefs.getLocationAddress());
    }
}
