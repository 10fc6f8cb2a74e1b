/*
 * Checks whether the stored paired Bluetooth device is reachable and, if so, records where the
 * phone is. Each start first registers fused location updates that keep lastLocation current.
 * onHandleIntent then runs on the IntentService worker thread: it goes foreground on API 26 and
 * up, reads the address, and either runs connectAndReport or, with Bluetooth off or absent,
 * restarts the adapter. connectAndReport walks connectToDevice's cascade of RFCOMM socket
 * strategies. A connected socket, or a "busy" or "refused" error along the way, triggers
 * requestCurrentLocation, and reportLocation saves the result as coordinates plus a geocoded
 * address line. Location updates stop in onDestroy.
 */
package com.gk.bluetoothdevicefinder.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.gk.bluetoothdevicefinder.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import common.AppPrefs;
import common.PermissionHelper;

import logging.Logger;

public class CheckDeviceConnectivityService extends IntentService
{

	/**
	 * Guards the disable/enable sequence in restartBluetooth. It is set before the adapter is
	 * turned off and cleared once the adapter is back on, or when re-enabling is refused.
	 */
	private Boolean                   restarting      = false;
    private String                    deviceAddress   = null;
    private BluetoothSocket           socket          = null;
    private BluetoothAdapter          bluetoothAdapter;
    /**
     * Latched to true the first time a channel-based socket method cannot be found by reflection.
     * From then on, both channel helpers return null at once for this service instance.
     */
    private boolean                   fallbackDisabled;
    private FusedLocationProviderClient locationClient;
    /**
     * Kept as a builder and built on each startLocationUpdates call: 1000 ms interval, no more
     * than one update per second, and at most 1000 updates.
     */
    private LocationRequest.Builder locationRequest;
    private LocationCallback locationCallback;
    /**
     * Most recent known fix, filled by requestLastLocation and the update callback.
     * requestCurrentLocation falls back to it when the provider's last location is null.
     */
    private Location                  lastLocation;
    private AppPrefs                  locationStore;

    protected void onHandleIntent(Intent intent)
    {
        // Serializes handling on this instance; IntentService already delivers intents one at a
        // time on its worker thread.
        synchronized (this)
        {
            try
            {
                // A service launched with startForegroundService must call startForeground soon
                // after. So on API 26 and up it posts a notification on its own channel before any
                // Bluetooth work; creating a channel that already exists has no further effect.
                if (getSdkInt() >= Build.VERSION_CODES.O)
                {
                    NotificationChannel notificationChannel = new NotificationChannel("BluetoothLocationFinder", "BluetoothLocationFinder", NotificationManager.IMPORTANCE_DEFAULT);
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                    Notification.Builder builder = new Notification.Builder(this, "BluetoothLocationFinder");
                    builder.setColor(ContextCompat.getColor(this, R.color.colorBack));
                    builder.setSmallIcon(R.drawable.notification_icon);
                    builder.setAutoCancel(true);
                    builder.setContentTitle("BluetoothLocationFinder");
                    builder.setContentText("Updating Location..");
                    builder.setCategory(Notification.CATEGORY_SERVICE);
                    startForeground(1, builder.build());
                }
                // getRemoteDevice accepts only upper-case hex addresses, hence the conversion. A
                // null stored address throws here and is caught below along with everything else.
                deviceAddress = locationStore.getPairedDeviceAddress().toUpperCase();
                if (!deviceAddress.equals(""))
                {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                    {
                        connectAndReport();
                    }
                    else
                    {
                        // With Bluetooth off or no adapter, restartBluetooth(true) is asked to
                        // bring the adapter back, but no connection is attempted in this run.
                        restartBluetooth(true);
                    }
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

	/**
	 * Classifies a failed connect by its exact message, ignoring case. "busy" or "refused" is
	 * treated like a reachable device, so the location is reported. The read-failed message
	 * triggers a blocking Bluetooth restart. Any other message, or none, is ignored.
	 */
	private void handleSocketError(IOException e)
    {
        // && binds tighter than ||, so each half null-checks its own message before comparing.
        if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("Device or resource busy")
                || e.getMessage() != null && e.getMessage().equalsIgnoreCase("Connection refused"))
        {
            requestCurrentLocation();
        }
        else if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("read failed, socket might closed or timeout, read ret: -1"))
        {

            Logger.error("CheckDeviceService", "Bluetooth bug encountered while connecting, restart required" + e);
            restartBluetooth(true);
        }
    }

    // Get Location
    @SuppressLint("MissingPermission")
    private void requestCurrentLocation()
    {

        // Make sure we have the right permissions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && PermissionHelper.isGranted(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        {
            // Needs fine, coarse and background location all granted, unlike startLocationUpdates,
            // which runs with any one of them. The success listener prefers the provider's last
            // location, falls back to the cached lastLocation, and stores nothing if both are
            // null.
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
            {
                @Override
                public void onSuccess(Location location)
                {
                    if (location != null)
                    {
                        reportLocation(location);
                    }
                    else
                    {
                        if (lastLocation != null)
                        {
                            reportLocation(lastLocation);
                        }
                    }
                }
            });
        }
    }

