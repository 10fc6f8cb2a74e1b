/*
 * Wraps the runtime permission checks and requests. Every has* method goes through isGranted,
 * which treats a permission as held on API levels older than the one that brought it in. That lets
 * callers test for all five permissions on any version. The request methods return at once, and
 * the answer arrives later in the activity's callback.
 */
package common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests the app's permissions. The request codes are the ones that the activities'
 * onRequestPermissionsResult handle: 1 location, 2 background location, 3 all five.
 */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    /**
     * A permission that the platform predates holds with the ones it came out of: background
     * location (API 29) with location, Bluetooth scan and connect (API 31) with the install-time
     * Bluetooth permissions.
     */
    public static boolean isGranted(Context context, String permission) {
        // The value of since is the first API level on which the permission is checked at run
        // time. For fine and coarse location it is 0, so every version checks them. For example,
        // BLUETOOTH_SCAN on API 30 gives since = 31, and 30 < 31 returns true without asking the
        // system.
        int since = Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission) ? Build.VERSION_CODES.Q
                : Manifest.permission.BLUETOOTH_SCAN.equals(permission)
                || Manifest.permission.BLUETOOTH_CONNECT.equals(permission) ? Build.VERSION_CODES.S : 0;
        // The system is asked only when SDK_INT is at least since.
        return Build.VERSION.SDK_INT < since
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static boolean hasBluetoothScanPermission(Context context) {
        return isGranted(context, Manifest.permission.BLUETOOTH_SCAN);
    }

    public static boolean hasBluetoothConnectPermission(Context context) {
        return isGranted(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }

    public static void requestBackgroundLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
    }

    public static void requestAllPermissions(Activity activity) {
        // Result arrays follow this order, so index 2 is background location; the activity test
        // denies it at that index.
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, 3);
    }
}
