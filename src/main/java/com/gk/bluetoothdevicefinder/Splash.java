/*
 * Shows a welcome screen while an interstitial ad loads, then opens the disclosure screen or the
 * device list, depending on whether the disclosure was accepted. A background thread waits three
 * seconds, then posts a task delayed two more seconds to the main-thread handler, so the choice
 * comes about five seconds after onCreate. A loaded ad is shown, and navigation then waits for it
 * to be dismissed or to fail; otherwise navigation happens at once.
 */
package com.gk.bluetoothdevicefinder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import common.BaseActivity;
import common.AppPrefs;

public class Splash extends BaseActivity {
    private static final String logTag = Splash.class.getCanonicalName();
    private AppPrefs pairedStore;
    private InterstitialAd interstitialAd;
    /**
     * Created while the activity is built on the main thread, so posted tasks run there, where the
     * ad is shown and activities are started.
     */
    final Handler handler = new Handler();
    private Thread background;

    /**
     * Picks the target from the stored flag and finishes the splash so Back does not return to it.
     */
    private void navigateNext() {
        Intent intent;
        if (pairedStore.isDisclosureAccepted()) {
            intent = new Intent(Splash.this, BlueToothDeviceList.class);
        } else {
            intent = new Intent(Splash.this, DisclosureActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        setContentView(R.layout.welcome_activity);

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,this.getString(R.string.Splash_Interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i(logTag, loadAdError.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                Log.i(logTag, "onAdLoaded");
                // The callback is attached before the ad can be shown, because navigation after an
                // ad depends on its dismiss or failure callbacks.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                        Log.d(logTag, "The ad was dismissed.");
                        navigateNext();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        interstitialAd = null;
                        Log.d(logTag, "The ad failed to show. " + adError.getMessage());
                        navigateNext();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Clearing the reference here does not trigger navigation; that still
                        // waits for onAdDismissedFullScreenContent.
                        interstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }
        });

        pairedStore = new AppPrefs(this);
        background = new Thread() {
            @Override
            public void run() {
                try {
                    // Thread will sleep for 3 seconds
                    sleep(3000);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If loading failed or has not finished within those five seconds,
                            // interstitialAd is null and the app moves on without the ad.
                            if (interstitialAd != null) {
                                interstitialAd.show(Splash.this);
                            }else{
                                navigateNext();
                            }
                        }
                    }, 2000L);
                } catch (InterruptedException e) {
                    Log.i("", "Exception" + e.getMessage());

                }
            }
        };
        background.start();
    }

    @Override
    protected void onDestroy() {
        // Interrupting makes sleep throw, so nothing is posted, and removing callbacks drops a
        // post already queued; together they stop navigation after the splash is destroyed.
        background.interrupt();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
