/*
 * Splash screen that shows the app version and, after a delay, opens either the device list or the
 * disclosure screen, depending on whether the disclosure was accepted. A background thread sleeps
 * and then posts the navigation to a Handler, and onDestroy cancels both stages.
 */
package com.gk.bluetoothdevicefinder.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.gk.bluetoothdevicefinder.R;

import common.AppPrefs;
import common.BaseActivity;

import logging.Logger;

public class WelcomeActivity extends BaseActivity {
    private TextView versionText;
    private AppPrefs prefs;
    private final int delayMillis = 3000;
    /**
     * Created along with the activity on the main thread, so the posted navigation runs on the
     * main thread's looper.
     */
    final Handler handler = new Handler();
    private Thread splashThread;

    private void showVersion() {
        try {
            String version = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;

            // The version name fills the format placeholder in the version string resource. If the
            // package lookup fails, the text is left unchanged.
            versionText.setText(String.format(getResources().getString(R.string.version), version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void navigateNext() {
        Intent intent;
        // Once the flag is true, which DisclosureActivity sets before leaving, the disclosure
        // screen is skipped.
        if (prefs.isDisclosureAccepted()) {
            intent = new Intent(WelcomeActivity.this, BlueToothDeviceListActivity.class);
        } else {
            intent = new Intent(WelcomeActivity.this, DisclosureActivity.class);
        }

        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Lets the window extend beyond the screen's normal bounds, so the splash can draw under
        // the system bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.welcome_activity);
        versionText = findViewById(R.id.app_version);
        showVersion();
        prefs = new AppPrefs(this);

        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                    // The total delay is 3000 ms of sleep plus a 2000 ms post, so 5 s in all.
                    // onDestroy interrupts the sleep and removes the post.
                    handler.postDelayed(() -> openNextScreen(), 2000);
                } catch (InterruptedException exc) {
                    // An interrupt lands here and is only logged, so the navigation is never
                    // posted.
                    Logger.error("", "Exception" + exc.getMessage());
                }
            }

            private void openNextScreen() {
                navigateNext();
            }
        };
        splashThread.start();
    }

    @Override
    protected void onDestroy() {
        splashThread.interrupt();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