    /**
     * Saves the raw latitude and longitude first, then asks the Geocoder for one address and saves
     * it with the same coordinates. If the lookup throws IOException, only the first save has
     * happened. A null or empty result list leaves the address as "Unknown".
     */
    private void reportLocation(Location location)
    {
        locationStore.setLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        List<Address> list;
        try
        {
            list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            String address = "Unknown";
            if (list != null && list.size() > 0)
            {
                Address firstAddress = list.get(0);
                if (firstAddress != null)
                {
                    address = firstAddress.getAddressLine(0);
                }
            }
            locationStore.saveLocationAddress(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), address);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Close errors are dropped because every caller is already on a failure path and either
     * returns null or hands on the original error.
     */
    private void closeSocket(BluetoothSocket socket)
    {
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException ioException)
            {
            }
        }
    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public CheckDeviceConnectivityService()
    {
        super("CheckDeviceConnectivityService");
    }

	/**
	 * Insecure RFCOMM connect, gated on BLUETOOTH_SCAN. It starts from the standard Serial Port
	 * Profile UUID and, unless useFallbackUuid is set, swaps in the first UUID the device
	 * advertises. A direct connect that throws IOException is retried once with the same UUID
	 * through a reflective lookup of the same method; any other exception returns null at once.
	 * Only the reflective attempt's IOException reaches handleSocketError.
	 */
	private BluetoothSocket connectInsecureSocket(BluetoothDevice device, boolean useFallbackUuid)
    {
        BluetoothSocket socket = null;
        if (PermissionHelper.isGranted(this, Manifest.permission.BLUETOOTH_SCAN))
        {
            UUID uuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB").getUuid();
            try
            {
                if (!useFallbackUuid)
                {
                    UUID deviceUuid = fetchServiceUuid(device);
                    if (deviceUuid != null)
                    {
                        uuid = deviceUuid;
                    }
                }
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                // connect() blocks until it succeeds or throws.
                if (!socket.isConnected())
                {
                    socket.connect();
                }
                return socket;
            }
            catch (IOException connectFailure)
            {
                closeSocket(socket);
                // Retry below through reflection
            }
            catch (Exception exception)
            {
                return null;
            }
            Method method;
            try
            {
                method = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
            }
            catch (NoSuchMethodException noSuchMethod)
            {
                // With no method found, method stays null, the invoke below throws, and the
                // general catch leads to the final null.
                method = null;
            }
            try
            {
                socket = (BluetoothSocket) method.invoke(device, uuid);
                if (socket != null && !socket.isConnected())
                {
                    socket.connect();
                }
                return socket;
            }
            catch (IOException e)
            {
                closeSocket(socket);
                handleSocketError(e);
            }
            catch (Exception reflectionFailure)
            {
                // Reflection failed or the method was not found
            }
        }
        return null;
    }

