/*
 * Static helpers around the default Bluetooth adapter, long toasts, adaptive banner sizing and the
 * connectivity-check service. The two service helpers share the service's class:
 * startTrackingService names it in an explicit intent, and isTrackingServiceRunning matches its
 * class name against the services the system reports as running.
 */
package common;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.gk.bluetoothdevicefinder.service.CheckDeviceConnectivityService;
import com.google.android.gms.ads.AdSize;

/**
 * Bluetooth state, messages, banner sizes and the tracking service.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static boolean isBluetoothAvailable(Context context) {
        // A null default adapter means the phone has no Bluetooth radio.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the user to turn Bluetooth on.
     */
    public static void enableBluetooth(Activity activity) {
        // Fires the system's enable request without waiting for an answer, so the outcome shows
        // only in a later isBluetoothEnabled check.
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * An adaptive banner as wide as the container, or as the screen while the container has not
     * been laid out yet.
     */
    public static AdSize getAdSize(Activity activity, FrameLayout container) {
        // The banner API takes a width in dp: the pixel width divided by the density. For example,
        // 1080 px at a density of 2.75 gives 392.7, which is truncated to 392.
        float density = activity.getResources().getDisplayMetrics().density;
        float widthPixels = container.getWidth();
        // A container that has not been laid out yet reports a width of 0, so the full screen
        // width is used instead.
        if (widthPixels == 0f) {
            widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) (widthPixels / density));
    }

    @SuppressWarnings("deprecation")
    public static boolean isTrackingServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 26 this deprecated call returns only the caller's own services, which is enough
        // to find this app's service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CheckDeviceConnectivityService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the tracking service, in the foreground from API 26.
     */
    public static void startTrackingService(Context context) {
        Intent intent = new Intent(context, CheckDeviceConnectivityService.class);
        // From API 26 an app in the background may not start a plain service. A service started
        // this way must call startForeground soon after, which the service test checks through its
        // foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
