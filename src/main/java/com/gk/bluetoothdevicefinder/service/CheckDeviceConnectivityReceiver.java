/*
 * Handles the minute alarm's broadcast. When the action matches and a paired device address is
 * stored, it starts one connectivity check and picks the mechanism by API level: a one-time
 * WorkManager job for CheckDeviceConnectivityWorker from API 31, a foreground service from API 26,
 * and a plain started service below that.
 */
package com.gk.bluetoothdevicefinder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import common.AppPrefs;

public class CheckDeviceConnectivityReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Broadcasts with any other action, or none, are ignored.
            if (intent.getAction() != null
                    && intent.getAction().equals("com.gk.bluetoothdevicefinder.service.UpdateLocation"))
            {
                AppPrefs locationStore = new AppPrefs(context);
                String   deviceAddr    = locationStore.getPairedDeviceAddress();
                // Only a non-empty address goes on. A null stored address throws here, and the
                // NullPointerException is caught below, so the broadcast ends with a printed stack
                // trace and no work.
                if (!deviceAddr.equalsIgnoreCase(""))
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    {
                        // Use Worker
                        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckDeviceConnectivityWorker.class).addTag("CheckDeviceConnectivityWorker").build();
                        WorkManager.getInstance(context).enqueue(workRequest);
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        // Use Foreground Service
                        context.startForegroundService(new Intent(context, CheckDeviceConnectivityService.class));
                    }
                    else
                    {
                        // Use Service
                        context.startService(new Intent(context, CheckDeviceConnectivityService.class));
                    }
                }
            }
        }
        catch (NullPointerException exception)
        {
            exception.printStackTrace();
        }

    }

}