	/**
	 * Same sequence as connectInsecureSocket with the secure createRfcommSocketToServiceRecord,
	 * but gated on BLUETOOTH_CONNECT instead.
	 */
	private BluetoothSocket connectSecureSocket(BluetoothDevice device, boolean useFallbackUuid)
    {
        BluetoothSocket socket = null;

        if (PermissionHelper.isGranted(this, Manifest.permission.BLUETOOTH_CONNECT))
        {
            UUID uuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB").getUuid();
            try
            {
                if (!useFallbackUuid)
                {
                    UUID deviceUuid = fetchServiceUuid(device);
                    if (deviceUuid != null)
                    {
                        uuid = deviceUuid;
                    }
                }
                socket = device.createRfcommSocketToServiceRecord(uuid);
                if (!socket.isConnected())
                {
                    socket.connect();
                }
                return socket;
            }
            catch (IOException connectFailure)
            {
                closeSocket(socket);
                // Retry below through reflection
            }
            catch (Exception exception)
            {
                return null;
            }
            Method method;
            try
            {
                method = device.getClass().getMethod("createRfcommSocketToServiceRecord", UUID.class);
            }
            catch (NoSuchMethodException noSuchMethod)
            {
                method = null;
            }
            try
            {
                socket = (BluetoothSocket) method.invoke(device, uuid);
                if (socket != null && !socket.isConnected())
                {
                    socket.connect();
                }
                return socket;
            }
            catch (IOException e)
            {
                closeSocket(socket);
                handleSocketError(e);
            }
            catch (Exception reflectionFailure)
            {
                // Reflection failed or the method was not found
            }
        }
        return null;
    }

	/**
	 * Opens an insecure socket on a fixed RFCOMM channel through createInsecureRfcommSocket, found
	 * by reflection. A missing method sets fallbackDisabled, which turns off both channel helpers.
	 * An IOException from connect goes to handleSocketError, and any other failure returns null.
	 */
	private BluetoothSocket createInsecureChannelSocket(BluetoothDevice device, int channel)
    {
        if (PermissionHelper.isGranted(this, Manifest.permission.BLUETOOTH_SCAN) && !this.fallbackDisabled)
        {
            BluetoothSocket socket = null;
            try
            {
                socket = (BluetoothSocket) device.getClass().getMethod("createInsecureRfcommSocket", int.class).invoke(device, channel);
                if (socket != null && !socket.isConnected())
                {
                    socket.connect();
                }
                return socket;
            }
            catch (NoSuchMethodException noSuchMethod)
            {
                this.fallbackDisabled = true;
                return null;
            }
            catch (IOException ioException)
            {
                closeSocket(socket);
                handleSocketError(ioException);
                return null;
            }
            catch (Exception exception)
            {
                // Reflection failed; report no socket
            }
        }
        return null;
    }

    /**
     * Secure counterpart of createInsecureChannelSocket, using createRfcommSocket under the same
     * permission check and the same failure rules.
     */
    private BluetoothSocket createChannelSocket(BluetoothDevice device, int channel)

