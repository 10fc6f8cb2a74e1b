/*
 * Checks the app-open ad flow by reading log lines tagged AppOpenAdManager. The ad must load when
 * the first screen starts and must not show then. It must show once the screen is stopped and
 * started again, as when the app returns to the foreground.
 */
package com.gk.bluetoothdevicefinder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.gk.bluetoothdevicefinder.ui.DisclosureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {
    private static boolean adShown() {
        return ShadowLog.getLogsForTag("AppOpenAdManager").stream()
                .anyMatch(log -> log.msg.equals("onAdShowedFullScreenContent."));
    }

    @Test
    public void appOpenAdLoadsOnFirstStartAndShowsWhenTheAppReturnsToTheForeground() {
        // Robolectric creates no manifest provider, so without this call the startup initializers
        // never run.
        Robolectric.setupContentProvider(InitializationProvider.class);
        ActivityController<DisclosureActivity> screen = Robolectric.buildActivity(DisclosureActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("AppOpenAdManager").stream().anyMatch(log -> log.msg.equals("onAdLoaded.")));
        assertFalse(adShown());

        screen.pause().stop();
        // Runs the main-thread work posted while the screen was stopped before the screen is
        // started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.start();
        assertTrue(adShown());
    }
}
