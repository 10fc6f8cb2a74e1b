/*
 * Runs as a WorkManager job that checks whether the saved paired Bluetooth device can be reached,
 * and records where the phone is when it can. doWork starts a last-known-location request and live
 * location updates, then, if an address is stored and the adapter is on, tries a fixed series of
 * RFCOMM connection methods through connectToDevice. A connected socket, or a "busy" or "refused"
 * error, leads to fetchCurrentLocation, which saves coordinates and a geocoded address through
 * AppPrefs. A specific read-failure error instead toggles the adapter off and on through
 * restartBluetooth, which blocks the calling thread. The lastLocation, socket and
 * reflectionUnavailable fields carry state between these steps within one worker instance.
 */
package com.gk.bluetoothdevicefinder.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import logging.Logger;
import common.AppPrefs;
import common.PermissionHelper;

public class CheckDeviceConnectivityWorker extends Worker {
  /**
   * Set in doWork only when a paired address is stored; connectToSavedAddress reads it and assumes
   * doWork has set it first.
   */
  private BluetoothAdapter bluetoothAdapter;
  private final Context context;
  private final AppPrefs deviceStore;
  private final FusedLocationProviderClient locationClient;
  /**
   * Set once any hidden channel-based socket factory is missing; after that every channel attempt
   * in this worker instance returns null at once, so connectToDevice effectively skips both
   * channel loops.
   */
  private boolean reflectionUnavailable;
  private final LocationCallback locationCallback;
  /**
   * Fallback for processLocation when getLastLocation yields null; filled by requestLastLocation
   * and by each batch from locationCallback.
   */
  private Location lastLocation;
  private final LocationRequest.Builder locationRequest;
  /**
   * True while restartBluetooth is between disabling the adapter and seeing it enabled again, so a
   * second call skips the toggle and only waits.
   */
  private Boolean restarting =  Boolean.FALSE;
  /**
   * Stored upper-cased because BluetoothAdapter.getRemoteDevice rejects addresses that are not in
   * upper-case hex form.
   */
  private String deviceAddress = null;
  private BluetoothSocket socket = null;
  /**
   * Builds the location client and request once per worker; the request asks for updates every
   * 1000 ms, no faster than 1000 ms, and stops after 1000 updates.
   */
  public CheckDeviceConnectivityWorker(@NonNull final Context context, @NonNull final WorkerParameters workerParams) {
    super(context, workerParams);
    this.context = context;
    deviceStore=new AppPrefs(context);
    locationClient= LocationServices.getFusedLocationProviderClient(context);
    locationRequest=new LocationRequest.Builder(1000L);
    locationRequest.setMinUpdateIntervalMillis(1000L);
    locationRequest.setMaxUpdates(1000);
    locationCallback=new LocationCallback(){
      @Override
      public void onLocationResult(LocationResult locationResult) {
        // Every location in the batch overwrites lastLocation, so the newest one in the batch is
        // what remains.
        for (final Location location : locationResult.getLocations()) {
              lastLocation=location;
        }
      }
    };
  }
  /**
   * Reacts only to the three exact messages, ignoring case; any other message, or a null message,
   * is dropped without action. The direct UUID attempts never reach this method, only the
   * reflection and channel attempts do.
   */
  private void handleConnectException(final IOException e) {
    // Depending on the error message, either just look up the current location or restart
    // Bluetooth.
    if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("Device or resource busy")) {
            // A busy or refused reply still comes from the device's side of the link, so the
            // location is recorded as for a successful connect.
            fetchCurrentLocation();
    }
    else if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("Connection refused")) {
            fetchCurrentLocation();
    }
    else if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("read failed, socket " +
            "might closed or timeout, read ret: -1")) {
      Logger.error("CheckDeviceServiceWorker","Bluetooth bug encountered while connecting, restart required" + e);
      // Blocks until the adapter reports enabled and then one more second before connectToDevice
      // moves on to its next attempt.
      restartBluetooth(true);
    }
  }
  @SuppressLint("MissingPermission")
  private void fetchCurrentLocation() {
    // All three location permissions must be granted; if any is missing nothing is saved.
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // Geocoding blocks, so the result is handled on the worker's background executor.
    locationClient.getLastLocation().addOnSuccessListener(getBackgroundExecutor(), this::processLocation);
  }
  /**
   * Coordinates are stored first, so a geocoder IOException still leaves latitude and longitude
   * saved, but then neither the address is written nor are updates stopped here.
   */
  private void saveLocation(Location location) {
    deviceStore.setLocation(String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()));
    Geocoder geocoder=new Geocoder(getApplicationContext(), Locale.getDefault());
    try {
      // Asks for at most one result; an empty or null list, or a null first entry, leaves the
      // address as "Unknown".
      List<Address> addresses=geocoder.getFromLocation(location.getLatitude(),location.getLongitude(), 1);
      String addressLine="Unknown";
      if (addresses != null && addresses.size() > 0) {
        Address addressModel = addresses.get(0);
        if (addressModel != null) {
          addressLine = addressModel.getAddressLine(0);
        }
      }
      deviceStore.saveLocationAddress(String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()),addressLine);
      // Location updates stop after the address is saved, and in any case when the run ends.
      stopLocationUpdates();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
  /**
   * Close errors are ignored because the socket is being abandoned after a failed connect.
   */
  private void closeSocket(BluetoothSocket socket) {
    try {
      if (socket != null) socket.close();
    } catch (IOException ignored) {}
  }
  /**
   * Tries an insecure RFCOMM socket by service UUID, first through the public API and then through
   * the same method looked up by reflection. Returns a connected socket, or null on a missing
   * permission, a non-IO failure or a second IO failure.
   */
  @Nullable
  @SuppressLint("MissingPermission") private BluetoothSocket connectInsecureSocketByUuid(BluetoothDevice device, boolean
          useDefaultUuid) {

    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
      return null;
    }
    //SPP UUID service
    UUID uuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB").getUuid();
    BluetoothSocket socket=null;
    try {
      // With useDefaultUuid false, the first UUID the device advertises is used when one is known;
      // otherwise the default UUID above stays.
      if (!useDefaultUuid) {
        UUID deviceUuid = getDeviceUuid(device);
        if (deviceUuid != null) uuid = deviceUuid;
      }
      socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
      // connect() blocks until the link is made or fails with an IOException.
      if (!socket.isConnected())
        socket.connect();
      return socket;
    } catch (IOException e) {
      // An IO failure here falls through to the reflection attempt with the same UUID; any other
      // exception ends the method with null.
      closeSocket(socket);
    }
    catch (Exception e) {
      return null;
    }
    // Try using a reflection-based connection
    Method createInsecureRfcommSocketToServiceRecord = null;
    try {
      createInsecureRfcommSocketToServiceRecord =
              device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
    } catch (NoSuchMethodException ignored) {}
    try {
      // If the lookup above failed, the method is null and invoke throws, which the general catch
      // turns into a null result.
      socket = (BluetoothSocket) createInsecureRfcommSocketToServiceRecord.invoke(device, uuid);
      if (socket != null && !socket.isConnected())
        socket.connect();
      return socket;
    } catch (IOException e) {
      closeSocket(socket);
      handleConnectException(e);
    }
    catch (Exception e) {
      return null;
    }
    return null;
  }
  /**
   * Same two-step sequence as connectInsecureSocketByUuid, but with an authenticated socket, and
   * gated on the connect permission instead of the scan permission.
   */
  @Nullable
  @SuppressLint("MissingPermission") private BluetoothSocket connectSecureSocketByUuid(BluetoothDevice device, boolean
          useDefaultUuid) {

    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED) {
      return null;
    }
    //SPP UUID service
    UUID uuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB").getUuid();
    BluetoothSocket socket=null;

    try {
      if (!useDefaultUuid) {
        UUID deviceUuid = getDeviceUuid(device);
        if (deviceUuid != null) uuid = deviceUuid;
      }
      socket = device.createRfcommSocketToServiceRecord(uuid);
      if (!socket.isConnected())
        socket.connect();
      return socket;
    }
    catch (IOException ignored) {
      closeSocket(socket);
    }
    catch (Exception e) {
      return null;
    }
    // Try using a reflection-based connection
    Method createRfcommSocketToServiceRecord = null;
    try {
      createRfcommSocketToServiceRecord =
              device.getClass().getMethod("createRfcommSocketToServiceRecord", UUID.class);
    }
    catch (NoSuchMethodException ignored) {}
    try {
      socket = (BluetoothSocket) createRfcommSocketToServiceRecord.invoke(device, uuid);
      if (socket != null && !socket.isConnected())
        socket.connect();
      return socket;
    }
    catch (IOException e) {
      closeSocket(socket);
      handleConnectException(e);
    }
    catch (Exception e) {
      return null;
    }
    return null;
  }
  /**
   * Connects through the hidden createRfcommSocket(int) method to a fixed RFCOMM channel,
   * bypassing the UUID lookup.
   */
  @Nullable
  @SuppressLint("MissingPermission") private BluetoothSocket connectSecureSocketByChannel(BluetoothDevice device, int channel) {
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
      return null;
    }
      if (reflectionUnavailable)
        return null;
      BluetoothSocket socket=null;
      try {
        Method createSocketMethod = device.getClass().getMethod("createRfcommSocket", int.class);
        socket = (BluetoothSocket) createSocketMethod.invoke(device, channel);
        if (socket != null && !socket.isConnected())
          socket.connect();
        return socket;
      }
      catch (NoSuchMethodException e) {
        // The flag is shared with connectInsecureSocketByChannel, so one missing method disables
        // both channel variants.
        reflectionUnavailable = true;
        return null;
      }
      catch (IOException e) {
        closeSocket(socket);
        handleConnectException(e);
      }
      catch (Exception e) {
        return null;
      }
    return null;
  }
  /**
   * Insecure counterpart of connectSecureSocketByChannel, calling the hidden
   * createInsecureRfcommSocket(int) method.
   */
  @Nullable
  @SuppressLint("MissingPermission") private BluetoothSocket connectInsecureSocketByChannel(BluetoothDevice device, int
          channel) {

    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) !=
            PackageManager.PERMISSION_GRANTED) {
      return null;
    }
    if (reflectionUnavailable)
      return null;
    BluetoothSocket socket=null;
    try {
      Method createSocketMethod = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
      socket = (BluetoothSocket) createSocketMethod.invoke(device, channel);
      if (socket != null && !socket.isConnected())
        socket.connect();
      return socket;
    }
    catch (NoSuchMethodException e) {
      reflectionUnavailable = true;
      return null;
    }
    catch (IOException e) {
      closeSocket(socket);
      handleConnectException(e);
    }
    catch (Exception e) {
      return null;
    }
    return null;
  }
  /**
   * Only seeds lastLocation; a failed or empty result is logged and leaves the field unchanged.
   */
  private void requestLastLocation() {
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>(){
      @Override
      public void onComplete(Task<Location> task) {
        if (task.isSuccessful() && task.getResult() != null) {
          lastLocation=task.getResult();
        }else{
          Logger.warn("CheckDeviceServiceWorker","getLastLocation:exception" + task.getException());
        }
      }
    });
  }
  /**
   * Prefers the location just returned; if it is null, falls back to lastLocation, and if both are
   * null nothing is saved.
   */
  private void processLocation(Location location) {
    if (location != null) {
      saveLocation(location);
    }else if(lastLocation!=null){
      saveLocation(lastLocation);
    }
  }
  @SuppressLint("MissingPermission")
  private void requestLocationUpdates() {
    // Returns early only when the background permission is missing and at least one of fine or
    // coarse is missing; with background granted, updates are requested.
    if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // A null Looper means callbacks are delivered on the looper of the calling thread.
    locationClient.requestLocationUpdates(locationRequest.build(), locationCallback, null);
  }
  private void stopLocationUpdates() {
    if(locationClient!=null){
      locationClient.removeLocationUpdates(locationCallback);
    }
  }
  /**
   * Always reports success, whether or not the device was reached, so WorkManager never retries
   * this work.
   */
  @NonNull
  @Override
  public ListenableWorker.Result doWork() {
    // doWork already runs on a background thread, so the check runs here and the result is
    // returned once it has ended.
    Thread t=new Thread(new Runnable() {
      @Override
      public void run() {
        // Locks on the Runnable itself, which only this call uses.
        synchronized(this) {
          try {
              requestLastLocation();
              requestLocationUpdates();
            String address = deviceStore.getPairedDeviceAddress();
            // Upper-cased before the empty check; a null address throws here and is caught below,
            // so the run ends with updates stopped.
            deviceAddress=address.toUpperCase(Locale.getDefault());
            if (!address.equals("")) {
              bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
              // A missing adapter also leads to restartBluetooth, which returns at once when
              // getDefaultAdapter is null.
              if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                connectToSavedAddress();
              } else {
                restartBluetooth(true);
              }
            }
          }
          catch (Exception e){
            e.printStackTrace();
          }
          finally {
            // Runs on every path, but a processLocation callback still pending on the background
            // executor can save a location after this.
            stopLocationUpdates();
          }
        }
      }
    });
    // run() is called directly rather than start(), so the whole check finishes on the worker
    // thread before success is returned.
    t.run();
    return ListenableWorker.Result.success();
  }

  /** Tries each connection method in turn until one yields a socket. */
  public BluetoothSocket connectToDevice(BluetoothDevice device) throws IOException {
    BluetoothSocket socket=null;
    int RFCOMM_MAX_CHANNEL = 3;
    // Order is secure by channel 1 to 3, secure then insecure by the device UUID, secure then
    // insecure by the default UUID, and finally insecure by channel 1 to 3. The first non-null
    // socket wins.
    for (int channel = 1; channel <= RFCOMM_MAX_CHANNEL; channel++) {
      socket=connectSecureSocketByChannel(device, channel);
      if (socket != null) {
        return socket;
      }
    }
    socket=connectSecureSocketByUuid(device,false);
    if (socket != null) {
      return socket;
    }
    socket=connectInsecureSocketByUuid(device,false);
    if (socket != null) {
      return socket;
    }
    socket=connectSecureSocketByUuid(device,true);
    if (socket != null) {
      return socket;
    }
    socket=connectInsecureSocketByUuid(device,true);
    if (socket != null) {
      return socket;
    }
    for (int channel = 1; channel <= RFCOMM_MAX_CHANNEL; channel++) {
      socket=connectInsecureSocketByChannel(device, channel);
      if (socket != null) {
        return socket;
      }
    }
    // Thrown only when all ten attempts return null; connectToSavedAddress catches it and records
    // no location.
    throw new IOException();
  }

  /**
   * Uses the connection only as a reachability probe: the socket is closed in every case before
   * returning.
   */
  @SuppressLint("MissingPermission")
  public void connectToSavedAddress(){
    // Discovery needs the scan permission and the connection the connect permission.
    if (!PermissionHelper.isGranted(context, Manifest.permission.BLUETOOTH_SCAN)
            || !PermissionHelper.isGranted(context, Manifest.permission.BLUETOOTH_CONNECT)) {
      return;
    }
    try {
      BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
      if(bluetoothAdapter!=null && bluetoothAdapter.isDiscovering()) {
        // Discovery is cancelled first because an active scan slows down or disrupts RFCOMM
        // connection attempts.
        bluetoothAdapter.cancelDiscovery();
      }
      // Kept in a field so the catch and finally blocks can close it.
      socket=connectToDevice(device);
      // The location is saved only after a connected socket; fetchCurrentLocation hands the work
      // to the background executor, so saving can finish after the socket is closed.
      if(socket!=null && socket.isConnected()){
        fetchCurrentLocation();
      }
    }catch (IOException e){
      try {
        if(socket!=null){
          socket.close();
        }
      }catch (IOException closeException) {
        Logger.error("CheckDeviceServiceWorker", "Also failed to close socket. " + closeException);
      }
    }
    finally{
      if(socket!=null){
        try {
          socket.close();
        }catch (IOException e) {
          Logger.error( "CheckDeviceServiceWorker", "Failed to close socket. " + e);
        }
      }
    }
  }
  @Override
  public void onStopped() {
    // Stopping location updates here covers cancellation while the check is still running, before
    // the finally block in doWork is reached.
    stopLocationUpdates();
    // Indicates the work has been canceled
    super.onStopped();
  }
  /** Get the current version number of the Android OS (API level). */
  public int getSdkVersion() {
    return Build.VERSION.SDK_INT;
  }
  /**
   * Returns the first UUID in the device's cached list, or null when the scan permission is
   * missing or the list is null or empty.
   */
  @SuppressLint("MissingPermission") public UUID getDeviceUuid(BluetoothDevice device) {
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
      return null;
    }
    ParcelUuid[] uuidCandidates;
    if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      // From API 15 on, getUuids() is called directly and an SDP lookup is started.
      uuidCandidates = device.getUuids();
      // The SDP lookup runs asynchronously and its result is not read here, so this call still
      // returns the list obtained just before it.
      device.fetchUuidsWithSdp();
    }
    else {
      // Below API 15, getUuids() is called via reflection.
      uuidCandidates = null;
      try {
        final Method getUuids = BluetoothDevice.class.getMethod("getUuids");
        uuidCandidates = (ParcelUuid[]) getUuids.invoke(device);
      } catch (Exception e) {
        Logger.error("BluetoothConnector", "Activation of getUuids() via reflection failed: " + e);
      }
    }
    if (uuidCandidates == null || uuidCandidates.length == 0) return null;
    return uuidCandidates[0].getUuid();
  }
  /**
   * Turns the adapter off and on, polling every 500 ms; with waitForEnable it also blocks until
   * the adapter is enabled and then waits 1 more second. An interrupted sleep is logged and the
   * loop continues.
   */
  public void restartBluetooth(boolean waitForEnable) {
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) return;
    synchronized (restarting) {
      if (!restarting) {
        Logger.info("CheckDeviceServiceWorker","Restarting Bluetooth...");
        restarting = Boolean.TRUE;
        if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
        // From API 33 the platform refuses apps' disable and enable requests, so the polls wait
        // only for a request that it carries out.
        boolean disabling = bluetoothAdapter.disable();
        // Polls only when disable() accepted the request; otherwise the loop would spin forever on
        // an adapter that stays enabled.
        while (disabling && bluetoothAdapter.isEnabled()) {
          try { Thread.sleep(500); }
          catch (InterruptedException e) { Log.wtf("CheckDeviceServiceWorker", "Sleep interrupted", e); }
        }
        // Gives up and clears the flag only if enable is refused and the adapter is still off; an
        // already-enabled adapter counts as success.
        if (!bluetoothAdapter.enable() && !bluetoothAdapter.isEnabled()) {
          restarting = Boolean.FALSE;
          return;
        }
      }
    }
    // Without waitForEnable, the flag stays set until a later call with waitForEnable clears it.
    if (!waitForEnable) return;
    // Polls with no time limit, so an adapter that never comes back keeps this thread here.
    while (!bluetoothAdapter.isEnabled()) {
      try { Thread.sleep(500); }
      catch (InterruptedException e) { Logger.warn("CheckDeviceServiceWorker","Sleep interrupted" + e); }
    }
    synchronized (restarting) {
      if (restarting) {
        restarting = Boolean.FALSE;
        Logger.info("CheckDeviceServiceWorker","Bluetooth restarted");
      }
    }
    // Gives the restarted stack an extra second before the caller tries another connection.
    try { Thread.sleep(1000); }
    catch (InterruptedException e) { Logger.warn("CheckDeviceServiceWorker","Sleep interrupted" + e.toString()); }
  }
}
