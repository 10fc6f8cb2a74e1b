/*
 * Ties app start-up to two jobs: a repeating wall-clock alarm that broadcasts an update action to
 * CheckDeviceConnectivityReceiver about once a minute, and an app-open ad shown when the whole
 * process comes to the foreground. Application.onCreate initializes the Mobile Ads SDK, schedules
 * the alarm, registers itself for per-activity callbacks and as a process lifecycle observer, then
 * builds the ad manager. onActivityStarted records which activity is on screen. The process-level
 * onStart hands that activity to the nested ad manager, which either shows a cached ad or starts
 * loading one for the next time.
 */
package com.gk.bluetoothdevicefinder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.gk.bluetoothdevicefinder.service.CheckDeviceConnectivityReceiver;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Calendar;
import java.util.Date;

public class BluetoothDeviceFinderApp extends Application implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver
{

    /**
     * Assigned in initialize() to the running Application object.
     */
    private static BluetoothDeviceFinderApp instance;
    private AppOpenAdManager appOpenAdManager;
    /**
     * Last activity seen starting. It is left unchanged while an ad is on screen, so an activity
     * started by the ad does not take its place. It is passed to the ad manager on process start
     * and when it loads.
     */
    private Activity         currentActivity;

    /**
     * These process lifecycle overrides only forward to the interface defaults; onStart below is
     * the one that acts.
     */
    public void onResume(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    public void onCreate(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    public void onPause(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    public void onStop(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    public void onDestroy(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    /**
     * Forwards to the default callback, then tries to show the ad over currentActivity.
     */
    public void onStart(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onStart(owner);
        // Called when the process as a whole moves to the foreground, not for each activity, so
        // there is one ad attempt per return to the app.
        appOpenAdManager.showAdIfAvailable(currentActivity);
    }

    /**
     * Keeps one cached app-open ad plus three pieces of state: isLoadingAd stops overlapping load
     * requests, isShowingAd stops a second show while one is on screen, and loadTime stamps when
     * the cached ad arrived so stale ads are not shown.
     */
    private class AppOpenAdManager
    {

        private AppOpenAd appOpenAd    = null;
        private       boolean     isLoadingAd = false;
        private       boolean     isShowingAd = false;
        private       long loadTime   = 0;

        public AppOpenAdManager()
        {
        }

        private boolean isAdAvailable()
        {
            // An ad counts only if it is cached and under four hours old. loadTime starts at 0,
            // but appOpenAd is null then, so the age check never decides alone before the first
            // load.
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }

        private void loadAd(final Context context)
        {
            // Returns early so only one request is in flight and a still-fresh cached ad is not
            // replaced.
            if (isLoadingAd || isAdAvailable())
            {
                return;
            }

            isLoadingAd = true;
            AdRequest request = new AdRequest.Builder().build();
            // The ad unit id comes from a string resource. Both callbacks clear isLoadingAd, so a
            // later call may try again after a failure.
            AppOpenAd.load(context, context.getResources().getString(R.string.Application_Open), request, new AppOpenAd.AppOpenAdLoadCallback()
            {

                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    isLoadingAd = false;
                    Log.d("AppOpenAdManager", "onAdFailedToLoad: " + loadAdError.getMessage());
                }

                public void onAdLoaded(AppOpenAd ad)
                {
                    appOpenAd = ad;
                    isLoadingAd = false;
                    // Epoch milliseconds, compared against the current clock by
                    // wasLoadTimeLessThanNHoursAgo.
                    loadTime = (new Date()).getTime();
                    Log.d("AppOpenAdManager", "onAdLoaded.");
                }
            });
        }

        /**
         * Overload used by the process onStart, with a listener that does nothing.
         */
        private void showAdIfAvailable(final Activity activity)
        {
            showAdIfAvailable(activity, new OnAdCompleteListener() {

                @Override
                public void onComplete()
                {

                }
            });
        }

        private void showAdIfAvailable(final Activity activity, final OnAdCompleteListener listener)
        {
            if (isShowingAd)
            {
                Log.d("AppOpenAdManager", "The app open ad is already showing.");
                return;
            }

            // With no usable ad, the listener runs at once so the caller is not held up, and a
            // load starts so a later return to the foreground can show one.
            if (!isAdAvailable())
            {
                Log.d("AppOpenAdManager", "The app open ad is not ready yet.");
                listener.onComplete();
                loadAd(currentActivity);
                return;
            }

            Log.d("AppOpenAdManager", "Will show ad.");

            // Dismissal and a failed show both drop the ad reference and clear isShowingAd.
            // isAdAvailable then turns false, and the next ad is loaded straight away against the
            // same activity.
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback()
            {

                public void onAdDismissedFullScreenContent()
                {
                    appOpenAd = null;
                    isShowingAd = false;
                    Log.d("AppOpenAdManager", "onAdDismissedFullScreenContent.");
                    listener.onComplete();
                    loadAd(activity);
                }

                public void onAdFailedToShowFullScreenContent(AdError adError)
                {
                    appOpenAd = null;
                    isShowingAd = false;
                    Log.d("AppOpenAdManager", "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                    listener.onComplete();
                    loadAd(activity);
                }

                public void onAdShowedFullScreenContent()
                {
                    Log.d("AppOpenAdManager", "onAdShowedFullScreenContent.");
                }
            });
            // Set before show, so any activity started by the ad finds isShowingAd true in
            // onActivityStarted and currentActivity keeps pointing at the app's screen.
            isShowingAd = true;
            appOpenAd.show(activity);
        }

        private boolean wasLoadTimeLessThanNHoursAgo(long numHours)
        {
            // With numHours 4 the limit is 3,600,000 × 4 = 14,400,000 ms. An ad loaded 14,399,999
            // ms ago still passes; one loaded exactly 14,400,000 ms ago does not.
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

    }

    /**
     * Notified once a show attempt ends, whether the ad was dismissed, failed to show or was not
     * available.
     */
    public interface OnAdCompleteListener
    {
        void onComplete();
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void scheduleLocationAlarm()
    {
        // The first trigger is one second from now.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 1);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent      checkLocationIntent = new Intent(getApplicationContext(), CheckDeviceConnectivityReceiver.class);
        // The action string must match the one CheckDeviceConnectivityReceiver checks, or the
        // receiver ignores the broadcast.
        checkLocationIntent.setAction("com.gk.bluetoothdevicefinder.service.UpdateLocation");
        PendingIntent updateLocationPI;

        // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is added there;
        // older versions take FLAG_UPDATE_CURRENT alone. Every call uses the same request code and
        // intent, so a repeated call reuses the PendingIntent and replaces the earlier alarm
        // rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            updateLocationPI = PendingIntent.getBroadcast(getApplicationContext(), 0, checkLocationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        else
        {
            updateLocationPI = PendingIntent.getBroadcast(getApplicationContext(), 0, checkLocationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (alarmManager != null)
        {
            // RTC_WAKEUP uses wall-clock time and wakes the device. The 60000 ms interval asks for
            // one broadcast per minute, though repeating alarms may be delivered inexactly. If the
            // AlarmManager lookup returned null, no alarm is set.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60000, updateLocationPI);
        }
    }

    protected void initialize()
    {
        instance = this;
        // Runs on each process start, so the alarm is re-armed every time the app process is
        // created.
        scheduleLocationAlarm();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        if (!appOpenAdManager.isShowingAd)
        {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {

    }

    @Override
    public void onActivityPaused(Activity activity)
    {

    }

    @Override
    public void onActivityStopped(Activity activity)
    {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener()
        {

            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {

            }
        });

        initialize();

        registerActivityLifecycleCallbacks(this);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // The callbacks registered above dereference appOpenAdManager, but they are only delivered
        // once activities start. That happens after Application.onCreate returns, so assigning it
        // last still precedes its first use.
        appOpenAdManager = new AppOpenAdManager();
    }

}
