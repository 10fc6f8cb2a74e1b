/*
 * Times the welcome splash. It shows the app version, then after five seconds opens the disclosure
 * screen, or the device list once the disclosure was accepted. The wait is split between a
 * background thread, which takes real time, and the main looper, whose clock Robolectric advances
 * only on request. So the tests sleep and then idle the looper by a chosen number of seconds.
 */
package com.gk.bluetoothdevicefinder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.gk.bluetoothdevicefinder.R;
import com.gk.bluetoothdevicefinder.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /** Lets the splash thread's 3 s of real time pass, then the main looper's remaining 2 s. */
    private static Intent screenAfterSplash(WelcomeActivity welcome, long mainLooperSeconds) throws InterruptedException {
        // One second more than the thread's 3 s, giving it time to post its follow-up to the
        // looper.
        Thread.sleep(4000);
        // Runs every main-looper task due within the given span. The return is null when nothing
        // was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(mainLooperSeconds));
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void showsTheVersionThenTheDisclosureAfterFiveSeconds() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) welcome.findViewById(R.id.app_version)).getText().toString());

        // At 3 s of thread time plus 1 s on the looper, nothing has opened yet, so 4 s is too
        // early.
        assertNull(screenAfterSplash(welcome, 1));
        // One more second reaches the full 5 s, when the disclosure opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DisclosureActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensTheDeviceListOnceTheDisclosureWasAccepted() throws Exception {
        new AppPrefs(RuntimeEnvironment.getApplication()).setDisclosureAccepted(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // 3 s plus 2 s again makes 5 s, this time landing on the list.
        assertEquals(BlueToothDeviceListActivity.class.getName(),
                screenAfterSplash(welcome, 2).getComponent().getClassName());
    }

    @Test
    public void leavingEitherSplashBeforeItEndsOpensNothingAfterwards() throws Exception {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // Both splashes are destroyed while their timers are still pending.
        welcome.pause().stop().destroy();
        splash.pause().stop().destroy();

        // One sleep and idle covers both activities, since they were set up together. Neither may
        // start a screen after being destroyed.
        assertNull(screenAfterSplash(welcome.get(), 2));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
