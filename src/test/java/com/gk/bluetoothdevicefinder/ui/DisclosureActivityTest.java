/*
 * Drives the disclosure screen under Robolectric. Each test clicks Yes or No, answers any
 * permission request by calling onRequestPermissionsResult itself, and then checks the same end
 * state. On Yes, the screen asks for fine and coarse location under request code 1, and only after
 * both are granted asks for background location under code 2. A denial at either step shows a
 * toast but still leads to the device list.
 */
package com.gk.bluetoothdevicefinder.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.gk.bluetoothdevicefinder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class DisclosureActivityTest {
    /**
     * Result array for a single denied permission, shared by the denial cases.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /**
     * The end state every path must reach, No and denials included: the device list is started,
     * the disclosure is finishing, and acceptance is stored in AppPrefs, which WelcomeActivityTest
     * shows sends later launches straight to the list.
     */
    private static void assertOpensTheListAndRemembers(DisclosureActivity disclosure) {
        assertEquals(BlueToothDeviceListActivity.class.getName(),
                shadowOf(disclosure).getNextStartedActivity().getComponent().getClassName());
        assertTrue(disclosure.isFinishing());
        assertTrue(new AppPrefs(disclosure).isDisclosureAccepted());
    }

    @Test
    public void yesAsksLocationThenBackgroundLocationThenOpensTheList() {
        DisclosureActivity disclosure = Robolectric.buildActivity(DisclosureActivity.class).setup().get();
        disclosure.findViewById(R.id.tvYes).performClick();
        // Robolectric records the request instead of showing a dialog, so the test reads it back
        // and must deliver the answer by hand.
        ShadowActivity.PermissionsRequest request = shadowOf(disclosure).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        // Granting both foreground permissions under code 1 is what triggers the separate
        // background request read next.
        disclosure.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        request = shadowOf(disclosure).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);

        // Denying background location still ends on the list, after the background-specific
        // warning.
        disclosure.onRequestPermissionsResult(2, request.requestedPermissions, DENIED);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Since background location access has not been granted"));
        assertOpensTheListAndRemembers(disclosure);
    }

    @Test
    public void yesWithLocationGrantedOpensTheListAtOnce() {
        DisclosureActivity disclosure = Robolectric.buildActivity(DisclosureActivity.class).setup().get();
        // With coarse location already granted before the click, no request is made and the list
        // opens at once.
        shadowOf(disclosure.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        disclosure.findViewById(R.id.tvYes).performClick();
        assertOpensTheListAndRemembers(disclosure);
    }

    @Test
    public void deniedLocationOpensTheListWithAWarning() {
        DisclosureActivity disclosure = Robolectric.buildActivity(DisclosureActivity.class).setup().get();
        disclosure.findViewById(R.id.tvYes).performClick();
        // Only the result code and the denial matter here, so a one-permission array answers the
        // two-permission request.
        disclosure.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, DENIED);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Since location access has not been granted"));
        assertOpensTheListAndRemembers(disclosure);
    }

    @Test
    public void noOpensTheList() {
        DisclosureActivity disclosure = Robolectric.buildActivity(DisclosureActivity.class).setup().get();
        disclosure.findViewById(R.id.tvNo).performClick();
        assertOpensTheListAndRemembers(disclosure);
    }
}