    {

        if (PermissionHelper.isGranted(this, Manifest.permission.BLUETOOTH_SCAN) && !this.fallbackDisabled)
        {
            BluetoothSocket socket = null;
            try
            {
                socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, channel);
                if (socket == null || socket.isConnected())
                {
                    return socket;
                }
                socket.connect();
                return socket;
            }
            catch (NoSuchMethodException noSuchMethod)
            {
                this.fallbackDisabled = true;
                return null;
            }
            catch (IOException ioException)
            {
                closeSocket(socket);
                handleSocketError(ioException);
                return null;
            }
            catch (Exception exception)
            {
            }
        }
        return null;
    }

    /**
     * Returns the first socket from a fixed order of strategies: secure channels 1 to 3; secure,
     * then insecure, with the device's first advertised UUID; secure, then insecure, with the
     * Serial Port Profile UUID; and last, insecure channels 1 to 3. If all give null it throws
     * IOException. Failures inside the helpers may already have reported a location or restarted
     * Bluetooth, and the cascade still carries on. For a device with no advertised UUIDs, both
     * UUID pairs use the Serial Port Profile UUID.
     */
    public BluetoothSocket connectToDevice(BluetoothDevice device) throws IOException

    {
        // The first loop uses i and leaves channel at 1, so the final loop also covers channels 1
        // to 3.
        int channel = 1;
        for (int i = 1; i <= 3; i++)
        {
            BluetoothSocket socket = createChannelSocket(device, i);
            if (socket != null)
            {
                return socket;
            }
        }
        BluetoothSocket secureSocket;
        BluetoothSocket insecureSocket;
        secureSocket = connectSecureSocket(device, false);
        if (secureSocket != null)
        {
            return secureSocket;
        }
        insecureSocket = connectInsecureSocket(device, false);
        if (insecureSocket != null)
        {
            return insecureSocket;
        }
        secureSocket = connectSecureSocket(device, true);
        if (secureSocket != null)
        {
            return secureSocket;
        }
        insecureSocket = connectInsecureSocket(device, true);
        if (insecureSocket != null)
        {
            return insecureSocket;
        }
        while (channel <= 3)
        {
            BluetoothSocket insecureChannelSocket = createInsecureChannelSocket(device, channel);
            if (insecureChannelSocket != null)
                return insecureChannelSocket;
            channel++;
        }
        throw new IOException();
    }

    /**
     * Presence check: with BLUETOOTH_SCAN granted, it connects to the stored address and asks for
     * the location only when the socket reports connected. The socket is closed in finally because
     * nothing is read or written over it.
     */
    public void connectAndReport()
    {
        if (PermissionHelper.isGranted(this, Manifest.permission.BLUETOOTH_SCAN))
        {
            try
            {
                try
                {
                    // A malformed address makes getRemoteDevice throw IllegalArgumentException.
                    // That is not an IOException, so it passes through to the catch in
                    // onHandleIntent.
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    // Discovery is cancelled first because an ongoing scan slows down connection
                    // attempts.
                    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering())
                    {
                        bluetoothAdapter.cancelDiscovery();
                    }
                    socket = connectToDevice(device);
                    if (socket != null && socket.isConnected())
                    {
                        // requestCurrentLocation only registers an asynchronous listener, so the
                        // socket may be closed in finally before the location arrives.
                        requestCurrentLocation();
                    }
                }
                catch (IOException e)
                {
                    try
                    {
                        if (socket != null)
                        {
                            socket.close();
                        }
                    }
                    catch (IOException e1)
                    {
                        Logger.error("CheckDeviceService", "Also failed to close socket. " + e1);
                    }
                }
            }
            finally
            {
                try
                {
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
                catch (IOException e)
                {
                    Logger.error("CheckDeviceService", "Failed to close socket. " + e);
                }
            }
        }

	}

    /**
     * Wraps Build.VERSION.SDK_INT so the version checks here go through one method.
     */
    public int getSdkInt()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns the first UUID from the device's cached service list, or null when the permission is
     * missing or the list is null or empty. fetchUuidsWithSdp starts a fresh lookup, but its
     * result is not awaited, so this call reads only what was cached before. Below API 15,
     * getUuids is called by reflection, and a failure leaves the list null.
     */
    public UUID fetchServiceUuid(BluetoothDevice device)
    {
        if (PermissionHelper.isGranted(this, Manifest.permission.BLUETOOTH_SCAN))
        {
            ParcelUuid[] uuids = null;
            if (getSdkInt() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                uuids = device.getUuids();
                device.fetchUuidsWithSdp();
            }
            else
            {
                try
                {
                    uuids = (ParcelUuid[]) BluetoothDevice.class.getMethod("getUuids").invoke(device);
                }
                catch (Exception e)
                {
                    Logger.error("BluetoothConnector", "Activation of getUuids() via reflection failed: " + e);
                }
            }
            if (uuids == null || uuids.length == 0)
            {
                return null;
            }
            return uuids[0].getUuid();
        }
        return null;
    }


    /**
     * Turns the adapter off and on again. While restarting is true, the toggle block is skipped,
     * so a second caller goes straight to waiting. With wait set, it blocks until the adapter
     * reports enabled, clears the flag, and pauses one more second before returning.
     */
    public void restartBluetooth(boolean wait)
    {
        if (PermissionHelper.isGranted(this, Manifest.permission.BLUETOOTH_SCAN))
        {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter == null)
            {
                return;
            }
            synchronized (restarting)
            {
                if (!restarting)
                {
                    Logger.info("CheckDeviceService", "Restarting Bluetooth...");
                    restarting = true;
                    if (defaultAdapter.isDiscovering())
                    {
                        defaultAdapter.cancelDiscovery();
                    }
                    // From API 33 the platform refuses apps' disable and enable requests, so the
                    // polls wait only for a request that it carries out.
                    boolean disabling = defaultAdapter.disable();
                    // Polls every 500 ms until the adapter reports off, but only when disable()
                    // accepted the request.
                    while (disabling && defaultAdapter.isEnabled())
                    {

                        try
                        {
                            Thread.sleep(500L);
                        }
                        catch (InterruptedException e)
                        {
                            Log.wtf("CheckDeviceService", "Sleep interrupted", e);
                        }
                    }

                    // Enable Bluetooth
                    if (!defaultAdapter.enable() && !defaultAdapter.isEnabled())
                    {
                        restarting = false;
                        return;
                    }
                }
            }

            // Without wait, the method returns right after issuing the requests.
            if (!wait)
            {
                return;
            }

            // Busy wait for bluetooth to be enabled.
            while (!defaultAdapter.isEnabled())
            {
                try
                {
                    Thread.sleep(500L);
                }
                catch (InterruptedException ie)
                {
                    Logger.warn("CheckDeviceService", "Sleep interrupted" + ie.toString());
                }
            }

            synchronized (restarting)
            {
                if (restarting)
                {
                    restarting = false;
                    Logger.info("CheckDeviceService", "Bluetooth restarted");
                }
            }

            try
            {
                // Gives one more second after the adapter is back before the caller uses Bluetooth
                // again.
                Thread.sleep(1000L);
            }
            catch (InterruptedException ie)
            {
                Logger.warn("CheckDeviceService", "Sleep interrupted" + ie.toString());
            }
        }
    }

    /**
     * Sets up the shared collaborators before IntentService.onCreate: the prefs store and fused
     * location client read by the handlers, the request builder, and a callback that keeps only
     * the newest fix.
     */
    @Override
    public void onCreate()
    {
        locationStore = new AppPrefs(getApplicationContext());
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = new LocationRequest.Builder(1000L);
        locationRequest.setMinUpdateIntervalMillis(1000L);
        locationRequest.setMaxUpdates(1000);
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult result)
            {
                List<Location> locations = result.getLocations();
                // Locations in a result arrive oldest first, so after the loop lastLocation holds
                // the newest one in the batch.
                for (Location location : locations)
                {
                    lastLocation = location;  //update the location variable
                }
            }
        };
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // IntentService stops itself once its queued intents are handled, so location updates last
        // only as long as this instance.
        super.onDestroy();
        stopLocationUpdates();
    }

    /**
     * IntentService routes each start through here, so every start re-reads the last location and
     * registers updates again with the same callback.
     */
    @Override
    public void onStart(Intent intent, int startid)
    {
        super.onStart(intent, startid);

        // Start requesting the location updates.
        requestLastLocation();
        startLocationUpdates();
    }

    @SuppressLint("MissingPermission")
    private void requestLastLocation()
    {
        // Make sure we have the right permissions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && PermissionHelper.isGranted(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        {
            // Seeds lastLocation so requestCurrentLocation has a fallback before the first update
            // arrives; a failed or null result is only logged.
            locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>()
            {
                @Override
                public void onComplete(Task<Location> task)
                {
                    if (task.isSuccessful() && task.getResult() != null)
                    {
                        lastLocation = task.getResult();
                    }
                    else
                    {
                        Logger.warn("CheckDeviceService", "getLastLocation:exception" + task.getException());
                    }
                }

            });
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates()
    {
        // Skip when none of the location permissions is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        // A null looper delivers callbacks on the calling thread's looper, here the main thread
        // that runs onStart.
        locationClient.requestLocationUpdates(locationRequest.build(), locationCallback, null);
    }

    private void stopLocationUpdates()
    {
        locationClient.removeLocationUpdates(locationCallback);
    }

}
